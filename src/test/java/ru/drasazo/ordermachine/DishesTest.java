/*
 * Robolectric tests of the menu screen, signed in as a manager. They cover loading categories and
 * dishes, stopping a dish in one restaurant through the availability popup, and seeing that change
 * reach the server and RestaurantStore. They also cover surviving recreation, reporting a refused
 * or failed request, sizing the dish grid, and the rules of RestaurantStore and Availability. Each
 * screen test reaches DishesActivity through the intent OrderActivity.onDishesClicked starts.
 */
package ru.drasazo.ordermachine;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import ru.drasazo.ordermachine.activity.DishesActivity;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.host.Host;
import ru.drasazo.ordermachine.host.HostTest;
import ru.drasazo.ordermachine.model.Availability;
import ru.drasazo.ordermachine.model.Dish;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DishesTest extends HostTest {
    private DishesActivity openDishes() {
        return dishesScreen().get();
    }

    /**
     * Returns the controller so a test can recreate the screen. The activity is built from the
     * intent the signed-in screen really started, so its extras match normal use.
     */
    private static ActivityController<DishesActivity> dishesScreen() {
        OrderActivity app = Host.signIn("manager@example.com");
        app.onDishesClicked();
        Intent next = shadowOf(app).getNextStartedActivity();
        return Host.started(Robolectric.buildActivity(DishesActivity.class, next));
    }

    /**
     * Reads the drawable resource an ImageView shows through Robolectric's shadow, so icons are
     * compared by resource id.
     */
    private static int iconOf(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Nests the given dish object under draft_dish, the shape handed to dishFromJson here.
     */
    private static Dish dish(String json) {
        return ApiDeserializer.dishFromJson(JsonParser.parseString("{\"draft_dish\":" + json + "}"));
    }

    @Test
    public void managerStopsADishInARestaurant() {
        DishesActivity activity = openDishes();
        RecyclerView categories = activity.findViewById(R.id.fragment_dish_categories_recyclerView);
        // The server's menu has two categories, and the screen text must list Напитки before
        // Пицца.
        Host.waitUntil("the categories", () -> categories.getAdapter().getItemCount() == 2);
        Host.settle();
        String screen = Host.screenText(activity);
        assertTrue(screen, screen.contains("Напитки\nПицца"));
        ImageView photo = categories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_menu_category_image);
        Host.waitUntil("the category photo", () -> photo.getDrawable() != null);
        // Opening the second category must set the toolbar title to its name.
        Host.click(categories.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("Пицца", ((CollapsingToolbarLayout) activity.findViewById(R.id.activity_dishes_collapsingToolbar)).getTitle().toString());

        RecyclerView dishes = activity.findViewById(R.id.fragment_dishes_recyclerView);
        Host.waitUntil("the dishes", () -> dishes.getAdapter() != null && dishes.getAdapter().getItemCount() == 2);
        Host.settle();
        View pepperoni = dishes.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Пепперони", ((TextView) pepperoni.findViewById(R.id.item_menu_dish_card_title)).getText().toString());
        // Before the change Пепперони shows the disabled stop icon and the dish at position 0
        // shows the stop icon.
        assertEquals(R.drawable.ic_stop_dish_disabled, iconOf(pepperoni, R.id.item_menu_dish_card_stopIcon));
        assertEquals(R.drawable.ic_stop_dish, iconOf(dishes.findViewHolderForAdapterPosition(0).itemView, R.id.item_menu_dish_card_stopIcon));

        Host.click(pepperoni.findViewById(R.id.item_menu_dish_card_stopCard));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        RecyclerView rows = content.findViewById(R.id.popup_dish_availability_recyclerView);
        Host.settle();
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Пиццерия на Тверской", ((TextView) row.findViewById(R.id.item_dish_availability_restaurant)).getText().toString());
        TextView apply = content.findViewById(R.id.popup_dish_availability_apply);
        // Apply has no click listener until a restaurant's status is changed, so an untouched
        // popup cannot send anything.
        assertFalse(apply.hasOnClickListeners());
        Host.click(row.findViewById(R.id.item_dish_availability_stop));
        assertEquals(R.drawable.ic_stop_dish, iconOf(row, R.id.item_dish_availability_stop));
        Host.click(apply);
        // The first restaurant's entry for draft dish 2 must reach the server as not_available,
        // and the stored dish at index 1 of category 1 must then turn unavailable.
        Host.waitUntil("the saved availability", () -> server.find("draft_dishes", 2).getAsJsonArray("availability")
                .get(0).getAsJsonObject().get("status").getAsString().equals("not_available"));
        Host.waitUntil("the stored dish", () -> !RestaurantStore.get().getDishes(1L).get(1).isAvailable());
        // Once the popup closes and the list settles, Пепперони's card must show the stop icon.
        popup.dismiss();
        Host.settle();
        assertEquals(R.drawable.ic_stop_dish, iconOf(dishes.findViewHolderForAdapterPosition(1).itemView, R.id.item_menu_dish_card_stopIcon));
    }

    @Test
    public void aRecreatedMenuKeepsItsCategoriesAndTheOpenCategory() {
        ActivityController<DishesActivity> screen = dishesScreen();
        Host.settle();
        // Recreating before a category is opened must keep the category list, and recreating after
        // opening one must show that category's two dishes again.
        screen.recreate();
        RecyclerView categories = screen.get().findViewById(R.id.fragment_dish_categories_recyclerView);
        Host.waitUntil("the categories", () -> categories.getAdapter().getItemCount() == 2);
        Host.settle();
        Host.click(categories.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("Пицца", ((CollapsingToolbarLayout) screen.get().findViewById(R.id.activity_dishes_collapsingToolbar)).getTitle().toString());
        screen.recreate();
        RecyclerView dishes = screen.get().findViewById(R.id.fragment_dishes_recyclerView);
        Host.waitUntil("the dishes", () -> dishes.getAdapter() != null && dishes.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aFailedLoadOrEmptyChangeSaysSo() {
        OrderActivity app = Host.signIn("manager@example.com");
        boolean[] refused = new boolean[1];
        // An availability change with no entries is sent straight through RequestBuilder and must
        // be refused with status 422.
        RequestBuilder.buildPutAvailability(app, 1, Collections.emptyList(), r -> { }, e -> refused[0] = e.networkResponse.statusCode == 422).execute();
        Host.waitUntil("the refusal of an empty change", () -> refused[0]);

        // With the sessions expired, opening the menu must fail its load and show the
        // network-failure toast.
        server.expireSessions();
        app.onDishesClicked();
        Host.started(Robolectric.buildActivity(DishesActivity.class, shadowOf(app).getNextStartedActivity()));
        Host.waitUntil("the failure", () -> app.getString(R.string.network_request_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theGridHasAsManyColumnsAsTheWidthHolds() {
        RuntimeEnvironment.setQualifiers("w1000dp-h700dp");
        DishesActivity wide = openDishes();
        RecyclerView categories = wide.findViewById(R.id.fragment_dish_categories_recyclerView);
        Host.waitUntil("the categories", () -> categories.getAdapter().getItemCount() == 2);
        Host.settle();
        Host.click(categories.findViewHolderForAdapterPosition(1).itemView);
        RecyclerView dishes = wide.findViewById(R.id.fragment_dishes_recyclerView);
        Host.waitUntil("the dishes", () -> dishes.getAdapter() != null && dishes.getAdapter().getItemCount() == 2);
        int dp = (int) (dishes.getWidth() / wide.getResources().getDisplayMetrics().density);
        // Columns are (width in dp - 16) / 196 and at least one, so a list 1000 dp wide would give
        // (1000 - 16) / 196 = 5.
        assertEquals(Math.max(1, (dp - 16) / 196), ((GridLayoutManager) dishes.getLayoutManager()).getSpanCount());
        assertTrue(((GridLayoutManager) dishes.getLayoutManager()).getSpanCount() > 1);
    }

    @Test
    public void theStoreKeepsCopiesAndReplacesEqualDishes() {
        RestaurantStore store = RestaurantStore.get();
        assertFalse(store.isCategoriesCached());
        Dish a = dish("{\"id\":1,\"draft_category_id\":5,\"name\":\"A\",\"availability\":[]}");
        Dish b = dish("{\"id\":2,\"draft_category_id\":5,\"name\":\"B\",\"availability\":[]}");
        java.util.List<Dish> given = new java.util.ArrayList<>(Arrays.asList(a, b));
        store.setDishes(given, 5);
        // Clearing the caller's list afterwards must leave both dishes stored, so setDishes keeps
        // its own copy.
        given.clear();
        assertEquals(2, store.getDishes(5L).size());
        assertTrue(store.isDishesCached(5));
        assertFalse(store.isDishesCached(6));
        // An uncached category still returns a list, and adding to that list does not mark the
        // category cached.
        store.getDishes(6L).add(a);
        assertFalse(store.isDishesCached(6));

        Dish a2 = dish("{\"id\":1,\"draft_category_id\":5,\"name\":\"A2\",\"availability\":[{\"id\":9,\"restaurant_id\":1,\"status\":\"call\"}]}");
        java.util.List<Dish> shown = store.getDishes(5L);
        // A dish with a stored id replaces the old one inside the list already handed out, and a
        // new id in the same category is added, giving three.
        store.setDish(a2);
        store.setDish(dish("{\"id\":4,\"draft_category_id\":5,\"name\":\"D\",\"availability\":[]}"));
        assertSame(a2, shown.get(0));
        assertEquals(3, shown.size());
        // One restaurant with status call is enough to make the dish not available.
        assertFalse(a2.isAvailable());
        // A dish of category 7 goes only to that category's list, leaving category 5 at three.
        store.setDish(dish("{\"id\":3,\"draft_category_id\":7,\"name\":\"C\",\"availability\":[]}"));
        assertEquals(1, store.getDishes(7L).size());
        assertEquals(3, store.getDishes(5L).size());
    }

    @Test
    public void availabilityIsReadFromItsStatusAndKeyedByDishAndRestaurant() {
        Availability available = new Availability(9, 1, Availability.Status.AVAILABLE);
        assertTrue(available.isAvailable());
        assertFalse(new Availability(9, 1, Availability.Status.NOT_AVAILABLE).isAvailable());
        // Equality ignores status: an Availability with the same ids 9 and 1 but status CALL is
        // found in a set holding the AVAILABLE one.
        assertTrue(new java.util.HashSet<>(Collections.singleton(available)).contains(new Availability(9, 1, Availability.Status.CALL)));
    }
}
