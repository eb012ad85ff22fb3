/*
 * Read-only view of an organization: its id, its name and a Features block of flags and reason
 * lists, none of which has a setter in this class.
 */
package ru.drasazo.ordermachine.model;

import java.util.List;

public class Organization {

    private long id;
    private String name;
    private Features features;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Features getFeatures() {
        return features;
    }

    public static class Features {

        private boolean promosEnabled;
        private boolean clientSignNeeded;
        private List<String> orderCancelReasons;
        private List<String> restaurantDisableReasons;
        /**
         * orderCancelCommentEnabled has no getter in this class.
         */
        private boolean orderCancelCommentEnabled;

        public boolean isPromosEnabled() {
            return promosEnabled;
        }

        public boolean isClientSignNeeded() {
            return clientSignNeeded;
        }

        public List<String> getOrderCancelReasons() {
            return orderCancelReasons;
        }

        /**
         * Both this check and hasDisableFeature return false for a null list and for an empty one,
         * so callers can use them before reading the lists.
         */
        public boolean hasCancelFeature() {
            return orderCancelReasons != null && !orderCancelReasons.isEmpty();
        }

        public List<String> getRestaurantDisableReasons() {
            return restaurantDisableReasons;
        }

        public boolean hasDisableFeature() {
            return restaurantDisableReasons != null && !restaurantDisableReasons.isEmpty();
        }

    }
}
