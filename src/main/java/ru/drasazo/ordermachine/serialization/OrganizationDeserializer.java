package ru.drasazo.ordermachine.serialization;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.drasazo.ordermachine.model.Organization;

/**
 * Reads an organization of the API. One that comes without "features" gets empty features, as
 * the order and restaurant screens read them without a null check.
 */
public class OrganizationDeserializer implements JsonDeserializer<Organization> {

    @Override
    public Organization deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        JsonObject organization = json.getAsJsonObject().deepCopy();
        JsonElement features = organization.get("features");
        if (features == null || !features.isJsonObject()) {
            organization.add("features", new JsonObject());
        }
        return gson.fromJson(organization, Organization.class);
    }
}
