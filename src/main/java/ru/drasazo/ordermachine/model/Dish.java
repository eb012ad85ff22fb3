package ru.drasazo.ordermachine.model;

import java.util.Comparator;
import java.util.List;

/**
 * A dish of a menu category, with its availability per restaurant. Two dishes are equal when
 * their ids are, so RestaurantStore.setDish replaces the stored copy of a dish.
 */
public class Dish {
    /**
     * Menu order: by the "order" field the API gives.
     */
    public static final Comparator<Dish> SORT_BY_ORDER = (a, b) -> Integer.compare(a.order, b.order);

    private long id;
    private long draftCategoryId;
    private String name;
    private int order;
    private Photo photo;
    private List<Availability> availability;

    public long getId() {
        return id;
    }

    public long getCategoryId() {
        return draftCategoryId;
    }

    public String getName() {
        return name;
    }

    public Photo getPhoto() {
        return photo;
    }

    public List<Availability> getAvailability() {
        return availability;
    }

    /**
     * True when every restaurant has the dish available.
     */
    public boolean isAvailable() {
        for (Availability a : getAvailability()) {
            if (!a.isAvailable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((Dish) o).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
