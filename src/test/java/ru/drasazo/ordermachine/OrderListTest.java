/*
 * Checks the order list screen and the data behind it. Signing in with different roles, the tests
 * inspect the RecyclerView of the fragment tagged MyOrderListFragment, its current and archive
 * adapters and the notification bar. They also check OrderManager's grouped order lists and how
 * ApiDeserializer reads the fixture's JSON. Changes come from the archive switch, the fragment's
 * OnRefreshListener, OrderAdded events on the default EventBus and fixture edits made before or
 * after sign-in. Since answers arrive asynchronously, tests wait with Host.waitUntil or
 * Host.settle before reading the screen.
 */
package ru.drasazo.ordermachine;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.adapter.ArchiveOrderListAdapter;
import ru.drasazo.ordermachine.adapter.CurrentOrderListAdapter;
import ru.drasazo.ordermachine.adapter.viewholder.BottomHeaderViewHolder;
import ru.drasazo.ordermachine.adapter.viewholder.HeaderViewHolder;
import ru.drasazo.ordermachine.adapter.viewholder.OrderViewHolder;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.events.OrderAdded;
import ru.drasazo.ordermachine.fragment.OrderDetailFragment;
import ru.drasazo.ordermachine.host.Host;
import ru.drasazo.ordermachine.host.HostTest;
import ru.drasazo.ordermachine.model.Buddy;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.Organization;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderListTest extends HostTest {
    private static View list(OrderActivity app) {
        // findFragmentByTag returns null before the fragment is added, so getView would throw;
        // refreshAndClose waits for the tag first for that reason.
        return app.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment").getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void adminSeesCurrentOrdersArchiveAndOpensAnOrder() {
        OrderActivity app = Host.signIn("admin@example.com");
        View root = list(app);
        RecyclerView orders = root.findViewById(R.id.order_list);
        assertTrue(orders.getAdapter() instanceof CurrentOrderListAdapter);
        // The count includes rows that are not orders, as the screen text shows a section title
        // before #101.
        assertEquals(1 + 1 + 1 + 5, orders.getAdapter().getItemCount());
        // The bar title is the resource string formatted with the numbers 1 and 2.
        assertEquals(app.getString(R.string.title_restaurant_activity, 1, 2), text(root, R.id.fragment_order_list_notification_title));
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_order_list_notificationBar).getVisibility());
        String screen = Host.screenText(app);
        assertTrue(screen, screen.contains("Входящие\n#101\nНовый\nКлиент 101\nПиццерия на Тверской"));
        assertTrue(screen, screen.contains("1350.00 ₽") && screen.contains("Не оплачен"));

        View archiveSwitch = root.findViewById(R.id.switch_archive_list_toolbar);
        // The switch swaps in the archive adapter with four rows, where #107 and #108 each appear
        // under their own section title; a second click swaps back.
        archiveSwitch.performClick();
        assertTrue(orders.getAdapter() instanceof ArchiveOrderListAdapter);
        assertEquals(app.getString(R.string.title_archived_orders), text(root, R.id.tv_list_toolbar_title));
        assertEquals(4, orders.getAdapter().getItemCount());
        Host.settle();
        screen = Host.screenText(app);
        assertTrue(screen, screen.contains("Доставленные\n#107") && screen.contains("Отменённые\n#108"));
        archiveSwitch.performClick();
        assertTrue(orders.getAdapter() instanceof CurrentOrderListAdapter);
        assertEquals(app.getString(R.string.title_current_orders), text(root, R.id.tv_list_toolbar_title));

        Host.settle();
        // Position 3 of the current list is #102. Clicking it puts an OrderDetailFragment in the
        // container whose arguments carry 102.
        orders.findViewHolderForAdapterPosition(3).itemView.performClick();
        Host.settle();
        Fragment shown = app.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof OrderDetailFragment);
        assertEquals(102L, shown.getArguments().getLong(OrderActivity.EXTRA_ORDER_ID));
    }

    @SuppressWarnings("unchecked")
    private static OrderViewHolder rowBoundTo(RecyclerView list, int... positions) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(positions[0]));
        for (int position : positions) adapter.bindViewHolder(row, position);
        return (OrderViewHolder) row;
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnOrdersLabels() {
        server.find("orders", 107).addProperty("payment_source", "card");
        OrderActivity app = Host.signIn("admin@example.com");
        RecyclerView orders = list(app).findViewById(R.id.order_list);
        // #101, by card and as soon as possible, then #102, in cash and for later.
        OrderViewHolder row = rowBoundTo(orders, 1, 3);
        // After #102 is bound over #101, the payment label and the as-soon-as-possible icon are
        // hidden and the delayed icon is shown.
        assertEquals(View.GONE, row.tvOrderPayment.getVisibility());
        assertEquals(View.GONE, row.tvOrderAsapIcon.getVisibility());
        assertEquals(View.VISIBLE, row.tvOrderDelayedIcon.getVisibility());
        // In the archive, #107, now by card, then #108, in cash.
        list(app).findViewById(R.id.switch_archive_list_toolbar).performClick();
        // The same holds in the archive, with #108 bound over #107.
        assertEquals(View.GONE, rowBoundTo(orders, 1, 3).tvOrderPayment.getVisibility());
    }

    @Test
    public void aRefreshWithTheArchiveShownKeepsItsRestaurants() {
        OrderActivity app = Host.signIn("manager@example.com");
        View root = list(app);
        // The refresh runs while the archive is shown. Archived order 107 must still show its
        // restaurant name afterwards.
        root.findViewById(R.id.switch_archive_list_toolbar).performClick();
        ((SwipeRefreshLayout.OnRefreshListener) app.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment")).onRefresh();
        Host.waitUntil("the refresh", () -> !((SwipeRefreshLayout) root.findViewById(R.id.order_list_refresh)).isRefreshing());
        Host.settle();
        String screen = Host.screenText(app);
        assertTrue(screen, screen.contains("Клиент 107\nПиццерия на Тверской"));
    }

    @Test
    public void theInboxIsWhatTheSignedInUserHasNotTakenYet() {
        OrderActivity app = Host.signIn("courier@example.com");
        OrderManager orders = OrderManager.get();
        // For the courier, the inbox holds only #102 and three orders count as accepted. The
        // completed and canceled lists start with #107 and #108.
        assertEquals(1, orders.getInboxOrders().size());
        assertEquals(102L, (long) orders.getInboxOrders().get(0).getId());
        assertEquals(3, orders.getAcceptedOrders().size());
        assertEquals(107L, (long) orders.getCompletedOrders().get(0).getId());
        assertEquals(108L, (long) orders.getCanceledOrders().get(0).getId());
        assertEquals(app.getString(R.string.notification_courier_is_resting),
                text(list(app), R.id.fragment_order_list_notification_title));
        // getCouriers is keyed by restaurant id: three couriers for restaurant 1 and one for
        // restaurant 2.
        assertEquals(3, orders.getCouriers(1L).size());
        assertEquals(1, orders.getCouriers(2L).size());
    }

    @Test
    public void aFailedStepStopsTheRefreshAndSaysSo() {
        OrderActivity app = Host.signIn("logist@example.com");
        // Sessions expire after sign-in, so the refresh's requests fail. The spinner must stop,
        // and the whole test must show exactly one toast, so no further failing step adds a
        // second.
        server.expireSessions();
        SwipeRefreshLayout refresh = list(app).findViewById(R.id.order_list_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) app.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment")).onRefresh();
        Host.waitUntil("the failure", () -> app.getString(R.string.network_update_orders_fail).equals(ShadowToast.getTextOfLatestToast()));
        Host.settle();
        assertFalse(refresh.isRefreshing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void anAddedOrderJoinsTheInbox() {
        OrderActivity app = Host.signIn("manager-logist@example.com");
        RecyclerView orders = list(app).findViewById(R.id.order_list);
        int before = orders.getAdapter().getItemCount();
        // Posting OrderAdded with only an id makes the list gain one row and OrderManager hold
        // order 109, with number "109".
        EventBus.getDefault().post(new OrderAdded(109));
        Host.waitUntil("the added order", () -> orders.getAdapter().getItemCount() == before + 1);
        Order added = OrderManager.get().getOrderById(109);
        assertEquals("109", added.getNumber());
    }

    @Test
    public void theFirstInboxOrderBringsBothHeaders() {
        // Tall enough to show every row.
        RuntimeEnvironment.setQualifiers("h2000dp");
        // A courier confirmation time on #102 leaves four rows before the event.
        server.find("orders", 102).addProperty("courier_confirmed_at", "2026-12-18T09:00:00Z");
        OrderActivity app = Host.signIn("courier@example.com");
        RecyclerView orders = list(app).findViewById(R.id.order_list);
        assertEquals(4, orders.getAdapter().getItemCount());
        // Order 109 is assigned to courier 10 and announced, and the list grows from 4 to 7 rows.
        // That is the order plus two section headers, with #109 above #102.
        server.find("orders", 109).addProperty("courier_id", 10);
        EventBus.getDefault().post(new OrderAdded(109));
        Host.waitUntil("the added order", () -> orders.getAdapter().getItemCount() == 7);
        // The rows come in above the shown ones, on the next frames.
        orders.scrollToPosition(0);
        // One second of main-looper time lets the pending frames bind the rows before they are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(orders.findViewHolderForAdapterPosition(0) instanceof HeaderViewHolder);
        assertEquals("#109", ((OrderViewHolder) orders.findViewHolderForAdapterPosition(1)).tvOrderNumber.getText().toString());
        assertTrue(orders.findViewHolderForAdapterPosition(2) instanceof BottomHeaderViewHolder);
        assertEquals("#102", ((OrderViewHolder) orders.findViewHolderForAdapterPosition(3)).tvOrderNumber.getText().toString());
    }

    /** Refreshes the list, with the session ended or not, and closes the app before the answers come. */
    private void refreshAndClose(ActivityController<OrderActivity> app, boolean sessionEnded) {
        Host.waitUntil("the order list", () -> app.get().getSupportFragmentManager().findFragmentByTag("MyOrderListFragment") != null);
        Host.settle();
        if (sessionEnded) server.expireSessions();
        ((SwipeRefreshLayout.OnRefreshListener) app.get().getSupportFragmentManager().findFragmentByTag("MyOrderListFragment")).onRefresh();
        // The activity is destroyed and the host closed right after the refresh starts, before any
        // answer is handled.
        app.pause().stop().destroy();
        Host.close();
    }

    @Test
    public void answersThatComeAfterTheListIsClosedAreDropped() {
        // The first run, with a live session, sets a baseline toast count. The second, with
        // expired sessions, would add a failure toast if its answers reached the closed list, so
        // equal counts show they were dropped.
        refreshAndClose(Host.launch("admin@example.com", Host.PASSWORD, null), false);
        int toasts = ShadowToast.shownToastCount();
        refreshAndClose(Host.launch("admin@example.com", Host.PASSWORD, null), true);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aCourierWithNoOrdersSeesTheNoOrdersText() {
        // Clearing courier_id on the courier's four orders leaves this role with nothing. The
        // no-orders layout shows, and the adapter has no rows, not even section headers.
        for (long id : new long[]{102, 104, 105, 106}) {
            server.find("orders", id).add("courier_id", com.google.gson.JsonNull.INSTANCE);
        }
        OrderActivity app = Host.signIn("courier@example.com");
        assertEquals(View.VISIBLE, list(app).findViewById(R.id.layout_order_list_no_orders).getVisibility());
        assertEquals(0, ((RecyclerView) list(app).findViewById(R.id.order_list)).getAdapter().getItemCount());
    }

    @Test
    public void apiObjectsAreReadAsTheScreensUseThem() {
        JsonObject organizations = new JsonObject();
        JsonArray list = new JsonArray();
        list.add(server.find("organizations", 1));
        list.add(server.find("organizations", 2));
        organizations.add("organizations", list);
        // organizationsFromJson reads the list under the key organizations, as built above.
        List<Organization> read = ApiDeserializer.organizationsFromJson(organizations);
        assertTrue(read.get(0).getFeatures().isClientSignNeeded());
        assertFalse(read.get(1).getFeatures().hasCancelFeature());

        JsonObject couriers = new JsonObject();
        JsonArray courierList = new JsonArray();
        courierList.add(server.find("couriers", 10));
        couriers.add("couriers", courierList);
        // Courier 10's restaurant ids are read in order as 1 and 2.
        assertEquals(Arrays.asList(1L, 2L), ApiDeserializer.couriersFromJson(couriers).get(0).getRestaurantIds());

        // Items are grouped under buddies by buddy_id, in the order of order_buddies. Buddy 1 gets
        // B, and buddy 2 gets A and C, so the first buddy's first item is B and the second buddy
        // has two items.
        List<Buddy> buddies = ApiDeserializer.buddiesFromJson(JsonParser.parseString("{\"order_buddies\":[{\"id\":1},{\"id\":2}],"
                + "\"order_items\":[{\"buddy_id\":2,\"name\":\"A\"},{\"buddy_id\":1,\"name\":\"B\"},{\"buddy_id\":2,\"name\":\"C\"}]}"));
        assertEquals("B", buddies.get(0).getItems().get(0).getName());
        assertEquals(2, buddies.get(1).getItems().size());
    }
}
