package org.telegram.OpenPlatform.api.model;

public class UserInfoResponse {

    private String user_name;

    private String phone_number;

    public String getUserName() {
        return user_name;
    }

    public String getPhoneNumber() {
        return phone_number;
    }
}
