/*
 * Carries one order as a mutable bean: customer contact and address, coordinates, timestamps for
 * each stage, money totals, payment and courier details, and the buddies whose items make up the
 * order. Most scalar getters hand their field and a second value to ValueUtils.returnValue, while
 * getRestaurant, getPayment and getBuddies build a new object on every call and never store it.
 * Delivery and pick-up times can be set either as a Date or as a string parsed with
 * DateTimeUtils.ISO8601_TIME_FORMAT, and are read back as strings formatted by DateTimeUtils.
 * isArchive, isConfirmed and getAllItems derive their answers from the fields instead of storing
 * them.
 */
package ru.drasazo.ordermachine.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.PaymentSource;
import ru.drasazo.ordermachine.util.DateTimeUtils;
import ru.drasazo.ordermachine.util.ValueUtils;

public class Order {

    public static final int DISTANCE_RADIUS = 0;
    private Long id;
    private String number;
    private String description;
    private String contactName;
    private String contactPhone;
    private String address;
    private String addressComment;
    private String addressString;
    private String addressText;
    private String city;
    private Double latitude;
    private Double longitude;
    /**
     * Timestamps for each stage; deliveryAt and pickUpAt also have string setters and string
     * getters further down.
     */
    private Date createdAt;
    private OrderStatus status;
    private Date deliveryAt;
    private Date pickUpAt;
    private Date courierConfirmedAt;
    private Date restaurantConfirmedAt;
    /**
     * Both getters pair these durations with -1L rather than 0L.
     */
    private Long cookingTime;
    private Long deliveryTime;
    private Boolean deliveryAsap;
    private Boolean takeaway;
    private String change;
    private Double deliveryPrice;

    private String cancelReason;
    private String cancelReasonComment;
    private Long courierId;
    private Long paymentId;
    /**
     * total is text while the sums below are Double; getTotal pairs it with an empty string and
     * each sum getter with 0.0.
     */
    private String total;
    private Double finalSum;
    private Double itemsSum;
    private Double discountSum;
    private Double commissionSum;

    private Long restaurantId;

    private Features features;
    private List<Buddy> buddies;
    /**
     * Primitive, so it is false until setPaid runs and can never be null.
     */
    private boolean isPaid;

    private PaymentSource paymentSource;
    private ExternalDelivery externalDelivery;
    private Courier courier;
    private Restaurant restaurant;
    private Payment payment;
    private Boolean paymentSuccess;
    private String clientSign;
    private Long organizationId;
    private List<Message> messages;

    private Currency currency;
    private Date DisposalAt;
    /**
     * DisposalCount is a primitive int and so starts at 0; the Date fields around it start as null
     * and their getters return them unchanged.
     */
    private int DisposalCount;
    private Date ShelfLifeTill;
    private String source;
    private String timezone;

    /**
     * Pairs the boxed id with -1L instead of returning the field directly.
     */
    public Long getId() {
        return ValueUtils.returnValue(id, -1L);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return ValueUtils.returnValue(number, "");
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return ValueUtils.returnValue(description, "");
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContactName() {
        return ValueUtils.returnValue(contactName, "");
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactPhone() {
        return ValueUtils.returnValue(contactPhone, "");
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getAddressComment() {
        return ValueUtils.returnValue(addressComment, "");
    }

    public void setAddressComment(String addressComment) {
        this.addressComment = addressComment;
    }

    public String getAddressString() {
        return ValueUtils.returnValue(addressString, "");

    }

    public void setAddressString(String addressString) {
        this.addressString = addressString;
    }

    public String getAddressText() {
        return ValueUtils.returnValue(addressText, "");
    }

    public void setAddressText(String addressText) {
        this.addressText = addressText;
    }

    public String getCity() {
        return ValueUtils.returnValue(city, "");
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getDeliveryAt() {
        return deliveryAt;
    }

    /**
     * Overloaded by setDeliveryAt(String), so a call with a bare null argument does not compile; a
     * cast to Date or String picks the overload.
     */
    public void setDeliveryAt(Date deliveryTime) {
        this.deliveryAt = deliveryTime;
    }

    public Date getPickUpAt() {
        return pickUpAt;
    }

    /**
     * Overloaded by setPickUpAt(String) in the same way, so a bare null argument needs a cast.
     */
    public void setPickUpAt(Date pickUpAt) {
        this.pickUpAt = pickUpAt;
    }

    public Date getCourierConfirmedAt() {
        return courierConfirmedAt;
    }

    public void setCourierConfirmedAt(Date courierConfirmedAt) {
        this.courierConfirmedAt = courierConfirmedAt;
    }

    /**
     * Neither cancelReason nor cancelReasonComment has a setter, and both getters return the raw
     * field, so either may be null.
     */
    public String getCancelReason() {
        return cancelReason;
    }

    public String getCancelComment() {
        return cancelReasonComment;
    }

    public Date getRestaurantConfirmedAt() {
        return restaurantConfirmedAt;
    }

    /**
     * Paired with FALSE; no setter exists for paymentSuccess.
     */
    public Boolean getPaymentSuccess() {
        return ValueUtils.returnValue(paymentSuccess, Boolean.FALSE);
    }

    public void setRestaurantConfirmedAt(Date restaurantConfirmedAt) {
        this.restaurantConfirmedAt = restaurantConfirmedAt;
    }

    public Long getCookingTime() {
        return ValueUtils.returnValue(cookingTime, -1L);
    }

    public void setCookingTime(Long cookingTime) {
        this.cookingTime = cookingTime;
    }

    public Long getDeliveryTime() {
        return ValueUtils.returnValue(deliveryTime, -1L);
    }

    public void setDeliveryTime(Long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public Boolean getDeliveryAsap() {
        return ValueUtils.returnValue(deliveryAsap, Boolean.FALSE);
    }

    public void setDeliveryAsap(Boolean deliveryAsap) {
        this.deliveryAsap = deliveryAsap;
    }

    public Boolean getTakeaway() {
        return ValueUtils.returnValue(takeaway, Boolean.FALSE);
    }

    public void setTakeaway(Boolean takeaway) {
        this.takeaway = takeaway;
    }

    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }

    public Double getDeliveryPrice() {
        return ValueUtils.returnValue(deliveryPrice, 0.0);
    }

    public void setDeliveryPrice(Double deliveryPrice) {
        this.deliveryPrice = deliveryPrice;
    }

    public String getTotal() {
        return ValueUtils.returnValue(total, "");
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public Double getFinalSum() {
        return ValueUtils.returnValue(finalSum, 0.0);
    }

    public void setFinalSum(Double finalSum) {
        this.finalSum = finalSum;
    }

    public Double getItemsSum() {
        return ValueUtils.returnValue(itemsSum, 0.0);
    }

    public void setItemsSum(Double itemsSum) {
        this.itemsSum = itemsSum;
    }

    public Double getDiscountSum() {
        return ValueUtils.returnValue(discountSum, 0.0);
    }

    public void setDiscountSum(Double discountSum) {
        this.discountSum = discountSum;
    }

    public Double getCommissionSum() {
        return ValueUtils.returnValue(commissionSum, 0.0);
    }

    public void setCommissionSum(Double commissionSum) {
        this.commissionSum = commissionSum;
    }

    public Long getCourierId() {
        return courierId;
    }

    public void setCourierId(Long courierId) {
        this.courierId = courierId;
    }

    public Long getRestaurantId() {
        return restaurantId;
    }

    /**
     * paymentId has no setter and is returned raw.
     */
    public Long getPaymentId() {
        return paymentId;
    }

    public void setRestaurantId(Long restaurantId) {
        this.restaurantId = restaurantId;
    }

    public String getAddress() {
        return ValueUtils.returnValue(address, "");
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public PaymentSource getPaymentSource() {
        return paymentSource;
    }

    public void setPaymentSource(PaymentSource paymentSource) {
        this.paymentSource = paymentSource;
    }

    /**
     * Paired with OrderStatus.draft, whereas isArchive reads the raw field without going through
     * this getter.
     */
    public OrderStatus getStatus() {
        return ValueUtils.returnValue(status, OrderStatus.draft);
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    /**
     * isPaid is a primitive, so it is boxed to pass through ValueUtils.returnValue.
     */
    public boolean isPaid() {
        return ValueUtils.returnValue(this.isPaid, Boolean.FALSE);
    }

    public void setPaid(boolean paid) {
        isPaid = paid;
    }

    public ExternalDelivery getExternalDelivery() {
        return externalDelivery;
    }

    public Courier getCourier() {
        return courier;
    }

    public void setCourier(Courier courier) {
        this.courier = courier;
    }

    /**
     * The new Restaurant() argument is built on every call, even when the field is set, and is
     * never assigned to restaurant, so changes to that instance do not reach this order.
     */
    public Restaurant getRestaurant() {
        return ValueUtils.returnValue(restaurant, new Restaurant());
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    /**
     * As with getRestaurant, a new Payment is built on every call and is never stored in payment.
     */
    public Payment getPayment() {
        return ValueUtils.returnValue(payment, new Payment());
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    /**
     * The new ArrayList is not stored in buddies; setBuddies is the only way to attach a list to
     * the order.
     */
    public List<Buddy> getBuddies() {
        return ValueUtils.returnValue(buddies, new ArrayList<Buddy>());
    }

    public void setBuddies(List<Buddy> buddies) {
        this.buddies = buddies;
    }

    /**
     * Only complete and undo count; a null status gives false.
     */
    public boolean isArchive() {
        return status == OrderStatus.complete || status == OrderStatus.undo;
    }

    /**
     * Only the courier's confirmation time counts; restaurantConfirmedAt plays no part.
     */
    public boolean isConfirmed() {
        return getCourierConfirmedAt() != null;
    }

    /**
     * Flattens every buddy's items in buddy order; a null buddies list, or a buddy whose getItems
     * returns null, adds nothing. Example: buddies holding 2 items, null and 3 items give one list
     * of 5.
     */
    public List<Item> getAllItems() {
        ArrayList<Item> items = new ArrayList<>();
        if (buddies != null) {
            for (Buddy buddy : buddies) {
                if (buddy.getItems() != null) {
                    items.addAll(buddy.getItems());
                }
            }
        }
        return items;
    }

    /**
     * Returns an empty string for an unset deliveryAt; otherwise DateTimeUtils.dateToString
     * formats the full value, and the next method uses dateToTime instead.
     */
    public String getDeliveryAtString() {
        if (deliveryAt == null) return "";
        return DateTimeUtils.dateToString(deliveryAt);
    }

    public String getDeliveryAtTimeString() {
        if (deliveryAt == null) return "";
        return DateTimeUtils.dateToTime(deliveryAt);
    }

    /**
     * A null string leaves deliveryAt unchanged; a string ISO8601_TIME_FORMAT cannot parse prints
     * the stack trace and also keeps the earlier value, so the caller receives no error.
     */
    public void setDeliveryAt(String deliveryAtString) {
        if (deliveryAtString == null) return;
        try {
            deliveryAt = DateTimeUtils.ISO8601_TIME_FORMAT.parse(deliveryAtString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getPickUpAtString() {
        if (pickUpAt == null) return "";
        return DateTimeUtils.dateToString(pickUpAt);
    }

    public String getPickUpAtTimeString() {
        if (pickUpAt == null) return "";
        return DateTimeUtils.dateToTime(pickUpAt);
    }

    /**
     * Same rules as setDeliveryAt(String): null or unparseable input keeps the current pickUpAt.
     */
    public void setPickUpAt(String pickUpAtString) {
        if (pickUpAtString == null) return;
        try {
            pickUpAt = DateTimeUtils.ISO8601_TIME_FORMAT.parse(pickUpAtString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getClientSign() {
        return clientSign;
    }

    public void setClientSign(String clientSign) {
        this.clientSign = clientSign;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Date getDisposalAt() {
        return DisposalAt;
    }

    public void setDisposalAt(Date disposalAt) {
        DisposalAt = disposalAt;
    }

    public int getDisposalCount() {
        return DisposalCount;
    }

    public void setDisposalCount(int disposalCount) {
        DisposalCount = disposalCount;
    }

    public Date getShelfLifeTill() {
        return ShelfLifeTill;
    }

    public void setShelfLifeTill(Date shelfLifeTill) {
        ShelfLifeTill = shelfLifeTill;
    }

    public void setExternalDelivery(ExternalDelivery externalDelivery) {
        this.externalDelivery = externalDelivery;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * Nested holder for two area values; only courierDeliveryArea has a setter, so
     * courierPickupArea can only be read through this class.
     */
    public static class Features{
        private Long courierDeliveryArea;
        private Long courierPickupArea;

        public Long getCourierDeliveryArea() {
            return courierDeliveryArea;
        }

        public void setCourierDeliveryArea(Long courierDeliveryArea) {
            this.courierDeliveryArea = courierDeliveryArea;
        }

        public Long getCourierPickupArea() {
            return courierPickupArea;
        }
    }
}
