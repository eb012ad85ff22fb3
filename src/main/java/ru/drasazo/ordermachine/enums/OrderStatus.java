/*
 * Ties each order status to the resource of its display label.
 */
package ru.drasazo.ordermachine.enums;

import android.content.Context;

import ru.drasazo.ordermachine.R;

/**
 * Order statuses as the API names them, in workflow order.
 */
public enum OrderStatus {
    draft(R.string.status_draft),
    pending(R.string.status_pending),
    confirm(R.string.status_confirm),
    preparing(R.string.status_preparing),
    prepared(R.string.status_prepared),
    delivery(R.string.status_delivery),
    complete(R.string.status_complete),
    undo(R.string.status_undo);

    private final int titleId;

    OrderStatus(int titleId) {
        this.titleId = titleId;
    }

    public static String orderStatusToString(Context context, OrderStatus status) {
        // Unlike the external delivery label, a null status is not handled here and throws
        // NullPointerException, so callers must pass a status.
        return context.getString(status.titleId);
    }
}
