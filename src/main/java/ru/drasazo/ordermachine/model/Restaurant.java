/*
 * Describes one restaurant: contact details, location, running state and a closed-until time kept
 * as a string, plus a copy constructor that duplicates every field. getClosedTillToDisplay parses
 * that string with the UTC-set sending format and reformats it with the display format in the
 * device's default zone. It returns null when the value is missing or cannot be parsed.
 */
package ru.drasazo.ordermachine.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.drasazo.ordermachine.util.ValueUtils;

public class Restaurant {

    /**
     * The {{ }} block is an instance initializer of an anonymous SimpleDateFormat subclass; it
     * runs once when the class loads, so the display zone is whatever default zone held then.
     */
    public static SimpleDateFormat DATE_DISPLAYING_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US){{setTimeZone(TimeZone.getDefault());}};
    /**
     * Pattern Z matches RFC 822 offsets such as +0300; when parsing, the offset in the string
     * fixes the instant, and the UTC zone applies when formatting.
     */
    public static SimpleDateFormat DATE_SENDING_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US){{setTimeZone(TimeZone.getTimeZone("UTC"));}};
    private Long id;
    private Long organizationId;
    private String name;
    private String phone;
    private String address;
    private Double latitude;
    private Double longitude;
    /**
     * Primitive, so an unset value reads as false; the copy constructor carries it over like the
     * boxed fields.
     */
    private boolean isRunning;
    private String closedTill;
    private String closedMessage;

    public Restaurant() {
    }

    public Restaurant(Restaurant from) {
        id = from.id;
        organizationId = from.organizationId;
        name = from.name;
        phone = from.phone;
        address = from.address;
        latitude = from.latitude;
        longitude = from.longitude;
        isRunning = from.isRunning;
        closedTill = from.closedTill;
        closedMessage = from.closedMessage;
    }

    /**
     * Pairs the boxed id with -1L; the latitude, longitude and organizationId getters return their
     * fields raw and may give null.
     */
    public Long getId() {
        return ValueUtils.returnValue(id, -1L);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return ValueUtils.returnValue(name, "");
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return ValueUtils.returnValue(phone, "");
    }

    public void setPhone(String phone) {
        this.phone = phone;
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

    public String getAddress() {
        return ValueUtils.returnValue(address, "");
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public String getClosedTill() {
        return closedTill;
    }

    public void setClosedTill(String closedTill) {
        this.closedTill = closedTill;
    }

    public String getClosedMessage() {
        return closedMessage;
    }

    public void setClosedMessage(String closedMessage) {
        this.closedMessage = closedMessage;
    }

    public String getClosedTillToDisplay() {
        if(closedTill == null){
            return null;
        }
        try {
            // Example: a closedTill at 12:00 with offset +0300 is the instant 09:00 UTC, which is
            // displayed as 09:00 on a device whose default zone is UTC.
            Date parsedDate = DATE_SENDING_FORMAT.parse(closedTill);
            return DATE_DISPLAYING_FORMAT.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
