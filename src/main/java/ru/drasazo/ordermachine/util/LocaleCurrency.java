package ru.drasazo.ordermachine.util;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Currency symbols as written in a country that uses the currency: RUB gives ₽, USD gives $.
 */
public class LocaleCurrency {
    private static final Map<String, String> symbols = new HashMap<>();

    /**
     * The symbol of the ISO 4217 code, taken from the first locale whose currency it is. An
     * unknown code is returned as it is.
     */
    public static synchronized String getCurrencySymbol(String code) {
        String symbol = symbols.get(code);
        if (symbol == null) {
            symbol = code;
            for (Locale locale : Locale.getAvailableLocales()) {
                try {
                    Currency currency = Currency.getInstance(locale);
                    if (currency.getCurrencyCode().equals(code)) {
                        symbol = currency.getSymbol(locale);
                        break;
                    }
                } catch (IllegalArgumentException | NullPointerException e) {
                    // a locale with no country has no currency
                }
            }
            symbols.put(code, symbol);
        }
        return symbol;
    }
}
