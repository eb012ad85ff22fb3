package ru.drasazo.ordermachine.util;

public class ValueUtils {
    /**
     * The value, or the fallback when the value is null.
     */
    public static <T> T returnValue(T value, T fallback) {
        return value != null ? value : fallback;
    }
}
