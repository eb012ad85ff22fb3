/*
 * Holds one availability record per restaurant: an id, the restaurant's id and a Status whose
 * constants Gson reads and writes as the JSON strings in their @SerializedName annotations.
 * Equality and hashing look only at the two ids, so records that differ only in status count as
 * equal.
 */
package ru.drasazo.ordermachine.model;

import com.google.gson.annotations.SerializedName;

public class Availability {
    private long id;
    private long restaurantId;
    private Status status;

    public Availability(long id, long restaurantId, Status status) {
        this.id = id;
        this.restaurantId = restaurantId;
        this.status = status;
    }

    public Availability() {
    }

    /**
     * Copies all three fields; status is an enum constant, so sharing the reference is enough.
     */
    public Availability(Availability from) {
        id = from.id;
        restaurantId = from.restaurantId;
        status = from.status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Availability that = (Availability) o;

        if (getId() != that.getId()) return false;
        return getRestaurantId() == that.getRestaurantId();

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its halves; for id 1 and restaurantId 2 the
        // result is 1, then 31 * 1 + 2 = 33.
        int result = (int) (getId() ^ (getId() >>> 32));
        // Like equals, it reads id and restaurantId only.
        result = 31 * result + (int) (getRestaurantId() ^ (getRestaurantId() >>> 32));
        return result;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(long restaurantId) {
        this.restaurantId = restaurantId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * A null status gives false, as NOT_AVAILABLE and CALL do.
     */
    public boolean isAvailable() {
        return status == Status.AVAILABLE;
    }

    public enum Status {
        @SerializedName("available")
        AVAILABLE,
        @SerializedName("not_available")
        NOT_AVAILABLE,
        @SerializedName("call")
        CALL
    }

}
