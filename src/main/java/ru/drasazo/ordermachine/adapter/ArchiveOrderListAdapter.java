/*
 * Shows archived orders in a RecyclerView grouped into titled sections. Each addSection call
 * appends a null placeholder at the current end of mData, records the section title in mHeader
 * under that same index, then appends the section's orders. getItemViewType treats any index found
 * in mHeader as a header row and every other index as an order, so the placeholder positions and
 * the header keys must stay in step. Order rows are filled from Order fields, and a tap on one
 * reports the order id through the fragment callbacks; clearData empties both structures together.
 */
package ru.drasazo.ordermachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.adapter.viewholder.BottomHeaderViewHolder;
import ru.drasazo.ordermachine.adapter.viewholder.HeaderViewHolder;
import ru.drasazo.ordermachine.adapter.viewholder.OrderViewHolder;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.PaymentSource;
import ru.drasazo.ordermachine.fragment.OrderListFragment;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.util.LocaleCurrency;

@SuppressWarnings("unused")
public class ArchiveOrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids switched on in onCreateViewHolder; getItemViewType picks between them by
     * position.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ORDER = 1;
    public static final int TYPE_BOTTOM_HEADER = 2;

    private Context mContext;
    /**
     * Flat row list: a null at each header position and an Order at every other position.
     */
    private ArrayList<Order> mData;
    private OrderListFragment.OrderListFragmentCallbacks mCallbacks;

    // Section titles keyed by their position in mData (which holds a null placeholder there)
    private Hashtable<Integer, CharSequence> mHeader;

    public ArchiveOrderListAdapter(Context context, OrderListFragment.OrderListFragmentCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        mData = new ArrayList<>();
        mHeader = new Hashtable<>();
    }

    /**
     * Adding a section "A" with 3 orders to an empty adapter puts the header at 0 and the orders
     * at 1 to 3, so the next section's header lands at 4.
     */
    public void addSection(CharSequence title, List<Order> orders) {
        // An empty section is skipped entirely, so no header is shown without rows under it.
        if (orders.size() == 0) return;
        // The key is taken before anything is added, so it equals the index the null placeholder
        // gets on the next line.
        mHeader.put(mData.size(), title);

        mData.add(null);
        mData.addAll(orders);
        notifyDataSetChanged();
    }

    /**
     * Both structures are cleared together; header keys left behind would mark later order rows as
     * headers.
     */
    public void clearData() {
        mData.clear();
        mHeader.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case TYPE_HEADER: {
                LayoutInflater li = LayoutInflater.from(parent.getContext());
                View header = li.inflate(R.layout.top_header, parent, false);
                return new HeaderViewHolder(header);
            }
            case TYPE_ORDER: {
                LayoutInflater li = LayoutInflater.from(parent.getContext());
                View order = li.inflate(R.layout.order_list_item, parent, false);
                // The listener gets an adapter position and reads the order at that index in
                // mData; order rows never sit at a header key, so the element there is an Order,
                // not the null placeholder.
                return new OrderViewHolder(order, position -> mCallbacks.onOrderSelected(mData.get(position).getId()));
            }
            case TYPE_BOTTOM_HEADER: {
                LayoutInflater li = LayoutInflater.from(parent.getContext());
                View foot = li.inflate(R.layout.bottom_header, parent, false);
                return new BottomHeaderViewHolder(foot);
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Binding is chosen by holder class; a HeaderViewHolder gets its title, and other holders
        // are not filled here.
        if (holder instanceof OrderViewHolder) {
            Order order = mData.get(position);
            OrderViewHolder orderHolder = (OrderViewHolder) holder;
            orderHolder.tvOrderNumber.setText(String.format("#%s", order.getNumber()));
            orderHolder.tvOrderClientName.setText(order.getContactName());
            // The restaurant name is set only when the order has a restaurant.
            if (order.getRestaurant() != null)
                orderHolder.tvOrderRestaurantName.setText(order.getRestaurant().getName());
            orderHolder.tvOrderAddress.setText(order.getAddressText());
            orderHolder.tvOrderDeliveryTime.setText(order.getDeliveryAtString());
            // The sum is printed with two decimals in the default locale, e.g. 1250.5 becomes
            // "1250.50" followed by the symbol LocaleCurrency returns for the order's currency
            // code.
            orderHolder.tvOrderFinalSum.setText(String.format("%.2f %s", order.getFinalSum(), LocaleCurrency.getCurrencySymbol(order.getCurrency().getCode())));

            // A paid or not-paid label, coloured to match, is shown only for card payments; for
            // any other source the view is GONE, so it takes no space in the row.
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

            // Both icons are set on every bind, so a reused holder shows only this order's
            // delivery mode.
            if (order.getDeliveryAsap()) {
                orderHolder.tvOrderAsapIcon.setVisibility(View.VISIBLE);
                orderHolder.tvOrderDelayedIcon.setVisibility(View.GONE);
            } else {
                orderHolder.tvOrderDelayedIcon.setVisibility(View.VISIBLE);
                orderHolder.tvOrderAsapIcon.setVisibility(View.GONE);
            }

        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // The title is looked up with the same position key that addSection stored.
            headerHolder.tvTitle.setText(mHeader.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeader.containsKey(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ORDER;
    }

    @Override
    public int getItemCount() {
        // The count includes the header placeholders, one per non-empty section.
        return mData == null ? 0 : mData.size();
    }
}
