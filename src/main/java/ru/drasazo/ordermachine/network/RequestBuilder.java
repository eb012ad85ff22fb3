/*
 * Builds and sends the app's Volley HTTP calls to the server, one nested task class per call, each
 * created by a matching static build method that only constructs and never starts it. All task
 * classes except LoginTask extend BaseRequestBuilder.GetAuthTokenTask and do their work in
 * onPostExecute(authToken). There each request-sending task returns silently on a null token.
 * Otherwise it builds the URL from the URL class, adds a "Token token=..." Authorization header,
 * sets a DefaultRetryPolicy and enqueues the request through RequestQueueSingleton. Private static
 * helpers turn locations, credentials, tokens, ids, restaurants and availabilities into JSON
 * bodies. Results reach the caller only through the onResponse and onError listeners it passed in.
 */
package ru.drasazo.ordermachine.network;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.Availability;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.model.User;

import timber.log.Timber;

/**
 * Holds no state of its own: every call is reached through a static build method, and the caller
 * must execute the returned task for anything to go over the network.
 */
public class RequestBuilder extends BaseRequestBuilder {

    private static final String TAG = "RequestBuilder";

    /**
     * Private so the class can't be instantiated; the static build methods and nested task classes
     * are the only entry points.
     */
    private RequestBuilder() { }

    /**
     * Returns an unstarted GetOrderTask for one order id; onResponse receives the order JSON once
     * the task has run and the server has answered.
     */
    public static GetOrderTask buildGetOrderTask(
            Context context,
            long orderId,
            Response.Listener<JSONObject> onResponse,
            Response.ErrorListener onError) {
        return new GetOrderTask(context, orderId, onResponse, onError);
    }

    /**
     * Same shape as buildGetOrderTask but the task targets the order's buddies URL, so the JSON
     * delivered to onResponse is that endpoint's reply for the given order.
     */
    public static GetBuddiesTask buildGetBuddiesTask(
            Context context,
            long orderId,
            Response.Listener<JSONObject> onResponse,
            Response.ErrorListener onError) {
        return new GetBuddiesTask(context, orderId, onResponse, onError);
    }

    /**
     * The only build method whose task doesn't wait for a stored auth token, since it sends the
     * login and password that produce one.
     */
    public static LoginTask buildLoginTask(
            Context context,
            String login,
            String password,
            Response.Listener<JSONObject> onResponse,
            Response.ErrorListener onError) {
        return new LoginTask(context, login, password, onResponse, onError);
    }

    /**
     * The listener is typed String because the logout task sends a StringRequest, so the reply
     * body reaches onResponse as raw text with no JSON parsing.
     */
    public static LogoutTask buildLogoutTask(
            Context context,
            String gcmToken,
            Response.Listener<String> onResponse,
            Response.ErrorListener onError) {
        return new LogoutTask(context, gcmToken, onResponse, onError);
    }

    /**
     * Takes no id: the task always asks for the fixed current-orders URL.
     */
    public static GetCurrentOrdersTask buildGetCurrentOrdersTask(
            Context context,
            Response.Listener<JSONObject> onResponse,
            Response.ErrorListener onError) {
        return new GetCurrentOrdersTask(context, onResponse, onError);
    }

    /**
     * Uses the same URL constant as buildGetRestaurants but keeps Volley's default JSON parsing
     * and sends the vendor Accept header.
     */
    public static GetCurrentRestaurantsTask buildGetCurrentRestaurantsTask(
            Context context,
            Response.Listener<JSONObject> onResponse,
            Response.ErrorListener onError) {
        return new GetCurrentRestaurantsTask(context, onResponse, onError);
    }

    /**
     * The task it returns requests URL.URL_GET_COURIERS, the same constant used by the task from
     * buildGetCouriersTask.
     */
    public static GetCurrentCouriersTask buildGetCurrentCouriersTask(
            Context context,
            Response.Listener<JSONObject> onResponse,
            Response.ErrorListener onError) {
        return new GetCurrentCouriersTask(context, onResponse, onError);
    }

    /**
     * Fixed archive URL, no parameters beyond the listeners.
     */
    public static GetArchiveOrdersTask buildGetArchiveOrdersTask(
            Context context,
            Response.Listener<JSONObject> onResponse,
            Response.ErrorListener onError) {
        return new GetArchiveOrdersTask(context, onResponse, onError);
    }

    /**
     * The location is kept in the task and only turned into JSON when the task runs, so its
     * latitude and longitude at that moment are what get sent.
     */
    public static PostCourierLocationTask buildPostCourierLocationTask(
            Context context,
            Location location,
            Response.Listener<JSONObject> onResponse,
            Response.ErrorListener onError) {
        return new PostCourierLocationTask(context, location, onResponse, onError);
    }

    /**
     * The task posts only for a signed-in courier; for any other account type nothing is sent and
     * neither listener fires.
     */
    public static PostCourierNearRestaurantTask buildPostCourierNearRestaurantTask(
            Context context,
            long orderId,
            Response.Listener<JSONObject> onResponse,
            Response.ErrorListener onError) {
        return new PostCourierNearRestaurantTask(context, orderId, onResponse, onError);
    }

    /**
     * String listener because the confirm call is a bodiless PUT sent as a StringRequest.
     */
    public static PutConfirmOrderTask buildPutConfirmOrderTask(
            Context context,
            long orderId,
            Response.Listener<String> onResponse,
            Response.ErrorListener onError) {
        return new PutConfirmOrderTask(context, orderId, onResponse, onError);
    }

    /**
     * status, reason and comment all go to the URL helper when the task runs; no request body is
     * sent.
     */
    public static PutOrderStatusTask buildPutOrderStatusTask(
            Context context,
            long orderId,
            OrderStatus status,
            String reason,
            String comment,
            Response.Listener<String> onResponse,
            Response.ErrorListener onError) {
        return new PutOrderStatusTask(context, orderId, status, reason, comment, onResponse, onError);
    }

    /**
     * Bodiless POST; the reply reaches onResponse as text.
     */
    public static PostDisposeOrderTask buildPostDisposeOrderTask(
            Context context,
            long orderId,
            Response.Listener<String> onResponse,
            Response.ErrorListener onError) {
        return new PostDisposeOrderTask(context, orderId, onResponse, onError);
    }

    /**
     * Bodiless PUT with up to two retries; reply delivered as text.
     */
    public static PutPlaceOutsourceTask buildPutPlaceOutsourceTask(
            Context context,
            long orderId,
            Response.Listener<String> onResponse,
            Response.ErrorListener onError) {
        return new PutPlaceOutsourceTask(context, orderId, onResponse, onError);
    }

    /**
     * Mirrors buildPutPlaceOutsourceTask but targets the cancel-outsource URL.
     */
    public static PutCancelOutsourceTask buildPutCancelOutsourceTask(
            Context context,
            long orderId,
            Response.Listener<String> onResponse,
            Response.ErrorListener onError) {
        return new PutCancelOutsourceTask(context, orderId, onResponse, onError);
    }

    /**
     * gcmToken may be null: the body then carries an explicit JSON null for gcm_token instead of
     * omitting the key.
     */
    public static PutGcmTokenTask buildPutGcmTokenTask(Context context, String gcmToken,
            Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {

        return new PutGcmTokenTask(context, gcmToken, onResponse, onError);
    }

    /**
     * Produces the same GET as buildGetCurrentCouriersTask: same URL constant, same headers and
     * same 5000 ms, one-retry policy.
     */
    public static GetCouriersTask buildGetCouriersTask(Context context,
            Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {

        return new GetCouriersTask(context, onResponse, onError);
    }

    /**
     * Wraps orderId and courierId into a task that PUTs a body of the form
     * {"order":{"courier_id":...}} to the order's URL.
     */
    public static PutCourierIdTask buildPutCourierIdTask(Context context, long orderId,
            Long courierId, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {

        return new PutCourierIdTask(context, orderId, courierId, onResponse, onError);
    }

    /**
     * The byte array is sent unchanged as a PNG multipart part; onResponse gets the raw
     * NetworkResponse rather than parsed JSON or text.
     */
    public static PostUserSign buildPostUserSign(Context context, long orderId, byte[] bitmapToByteArray,
            Response.Listener<NetworkResponse> onResponse, Response.ErrorListener onError) {

        return new PostUserSign(context, orderId, bitmapToByteArray, onResponse, onError);
    }

    /**
     * The task treats an empty reply body as success with null, so onResponse must accept a null
     * JSONObject.
     */
    public static GetOrganizations buildGetOrganizations(Context context,
            Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {

        return new GetOrganizations(context, onResponse, onError);
    }

    /**
     * onDuty picks between two endpoints when the task runs: true targets the on-duty URL, false
     * the off-duty URL, both keyed by courierId.
     */
    public static PutDutyTask buildPutDuty(Context context, long courierId, boolean onDuty,
            Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {

        return new PutDutyTask(context, courierId, onDuty, onResponse, onError);
    }

    public static GetDishTask buildGetDish(Context context, long dishId,
            Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        Log.d("TAG", "@@@@ BUILDER");
        // The returned task sends only the Authorization header, with no vendor Accept header, and
        // maps an empty body to a null response.
        return new GetDishTask(context, dishId, onResponse, onError);
    }

    /**
     * An organizationId of 0 or less means no filter: the task then omits the organization_id
     * query parameter.
     */
    public static GetDishCategoriesTask buildGetDishCategories(Context context,
            long organizationId,
            Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {

        return new GetDishCategoriesTask(context, organizationId, onResponse, onError);
    }



    /**
     * categoryId is passed straight to URL.URL_GET_DISHES, so the dishes come back for that
     * category alone.
     */
    public static GetDishesTask buildGetDishes(Context context, long categoryId,
            Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {

        return new GetDishesTask(context, categoryId, onResponse, onError);
    }

    /**
     * Hits the same URL constant as buildGetCurrentRestaurantsTask, but without the vendor Accept
     * header, with a 2000 ms, two-retry policy and null delivery for an empty body.
     */
    public static GetRestaurantsTask buildGetRestaurants(Context context,
            Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {

        return new GetRestaurantsTask(context, onResponse, onError);
    }

    /**
     * Only is_running, closed_till and closed_message from the restaurant are sent; its id goes
     * into the URL.
     */
    public static PutRestaurantTask
            buildPutRestaurant(Context context, Restaurant restaurant,
            Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {

        return new PutRestaurantTask(context, restaurant, onResponse, onError);
    }

    /**
     * The whole list is serialised into a single PUT for one dish id; an empty list yields an
     * empty JSON object with no draft_dish key.
     */
    public static PutAvailabilityTask
            buildPutAvailability(Context context, long dishId, List<Availability> availabilities,
            Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {

        return new PutAvailabilityTask(context, dishId, availabilities, onResponse, onError);
    }

    /**
     * Produces {"courier":{"lat":...,"lon":...}}; for latitude 10.5 and longitude 20.25 the body
     * is {"courier":{"lat":10.5,"lon":20.25}}.
     */
    private static JSONObject locationToJson(Location location) {
        JSONObject jsonBody = new JSONObject();
        // JSONObject.put(String, double) throws for NaN or infinite values; the catch logs it and
        // the object is returned without the courier key, and the request is still sent with it.
        try {
            JSONObject jsonCourier = new JSONObject();
            jsonCourier.put("lat", location.getLatitude());
            jsonCourier.put("lon", location.getLongitude());
            jsonBody.put("courier", jsonCourier);
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.e("Can't create jsonBody from location");
        }
        return jsonBody;
    }

    /**
     * Produces {"login":...,"password":...}; org.json's put with a null value removes the key, so
     * a null login or password is left out of the body rather than sent as null.
     */
    private static JSONObject credentialsToJson(String login, String password) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("login", login);
            jsonBody.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.e("Can't create jsonBody from credentials");
        }
        return jsonBody;
    }

    /**
     * Wraps one UserType under "category"; the only caller in this class passes
     * UserType.courier_restaurant_arriving.
     */
    private static JSONObject categoryToJson(UserType category) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("category", category);
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.e("Can't create jsonBody from category");
        }
        return jsonBody;
    }

    /**
     * Produces {"api_user":{"gcm_token":...}}; for a token "abc" the body is
     * {"api_user":{"gcm_token":"abc"}}.
     */
    private static JSONObject gcmTokenToJson(String gcmToken) {
        JSONObject jsonBody = new JSONObject();
        try {
            JSONObject jsonApiUser = new JSONObject();
            // JSONObject.NULL is used because put with a plain null removes the key, and the body
            // must still carry gcm_token so the server sees a null value, e.g.
            // {"api_user":{"gcm_token":null}}.
            if (gcmToken == null) {
                jsonApiUser.put("gcm_token", JSONObject.NULL);
            } else {
                jsonApiUser.put("gcm_token", gcmToken);
            }
            jsonBody.put("api_user", jsonApiUser);
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.e("Can't create jsonBody from gcmToken");
        }
        return jsonBody;
    }

    /**
     * Produces {"order":{"courier_id":...}}; for courier 42 the body is
     * {"order":{"courier_id":42}}.
     */
    private static JSONObject courierIdToJson(Long courierId) {
        JSONObject jsonBody = new JSONObject();
        try {
            JSONObject jsonApiUser = new JSONObject();
            // As in gcmTokenToJson, JSONObject.NULL keeps the key present when there is no
            // courier, giving {"order":{"courier_id":null}} instead of an empty inner object.
            if (courierId == null) {
                jsonApiUser.put("courier_id", JSONObject.NULL);
            } else {
                jsonApiUser.put("courier_id", courierId);
            }
            jsonBody.put("order", jsonApiUser);
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.e("Can't create jsonBody from courierId");
        }
        return jsonBody;
    }

    /**
     * Builds {"draft_dish":{"availability":[...]}} with one array entry per Availability, in list
     * order.
     */
    private static JSONObject dishAvailabilityToJson(List<Availability> availabilities) {

        JSONObject obj = new JSONObject();

        JSONObject obj2 = new JSONObject();

        JSONArray arr = new JSONArray();

        try {
            // A null list throws NullPointerException here, outside the JSONException catch, so it
            // propagates to the caller.
            for (Availability available : availabilities) {
                JSONObject obj3 = new JSONObject();
                // Only a positive id is sent; an entry with id 0 or less goes out without an id
                // field, e.g. {"restaurant_id":5,"status":"..."}.
                if (available.getId() > 0) {
                    obj3.put("id", available.getId());
                }
                obj3.put("restaurant_id", available.getRestaurantId());
                // The status is the enum's toString text lowercased, so a constant whose text is
                // "Open" would be sent as "open".
                obj3.put("status", available.getStatus().toString().toLowerCase());
                arr.put(obj3);

                // Re-putting the same array and inner object on each pass just replaces each
                // mapping with the same instance, so after the loop the result matches a single
                // put; with an empty list neither put runs and obj stays {}.
                obj2.put("availability", arr);

                obj.put("draft_dish", obj2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.e("Can't create jsonBody from Availability");
        }

        // Always non-null, so the PUT always has a JSON body even when building failed.
        return obj;
    }

    /**
     * Produces {"restaurant":{"is_running":...,"closed_till":...,"closed_message":...}}; if either
     * closed getter returns null, put removes that key and it is left out of the body.
     */
    private static JSONObject restaurantToJson(Restaurant restaurant) {

        JSONObject json = new JSONObject();

        JSONObject obj = new JSONObject();

        try {

            obj.put("is_running", restaurant.isRunning());
            obj.put("closed_till", restaurant.getClosedTill());
            obj.put("closed_message", restaurant.getClosedMessage());
            json.put("restaurant", obj);

        } catch (JSONException e) {
            // Unlike the other helpers, a failure here is only printed, and the partly filled
            // object is still returned.
            e.printStackTrace();
        }

        return json;
    }


    /**
     * Fetches one order as JSON once the base task has supplied an auth token.
     */
    public static class GetOrderTask extends BaseRequestBuilder.GetAuthTokenTask {

        /**
         * Stored at construction and used only when onPostExecute builds the URL.
         */
        private long orderId;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetOrderTask(
                Context context,
                long orderId,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * The token comes from the base task; when it is null the method returns before any
         * request exists, so neither onResponse nor onError is ever called and the caller gets no
         * signal.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            // The order id is substituted into the URL by URL.URL_GET_ORDER, e.g. order 17 gives
            // that helper's URL for 17.
            String url = URL.URL_GET_ORDER(orderId);
            final Map<String, String> params = new HashMap<>();
            // For a token abc the header value is Token token="abc", with the token wrapped in
            // literal double quotes.
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            // Asks for the server's vendor media type, version 2, so the response format follows
            // that version.
            params.put("Accept", "application/vnd.drasazo.v2");
            // An anonymous subclass is needed only to override getHeaders; the null body means a
            // plain GET.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Returns the captured map, which takes the place of Volley's default empty
                    // header map.
                    return params;
                }
            };
            // Volley's DefaultRetryPolicy adds timeout times multiplier on each retry, so this
            // allows a 5000 ms first attempt and one retry at 10000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
            // Handing the request to RequestQueueSingleton is what sends it; the listeners are
            // invoked by Volley when the queued request completes or fails.
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Same flow as GetOrderTask, but against the order's buddies URL.
     */
    public static class GetBuddiesTask extends BaseRequestBuilder.GetAuthTokenTask {

        private long orderId;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetBuddiesTask(
                Context context,
                long orderId,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            // A null token ends the task without a request or any listener call.
            if (authToken == null) {
                return;
            }
            // The order id selects which order's buddies are returned.
            String url = URL.URL_GET_ORDER_BUDDIES(orderId);
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            // 5000 ms, then one retry at 10000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }


    /**
     * A plain AsyncTask, not a GetAuthTokenTask, because logging in must work before any token
     * exists; no Authorization header is sent.
     */
    public static class LoginTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;
        private String login;
        private String password;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public LoginTask(
                Context context,
                String login,
                String password,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            this.mContext = context;
            this.login = login;
            this.password = password;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Credentials are sent as JSON fields of the request body rather than in the URL
            String url = URL.URL_POST_SESSION;
            JSONObject jsonBody = credentialsToJson(login, password);
            // Volley's default JsonObjectRequest parsing is kept, so an empty or non-JSON reply
            // reaches onError as a ParseError.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    onResponse, onError);
            // 3000 ms, then two retries at 6000 and 12000 ms, up to three attempts.
            request.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }


    /**
     * Ends the server session with a DELETE, passing the push token as a query parameter.
     */
    public static class LogoutTask extends BaseRequestBuilder.GetAuthTokenTask {

        private Context mContext;
        private String gcmToken;
        private Response.Listener<String> onResponse;
        private Response.ErrorListener onError;

        public LogoutTask(
                Context context,
                String gcmToken,
                Response.Listener<String> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.mContext = context;
            this.gcmToken = gcmToken;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Nothing is sent without a token, so a logout can't happen when no token can be supplied.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            // The token is formatted straight into the query string, e.g. a token abc gives
            // URL_DELETE_SESSION followed by ?gcm_token=abc.
            String url = String.format("%s?gcm_token=%s", URL.URL_DELETE_SESSION, gcmToken);
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            // A StringRequest delivers the body as text, so an empty reply counts as success
            // rather than a parse error.
            StringRequest request = new StringRequest(Request.Method.DELETE, url,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            // 5000 ms, then one retry at 10000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Fetches the current orders list; it takes no parameters besides the listeners.
     */
    public static class GetCurrentOrdersTask extends BaseRequestBuilder.GetAuthTokenTask {

        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetCurrentOrdersTask(
                Context context,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Skips the request entirely when no token is available.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_ORDERS_CURRENT;
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            // Same 5000 ms, one-retry policy as the other order reads.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Reads the restaurants endpoint with the v2 Accept header and Volley's standard JSON parsing,
     * so an empty body becomes an error.
     */
    public static class GetCurrentRestaurantsTask extends BaseRequestBuilder.GetAuthTokenTask {

        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetCurrentRestaurantsTask(
                Context context,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Returns without a request or callback when the token is null.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_RESTAURANTS;
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Reads URL.URL_GET_COURIERS with the v2 Accept header.
     */
    public static class GetCurrentCouriersTask extends BaseRequestBuilder.GetAuthTokenTask {

        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetCurrentCouriersTask(
                Context context,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * No token, no request and no callback.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_COURIERS;
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Fetches archived orders from a fixed URL.
     */
    public static class GetArchiveOrdersTask extends BaseRequestBuilder.GetAuthTokenTask {

        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetArchiveOrdersTask(
                Context context,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Returns silently on a null token.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_ORDERS_ARCHIVE;
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Posts the current location for the signed-in courier, whose id is read from UserManager when
     * the task runs rather than passed in.
     */
    public static class PostCourierLocationTask extends BaseRequestBuilder.GetAuthTokenTask {

        private Location location;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public PostCourierLocationTask(
                Context context,
                Location location,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.location = location;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Two gates must pass: a token must exist and the current user must be a courier; failing
         * either sends nothing and calls no listener.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            // Read at execution time, so a user who signed out after the task was built causes a
            // silent return.
            User user = UserManager.get().getCurrentUser(mContext);
            boolean isCourier = user != null
                    && user.getAccountType().equals(UserType.courier);
            if (authToken == null || !isCourier) {
                return;
            }
            // The courier id comes from the current user's account id, e.g. account 8 posts to
            // URL.URL_POST_COURIER_LOCATION(8).
            String url = URL.URL_POST_COURIER_LOCATION(user.getAccountId());
            JSONObject jsonBody = locationToJson(location);
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            // 4000 ms, then one retry at 8000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(4000, 1, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Tells the server that the courier is near the restaurant for one order; only a courier
     * account may send it.
     */
    public static class PostCourierNearRestaurantTask extends BaseRequestBuilder.GetAuthTokenTask {

        private long orderId;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public PostCourierNearRestaurantTask(
                Context context,
                long orderId,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Same two gates as PostCourierLocationTask: a token and a courier account.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            User user = UserManager.get().getCurrentUser(mContext);
            boolean isCourier = user != null
                    && user.getAccountType().equals(UserType.courier);
            if (authToken == null || !isCourier) {
                return;
            }
            String url = URL.URL_POST_COURIER_NEAR_RESTAURANT(orderId);
            // The body is fixed: it always wraps UserType.courier_restaurant_arriving under
            // "category", whatever the order.
            JSONObject jsonBody = categoryToJson(UserType.courier_restaurant_arriving);
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            // 4000 ms with one retry at 8000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(4000, 1, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Confirms one order with a PUT that carries no body.
     */
    public static class PutConfirmOrderTask extends BaseRequestBuilder.GetAuthTokenTask {

        private long orderId;
        private Response.Listener<String> onResponse;
        private Response.ErrorListener onError;

        public PutConfirmOrderTask(
                Context context,
                long orderId,
                Response.Listener<String> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Without a token nothing is sent.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_PUT_ORDER_CONFIRM(orderId);
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            // StringRequest with no body override, so the PUT carries no body; any reply text
            // reaches onResponse.
            StringRequest request = new StringRequest(Request.Method.PUT, url,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            // Zero retries: exactly one 5000 ms attempt, so a timeout goes to onError instead of
            // resending the confirmation.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Changes an order's status; status, reason and comment are all stored for URL building.
     */
    public static class PutOrderStatusTask extends BaseRequestBuilder.GetAuthTokenTask {

        private long orderId;
        private OrderStatus status;
        private Response.Listener<String> onResponse;
        private Response.ErrorListener onError;
        private String reason;
        private String comment;

        public PutOrderStatusTask(
                Context context,
                long orderId,
                OrderStatus status,
                String reason,
                String comment,
                Response.Listener<String> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.status = status;
            this.onResponse = onResponse;
            this.onError = onError;
            this.reason = reason;
            this.comment = comment;
        }

        /**
         * Returns with no request and no callback when the token is null.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            // Every input is encoded into the URL by URL.URL_PUT_ORDER_STATUS; the PUT itself has
            // no body.
            String url = URL.URL_PUT_ORDER_STATUS(orderId, status, reason, comment);
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            StringRequest request = new StringRequest(Request.Method.PUT, url,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            // Single 5000 ms attempt, no retries, so a status change is never resent
            // automatically.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Disposes of one order with a bodiless POST.
     */
    public static class PostDisposeOrderTask extends BaseRequestBuilder.GetAuthTokenTask {

        private long orderId;
        private Response.Listener<String> onResponse;
        private Response.ErrorListener onError;

        public PostDisposeOrderTask(
                Context context,
                long orderId,
                Response.Listener<String> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Null token: nothing sent.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_POST_ORDER_DISPOSE(orderId);
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            // POST with no body; the reply is delivered as text.
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            // One attempt only, with a 5000 ms timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Places one order into outsourcing with a bodiless PUT.
     */
    public static class PutPlaceOutsourceTask extends BaseRequestBuilder.GetAuthTokenTask {

        private long orderId;
        private Response.Listener<String> onResponse;
        private Response.ErrorListener onError;

        public PutPlaceOutsourceTask(
                Context context,
                long orderId,
                Response.Listener<String> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Null token: no request, no callback.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_PUT_PLACE_OUTSOURCE(orderId);
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            StringRequest request = new StringRequest(Request.Method.PUT, url,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            // 2000 ms, then retries at 4000 and 8000 ms, up to three attempts, so this PUT may
            // reach the server more than once.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Cancels outsourcing for one order; same request shape and retry policy as
     * PutPlaceOutsourceTask.
     */
    public static class PutCancelOutsourceTask extends BaseRequestBuilder.GetAuthTokenTask {

        private long orderId;
        private Response.Listener<String> onResponse;
        private Response.ErrorListener onError;

        public PutCancelOutsourceTask(
                Context context,
                long orderId,
                Response.Listener<String> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Null token: no request, no callback.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_PUT_CANCEL_OUTSOURCE(orderId);
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            StringRequest request = new StringRequest(Request.Method.PUT, url,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            // Up to three attempts: 2000, 4000 and 8000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }




    /**
     * Registers or clears the push token on the server with a PUT, treating a 204 reply as
     * success.
     */
    public static class PutGcmTokenTask extends BaseRequestBuilder.GetAuthTokenTask {

        /**
         * Package-private fields, unlike the other tasks, so code in the same package can read or
         * change them before the task runs.
         */
        String gcmToken;
        Response.Listener<JSONObject> onResponse;
        Response.ErrorListener onError;


        public PutGcmTokenTask(
                Context context,
                String gcmToken,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.gcmToken = gcmToken;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * A null token stops the call; a null gcmToken does not, and is sent as JSON null.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_PUT_GCM_TOKEN;
            final Map<String, String> params = new HashMap<>();
            // Built before the request so the body is fixed when the request is created.
            JSONObject jsonBody = gcmTokenToJson(gcmToken);
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, jsonBody,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // A 204 reply has no body, which JsonObjectRequest's own parsing would reject
                    // as a ParseError; returning an empty JSONObject routes it to onResponse
                    // instead.
                    if (response.statusCode == 204) {
                        return Response.success(
                                new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
                    }
                    // Any other status goes through the standard JSON parsing, so an empty body
                    // with a different code still becomes a ParseError.
                    return super.parseNetworkResponse(response);
                }

                @Override
                protected void deliverResponse(JSONObject response) {
                    // Only delegates, so delivery is unchanged from JsonObjectRequest.
                    super.deliverResponse(response);
                }
            };
            // 20 retries with doubling: 5000, 10000, 20000 ms and so on, up to 21 attempts before
            // onError is called.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 20, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }


    /**
     * GETs the couriers list; identical in request shape to GetCurrentCouriersTask.
     */
    public static class GetCouriersTask extends BaseRequestBuilder.GetAuthTokenTask {

        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetCouriersTask(
                Context context,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Null token: no request and no callback.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_COURIERS;
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Assigns a courier to one order by PUTting the courier id in the order body.
     */
    public static class PutCourierIdTask extends BaseRequestBuilder.GetAuthTokenTask {

        private long orderId;
        /**
         * Boxed from the constructor's primitive long, so within this class it always holds a
         * value.
         */
        private Long newCourierId;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public PutCourierIdTask(
                Context context,
                long orderId,
                long newCourierId,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.orderId = orderId;
            this.newCourierId = newCourierId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Without a token the assignment is not attempted.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            // The order URL itself is the target; only the courier_id field is in the body.
            String url = URL.URL_PUT_ORDER(orderId);
            JSONObject jsonBody = courierIdToJson(newCourierId);
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, jsonBody,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return params;
                }
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // Parses by hand so an empty body is accepted: the bytes are decoded with the
                    // charset from Content-Type, falling back to PROTOCOL_CHARSET from
                    // JsonRequest.
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                        // An empty body yields success with null, so onResponse(null) is called;
                        // any non-empty text must be a JSON object.
                        return Response.success(jsonString.length() > 0
                                ? new JSONObject(jsonString) : null,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        // An unknown charset name is turned into a ParseError and delivered to
                        // onError.
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        // Non-empty text that is not a JSON object also reaches onError as a
                        // ParseError.
                        return Response.error(new ParseError(je));
                    }
                }
            };
            // 2000 ms, then retries at 4000 and 8000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Uploads a signature image for one order as a multipart POST and hands the raw
     * NetworkResponse to the caller.
     */
    public static class PostUserSign extends BaseRequestBuilder.GetAuthTokenTask {

        /**
         * Kept as given and sent unchanged, so it must already hold PNG-encoded bytes to match the
         * declared image/png type.
         */
        private byte[] bitmapByteArray;
        private long orderId;
        private Response.Listener<NetworkResponse> onResponse;
        private Response.ErrorListener onError;

        public PostUserSign(
                Context context,
                long orderId,
                byte[] bitmapByteArray,
                Response.Listener<NetworkResponse> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.bitmapByteArray = bitmapByteArray;
            this.orderId = orderId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * A null token stops the upload with no callback.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_POST_BITMAP(orderId);

            // The token is captured by the anonymous class because headers are built inside
            // getHeaders, not in a map prepared beforehand.
            final VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, url, onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // A new map is built on each call and holds only Authorization; no vendor
                    // Accept header is sent for this upload.
                    final Map<String, String> params = new HashMap<>();
                    params.put("Authorization", String.format("Token token=\"%s\"", authToken));
                    return params;
                }

                @Override
                protected Map<String, DataPart> getByteData() {
                    Map<String, DataPart> params = new HashMap<>();
                    // One file part under the form field order[client_sign], named sign.png and
                    // typed image/png.
                    params.put("order[client_sign]", new DataPart("sign.png", bitmapByteArray, "image/png"));
                    return params;
                }
            };

            // Up to three attempts at 2000, 4000 and 8000 ms, so a slow upload may be sent more
            // than once.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Reads the organizations list and tolerates an empty reply body.
     */
    public static class GetOrganizations extends BaseRequestBuilder.GetAuthTokenTask {
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetOrganizations(
                Context context,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Returns without any request or callback on a null token.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            String url = URL.URL_GET_ORGANIZATION;
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            params.put("Accept", "application/vnd.drasazo.v2");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() {
                    return params;
                }

                // An empty body becomes success with null; non-empty text must parse as a JSON
                // object or onError gets a ParseError.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                        return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };
            // 2000 ms, then retries at 4000 and 8000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Switches a courier on or off duty with a bodiless PUT; the direction is fixed when the task
     * is built.
     */
    public static class PutDutyTask extends BaseRequestBuilder.GetAuthTokenTask {

        private long courierId;
        private boolean onDuty;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public PutDutyTask(
                Context context,
                long id,
                boolean dutyStatus,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.courierId = id;
            this.onDuty = dutyStatus;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Null token: no request and no callback.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            // e.g. courierId 12 with onDuty true gives URL.URL_PUT_ON_DUTY(12); with false,
            // URL.URL_PUT_OFF_DUTY(12).
            String url = onDuty ? URL.URL_PUT_ON_DUTY(courierId) : URL.URL_PUT_OFF_DUTY(courierId);
            final Map<String, String> params = new HashMap<>();
            // Only Authorization is sent here; there is no vendor Accept header.
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            // Null body, so the PUT carries nothing and the URL alone selects the action.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() {
                    return params;
                }

                // The reply may be empty; that becomes success with null rather than a ParseError.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                        return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };
            // 2000 ms with two retries at 4000 and 8000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Fetches one dish by id without the vendor Accept header.
     */
    public static class GetDishTask extends BaseRequestBuilder.GetAuthTokenTask {
        private long dishId;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        public GetDishTask(
                Context context,
                long dishId,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.dishId = dishId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * A null token ends the task silently.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            // Headers are prepared before the URL; only Authorization is set.
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            String url = URL.URL_GET_DISH(dishId);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() {
                    return params;
                }

                // Same empty-body handling as the other dish requests: empty gives null to
                // onResponse, bad JSON gives a ParseError to onError.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                        return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };
            // 2000, 4000 and 8000 ms attempts.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Lists dish categories, optionally for one organization.
     */
    public static class GetDishCategoriesTask extends BaseRequestBuilder.GetAuthTokenTask {
        private long organizationId;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        /**
         * Protected, so only this outer class, its package and subclasses can create it; the
         * builder method is the usual route.
         */
        protected GetDishCategoriesTask(Context context, long organizationId, Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.organizationId = organizationId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Returns without a request when the token is null.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            String url = URL.URL_GET_DISH_CATEGORIES;
            // Only a positive id adds the filter: organizationId 7 appends ?organization_id=7,
            // while 0 requests the unfiltered URL.
            if (organizationId > 0) {
                url += "?organization_id=" + organizationId;
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() {
                    return params;
                }

                // An empty reply becomes null for onResponse; other text must be a JSON object.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                        return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };
            // Up to three attempts: 2000, 4000 and 8000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Lists the dishes of one category.
     */
    public static class GetDishesTask extends BaseRequestBuilder.GetAuthTokenTask {
        private long categoryId;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        protected GetDishesTask(Context context, long categoryId, Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.categoryId = categoryId;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * No token: nothing sent and no callback.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            // The category id goes into the URL through URL.URL_GET_DISHES.
            String url = URL.URL_GET_DISHES(categoryId);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() {
                    return params;
                }

                // Empty body gives null to onResponse; invalid JSON gives a ParseError to onError.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                        return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };
            // 2000, 4000 and 8000 ms attempts.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Reads the restaurants list through the same URL constant as GetCurrentRestaurantsTask, but
     * without the vendor Accept header.
     */
    public static class GetRestaurantsTask extends BaseRequestBuilder.GetAuthTokenTask {
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        protected GetRestaurantsTask(Context context, Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Null token: the task ends without a request.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            String url = URL.URL_GET_RESTAURANTS;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() {
                    return params;
                }

                // Unlike GetCurrentRestaurantsTask, an empty body here is success with null rather
                // than an error.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                        return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };
            // 2000 ms, then retries at 4000 and 8000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Saves a restaurant's open or closed state with a PUT; the restaurant object supplies both
     * the URL id and the body.
     */
    public static class PutRestaurantTask extends BaseRequestBuilder.GetAuthTokenTask {
        private Restaurant restaurant;
        private Response.Listener<JSONObject> onResponse;
        private Response.ErrorListener onError;

        protected PutRestaurantTask(
                Context context,
                Restaurant restaurant,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.restaurant = restaurant;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * Without a token the restaurant is not saved and no listener is called.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            // restaurant must be non-null here, since its id is read to build the URL before any
            // JSON is made.
            String url = URL.URL_PUT_RESTAURANT(restaurant.getId());
            // Only is_running, closed_till and closed_message go into the body; other restaurant
            // fields are not sent.
            JSONObject jsonObject = restaurantToJson(restaurant);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url,
                    jsonObject, onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() {
                    return params;
                }

                // The server may reply with an empty body; that becomes success with null.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                        return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };
            // Up to three attempts at 2000, 4000 and 8000 ms, so the same state may be PUT more
            // than once.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }

    /**
     * Replaces the availability list of one dish with a single PUT; its fields are final, fixed at
     * construction.
     */
    public static class PutAvailabilityTask extends BaseRequestBuilder.GetAuthTokenTask {
        private final long dishId;
        private final List<Availability> availabilities;
        private final Response.Listener<JSONObject> onResponse;
        private final Response.ErrorListener onError;

        protected PutAvailabilityTask(Context context, long dishId, List<Availability> availabilities,
                Response.Listener<JSONObject> onResponse,
                Response.ErrorListener onError) {
            super(context);
            this.dishId = dishId;
            this.availabilities = availabilities;
            this.onResponse = onResponse;
            this.onError = onError;
        }

        /**
         * A null token stops the PUT with no callback.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            if (authToken == null) {
                return;
            }
            final Map<String, String> params = new HashMap<>();
            params.put("Authorization", String.format("Token token=\"%s\"", authToken));
            // The dish id selects the URL; each availability's restaurant is named inside the
            // body.
            String url = URL.URL_PUT_AVAILABILITY(dishId);
            // Serialised when the task runs, so changes to the list made after construction but
            // before execution are included.
            JSONObject jsonObject = RequestBuilder.dishAvailabilityToJson(availabilities);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url,
                    jsonObject, onResponse, onError) {
                @Override
                public Map<String, String> getHeaders() {
                    return params;
                }

                // An empty reply gives onResponse a null JSONObject; invalid JSON goes to onError
                // as a ParseError.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                        return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };
            // Up to three attempts: 2000, 4000 and 8000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 1f));
            RequestQueueSingleton.get(mContext).addToRequest(request);
        }
    }


    /**
     * Sends no request; it only passes the token from the base task to a callback so other code
     * can use it.
     */
    public static class AuthTokenTast extends BaseRequestBuilder.GetAuthTokenTask {
        private Callback<String> callback;

        public AuthTokenTast(Context context, Callback<String> callback) {
            super(context);
            this.callback = callback;
        }

        /**
         * Unlike the request tasks, there is no null check: a null token is passed on to the
         * callback as it is.
         */
        @Override
        protected void onPostExecute(final String authToken) {
            // The base handling runs first, so whatever it does with the token is done before the
            // callback sees it.
            super.onPostExecute(authToken);
            callback.result(authToken);
        }

        /**
         * Single-method callback; result receives the token, which may be null.
         */
        public interface Callback<T> {
            void result(T authToken);
        }
    }

}
