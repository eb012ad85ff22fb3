/*
 * Builds a User from a response envelope. The api_user object is bound by reflection, and then the
 * avatar URL and account id are copied in. For staff_member and logistics_staff accounts, the role
 * and organization come from the staff_members or logistics_staffs array entry whose id matches
 * the account id. For any other account type, the type string itself becomes the role. Any
 * exception along the way is logged and turned into a null User, so callers must check for null.
 */
package ru.drasazo.ordermachine.serialization;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Iterator;

import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.User;

import timber.log.Timber;

public class UserDeserializer implements JsonDeserializer<User> {

    private static final String TAG = "UserDeserializer";

    @Override public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A plain Gson without this adapter binds api_user; reusing one that had the adapter
        // registered would send User back into this method.
        Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();
        try {
            JsonObject rootObject = json.getAsJsonObject();
            JsonObject userObject = rootObject.getAsJsonObject("api_user");

            User user = gson.fromJson(userObject, User.class);

            JsonElement avatarObject = userObject.get("avatar");
            // An avatar key must exist, since get returns null for a missing one and isJsonNull
            // then throws. A null avatar or a null medium_square leaves the URL unset.
            if (!avatarObject.isJsonNull() && !avatarObject.getAsJsonObject().get("medium_square").isJsonNull()) {
                String avatarUrl = avatarObject.getAsJsonObject().getAsJsonPrimitive("medium_square").getAsString();
                user.setAvatarUrl(avatarUrl);
            }

            JsonObject accountObject = userObject.getAsJsonObject("account");

            // The account id is what later picks the matching entry from the side arrays.
            Long id = accountObject.getAsJsonPrimitive("id").getAsLong();
            user.setAccountId(id);

            JsonPrimitive accountType = accountObject.getAsJsonPrimitive("type");

            String at = accountType.getAsString();

            // If no entry matches the account id, this branch sets neither role nor organization.
            if (at.equals("staff_member")) {
                Iterator<JsonElement> iter = rootObject.getAsJsonArray("staff_members")
                    .iterator();

                while (iter.hasNext()) {
                    JsonElement e = iter.next();
                    long staffMemberId = e.getAsJsonObject().getAsJsonPrimitive("id").getAsLong();

                    if (staffMemberId == user.getAccountId()) {
                        JsonPrimitive role = e.getAsJsonObject().getAsJsonPrimitive("role");
                        long organizationId = e.getAsJsonObject().getAsJsonPrimitive("organization_id").getAsLong();
                        // Gson maps the role string to a UserType constant and yields null for a
                        // string that no constant matches.
                        user.setAccountType(gson.fromJson(role, UserType.class));
                        user.setOrganizationId(organizationId);
                        break;
                    }
                }
            } else if (at.equals("logistics_staff")) {
                Iterator<JsonElement> iter = rootObject.getAsJsonArray("logistics_staffs")
                    .iterator();

                while (iter.hasNext()) {
                    JsonElement e = iter.next();
                    long logisticsStaffId = e.getAsJsonObject().getAsJsonPrimitive("id").getAsLong();

                    if (logisticsStaffId == user.getAccountId()) {
                        JsonPrimitive role = e.getAsJsonObject().getAsJsonPrimitive("role");
                        // An empty role string counts as manager_logist.
                        if(role.getAsString().isEmpty())
                            role = new JsonPrimitive("manager_logist");

                        // A missing organization_id makes getAsJsonPrimitive return null and
                        // getAsLong throw, and a null one makes the cast throw, so the logistics
                        // center id is used instead. If that is missing too, the user is null.
                        try {
                            long organizationId = e.getAsJsonObject().getAsJsonPrimitive("organization_id").getAsLong();
                            user.setOrganizationId(organizationId);
                        } catch (NullPointerException | ClassCastException ne) {
                            // Fallback if there is no `organization_id`
                            Timber.e("organization_id is null, fallback to logistics_center_id: %s", ne.getMessage());
                            long logisticsCenterId = e.getAsJsonObject().getAsJsonPrimitive("logistics_center_id").getAsLong();
                            user.setLogisticsCenterId(logisticsCenterId);
                        }

                        // The role is set after the organization step, whichever of the two ids
                        // that step stored.
                        user.setAccountType(gson.fromJson(role, UserType.class));
                        break;
                    }
                }
            } else {
                // Here the account type string, not a role, is mapped to UserType.
                user.setAccountType(gson.fromJson(accountType, UserType.class));
            }

            return user;
        }
        catch (Exception e) {
            e.printStackTrace();
            Timber.e("User deserialization error: %s", e.getMessage());
            // The error is not rethrown, so userFromJson passes this null to its caller and only
            // the log keeps the cause.
            return null;
        }
    }
}
