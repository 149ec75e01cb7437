package org.telegram.OpenPlatform.api.model;

public class ApiResponse {

    private String message;

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ApiResponse{message=" + message + "}";
    }
}
