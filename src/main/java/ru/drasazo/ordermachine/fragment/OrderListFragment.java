/*
 * Shows the order list screen: a recycler view that switches between current and archived orders,
 * a pull-to-refresh spinner, a toolbar with a working state and a notification bar. Each start and
 * each pull runs a chain of network requests. Each success handler parses the JSON, stores it in
 * the OrderManager, OrganizationManager or RestaurantStore singletons, redraws the affected
 * adapters from those stores and starts the next request. The shared flag mUpdating is set for the
 * whole chain, blocks order taps, and is cleared by the last step or by a failing one. Taps and
 * menu picks go to the host activity through OrderListFragmentCallbacks, and EventBus events
 * redraw single orders while the fragment is started.
 */
package ru.drasazo.ordermachine.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.PopupWindowCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.github.glomadrian.materialanimatedswitch.MaterialAnimatedSwitch;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.adapter.ArchiveOrderListAdapter;
import ru.drasazo.ordermachine.adapter.CurrentOrderListAdapter;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.OrganizationManager;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.events.OrderAdded;
import ru.drasazo.ordermachine.events.OrderChanged;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;
import ru.drasazo.ordermachine.util.ViewUtils;
import ru.drasazo.ordermachine.view.ListToolbar;
import ru.drasazo.ordermachine.view.Popups.MenuSettingsPopupWindow;

import timber.log.Timber;

/**
 * Acts as its own pull-to-refresh listener and as the item listener of the settings popup it
 * opens.
 */
public class OrderListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
        MenuSettingsPopupWindow.OnMenuItemClickListener {

    public static final String TAG = "MyOrderListFragment";

    /**
     * Implemented by the host activity, which onAttach requires. The adapters get wrappers of it
     * rather than the host itself, so order taps can be filtered while a refresh runs.
     */
    public interface OrderListFragmentCallbacks {
        void onOrderSelected(long orderId);

        void onDishesClicked();

        void onRestaurantsClicked();

        void onSettingsClicked();
    }

    /**
     * Continuation a refresh step runs only after its request succeeded and the fragment is still
     * added; onRefresh builds the chain from nested instances.
     */
    private interface OnResult {
        void run();
    }

    /**
     * These view fields are filled by ButterKnife.bind in onCreateView through the binding class,
     * which fails if any of these ids is missing from the layout.
     */
    @BindView(R.id.order_list)
    RecyclerView mRecyclerView;
    @BindView(R.id.order_list_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.layout_order_list_no_orders)
    LinearLayout layoutNoOrders;

    @BindView(R.id.tv_list_toolbar_title)
    TextView tvToolbarTitle;
    @BindView(R.id.switch_archive_list_toolbar)
    MaterialAnimatedSwitch mSwitchArchive;
    @BindView(R.id.list_toolbar)
    ListToolbar mToolbar;

    @BindView(R.id.fragment_order_list_notificationBar)
    LinearLayout llNotificationBar;
    @BindView(R.id.fragment_order_list_notification_title)
    TextView tvNotification;

    /**
     * Starts false and is flipped on every switch callback. The list is swapped only when it was
     * true before the callback, so the first callback is skipped and only every second one has an
     * effect.
     */
    private boolean isFirstChange;

    private CurrentOrderListAdapter mCurrentOrderListAdapter;
    private ArchiveOrderListAdapter mArchiveOrderListAdapter;
    private OrderActivity mActivity;
    private OrderListFragmentCallbacks mOrderListFragmentCallbacks;
    /**
     * True while the refresh chain runs; the adapter wrappers drop order taps while it is set. It
     * is written only through setUpdating.
     */
    private boolean mUpdating;
    private boolean mRefreshOrdersOnStart = false;

    private boolean isToggled;

    public OrderListFragment() {
        // Required empty public constructor
    }

    // Attach to Activity

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails if the host does not implement the callbacks.
        if (context instanceof OrderListFragmentCallbacks) {
            mOrderListFragmentCallbacks = (OrderListFragmentCallbacks) context;
        } else  {
            throw new IllegalStateException("Context must implement fragment's callbacks.");
        }
        // The requests and the window colour calls need OrderActivity, so a host that implements
        // the callbacks but is another class fails here with a ClassCastException.
        mActivity = (OrderActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_order_list, container, false);

        // Must run before anything below touches a bound view.
        ButterKnife.bind(this, view);

        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);

        // The listener reads the adapter fields that are created further down; they exist before
        // onCreateView returns, so they are set by the time the user can flip the switch.
        mSwitchArchive.setOnCheckedChangeListener(isChecked -> {

            // Example: with isFirstChange false, the first callback only flips it to true. The
            // next callback swaps in the adapter for its isChecked value and flips the flag back
            // to false.
            if (isFirstChange) {
                if (isChecked) {
                    // Set archive list
                    mRecyclerView.setAdapter(mArchiveOrderListAdapter);
                    // Runs after the adapter swap because it counts the items of whichever adapter
                    // is attached.
                    showTvNoOrders();
                    setArchiveToolbarColor();
                    tvToolbarTitle.setText(R.string.title_archived_orders);
                } else {
                    // Set inbox list
                    mRecyclerView.setAdapter(mCurrentOrderListAdapter);
                    showTvNoOrders();
                    setInboxToolbarColor();
                    tvToolbarTitle.setText(R.string.title_current_orders);
                }
            }

            isFirstChange = !isFirstChange;

        });

        mSwipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.accent));
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Both adapters get a wrapper instead of the host, so a tap on an order is ignored while
        // mUpdating is set; the other three calls pass straight through.
        mCurrentOrderListAdapter = new CurrentOrderListAdapter(getContext(),
                new OrderListFragmentCallbacks() {
                    @Override
                    public void onOrderSelected(long orderId) {
                        if (mUpdating) {
                            return;
                        }
                        mOrderListFragmentCallbacks.onOrderSelected(orderId);
                    }

                    @Override
                    public void onDishesClicked() {
                        mOrderListFragmentCallbacks.onDishesClicked();
                    }

                    @Override
                    public void onRestaurantsClicked() {
                        mOrderListFragmentCallbacks.onRestaurantsClicked();
                    }

                    @Override
                    public void onSettingsClicked() {
                        mOrderListFragmentCallbacks.onSettingsClicked();
                    }

                });

        // The same wrapper as above, for the archive list.
        mArchiveOrderListAdapter = new ArchiveOrderListAdapter(getContext(),
                new OrderListFragmentCallbacks() {
                    @Override
                    public void onOrderSelected(long orderId) {
                        if (mUpdating) {
                            return;
                        }
                        mOrderListFragmentCallbacks.onOrderSelected(orderId);
                    }

                    @Override
                    public void onDishesClicked() {
                        mOrderListFragmentCallbacks.onDishesClicked();
                    }

                    @Override
                    public void onRestaurantsClicked() {
                        mOrderListFragmentCallbacks.onRestaurantsClicked();
                    }

                    @Override
                    public void onSettingsClicked() {
                        mOrderListFragmentCallbacks.onSettingsClicked();
                    }
                });

        // The current list is shown first, matching the unchecked switch and the title set below.
        mRecyclerView.setAdapter(mCurrentOrderListAdapter);

        // Fills the list from what OrderManager already holds, so cached orders appear before the
        // network refresh that onStart begins.
        updateCurrentAdapter();

        tvToolbarTitle.setText(R.string.title_current_orders);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start refreshes from the network. The subscription below pairs with the unregister
        // call in onStop, so events are received only while the fragment is started.
        onRefresh();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume from the preference and the RestaurantStore, not kept in fields.
        mToolbar.setWorking(isWorking());
        refreshNotificationBar();
    }

    /**
     * Delivered on the main thread because it touches the adapter. Both event types redraw only
     * the current list, by the order id the event carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OrderChanged event) {
        mCurrentOrderListAdapter.update(event.getOrderId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OrderAdded event) {
        mCurrentOrderListAdapter.update(event.getOrderId());
    }

    @Override
    public void onStop() {
        // Ends the subscription begun in onStart; events posted while stopped are not delivered
        // here.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host after detach, and the answers
        // still on the way see that it has none.
        mOrderListFragmentCallbacks = null;
        mActivity = null;
    }


    @Override
    public void onRefresh() {
        // Lock order taps and show the spinner until the chain ends. Each step starts the next
        // only on success, so the first failure stops the chain and clears the flag.
        // refreshRestaurants, after the organizations, ends a fully successful chain and clears it too.
        setUpdating(true);
        // Restaurants load after both order lists so that step can attach them to orders in both.
        // The courier steps follow. refreshOrganizations takes no continuation because it ends the
        // chain itself through refreshRestaurants.
        refreshCurrentOrders(() ->
                refreshArchiveOrders(() ->
                        refreshCurrentRestaurants(() ->
                                refreshCurrentCouriers(() ->
                                        refreshCouriers(this::refreshOrganizations)))));
    }

    /**
     * Rebuilds the current list from OrderManager's inbox and accepted orders, then sets the empty
     * placeholder for whichever adapter is attached.
     */
    public void updateCurrentAdapter() {
        OrderManager orderManager = OrderManager.get();
        mCurrentOrderListAdapter.setOrders(orderManager.getInboxOrders(), orderManager.getAcceptedOrders());
        showTvNoOrders();
    }

    /**
     * Clearing first keeps the two sections, delivered then cancelled, from being appended again
     * on every refresh.
     */
    public void updateArchiveAdapter() {
        mArchiveOrderListAdapter.clearData();
        mArchiveOrderListAdapter.addSection(getResources().getString(R.string.subtitle_order_delivered),
                OrderManager.get().getCompletedOrders());
        mArchiveOrderListAdapter.addSection(getResources().getString(R.string.subtitle_order_cancelled),
                OrderManager.get().getCanceledOrders());
        showTvNoOrders();
    }

    /**
     * First step of the chain. On success it stores the parsed orders and redraws the current list
     * before the continuation runs. On failure it clears the updating flag and shows a toast, and
     * the continuation never runs.
     */
    private void refreshCurrentOrders(OnResult result) {
        RequestBuilder.buildGetCurrentOrdersTask(mActivity,
                response -> {
                    Timber.v("refreshCurrentOrders is successful");
                    // Получение JSON тела ответа
                    final JsonParser parser = new JsonParser();
                    JsonElement rootElement = parser.parse(response.toString());

                    // Stored before the isAdded check, so OrderManager holds the new orders even
                    // if the fragment was detached meanwhile.
                    OrderManager.get().setCurrentOrders(
                            ApiDeserializer.ordersFromJson(rootElement));
                    // A detached fragment ends the chain here.
                    if (!isAdded()) return;

                    updateCurrentAdapter();
                    result.run();
                },
                error -> {
                    Timber.e("refreshCurrentOrders error");
                    error.printStackTrace();

                    // Without this the spinner would stay on and order taps stay blocked, since no
                    // later step will run.
                    setUpdating(false);

                    // mActivity is null after onDetach, so no toast is shown for a fragment that
                    // is no longer attached.
                    if (mActivity != null) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                getResources().getString(R.string.network_update_orders_fail),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .execute();
    }


    /**
     * Loads the restaurants of the current orders and attaches each one to the matching current
     * and archive orders, which is why it runs after both order steps.
     */
    public void refreshCurrentRestaurants(OnResult result) {
        RequestBuilder.buildGetCurrentRestaurantsTask(mActivity,
                response -> {
                    Log.d("TAG", "refreshCurrentRestaurants is successful");
                    // Получение JSON тела ответа
                    final JsonParser parser = new JsonParser();
                    JsonElement rootElement = parser.parse(response.toString());

                    OrderManager.get().setCurrentRestaurants(
                            ApiDeserializer.restaurantsFromJson(rootElement));
                    if (!isAdded()) return;

                    List<Order> currentOrders = OrderManager.get().getCurrentOrders();
                    List<Order> archiveOrders = OrderManager.get().getArchiveOrders();

                    // Null entries are skipped. An order whose restaurant id has no match keeps
                    // whatever restaurant it already had.
                    for (Order currentOrder: currentOrders) {
                        if (currentOrder == null) {
                            continue;
                        }
                        Restaurant restaurant = OrderManager.get()
                                .getRestaurantById(currentOrder.getRestaurantId());
                        if (restaurant != null) {
                            currentOrder.setRestaurant(restaurant);
                        }
                    }

                    for (Order archiveOrder: archiveOrders) {
                        if (archiveOrder == null) {
                            continue;
                        }
                        Restaurant restaurant = OrderManager.get()
                                .getRestaurantById(archiveOrder.getRestaurantId());
                        if (restaurant != null) {
                            archiveOrder.setRestaurant(restaurant);
                        }
                    }

                    // Both lists are redrawn because orders in either may now show a restaurant.
                    updateCurrentAdapter();
                    updateArchiveAdapter();
                    result.run();
                },
                error -> {
                    Timber.e("refreshCurrentRestaurants error");
                    error.printStackTrace();

                    setUpdating(false);

                    if (mActivity != null) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                "Ошибка при обновлении ресторанов",
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .execute();
    }

    /**
     * Stores the current couriers and redraws only the current list.
     */
    private void refreshCurrentCouriers(OnResult result) {
        RequestBuilder.buildGetCurrentCouriersTask(mActivity,
                response -> {
                    Timber.v("refreshCurrentCouriers is successful");

                    // Получение JSON тела ответа
                    final JsonParser parser = new JsonParser();
                    JsonElement rootElement = parser.parse(response.toString());
                    OrderManager.get().setCurrentCouriers(ApiDeserializer.couriersFromJson(rootElement));
                    if (!isAdded()) return;

                    updateCurrentAdapter();
                    result.run();
                },
                error -> {
                    Timber.e("refreshCurrentCouriers error");
                    error.printStackTrace();

                    setUpdating(false);

                    if (mActivity != null) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                "Ошибка при обновлении курьеров",
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .execute();
    }

    /**
     * The same pattern for archived orders; only the archive adapter is redrawn.
     */
    private void refreshArchiveOrders(OnResult result) {
        RequestBuilder.buildGetArchiveOrdersTask(mActivity,
                response -> {
                    // Получение JSON тела ответа
                    final JsonParser parser = new JsonParser();
                    JsonElement rootElement = parser.parse(response.toString());

                    OrderManager.get().setArchiveOrders(
                            ApiDeserializer.ordersFromJson(rootElement));
                    if (!isAdded()) return;

                    Timber.v("refreshArchiveOrders is successful");
                    updateArchiveAdapter();
                    result.run();
                },
                error -> {
                    Timber.e("refreshArchiveOrders error");
                    error.printStackTrace();

                    setUpdating(false);

                    if (mActivity != null) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                getResources().getString(R.string.network_update_orders_fail),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .execute();
    }

    /**
     * Stores all couriers; no list is redrawn here.
     */
    private void refreshCouriers(OnResult result) {
        RequestBuilder.buildGetCouriersTask(mActivity,
                response -> {
                    // Получение JSON тела ответа
                    final JsonParser parser = new JsonParser();
                    JsonElement rootElement = parser.parse(response.toString());
                    OrderManager.get().setCouriers(ApiDeserializer.couriersFromJson(rootElement));
                    if (!isAdded()) return;

                    Timber.v("refreshCouriers is successful");
                    result.run();
                },
                error -> {
                    Timber.e( "refreshCouriers error");
                    error.printStackTrace();

                    setUpdating(false);

                    if (mActivity != null) {
                        Toast.makeText(mActivity,
                                getResources().getString(R.string.network_update_couriers_fail),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .execute();
    }

    /**
     * Stores the organizations and, on success, always hands over to refreshRestaurants. It does
     * no attachment check of its own; refreshRestaurants starts by reading the context.
     */
    private void refreshOrganizations() {
        RequestBuilder.buildGetOrganizations(mActivity,
                response -> {
                    // Получение JSON тела ответа
                    final JsonParser parser = new JsonParser();
                    JsonElement rootElement = parser.parse(response.toString());
                    OrganizationManager.get().setOrganizations(ApiDeserializer.organizationsFromJson(rootElement));

                    // The restaurants the notification bar counts load last; refreshRestaurants
                    // redraws the bar and releases the refresh spinner.
                    refreshRestaurants();
                },
                error -> {
                    Timber.e("refreshOrganizations error");
                    error.printStackTrace();
                    // A failure clears the flag and ends the chain without a toast.
                    setUpdating(false);
                })
                .execute();
    }

    /**
     * Last step. Only a non-courier user with a context fetches restaurants into RestaurantStore;
     * couriers, or a fragment without a context, skip the request. Every path ends by redrawing
     * the notification bar and clearing the updating flag.
     */
    private void refreshRestaurants() {
        Context context = getContext();

        if((context != null) && (UserManager.get().getCurrentUser(context).getAccountType() != UserType.courier)) {
            // Запрос ресторанов
            RequestBuilder.buildGetRestaurants(getActivity(),
                    response -> {
                        // Получение JSON тела ответа
                        final JsonParser parser = new JsonParser();
                        JsonElement rootElement = parser.parse(response.toString());
                        List<Restaurant> restaurants = ApiDeserializer.restaurantsFromJson(rootElement);

                        // The notification bar counts running restaurants from this store, so it
                        // is redrawn after the store is filled.
                        RestaurantStore.get().setRestaurants(restaurants);

                        refreshNotificationBar();
                        setUpdating(false);
                    },
                    error -> {
                        Timber.d( "requestRestaurants error");
                        error.printStackTrace();

                        if (isAdded()) {
                            // The toast needs the fragment to be added. The bar and the flag below
                            // are handled either way.
                            Toast.makeText(MyApp.get(),
                                    getResources().getString(R.string.network_update_restaurants_fail),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }

                        refreshNotificationBar();
                        setUpdating(false);
                    })
                    .execute();
        } else {
            refreshNotificationBar();
            setUpdating(false);
        }

    }

    private void refreshNotificationBar() {
        // Couriers see the bar only while not working. Other users see it only when some
        // restaurants are not running. A detached fragment has no user or resources to read.
        if (!isAdded()) return;
        boolean isCourier = UserManager.get().getCurrentUser(getContext()).getAccountType() == UserType.courier;

        if(isCourier) {
            if(isWorking()) {
                llNotificationBar.setVisibility(View.GONE);
            } else{
                tvNotification.setText(R.string.notification_courier_is_resting);
                llNotificationBar.setVisibility(View.VISIBLE);
            }
        } else {
            // The pair is (running, total). Example: 3 of 5 running gives count 2 and all 5,
            // passed in that order to the format string; 5 of 5, or 0 of 0, hides the bar.
            Pair<Integer, Integer> restaurantPair = RestaurantStore.get().numberOfRunningAndTotalRestaurants(getContext());

            // equals compares the boxed values. == would compare Integer references, which match
            // only for small cached numbers.
            if(restaurantPair.first.equals(restaurantPair.second)) {
                llNotificationBar.setVisibility(View.GONE);
            } else {
                int count = restaurantPair.second - restaurantPair.first;
                int all = restaurantPair.second;
                String notification = getResources().getString(R.string.title_restaurant_activity, count, all);
                tvNotification.setText(notification);
                llNotificationBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Counts the items of whichever adapter the recycler holds, so it must be called after
     * setAdapter and after that adapter's data changes.
     */
    private void showTvNoOrders() {
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            layoutNoOrders.setVisibility(View.VISIBLE);
        } else {
            layoutNoOrders.setVisibility(View.GONE);
        }
    }

    private void setArchiveToolbarColor() {
        // The status bar colour setter exists only from Lollipop on. The toolbar background is set
        // inside the same check, so older devices keep their default colours for both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getWindow().setStatusBarColor(getResources().getColor(R.color.grey_primary_dark));
            mToolbar.setBackground(new ColorDrawable(getResources().getColor(R.color.grey_primary)));
        }
    }

    private void setInboxToolbarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getWindow().setStatusBarColor(getResources().getColor(R.color.primary_dark));
            mToolbar.setBackground(new ColorDrawable(getResources().getColor(R.color.primary)));
        }
    }

    /**
     * The toolbar restaurants icon goes straight to the host; the binding class attaches this
     * click listener.
     */
    @OnClick(R.id.iv_restaurants_list_toolbar)
    public void onRestaurantsClicked() {
        mOrderListFragmentCallbacks.onRestaurantsClicked();
    }

    @OnClick(R.id.iv_settings_list_toolbar)
    public void onSettingsClicked(View view) {
        MenuSettingsPopupWindow mMenuSettingsPopupWindow = new MenuSettingsPopupWindow(getActivity());
        mMenuSettingsPopupWindow.setOnMenuItemClickListener(this);
        // This converts 16 dp to pixels. At a density of 2.0 it is 32, which gives an x offset of
        // 64 px and a y offset of -32 px from the icon, with top-right gravity.
        int dp = (int)ViewUtils.dpToPx(16, getContext());

        PopupWindowCompat.showAsDropDown(mMenuSettingsPopupWindow, view, dp * 2, -dp, Gravity.TOP | Gravity.RIGHT);
    }

    /**
     * The spinner change is posted to the view's queue, while mUpdating changes at once, so tap
     * filtering takes effect right away even if the spinner updates later.
     */
    private void setUpdating(boolean value) {
        mSwipeRefreshLayout.post(() ->
                mSwipeRefreshLayout.setRefreshing(value)
        );
        mUpdating = value;
    }

    /**
     * Non-couriers always count as working. Couriers read the saved preference, which means not
     * working when it was never set.
     */
    private boolean isWorking() {
        if(UserManager.get().getCurrentUser(getActivity()).getAccountType() == UserType.courier) {
            return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_key_working_switch", false);
        }

        return true;
    }

    private void saveWorking(boolean isWorking) {
        // Stores the state that isWorking reads and shows it on the toolbar. Callers redraw the
        // notification bar afterwards.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .putBoolean("pref_key_working_switch", isWorking)
                .commit();

        mToolbar.setWorking(isWorking);
    }

    // MenuSettingsPopupWindow listener
    @Override
    public void onAccountMenuItemClick(MenuSettingsPopupWindow settingsPopupWindow) {
        // Each menu item dismisses the popup before passing the action to the host.
        settingsPopupWindow.dismiss();
        mOrderListFragmentCallbacks.onSettingsClicked();
    }

    @Override
    public void onDishesMenuItemClick(MenuSettingsPopupWindow settingsPopupWindow) {
        settingsPopupWindow.dismiss();
        mOrderListFragmentCallbacks.onDishesClicked();
    }

    @Override
    public void onRestaurantsMenuItemClick(MenuSettingsPopupWindow settingsPopupWindow) {
        settingsPopupWindow.dismiss();
        mOrderListFragmentCallbacks.onRestaurantsClicked();
    }

    @Override
    public void onWorkingMenuItemClick(MenuSettingsPopupWindow settingsPopupWindow, boolean working) {
        // Shows a progress bar on the working item while the duty request runs.
        settingsPopupWindow.setWorkingProgressBarVisible(true);

        Long currentUserId = UserManager.get().getCurrentUser(getActivity()).getAccountId();
        RequestBuilder.buildPutDuty(getContext(), currentUserId, working,
                        (JSONObject response) -> {
                            // On success the requested state is saved.
                            saveWorking(working);
                            refreshNotificationBar();
                            settingsPopupWindow.setupWorkingItem();
                            settingsPopupWindow.setWorkingProgressBarVisible(false);
                        },
                        (VolleyError error) -> {
                            Timber.e( "sendWorking error");
                            error.printStackTrace();

                            // On failure the opposite of the requested state is saved: asking to
                            // start working and failing leaves the preference false. Either way
                            // the bar and the menu item are redrawn.
                            saveWorking(!working);
                            refreshNotificationBar();
                            settingsPopupWindow.setupWorkingItem();
                            settingsPopupWindow.setWorkingProgressBarVisible(false);
                        }
                )
                .execute();
    }
}
