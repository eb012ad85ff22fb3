/*
 * Turns a courier JSON object into a Courier. It rewrites a copy of the object into the flat shape
 * a plain Gson maps by snake_case name, then lets that Gson read it.
 */
package ru.drasazo.ordermachine.serialization;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.drasazo.ordermachine.model.Courier;

/**
 * Reads a courier of the API: the ids of its "restaurants" become restaurantIds and the
 * medium_square of its "photo" becomes photoUrl; the other fields map by name.
 */
public class CourierDeserializer implements JsonDeserializer<Courier> {

    @Override
    public Courier deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A fresh Gson with no deserializer registered, so fromJson below never calls back into
        // this class.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        // Working on a deep copy means the removals below leave the caller's JSON tree unchanged.
        JsonObject courier = json.getAsJsonObject().deepCopy();

        JsonElement restaurants = courier.remove("restaurants");
        if (restaurants != null && restaurants.isJsonArray()) {
            JsonArray restaurantIds = new JsonArray();
            for (JsonElement restaurant : restaurants.getAsJsonArray()) {
                // Each restaurant keeps only its id, so "restaurants": [{"id":3},{"id":7}] becomes
                // "restaurant_ids": [3,7].
                restaurantIds.add(restaurant.getAsJsonObject().get("id"));
            }
            courier.add("restaurant_ids", restaurantIds);
        }

        JsonElement photo = courier.remove("photo");
        // The photo was already removed above, so a photo without medium_square adds no photo_url
        // at all.
        if (photo != null && photo.isJsonObject() && photo.getAsJsonObject().has("medium_square")) {
            courier.add("photo_url", photo.getAsJsonObject().get("medium_square"));
        }
        return gson.fromJson(courier, Courier.class);
    }
}
