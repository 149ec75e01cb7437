/*
 * Lazily created singleton that turns app requests into ApiService calls. Before each request it
 * rebuilds mApiService with a fresh OkHttp client, so the authorization interceptor matches that
 * request. Token requests use a Basic header built from the client credentials. Registration, user
 * info, exchange rate, catch and invite calls use the client token from UserConfig, renewing it
 * first when missing or near expiry. Balance, contacts, promo code and Kafka calls use
 * UserConfig.userAccessToken. The static httpClient builder and mApiService are shared and
 * replaced by every request, so each call must build right before it is enqueued.
 */
package org.telegram.OpenPlatform.api;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.telegram.OpenPlatform.api.model.AccessToken;
import org.telegram.OpenPlatform.api.model.ApiResponse;
import org.telegram.OpenPlatform.api.model.CatchODResponse;
import org.telegram.OpenPlatform.api.model.CurrencyExchangeResponse;
import org.telegram.OpenPlatform.api.model.GetContactsResponse;
import org.telegram.OpenPlatform.api.model.InviteUserResponse;
import org.telegram.OpenPlatform.api.model.PromoCodeResponse;
import org.telegram.OpenPlatform.api.model.RealTimeBalanceResponse;
import org.telegram.OpenPlatform.api.model.UserInfoResponse;
import org.telegram.messenger.UserConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OpenDollarNetClient {

    private static final String TAG = OpenDollarNetClient.class.getSimpleName();

    /**
     * The system properties opendollar.base_url and opendollar.kafka_url point these at another
     * server, such as the stand-in in stubs/.
     */
    private static final String BASE_URL = System.getProperty("opendollar.base_url", "https://api.service.example");

    /**
     * Used only by postKafkaEvent. Every other request builds against BASE_URL.
     */
    private static final String KAFKA_URL = System.getProperty("opendollar.kafka_url", "https://api.service.example");

    /**
     * Base64-encoded into the Basic Authorization header by createCustomService.
     */
    private static final String CLIENT_CREDENTIALS = "CLIENT_ID:CLIENT_SECRET";

    /**
     * Used only by createCustomServiceWithToken. Each use overwrites its client and base URL
     * before build, so values from an earlier build never carry over.
     */
    private Retrofit.Builder builder =
            new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create());

    /**
     * Null until the first create call. Each public request method rebuilds it before use.
     */
    private ApiService mApiService;

    /**
     * Static and shared by every build. Each build clears the interceptors of the one before and
     * adds its own.
     */
    private static OkHttpClient.Builder httpClient =
            new OkHttpClient.Builder();

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile OpenDollarNetClient instance;

    /**
     * Public and mutable. isTokenExpired subtracts it, so a token counts as expired ten minutes
     * before its real expiry.
     */
    public static long EXPIRATION_ADVANCE_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private OpenDollarNetClient() {

    }

    private static OpenDollarNetClient createInstance() {
        return new OpenDollarNetClient();
    }

    /**
     * The first null check skips locking once created. The second, under the class lock, stops two
     * threads each creating an instance.
     */
    public static OpenDollarNetClient getInstance() {
        if (instance == null) {
            synchronized (OpenDollarNetClient.class) {
                if (instance == null) {
                    instance = createInstance();
                }
            }
        }
        return instance;
    }

    private void createDefaultService() {
        createCustomService(BASE_URL);
    }

    private void createCustomService(String baseUrl) {
        // Add HTTP basic auth header
        final String basic = "Basic " + Base64.encodeToString(CLIENT_CREDENTIALS.getBytes(), Base64.NO_WRAP);
        // Clearing first stops interceptors from earlier builds stacking on the shared builder and
        // sending two Authorization headers.
        httpClient.interceptors().clear();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                        .header("Authorization", basic)
                        .header("Accept", "application/json")
                        .method(original.method(), original.body());

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        OkHttpClient client = httpClient.build();
        // Builds a new Retrofit builder rather than the shared field, with the Basic-auth client
        // and the given base URL.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        mApiService = retrofit.create(ApiService.class);
    }

    private void createDefaultServiceWithToken(String token) {
        createCustomServiceWithToken(token, BASE_URL);
    }

    /**
     * With a null token the interceptors are cleared and none added, so requests go out with no
     * Authorization header. The token string is used as the full header value.
     */
    private void createCustomServiceWithToken(final String token, String baseUrl) {
        // Add token header
        httpClient.interceptors().clear();
        if (token != null) {
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    // Request customization: add request headers
                    Request.Builder requestBuilder = original.newBuilder()
                            .header("Authorization", token)
                            .method(original.method(), original.body());

                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });
        }

        OkHttpClient client = httpClient.build();
        // The Gson converter comes from the field's initial setup. Only client and base URL change
        // here.
        Retrofit retrofit = builder.client(client).baseUrl(baseUrl).build();

        mApiService = retrofit.create(ApiService.class);
    }

    /**
     * Rebuilds with the Basic header first, since the token endpoint authenticates by client
     * credentials.
     */
    public void requestClientAccessToken(Callback<AccessToken> callback) {
        createDefaultService();
        mApiService.getClientAccessToken().enqueue(callback);
    }

    /**
     * Password grant: the username and password go in the form body, and the Basic header still
     * identifies the client.
     */
    public void requestClientAccessToken(String username, String password, Callback<AccessToken> callback) {
        createDefaultService();
        mApiService.getClientAccessToken(username, password).enqueue(callback);
    }

    public void requestOneTimePassword(final String phoneNumber, final Callback<ApiResponse> callback) {
        // Refreshes the client token when missing or inside the ten-minute margin, then sends the
        // OTP request with it. If the token request fails, callback receives its error with the
        // unsent OTP call.
        if (UserConfig.clientAccessToken == null || isTokenExpired(UserConfig.clientAccessToken)) {

            requestClientAccessToken(new Callback<AccessToken>() {
                @Override
                public void onResponse(Call<AccessToken> call, retrofit2.Response<AccessToken> response) {
                    if (response.isSuccessful()) {
                        // Stored in UserConfig before building, so later calls reuse this token
                        // until it nears expiry.
                        UserConfig.clientAccessToken = response.body();

                        createDefaultServiceWithToken(UserConfig.clientAccessToken.toAuthorizationHeaderValue());
                        mApiService.requestOneTimePassword(phoneNumber).enqueue(callback);

                    } else {
                        Log.e(TAG, "Error: " + response.errorBody());
                        // The OTP Call passed here is created but never enqueued. It only gives
                        // the callback a Call object alongside an error response wrapping the
                        // token endpoint's body.
                        callback.onResponse(mApiService.requestOneTimePassword(phoneNumber),
                                retrofit2.Response.<ApiResponse>error(response.errorBody(), response.raw()));
                    }
                }

                @Override
                public void onFailure(Call<AccessToken> call, Throwable t) {
                    Log.e(TAG, "onFailure: " + t.getMessage());
                    callback.onFailure(mApiService.requestOneTimePassword(phoneNumber), t);
                }
            });

        } else {
            createDefaultServiceWithToken(UserConfig.clientAccessToken.toAuthorizationHeaderValue());
            // Fast path: the cached token is still valid, so no token request is made.
            mApiService.requestOneTimePassword(phoneNumber).enqueue(callback);
        }

    }

    /**
     * The lambdas read mApiService only when invoked, so the Call is built after
     * enqueueWithClientToken has rebuilt the service with the token.
     */
    public void registerUserWithInvite(String username, String phoneNumber, String parentPhone, Callback<ApiResponse> callback) {
        Log.d(TAG, String.format("Sending register user request. Username - %s, Phone - %s, Parent phone - %s", username, phoneNumber, parentPhone));
        // Like requestOneTimePassword, this and the calls below that use the client token renew it
        // first when missing or inside the ten-minute margin.
        enqueueWithClientToken(() -> mApiService.registerUserWithInvite(username, phoneNumber, parentPhone), callback);
    }

    public void registerUser(String username, String phoneNumber, Callback<ApiResponse> callback) {
        Log.d(TAG, String.format("Sending register user request. Username - %s, Phone - %s", username, phoneNumber));
        enqueueWithClientToken(() -> mApiService.registerUser(username, phoneNumber), callback);
    }

    public void getUserInfoByPhone(String phoneNumber, Callback<UserInfoResponse> callback) {
        enqueueWithClientToken(() -> mApiService.getUserInfoByPhone(phoneNumber), callback);
    }

    public void getCurrencyExchange(Callback<CurrencyExchangeResponse> callback) {
        enqueueWithClientToken(() -> mApiService.getCurrencyExchange(), callback);
    }

    public void catchDollars(String phoneNumber, Callback<CatchODResponse> callback) {
        enqueueWithClientToken(() -> mApiService.catchDollars(phoneNumber), callback);
    }

    public void inviteUser(String phoneNumber, Callback<InviteUserResponse> callback) {
        enqueueWithClientToken(() -> mApiService.inviteUser(phoneNumber), callback);
    }

    public void postPromoCode(String phoneNumber, String promoCode, Callback<PromoCodeResponse> callback) {
        // Uses the user token, not the client token, and does not check it for null or expiry
        // first.
        createDefaultServiceWithToken(UserConfig.userAccessToken.toAuthorizationHeaderValue());
        mApiService.postPromoCode(phoneNumber, promoCode).enqueue(callback);
    }

    public void postKafkaEvent(String userA,
                               String userB,
                               String event_datetime,
                               int event_type,
                               int is_broadcast) {

        // Only postKafkaEvent checks the user token for null, and it returns without making any
        // request.
        if (UserConfig.userAccessToken == null) {
            Log.e(TAG, "Empty access token");
            return;
        }

        Log.d(TAG, String.format("Posting KAFKA event. Sender - %s, Receiver - %s, Datetime - %s, Event type - %d, IsBroadcast - %s",
                userA, userB, event_datetime, event_type, is_broadcast == 1));
        // Builds against KAFKA_URL. Later requests rebuild against BASE_URL themselves, so this
        // does not carry over.
        createCustomServiceWithToken(UserConfig.userAccessToken.toAuthorizationHeaderValue(), KAFKA_URL);
        // No caller callback: results and errors are only logged.
        mApiService.postKafkaEvent(userA, userB, event_datetime, event_type, is_broadcast)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, retrofit2.Response<ApiResponse> response) {
                        Log.d(TAG, "Request url: " + call.request().url());
                        if (response.isSuccessful()) {
                            Log.d(TAG, "Response: " + response.body().toString());
                        } else {
                            try {
                                // string() reads the error body stream, which can throw
                                // IOException, hence the catch.
                                Log.e(TAG, "Error: " + response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        Log.e(TAG, "onFailure: ", t);
                    }
                });
    }

    public void getRealTimeBalance(String phoneNumber, Callback<RealTimeBalanceResponse> callback) {
        createDefaultServiceWithToken(UserConfig.userAccessToken.toAuthorizationHeaderValue());
        mApiService.getRealTimeBalance(phoneNumber).enqueue(callback);
    }

    public void getContacts(String phone, String contacts, boolean grant, Callback<GetContactsResponse> callback) {
        createDefaultServiceWithToken(UserConfig.userAccessToken.toAuthorizationHeaderValue());
        mApiService.getContacts(phone, grant, contacts).enqueue(callback);
    }

    protected boolean isTokenExpired(AccessToken token) {
        // Example: expiresAt 1,000,000 and a margin of 600,000 give 400,000. At a current time of
        // 400,000 or later the token counts as expired.
        return (token.getExpiresAt() - EXPIRATION_ADVANCE_MILLIS <= System.currentTimeMillis());
    }

    /**
     * Builds the service with the client token and enqueues the call that factory makes, renewing
     * the token first when missing or inside the ten-minute margin. If the renewal fails, callback
     * receives its error with the unsent call.
     */
    private <T> void enqueueWithClientToken(final CallFactory<T> factory, final Callback<T> callback) {
        // The cached token must be present and outside the margin. Otherwise the branch below
        // fetches a new one first.
        if (UserConfig.clientAccessToken != null && !isTokenExpired(UserConfig.clientAccessToken)) {
            createDefaultServiceWithToken(UserConfig.clientAccessToken.toAuthorizationHeaderValue());
            factory.create().enqueue(callback);
            return;
        }
        requestClientAccessToken(new Callback<AccessToken>() {
            @Override
            public void onResponse(Call<AccessToken> call, retrofit2.Response<AccessToken> response) {
                if (response.isSuccessful()) {
                    UserConfig.clientAccessToken = response.body();
                    createDefaultServiceWithToken(UserConfig.clientAccessToken.toAuthorizationHeaderValue());
                    factory.create().enqueue(callback);
                } else {
                    // isSuccessful was false, so the raw response is non-2xx, as Response.error
                    // requires. factory.create builds a fresh, unsent Call only to satisfy the
                    // callback signature.
                    callback.onResponse(factory.create(), retrofit2.Response.<T>error(response.errorBody(), response.raw()));
                }
            }

            @Override
            public void onFailure(Call<AccessToken> call, Throwable t) {
                callback.onFailure(factory.create(), t);
            }
        });
    }

    /**
     * Defers creating the Call until after mApiService is rebuilt. A Call made earlier would be
     * bound to the previous service and its headers.
     */
    private interface CallFactory<T> {
        Call<T> create();
    }

}
