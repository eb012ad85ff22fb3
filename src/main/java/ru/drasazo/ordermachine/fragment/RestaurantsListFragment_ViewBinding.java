/*
 * Assigns RestaurantsListFragment's recycler view and swipe layout from the inflated layout by id.
 * It fails with the field name if either one is missing or of another type, and unbind clears both
 * fields and may run only once.
 */
package ru.drasazo.ordermachine.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

public class RestaurantsListFragment_ViewBinding implements Unbinder {

    private RestaurantsListFragment target;


    public RestaurantsListFragment_ViewBinding(RestaurantsListFragment target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.fragment_restaurants_list_recyclerView, "field 'recyclerView'", RecyclerView.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.fragment_restaurants_list_swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    }

    @Override
    public void unbind() {
        RestaurantsListFragment target = this.target;
        // A null target means unbind already ran, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.swipeRefreshLayout = null;

    }
}
