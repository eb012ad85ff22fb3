/*
 * Keeps an in-memory cache of dish categories, of dishes grouped by category id and of
 * restaurants, all held by one lazily created shared instance. Setters replace a whole list or add
 * or replace a single item. Getters hand out the stored lists themselves, and the cached checks
 * report whether a non-empty list is already held.
 */
package ru.drasazo.ordermachine.data;

import android.content.Context;
import android.util.LongSparseArray;
import android.util.Pair;

import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.drasazo.ordermachine.model.Dish;
import ru.drasazo.ordermachine.model.DishCategory;
import ru.drasazo.ordermachine.model.Restaurant;

public class RestaurantStore {

    private final ArrayList<DishCategory> dishCategories = new ArrayList<>();
    /**
     * Maps a category id to its dish list; a key can map to an empty list after setDishes is given
     * null or an empty collection.
     */
    private final LongSparseArray<ArrayList<Dish>> dishes = new LongSparseArray<>();
    private final ArrayList<Restaurant> restaurants = new ArrayList<>();

    /**
     * volatile makes the fully built instance visible to threads that read it without taking the
     * lock.
     */
    private static volatile RestaurantStore instance;

    public static RestaurantStore get() {
        // Reading the volatile field once into a local keeps the fast path to a single volatile
        // read.
        RestaurantStore localInstance = instance;
        if (localInstance == null) {
            synchronized (RestaurantStore.class) {
                // Read again inside the lock, since another thread may have created the instance
                // between the first check and acquiring the lock.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new RestaurantStore();
                }
            }
        }
        return localInstance;
    }


    public void clear() {
        dishCategories.clear();
        dishes.clear();
    }


    public ArrayList<DishCategory> getDishCategories() {
        // The live list is returned, and setDishCategories clears and refills this same object, so
        // a reference taken earlier shows the new content.
        return dishCategories;
    }

    public void setDishCategories(Collection<DishCategory> newDishCategories) {
        this.dishCategories.clear();
        this.dishCategories.addAll(newDishCategories);
    }

    /**
     * Extract dishes of selected category id
     */
    public List<Dish> getDishes(Long categoryId) {
        // The empty default is not stored, so adding to it leaves the store unchanged.
        return dishes.get(categoryId, new ArrayList<>(0));
    }

    /**
     * Fills dishes to store
     */
    public void setDishes(Collection<Dish> dishes, long categoryId) {
        // Copying detaches the stored list from the caller's collection; null becomes an empty
        // list, which isDishesCached then reports as not cached.
        ArrayList<Dish> newDishList = dishes == null ? new ArrayList<>(0) : new ArrayList<>(dishes);
        this.dishes.put(categoryId, newDishList);
    }

    /**
     * Add dish to store or replace the stored one
     */
    public void setDish(Dish dish) {
        // For a new category this default list is not in the map yet, and it is stored below. A
        // stored list is edited in place, so the lists getDishes gave out see the change.
        ArrayList<Dish> dishList = dishes.get(
                dish.getCategoryId(),
                new ArrayList<>(0));

        // indexOf matches through Dish.equals, so what counts as the same dish depends on that
        // method.
        int index = dishList.indexOf(dish);
        if (index >= 0) {
            dishList.set(index, dish);
        } else {
            dishList.add(dish);
        }

        // Needed only for a new category; for an existing one the same list object is put back.
        dishes.put(dish.getCategoryId(), dishList);
    }

    public boolean isCategoriesCached() {
        return dishCategories.size() > 0;
    }

    public boolean isDishesCached(long categoryId) {
        // An empty stored list counts as not cached, the same as no entry at all.
        return dishes.get(categoryId) != null &&
                dishes.get(categoryId).size() > 0;
    }

    public void setRestaurants(Collection<Restaurant> restaurants) {
        this.restaurants.clear();
        this.restaurants.addAll(restaurants);
    }

    public void setRestaurant(Restaurant restaurant) {
        int index = -1;
        for (int i = 0; i < restaurants.size(); i++) {
            // Matches by id with equals, and the first match is replaced in place so the
            // restaurant keeps its position.
            if (restaurants.get(i).getId().equals(restaurant.getId())) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            restaurants.set(index, restaurant);
        } else {
            restaurants.add(restaurant);
        }
    }

    public ArrayList<Restaurant> getRestaurants() {
        return restaurants;
    }

    public List<Restaurant> getRestaurantsForOrganization(long organizationId) {
        // Builds a new list, so changes to it do not reach the store.
        return Stream.of(restaurants).filter(r -> r.getOrganizationId().equals(organizationId)).toList();
    }

    public Restaurant getRestaurant(long restaurantId) {
        for (Restaurant r : restaurants) {
            if (r.getId() == restaurantId) {
                return r;
            }
        }
        return null;
    }

    public Pair<Integer, Integer> numberOfRunningAndTotalRestaurants(Context context) {
        UserManager accountManager = UserManager.get();
        accountManager.getCurrentUser(context);
        // Counts over every stored restaurant; with 3 stored and 2 running the result is (2, 3).
        List<Restaurant> restaurants = RestaurantStore.get().getRestaurants();

        int total = restaurants.size();
        int running = 0;

        for (Restaurant restaurant : restaurants) {
            if (restaurant.isRunning()) {
                running++;
            }
        }
        return new Pair<>(running, total);
    }
}
