package org.telegram.OpenPlatform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telegram.OpenPlatform.StubApi.await;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.telegram.OpenPlatform.StubApi;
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

import retrofit2.Response;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class OpenDollarNetClientTest {

    private final OpenDollarNetClient client = OpenDollarNetClient.getInstance();

    @Before
    public void setUp() throws Exception {
        StubApi.start();
        UserConfig.clientAccessToken = await(AccessToken.class, cb -> client.requestClientAccessToken(cb)).body();
        UserConfig.userAccessToken = null;
    }

    /** The app's sign-in: a one-time code, then the password grant with it. */
    private AccessToken signIn(String phone) throws Exception {
        assertEquals(200, await(ApiResponse.class, cb -> client.requestOneTimePassword(phone, cb)).code());
        return await(AccessToken.class, cb -> client.requestClientAccessToken(phone, ApiServer.codes.get(phone), cb)).body();
    }

    @Test
    public void clientCredentialsGrantGivesBearerToken() throws Exception {
        AccessToken token = await(AccessToken.class, cb -> client.requestClientAccessToken(cb)).body();
        assertEquals("bearer", token.getTokenType());
        assertFalse(client.isTokenExpired(token));
        Field httpClient = OpenDollarNetClient.class.getDeclaredField("httpClient");
        httpClient.setAccessible(true);
        assertEquals(1, ((OkHttpClient.Builder) httpClient.get(null)).interceptors().size());
    }

    @Test
    public void passwordGrantTakesOnlyTheCodeSentToThePhone() throws Exception {
        await(ApiResponse.class, cb -> client.requestOneTimePassword("7001", cb));
        assertEquals(401, await(AccessToken.class, cb -> client.requestClientAccessToken("7001", "wrong", cb)).code());
        assertNotNull(await(AccessToken.class, cb -> client.requestClientAccessToken("7001", ApiServer.codes.get("7001"), cb)).body().getAccessToken());
    }

    @Test
    public void oneTimePasswordRenewsClientTokenOnlyWhenMissingOrInsideMargin() throws Exception {
        AccessToken cached = UserConfig.clientAccessToken;
        assertEquals(200, await(ApiResponse.class, cb -> client.requestOneTimePassword("7002", cb)).code());
        assertSame(cached, UserConfig.clientAccessToken);

        AccessToken nearlyExpired = new Gson().fromJson("{\"access_token\":\"old\",\"expires_in\":300}", AccessToken.class);
        for (AccessToken stale : Arrays.asList(null, nearlyExpired)) {
            UserConfig.clientAccessToken = stale;
            assertEquals(200, await(ApiResponse.class, cb -> client.requestOneTimePassword("7002", cb)).code());
            assertNotSame(stale, UserConfig.clientAccessToken);
            UserConfig.clientAccessToken = stale;
            assertEquals(200, await(CatchODResponse.class, cb -> client.catchDollars("7002", cb)).code());
            assertNotSame(stale, UserConfig.clientAccessToken);
        }
    }

    @Test
    public void refusedClientTokenReachesTheCallback() throws Exception {
        UserConfig.clientAccessToken = null;
        String basic = ApiServer.BASIC;
        ApiServer.BASIC = "refused";
        try {
            assertEquals(401, await(ApiResponse.class, cb -> client.requestOneTimePassword("7015", cb)).code());
            assertEquals(401, await(ApiResponse.class, cb -> client.registerUser("Fay", "7015", cb)).code());
        } finally {
            ApiServer.BASIC = basic;
        }
    }

    @Test
    public void registerRefusesKnownPhoneAndInviteAddsParentPhone() throws Exception {
        assertEquals(200, await(ApiResponse.class, cb -> client.registerUser("Ann", "7003", cb)).code());
        assertEquals(409, await(ApiResponse.class, cb -> client.registerUser("Ann", "7003", cb)).code());
        Response<ApiResponse> invited = await(ApiResponse.class, cb -> client.registerUserWithInvite("Bob", "7004", "7003", cb));
        assertEquals(200, invited.code());
        assertEquals("7003", invited.raw().request().url().queryParameter("parent_phone"));
    }

    @Test
    public void userInfoByPhone() throws Exception {
        await(ApiResponse.class, cb -> client.registerUser("Cid", "7005", cb));
        UserInfoResponse info = await(UserInfoResponse.class, cb -> client.getUserInfoByPhone("7005", cb)).body();
        assertEquals("Cid 7005", info.getUserName() + " " + info.getPhoneNumber());
    }

    @Test
    public void currencyExchange() throws Exception {
        assertEquals(1.0, await(CurrencyExchangeResponse.class, cb -> client.getCurrencyExchange(cb)).body().getRate(), 0);
    }

    @Test
    public void catchDollarsCreditsOneAndRealTimeBalanceShowsIt() throws Exception {
        await(CatchODResponse.class, cb -> client.catchDollars("7006", cb));
        CatchODResponse caught = await(CatchODResponse.class, cb -> client.catchDollars("7006", cb)).body();
        assertEquals("1.0 2.0", caught.getAmount() + " " + caught.getBalance());
        UserConfig.userAccessToken = signIn("7006");
        assertEquals(2.0, await(RealTimeBalanceResponse.class, cb -> client.getRealTimeBalance("7006", cb)).body().getBalance(), 0);
    }

    @Test
    public void inviteUser() throws Exception {
        assertEquals(200, await(InviteUserResponse.class, cb -> client.inviteUser("7007", cb)).code());
    }

    @Test
    public void promoCodeCreditsItsAmount() throws Exception {
        UserConfig.userAccessToken = signIn("7010");
        PromoCodeResponse promo = await(PromoCodeResponse.class, cb -> client.postPromoCode("7010", "WELCOME", cb)).body();
        assertEquals("5.0 5.0", promo.getAmount() + " " + promo.getBalance());
    }

    @Test
    public void kafkaEventNeedsUserToken() throws Exception {
        client.postKafkaEvent("7011", "7012", "2026-12-16T12:00:00", 1, 1);
        assertTrue(logged("Empty access token"));
        UserConfig.userAccessToken = signIn("7011");
        client.postKafkaEvent("7011", "7012", "2026-12-16T12:00:00", 1, 1);
        StubApi.waitFor(() -> logged("Response: ApiResponse{message=event recorded}"));
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("OpenDollarNetClient").stream().anyMatch(log -> log.msg.equals(msg));
    }

    @Test
    public void contactsGivesRegisteredOnes() throws Exception {
        await(ApiResponse.class, cb -> client.registerUser("Eve", "7013", cb));
        UserConfig.userAccessToken = signIn("7014");
        List<String> contacts = await(GetContactsResponse.class, cb -> client.getContacts("7014", "7013,7998", true, cb)).body().getContacts();
        assertEquals(Arrays.asList("7013"), contacts);
    }
}
