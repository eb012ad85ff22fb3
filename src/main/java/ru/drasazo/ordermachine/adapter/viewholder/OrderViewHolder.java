/*
 * Caches the views of one order row and turns a tap on the row into a call carrying the row's
 * adapter position. The constructor finds every view once by id, so binding a recycled row only
 * sets values on these fields. The code that creates the holder supplies the listener and maps the
 * position back to its own item.
 */
package ru.drasazo.ordermachine.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.drasazo.ordermachine.R;

/**
 * Holds the views of an order row. A tap hands the row's adapter position to the listener.
 */
public class OrderViewHolder extends RecyclerView.ViewHolder {
    public final TextView tvOrderNumber;
    public final TextView tvOrderClientName;
    public final TextView tvOrderRestaurantName;
    public final TextView tvOrderAddress;
    public final TextView tvOrderDeliveryTime;
    public final TextView tvOrderFinalSum;
    public final TextView tvOrderPayment;
    public final TextView tvOrderStatus;
    /**
     * Both icons are ImageViews, despite the tv prefix of their names.
     */
    public final ImageView tvOrderAsapIcon;
    public final ImageView tvOrderDelayedIcon;

    public interface OnOrderClickListener {
        void onOrderClick(int position);
    }

    public OrderViewHolder(View view, OnOrderClickListener listener) {
        super(view);

        tvOrderNumber = view.findViewById(R.id.order_item_number);
        tvOrderClientName = view.findViewById(R.id.order_item_client_name);
        tvOrderRestaurantName = view.findViewById(R.id.order_item_restaurant_name);
        tvOrderAddress = view.findViewById(R.id.order_item_address);
        tvOrderDeliveryTime = view.findViewById(R.id.order_item_delivery_time);
        tvOrderFinalSum = view.findViewById(R.id.order_item_final_sum);
        tvOrderPayment = view.findViewById(R.id.order_item_payment);
        tvOrderStatus = view.findViewById(R.id.order_item_status);
        tvOrderAsapIcon = view.findViewById(R.id.order_item_asap_icon);
        tvOrderDelayedIcon = view.findViewById(R.id.order_item_delayed_icon);

        // The position is read at tap time, not at construction, because a recycled holder shows
        // different rows over its life. RecyclerView gives NO_POSITION (-1) when the row's data
        // changed and layout has not caught up yet, so the listener has to check for -1. The
        // listener itself is only used on a tap.
        view.setOnClickListener(v -> listener.onOrderClick(getAdapterPosition()));
    }
}
