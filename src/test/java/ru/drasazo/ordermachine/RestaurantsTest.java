/*
 * Robolectric tests of the restaurants screen. Each test signs in, opens RestaurantsActivity from
 * the intent the main screen starts, taps a list row to show RestaurantRunningFragment, and
 * switches a restaurant off with a reason and closing time, or back on. Results are checked on the
 * server's stored restaurant JSON and in RestaurantStore; the last test also drives the store
 * directly. Other tests cover the single-restaurant shortcut, the two-pane large layout,
 * recreation and the loading spinner. The helpers must run in order: restaurantsScreen signs in
 * first, and startClosing and pickReason need the screen and then the reason dialog to be showing.
 */
package ru.drasazo.ordermachine;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.activity.RestaurantsActivity;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.fragment.RestaurantRunningFragment;
import ru.drasazo.ordermachine.host.Host;
import ru.drasazo.ordermachine.host.HostTest;
import ru.drasazo.ordermachine.model.Restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RestaurantsTest extends HostTest {
    /**
     * The same as restaurantsScreen, but it returns only the activity, for tests that never
     * recreate it.
     */
    private RestaurantsActivity openRestaurants(String login) {
        return restaurantsScreen(login).get();
    }

    /**
     * The activity is built from the intent the main screen actually started, so any extras arrive
     * as they do in the app. The controller is returned so callers can recreate the screen.
     */
    private static ActivityController<RestaurantsActivity> restaurantsScreen(String login) {
        OrderActivity app = Host.signIn(login);
        app.onRestaurantsClicked();
        Intent next = shadowOf(app).getNextStartedActivity();
        return Host.started(Robolectric.buildActivity(RestaurantsActivity.class, next));
    }

    /**
     * Scans the attached fragments for the detail pane. It returns null when no
     * RestaurantRunningFragment is attached, which assertNotNull checks in the single-restaurant
     * test.
     */
    private static View running(RestaurantsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RestaurantRunningFragment) return f.getView();
        }
        return null;
    }

    /** Opens the restaurant in the list's given row and switches it off; the reason is next. */
    private static View startClosing(RestaurantsActivity activity, int position) {
        // The list loads in the background, so it is settled before asking for a view holder; an
        // unbound row has none.
        Host.settle();
        RecyclerView list = activity.findViewById(R.id.fragment_restaurants_list_recyclerView);
        Host.click(list.findViewHolderForAdapterPosition(position).itemView);
        View root = running(activity);
        ((SwitchCompat) root.findViewById(R.id.fragment_restaurant_running_switch)).setChecked(false);
        return root;
    }

    /**
     * Works on the most recent alert dialog, so the reason list must be the last dialog opened.
     * RadioGroup.check takes a view id, so the index given is used as an id. A null comment leaves
     * the text field untouched.
     */
    private static void pickReason(int index, String comment) {
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) dialog.findViewById(R.id.radio_group)).check(index);
        if (comment != null) {
            ((TextView) dialog.findViewById(R.id.edit_text)).setText(comment);
        }
        Host.click(dialog.findViewById(R.id.button_submit));
    }

    @Test
    public void adminClosesARestaurantTillADateAndOpensItAgain() {
        RestaurantsActivity activity = openRestaurants("admin@example.com");
        Host.settle();
        RecyclerView list = activity.findViewById(R.id.fragment_restaurants_list_recyclerView);
        // The admin sees two restaurants, and the screen text lists both names followed by the
        // closed-till label of the closed one.
        assertEquals(2, list.getAdapter().getItemCount());
        String screen = Host.screenText(activity);
        assertTrue(screen, screen.contains("Пиццерия на Тверской\nПиццерия на Арбате\nЗакрыт до "));

        Host.click(list.findViewHolderForAdapterPosition(0).itemView);
        View root = running(activity);
        assertEquals("Пиццерия на Тверской", ((TextView) root.findViewById(R.id.fragment_restaurant_running_name)).getText().toString());
        SwitchCompat working = root.findViewById(R.id.fragment_restaurant_running_switch);
        assertTrue(working.isChecked());
        working.setChecked(false);
        // Switching off reveals the reason layout, which has to be filled before saving.
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_restaurant_running_reasonLayout).getVisibility());

        Host.click(root.findViewById(R.id.fragment_restaurant_running_reasonEditText));
        // The first reason with no comment, so the saved closed_message is that reason's text
        // alone.
        pickReason(0, null);
        Host.click(root.findViewById(R.id.fragment_restaurant_running_dateEditText));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 11 is the twelfth month.
        date.updateDate(2026, 11, 24);
        Host.click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        // The time dialog opens after the date is confirmed, so it is now the latest dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        Host.click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        Host.click(root.findViewById(R.id.fragment_restaurant_running_saveButton));
        // The save request runs in the background, so the test polls the server's stored row
        // instead of racing the request.
        Host.waitUntil("the closed restaurant", () -> !server.find("restaurants", 1).get("is_running").getAsBoolean());
        JsonObject saved = server.find("restaurants", 1);
        assertEquals("Нет продуктов", saved.get("closed_message").getAsString());
        String till = saved.get("closed_till").getAsString();
        // The pattern pins the year, month and minutes, but lets the day's last digit and the hour
        // vary, because converting the picked local time to +0000 can shift both.
        assertTrue(till, till.matches("2026-12-2\\dT\\d\\d:30:\\d\\d\\+0000"));
        // The store is updated separately from the server, so it gets its own wait.
        Host.waitUntil("the store", () -> !RestaurantStore.get().getRestaurant(1).isRunning());

        working.setChecked(true);
        Host.click(root.findViewById(R.id.fragment_restaurant_running_saveButton));
        Host.waitUntil("the opened restaurant", () -> server.find("restaurants", 1).get("is_running").getAsBoolean());
        // Switching back on and saving also clears closed_message to JSON null on the server.
        assertTrue(server.find("restaurants", 1).get("closed_message").isJsonNull());
    }

    @Test
    public void theReasonIsTheSubjectAndTheCommentAndARefusalIsShown() {
        RestaurantsActivity activity = openRestaurants("logist@example.com");
        // A logist can close restaurants too. Row 0 here is server restaurant 1, whose running
        // flag is checked at the end.
        View root = startClosing(activity, 0);
        Host.click(root.findViewById(R.id.fragment_restaurant_running_reasonEditText));
        pickReason(1, "Сломалась печь");
        TextView reason = root.findViewById(R.id.fragment_restaurant_running_reasonEditText);
        // The reason field joins the chosen subject and the comment as subject, colon, space,
        // comment.
        assertEquals("Технические причины: Сломалась печь", reason.getText().toString());

        // Whitespace alone counts as no reason: saving is refused with a snackbar and the server
        // row stays running.
        reason.setText("  ");
        Host.click(root.findViewById(R.id.fragment_restaurant_running_saveButton));
        // The progress bar goes GONE once the attempt ends, and only then is the snackbar text
        // read.
        Host.waitUntil("the refusal", () -> root.findViewById(R.id.fragment_restaurant_running_progreeBar).getVisibility() == View.GONE);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Укажите причину закрытия", snackbar.getText().toString());
        assertTrue(server.find("restaurants", 1).get("is_running").getAsBoolean());
    }

    @Test
    public void withoutAReasonListTheReasonIsTyped() {
        // For this account, row 2 is server restaurant 3, and the reason is typed straight into
        // the field. requestFocus returning true shows the field takes focus for typing.
        View root = startClosing(openRestaurants("manager-logist@example.com"), 2);
        assertEquals("Суши на Садовой", ((TextView) root.findViewById(R.id.fragment_restaurant_running_name)).getText().toString());
        TextView reason = root.findViewById(R.id.fragment_restaurant_running_reasonEditText);
        assertTrue(reason.requestFocus());
        reason.setText("Ремонт");
        Host.click(root.findViewById(R.id.fragment_restaurant_running_saveButton));
        Host.waitUntil("the closed restaurant", () -> !server.find("restaurants", 3).get("is_running").getAsBoolean());
        assertEquals("Ремонт", server.find("restaurants", 3).get("closed_message").getAsString());
    }

    @Test
    public void aSingleRestaurantOpensDirectlyAndALargeScreenShowsBothPanes() throws Exception {
        // Builds a Restaurant straight from the server's JSON using snake_case field mapping, so
        // the store holds exactly one restaurant before the screen starts.
        Restaurant only = new com.google.gson.GsonBuilder()
                .setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson(server.find("restaurants", 3), Restaurant.class);
        Host.signIn("manager-logist@example.com");
        RestaurantStore.get().setRestaurants(Collections.singletonList(only));
        // Started without an intent; with one restaurant in the store, the detail pane is attached
        // at once.
        RestaurantsActivity single = Host.started(Robolectric.buildActivity(RestaurantsActivity.class)).get();
        assertNotNull(running(single));
        // Closes this screen before the configuration changes for the second half of the test.
        Host.close();

        // +large-land adds the large and landscape qualifiers to the current configuration, which
        // selects the two-pane layout.
        RuntimeEnvironment.setQualifiers("+large-land");
        RestaurantsActivity wide = openRestaurants("manager-logist@example.com");
        Host.settle();
        RecyclerView list = wide.findViewById(R.id.fragment_restaurants_list_recyclerView);
        Host.click(list.findViewHolderForAdapterPosition(1).itemView);
        // The list still has a parent after the tap, so it stays on screen beside the settings
        // container that holds the detail fragment.
        assertNotNull(list.getParent());
        assertTrue(wide.getSupportFragmentManager().findFragmentById(R.id.activity_restaurants_settings_container) instanceof RestaurantRunningFragment);
    }

    @Test
    public void aRecreatedScreenKeepsItsListAndTheOpenRestaurant() {
        // The controller is kept because recreate replaces the activity; screen.get() then returns
        // the new instance.
        ActivityController<RestaurantsActivity> screen = restaurantsScreen("admin@example.com");
        Host.settle();
        // Recreating before any row is opened checks that the restored list still binds rows.
        screen.recreate();
        Host.settle();
        RecyclerView list = screen.get().findViewById(R.id.fragment_restaurants_list_recyclerView);
        Host.click(list.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("Пиццерия на Арбате", ((TextView) running(screen.get()).findViewById(R.id.fragment_restaurant_running_name)).getText().toString());
        // Recreated without settling, so the open restaurant must come back straight from the
        // restored state.
        screen.recreate();
        assertEquals("Пиццерия на Арбате", ((TextView) running(screen.get()).findViewById(R.id.fragment_restaurant_running_name)).getText().toString());
    }

    @Test
    public void theListShowsItsSpinnerWhileItLoads() {
        OrderActivity app = Host.signIn("admin@example.com");
        app.onRestaurantsClicked();
        Intent next = shadowOf(app).getNextStartedActivity();
        SwipeRefreshLayout refresh;
        // The stand-in answers nothing while the test holds it.
        synchronized (server) {
            refresh = Host.started(Robolectric.buildActivity(RestaurantsActivity.class, next)).get()
                    .findViewById(R.id.fragment_restaurants_list_swipeRefreshLayout);
            // The spinner is awaited inside the block, before any answer can arrive. The wait
            // after the block shows that refreshing stops once the answer comes.
            Host.waitUntil("the spinner", refresh::isRefreshing);
        }
        Host.waitUntil("the list", () -> !refresh.isRefreshing());
    }

    @Test
    public void theStoreReplacesARestaurantByIdAndKeepsItsPlace() {
        // Plain objects with no server involved; b has only an id.
        Restaurant a = new Restaurant();
        a.setId(1L);
        a.setName("A");
        Restaurant b = new Restaurant();
        b.setId(2L);
        // The copy keeps a's id, so setRestaurant replaces a at index 0 instead of appending.
        Restaurant a2 = new Restaurant(a);
        a2.setName("A2");
        a2.setClosedTill("2026-12-19T08:00:00+0000");
        RestaurantStore store = RestaurantStore.get();
        store.setRestaurants(Arrays.asList(a, b));
        store.setRestaurant(a2);
        // Replacement keeps the original position: a2 first, then b.
        assertEquals(Arrays.asList(a2, b), store.getRestaurants());
        Restaurant c = new Restaurant();
        c.setId(3L);
        // An id not yet in the store is added, making three.
        store.setRestaurant(c);
        assertEquals(3, store.getRestaurants().size());
        // The expected text comes from formatting the same instant, given as epoch millis, with
        // DATE_DISPLAYING_FORMAT.
        assertEquals(Restaurant.DATE_DISPLAYING_FORMAT.format(new java.util.Date(1797667200000L)), a2.getClosedTillToDisplay());
        // A value not in the ISO pattern gives null instead of throwing.
        a2.setClosedTill("19.12.2026");
        assertEquals(null, a2.getClosedTillToDisplay());
    }
}
