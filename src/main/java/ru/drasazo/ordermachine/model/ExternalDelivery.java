package ru.drasazo.ordermachine.model;

import ru.drasazo.ordermachine.enums.ExternalDeliveryType;

/**
 * An order's delivery by an outside service; active while a request is placed with it.
 */
public class ExternalDelivery {
    private Boolean active;
    private String providerName;
    private ExternalDeliveryType status;
    private String courierName;
    private String courierPhone;

    public Boolean getActive() {
        return active != null && active;
    }

    public String getProviderName() {
        return providerName;
    }

    public ExternalDeliveryType getStatus() {
        return status;
    }

    public String getCourierName() {
        return courierName;
    }

    public String getCourierPhone() {
        return courierPhone;
    }
}
