/*
 * Shows one order's details and moves it through its status workflow, for couriers and staff
 * alike. The order id comes from the fragment arguments, and every render reads the order from the
 * shared OrderManager cache. Network tasks built by RequestBuilder write server replies into that
 * cache, and then notifyOrderChanged and notifyItemsChanged redraw the views from it. A status
 * action hides the action buttons, shows a small spinner, sends its request and, on success,
 * refetches through refreshOrder, which in turn fetches the item list through refreshBuddies.
 * Tasks are collected in mRequests and cancelled in onPause, a timer started in onStart polls the
 * order every five seconds, and location broadcasts and OrderChanged bus events trigger partial or
 * full refreshes.
 */
package ru.drasazo.ordermachine.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.adapter.CouriersAlertAdapter;
import ru.drasazo.ordermachine.data.LocationManager;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.OrganizationManager;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.Action;
import ru.drasazo.ordermachine.enums.ExternalDeliveryType;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.PaymentSource;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.events.OrderChanged;
import ru.drasazo.ordermachine.model.Courier;
import ru.drasazo.ordermachine.model.ExternalDelivery;
import ru.drasazo.ordermachine.model.Item;
import ru.drasazo.ordermachine.model.Message;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.Organization;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.receiver.LocationReceiver;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;
import ru.drasazo.ordermachine.service.LocationService;
import ru.drasazo.ordermachine.util.LocaleCurrency;
import ru.drasazo.ordermachine.view.DrawableView;
import ru.drasazo.ordermachine.view.OrderItemView;
import ru.drasazo.ordermachine.view.OrderMessageView;
import ru.drasazo.ordermachine.view.SelectItemAlertDialog;

import timber.log.Timber;

/**
 * Serves as the swipe-to-refresh listener, the map-ready callback and the listener that
 * LocationReceiver calls with each location broadcast. All three callbacks lead back into the same
 * cache-then-render path.
 */
public class OrderDetailFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, OnMapReadyCallback,
        LocationReceiver.ILocationListener {

    public final static String TAG = "OrderDetailFragment";
    /**
     * Request code that onActivityResult matches to recognise the reply from the external payment
     * app started by onAcceptPaymentClicked.
     */
    private final static int REQUEST_ACCEPT_PAYMENT = 123;
    /**
     * One purchase object's fields, without the surrounding braces, which the caller adds together
     * with the separators. Every value is written as a JSON string, quantity included. For
     * example, name Pizza, price 450.0, amount 2 and a tax setting of 20 give "Title":
     * "Pizza","Price": "450.0","Quantity": "2","TaxCode": ["VAT20"].
     */
    private final static String PURCHASE_ITEM_FORMAT =
            "\"Title\": \"%s\"," +
            "\"Price\": \"%s\"," +
            "\"Quantity\": \"%s\"," +
            "\"TaxCode\": [\"VAT%s\"]";

    /**
     * ButterKnife fills these view fields in onCreateView, so they may only be touched after
     * binding and while the fragment still has its view. The isAdded checks in the network
     * callbacks guard that.
     */
    @BindView(R.id.order_detail_scrollview)
    ScrollView layoutContent;

    @BindView(R.id.order_detail_map_container)
    FrameLayout mapContainer;

    @BindView(R.id.tv_order_detail_client_name)
    TextView tvClientName;

    @BindView(R.id.tv_order_source_name)
    TextView tvOrderSourceName;

    @BindView(R.id.tv_order_detail_client_address)
    TextView tvClientAddress;

    @BindView(R.id.tv_order_detail_client_phone)
    TextView tvClientPhone;

    @BindView(R.id.order_detail_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @BindView(R.id.tv_detail_toolbar_order_number)
    TextView tvNumber;

    @BindView(R.id.tv_detail_toolbar_order_status)
    TextView tvStatus;

    @BindView(R.id.tv_order_detail_pick_up_time)
    TextView tvPickUpTime;

    @BindView(R.id.tv_order_detail_delivery_time)
    TextView tvDeliveryTime;

    @BindView(R.id.tv_order_detail_restaurant_name)
    TextView tvRestaurantName;

    @BindView(R.id.tv_order_detail_restaurant_address)
    TextView tvRestaurantAddress;

    @BindView(R.id.tv_order_detail_restaurant_phone)
    TextView tvRestaurantPhone;

    @BindView(R.id.tv_order_detail_courier_name)
    TextView tvCourierName;

    @BindView(R.id.tv_cant_set_as_delivered)
    TextView tvCantSetAsDelivery;

    @BindView(R.id.tv_order_detail_external_courier_name)
    TextView tvExternalCourierName;

    @BindView(R.id.tv_order_detail_no_courier)
    TextView tvNoCourier;

    @BindView(R.id.own_courier)
    RelativeLayout ownCourierSection;

    /**
     * Shown by notifyOrderChanged only when the order carries an external delivery. It holds the
     * provider name, the delivery status and, when known, the external courier's name and phone.
     */
    @BindView(R.id.external_courier)
    RelativeLayout externalCourierSection;

    @BindView(R.id.tv_order_detail_external_courier_phone)
    TextView tvExternalCourierPhone;

    @BindView(R.id.tv_order_detail_external_courier_status)
    TextView tvExternalCourierStatus;

    @BindView(R.id.tv_order_detail_external_courier_status_label)
    TextView tvExternalCourierProvider;

    @BindView(R.id.layout_order_detail_items_content)
    LinearLayout layoutItemsContent;

    @BindView(R.id.layout_order_messages_content)
    LinearLayout layoutMessagesContent;

    /**
     * Card for the order's message list, made visible only for orders with an external delivery
     * and at least one message.
     */
    @BindView(R.id.external_order_messages)
    CardView externalOrderMessages;

    @BindView(R.id.order_external_messages_divider)
    View messagesDivider;

    @BindView(R.id.pb_order_detail_item_list)
    ProgressBar pbItems;

    @BindView(R.id.tv_order_detail_payment_status1)
    TextView tvPaymentStatusTitle;

    @BindView(R.id.tv_order_detail_payment_status)
    TextView tvPaymentStatus;

    @BindView(R.id.tv_order_detail_payment_source)
    TextView tvPaymentSource;

    @BindView(R.id.tv_order_detail_courier_phone)
    TextView tvCourierPhone;

    @BindView(R.id.tv_order_detail_total_sum)
    TextView tvTotalSum;

    @BindView(R.id.tv_order_detail_delivery_price)
    TextView tvDeliveryPrice;

    @BindView(R.id.tv_order_detail_final_sum)
    TextView tvFinalSum;

    @BindView(R.id.tv_order_detail_payment_change)
    TextView tvChange;

    @BindView(R.id.layout_address_comment)
    ViewGroup layoutAddressComment;

    @BindView(R.id.tv_address_comment)
    TextView tvAddressComment;

    @BindView(R.id.tv_order_comment)
    TextView tvOrderComment;

    @BindView(R.id.layout_order_detail_payment_change)
    RelativeLayout layoutChange;

    /**
     * Labelled either to capture or to show a signature, depending on whether the order already
     * has one. onSignClick chooses the dialog by the same test.
     */
    @BindView(R.id.btnClientSign)
    Button btnClientSign;

    @BindView(R.id.btnNextAction)
    Button btnNextAction;

    /**
     * The "arrived near restaurant" button. It is shown only while the courier is inside the
     * pickup area and no arrival has been reported or is being sent.
     */
    @BindView(R.id.btnAcceptNearRestaurant)
    Button btnAcceptNearRestaurant;

    @BindView(R.id.btnUndo)
    Button btnUndo;

    @BindView(R.id.btnDispose)
    Button btnDispose;

    @BindView(R.id.btnCancelOutsource)
    Button btnCancelOutsource;

    @BindView(R.id.btnPlaceOutsource)
    Button btnPlaceOutsource;

    @BindView(R.id.btnAcceptPayment)
    Button btnAcceptPayment;

    /**
     * Spinner shown in place of the action buttons while a status request is in flight. A
     * successful refresh or a failed request hides it again.
     */
    @BindView(R.id.progress_bar_order_detail_btn)
    ProgressBar pbOrderDetailButton;

    /**
     * Spacer under the button row. Every visibility setter below also sets it, so it ends up
     * following whichever setter ran last.
     */
    @BindView(R.id.view_order_detail_margin)
    View marginBottom;

    /**
     * Registered for location broadcasts in onResume and unregistered in onPause. These two calls
     * must stay paired, or unregisterReceiver throws on a receiver that was never registered.
     */
    private LocationReceiver mLocationReceiver;
    /**
     * Set in onAttach by casting the host, so this fragment can only live inside an OrderActivity;
     * any other host fails with a ClassCastException.
     */
    private OrderActivity mActivity;
    /**
     * Default app preferences. They hold the payment switch, the payment account and the
     * tax-percent setting read by onAcceptPaymentClicked and by the accept-payment visibility
     * rule.
     */
    private SharedPreferences mSharedPreferences;
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    /**
     * Every network task started here is appended to this list. onPause cancels each one and
     * empties the list, so the list only grows between pauses.
     */
    private List<AsyncTask> mRequests = new ArrayList<>();
    /**
     * Set to true when the arrival report is sent and reset only when that request fails. While it
     * is true, both arrival-visibility checks keep the arrived button hidden, including after a
     * success until the server's messages mark the arrival as sent.
     */
    private boolean mSendingArrivedStatus;
    /**
     * Read from the arguments once in onCreateView. Every lookup, request and bus-event filter in
     * this fragment uses it.
     */
    private long mOrderId;
    /**
     * A Timer cannot be rescheduled after cancel, so onStart builds a new one through
     * updateOrderTask each time and onStop cancels it.
     */
    private Timer timer;

    /**
     * Filled and made visible only when the order carries a cancel reason or a cancel comment.
     */
    @BindView(R.id.tv_cancel_reason) TextView cancelReason;
    @BindView(R.id.tv_cancel_comment) TextView cancelComment;

    /**
     * Starts polling the order in the background. Each tick calls refreshOrder with showUi set to
     * false, so a poll neither shows an error toast nor rebuilds the map fragment, but a
     * successful poll still re-renders the order and refetches its items.
     */
    public void updateOrderTask() {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread; the request list and the views belong to the
                // main thread.
                mActivity.runOnUiThread(() -> refreshOrder(mOrderId, false));
            }
        };
        // A delay of 0 makes the first poll run at once. After that the timer waits 5000 ms
        // between runs, measured from when each run starts.
        timer.schedule(task, 0, 5000);
    }

    /**
     * Keeps the host activity for later use by the fragment managers, the receiver registration
     * and the user lookups, which need it before and after getContext() is usable.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (OrderActivity) context;
    }

    /**
     * Builds the view and shows whatever the cache already holds at once, then always starts a
     * network refresh. With a cached order it sets the first button states by role and status.
     * Without one, the content stays hidden until refreshOrder succeeds and makes it visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_order_detail, container, false);
        ButterKnife.bind(this, root);

        // Depends on getContext(), which is non-null here because onCreateView runs only while the
        // fragment is attached.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        mLocationReceiver = new LocationReceiver(this);

        mSwipeRefreshLayout.setColorSchemeColors(MyApp.get().getResources().getColor(R.color.accent));
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The first map fragment goes into the container through the activity's fragment manager.
        // onResume asks it for the map, and a refresh with UI later replaces it with one owned by
        // the child fragment manager.
        mMapFragment = new SupportMapFragment();
        mActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.order_detail_map_container, mMapFragment)
                .commitAllowingStateLoss();

        Bundle arguments = getArguments();
        // The arguments bundle must be present; a missing order id key makes getLong return 0.
        mOrderId = arguments.getLong(OrderActivity.EXTRA_ORDER_ID);

        // Reads only the local cache here, so the screen can show data before the network reply
        // arrives.
        Order order = OrderManager.get().getOrderById(mOrderId);
        if (order != null) {
            User currentUser = UserManager.get().getCurrentUser(mActivity);
            // Couriers never get the undo button at this stage; other users get it only while the
            // order is pending.
            boolean isCourier = currentUser.getAccountType().equals(UserType.courier);
            if (isCourier) {
                setUndoButtonVisibility(View.GONE);
            } else {
                setUndoButtonVisibility(order.getStatus() == OrderStatus.pending
                        ? View.VISIBLE
                        : View.GONE);
                // The dispose button needs a shelf-life deadline that has passed and a prepared
                // status. For example, with the deadline at 12:00 and the time now 12:05, a
                // prepared order shows it and a preparing order does not.
                Date shelfLifeTill = order.getShelfLifeTill();
                if (shelfLifeTill != null) {
                    Date now = new Date();
                    boolean isLate = now.after(shelfLifeTill);
                    setDisposeButtonVisibility(order.getStatus() == OrderStatus.prepared && isLate
                            ? View.VISIBLE
                            : View.GONE);
                } else {
                    setDisposeButtonVisibility(View.GONE);
                }

                // The outsourcing buttons apply only when an external delivery exists and no own
                // courier is assigned. In confirm status, "place" shows while the external request
                // is inactive and "cancel" shows while it is active, so at most one of them is
                // ever visible.
                ExternalDelivery externalDelivery = order.getExternalDelivery();
                if (externalDelivery != null && order.getCourierId() == null) {
                    Boolean externalCourierExist = externalDelivery.getActive();
                    setPlaceOutsourceVisibility(order.getStatus() == OrderStatus.confirm && !externalCourierExist
                            ? View.VISIBLE
                            : View.GONE);
                    setCancelOutsourceVisibility(order.getStatus() == OrderStatus.confirm && externalCourierExist
                            ? View.VISIBLE
                            : View.GONE);
                } else {
                    setPlaceOutsourceVisibility(View.GONE);
                    setCancelOutsourceVisibility(View.GONE);
                }
            }
            // Renders the cached order and its items before the network reply, so the screen is
            // not empty while the fetch runs.
            notifyOrderChanged();
            notifyItemsChanged();
        } else {
            // With no cached order there is nothing to show. refreshOrder's success path makes the
            // content visible again.
            layoutContent.setVisibility(View.GONE);
        }

        // The item list stays hidden behind its spinner until refreshBuddies answers, which
        // happens only after refreshOrder succeeds.
        layoutItemsContent.setVisibility(View.GONE);
        pbItems.setVisibility(View.VISIBLE);
        onRefresh();

        return root;
    }

    /**
     * Registers for OrderChanged events and starts the five-second poll. Both are undone in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        updateOrderTask();
    }

    /**
     * Asks for the map only until one has arrived, because onMapReady stores it in mMap. Location
     * broadcasts are received only between onResume and onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mMap == null) {
            mMapFragment.getMapAsync(this);
        }
        mActivity.registerReceiver(mLocationReceiver, new IntentFilter(LocationService.BROADCAST_ACTION_LOCATION));
    }

    /**
     * Stops all pending requests when the screen leaves the foreground. Callbacks that still
     * arrive later are ignored by their isAdded checks.
     */
    @Override
    public void onPause() {
        super.onPause();
        for (AsyncTask request : mRequests) {
            request.cancel(true);
        }
        mRequests.clear();
        mActivity.unregisterReceiver(mLocationReceiver);
    }

    /**
     * Stops the poll before leaving the event bus, the mirror of the order in onStart.
     */
    @Override
    public void onStop() {
        timer.cancel();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Handles the payment app's reply. On RESULT_OK it marks the cached order as paid, stores that
     * flag and re-renders. Any other result shows the app's "ErrorMessage" extra when present, or
     * else a generic failure message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACCEPT_PAYMENT
                && resultCode == Activity.RESULT_OK) {

            Toast.makeText(getContext(),
                    getResources().getString(R.string.payment_info_success),
                    Toast.LENGTH_LONG).show();
            Order order = OrderManager.get().getOrderById(mOrderId);
            if (order != null) {
                order.setPaid(true);
                // The paid flag is stored as the string "true" under the order id in the "orders"
                // preferences. notifyOrderChanged reads it back with Boolean.valueOf to hide the
                // accept-payment button, so the flag survives later refreshes from the server.
                requireContext().getSharedPreferences("orders", Context.MODE_PRIVATE).edit()
                        .putString(order.getId().toString(), String.valueOf(order.isPaid())).apply();
                notifyOrderChanged();
            }
        }
        // Any result other than RESULT_OK counts as a failure, including a cancel with no data.
        if (requestCode == REQUEST_ACCEPT_PAYMENT
                && resultCode != Activity.RESULT_OK) {
            if (data != null && data.hasExtra("ErrorMessage")) {
                Timber.e(data.getExtras().getString("ErrorMessage"));
                Toast.makeText(getContext(),
                        data.getExtras().getString("ErrorMessage"),
                        Toast.LENGTH_LONG).show();
            } else {
                Timber.e("Платеж не был проведен");
                Toast.makeText(getContext(),
                        getResources().getString(R.string.payment_info_fail),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs on the main thread. Events for other orders are ignored, and a match triggers a full
     * refresh with the swipe indicator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OrderChanged event) {
        if (mOrderId == event.getOrderId()) {
            onRefresh();
        }
    }

    /**
     * Captures a signature when the order has none and otherwise shows the stored one. A missing
     * cached order does nothing.
     */
    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.btnClientSign)
    void onSignClick() {
        Order order = OrderManager.get().getOrderById(mOrderId);
        if (order == null) return;
        if (order.getClientSign() == null) {
            showAlertCreateSign();
        } else {
            showAlertShowSign(order);
        }
    }

    /**
     * Loads the stored signature with Glide and opens the dialog only once the image is ready,
     * using the swipe indicator as the loading sign.
     */
    private void showAlertShowSign(Order order) {
        ImageView imageView = new ImageView(requireContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(params);
        // The swipe indicator serves as the loading sign here. Both Glide callbacks turn it off.
        mSwipeRefreshLayout.setRefreshing(true);
        Glide.with(requireContext())
                .load(order.getClientSign())
                .into(new GlideDrawableImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(drawable, animation);
                        // The load finishes asynchronously, so the fragment may already be
                        // detached. In that case no dialog is built and requireContext is never
                        // called.
                        if (!isAdded()) return;
                        mSwipeRefreshLayout.setRefreshing(false);
                        imageView.setImageDrawable(drawable);
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        builder.setView(imageView);
                        builder.setCancelable(true);
                        builder.setNegativeButton(R.string.client_sign_cancel,
                                (dialogInterface, i) -> dialogInterface.cancel());
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (!isAdded()) return;
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Opens a non-cancelable drawing dialog and uploads the drawing as the client's signature.
     */
    private void showAlertCreateSign() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        DrawableView canvas = (DrawableView) LayoutInflater.from(requireContext()).inflate(R.layout.view_canvas, layoutContent, false);

        builder.setView(canvas);
        builder.setCancelable(false);

        // The buttons get null listeners first and real ones in the show listener. A listener
        // attached to the button view replaces the AlertDialog default, which would otherwise
        // close the dialog even when the canvas is empty.
        builder.setNegativeButton(R.string.client_sign_cancel, null);
        builder.setPositiveButton(R.string.client_sign_save, null);

        AlertDialog dialog = builder.create();
        // dialog.getButton returns the buttons only after the dialog is shown, so they are wired
        // up here.
        dialog.setOnShowListener((dialogInterface) -> {

            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                if (canvas.isEmpty()) {
                    Toast.makeText(requireContext(),
                            getResources().getString(R.string.client_sign_empty),
                            Toast.LENGTH_SHORT).show();
                } else {
                    mSwipeRefreshLayout.setRefreshing(true);

                    // The drawing is sent as a byte array. The reply body is the updated order
                    // JSON, which replaces the cached order so that the new signature link is
                    // picked up.
                    byte[] bitmapByteArray = canvas.getBitmapByteArray();

                    RequestBuilder.PostUserSign postUserSign = RequestBuilder.buildPostUserSign(
                            requireContext(),
                            mOrderId,
                            bitmapByteArray,
                            (NetworkResponse response) -> {
                                // Decodes the reply body with the platform default charset.
                                String json = new String(response.data);
                                JsonParser parser = new JsonParser();
                                JsonElement rootElement = parser.parse(json);

                                JsonObject object = rootElement.getAsJsonObject();
                                Order order = ApiDeserializer.orderFromJson(object);
                                // The cache is written before rendering because notifyOrderChanged
                                // reads only from the cache. notifyOrderChanged itself returns
                                // early when the fragment has no context.
                                OrderManager.get().updateOrder(order.getId(), order);
                                notifyOrderChanged();
                                if (isAdded())
                                    mSwipeRefreshLayout.setRefreshing(false);
                            },
                            error -> {
                                if (!isAdded()) return;
                                Toast.makeText(getContext(),
                                        getResources().getString(R.string.client_sign_save_fail),
                                        Toast.LENGTH_SHORT).show();
                                mSwipeRefreshLayout.setRefreshing(false);

                            });
                    // Tracked so onPause can cancel the upload. The dialog closes at once, without
                    // waiting for the upload result.
                    mRequests.add(postUserSign);
                    postUserSign.execute();
                    // Closed only on the non-empty path; with an empty canvas the toast shows and
                    // the dialog stays open for drawing.
                    dialog.dismiss();
                }
            });

            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(view -> dialog.cancel());
        });
        dialog.show();
    }

    /**
     * Opens a map app at the delivery address. Takeaway orders have no delivery point, so the tap
     * does nothing for them.
     */
    @OnClick(R.id.tv_order_detail_client_address)
    public void onAddressClicked() {
        Order order = OrderManager.get().getOrderById(mOrderId);
        if (order == null) return;
        // Takeaway orders are collected by the client, so there is no delivery point to open.
        if (order.getTakeaway()) {
            return;
        }
        LatLng latlng = new LatLng(order.getLatitude(), order.getLongitude());
        String url;
        try {
            // URL encoding turns spaces into '+'. For example, coordinates 55.75, 37.61 and the
            // address "Main St 1" give geo:55.75,37.61?q=Main+St+1.
            url = URLEncoder.encode(order.getAddress(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            url = order.getAddress();
        }
        // The coordinates place the map and the encoded address becomes the search query.
        url = String.format("geo:%s,%s?q=%s", latlng.latitude, latlng.longitude, url);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(i);
    }

    /**
     * Runs the action that notifyOrderChanged stored in the button's tag. Every branch except
     * ASSIGN_COURIER and a blocked COMPLETE hides the action buttons and shows the spinner before
     * sending, so a second tap cannot send the same request twice.
     */
    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.btnNextAction)
    public void onActionButtonClicked() {
        // A null tag means no render has set an action yet, so the click is ignored.
        Action action = (Action) btnNextAction.getTag();
        if (action == null) return;
        switch (action) {
            // CONFIRM, PREPARING, DELIVERY and COMPLETE each send the matching status through
            // putOrderStatus. Both ACCEPT actions instead use the separate confirm request.
            case CONFIRM:
                setNextActionButtonVisibility(View.GONE);
                setUndoButtonVisibility(View.GONE);
                setDisposeButtonVisibility(View.GONE);
                setPlaceOutsourceVisibility(View.GONE);
                setCancelOutsourceVisibility(View.GONE);
                setArrivedButtonVisibility(View.GONE);
                setPbOrderDetailButtonVisibility(View.VISIBLE);
                putOrderStatus(mOrderId, OrderStatus.confirm);
                break;
            // Restaurant and courier acceptance share putOrderConfirm.
            case ACCEPT_AS_RESTAURANT:
                setNextActionButtonVisibility(View.GONE);
                setUndoButtonVisibility(View.GONE);
                setDisposeButtonVisibility(View.GONE);
                setPlaceOutsourceVisibility(View.GONE);
                setCancelOutsourceVisibility(View.GONE);
                setArrivedButtonVisibility(View.GONE);
                setPbOrderDetailButtonVisibility(View.VISIBLE);
                putOrderConfirm(mOrderId);
                break;
            // The buttons stay visible here; they are hidden only after a running courier is
            // picked in the dialog. A missing cached order closes the screen.
            case ASSIGN_COURIER:
                Order order = OrderManager.get().getOrderById(mOrderId);
                if (order == null) {
                    finishFragment();
                    return;
                }
                showAssignCourierAlert(order);

                break;
            case ACCEPT_AS_COURIER:
                setNextActionButtonVisibility(View.GONE);
                setUndoButtonVisibility(View.GONE);
                setDisposeButtonVisibility(View.GONE);
                setPlaceOutsourceVisibility(View.GONE);
                setCancelOutsourceVisibility(View.GONE);
                setArrivedButtonVisibility(View.GONE);
                setPbOrderDetailButtonVisibility(View.VISIBLE);
                putOrderConfirm(mOrderId);
                break;
            case PREPARING:
                setNextActionButtonVisibility(View.GONE);
                setUndoButtonVisibility(View.GONE);
                setDisposeButtonVisibility(View.GONE);
                setPlaceOutsourceVisibility(View.GONE);
                setCancelOutsourceVisibility(View.GONE);
                setArrivedButtonVisibility(View.GONE);
                setPbOrderDetailButtonVisibility(View.VISIBLE);
                putOrderStatus(mOrderId, OrderStatus.preparing);
                break;
            // Leaves the dispose button alone, unlike most other branches.
            case PREPARED:
                setNextActionButtonVisibility(View.GONE);
                setUndoButtonVisibility(View.GONE);
                setPlaceOutsourceVisibility(View.GONE);
                setCancelOutsourceVisibility(View.GONE);
                setArrivedButtonVisibility(View.GONE);
                setPbOrderDetailButtonVisibility(View.VISIBLE);
                putOrderStatus(mOrderId, OrderStatus.prepared);
                break;
            // Also leaves the dispose button as it is, while sending the same dispose request as
            // the separate dispose button.
            case DISPOSE:
                setNextActionButtonVisibility(View.GONE);
                setPlaceOutsourceVisibility(View.GONE);
                setCancelOutsourceVisibility(View.GONE);
                setUndoButtonVisibility(View.GONE);
                setArrivedButtonVisibility(View.GONE);
                setPbOrderDetailButtonVisibility(View.VISIBLE);
                postOrderDispose(mOrderId);
                break;
            case DELIVERY:
                setNextActionButtonVisibility(View.GONE);
                setUndoButtonVisibility(View.GONE);
                setDisposeButtonVisibility(View.GONE);
                setPlaceOutsourceVisibility(View.GONE);
                setCancelOutsourceVisibility(View.GONE);
                setArrivedButtonVisibility(View.GONE);
                setPbOrderDetailButtonVisibility(View.VISIBLE);
                putOrderStatus(mOrderId, OrderStatus.delivery);
                break;
            // Blocks completion with a toast when the organization requires a client signature and
            // none is stored. All buttons stay visible so the user can capture the signature
            // first. An organization missing from the cache skips this check.
            case COMPLETE:
                Order order1 = OrderManager.get().getOrderById(mOrderId);
                Organization organization = OrganizationManager.get()
                        .getOrganization(order1.getOrganizationId());

                // Unlike the other branches, this one reads the organization's features before
                // hiding anything, so a failed check leaves the screen unchanged.
                if (organization != null) {
                    boolean organizationSignNeeded = organization.getFeatures().isClientSignNeeded();
                    if (organizationSignNeeded && order1.getClientSign() == null) {
                        Toast.makeText(requireContext(),
                                R.string.client_sign_required,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                setNextActionButtonVisibility(View.GONE);
                setUndoButtonVisibility(View.GONE);
                setDisposeButtonVisibility(View.GONE);
                setPlaceOutsourceVisibility(View.GONE);
                setCancelOutsourceVisibility(View.GONE);
                setArrivedButtonVisibility(View.GONE);
                setPbOrderDetailButtonVisibility(View.VISIBLE);
                putOrderStatus(mOrderId, OrderStatus.complete);
                break;
        }
    }

    /**
     * Offers the restaurant's couriers in a single-choice dialog and sends the chosen courier's
     * id. Only a courier whose running flag is set is accepted; choosing nothing or an idle
     * courier closes the dialog without a request.
     */
    private void showAssignCourierAlert(Order order) {
        final List<Courier> couriers = OrderManager.get().getCouriers(order.getRestaurantId());
        // Couriers with the running flag come first, and each group is sorted by name. For
        // example, Bob (idle), Cid (running) and Ann (running) become Ann, Cid, Bob.
        Collections.sort(couriers, (a, b) -> {
            if (a.getRunning()) {
                return b.getRunning()
                        ? a.getName().compareTo(b.getName())
                        : -1;
            } else {
                return b.getRunning()
                        ? 1
                        : a.getName().compareTo(b.getName());
            }
        });
        CouriersAlertAdapter listAdapter = new CouriersAlertAdapter(requireContext(), R.layout.list_item);
        listAdapter.addAll(couriers);

        // The checked item starts at -1, so nothing is selected until the user taps a row.
        new AlertDialog.Builder(requireContext(), R.style.MyAlertDialogTheme)
                .setTitle(requireContext().getString(R.string.order_detail_choose_courier_title))
                .setSingleChoiceItems(listAdapter, -1, null)
                .setPositiveButton(getContext().getString(R.string.order_detail_choose_courier_positive),
                        (dialog, i) -> {
                            ListView listView = ((AlertDialog) dialog).getListView();
                            int position = listView.getCheckedItemPosition();
                            // The positive button closes the dialog even with no row selected; in
                            // that case nothing is sent.
                            if (position == ListView.INVALID_POSITION) return;

                            Courier courier = couriers.get(position);
                            // Idle couriers are listed but cannot be assigned; choosing one just
                            // closes the dialog.
                            if (!courier.getRunning()) return;

                            Long courierId = courier.getId();
                            // Buttons are hidden only now that a request is certain.
                            setNextActionButtonVisibility(View.GONE);
                            setUndoButtonVisibility(View.GONE);
                            setArrivedButtonVisibility(View.GONE);
                            setPbOrderDetailButtonVisibility(View.VISIBLE);

                            // A success refetches the order. A failure re-renders from the cache,
                            // which brings back the buttons from the unchanged next action, and
                            // then shows a toast.
                            RequestBuilder.PutCourierIdTask request = RequestBuilder.buildPutCourierIdTask(mActivity,
                                    mOrderId,
                                    courierId,
                                    response -> {
                                        Timber.d("putCourierId is successful");
                                        if (!isAdded()) return;
                                        refreshOrder(mOrderId);
                                    },
                                    (VolleyError error) -> {
                                        Timber.d("putCourierId error");
                                        error.printStackTrace();
                                        if (!isAdded()) return;
                                        // Re-rendering from the unchanged cache restores the
                                        // buttons that were hidden before the request.
                                        notifyOrderChanged();
                                        Toast.makeText(MyApp.get(),
                                                getResources().getString(R.string.action_assign_courier_fail),
                                                Toast.LENGTH_SHORT).show();
                                    });
                            mRequests.add(request);
                            request.execute();
                        })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /**
     * Reports that the courier has reached the restaurant. On success it clears the order's
     * notification and refetches. On failure it clears the sending flag and re-renders, so the
     * arrived button can appear again.
     */
    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.btnAcceptNearRestaurant)
    void onArrivedButtonClicked() {
        setNextActionButtonVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);
        // Set before the request, so location broadcasts arriving meanwhile, which run
        // notifyCourierLocationChanged, keep the button hidden.
        mSendingArrivedStatus = true;

        RequestBuilder.PostCourierNearRestaurantTask request = RequestBuilder.buildPostCourierNearRestaurantTask(getContext(),
                mOrderId,
                response -> {
                    Context context = getContext();
                    if (context != null) {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            // The notification id is the Long hash of the order id. For an id of
                            // 42 that is 42; ids beyond the int range fold their high and low
                            // halves together with XOR.
                            notificationManager.cancel(((Long) mOrderId).hashCode());
                        }
                    }
                    refreshOrder(mOrderId);
                    Timber.d("postCourierLocationRequest is successful");
                },
                (VolleyError error) -> {
                    // Clearing the flag lets the next distance check show the button again.
                    mSendingArrivedStatus = false;
                    notifyOrderChanged();
                    error.printStackTrace();
                    Timber.d("postCourierLocationRequest error");
                }
        );
        mRequests.add(request);
        request.execute();
    }

    /**
     * Sends the undo status. It needs an action in the tag, a cached order and the UNDO
     * permission, and otherwise returns silently. When the organization has the cancel feature, a
     * dialog first collects a reason and a comment, and the buttons are hidden only once the user
     * confirms.
     */
    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.btnUndo)
    void onUndoButtonClicked() {
        Action action = (Action) btnNextAction.getTag();
        Order order = OrderManager.get().getOrderById(mOrderId);
        boolean havePermission = UserManager.get().havePermission(getContext(), Action.UNDO);
        if (action == null || order == null || !havePermission) return;

        long currentOrganizationId = order.getOrganizationId();
        Organization organization = OrganizationManager.get().getOrganization(currentOrganizationId);
        // An organization missing from the cache, or one without the cancel feature, falls through
        // to an undo without a reason.
        if(organization != null && getContext() != null && organization.getFeatures().hasCancelFeature()) {
            SelectItemAlertDialog.createDialog(
                    getContext(),
                    organization.getFeatures().getOrderCancelReasons(),
                    (dialog, reason, comment) -> {
                        setNextActionButtonVisibility(View.GONE);
                        setUndoButtonVisibility(View.GONE);
                        setArrivedButtonVisibility(View.GONE);
                        setPbOrderDetailButtonVisibility(View.VISIBLE);
                        putOrderStatus(mOrderId, OrderStatus.undo, reason, comment);
                        dialog.dismiss();

                    });
            return;
        }

        // Undo with no reason or comment, sent through the two-argument overload.
        setNextActionButtonVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);

        putOrderStatus(mOrderId, OrderStatus.undo);
    }

    /**
     * Permission-checked entry to the same dispose request used by the DISPOSE action.
     */
    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.btnDispose)
    void onDisposeButtonClicked() {
        Action action = (Action) btnNextAction.getTag();
        Order order = OrderManager.get().getOrderById(mOrderId);
        boolean havePermission = UserManager.get().havePermission(getContext(), Action.DISPOSE);
        if (action == null || order == null || !havePermission) return;

        setNextActionButtonVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);

        postOrderDispose(mOrderId);
    }

    /**
     * Requests an external courier for the order. The action-tag check means a render must have
     * set a next action first.
     */
    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.btnPlaceOutsource)
    void onPlaceOutsourceButtonClicked() {
        Action action = (Action) btnNextAction.getTag();
        Order order = OrderManager.get().getOrderById(mOrderId);
        boolean havePermission = UserManager.get().havePermission(getContext(), Action.PLACE_OUTSOURCE);
        if (action == null || order == null || !havePermission) return;

        setNextActionButtonVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);

        putPlaceOutsource(mOrderId);
    }

    /**
     * Withdraws the external courier request, guarded in the same way as placing one.
     */
    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.btnCancelOutsource)
    void onCancelOutsourceButtonClicked() {
        Action action = (Action) btnNextAction.getTag();
        Order order = OrderManager.get().getOrderById(mOrderId);
        boolean havePermission = UserManager.get().havePermission(getContext(), Action.CANCEL_OUTSOURCE);
        if (action == null || order == null || !havePermission) return;

        setNextActionButtonVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);

        putCancelOutsource(mOrderId);
    }

    /**
     * Hands the payment to the external payment app. It checks, in order, that the payment setting
     * is on, that the app is installed and that a tax percent is set, then fills the extras and
     * waits for the reply in onActivityResult.
     */
    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.btnAcceptPayment)
    void onAcceptPaymentClicked() {
        // The same switch also controls whether notifyOrderChanged shows this button.
        if (!mSharedPreferences.getBoolean("pref_key_ibox_pro_switch", false)) {
            Toast.makeText(getContext(),
                    getResources().getString(R.string.settings_pref_ibox_pro_off),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The action string names the payment app's payment screen.
        Intent intent = new Intent("ru.ibox.pro.acceptpayment");
        // The payment app's own package, so the account login and password reach no other app
        // that declares the same action.
        intent.setPackage("ru.ibox.pro");

        // With the package fixed, the query lists only that app's matching activities. An empty
        // list means the app is not installed, and starting the activity would throw
        // ActivityNotFoundException.
        PackageManager packageManager = getContext().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        // No matching activity means nothing could handle the intent, so the method stops with a
        // message.
        if (activities.size() == 0) {
            Toast.makeText(getContext(),
                    R.string.settings_pref_ibox_pro_not_found,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Each purchase's tax code is built from this setting, so an empty value stops the payment
        // before any extras are written.
        if (TextUtils.isEmpty(mSharedPreferences.getString("pref_key_ibox_pro_tax_percent", ""))) {
            Toast.makeText(getContext(),
                    "Не указан НДС в настройках",
                    Toast.LENGTH_LONG).show();
            return;
        }

        Order order = OrderManager.get().getOrderById(mOrderId);
        // Account credentials come straight from the preferences. A missing value is sent as an
        // empty string.
        intent.putExtra("Email", mSharedPreferences.getString("pref_key_ibox_pro_login", ""));
        intent.putExtra("Password", mSharedPreferences.getString("pref_key_ibox_pro_password", ""));
        intent.putExtra("Description", String.format(
                Locale.getDefault(),
                "Foodexample Order Number: %s",
                order.getNumber()));
        intent.putExtra("Amount", order.getFinalSum());
        List<Item> items = order.getAllItems();
        // The Purchases extra is added only when the order has items; otherwise the app receives
        // the amount and description alone.
        if (items.size() > 0) {
            // The result has the shape {"Purchases": [{...}, {...}]}. For two items and a delivery
            // price of 100 it holds three objects, the last titled with the delivery label, priced
            // 100.0 and with quantity 1.
            StringBuilder result = new StringBuilder();
            result.append("{");
            result.append(" \"Purchases\": [");
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                // The name goes into a JSON string, so its backslashes and quotes are escaped.
                result.append("{");
                result.append(String.format(
                        Locale.getDefault(),
                        PURCHASE_ITEM_FORMAT,
                        item.getName().replace("\\", "\\\\").replace("\"", "\\\""),
                        item.getItemPrice().toString(),
                        item.getAmount(),
                        mSharedPreferences.getString("pref_key_ibox_pro_tax_percent", "")));
                result.append("}");
                // Commas go between items but not after the last one, so the delivery entry adds
                // its own leading separator.
                if (i != items.size() - 1) {
                    result.append(", ");
                }
            }
            // The delivery fee becomes an extra purchase with quantity 1 whenever it is above
            // zero. Its leading ", " is always valid here because this block runs only when at
            // least one item was written.
            if (order.getDeliveryPrice() > 0) {
                result.append(", ");
                result.append("{");
                result.append(String.format(
                        Locale.getDefault(),
                        PURCHASE_ITEM_FORMAT,
                        "Доставка",
                        order.getDeliveryPrice().toString(),
                        1,
                        mSharedPreferences.getString("pref_key_ibox_pro_tax_percent", "")));
                result.append("}");
            }

            result.append("]");
            result.append("}");

            intent.putExtra("Purchases", result.toString());
        }

        startActivityForResult(intent, REQUEST_ACCEPT_PAYMENT);
    }

    /**
     * A user refresh turns on the swipe indicator and runs a full refresh. refreshBuddies, or
     * refreshOrder's error path, turns the indicator off again.
     */
    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        refreshOrder(mOrderId);
    }

    /**
     * Stores the map and draws the markers at once. After this, every notifyOrderChanged redraws
     * them.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMap();
    }

    /**
     * Draws the whole screen from the cached order, and it can be called any number of times. A
     * missing order, or one with id -1, closes the screen, and a detached fragment returns without
     * drawing. The next action from UserManager decides the main button, its tag and the secondary
     * buttons.
     */
    public void notifyOrderChanged() {
        Order order = OrderManager.get().getOrderById(mOrderId);
        // An id of -1 is treated the same as no order at all.
        if (order == null || order.getId().equals(-1L)) {
            finishFragment();
            return;
        }
        Context orderContext = getContext();
        if (orderContext == null) return;

        // A null next action means the user has nothing to do with this order, so the action
        // button is hidden further down.
        Action nextAction = UserManager.get().nextAction(orderContext, order);
        updateOrderSourceName(order);

        tvNumber.setText(getResources().getString(R.string.order_detail_title_number, order.getNumber()));

        tvStatus.setText(OrderStatus.orderStatusToString(MyApp.get(), order.getStatus()));

        tvPickUpTime.setText(order.getPickUpAtTimeString());
        tvDeliveryTime.setText(order.getDeliveryAtTimeString());

        // Prefers the restaurant embedded in the order and falls back to the cached one looked up
        // by restaurant id.
        Restaurant restaurant = order.getRestaurant();
        if (restaurant == null) {
            restaurant = OrderManager.get().getRestaurantById(order.getRestaurantId());
        }
        if (restaurant != null) {
            tvRestaurantName.setText(restaurant.getName());
            tvRestaurantAddress.setText(restaurant.getAddress());
            tvRestaurantPhone.setText(restaurant.getPhone());
        }

        tvClientName.setText(order.getContactName());

        tvClientAddress.setText(order.getAddressText());
        // Takeaway orders replace the address text with a fixed label.
        if (order.getTakeaway()) {
            tvClientAddress.setText("Самовывоз");
        }

        String phone = order.getContactPhone();
        tvClientPhone.setText(phone);

        // The listener is replaced on every render and uses the phone from this render. An empty
        // phone makes the tap do nothing.
        tvClientPhone.setOnClickListener((v) -> {
            if (!TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));
                startActivity(intent);
            }
        });

        if (order.getPaymentSource() != null) {
            tvPaymentSource.setText(order.getPaymentSource().toString(MyApp.get()));
        } else {
            tvPaymentSource.setText(R.string.payment_source_undefined);
        }

        // The arrived button appears only when the user may send arrival notices, a location is
        // known and the order is confirmed. It is then shown when the courier is closer than the
        // pickup area, in metres, and no arrival has been sent or is being sent. For example, with
        // a 200 m area, 150 m shows it and 250 m hides it.
        Location location = LocationManager.get().getLocation();
        if (UserManager.get().canSendArrivingNotification(orderContext)
                && location != null && order.isConfirmed()) {
            if (OrderManager.get() == null) return;
            if (restaurant == null) return;
            Double latitude = restaurant.getLatitude();
            Double longitude = restaurant.getLongitude();
            if (latitude == null || longitude == null) return;

            Location restaurantLocation = new Location("restaurant");
            restaurantLocation.setLatitude(latitude);
            restaurantLocation.setLongitude(longitude);

            float distance = location.distanceTo(restaurantLocation);
            boolean arrivingAlreadySent = UserManager.get().isArrivingSent(orderContext, order.getMessages());
            // Without a pickup-area feature the range stays 0, and since a distance is never below
            // 0 the button stays hidden.
            long deliveryRange = 0;
            if (order.getFeatures() != null && order.getFeatures().getCourierPickupArea() != null) {
                deliveryRange = order.getFeatures().getCourierPickupArea();
            }

            // Location.distanceTo gives metres as a float, compared here with the whole-metre
            // range.
            if (distance < deliveryRange && !arrivingAlreadySent && !mSendingArrivedStatus) {
                setArrivedButtonVisibility(View.VISIBLE);
            } else {
                setArrivedButtonVisibility(View.GONE);
            }
        } else {
            setArrivedButtonVisibility(View.GONE);
        }

        // Only card orders show the paid or not-paid label, with its colour. For other payment
        // sources these views are left as they are.
        if (order.getPaymentSource() == PaymentSource.card) {
            boolean paymentSuccess = order.getPaymentSuccess();
            String title = paymentSuccess
                    ? getString(R.string.order_paid)
                    : getString(R.string.order_not_paid);
            tvPaymentStatus.setText(title);
            int color = paymentSuccess
                    ? ContextCompat.getColor(orderContext, R.color.payment_success)
                    : ContextCompat.getColor(orderContext, R.color.payment_not_success);
            tvPaymentStatus.setTextColor(color);
            tvPaymentStatus.setVisibility(View.VISIBLE);
            tvPaymentStatusTitle.setVisibility(View.VISIBLE);
        }

        // Shows the sum before discount: the total string parsed as a number plus the discount
        // sum. For example, "900" with a discount of 100 is shown as 1000.0 followed by the
        // currency symbol.
        Double paymentSum = Double.parseDouble(order.getTotal()) + order.getDiscountSum();
        tvTotalSum.setText(String.format("%s %s", paymentSum, LocaleCurrency.getCurrencySymbol(order.getCurrency().getCode())));

        // The two-decimal format uses the default locale, so 150 may appear as 150.00 or 150,00
        // depending on the device language.
        tvDeliveryPrice.setText(String.format("%.2f %s", order.getDeliveryPrice(), LocaleCurrency.getCurrencySymbol(order.getCurrency().getCode())));
        tvFinalSum.setText(String.format("%.2f %s", order.getFinalSum(), LocaleCurrency.getCurrencySymbol(order.getCurrency().getCode())));

        tvAddressComment.setText(order.getAddressComment());
        tvOrderComment.setText(order.getDescription());

        // The change line is shown only when the order states an amount to give back; otherwise it
        // is hidden and emptied.
        if (order.getChange() != null) {
            layoutChange.setVisibility(View.VISIBLE);
            tvChange.setText(order.getChange());
        } else {
            layoutChange.setVisibility(View.GONE);
            tvChange.setText("");
        }

        // The external delivery block shows the provider and the status text, plus the courier's
        // name and phone when at least one of them is known.
        ExternalDelivery externalDelivery = order.getExternalDelivery();
        if (externalDelivery != null) {
            externalCourierSection.setVisibility(View.VISIBLE);
            tvExternalCourierProvider.setText(externalDelivery.getProviderName());
            String statusText = ExternalDeliveryType.externalDeliveryTypeToString(orderContext, externalDelivery.getStatus());
            tvExternalCourierStatus.setText(statusText);

            // If only one of the name and the phone is known, both views are shown and the other
            // one gets a null text.
            if (externalDelivery.getCourierName() != null || externalDelivery.getCourierPhone() != null) {
                tvExternalCourierName.setVisibility(View.VISIBLE);
                tvExternalCourierPhone.setVisibility(View.VISIBLE);

                tvExternalCourierName.setText(externalDelivery.getCourierName());
                tvExternalCourierPhone.setText(externalDelivery.getCourierPhone());
            }

            // Messages are shown only inside the external delivery branch, so orders without an
            // external delivery never list them.
            List<Message> messages = order.getMessages();
            if (!messages.isEmpty()) {
                externalOrderMessages.setVisibility(View.VISIBLE);
                messagesDivider.setVisibility(View.VISIBLE);
                // Rebuilt from scratch on each render, so repeated refreshes never duplicate the
                // rows.
                layoutMessagesContent.removeAllViews();

                for (Message message : messages) {
                    OrderMessageView messageView = (OrderMessageView) LayoutInflater.from(orderContext)
                            .inflate(R.layout.order_message_item, null, false);
                    messageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Each message is shown in the order's own time zone. TimeZone.getTimeZone
                    // falls back to GMT for an id it does not recognise.
                    message.setTimeZone(TimeZone.getTimeZone(order.getTimezone()));
                    messageView.setMessage(message);
                    layoutMessagesContent.addView(messageView);
                }
            }
        }

        // With an own courier assigned, the name and phone replace the "no courier" label.
        if (order.getCourier() != null) {
            tvNoCourier.setVisibility(View.GONE);
            tvCourierName.setVisibility(View.VISIBLE);
            tvCourierPhone.setVisibility(View.VISIBLE);

            tvCourierName.setText(order.getCourier().getName());
            tvCourierPhone.setText(order.getCourier().getPhone());
        } else {
            tvCourierName.setVisibility(View.GONE);
            tvCourierPhone.setVisibility(View.GONE);
            tvNoCourier.setVisibility(View.VISIBLE);
        }

        // The main button shows the next action's label and colour. Its tag is what
        // onActionButtonClicked and the guards of the secondary buttons read.
        if (nextAction != null) {
            setPbOrderDetailButtonVisibility(View.GONE);
            setNextActionButtonVisibility(View.VISIBLE);

            btnNextAction.setText(Action.actionToString(MyApp.get(), nextAction));

            btnNextAction.setBackground(Action.getActionColor(getContext(), nextAction));
            // The click handlers depend on this tag; changing the action shown without updating
            // the tag would run the old action.
            btnNextAction.setTag(nextAction);

            Organization organization = OrganizationManager.get()
                    .getOrganization(order.getOrganizationId());
            // The sign button appears only when the organization requires signatures and the next
            // step is completion.
            boolean organizationSignNeeded = organization != null
                    && organization.getFeatures().isClientSignNeeded();
            btnClientSign.setVisibility(organizationSignNeeded && nextAction == Action.COMPLETE
                    ? View.VISIBLE
                    : View.GONE);

            Date shelfLifeTill = order.getShelfLifeTill();

            if (shelfLifeTill != null) {
                Date now = new Date();
                boolean isLate = now.after(shelfLifeTill);
                setDisposeButtonVisibility(order.getStatus() == OrderStatus.prepared && isLate
                        ? View.VISIBLE
                        : View.GONE);
            } else {
                setDisposeButtonVisibility(View.GONE);
            }

            // The same outsourcing rule as in onCreateView, except that couriers never see these
            // buttons here.
            User currentUser = UserManager.get().getCurrentUser(mActivity);
            boolean isCourier = currentUser.getAccountType().equals(UserType.courier);
            // Requires an external delivery, a non-courier user and no own courier assigned.
            if (externalDelivery != null && !isCourier && order.getCourierId() == null) {
                Boolean externalCourierExist = externalDelivery.getActive();
                setPlaceOutsourceVisibility(order.getStatus() == OrderStatus.confirm && !externalCourierExist
                        ? View.VISIBLE
                        : View.GONE);
                setCancelOutsourceVisibility(order.getStatus() == OrderStatus.confirm && externalCourierExist
                        ? View.VISIBLE
                        : View.GONE);
            } else {
                setPlaceOutsourceVisibility(View.GONE);
                setCancelOutsourceVisibility(View.GONE);
            }
            // Runs after the buttons are set, because for couriers in delivery it may then disable
            // the main button by distance.
            notifyCourierLocationChanged();
        } else {
            // With no next action the sign button is hidden, though an archived order with a
            // signature shows it again just below.
            btnClientSign.setVisibility(View.GONE);
            setNextActionButtonVisibility(View.GONE);
        }

        // Archived orders that carry a signature always offer the button, labelled to show the
        // signature.
        if (order.isArchive()
                && order.getClientSign() != null) {
            btnClientSign.setVisibility(View.VISIBLE);
        }

        // The locally stored paid flag from onActivityResult. A missing key yields an empty string
        // and counts as not paid.
        String wasPaid = orderContext
                .getSharedPreferences("orders", Context.MODE_PRIVATE)
                .getString(order.getId().toString(), "");
        Boolean isPaid = false;
        if (wasPaid != null && !wasPaid.isEmpty()) {
            isPaid = Boolean.valueOf(wasPaid);
        }

        // The accept-payment button needs delivery status, a payment source that is neither card
        // nor online external card, no local paid flag and the payment switch turned on.
        if (order.getStatus() == OrderStatus.delivery
                && order.getPaymentSource() != PaymentSource.card
                && order.getPaymentSource() != PaymentSource.external_service_card_online
                && !isPaid
                && mSharedPreferences.getBoolean("pref_key_ibox_pro_switch", false)) {
            btnAcceptPayment.setVisibility(View.VISIBLE);
        } else {
            btnAcceptPayment.setVisibility(View.GONE);
        }

        // Redraws the markers only when the map is ready; onMapReady covers the case where it
        // arrives later.
        if (mMap != null) {
            setUpMap();
        }

        if (order.getClientSign() == null) {
            btnClientSign.setText(R.string.user_sign);
        } else {
            btnClientSign.setText(R.string.show_user_sign);
        }

        // Each of these two lines is shown only when the order has a value for it.
        if (order.getCancelReason() != null) {
            cancelReason.setVisibility(View.VISIBLE);
            cancelReason.setText(order.getCancelReason());
        }

        if (order.getCancelComment() != null) {
            cancelComment.setVisibility(View.VISIBLE);
            cancelComment.setText(order.getCancelComment());
        }
    }

    /**
     * Turns the order's source code into a readable label. An unknown code leaves the label empty.
     */
    private void updateOrderSourceName(Order order) {
        String source = order.getSource();
        String sourceName = "";
        // Codes not listed here fall through and keep the empty name.
        switch (source) {
            case "external_site":
                sourceName = getResources().getString(R.string.order_source_external_site);
                break;
            case "external_site_mobile":
                sourceName = "Внешний сайт (мобильная версия)";
                break;
            case "mobile_application_ios":
                sourceName = getResources().getString(R.string.order_source_ios_application);
                break;
            case "mobile_application_android":
                sourceName = getResources().getString(R.string.order_source_android_application);
                break;
            case "delivery_club":
                sourceName = getResources().getString(R.string.order_source_delivery_club);
                break;
            case "board":
                sourceName = getResources().getString(R.string.order_source_board);
                break;
            case "foodfox":
                sourceName = getResources().getString(R.string.order_source_yandex);
                break;
            case "marketplace":
                sourceName = getResources().getString(R.string.order_source_marketplace);
                break;
            case "marketplace_mobile":
                sourceName = "Витрина Foodexample (мобильная версия)";
                break;
        }
        tvOrderSourceName.setText(sourceName);
    }

    /**
     * Re-checks the location-based controls without a full render. It runs for each location
     * broadcast and at the end of every render that has a next action. It sets the arrived button
     * directly, without touching the spacer, and it gates the courier's main button by distance to
     * the delivery address.
     */
    public void notifyCourierLocationChanged() {
        Order order = OrderManager.get().getOrderById(mOrderId);
        User currentUser = UserManager.get().getCurrentUser(mActivity);
        if (order == null) {
            finishFragment();
            return;
        }
        Context context = getContext();
        Location location = LocationManager.get().getLocation();
        // The same arrival rule as in notifyOrderChanged, but the restaurant always comes from the
        // cache by id rather than from the order.
        if (UserManager.get().canSendArrivingNotification(mActivity)
                && location != null && order.isConfirmed()) {
            long deliveryRange = 0;
            if (order.getFeatures() != null && order.getFeatures().getCourierPickupArea() != null ) {
                deliveryRange = order.getFeatures().getCourierPickupArea();
            }

            OrderManager orderManager = OrderManager.get();
            if (orderManager == null) return;

            Restaurant restaurant = orderManager.getRestaurantById(order.getRestaurantId());
            if (restaurant == null) return;

            Double restaurantLatitude = restaurant.getLatitude();
            Double restaurantLongitude = restaurant.getLongitude();
            if (restaurantLatitude == null || restaurantLongitude == null) return;

            Location restaurantLocation = new Location("restaurant");
            restaurantLocation.setLatitude(restaurantLatitude);
            restaurantLocation.setLongitude(restaurantLongitude);

            float distance = location.distanceTo(restaurantLocation);
            boolean arrivingAlreadySent = UserManager.get().isArrivingSent(context, order.getMessages());
            if (distance < deliveryRange && !arrivingAlreadySent && !mSendingArrivedStatus) {
                btnAcceptNearRestaurant.setVisibility(View.VISIBLE);
            } else {
                btnAcceptNearRestaurant.setVisibility(View.GONE);
            }
        } else {
            btnAcceptNearRestaurant.setVisibility(View.GONE);
        }

        // The distance gate applies only to couriers with an order in delivery whose features
        // define a delivery area, in metres.
        if (currentUser != null
                && currentUser.getAccountType().equals(UserType.courier)
                && order.getStatus() == OrderStatus.delivery
                && order.getFeatures() != null
                && order.getFeatures().getCourierDeliveryArea() != null) {
            long areaSize = order.getFeatures().getCourierDeliveryArea();
            // With no known location the courier cannot finish, and the message shows the required
            // area size.
            if (location == null) {
                        tvCantSetAsDelivery.setVisibility(View.VISIBLE);
                        tvCantSetAsDelivery.setText(getResources()
                                .getString(R.string.cant_set_as_delivery_undefined_location, areaSize));

                        btnNextAction.setEnabled(false);
                        btnNextAction.setBackground(getResources().getDrawable(R.color.action_disabled));
                    } else {
                        Location addressLocation = new Location("");
                        addressLocation.setLatitude(order.getLatitude());
                        addressLocation.setLongitude(order.getLongitude());

                        // The distance is cut down to whole metres before comparing. For example,
                        // with a 300 m area, 299.9 m becomes 299 and enables the button, while 450
                        // m disables it and shows both 300 and 450 in the message.
                        long range = (long) location.distanceTo(addressLocation);
                        if (range < areaSize) {
                            tvCantSetAsDelivery.setText("");
                            tvCantSetAsDelivery.setVisibility(View.GONE);
                            btnNextAction.setEnabled(true);
                            btnNextAction.setBackground(getResources().getDrawable(R.color.action_complete));
                        } else {
                            tvCantSetAsDelivery.setVisibility(View.VISIBLE);
                            tvCantSetAsDelivery.setText(getResources()
                                    .getString(R.string.cant_set_as_delivery, areaSize, range));

                            btnNextAction.setEnabled(false);
                            btnNextAction.setBackground(getResources().getDrawable(R.color.action_disabled));
                        }
                    }
                }
    }

    /**
     * Rebuilds the item rows from the cached order, passing each row the order's currency code. A
     * missing order closes the screen.
     */
    public void notifyItemsChanged() {
        Order order = OrderManager.get().getOrderById(mOrderId);
        if (order == null) {
            finishFragment();
            return;
        }
        Context context = getContext();
        if (context == null) return;

        // Old rows are removed first, so repeated calls do not stack duplicates.
        layoutItemsContent.removeAllViews();
        for (Item item : order.getAllItems()) {
            OrderItemView itemView = (OrderItemView) LayoutInflater.from(context)
                    .inflate(R.layout.order_detail_list_item, null, false);

            itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            itemView.setItem(item, order.getCurrency().getCode());
            layoutItemsContent.addView(itemView);
        }
    }

    /**
     * A new location refreshes only the location-based buttons, not the whole screen.
     */
    @Override
    public void onLocationReceived(Location location) {
        notifyCourierLocationChanged();
    }

    /**
     * Puts red markers on the map for the client address and the embedded restaurant, then freezes
     * the map. Only a restaurant embedded in the order gets a marker.
     */
    private void setUpMap() {
        Order order = OrderManager.get().getOrderById(mOrderId);
        if (order == null) return;

        // Every refresh draws the markers again, so the earlier ones go first.
        mMap.clear();
        // Either point stays null when its coordinates are missing, which selects the single-point
        // branch or no marker at all.
        LatLng clientPoint = null;
        LatLng restaurantPoint = null;

        if (order.getLatitude() != null && order.getLongitude() != null) {
            clientPoint = new LatLng(order.getLatitude(), order.getLongitude());
        }

        if (order.getRestaurant() != null
                && order.getRestaurant().getLatitude() != null && order.getRestaurant().getLongitude() != null) {
            restaurantPoint = new LatLng(order.getRestaurant().getLatitude(), order.getRestaurant().getLongitude());
        }

        // With both points, the camera frames both with a padding of a tenth of the smaller side.
        // For example, a 1080 by 600 container gets 60 pixels of padding.
        if (clientPoint != null && restaurantPoint != null) {
            // LatLngBounds needs the south-west and north-east corners. Client 55.70, 37.50 and
            // restaurant 55.75, 37.60 give the corners 55.70, 37.50 and 55.75, 37.60.
            LatLngBounds latLngBounds = new LatLngBounds(
                    new LatLng(Math.min(clientPoint.latitude, restaurantPoint.latitude), Math.min(clientPoint.longitude, restaurantPoint.longitude)),
                    new LatLng(Math.max(clientPoint.latitude, restaurantPoint.latitude), Math.max(clientPoint.longitude, restaurantPoint.longitude)));

            int width = mapContainer.getWidth();
            int height = mapContainer.getHeight();

            // The container has not been measured yet
            if (width == 0 || height == 0) {
                return;
            }
            // Only the restaurant marker opens its info window in this branch.
            mMap.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, Math.min(width, height) / 10));

            mMap.addMarker(new MarkerOptions()
                    .position(clientPoint)
                    .title(order.getContactName())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

            mMap.addMarker(new MarkerOptions()
                    .position(restaurantPoint)
                    .title(order.getRestaurant().getName())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)))
                    .showInfoWindow();
        } else {
            // With one point, the camera zooms to it at level 13. When only one point exists, only
            // that one's block runs.
            if (clientPoint != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(clientPoint.latitude, clientPoint.longitude), 13));
                mMap.addMarker(new MarkerOptions().position(clientPoint)
                        .title(order.getContactName())
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))).showInfoWindow();
            }

            if (restaurantPoint != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(restaurantPoint.latitude, restaurantPoint.longitude), 13));
                mMap.addMarker(new MarkerOptions().position(restaurantPoint)
                        .title(order.getRestaurant().getName())
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))).showInfoWindow();
            }
        }

        // All gestures are turned off, so the map stays a static picture.
        mMap.getUiSettings().setAllGesturesEnabled(false);
    }

    /**
     * Fetches the order, stores it in the cache, re-renders and then fetches the items. Calling it
     * with no flag means true: errors are shown and the map fragment is rebuilt. The poll passes
     * false to stay silent.
     */
    private void refreshOrder(long orderId, Boolean... showUi) {
        // An empty varargs array counts as true, so refreshOrder(id) and refreshOrder(id, true)
        // behave the same.
        boolean flag = showUi.length == 0 || showUi[0];
        RequestBuilder.GetOrderTask request = RequestBuilder.buildGetOrderTask(mActivity, orderId,
                response -> {
                    Timber.d("refreshOrder is successful");

                    JsonParser parser = new JsonParser();
                    JsonElement rootElement = parser.parse(response.toString());
                    // The cache is updated before the isAdded check, so a reply that lands after
                    // detaching still updates the shared order.
                    OrderManager.get().updateOrder(
                            orderId,
                            ApiDeserializer.orderFromJson(rootElement));
                    if (!isAdded()) return;

                    layoutContent.setVisibility(View.VISIBLE);
                    setPbOrderDetailButtonVisibility(View.GONE);
                    notifyOrderChanged();
                    refreshBuddies(mOrderId);

                    // A new map fragment, owned by the child fragment manager, replaces whatever
                    // sits in the container, and it requests its map. A silent poll leaves the map
                    // fragment alone.
                    if (flag) {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        SupportMapFragment mapFragment = SupportMapFragment.newInstance();

                        fragmentManager.beginTransaction()
                                .replace(R.id.order_detail_map_container, mapFragment)
                                .commitAllowingStateLoss();

                        mapFragment.getMapAsync(this);
                    }
                },
                error -> {
                    if (!isAdded()) return;

                    mSwipeRefreshLayout.setRefreshing(false);
                    // Silent polls drop the error without a toast. A 404 during a visible refresh
                    // hides the content.
                    if (flag) {
                        String message = getErrorMessage(error,"Ошибка при получении заказа");
                        Toast.makeText(MyApp.get(), message, Toast.LENGTH_SHORT).show();
                        if (error.networkResponse != null) {
                            // Only a 404 hides the content; other errors leave the last rendered
                            // order on screen.
                            if (error.networkResponse.statusCode == 404 && mActivity != null) {
                                layoutContent.setVisibility(View.GONE);
                            }
                        }
                    }
                });

        mRequests.add(request);
        request.execute();
    }

    /**
     * Fetches the order's buddies and stores them against the order id. On either outcome it stops
     * the swipe indicator and swaps the item spinner for the list, and a success also rebuilds the
     * item rows.
     */
    private void refreshBuddies(long orderId) {
        RequestBuilder.GetBuddiesTask request = RequestBuilder.buildGetBuddiesTask(mActivity, orderId,
                response -> {
                    Timber.d("refreshBuddies is successful");

                    JsonParser parser = new JsonParser();
                    JsonElement rootElement = parser.parse(response.toString());

                    // Stored even when the fragment has detached, like the order itself in
                    // refreshOrder.
                    OrderManager.get().setBuddies(ApiDeserializer.buddiesFromJson(rootElement), orderId);

                    // The view work is skipped once the fragment is gone, but the cache has
                    // already been updated above.
                    if (isAdded()) {
                        mSwipeRefreshLayout.setRefreshing(false);

                        pbItems.setVisibility(View.GONE);
                        layoutItemsContent.setVisibility(View.VISIBLE);
                        notifyItemsChanged();
                    }
                },
                (VolleyError error) -> {
                    Timber.d("refreshBuddies error");
                    error.printStackTrace();
                    if (!isAdded()) return;

                    mSwipeRefreshLayout.setRefreshing(false);

                    pbItems.setVisibility(View.GONE);
                    layoutItemsContent.setVisibility(View.VISIBLE);
                    String message = getErrorMessage(error, getResources().getString(R.string.network_order_error));
                    Toast.makeText(MyApp.get(), message, Toast.LENGTH_SHORT).show();
                });
        mRequests.add(request);
        request.execute();
    }

    /**
     * Sends the acceptance request. A success refetches the order; a failure brings back the
     * spinner-hidden main button and shows the server's message or a default one.
     */
    private void putOrderConfirm(long orderId) {
        RequestBuilder.PutConfirmOrderTask request = RequestBuilder.buildPutConfirmOrderTask(mActivity, orderId,
                response -> {
                    Timber.d("putOrderConfirm is successful");
                    if (!isAdded()) return;
                    refreshOrder(orderId);
                },
                (VolleyError error) -> {
                    Timber.d("putOrderConfirm error");
                    error.printStackTrace();
                    if (!isAdded()) return;

                    // On failure only the main button returns; the other buttons hidden before the
                    // request stay hidden until the next render.
                    setPbOrderDetailButtonVisibility(View.GONE);
                    setNextActionButtonVisibility(View.VISIBLE);
                    String message = getErrorMessage(error, getResources().getString(R.string.network_confirm_error));
                    Toast.makeText(MyApp.get(), message, Toast.LENGTH_SHORT).show();
                });
        mRequests.add(request);
        request.execute();
    }


    /**
     * Sends a status change with no reason or comment.
     */
    private void putOrderStatus(long orderId, OrderStatus status) {
        putOrderStatus(orderId, status, null, null);
    }

    /**
     * A reason and a comment accompany only the undo sent after the cancel-reason dialog. The
     * callbacks follow the same pattern as putOrderConfirm.
     */
    private void putOrderStatus(long orderId,
                                OrderStatus status,
                                String cancelReason,
                                String cancelComment) {
        RequestBuilder.PutOrderStatusTask request = RequestBuilder.buildPutOrderStatusTask(
                mActivity,
                orderId,
                status,
                cancelReason,
                cancelComment,
                response -> {
                    Timber.d("putOrderStatus(%s) is successful", status);
                    if (!isAdded()) return;
                    refreshOrder(orderId);
                },
                (VolleyError error) -> {
                    Timber.d("putOrderStatus(%s) error", status);
                    error.printStackTrace();
                    if (!isAdded()) return;

                    setPbOrderDetailButtonVisibility(View.GONE);
                    setNextActionButtonVisibility(View.VISIBLE);
                    String message = getErrorMessage(error, getResources().getString(R.string.network_status_error));
                    Toast.makeText(MyApp.get(), message, Toast.LENGTH_SHORT).show();
                });
        mRequests.add(request);
        request.execute();
    }

    /**
     * Writes the order off. The success and failure handling matches putOrderStatus.
     */
    private void postOrderDispose(long orderId) {
        RequestBuilder.PostDisposeOrderTask request = RequestBuilder.buildPostDisposeOrderTask(
                mActivity,
                orderId,
                response -> {
                    Timber.d("postOrderDispose is successful");
                    if (!isAdded()) return;
                    refreshOrder(orderId);
                },
                (VolleyError error) -> {
                    Timber.d("postOrderDispose error");
                    error.printStackTrace();
                    if (!isAdded()) return;

                    setPbOrderDetailButtonVisibility(View.GONE);
                    setNextActionButtonVisibility(View.VISIBLE);
                    String message = getErrorMessage(error, "Ошибка при списании заказа");
                    Toast.makeText(MyApp.get(), message, Toast.LENGTH_SHORT).show();
                });
        mRequests.add(request);
        request.execute();
    }

    /**
     * Asks for an external courier. On success it starts a refetch and reads the cached order's
     * external delivery; if that is active, it hides the place button, re-renders and shows a long
     * notice. On failure it restores the place button and the main button.
     */
    private void putPlaceOutsource(long orderId) {
        RequestBuilder.PutPlaceOutsourceTask request = RequestBuilder.buildPutPlaceOutsourceTask(
                mActivity,
                orderId,
                response -> {
                    Timber.d("putPlaceOutsource is successful");
                    if (!isAdded()) return;

                    refreshOrder(orderId);

                    // Reads the cache right after starting the refetch rather than waiting for the
                    // refetch's reply.
                    Order order = OrderManager.get().getOrderById(orderId);
                    Boolean hasExternalDelivery = order.getExternalDelivery().getActive();
                    if (hasExternalDelivery) {
                        setPlaceOutsourceVisibility(View.GONE);
                        notifyOrderChanged();
                        Toast.makeText(MyApp.get(),
                                "Заявка формируется, актуальный статус доставки доступен в блоке курьера",
                                Toast.LENGTH_LONG).show();
                    }
                },
                (VolleyError error) -> {
                    Timber.d("putPlaceOutsource error");
                    error.printStackTrace();
                    if (!isAdded()) return;

                    // The place button comes back so the user can retry after refreshing.
                    setPbOrderDetailButtonVisibility(View.GONE);
                    setNextActionButtonVisibility(View.VISIBLE);
                    String message = getErrorMessage(error, "Ошибка при размещении заявки, обновите карточку заказа и повторите попытку в случае необходимости");
                    setPlaceOutsourceVisibility(View.VISIBLE);
                    Toast.makeText(MyApp.get(), message, Toast.LENGTH_LONG).show();
                });
        mRequests.add(request);
        request.execute();
    }

    /**
     * Mirrors putPlaceOutsource: on success it hides the cancel button once the cached external
     * delivery is no longer active, and on failure it shows that button again.
     */
    private void putCancelOutsource(long orderId) {
        RequestBuilder.PutCancelOutsourceTask request = RequestBuilder.buildPutCancelOutsourceTask(
                mActivity,
                orderId,
                response -> {
                    Timber.d("putCancelOutsource is successful");
                    if (!isAdded()) return;

                    refreshOrder(orderId);

                    // As in putPlaceOutsource, this reads the cache right after starting the
                    // refetch.
                    Order order = OrderManager.get().getOrderById(orderId);
                    Boolean hasExternalDelivery = order.getExternalDelivery().getActive();
                    if (!hasExternalDelivery) {
                        setCancelOutsourceVisibility(View.GONE);
                        notifyOrderChanged();
                        Toast.makeText(MyApp.get(),
                                "Заявка отменена, актуальный статус доставки доступен в блоке курьера",
                                Toast.LENGTH_LONG).show();
                    }
                },
                (VolleyError error) -> {
                    Timber.d("putCancelOutsource error");
                    error.printStackTrace();
                    if (!isAdded()) return;

                    setPbOrderDetailButtonVisibility(View.GONE);
                    setNextActionButtonVisibility(View.VISIBLE);
                    String message = getErrorMessage(error, "Ошибка при отмене заявки, обновите карточку заказа и повторите попытку в случае необходимости");
                    setCancelOutsourceVisibility(View.VISIBLE);
                    Toast.makeText(MyApp.get(), message, Toast.LENGTH_LONG).show();
                });
        mRequests.add(request);
        request.execute();
    }

    /**
     * Leaves the screen by popping the activity's back stack. It serves as the back button's
     * handler and as the exit whenever the cached order is missing.
     */
    @OnClick(R.id.btn_back)
    public void finishFragment() {
        mActivity.getSupportFragmentManager().popBackStack();
    }

    /**
     * Each setter below also sets the shared spacer, so the spacer ends up matching the last call.
     * In the CONFIRM branch, for example, the closing spinner call leaves it visible.
     */
    private void setNextActionButtonVisibility(int visibility) {
        btnNextAction.setVisibility(visibility);
        marginBottom.setVisibility(visibility);
    }

    private void setArrivedButtonVisibility(int visibility) {
        btnAcceptNearRestaurant.setVisibility(visibility);
        marginBottom.setVisibility(visibility);
    }

    private void setUndoButtonVisibility(int visibility) {
        btnUndo.setVisibility(visibility);
        marginBottom.setVisibility(visibility);
    }

    private void setDisposeButtonVisibility(int visibility) {
        btnDispose.setVisibility(visibility);
        marginBottom.setVisibility(visibility);
    }

    private void setPlaceOutsourceVisibility(int visibility) {
        btnPlaceOutsource.setVisibility(visibility);
        marginBottom.setVisibility(visibility);
    }


    private void setCancelOutsourceVisibility(int visibility) {
        btnCancelOutsource.setVisibility(visibility);
        marginBottom.setVisibility(visibility);
    }

    private void setPbOrderDetailButtonVisibility(int visibility) {
        pbOrderDetailButton.setVisibility(visibility);
        marginBottom.setVisibility(visibility);
    }

    private void setSignButtonVisibility(int visibility) {
        btnClientSign.setVisibility(visibility);
    }

    /**
     * Extracts the server's error text from a failed request. With no network response, such as a
     * timeout or a lost connection, the default text is used; otherwise the body is read as an
     * error object whose underscored JSON keys map to camel-case fields.
     */
    private String getErrorMessage(VolleyError error, String defaultMessage) {
        if (error.networkResponse == null) {
            return defaultMessage;
        }

        // The body bytes are decoded with the platform default charset.
        String responseBody = new String(error.networkResponse.data);
        // With this naming policy a JSON key such as error_code maps to a Java field named
        // errorCode.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        try {
            ru.drasazo.ordermachine.model.Error message = gson.fromJson(responseBody, ru.drasazo.ordermachine.model.Error.class);
            // An empty body parses to null.
            return message != null ? message.getError() : defaultMessage;
        } catch (JsonSyntaxException e) {
            Timber.e("Error while parsing of message");
            return defaultMessage;
        }
    }
}
