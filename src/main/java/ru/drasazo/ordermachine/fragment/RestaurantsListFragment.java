/*
 * Shows the restaurant list in a vertical RecyclerView and passes a tapped restaurant to the
 * optional SelectionListener. On each resume and each reloadRestaurants call, it shows the list
 * from RestaurantStore if the store reports isCategoriesCached, and fetches it otherwise; a swipe
 * always fetches. A fetch replaces the store's list, and the adapter then reloads from the store.
 * While a fetch runs, isRefreshing makes the resume and reload paths do nothing until the reply
 * arrives.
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

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.adapter.RestaurantsListAdapter;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

import timber.log.Timber;

public class RestaurantsListFragment extends Fragment {

    @BindView(R.id.fragment_restaurants_list_recyclerView) public RecyclerView recyclerView;
    @BindView(R.id.fragment_restaurants_list_swipeRefreshLayout)
    public SwipeRefreshLayout swipeRefreshLayout;

    private RestaurantsListAdapter adapter;

    private SelectionListener selectionListener;

    private boolean isRefreshing = false;

    public static RestaurantsListFragment newInstance() {
        return new RestaurantsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurants_list, container, false);
        ButterKnife.bind(this, view);
        setupRecyclerView();

        return view;
    }

    /**
     * Runs on every return to the screen, so store changes made while the fragment was paused show
     * up when it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupRestaurants();
    }

    private void setupRecyclerView() {
        swipeRefreshLayout.setOnRefreshListener(() -> refreshRestaurants());

        adapter = new RestaurantsListAdapter(getContext());
        adapter.setItemClickListener((item, position) -> {
            // Taps are ignored until a listener is set.
            if (selectionListener != null) {

                selectionListener.onRestaurantSelected(item);
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
    }

    private void setupRestaurants() {
        // A swipe during a fetch calls refreshRestaurants directly and is not stopped by this
        // check.
        if (isRefreshing) return;

        if (RestaurantStore.get().isCategoriesCached()) {
            reloadItems();
        } else {
            refreshRestaurants();
        }
    }

    private void reloadItems() {
        UserManager.get().getCurrentUser(getActivity());
        ArrayList<Restaurant> restaurants = RestaurantStore.get().getRestaurants();
        adapter.setData(restaurants);
    }

    private void refreshRestaurants() {
        // The current user must exist here, since its account type is read without a check.
        User user = UserManager.get().getCurrentUser(getContext());

        // Courier accounts never request the list; the spinner a swipe started is turned off and
        // the shown items stay as they are.
        if (user.getAccountType() == UserType.courier) {
            setRefreshing(false);
            return;
        }

        setRefreshing(true);
        RequestBuilder.buildGetRestaurants(
            getActivity(),
            response -> {

                JsonParser parser = new JsonParser();
                JsonElement json = parser.parse(response.toString());
                List<Restaurant> restaurants = ApiDeserializer.restaurantsFromJson(json);
                // The store's whole list is replaced, and the adapter then reads it back from the
                // store.
                RestaurantStore.get().setRestaurants(restaurants);

                reloadItems();
                setRefreshing(false);
            },
            error -> {
                Timber.d("requestRestaurants error");
                error.printStackTrace();
                // getResources needs the fragment to be attached, so an error that arrives after
                // removal skips the toast.
                if (isAdded()) {
                    Toast.makeText(MyApp.get(), getResources().getString(R.string.network_update_restaurants_fail), Toast.LENGTH_SHORT).show();
                }
                setRefreshing(false);
            }
        ).execute();
    }

    private void setRefreshing(boolean refreshing) {
        isRefreshing = refreshing;

        // The flag changes at once, while the spinner change is posted to the view's queue and
        // runs after any pending layout work.
        swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(refreshing));
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Takes the same path as onResume, including the isRefreshing guard.
     */
    public void reloadRestaurants() {
        setupRestaurants();
    }

    public interface SelectionListener {
        void onRestaurantSelected(Restaurant item);
    }

    public static String getFragmentTag() {
        return "RestaurantsListFragment";
    }
}
