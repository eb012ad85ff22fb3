/*
 * Turns the server's JSON envelopes into model objects. Each method picks the named array or
 * object out of the response root and binds it with a freshly built Gson that maps snake_case keys
 * to camelCase fields, so restaurant_id fills restaurantId. orderFromJson then links the parsed
 * order to the restaurant and courier already held by OrderManager, so those must be loaded first
 * for the links to resolve. buddiesFromJson shares the flat item list out among the buddies. The
 * dish and restaurant methods return an empty list or null on non-object input; the rest call
 * getAsJsonObject, which throws IllegalStateException on it.
 */
package ru.drasazo.ordermachine.serialization;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.model.Buddy;
import ru.drasazo.ordermachine.model.Courier;
import ru.drasazo.ordermachine.model.Dish;
import ru.drasazo.ordermachine.model.DishCategory;
import ru.drasazo.ordermachine.model.Item;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.Organization;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.model.User;

public class ApiDeserializer {

    public static final String TAG = "ApiDeserializer";

    /**
     * If the root has no "orders" key, getAsJsonArray yields null and Gson returns null rather
     * than an empty list; the same holds for each list method reading a missing key.
     */
    public static List<Order> ordersFromJson(JsonElement json) {
        JsonObject rootObject = json.getAsJsonObject();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Courier.class, new CourierDeserializer())
                .create();

        return gson.fromJson(
                rootObject.getAsJsonArray("orders"),
                new TypeToken<List<Order>>() {
                }.getType()
        );
    }

    /**
     * The courier adapter applies to every Courier value Gson reaches while binding the
     * restaurants.
     */
    public static List<Restaurant> restaurantsFromJson(JsonElement json) {
        JsonObject rootObject = json.getAsJsonObject();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Courier.class, new CourierDeserializer())
                .create();

        return gson.fromJson(
                rootObject.getAsJsonArray("restaurants"),
                new TypeToken<List<Restaurant>>() {
                }.getType()
        );
    }

    public static List<Courier> couriersFromJson(JsonElement json) {
        JsonObject rootObject = json.getAsJsonObject();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Courier.class, new CourierDeserializer())
                .create();

        return gson.fromJson(
                rootObject.getAsJsonArray("couriers"),
                new TypeToken<List<Courier>>() {
                }.getType()
        );
    }

    public static Order orderFromJson(JsonElement json) {
        JsonObject rootObject = json.getAsJsonObject();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Courier.class, new CourierDeserializer())
                .create();
        // A missing "order" key gives a null order here, and the restaurant id check below then
        // throws NullPointerException.
        Order order = gson.fromJson(
                rootObject.getAsJsonObject("order"),
                Order.class
        );

        Restaurant restaurant = null;
        // The lookup needs a non-null restaurant id. With none, or with no match in OrderManager,
        // whatever restaurant Gson parsed is left in place.
        if (order.getRestaurantId() != null) {
            restaurant = OrderManager
                    .get()
                    .getRestaurantById(order.getRestaurantId());
        }

        if (restaurant != null) {
            order.setRestaurant(restaurant);
        }

        Courier courier = order.getCourierId() != null
                ? OrderManager.get().getCourierById(order.getCourierId())
                : null;
        // The courier is always overwritten, so any courier read from the JSON is replaced by
        // OrderManager's copy, or by null when there is no courier id or no match.
        order.setCourier(courier);

        return order;
    }

    public static List<Buddy> buddiesFromJson(JsonElement json) {
        JsonObject rootObject = json.getAsJsonObject();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        // Items arrive as a flat list beside the buddies, and each item carries a buddy id that
        // ties it to one buddy.
        List<Item> items = gson.fromJson(
                rootObject.getAsJsonArray("order_items"),
                new TypeToken<List<Item>>() {
                }.getType()
        );

        List<Buddy> buddies = gson.fromJson(
                rootObject.getAsJsonArray("order_buddies"),
                new TypeToken<List<Buddy>>() {
                }.getType()
        );

        // Each buddy gets a new list and then every item is tested against it. With items for
        // buddies 3, 3 and 5 and buddies 3 and 5, buddy 3 gets two items and buddy 5 gets one.
        // Items naming no listed buddy are dropped. Both arrays must be present and each item
        // needs a buddy id, or a NullPointerException follows.
        for (Buddy buddy : buddies) {
            buddy.setItems(new ArrayList<Item>());

            for (Item item : items) {
                if (item.getBuddyId().equals(buddy.getId())) {
                    buddy.getItems().add(item);
                }
            }
        }

        return buddies;
    }

    public static User userFromJson(JsonElement json) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(User.class, new UserDeserializer())
                .create();

        // The whole response goes to UserDeserializer, which digs out api_user itself and may
        // return null.
        return gson.fromJson(json, User.class);
    }

    public static List<Organization> organizationsFromJson(JsonElement json) {
        JsonObject rootObject = json.getAsJsonObject();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Organization.class, new OrganizationDeserializer())
                .create();

        return gson.fromJson(
                rootObject.getAsJsonArray("organizations"),
                new TypeToken<List<Organization>>() {
                }.getType()
        );
    }

    public static List<DishCategory> dishCategoriesFromJson(JsonElement json) {
        if (!json.isJsonObject()) {
            // Non-object input, such as a JSON null, yields an immutable empty list instead of
            // throwing.
            return Collections.emptyList();
        }

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        Type type = new TypeToken<List<DishCategory>>() {
        }.getType();

        // Because get is used rather than getAsJsonArray, a non-array value here is still handed
        // to Gson, which rejects it with an exception.
        return gson.fromJson(json.getAsJsonObject().get("draft_categories"), type);
    }

    public static List<Dish> dishesFromJson(JsonElement json) {
        if (!json.isJsonObject()) {
            return Collections.emptyList();
        }

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        Type type = new TypeToken<List<Dish>>() {
        }.getType();

        return gson.fromJson(json.getAsJsonObject().get("draft_dishes"), type);
    }

    public static Dish dishFromJson(JsonElement json) {
        if (!json.isJsonObject()) {
            return null;
        }

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        // Returns null when the "draft_dish" key is missing.
        return gson.fromJson(json.getAsJsonObject().get("draft_dish"), Dish.class);
    }

    public static Restaurant restaurantFromJson(JsonElement json) {
        if (!json.isJsonObject()) {
            return null;
        }

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        // getAsJsonObject throws ClassCastException if "restaurant" holds something other than an
        // object, such as a JSON null.
        return gson.fromJson(json.getAsJsonObject().getAsJsonObject("restaurant"), Restaurant.class);
    }
}
