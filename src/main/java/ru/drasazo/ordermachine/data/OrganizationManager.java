package ru.drasazo.ordermachine.data;

import java.util.ArrayList;
import java.util.List;

import ru.drasazo.ordermachine.model.Organization;

/**
 * The organizations loaded with the order list, with their features.
 */
public class OrganizationManager {

    private static OrganizationManager mInstance;

    private final List<Organization> mOrganizations = new ArrayList<>();

    public static synchronized OrganizationManager get() {
        if (mInstance == null) {
            mInstance = new OrganizationManager();
        }
        return mInstance;
    }

    public synchronized void setOrganizations(List<Organization> organizations) {
        mOrganizations.clear();
        mOrganizations.addAll(organizations);
    }

    /**
     * Null when no organization has the id, or the id is null.
     */
    public synchronized Organization getOrganization(Long organizationId) {
        for (Organization organization : mOrganizations) {
            if (organizationId != null && organization.getId() == organizationId) {
                return organization;
            }
        }
        return null;
    }
}
