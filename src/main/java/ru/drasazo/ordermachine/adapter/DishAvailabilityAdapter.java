/*
 * Lists one dish's availability across restaurants, one row per pair of Restaurant and
 * Availability. onBindViewHolder hands each pair to the view holder along with a callback. When
 * the holder reports a new status, the adapter forwards the old Availability, the new status and
 * the row position to the registered listener, if there is one. setData replaces the whole list
 * and redraws every row.
 */
package ru.drasazo.ordermachine.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.adapter.viewholder.DishAvailabilityViewHoder;
import ru.drasazo.ordermachine.model.Availability;
import ru.drasazo.ordermachine.model.Restaurant;

public class DishAvailabilityAdapter extends RecyclerView.Adapter<DishAvailabilityViewHoder> {
    public interface OnItemAvailabilityChangeListener {
        /**
         * The listener gets the Availability as it was before the change; the adapter does not
         * change its own items, so the caller must call setData to show the new state.
         */
        void onItemAvailabilityChange(@NonNull Availability oldAvailability, Availability.Status newStatus, int position);
    }

    private OnItemAvailabilityChangeListener itemAvailabilityChangeListener;
    private final ArrayList<Pair<Restaurant, Availability>> items = new ArrayList<>();
    private Context context;

    public DishAvailabilityAdapter(Context context) {
        this.context = context;
    }

    @Override
    public DishAvailabilityViewHoder onCreateViewHolder(ViewGroup parent, int viewType) {
        View promoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dish_availability, parent, false);
        return new DishAvailabilityViewHoder(promoView);
    }

    @Override
    public void onBindViewHolder(DishAvailabilityViewHoder holder, int position) {
        Pair<Restaurant, Availability> item = items.get(position);
        // The position is the one captured at bind time, and the listener is read when the status
        // changes, so it can be set after binding.
        holder.bindWith(item, newStatus -> {
            if (itemAvailabilityChangeListener != null)
                itemAvailabilityChangeListener.onItemAvailabilityChange(item.second, newStatus, position);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null collection leaves the list empty.
     */
    public void setData(Collection<Pair<Restaurant, Availability>> collection) {
        items.clear();
        if (collection != null)
            items.addAll(collection);
        notifyDataSetChanged();
    }

    public void setItemAvailabilityChangeListener(OnItemAvailabilityChangeListener listener) {
        itemAvailabilityChangeListener = listener;
    }
}
