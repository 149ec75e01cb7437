package org.telegram.OpenPlatform.api.model;

import java.util.List;

/**
 * Of the phone numbers sent, those that belong to registered users.
 */
public class GetContactsResponse {

    private List<String> contacts;

    public List<String> getContacts() {
        return contacts;
    }
}
