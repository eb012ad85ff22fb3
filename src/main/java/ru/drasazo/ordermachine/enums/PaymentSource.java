/*
 * Ties each payment source to the resource of its display label.
 */
package ru.drasazo.ordermachine.enums;

import android.content.Context;

import ru.drasazo.ordermachine.R;

/**
 * How an order is paid, as the API names it.
 */
public enum PaymentSource {
    cash(R.string.payment_source_cash),
    card(R.string.payment_source_card),
    card_on_delivery(R.string.payment_source_card_on_delivery),
    external_service_card_online(R.string.payment_source_external_service_card_online);

    private final int titleId;

    PaymentSource(int titleId) {
        this.titleId = titleId;
    }

    /**
     * This overload takes a Context and does not override Object.toString, so toString() still
     * returns the constant's name as the API spells it.
     */
    public String toString(Context context) {
        return context.getString(titleId);
    }
}
