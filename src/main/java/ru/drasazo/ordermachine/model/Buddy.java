package ru.drasazo.ordermachine.model;

import java.util.List;

/**
 * One person's part of an order, with the items ApiDeserializer groups under it.
 */
public class Buddy {
    private Long id;
    private List<Item> items;

    public Long getId() {
        return id;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }
}
