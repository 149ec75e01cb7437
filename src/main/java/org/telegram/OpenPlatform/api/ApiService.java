/*
 * Retrofit declaration of the backend's HTTP endpoints, each returning a Call that the network
 * client enqueues. Every path starts with a slash, so Retrofit resolves it from the host root of
 * the base URL. Arguments go into the query string, even on POST. The only exception is the
 * password grant, which sends a form body. No method declares the Authorization header; the client
 * adds it through an OkHttp interceptor.
 */
package org.telegram.OpenPlatform.api;

import org.telegram.OpenPlatform.api.model.AccessToken;
import org.telegram.OpenPlatform.api.model.ApiResponse;
import org.telegram.OpenPlatform.api.model.CatchODResponse;
import org.telegram.OpenPlatform.api.model.CurrencyExchangeResponse;
import org.telegram.OpenPlatform.api.model.GetContactsResponse;
import org.telegram.OpenPlatform.api.model.InviteUserResponse;
import org.telegram.OpenPlatform.api.model.PromoCodeResponse;
import org.telegram.OpenPlatform.api.model.RealTimeBalanceResponse;
import org.telegram.OpenPlatform.api.model.UserInfoResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * The grant type is fixed in the path's query string. The request has no body and no
     * parameters; credentials travel only in the Basic header.
     */
    @POST("/oauth/token?grant_type=client_credentials")
    Call<AccessToken> getClientAccessToken();

    /**
     * Password grant as a form body, with the username and password fields.
     */
    @FormUrlEncoded
    @POST("/oauth/token?grant_type=password")
    Call<AccessToken> getClientAccessToken(@Field("username") String username, @Field("password") String password);

    /**
     * The client calls this with the user access token, not the client token.
     */
    @GET("/api/v1/getrtbalance")
    Call<RealTimeBalanceResponse> getRealTimeBalance(@Query("phone_number") String phoneNumber);

    /**
     * The whole contacts payload is sent as one query value, so a long list makes a long URL. Note
     * the argument order: phone, granted, contacts.
     */
    @POST("/api/v2/contacts")
    Call<GetContactsResponse> getContacts(@Query("phone_number") String phoneNumber, @Query("granted") boolean granted, @Query("contacts") String contacts);

    @POST("/api/v1/requestotp")
    Call<ApiResponse> requestOneTimePassword(@Query("phone_number") String phoneNumber);

    /**
     * Same endpoint as registerUserWithInvite, without the parent_phone parameter.
     */
    @POST("/api/v1/register")
    Call<ApiResponse> registerUser(@Query("user_name") String username, @Query("phone_number") String phoneNumber);

    /**
     * Sends parent_phone as a third query value, the inviter's number as a string.
     */
    @POST("/api/v1/register")
    Call<ApiResponse> registerUserWithInvite(@Query("user_name") String username,
                                             @Query("phone_number") String phoneNumber,
                                             @Query("parent_phone") String parentPhone);

    @GET("/api/v1/info")
    Call<UserInfoResponse> getUserInfoByPhone(@Query("phone_number") String phoneNumber);

    /**
     * Takes no arguments. The client still attaches the client token.
     */
    @GET("/api/v1/currency")
    Call<CurrencyExchangeResponse> getCurrencyExchange();

    @POST("/api/v1/catchod")
    Call<CatchODResponse> catchDollars(@Query("phone_number") String phoneNumber);

    @POST("/api/v1/invite")
    Call<InviteUserResponse> inviteUser(@Query("phone_number") String invitedPhoneNumber);

    /**
     * Sent with the user access token.
     */
    @POST("/api/v1/promo_code")
    Call<PromoCodeResponse> postPromoCode(@Query("phone_number") String phone_number,
                                          @Query("promo_code") String promo_code);

    /**
     * The client builds this against the separate Kafka base URL. event_type and is_broadcast are
     * integers; the client's log treats is_broadcast equal to 1 as true.
     */
    @POST("/api/v1/kafka/event")
    Call<ApiResponse> postKafkaEvent(@Query("user_a") String user_a,
                                     @Query("user_b") String user_b,
                                     @Query("event_datetime") String event_datetime,
                                     @Query("event_type") int event_type,
                                     @Query("is_broadcast") int is_broadcast);
}
