package org.telegram.OpenPlatform.api.model;

public class InviteUserResponse extends ApiResponse {
}
