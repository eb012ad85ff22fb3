package ru.drasazo.ordermachine.model;

/**
 * One line of an order, belonging to the buddy whose id is buddyId.
 */
public class Item {
    private Long buddyId;
    private String name;
    private Integer amount;
    private Double itemPrice;

    public Long getBuddyId() {
        return buddyId;
    }

    public String getName() {
        return name;
    }

    public Integer getAmount() {
        return amount;
    }

    public Double getItemPrice() {
        return itemPrice;
    }
}
