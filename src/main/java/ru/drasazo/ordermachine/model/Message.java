package ru.drasazo.ordermachine.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.drasazo.ordermachine.enums.UserType;

/**
 * A message on an order. Its time is shown in the order's time zone, set with setTimeZone.
 */
public class Message {
    private Long apiUserId;
    private UserType category;
    private String text;
    private Date createdAt;
    private transient TimeZone timeZone;

    public Long getApiUserId() {
        return apiUserId;
    }

    public UserType getCategory() {
        return category;
    }

    public String getText() {
        return text;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * The creation time as HH:mm in the order's time zone, or "" when unknown.
     */
    public String getTimeString() {
        if (createdAt == null) return "";
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(createdAt);
    }
}
