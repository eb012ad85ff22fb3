/*
 * Robolectric tests of the main screen's toolbar menu and of SettingsFragment. The menu helper
 * opens the popup and returns its content, and the tests check which items each role sees. A
 * courier's duty toggle must reach both the server and the stored pref_key_working_switch flag;
 * after sessions expire, a second toggle fails and both stay on. The settings tests check what the
 * account screen shows, that a failed logout keeps the account, and that a successful one finishes
 * the screen, starts OrderActivity again and clears the orders, the cached categories and the
 * pref_key_ibox_pro_login value.
 */
package ru.drasazo.ordermachine;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.activity.RestaurantsActivity;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.fragment.SettingsFragment;
import ru.drasazo.ordermachine.host.Host;
import ru.drasazo.ordermachine.host.HostTest;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends HostTest {
    /**
     * Opens the popup from the toolbar icon and returns its content view; the assertion fails if
     * no popup is showing.
     */
    private static View menu(OrderActivity app) {
        View list = app.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment").getView();
        Host.click(list.findViewById(R.id.iv_settings_list_toolbar));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private static int shown(View menu, int id) {
        return menu.findViewById(id).getVisibility();
    }

    private static boolean working(OrderActivity app) {
        // Reads the locally stored duty flag, which is false if it was never written.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_working_switch", false);
    }

    @Test
    public void courierGoesOnDutyFromTheMenu() {
        OrderActivity app = Host.signIn("courier@example.com");
        View list = app.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment").getView();
        View menu = menu(app);
        // Of these three items, a courier's menu shows only the duty item.
        assertEquals(View.VISIBLE, shown(menu, R.id.menu_item_working));
        assertEquals(View.GONE, shown(menu, R.id.menu_item_dishes));
        assertEquals(View.GONE, shown(menu, R.id.menu_item_restaurants));
        TextView title = menu.findViewById(R.id.menu_item_working_title);
        assertEquals(app.getString(R.string.settings_pref_not_working), title.getText().toString());

        Host.click(menu.findViewById(R.id.menu_item_working));
        // Both the server's courier row and the local preference must flip before the title is
        // checked.
        Host.waitUntil("on duty", () -> server.find("couriers", 10).get("is_working").getAsBoolean() && working(app));
        Host.settle();
        assertEquals(app.getString(R.string.settings_pref_working), title.getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.fragment_order_list_notificationBar).getVisibility());
        // The progress bar is INVISIBLE again once the request is done.
        assertEquals(View.INVISIBLE, shown(menu, R.id.menu_item_working_progressBar));

        // Expired sessions make the next request fail. The switch, the preference and the server
        // row must all stay on.
        server.expireSessions();
        Host.click(menu.findViewById(R.id.menu_item_working));
        Host.waitUntil("the failed request", () -> shown(menu, R.id.menu_item_working_progressBar) == View.INVISIBLE
                && ((SwitchCompat) menu.findViewById(R.id.menu_item_working_switch)).isChecked());
        assertTrue(working(app));
        assertTrue(server.find("couriers", 10).get("is_working").getAsBoolean());
    }

    @Test
    public void eachRoleGetsItsMenuItems() {
        OrderActivity admin = Host.signIn("admin@example.com");
        View menu = menu(admin);
        assertEquals(View.VISIBLE, shown(menu, R.id.menu_item_dishes));
        assertEquals(View.VISIBLE, shown(menu, R.id.menu_item_restaurants));
        assertEquals(View.GONE, shown(menu, R.id.menu_item_working));
        // The subtitle is formatted with 1 and 2, matching the admin's two restaurants, one of
        // which is closed.
        assertEquals(admin.getString(R.string.order_menu_restaurants_subtitle, 1, 2),
                ((TextView) menu.findViewById(R.id.menu_item_restaurants_running)).getText().toString());
        Host.click(menu.findViewById(R.id.menu_item_restaurants));
        // The menu item only starts RestaurantsActivity; the test reads the started intent instead
        // of launching it.
        assertEquals(RestaurantsActivity.class.getName(), shadowOf(admin).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens settings from the account item and finds the attached fragment. It throws
     * AssertionError if none is attached after settling.
     */
    private static SettingsFragment openSettings(OrderActivity app) {
        Host.click(menu(app).findViewById(R.id.menu_item_account));
        Host.settle();
        for (Fragment f : app.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) return (SettingsFragment) f;
        }
        throw new AssertionError("no settings");
    }

    @Test
    public void settingsShowTheAccountAndAFailedLogoutKeepsIt() {
        OrderActivity app = Host.signIn("logist@example.com");
        // Seeds the FCM token and the pref_key_ibox_pro_login value so the settings screen has
        // something to show.
        UserManager.get().setGcmToken(app, "fcm-token-1");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_ibox_pro_login", "shop@example.com").commit();
        SettingsFragment settings = openSettings(app);
        Preference account = settings.findPreference("pref_key_account_name");
        assertEquals("Логист", account.getTitle().toString());
        assertEquals("Лев Логистов", account.getSummary().toString());
        assertEquals("fcm-token-1", settings.findPreference("pref_key_fcm_token").getSummary().toString());
        // That login preference is disabled and has no summary even when a value is stored.
        assertFalse(settings.findPreference("pref_key_ibox_pro_login").isEnabled());
        assertNull(settings.findPreference("pref_key_ibox_pro_login").getSummary());

        server.expireSessions();
        settings.findPreference("pref_key_logout").performClick();
        // With sessions expired, logout fails with the connection toast, and both the account and
        // the stored login survive.
        Host.waitUntil("the failed logout", () -> "Ошибка подключения к интернету".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(UserManager.get().getCurrentAccount(app));
        assertEquals("shop@example.com", UserManager.get().getIboxProfLogin(app));

        // Back removes the settings fragment.
        app.onBackPressed();
        Host.settle();
        assertFalse(app.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SettingsFragment));
    }

    @Test
    public void logoutEndsTheSessionAndClearsWhatTheAppKept() {
        OrderActivity app = Host.signIn("logist@example.com");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_ibox_pro_login", "shop@example.com").commit();
        // Caches one draft category, so the logout check can see the category cache cleared.
        RestaurantStore.get().setDishCategories(ApiDeserializer.dishCategoriesFromJson(
                JsonParser.parseString("{\"draft_categories\":[{\"id\":1}]}")));
        // Orders are loaded at sign-in; this precondition is what makes the later isEmpty check
        // meaningful.
        assertFalse(OrderManager.get().getCurrentOrders().isEmpty());
        openSettings(app).findPreference("pref_key_logout").performClick();
        // Logout clears the account in the background. Once it is gone, the screen is finishing
        // and OrderActivity has been started again.
        Host.waitUntil("the logout", () -> UserManager.get().getCurrentAccount(app) == null);
        assertTrue(app.isFinishing());
        assertEquals(OrderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(OrderManager.get().getCurrentOrders().isEmpty());
        assertFalse(RestaurantStore.get().isCategoriesCached());
        assertNull(UserManager.get().getIboxProfLogin(app));
    }
}
