package ru.drasazo.ordermachine.events;

/**
 * EventBus event posted by FcmJobService for a push about one order.
 */
public class OrderChanged {
    private final long orderId;

    public OrderChanged(long orderId) {
        this.orderId = orderId;
    }

    public long getOrderId() {
        return orderId;
    }
}
