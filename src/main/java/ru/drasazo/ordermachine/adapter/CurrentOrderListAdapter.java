/*
 * Shows current orders in one RecyclerView built from two lists, inbox orders and accepted orders.
 * With no inbox orders the rows are just the accepted orders; otherwise a top header sits at 0,
 * inbox orders at 1 to n, a bottom header at n+1 and accepted orders after it. getItemViewType,
 * getItemCount, onBindViewHolder and the click listener each repeat this index arithmetic, so a
 * change to the layout has to be made in all four. setOrders replaces both lists, and update
 * refetches one order, stores it in OrderManager and then patches its row or inserts a new one.
 */
package ru.drasazo.ordermachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.adapter.viewholder.BottomHeaderViewHolder;
import ru.drasazo.ordermachine.adapter.viewholder.HeaderViewHolder;
import ru.drasazo.ordermachine.adapter.viewholder.OrderViewHolder;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.PaymentSource;
import ru.drasazo.ordermachine.fragment.OrderListFragment;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;
import ru.drasazo.ordermachine.util.LocaleCurrency;

import timber.log.Timber;

@SuppressWarnings("unused")
public class CurrentOrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType; the top and bottom headers exist only while there
     * are inbox orders.
     */
    public static final int TYPE_TOP_HEADER = 0;
    public static final int TYPE_ORDER = 1;
    public static final int TYPE_BOTTOM_HEADER = 2;

    private Context mContext;
    /**
     * Both lists are created in the constructor, and setOrders refills them in place rather than
     * replacing them.
     */
    private List<Order> mInboxOrders;
    private List<Order> mAcceptedOrders;
    private OrderListFragment.OrderListFragmentCallbacks mCallbacks;

    public CurrentOrderListAdapter(Context context, OrderListFragment.OrderListFragmentCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        mAcceptedOrders = new ArrayList<>();
        mInboxOrders = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case TYPE_TOP_HEADER: {
                LayoutInflater li = LayoutInflater.from(parent.getContext());
                View header = li.inflate(R.layout.top_header, parent, false);
                return new HeaderViewHolder(header);
            }
            case TYPE_ORDER: {
                LayoutInflater li = LayoutInflater.from(parent.getContext());
                View order = li.inflate(R.layout.order_list_item, parent, false);
                // Maps an adapter position back to an order. With 2 inbox and 3 accepted orders,
                // positions 1 and 2 give inbox 0 and 1, position 3 is the bottom header, and
                // position 4 gives accepted 4 - 2 - 2 = 0.
                return new OrderViewHolder(order, (position) -> {
                    int count = mInboxOrders == null ? 0 : mInboxOrders.size();
                    if (count == 0) {
                        mCallbacks.onOrderSelected(mAcceptedOrders.get(position).getId());
                    } else {
                        if (position <= count) {
                            mCallbacks.onOrderSelected(mInboxOrders.get(position - 1).getId());
                        } else {
                            mCallbacks.onOrderSelected(mAcceptedOrders.get(position - count - 2).getId());
                        }
                    }
                });
            }
            case TYPE_BOTTOM_HEADER: {
                LayoutInflater li = LayoutInflater.from(parent.getContext());
                View foot = li.inflate(R.layout.bottom_header, parent, false);
                return new BottomHeaderViewHolder(foot);
            }
        }

        // Any view type other than the three ids gives no holder.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof OrderViewHolder) {
            int count = mInboxOrders == null ? 0 : mInboxOrders.size();
            Order order = null;

            // With inbox orders the list is: header, inbox orders, bottom header, accepted orders
            if (count == 0) {
                // Without inbox orders there are no header rows, so the position is the accepted
                // index directly.
                order = mAcceptedOrders.get(position);
            } else {
                if (position <= count) {
                    order = mInboxOrders.get(position - 1);
                } else {
                    order = mAcceptedOrders.get(position - count - 2);
                }
            }

            OrderViewHolder orderHolder = (OrderViewHolder) holder;
            orderHolder.tvOrderNumber.setText(String.format("#%s", order.getNumber()));
            orderHolder.tvOrderClientName.setText(order.getContactName());
            if (order.getRestaurant() != null)
                orderHolder.tvOrderRestaurantName.setText(order.getRestaurant().getName());
            orderHolder.tvOrderAddress.setText(order.getAddressText());
            orderHolder.tvOrderDeliveryTime.setText(order.getDeliveryAtString());
            orderHolder.tvOrderFinalSum.setText(String.format("%.2f %s", order.getFinalSum(), LocaleCurrency.getCurrencySymbol(order.getCurrency().getCode())));

            if (order.getPaymentSource() == PaymentSource.card) {
                boolean isPaid = order.getPaymentSuccess();
                String paymentStatus = MyApp.get().getResources().getString(isPaid ? R.string.order_paid : R.string.order_not_paid);
                orderHolder.tvOrderPayment.setText(paymentStatus);
                int color = isPaid ? ContextCompat.getColor(MyApp.get().getApplicationContext(), R.color.payment_success)
                        : ContextCompat.getColor(MyApp.get().getApplicationContext(), R.color.payment_not_success);
                orderHolder.tvOrderPayment.setTextColor(color);
                orderHolder.tvOrderPayment.setVisibility(View.VISIBLE);
            } else {
                orderHolder.tvOrderPayment.setVisibility(View.GONE);
            }

            orderHolder.tvOrderStatus.setText(OrderStatus.orderStatusToString(MyApp.get(), order.getStatus()));

            // Both icons are set on every bind, so a reused holder shows only this order's delivery mode.
            if (!order.getDeliveryAsap()) {
                orderHolder.tvOrderDelayedIcon.setVisibility(View.VISIBLE);
                orderHolder.tvOrderAsapIcon.setVisibility(View.GONE);
            } else {
                orderHolder.tvOrderAsapIcon.setVisibility(View.VISIBLE);
                orderHolder.tvOrderDelayedIcon.setVisibility(View.GONE);
            }
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // Only a HeaderViewHolder gets a title here, and it is always the inbox subtitle; the
            // bottom header row is created but not bound.
            int headerTitleId = R.string.subtitle_order_inbox;
            headerHolder.tvTitle.setText(headerTitleId);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int count = mInboxOrders == null ? 0 : mInboxOrders.size();
        // With no inbox orders every row is an order.
        if (count == 0) return TYPE_ORDER;
        else {
            if (position == 0) return TYPE_TOP_HEADER;
            // With 2 inbox orders the bottom header is at position 3, right after the last inbox
            // row.
            if (position == count + 1) return TYPE_BOTTOM_HEADER;
            return TYPE_ORDER;
        }
    }

    @Override
    public int getItemCount() {
        int acceptedCount = mAcceptedOrders == null ? 0 : mAcceptedOrders.size();
        int inboxCount = mInboxOrders == null ? 0 : mInboxOrders.size();

        // The two header rows are counted only while inbox orders exist, e.g. 2 inbox and 3
        // accepted orders give 7 rows.
        if (inboxCount == 0) return acceptedCount;

        return inboxCount + acceptedCount + 2;
    }

    /**
     * Both arguments must be non-null because addAll reads them; the layout may change completely,
     * so every row is refreshed.
     */
    public void setOrders(List<Order> inboxOrders, List<Order> acceptedOrders) {
        mInboxOrders.clear();
        mAcceptedOrders.clear();
        mInboxOrders.addAll(inboxOrders);
        mAcceptedOrders.addAll(acceptedOrders);
        notifyDataSetChanged();
    }

    /**
     * The request runs asynchronously, so the lists are searched when the response arrives, not
     * when update is called.
     */
    public void update(long orderId) {
        RequestBuilder.buildGetOrderTask(mContext,
            orderId,
            response -> {

                // The response is reparsed from its string form and turned into an Order, which
                // OrderManager stores; the adapter then takes the instance the manager returns for
                // that id.
                JsonElement json = new JsonParser().parse(response.toString());
                OrderManager.get().updateOrder(orderId, ApiDeserializer.orderFromJson(json));

                boolean isScrolled = false;
                // Inbox orders are searched first; isScrolled only records that the order was
                // found, so the remaining searches are skipped.
                for (Order order : mInboxOrders) {
                    if (order.getId() == orderId) {
                        Order inner = OrderManager.get().getOrderById(orderId);
                        int pos = mInboxOrders.indexOf(order);
                        if (pos >= 0) {
                            mInboxOrders.set(pos, inner);
                            // The +1 skips the top header, e.g. inbox index 0 is row 1.
                            notifyItemChanged(pos + 1);
                        }
                        isScrolled = true;
                        break;
                    }
                }

                if (isScrolled) return;

                for (Order order : mAcceptedOrders) {
                    if (order.getId() == orderId) {
                        Order inner = OrderManager.get().getOrderById(orderId);
                        int index = mAcceptedOrders.indexOf(order);
                        int pos = mInboxOrders.size() + index;
                        if (pos >= mInboxOrders.size()) {
                            // The accepted entry is swapped for the manager's copy of the order,
                            // keeping the same index.
                            mAcceptedOrders.set(index, inner);
                            // Headers are only shown while there are inbox orders
                            notifyItemChanged(mInboxOrders.isEmpty() ? index : pos + 2);
                        }
                        isScrolled = true;
                        break;
                    }
                }

                if (isScrolled) return;
                // An order found in neither list is treated as new and added at the end of the
                // inbox. +1 accounts for the top header. The first inbox order brings both
                // headers with it, in front of the accepted orders.
                Order orderIn = OrderManager.get().getOrderById(orderId);
                // The order returned by OrderManager for this id is added as the last inbox row.
                mInboxOrders.add(orderIn);
                if (mInboxOrders.size() == 1) {
                    // Rows 0 to 2 become the top header, the new order and the bottom header, and
                    // the accepted rows shift down by 3, e.g. from 0–2 to 3–5.
                    notifyItemRangeInserted(0, 3);
                } else {
                    // The new order is last, so the third inbox order is inserted at row 3.
                    notifyItemInserted(mInboxOrders.indexOf(orderIn) + 1);
                }
            },
            error -> {
                // On error the failure is only logged and the rows are left unchanged.
                Timber.d("refreshOrder error %s", error.networkResponse);
                error.printStackTrace();
            }).execute();
    }
}
