package ru.drasazo.ordermachine.model;

/**
 * The currency of an order; code is its ISO 4217 code, such as RUB.
 */
public class Currency {
    private String code;

    public String getCode() {
        return code;
    }
}
