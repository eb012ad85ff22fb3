/*
 * Shows the dishes of one category in a grid whose column count follows the view's width, with
 * pull-to-refresh and an availability popup for each dish. The category comes from newInstance, or
 * from the JSON in the arguments when the fragment is recreated. On resume, dishes cached in
 * RestaurantStore under the category id are shown; otherwise they are fetched, sorted and stored.
 * The adapter is filled only by re-reading the store. The column count is recomputed after the
 * first layout and after each configuration change, once the view has a real width.
 */
package ru.drasazo.ordermachine.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.widget.PopupWindowCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.List;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.adapter.MenuDishesAdapter;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.model.Dish;
import ru.drasazo.ordermachine.model.DishCategory;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;
import ru.drasazo.ordermachine.util.ViewUtils;
import ru.drasazo.ordermachine.view.Popups.DishAvailabilityPopupWindow;

import timber.log.Timber;

public class DishesFragment extends Fragment
        implements MenuDishesAdapter.OnStopClickListener {

    /**
     * Key of the category's Gson JSON in the fragment arguments.
     */
    private static final String ARG_CATEGORY = "category";

    /**
     * Its id is the key for both the dish cache and the dishes request.
     */
    private DishCategory category;
    private MenuDishesAdapter adapter;

    @BindView(R.id.fragment_dishes_recyclerView) public RecyclerView recyclerView;
    @BindView(R.id.fragment_dishes_swipeRefreshLayout) public SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Use this factory: only it sets category, which setupDishes and requestDishes read. The
     * category also goes into the arguments, for the copy the system recreates.
     */
    public static DishesFragment newInstance(DishCategory category) {
        DishesFragment fragment = new DishesFragment();
        fragment.category = category;
        Bundle arguments = new Bundle();
        arguments.putString(ARG_CATEGORY, new Gson().toJson(category));
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (category == null) {
            // Reached when the fragment was built without newInstance, for example by system
            // recreation; the category is rebuilt from the JSON saved in the arguments.
            category = new Gson().fromJson(getArguments().getString(ARG_CATEGORY), DishCategory.class);
        }

        View view = inflater.inflate(R.layout.fragment_dishes, container, false);
        ButterKnife.bind(this, view);

        setupRecyclerView();
        // The view's width is zero before its first layout, so the column count waits for it; the
        // listener removes itself and runs once.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateRecyclerViewLayout();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupDishes();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation changes the width, so the same one-shot listener recomputes the columns after
        // the next layout.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateRecyclerViewLayout();
            }
        });
    }


    private void setupRecyclerView() {
        // A swipe always fetches from the network, even when the category's dishes are cached.
        swipeRefreshLayout.setOnRefreshListener(this::requestDishes);

        adapter = new MenuDishesAdapter(getContext());
        adapter.setOnStopClickListener(this);

        // Starts with one column; updateRecyclerViewLayout sets the real count later.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void updateRecyclerViewLayout() {
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(spanCount(recyclerView));
        layoutManager.requestLayout();

        // Queues reloadItems to run after this layout callback returns, so the adapter is refilled
        // once the new span count is in place.
        new Handler().post(this::reloadItems);
    }

    private void setupDishes() {
        if (RestaurantStore.get().isDishesCached(category.getId())) {
            reloadItems();
        } else {
            requestDishes();
        }
    }

    private void reloadItems() {
        List<Dish> list = RestaurantStore.get().getDishes(category.getId());
        adapter.setData(list);
    }

    private void requestDishes() {
        if (category == null) {
            // Reports a load error instead of sending a request without a category id.
            Timber.d("[DishesFragment] category is null");
            showLoadingError();
            return;
        }

        setRefreshing(true);

        RequestBuilder.buildGetDishes(getActivity(), category.getId(), response -> {
            List<Dish> dishes = ApiDeserializer.dishesFromJson(new JsonParser().parse(response.toString()));
            // sort by order field
            Collections.sort(dishes, Dish.SORT_BY_ORDER);
            // save data in cache
            RestaurantStore.get().setDishes(dishes, category.getId());
            // update views
            reloadItems();

            setRefreshing(false);
        }, error -> {
            Timber.d("requestDishes error");
            error.printStackTrace();

            // On failure the list keeps its current contents; only a toast and the stopped spinner
            // show the error.
            showLoadingError();
            setRefreshing(false);
        }).execute();
    }

    private void setRefreshing(boolean state) {
        swipeRefreshLayout.setRefreshing(state);
    }

    private void showLoadingError() {
        // Skipped when the fragment is detached, because getResources needs an attached context.
        if (this.isAdded()) {
            Toast.makeText(
                    MyApp.get(),
                    getResources().getString(R.string.network_request_fail),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onStopClick(Dish dish, int position, View v) {

        DishAvailabilityPopupWindow popup = new DishAvailabilityPopupWindow(getContext(), dish);
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Closing the popup re-reads the store, so any change made through the popup shows in the
        // list.
        popup.setOnDismissListener(this::reloadItems);

        // show popup window depending on screen size
        boolean isTablet = ViewUtils.isLargeScreen(getContext());

        if (isTablet) {
            // On large screens the popup drops down from the tapped view, aligned to its start and
            // top; otherwise it is centered over the fragment's root view.
            PopupWindowCompat.showAsDropDown(popup, v, 0, 0, Gravity.START | Gravity.TOP);
        } else {
            popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        }
    }

    private int spanCount(View view) {
        final int MIN_COLUMN_WIDTH = 180;
        final int MIN_COLUMN_COUNT = 1;

        // All widths here are in dp.
        int viewWidth = (int)ViewUtils.pxToDp(view.getWidth(), getContext());

        int spanCount = MIN_COLUMN_COUNT;
        int width = viewWidth;

        width -= 16; // subtract horizontal padding
        // Example: 800 dp gives 800 - 16 = 784, and 784 / 196 = 4 columns; 100 dp gives 84 / 196 =
        // 0, raised to the minimum of one.
        spanCount = Math.max(spanCount, width / (MIN_COLUMN_WIDTH + 16)); // each column has padding 8+8
        return spanCount;
    }

    private int itemSpaces(View view, int spanCount) {
        final int MIN_COLUMN_WIDTH = 180;

        float viewWidth = ViewUtils.pxToDp(view.getWidth(), getContext());
        // Gap in dp when spanCount columns of 180 dp share the width with spanCount + 1 gaps; for
        // example, 800 dp and 4 columns give (800 - 720) / 5 = 16.
        return (int) (viewWidth - MIN_COLUMN_WIDTH * spanCount) / (spanCount + 1);
    }

    public static String getFragmentTag() {
        return "DishesFragment";
    }
}
