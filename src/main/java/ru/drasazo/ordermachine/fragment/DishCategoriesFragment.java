/*
 * Shows the menu's dish categories in a vertical list with pull-to-refresh, and passes a tapped
 * category to a SelectionListener. On each resume it shows categories already held in
 * RestaurantStore. Otherwise it runs a chain of two requests: restaurants first, then the
 * categories for the first restaurant's organization id. Both responses are written to the store,
 * and the list is filled only by re-reading the store, so cached and fresh data take the same
 * path. The isRefreshing flag, changed only through setRefreshing, stops a resume from starting a
 * second chain while one is running.
 */
package ru.drasazo.ordermachine.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.adapter.MenuCategoryAdapter;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.model.DishCategory;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

import timber.log.Timber;

public class DishCategoriesFragment extends Fragment {

    private MenuCategoryAdapter adapter;
    /**
     * True from the start of refreshCategories until its request chain ends, whether it succeeds
     * or fails; only setupCategories checks it.
     */
    private boolean isRefreshing = false;
    /**
     * May be null; a tapped category is then ignored.
     */
    private SelectionListener selectionListener;

    @BindView(R.id.fragment_dish_categories_recyclerView) public RecyclerView recyclerView;
    @BindView(R.id.fragment_dish_categories_swipeRefreshLayout) public SwipeRefreshLayout swipeRefreshLayout;

    public DishCategoriesFragment() { }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dish_categories, container, false);
        ButterKnife.bind(this, view);

        setupRecyclerView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the fragment re-reads the store or starts a
        // load.
        setupCategories();
    }


    private void setupRecyclerView() {
        // A swipe calls refreshCategories directly, so it always goes to the network, even when
        // categories are cached, and it skips the isRefreshing check.
        swipeRefreshLayout.setOnRefreshListener(this::refreshCategories);

        adapter = new MenuCategoryAdapter(getContext());
        adapter.setItemClickListener((category, pos) -> {
            if (selectionListener != null) selectionListener.onCategorySelected(category);
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void setupCategories() {
        if (isRefreshing) return;

        RestaurantStore restaurantStore = RestaurantStore.get();

        if (restaurantStore.isCategoriesCached()) {
            reloadItems();
        } else {
            refreshCategories();
        }
    }

    private void refreshCategories() {
        setRefreshing(true);

        requestRestaurants((success, restaurants) -> {

            if (success) {
                // A null or empty list gives orgId -1, and that value is still passed on to
                // requestCategories.
                long orgId = restaurants != null && restaurants.size() > 0
                        ? restaurants.get(0).getOrganizationId()
                        : -1;
                // The success value is not used: requestCategories has already refilled the list
                // on success, so both outcomes only need the spinner and flag cleared.
                requestCategories(orgId, success2 -> setRefreshing(false));
            } else {
                // A failed restaurants request ends the chain here, and the categories request is
                // never sent.
                setRefreshing(false);
            }
        });
    }

    private void reloadItems() {
        // Reads from the store, not from a response, so it shows whatever setDishCategories last
        // saved.
        ArrayList<DishCategory> categories = RestaurantStore.get().getDishCategories();
        adapter.setData(categories);
    }

    private void setRefreshing(boolean state) {
        // Flag and spinner are always set together, so the guard in setupCategories matches what
        // the user sees.
        isRefreshing = state;
        swipeRefreshLayout.setRefreshing(state);
    }


    /**
     * Callback invoked when the request has finished or failed.
     */
    private interface OnRestaurantsRequestResult {
        void run(boolean success, List<Restaurant> restaurants);
    }

    /**
     * Load data from server.
     * @param onDataLoaded result callback
     */
    private void requestRestaurants(final OnRestaurantsRequestResult onDataLoaded) {
        // execute request
        RequestBuilder.buildGetRestaurants(getActivity(), response -> {
            List<Restaurant> restaurants = ApiDeserializer
                    .restaurantsFromJson(new JsonParser().parse(response.toString()));

            // The restaurants are saved before the callback runs, so the store is up to date when
            // the categories request starts.
            RestaurantStore.get().setRestaurants(restaurants);

            onDataLoaded.run(true, restaurants);
        }, error -> {
            Timber.d("requestRestaurants error");
            error.printStackTrace();

            // A fragment's getResources needs an attached context and throws otherwise, so the
            // toast is skipped once the fragment is detached.
            if (this.isAdded()) {
                Toast.makeText(
                        MyApp.get(),
                        getResources().getString(R.string.network_request_fail),
                        Toast.LENGTH_SHORT)
                        .show();
            }

            // The callback also runs on failure, with a null list, so the caller can always clear
            // the refreshing state.
            onDataLoaded.run(false, null);
        }).execute();
    }


    /**
     * Callback invoked when the request has finished or failed.
     */
    private interface OnCategoriesRequestResult {
        void run(boolean success);
    }

    /**
     * Load data from server.
     * @param orgId organization id from Restaurant object
     * @param onDataLoaded result callback
     */
    private void requestCategories(long orgId, final OnCategoriesRequestResult onDataLoaded) {
        // execute request
        RequestBuilder.buildGetDishCategories(getActivity(), orgId, response -> {
            List<DishCategory> categories = ApiDeserializer
                    .dishCategoriesFromJson(new JsonParser().parse(response.toString()));
            // sort by order field
            Collections.sort(categories, DishCategory.SORT_BY_ORDER);
            // save data in store
            RestaurantStore.get().setDishCategories(categories);
            // update views
            reloadItems();

            onDataLoaded.run(true);
        }, error -> {
            Timber.d("updateCategories error");
            error.printStackTrace();

            if (this.isAdded()) {
                Toast.makeText(
                        MyApp.get(),
                        getResources().getString(R.string.network_request_fail),
                        Toast.LENGTH_SHORT)
                        .show();
            }

            onDataLoaded.run(false);
        }).execute();
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public static String getFragmentTag() {
        return "DishCategoriesFragment";
    }


    /**
     * Implemented by the host, which receives the category object bound to the tapped row.
     */
    public interface SelectionListener {
        void onCategorySelected(DishCategory category);
    }
}
