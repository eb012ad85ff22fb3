package ru.drasazo.ordermachine.enums;

import android.content.Context;

import ru.drasazo.ordermachine.R;

/**
 * Account roles as the API names them. courier_restaurant_arriving is the category of the message
 * a courier sends when arriving at the restaurant.
 */
public enum UserType {
    admin(R.string.user_type_admin),
    manager(R.string.user_type_manager),
    logist(R.string.user_type_logist),
    manager_logist(R.string.user_type_manager_logist),
    courier(R.string.user_type_courier),
    courier_restaurant_arriving(0);

    private final int titleId;

    UserType(int titleId) {
        this.titleId = titleId;
    }

    public static String userTypeToString(Context context, UserType type) {
        return type.titleId == 0 ? type.name() : context.getString(type.titleId);
    }
}
