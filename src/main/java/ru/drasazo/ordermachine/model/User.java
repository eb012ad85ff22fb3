package ru.drasazo.ordermachine.model;

import ru.drasazo.ordermachine.enums.UserType;

/**
 * The signed-in API user. The api_user fields come from the session response; the account id,
 * role and organization are filled in by UserDeserializer. UserManager keeps it as the account's
 * user data, gcm token included.
 */
public class User {
    private Long id;
    private String login;
    private String name;
    private String avatarUrl;
    private Long accountId;
    private UserType accountType;
    private Long organizationId;
    private Long logisticsCenterId;
    private String gcmToken;

    public Long getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public UserType getAccountType() {
        return accountType;
    }

    public void setAccountType(UserType accountType) {
        this.accountType = accountType;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public void setLogisticsCenterId(Long logisticsCenterId) {
        this.logisticsCenterId = logisticsCenterId;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }
}
