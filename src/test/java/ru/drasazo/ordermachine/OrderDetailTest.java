/*
 * Exercises the order detail screen against the server fixture. Each test signs in with a role,
 * opens an order through OrderActivity.onOrderSelected and drives its buttons and dialogs. It then
 * checks both the views and the server's JSON that the actions changed. Waits go through
 * Host.waitUntil because answers arrive asynchronously. Some tests edit the fixture first, or
 * behind the app's back, to reach a missing coordinate, a missing payment source or an order
 * closed meanwhile. Several courier tests store a fix in LocationManager before sign-in, and the
 * last test checks the multipart body used for the signature upload.
 */
package ru.drasazo.ordermachine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import apistandin.ApiServer;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.LocationManager;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.fragment.OrderDetailFragment;
import ru.drasazo.ordermachine.host.Host;
import ru.drasazo.ordermachine.host.HostTest;
import ru.drasazo.ordermachine.network.VolleyMultipartRequest;
import ru.drasazo.ordermachine.service.LocationService;
import ru.drasazo.ordermachine.view.DrawableView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderDetailTest extends HostTest {
    /** Opens the order from the list and waits until it and its items are shown. */
    private static View open(OrderActivity app, long orderId) {
        // The wait needs three things together: the detail view exists, its items section is
        // visible and the toolbar number ends in #orderId. A view still loading items or still
        // showing an earlier order does not pass.
        app.onOrderSelected(orderId);
        Host.waitUntil("the order", () -> {
            View root = detail(app);
            return root != null
                    && root.findViewById(R.id.layout_order_detail_items_content).getVisibility() == View.VISIBLE
                    && text(root, R.id.tv_detail_toolbar_order_number).endsWith("#" + orderId);
        });
        return detail(app);
    }

    private static View detail(OrderActivity app) {
        // Returns the view of the first OrderDetailFragment attached to the activity, or null when
        // there is none yet, which open's wait treats as not ready.
        for (Fragment f : app.getSupportFragmentManager().getFragments()) {
            if (f instanceof OrderDetailFragment) return f.getView();
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String status(long orderId) {
        // Reads the status from the server's copy of the order, not from the screen.
        return server.find("orders", orderId).get("status").getAsString();
    }

    private static void waitForButton(View root, String title) {
        // Waits until the next-action button is both visible and titled for the expected step, so
        // a click that follows acts on that step.
        Host.waitUntil(title, () -> text(root, R.id.btnNextAction).equals(title)
                && root.findViewById(R.id.btnNextAction).getVisibility() == View.VISIBLE);
    }

    @Test
    public void adminSeesTheOrderAndConfirmsIt() {
        OrderActivity app = Host.signIn("admin@example.com");
        View root = open(app, 101);
        assertEquals("Новый", text(root, R.id.tv_detail_toolbar_order_status));
        assertEquals("Клиент 101", text(root, R.id.tv_order_detail_client_name));
        assertEquals("+79000000101", text(root, R.id.tv_order_detail_client_phone));
        assertEquals("Пиццерия на Тверской", text(root, R.id.tv_order_detail_restaurant_name));
        assertEquals("Картой онлайн", text(root, R.id.tv_order_detail_payment_source));
        assertEquals("Не оплачен", text(root, R.id.tv_order_detail_payment_status));
        assertEquals("1350.00 ₽", text(root, R.id.tv_order_detail_final_sum));
        assertEquals("Delivery Club", text(root, R.id.tv_order_source_name));
        // Host.screenText gathers the shown text, which is also passed as the assertion message so
        // a failure prints the screen.
        String screen = Host.screenText(app);
        assertTrue(screen, screen.contains("Маргарита") && screen.contains("Пепперони") && screen.contains("Курьер не назначен"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnUndo).getVisibility());
        // Tapping the client address starts an ACTION_VIEW geo: intent whose data begins with the
        // order's coordinates followed by a query.
        Host.click(root.findViewById(R.id.tv_order_detail_client_address));
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:55.7611,37.618?q=%D0%9C%D0%BE%D1%81%D0%BA%D0%B2%D0%B0"));

        // Each next-action click moves the order one step. The first sets status confirm on the
        // server. The second fills restaurant_confirmed_at, after which the button offers courier
        // assignment.
        waitForButton(root, "Подтвердить заказ");
        Host.click(root.findViewById(R.id.btnNextAction));
        waitForButton(root, "Принять в ресторане");
        assertEquals("confirm", status(101));
        assertEquals("Подтверждён", text(root, R.id.tv_detail_toolbar_order_status));
        Host.click(root.findViewById(R.id.btnNextAction));
        waitForButton(root, "Назначить курьера");
        assertFalse(server.find("orders", 101).get("restaurant_confirmed_at").isJsonNull());
    }

    @Test
    public void logistAssignsACourierAndPlacesTheOrderOutside() {
        OrderActivity app = Host.signIn("logist@example.com");
        View root = open(app, 103);
        // For a logist, placing the order outside is offered and cancelling it is hidden until a
        // request is active.
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnPlaceOutsource).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btnCancelOutsource).getVisibility());
        waitForButton(root, "Назначить курьера");
        Host.click(root.findViewById(R.id.btnNextAction));
        // The assign step opens a single-choice list with exactly one courier. Checking it and
        // confirming sets courier_id 10 on the server and the courier's name on screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView couriers = dialog.getListView();
        assertEquals(1, couriers.getCount());
        couriers.setItemChecked(0, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil("the courier", () -> text(root, R.id.tv_order_detail_courier_name).equals("Кирилл Курьеров"));
        assertEquals(10, server.find("orders", 103).get("courier_id").getAsLong());

        // The courier is cleared only in the server's copy, while the screen still shows the
        // assignment, before the outsource click.
        server.find("orders", 103).add("courier_id", com.google.gson.JsonNull.INSTANCE);
        Host.click(root.findViewById(R.id.btnPlaceOutsource));
        // Once external_delivery.active is true on the server, the screen shows the cancel button
        // and the external courier's status.
        Host.waitUntil("the request", () -> server.find("orders", 103).getAsJsonObject("external_delivery").get("active").getAsBoolean());
        Host.waitUntil("cancel outsource", () -> root.findViewById(R.id.btnCancelOutsource).getVisibility() == View.VISIBLE);
        assertEquals("Ищем курьера", text(root, R.id.tv_order_detail_external_courier_status));
    }

    @Test
    public void undoAsksTheOrganizationsReason() {
        OrderActivity app = Host.signIn("admin@example.com");
        View root = open(app, 101);
        waitForButton(root, "Подтвердить заказ");
        // Undo opens a dialog with three reason buttons, and submitting with none checked only
        // shows the no-reason toast.
        Host.click(root.findViewById(R.id.btnUndo));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup reasons = dialog.findViewById(R.id.radio_group);
        assertEquals(3, reasons.getChildCount());
        Host.click(dialog.findViewById(R.id.button_submit));
        assertEquals(app.getString(R.string.error_no_reason_selected), ShadowToast.getTextOfLatestToast());
        // RadioGroup.check takes a view id, not a position. With id 2 checked and a comment typed,
        // the server stores that reason text and the comment beside it.
        reasons.check(2);
        ((TextView) dialog.findViewById(R.id.edit_text)).setText("Позвонил сам");
        Host.click(dialog.findViewById(R.id.button_submit));
        // The server status turns undo, and the screen later shows the stored reason.
        Host.waitUntil("the cancellation", () -> status(101).equals("undo"));
        JsonObject order = server.find("orders", 101);
        assertEquals("Другое", order.get("cancel_reason").getAsString());
        assertEquals("Позвонил сам", order.get("cancel_reason_comment").getAsString());
        Host.waitUntil("the reason shown", () -> text(root, R.id.tv_cancel_reason).equals("Другое"));
    }

    @Test
    public void courierTakesTheSignatureBeforeCompleting() {
        // A fix is stored before sign-in, and the completion button for order 106 is then expected
        // to be enabled.
        LocationManager.get().updateLocation(at(55.7616, 37.618));
        OrderActivity app = Host.signIn("courier@example.com");
        View root = open(app, 106);
        waitForButton(root, "Заказ доставлен");
        assertEquals(View.GONE, root.findViewById(R.id.btnUndo).getVisibility());
        assertTrue(root.findViewById(R.id.btnNextAction).isEnabled());
        // Without a signature, the completion click is refused with a toast and the server status
        // stays delivery.
        Host.click(root.findViewById(R.id.btnNextAction));
        assertEquals(app.getString(R.string.client_sign_required), ShadowToast.getTextOfLatestToast());
        assertEquals("delivery", status(106));

        Button sign = root.findViewById(R.id.btnClientSign);
        assertEquals(View.VISIBLE, sign.getVisibility());
        Host.click(sign);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // findView searches the dialog's whole view tree, so the canvas is found by type.
        DrawableView canvas = findView(dialog.getWindow().getDecorView(), DrawableView.class);
        // One stroke: down at (10,10), a move to (60,40) at +10 ms, and up at (90,20) at +20 ms.
        // All three share down time t, so the view receives them as one gesture.
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the upload, the sign button switches to the show-signature text and the server
        // stores a client_sign path ending in /signs/106.png.
        Host.waitUntil("the signature", () -> text(root, R.id.btnClientSign).equals(app.getString(R.string.show_user_sign)));
        assertTrue(server.find("orders", 106).get("client_sign").getAsString().endsWith("/signs/106.png"));
        Host.click(sign);
        // A second click opens a new dialog. The image it shows must have a positive intrinsic
        // width, so the drawable has content.
        Host.waitUntil("the signature shown", () -> ShadowDialog.getLatestDialog() != dialog);
        ImageView shown = findView(ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom), ImageView.class);
        assertTrue(shown.getDrawable().getIntrinsicWidth() > 0);

        // With the signature present, the same click completes the order.
        Host.click(root.findViewById(R.id.btnNextAction));
        Host.waitUntil("completion", () -> status(106).equals("complete"));
    }

    @Test
    public void aCourierAtTheRestaurantSendsArrivalOnce() {
        // With a fix at the restaurant's position, the arrival button shows. One click posts
        // exactly one message and hides the button.
        LocationManager.get().updateLocation(at(55.7571, 37.6131));
        OrderActivity app = Host.signIn("courier@example.com");
        View root = open(app, 104);
        Host.waitUntil("the arrival button", () -> root.findViewById(R.id.btnAcceptNearRestaurant).getVisibility() == View.VISIBLE);
        Host.click(root.findViewById(R.id.btnAcceptNearRestaurant));
        Host.waitUntil("the arrival message", () -> server.find("orders", 104).getAsJsonArray("messages").size() == 1);
        Host.waitUntil("the button to go", () -> root.findViewById(R.id.btnAcceptNearRestaurant).getVisibility() == View.GONE);
    }

    @Test
    public void aRestaurantWithoutCoordinatesOffersNoArrival() {
        // The restaurant's latitude is nulled before sign-in, so even a fix plus a location
        // broadcast must leave the arrival button hidden.
        server.find("restaurants", 1).add("latitude", JsonNull.INSTANCE);
        OrderActivity app = Host.signIn("courier@example.com");
        View root = open(app, 104);
        Location atRestaurant = at(55.7571, 37.6131);
        LocationManager.get().updateLocation(atRestaurant);
        // The broadcast is sent by hand with the same action and extra LocationService uses, so
        // the screen reacts without a running service.
        app.sendBroadcast(new Intent(LocationService.BROADCAST_ACTION_LOCATION)
                .putExtra(LocationService.BROADCAST_EXTRA_LOCATION, atRestaurant));
        Host.settle();
        assertEquals(View.GONE, root.findViewById(R.id.btnAcceptNearRestaurant).getVisibility());
    }

    @Test
    public void anOrderWithoutPaymentSourceIsListedAndShown() {
        // A null payment_source is shown as the undefined-source text rather than breaking the
        // screen.
        server.find("orders", 101).add("payment_source", JsonNull.INSTANCE);
        OrderActivity app = Host.signIn("admin@example.com");
        View root = open(app, 101);
        assertEquals(app.getString(R.string.payment_source_undefined), text(root, R.id.tv_order_detail_payment_source));
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Searches depth-first, parent before children. It returns the first view of the type, the
     * root itself included, or null when the subtree holds none.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aRefusedChangeShowsTheServersText() {
        OrderActivity app = Host.signIn("admin@example.com");
        View root = open(app, 105);
        // Order 105 offers disposal, and disposing adds disposal_count to the server's copy.
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnDispose).getVisibility());
        waitForButton(root, "Забрал заказ");
        Host.click(root.findViewById(R.id.btnDispose));
        Host.waitUntil("the disposal", () -> server.find("orders", 105).has("disposal_count"));
        // The status is set to complete behind the app, so the next action is refused and the
        // toast shows the server's own text.
        server.find("orders", 105).addProperty("status", "complete");
        Host.click(root.findViewById(R.id.btnNextAction));
        Host.waitUntil("the refusal", () -> "Заказ уже закрыт".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cardPaymentGoesToThePaymentApp() {
        LocationManager.get().updateLocation(at(55.7616, 37.618));
        OrderActivity app = Host.signIn("courier@example.com");
        // Card payment through the payment app is switched on in the default preferences before
        // the order screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_ibox_pro_switch", true).commit();
        View root = open(app, 106);
        View accept = root.findViewById(R.id.btnAcceptPayment);
        assertEquals(View.VISIBLE, accept.getVisibility());
        Host.click(accept);
        // No app resolves the payment intent yet, so the click only shows the not-found toast.
        assertEquals(app.getString(R.string.settings_pref_ibox_pro_not_found), ShadowToast.getTextOfLatestToast());

        Intent payment = new Intent("ru.ibox.pro.acceptpayment").setPackage("ru.ibox.pro");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "ru.ibox.pro";
        info.activityInfo.name = "ru.ibox.pro.AcceptPayment";
        // Registering a ResolveInfo for this exact intent lets the package manager resolve it, and
        // the next click stops at the missing VAT setting.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(payment, info);
        Host.click(accept);
        assertEquals("Не указан НДС в настройках", ShadowToast.getTextOfLatestToast());

        // The tax percent is stored as the string "20". The click waits until order 106 has items
        // in OrderManager.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_ibox_pro_tax_percent", "20").commit();
        Host.waitUntil("the items", () -> !OrderManager.get().getOrderById(106).getAllItems().isEmpty());
        Host.click(accept);
        Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals("ru.ibox.pro", started.getPackage());
        // The Purchases extra carries each item as JSON; for example, an item priced 150.0 with
        // quantity 3 goes out with tax code VAT20.
        assertTrue(started.getStringExtra("Purchases").contains("\"Title\": \"Морс\",\"Price\": \"150.0\",\"Quantity\": \"3\",\"TaxCode\": [\"VAT20\"]"));
        // A cancelled result shows the fail toast and keeps the accept button for another try. An
        // OK result shows the success toast and hides it.
        shadowOf(app).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.payment_info_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, accept.getVisibility());

        Host.click(accept);
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.payment_info_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, accept.getVisibility());
        ((OrderDetailFragment) app.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        Host.waitUntil("the refresh", () -> !((SwipeRefreshLayout) root.findViewById(R.id.order_detail_refresh)).isRefreshing());
        assertEquals(View.GONE, accept.getVisibility());
    }

    @Test
    public void theSignatureIsSentAsAMultipartPng() throws Exception {
        // The part holds a non-ASCII byte and zero bytes, so the exact comparison below shows the
        // body keeps them byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
        // An anonymous subclass supplies one file part named order[client_sign]. The URL and
        // listeners go unused because the request is never sent.
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "http://127.0.0.1/x", r -> { }, e -> { }) {
            @Override
            protected Map<String, DataPart> getByteData() {
                return Collections.singletonMap("order[client_sign]", new DataPart("sign.png", png, "image/png"));
            }
        };
        String type = request.getBodyContentType();
        assertTrue(type.startsWith("multipart/form-data;boundary="));
        byte[] body = request.getBody();
        // The boundary is everything after the first '=' in the content type. ApiServer.part
        // extracts the named part so it can be compared with the input bytes.
        assertArrayEquals(png, ApiServer.part(body, type.substring(type.indexOf('=') + 1), "order[client_sign]"));
        // ISO-8859-1 maps each byte to one char, so the part header can be searched as text even
        // with binary data around it.
        assertTrue(new String(body, StandardCharsets.ISO_8859_1).contains("filename=\"sign.png\"\r\nContent-Type: image/png"));
    }
}
