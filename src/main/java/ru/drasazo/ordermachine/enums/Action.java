/*
 * Pairs each order action with a string resource for its label and a color resource for its
 * button, and turns both into text and a drawable for a given context.
 */
package ru.drasazo.ordermachine.enums;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import ru.drasazo.ordermachine.R;

/**
 * What a user can do with an order. UserManager grants them per role and picks the next one.
 */
public enum Action {
    /**
     * Colors group the actions: primary for taking an order on, accent for outsourcing and kitchen
     * steps, action_complete for delivery and completion, payment_not_success for undo and
     * dispose.
     */
    CONFIRM(R.string.action_confirm, R.color.primary),
    ACCEPT_AS_RESTAURANT(R.string.action_accept_as_restaurant, R.color.primary),
    ASSIGN_COURIER(R.string.action_assign_courier, R.color.primary),
    PLACE_OUTSOURCE(R.string.action_place_outsource, R.color.accent),
    CANCEL_OUTSOURCE(R.string.action_cancel_outsource, R.color.accent),
    ACCEPT_AS_COURIER(R.string.action_accept_as_courier, R.color.primary),
    PREPARING(R.string.action_preparing, R.color.accent),
    PREPARED(R.string.action_prepared, R.color.accent),
    DELIVERY(R.string.action_delivery, R.color.action_complete),
    COMPLETE(R.string.action_complete, R.color.action_complete),
    UNDO(R.string.action_undo, R.color.payment_not_success),
    DISPOSE(R.string.action_dispose, R.color.payment_not_success);

    private final int titleId;
    private final int colorId;

    Action(int titleId, int colorId) {
        this.titleId = titleId;
        this.colorId = colorId;
    }

    public static String actionToString(Context context, Action action) {
        return context.getString(action.titleId);
    }

    /**
     * The button background for the action.
     */
    public static Drawable getActionColor(Context context, Action action) {
        // Builds a new ColorDrawable on each call, so changing one button's background never
        // alters another's; the color is resolved through the given context's resources and theme.
        return new ColorDrawable(ContextCompat.getColor(context, action.colorId));
    }
}
