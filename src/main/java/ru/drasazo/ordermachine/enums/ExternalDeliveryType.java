/*
 * Maps each status of an external delivery to its label resource and gives that label for display.
 */
package ru.drasazo.ordermachine.enums;

import android.content.Context;

import ru.drasazo.ordermachine.R;

/**
 * Statuses of an order handed to an external delivery service.
 */
public enum ExternalDeliveryType {
    pending(R.string.external_delivery_pending),
    assigned(R.string.external_delivery_assigned),
    delivering(R.string.external_delivery_delivering),
    delivered(R.string.external_delivery_delivered),
    cancelled(R.string.external_delivery_cancelled);

    private final int titleId;

    ExternalDeliveryType(int titleId) {
        this.titleId = titleId;
    }

    public static String externalDeliveryTypeToString(Context context, ExternalDeliveryType type) {
        // A null status yields an empty string, so an order without external delivery data shows a
        // blank label instead of throwing.
        return type == null ? "" : context.getString(type.titleId);
    }
}
