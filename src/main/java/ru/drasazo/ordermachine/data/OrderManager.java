/*
 * Keeps the orders, restaurants and couriers that the order screens load, in one lazily made
 * singleton whose public methods all lock on it. Setters replace a list's contents with the given
 * items, and getters hand out new lists, so a caller can iterate while another thread replaces the
 * data. The Order objects in those lists are shared, so setBuddies changes what earlier callers
 * already hold. Inbox and accepted lists are computed on each call from the current orders,
 * completed and canceled ones from the archive.
 */
package ru.drasazo.ordermachine.data;

import java.util.ArrayList;
import java.util.List;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.Buddy;
import ru.drasazo.ordermachine.model.Courier;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.model.User;

/**
 * In-memory store of what the order screens load: current and archive orders, the restaurants
 * and couriers they refer to.
 *
 * The current orders are split for the signed-in user into inbox orders, still waiting for the
 * user's side to take them, and accepted ones: a courier has accepted an order once he confirmed
 * it (Order.isConfirmed), other roles once it left draft and pending.
 */
public class OrderManager {

    private static OrderManager mInstance;

    private final List<Order> mCurrentOrders = new ArrayList<>();
    private final List<Order> mArchiveOrders = new ArrayList<>();
    private final List<Restaurant> mCurrentRestaurants = new ArrayList<>();
    private final List<Courier> mCurrentCouriers = new ArrayList<>();
    /**
     * mCurrentCouriers serves getCourierById and mCouriers serves the per-restaurant lookup; each
     * has its own setter and neither is filled from the other.
     */
    private final List<Courier> mCouriers = new ArrayList<>();

    public static synchronized OrderManager get() {
        if (mInstance == null) {
            mInstance = new OrderManager();
        }
        return mInstance;
    }

    /**
     * Empties all five lists; the singleton survives, so later get() calls return the same store,
     * now empty.
     */
    public synchronized void clear() {
        mCurrentOrders.clear();
        mArchiveOrders.clear();
        mCurrentRestaurants.clear();
        mCurrentCouriers.clear();
        mCouriers.clear();
    }

    public synchronized List<Order> getCurrentOrders() {
        return new ArrayList<>(mCurrentOrders);
    }

    /**
     * Copies the items, so later changes to the caller's list do not reach the store; a null list
     * throws from addAll after the old orders are already cleared.
     */
    public synchronized void setCurrentOrders(List<Order> orders) {
        mCurrentOrders.clear();
        mCurrentOrders.addAll(orders);
    }

    public synchronized List<Order> getArchiveOrders() {
        return new ArrayList<>(mArchiveOrders);
    }

    public synchronized void setArchiveOrders(List<Order> orders) {
        mArchiveOrders.clear();
        mArchiveOrders.addAll(orders);
    }

    /**
     * Inbox and accepted together hold each current order exactly once, as long as the user's role
     * stays the same during the call; both return the stored Order objects, not copies of them.
     */
    public synchronized List<Order> getInboxOrders() {
        List<Order> orders = new ArrayList<>();
        for (Order order : mCurrentOrders) {
            if (!isAccepted(order)) {
                orders.add(order);
            }
        }
        return orders;
    }

    public synchronized List<Order> getAcceptedOrders() {
        List<Order> orders = new ArrayList<>();
        for (Order order : mCurrentOrders) {
            if (isAccepted(order)) {
                orders.add(order);
            }
        }
        return orders;
    }

    /**
     * Not synchronized itself; it is only called from methods that already hold the lock. The user
     * is looked up again for every order. Example: for a manager, an order in confirm is accepted
     * and one in pending stays in the inbox; for a courier, an order in delivery whose isConfirmed
     * is false stays in the inbox. With no user, the status rule applies.
     */
    private boolean isAccepted(Order order) {
        User user = UserManager.get().getCurrentUser(MyApp.get());
        if (user != null && user.getAccountType() == UserType.courier) {
            return order.isConfirmed();
        }
        return order.getStatus() != OrderStatus.draft && order.getStatus() != OrderStatus.pending;
    }

    public synchronized List<Order> getCompletedOrders() {
        return archiveOrdersWithStatus(OrderStatus.complete);
    }

    public synchronized List<Order> getCanceledOrders() {
        return archiveOrdersWithStatus(OrderStatus.undo);
    }

    /**
     * Only complete and undo are ever asked for, so an archived order with any other status
     * appears in neither the completed nor the canceled list.
     */
    private List<Order> archiveOrdersWithStatus(OrderStatus status) {
        List<Order> orders = new ArrayList<>();
        for (Order order : mArchiveOrders) {
            if (order.getStatus() == status) {
                orders.add(order);
            }
        }
        return orders;
    }

    /**
     * Looks in the current orders, then in the archive. Null when neither holds the id.
     */
    public synchronized Order getOrderById(long orderId) {
        // When an id sits in both lists, the current order is the one returned.
        for (Order order : mCurrentOrders) {
            if (order.getId() == orderId) {
                return order;
            }
        }
        for (Order order : mArchiveOrders) {
            if (order.getId() == orderId) {
                return order;
            }
        }
        return null;
    }

    /**
     * Replaces the stored order with that id in place; an order not stored yet joins the
     * current orders, or the archive when it is archived.
     */
    public synchronized void updateOrder(long orderId, Order order) {
        // Example: order 7 stored among current orders, now arriving with isArchive() true, is
        // replaced where it stands and stays current; within this class only the setters move
        // orders between the lists. An unknown id is appended to the list its own isArchive()
        // picks.
        if (!replace(mCurrentOrders, orderId, order) && !replace(mArchiveOrders, orderId, order)) {
            (order.isArchive() ? mArchiveOrders : mCurrentOrders).add(order);
        }
    }

    /**
     * Replaces the first match only and reports whether one was found; the given order is stored
     * even if its own id differs from orderId.
     */
    private static boolean replace(List<Order> orders, long orderId, Order order) {
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getId() == orderId) {
                orders.set(i, order);
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the stored Order object itself, so lists the getters returned earlier see the new
     * buddies too; an unknown id is ignored.
     */
    public synchronized void setBuddies(List<Buddy> buddies, long orderId) {
        Order order = getOrderById(orderId);
        if (order != null) {
            order.setBuddies(buddies);
        }
    }

    public synchronized void setCurrentRestaurants(List<Restaurant> restaurants) {
        mCurrentRestaurants.clear();
        mCurrentRestaurants.addAll(restaurants);
    }

    /**
     * Ids are compared by value with equals, so a boxed Long from elsewhere still matches; a null
     * argument matches no restaurant.
     */
    public synchronized Restaurant getRestaurantById(Long restaurantId) {
        for (Restaurant restaurant : mCurrentRestaurants) {
            if (restaurant.getId().equals(restaurantId)) {
                return restaurant;
            }
        }
        return null;
    }

    public synchronized void setCurrentCouriers(List<Courier> couriers) {
        mCurrentCouriers.clear();
        mCurrentCouriers.addAll(couriers);
    }

    public synchronized Courier getCourierById(Long courierId) {
        for (Courier courier : mCurrentCouriers) {
            if (courier.getId().equals(courierId)) {
                return courier;
            }
        }
        return null;
    }

    public synchronized void setCouriers(List<Courier> couriers) {
        mCouriers.clear();
        mCouriers.addAll(couriers);
    }

    /**
     * A new list of the couriers who work for the restaurant.
     */
    public synchronized List<Courier> getCouriers(Long restaurantId) {
        List<Courier> couriers = new ArrayList<>();
        for (Courier courier : mCouriers) {
            // Couriers with no restaurant id list are skipped; contains compares by value, so ids
            // from different Long objects still match.
            if (courier.getRestaurantIds() != null && courier.getRestaurantIds().contains(restaurantId)) {
                couriers.add(courier);
            }
        }
        return couriers;
    }
}
