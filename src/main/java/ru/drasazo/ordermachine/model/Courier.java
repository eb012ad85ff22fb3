/*
 * Plain holder for a courier's profile and state, with boxed fields so an unset value stays null.
 * Most getters pass their field with a second value to ValueUtils.returnValue: an empty string for
 * text, 0L for organizationId, FALSE for working and TRUE for running. getId and getRestaurantIds
 * return the raw field, which may be null.
 */
package ru.drasazo.ordermachine.model;

import java.util.List;

import ru.drasazo.ordermachine.util.ValueUtils;

public class Courier {

    private Long id;
    
    private Boolean isWorking;
    
    private Boolean isRunning;
    private String comment;
    
    private String login;
    
    private String name;
    private Long organizationId;
    
    private String phone;
    private List<Long> restaurantIds;
    private String photoUrl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Paired with FALSE here but with TRUE in getRunning, so the two flags take different second
     * values when unset.
     */
    public Boolean getWorking() {
        return ValueUtils.returnValue(isWorking, Boolean.FALSE);
    }

    public void setWorking(Boolean working) {
        this.isWorking = working;
    }

    public Boolean getRunning() {
        return ValueUtils.returnValue(isRunning, Boolean.TRUE);
    }

    public void setRunning(Boolean running) {
        this.isRunning = running;
    }

    public String getComment() {
        return ValueUtils.returnValue(comment, "");
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLogin() {
        return ValueUtils.returnValue(login, "");
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return ValueUtils.returnValue(name, "");
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getOrganizationId() {
        return ValueUtils.returnValue(organizationId, 0L);
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public String getPhone() {
        return ValueUtils.returnValue(phone, "");
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhotoUrl() {
        return ValueUtils.returnValue(photoUrl, "");
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * No setter exists for restaurantIds, and the stored list itself is returned, so a caller that
     * modifies it changes this courier's list.
     */
    public List<Long> getRestaurantIds() {
        return restaurantIds;
    }
}
