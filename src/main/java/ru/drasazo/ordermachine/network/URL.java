package ru.drasazo.ordermachine.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.drasazo.ordermachine.enums.OrderStatus;

public class URL {
    // The system properties ordermachine.api.host and ordermachine.api.port, when set before the
    // class loads, point the app at another server, such as the API stand-in of stubs/.
    public static String HOST = System.getProperty("ordermachine.api.host", "http://api.example");
    public static String PORT = System.getProperty("ordermachine.api.port", "80");

    /**
     * Both session addresses are the same string and differ only in name.
     */
    public static String URL_POST_SESSION = String.format("%s:%s/api/session", HOST, PORT);
    public static String URL_DELETE_SESSION = String.format("%s:%s/api/session", HOST, PORT);

    /**
     * Only the first page is requested, holding 25 orders filtered to the complete and undo
     * statuses. The repeated status[] key carries one status each.
     */
    public static String URL_GET_ORDERS_ARCHIVE = String.format("%s:%s/api/orders?page=1&per_page=25&status[]=complete&status[]=undo", HOST, PORT);
    /**
     * Same first-page form, with 30 per page over the five in-progress statuses.
     */
    public static String URL_GET_ORDERS_CURRENT = String.format("%s:%s/api/orders?page=1&per_page=30&status[]=preparing&status[]=prepared&status[]=pending&status[]=confirm&status[]=delivery", HOST, PORT);
    public static String URL_PUT_GCM_TOKEN = String.format("%s:%s/api/api_user", HOST, PORT);
    public static String URL_GET_COURIERS = String.format("%s:%s/api/couriers", HOST, PORT);
    public static String URL_GET_RESTAURANTS = String.format("%s:%s/api/restaurants", HOST, PORT);
    public static String URL_GET_ORGANIZATION = String.format("%s:%s/api/organizations", HOST, PORT);
    public static String URL_GET_DISH_CATEGORIES = String.format("%s:%s/api/draft_categories", HOST, PORT);

    public static String URL_PUT_ON_DUTY(long userId) { return String.format("%s:%s/api/couriers/%d/on_duty", HOST, PORT, userId); }
    public static String URL_PUT_OFF_DUTY(long userId) { return String.format("%s:%s/api/couriers/%d/off_duty", HOST, PORT, userId); }

    /**
     * The category id goes in a query parameter after a slash, as in
     * .../api/draft_dishes/?draft_category_id=4.
     */
    public static String URL_GET_DISHES(long categoryId) { return String.format("%s:%s/api/draft_dishes/?draft_category_id=%d", HOST, PORT, categoryId); }
    /**
     * Unlike the other id paths, this one ends with a slash.
     */
    public static String URL_PUT_RESTAURANT(long restaurantId) { return String.format("%s:%s/api/restaurants/%d/", HOST, PORT, restaurantId); }
    public static String URL_GET_DISH(long dishId) { return String.format("%s:%s/api/draft_dishes/%d", HOST, PORT, dishId); }
    /**
     * Returns the same string as URL_GET_DISH for a given id.
     */
    public static String URL_PUT_AVAILABILITY(long dishId) { return String.format("%s:%s/api/draft_dishes/%d", HOST, PORT, dishId); }


    public static String URL_GET_ORDER_BUDDIES(long orderId) { return String.format("%s:%s/api/orders/%d/buddies", HOST, PORT, orderId); }
    /**
     * URL_PUT_ORDER below returns this same string.
     */
    public static String URL_GET_ORDER(long orderId) { return String.format("%s:%s/api/orders/%d", HOST, PORT, orderId); }
    public static String URL_PUT_ORDER_CONFIRM(long orderId) { return String.format("%s:%s/api/orders/%d/confirm", HOST, PORT, orderId); }
    public static String URL_POST_ORDER_DISPOSE(long orderId) { return String.format("%s:%s/api/orders/%d/dispose", HOST, PORT, orderId); }

    /**
     * Both reasons are form-encoded as UTF-8, so "no courier" becomes "no+courier". A null reason
     * is sent empty.
     */
    public static String URL_PUT_ORDER_STATUS(long orderId, OrderStatus status, String cancelReason, String cancelReasonComment) {

        // Both start empty, so a null reason still leaves its parameter in the query with no
        // value, as in cancel_reason=&cancel_reason_comment=.
        String encodedCancelReason = "";
        String encodedCancelReasonComment = "";
        try {
            if (cancelReason != null) {
                encodedCancelReason = URLEncoder.encode(cancelReason, "UTF-8");
            }
            if (cancelReasonComment != null) {
                encodedCancelReasonComment = URLEncoder.encode(cancelReasonComment, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If UTF-8 encoding is refused, both cancel parameters are dropped and only the status
            // is sent, written as the lowercased toString() of status.
            return String.format("%s:%s/api/orders/%d/status?status=%s", HOST, PORT, orderId, status.toString().toLowerCase());
        }

        // Both cancel parameters are always appended, so order 12 with no reasons gives
        // .../api/orders/12/status?status=<status>&cancel_reason=&cancel_reason_comment=. A null
        // status throws NullPointerException at toString.
        return String.format(
                "%s:%s/api/orders/%d/status?status=%s&cancel_reason=%s&cancel_reason_comment=%s",
                HOST, PORT, orderId, status.toString().toLowerCase(), encodedCancelReason, encodedCancelReasonComment
        );
    }

    /**
     * These four builders are package-private and can be reached only from
     * ru.drasazo.ordermachine.network.
     */
    static String URL_POST_COURIER_LOCATION(long userId) { return String.format("%s:%s/api/couriers/%d/position", HOST, PORT, userId); }
    static String URL_POST_COURIER_NEAR_RESTAURANT(long orderId) { return String.format("%s:%s/api/orders/%d/message", HOST, PORT, orderId); }
    static String URL_PUT_ORDER(long orderId) { return String.format("%s:%s/api/orders/%d", HOST, PORT, orderId); }
    static String URL_POST_BITMAP(long orderId) { return String.format("%s:%s/api/orders/%d/client_sign", HOST, PORT, orderId); }

    /**
     * Shares the couriers/<id> prefix with the duty and position addresses.
     */
    public static String URL_POST_STAT_GOT_PUSH(long userId) { return String.format("%s:%s/api/couriers/%d/stat", HOST, PORT, userId); }

    /**
     * Both outsource addresses follow the orders/<id>/<action> pattern used by confirm and
     * dispose.
     */
    public static String URL_PUT_PLACE_OUTSOURCE(long orderId) { return String.format("%s:%s/api/orders/%d/place_outsource", HOST, PORT, orderId); }
    public static String URL_PUT_CANCEL_OUTSOURCE(long orderId) { return String.format("%s:%s/api/orders/%d/cancel_outsource", HOST, PORT, orderId); }
}
