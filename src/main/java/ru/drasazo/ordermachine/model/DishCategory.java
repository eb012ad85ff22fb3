package ru.drasazo.ordermachine.model;

import java.util.Comparator;

/**
 * A category of an organization's menu.
 */
public class DishCategory {
    /**
     * Menu order: by the "order" field the API gives.
     */
    public static final Comparator<DishCategory> SORT_BY_ORDER = (a, b) -> Integer.compare(a.order, b.order);

    private long id;
    private String name;
    private int order;
    private Photo photo;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Photo getPhoto() {
        return photo;
    }
}
