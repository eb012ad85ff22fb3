/*
 * Shows whether one restaurant has a dish, as a row with two toggle icons, stop and call, and
 * keeps the current Availability.Status in the holder itself. bindWith copies the status from the
 * bound pair and makes the holder the click handler for both icons. Each click moves the status
 * through switchStop or switchCall. It then repaints both icons from the new status and reports it
 * to the listener passed in the last bind.
 */
package ru.drasazo.ordermachine.adapter.viewholder;

import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.model.Availability;
import ru.drasazo.ordermachine.model.Restaurant;

public class DishAvailabilityViewHoder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final TextView tvRestaurant;
    public final ImageView ivStop;
    public final ImageView ivCall;

    private OnAvailabilityChangeListener onAvailabilityChangeListener;
    /**
     * The bound row's working status; the switches handle NOT_AVAILABLE, AVAILABLE and CALL, and
     * because it is a single value at most one icon is lit.
     */
    private Availability.Status status;

    public DishAvailabilityViewHoder(View view) {
        super(view);

        tvRestaurant = view.findViewById(R.id.item_dish_availability_restaurant);
        ivStop = view.findViewById(R.id.item_dish_availability_stop);
        ivCall = view.findViewById(R.id.item_dish_availability_phone);
    }

    public void bindWith(Pair<Restaurant, Availability> restaurantAvailability,
                         OnAvailabilityChangeListener onAvailabilityChangeListener) {
        status = restaurantAvailability.second.getStatus();
        this.onAvailabilityChangeListener = onAvailabilityChangeListener;

        tvRestaurant.setText(restaurantAvailability.first.getName());
        updateStatusControls();
        ivStop.setOnClickListener(this);
        ivCall.setOnClickListener(this);
    }

    /**
     * Both icons are repainted from status on every call, so a recycled row never keeps the
     * previous row's highlights.
     */
    private void updateStatusControls() {
        ivStop.setImageResource(status == Availability.Status.NOT_AVAILABLE
                ? R.drawable.ic_stop_dish : R.drawable.ic_stop_dish_disabled);
        ivCall.setImageResource(status == Availability.Status.CALL
                ? R.drawable.ic_phone : R.drawable.ic_phone_disabled);
    }


    @Override
    public void onClick(View v) {
        if (v == ivStop) {
            switchStop();
        } else if (v == ivCall) {
            switchCall();
        }
    }

    /**
     * Stop turns off from NOT_AVAILABLE back to AVAILABLE; from CALL or AVAILABLE it goes to
     * NOT_AVAILABLE, so pressing stop while call is lit clears call.
     */
    public void switchStop() {
        switch (status) {
            case NOT_AVAILABLE: {
                status = Availability.Status.AVAILABLE;
                break;
            }
            case CALL:
            case AVAILABLE: {
                status = Availability.Status.NOT_AVAILABLE;
                break;
            }
        }
        updateStatusControls();
        notifyOnStatusChanged();
    }

    /**
     * Mirror of switchStop: CALL returns to AVAILABLE and anything else becomes CALL, which also
     * clears a lit stop icon.
     */
    public void switchCall() {
        switch (status) {
            case NOT_AVAILABLE:
            case AVAILABLE: {
                status = Availability.Status.CALL;
                break;
            }
            case CALL: {
                status = Availability.Status.AVAILABLE;
                break;
            }
        }
        updateStatusControls();
        notifyOnStatusChanged();
    }

    private void notifyOnStatusChanged() {
        if (onAvailabilityChangeListener != null)
            onAvailabilityChangeListener.onAvailabilityChanged(status);
    }

    public interface OnAvailabilityChangeListener {
        void onAvailabilityChanged(Availability.Status status);
    }
}
