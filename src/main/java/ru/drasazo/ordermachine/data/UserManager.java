/*
 * Manages the signed-in user: the selected account name is kept in app preferences, resolved to a
 * platform account of this app's account type, and the user profile is kept as JSON in that
 * account's user data. Several getters go through getCurrentUser, so they give null or false when
 * no account is selected or found. A fixed table built in the constructor maps each user role to
 * the order actions it may take, and nextAction checks an order's status and delivery fields
 * against it to pick one next step. Small helpers also keep ibox pro preference values and a
 * migrated app version.
 */
package ru.drasazo.ordermachine.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ru.drasazo.ordermachine.BuildConfig;
import ru.drasazo.ordermachine.enums.Action;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.fragment.SettingsFragment;
import ru.drasazo.ordermachine.model.ExternalDelivery;
import ru.drasazo.ordermachine.model.Message;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.User;

/**
 * Class for managing of account.
 *
 * Methods:
 *  getCurrentAccount                  - returns currently selected account or NULL
 *  setCurrentAccountByName            - sets current account by account name
 *  setCurrentUser                     - sets current account and user data
 *  updateCurrentUser                  - updates user data for current account
 *  getCurrentUser                     - returns current user
 */

@SuppressWarnings("ConstantConditions")
public class UserManager {

    /**
     * updateCurrentUser and getCurrentUser must use this same key, or stored user data would not
     * be found.
     */
    private final static String USERDATA_USER_INFO_KEY = "user_info";
    private final static String TAG = "UserManager";

    private final static String PREF_MIGRATED_APP_VERSION = "migrated_app_version";

    /**
     * Lower case with underscores naming turns a field such as gcmToken into gcm_token; the same
     * instance writes and reads, so stored JSON round-trips.
     */
    private Gson mGson;
    private static UserManager mInstance;
    /**
     * Role to action to allowed flag; filled once in the constructor and not changed afterwards by
     * this class.
     */
    private EnumMap<UserType, EnumMap<Action, Boolean>> mPermissions;

    /**
     * synchronized ensures concurrent first calls create only one instance.
     */
    public static synchronized UserManager get() {
        if ( mInstance == null ) {
            mInstance = new UserManager();
        }
        return mInstance;
    }

    private UserManager() {
        /*  Init permissions to actions */
        mGson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        // Must run here, before nextAction or havePermission read mPermissions.
        initializePermissions();
    }

    private void initializePermissions() {
        //  Admin:
        mPermissions = new EnumMap<>(UserType.class);
        EnumMap<Action, Boolean> adminPermissions = new EnumMap<>(Action.class);
        adminPermissions.put(Action.CONFIRM, true);
        adminPermissions.put(Action.ACCEPT_AS_RESTAURANT, true);
        adminPermissions.put(Action.ASSIGN_COURIER, true);
        adminPermissions.put(Action.PLACE_OUTSOURCE, true);
        adminPermissions.put(Action.CANCEL_OUTSOURCE, true);
        adminPermissions.put(Action.ACCEPT_AS_COURIER, false);
        adminPermissions.put(Action.PREPARING, true);
        adminPermissions.put(Action.PREPARED, true);
        adminPermissions.put(Action.DELIVERY, true);
        adminPermissions.put(Action.COMPLETE, true);
        adminPermissions.put(Action.UNDO, true);
        adminPermissions.put(Action.DISPOSE, true);
        mPermissions.put(UserType.admin, adminPermissions);

        //  Manager:
        EnumMap<Action, Boolean> managerPermissions = new EnumMap<>(Action.class);
        managerPermissions.put(Action.CONFIRM, false);
        managerPermissions.put(Action.ACCEPT_AS_RESTAURANT, true);
        managerPermissions.put(Action.ASSIGN_COURIER, false);
        managerPermissions.put(Action.PLACE_OUTSOURCE, true);
        managerPermissions.put(Action.CANCEL_OUTSOURCE, true);
        managerPermissions.put(Action.ACCEPT_AS_COURIER, false);
        managerPermissions.put(Action.CONFIRM, false);
        managerPermissions.put(Action.PREPARING, true);
        managerPermissions.put(Action.PREPARED, true);
        managerPermissions.put(Action.DELIVERY, false);
        managerPermissions.put(Action.COMPLETE, false);
        managerPermissions.put(Action.UNDO, false);
        managerPermissions.put(Action.DISPOSE, false);
        mPermissions.put(UserType.manager, managerPermissions);

        //  Logist:
        EnumMap<Action, Boolean> logistPermissions = new EnumMap<>(Action.class);
        logistPermissions.put(Action.CONFIRM, true);
        logistPermissions.put(Action.ACCEPT_AS_RESTAURANT, false);
        logistPermissions.put(Action.ASSIGN_COURIER, true);
        logistPermissions.put(Action.PLACE_OUTSOURCE, true);
        logistPermissions.put(Action.CANCEL_OUTSOURCE, true);
        logistPermissions.put(Action.ACCEPT_AS_COURIER, false);
        logistPermissions.put(Action.PREPARING, false);
        logistPermissions.put(Action.PREPARED, false);
        logistPermissions.put(Action.DELIVERY, true);
        logistPermissions.put(Action.COMPLETE, true);
        logistPermissions.put(Action.UNDO, true);
        logistPermissions.put(Action.DISPOSE, true);
        mPermissions.put(UserType.logist, logistPermissions);

        //  Manager_logist:
        EnumMap<Action, Boolean> managerLogistPermission = new EnumMap<>(Action.class);
        // manager_logist gets a separate copy of the admin entries, so changing one map later does
        // not change the other.
        managerLogistPermission.putAll(adminPermissions);
        mPermissions.put(UserType.manager_logist, managerLogistPermission);

        //  Courier:
        EnumMap<Action, Boolean> courierPermissions = new EnumMap<>(Action.class);
        courierPermissions.put(Action.CONFIRM, false);
        courierPermissions.put(Action.ACCEPT_AS_RESTAURANT, false);
        courierPermissions.put(Action.ASSIGN_COURIER, false);
        courierPermissions.put(Action.PLACE_OUTSOURCE, false);
        courierPermissions.put(Action.CANCEL_OUTSOURCE, false);
        courierPermissions.put(Action.ACCEPT_AS_COURIER, true);
        courierPermissions.put(Action.PREPARING, false);
        courierPermissions.put(Action.PREPARED, false);
        courierPermissions.put(Action.DELIVERY, true);
        courierPermissions.put(Action.COMPLETE, true);
        courierPermissions.put(Action.UNDO, false);
        courierPermissions.put(Action.DISPOSE, false);
        mPermissions.put(UserType.courier, courierPermissions);
    }

    /* -------------------------------------------------------------------------------------------
     * Current account work
     * -------------------------------------------------------------------------------------------
     * */

    public AccountManagerFuture<Bundle> addDrasazoAccount(final Context context, final
            AccountManagerCallback<Bundle> accountManagerCallback) {
        AccountManager am = AccountManager.get(context);

        // This account type string must match the one searched in findDrasazoAccount. The
        // context is cast to Activity, so callers must pass an Activity.
        return am.addAccount("ru.drasazo.ordermachine",
                "Courier access",
                null,
                null, (Activity) context,
                accountManagerCallback, null);
    }

    /**
     * Returns current account
     */
    public Account getCurrentAccount(Context context) {

        if ( context != null ) {
            // "NO_ACCOUNT" marks that nothing is selected, and findDrasazoAccount turns it into
            // null. A null context also gives null.
            String accountName = context.getSharedPreferences(
                    SettingsFragment.PREFERENCES, Context.MODE_PRIVATE)
                    .getString(SettingsFragment.PREF_ACCOUNT_NAME, SettingsFragment.ACCOUNT_NAME_NO_ACCOUNT);

            return findDrasazoAccount(context, accountName);
        }

        return null;
    }

    /**
     * Stores current acocunt
     */
    public void setCurrentAccountByName(Context context, String name) {

        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getCurrentAccount already sees the new name.
        context.getSharedPreferences(
                SettingsFragment.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(SettingsFragment.PREF_ACCOUNT_NAME, name).apply();
    }

    /**
     * Stores current account and its user data
     */
    public synchronized void setCurrentUser(Context context, String authToken, User currentUser) {
        // Set current account
        setCurrentAccountByName(context, authToken);

        // Stores the user data for current account
        updateCurrentUser(context, currentUser);
    }

    /**
     * Finds account and returns it
     */
    private Account findDrasazoAccount(Context context, String name) {

        // The sentinel is checked before any query to AccountManager.
        if ( name.equals(SettingsFragment.ACCOUNT_NAME_NO_ACCOUNT)) {
            return null;
        }

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("ru.drasazo.ordermachine");

        // Returns the first account of this type whose name matches exactly.
        for ( Account account : accounts ) {
            if ( account.name.equals(name)) {
                return account;
            }
        }

        return null;
    }

    /* -------------------------------------------------------------------------------------------
     * User getters and setters
     * -------------------------------------------------------------------------------------------
     * */

    public String getGcmToken(Context context) {
        User user = getCurrentUser(context);
        if ( user == null ) {
            return null;
        }
        return user.getGcmToken();
    }

    public void setGcmToken(Context context, String gcmToken) {
        // Read, change and write back the whole user JSON; with no current user nothing is stored.
        User user = getCurrentUser(context);
        if ( user == null ) {
            return;
        }

        user.setGcmToken(gcmToken);
        updateCurrentUser(context, user);
    }

    public String getIboxProfLogin(Context context) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // null when the value was never set or has been cleared by clearIboxProAccount.
        return p.getString("pref_key_ibox_pro_login", null);
    }

    public String getIboxProfPassword(Context context) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString("pref_key_ibox_pro_password", null);
    }

    public void clearIboxProAccount(Context context) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

        // Putting null removes the key, so the getters fall back to their null default afterwards.
        p.edit().putString("pref_key_ibox_pro_login", null).apply();
        p.edit().putString("pref_key_ibox_pro_password", null).apply();

        p.edit().putString("pref_key_ibox_pro_tax_percent", null).apply();
    }

    /**
     * Updates user data for current account
     */
    public void updateCurrentUser(Context context, User user) {
        Account account = getCurrentAccount(context);

        // If NO_ACCOUNT does nothing
        if ( account == null ) {
            return;
        }

        AccountManager am = AccountManager.get(context);
        // The whole stored user is replaced by the new JSON.
        am.setUserData(account, USERDATA_USER_INFO_KEY, mGson.toJson(user));
    }

    /**
     * Returns current user
     */
    public User getCurrentUser(Context context) {
        Account account = getCurrentAccount(context);

        // If NO_ACCOUNT does nothing
        if ( account == null ) {
            return null;
        }

        String userInfoString = AccountManager.get(context).getUserData(account, USERDATA_USER_INFO_KEY);
        // With no stored user data the JSON string is null and Gson gives back null.
        return mGson.fromJson(userInfoString, User.class);
    }

    /* -------------------------------------------------------------------------------------------
     * Permissions logic
     * -------------------------------------------------------------------------------------------
     * */

    public Action nextAction(Context context, Order order) {

        User user = getCurrentUser(context);
        if ( user == null ) {
            return null;
        }

        // The action table row for the user's role drives every check below.
        Map<Action, Boolean> permissions = mPermissions.get(user.getAccountType());
        OrderStatus status = order.getStatus();

        // Undone and completed orders have no next step.
        if ( status == OrderStatus.undo || status == OrderStatus.complete ) {
            return null;
        } else if ( (status == OrderStatus.draft || status == OrderStatus.pending) &&
                permissions.get(Action.CONFIRM)) {
            return Action.CONFIRM;

        } else  if (order.getRestaurantConfirmedAt() == null && permissions.get(Action.ACCEPT_AS_RESTAURANT)) {
            return Action.ACCEPT_AS_RESTAURANT;

        } else {
            boolean takeaway = order.getTakeaway();
            ExternalDelivery externalDelivery = order.getExternalDelivery();
            // An order counts as outsourced only when an external delivery exists and is active.
            boolean outsourced = externalDelivery != null && externalDelivery.getActive();
            // Example: a logist, a delivered-to-door order with no courier and no active
            // outsourcing gives ASSIGN_COURIER before any status step.
            if(!takeaway && order.getCourierId() == null && !outsourced && permissions.get(Action.ASSIGN_COURIER)) {
                return Action.ASSIGN_COURIER;
            }

            // Courier acceptance applies only to orders that are not takeaway.
            if (!takeaway && order.getCourierConfirmedAt() == null && permissions.get(Action.ACCEPT_AS_COURIER)) {
                return Action.ACCEPT_AS_COURIER;
            }

            // Falls through to the first later step the user is allowed to perform
            switch (status) {
                case confirm:
                    if (permissions.get(Action.PREPARING)) {
                        return Action.PREPARING;
                    }
                case preparing:
                    if (permissions.get(Action.PREPARED)) {
                        return Action.PREPARED;
                    }
                case prepared:
                    if (permissions.get(Action.DELIVERY)) {
                        return Action.DELIVERY;
                    }
                case delivery:
                    // Example: a manager with a prepared order enters at prepared, has DELIVERY
                    // false and falls through here; COMPLETE is false, but manager with status
                    // prepared still gives COMPLETE.
                    if (permissions.get(Action.COMPLETE) || (user.getAccountType().equals(UserType.manager)
                            && order.getStatus().equals(OrderStatus.prepared))) {
                        return Action.COMPLETE;
                    }
                    break;
                default:
                    break;
            }
            // Reached when the status has no case above or the role is allowed none of the later
            // steps.
            return null;
        }
    }

    public boolean havePermission(Context context, Action action) {
        User currentUser = getCurrentUser(context);
        // Looks up the current user's role row and unboxes the flag for the action.
        return mPermissions.get(currentUser.getAccountType()).get(action);
    }

    public boolean canSendArrivingNotification(Context context) {
        User user = getCurrentUser(context);
        if ( user == null ) {
            return false;
        }
        // Only the courier role may send the arriving notification.
        return user.getAccountType() == UserType.courier;
    }

    public boolean isArrivingSent(Context context, List<Message> messages) {
        User user = getCurrentUser(context);
        if ( user == null ) {
            return false;
        }

        for ( Message message : messages ) {

            // Example: a message whose api user id equals the current user's id and whose category
            // is courier_restaurant_arriving makes this true.
            if ( message.getApiUserId() != null && message.getApiUserId().equals(user.getId()) &&
                    message.getCategory() == UserType.courier_restaurant_arriving) {
                return true;
            }
        }
        return false;
    }

    private boolean havePermission(UserType userType, Action action) {
        // Same table lookup as the public havePermission, but for a given role with no context or
        // current user.
        return mPermissions.get(userType).get(action);
    }

    public int getLastMigratedAppVersion(Context context) {
        return context.getSharedPreferences(
                SettingsFragment.PREFERENCES, Context.MODE_PRIVATE)
                .getInt(PREF_MIGRATED_APP_VERSION, 0);
    }

    public void setCurrentAppVersionMigrated(Context context) {
        context.getSharedPreferences(
                SettingsFragment.PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putInt(PREF_MIGRATED_APP_VERSION, BuildConfig.VERSION_CODE)
                .apply();
    }
}
