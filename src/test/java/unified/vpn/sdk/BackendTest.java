/*
 * Exercises the account, location, purchase and traffic calls of the SDK's Backend against the
 * local backend that Host starts, logging out after each test. Each call gets an Answer. Its get()
 * or failure() idles the main looper until the callback arrives, and fails the test on the wrong
 * outcome. assertApiError then checks the HTTP code and content of a PartnerApiException. The
 * purchase test relies on the backend giving a new purchase the id right after the new account's
 * id.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unified.vpn.sdk.VpnTestSupport.login;
import static unified.vpn.sdk.VpnTestSupport.logout;

import com.ralvano.freevpnproxyserver.MainApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import harness.DeviceRunner;
import harness.Host;

/** Account, locations, purchases and traffic through UnifiedSdk.getInstance().getBackend(). */
@RunWith(DeviceRunner.class)
public class BackendTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        Host.start();
        backend = UnifiedSdk.getInstance().getBackend();
    }

    @After
    public void tearDown() {
        logout();
    }

    /**
     * Checks the type first, so a network error or a different exception fails with its own text
     * instead of a ClassCastException.
     */
    private static void assertApiError(int code, String content, VpnException error) {
        assertTrue(String.valueOf(error), error instanceof PartnerApiException);
        assertEquals(code, ((PartnerApiException) error).getCode());
        assertEquals(content, ((PartnerApiException) error).getContent());
    }

    @Test
    public void accountLoginCheckUserLogout() {
        // no login yet: not logged in, no token, no current user
        assertFalse(backend.isLoggedIn());
        // With no session, the token reads as an empty string rather than null.
        assertEquals("", backend.getAccessToken());
        Answer<User> noUser = new Answer<>();
        backend.currentUser(noUser);
        assertApiError(HttpURLConnection.HTTP_UNAUTHORIZED, PartnerApiException.CODE_NOT_AUTHORIZED, noUser.failure());

        List<Boolean> changes = new CopyOnWriteArrayList<>();
        // An Answer subclass whose success records every change; the list is read by the waits
        // below while callbacks add to it.
        ObservableSubscription subscription = backend.listenIsLoggedIn(new Answer<Boolean>() {
            @Override
            public void success(Boolean loggedIn) {
                changes.add(loggedIn);
            }
        });

        User anonymous = login(AuthMethod.anonymous());
        assertEquals(MainApp.carrierId, anonymous.getSubscriber().getCarrierId());
        assertTrue(backend.isLoggedIn());
        Answer<Boolean> loggedIn = new Answer<>();
        backend.isLoggedIn(loggedIn);
        assertTrue(loggedIn.get());
        Answer<String> token = new Answer<>();
        backend.getAccessToken(token);
        assertFalse(token.get().isEmpty());
        // The blocking and callback forms of the token must agree.
        assertEquals(backend.getAccessToken(), token.get());
        // Changes reach the listener on the main looper, so the test waits for them instead of
        // checking at once.
        Answer.until(() -> changes.contains(true));
        Answer<User> current = new Answer<>();
        backend.currentUser(current);
        assertEquals(anonymous.getSubscriber().getId(), current.get().getSubscriber().getId());

        // each token method reaches the backend as its own kind of account
        for (AuthMethod method : Arrays.asList(AuthMethod.google("g-token"), AuthMethod.facebook("f-token"),
                AuthMethod.firebase("fb-token"), AuthMethod.twitter("t-token"), AuthMethod.github("gh-token"),
                AuthMethod.pango("p-token"), AuthMethod.customOauth("o-token"), AuthMethod.custom("c-token", "partner"))) {
            User user = login(method);
            // The backend names each account after its login type followed by a space, e.g. a
            // google login gives a name starting "google ".
            assertTrue(user + " for " + method, user.getSubscriber().getName().startsWith(method.getType() + " "));
            // Each token method gives a different subscriber from the anonymous one.
            assertTrue(user.getSubscriber().getId() != anonymous.getSubscriber().getId());
        }
        // an empty token is refused by the backend and keeps the earlier login
        String before = backend.getAccessToken();
        Answer<User> empty = new Answer<>();
        backend.login(AuthMethod.google(""), empty);
        // An empty google token is refused with 400 "INVALID", and the token from the earlier
        // login stays in place.
        assertApiError(HttpURLConnection.HTTP_BAD_REQUEST, "INVALID", empty.failure());
        assertEquals(before, backend.getAccessToken());

        logout().get();
        assertFalse(backend.isLoggedIn());
        assertEquals("", backend.getAccessToken());
        // Only the last recorded change must be false; earlier entries hold the true values from
        // the logins.
        Answer.until(() -> changes.get(changes.size() - 1) == Boolean.FALSE);
        subscription.cancel();
        // logging out again, with nobody logged in, is harmless
        logout().get();
    }

    @Test
    public void locationsNeedALogin() {
        Answer<AvailableLocations> before = new Answer<>();
        backend.locations(ConnectionType.HYDRA_TCP, before);
        // Without a session, locations fails with the same 401 CODE_NOT_AUTHORIZED as currentUser.
        assertApiError(HttpURLConnection.HTTP_UNAUTHORIZED, PartnerApiException.CODE_NOT_AUTHORIZED, before.failure());

        login(AuthMethod.anonymous());
        Answer<AvailableLocations> after = new Answer<>();
        backend.locations(ConnectionType.HYDRA_TCP, after);
        List<String> names = new ArrayList<>();
        for (Location location : after.get().getLocations()) {
            names.add(location.getName());
        }
        assertEquals(Arrays.asList("us", "de", "jp"), names);
        assertEquals("127.0.0.1", after.get().getDnsServers().get(0).getAddress());
    }

    @Test
    public void purchasesAndTraffic() {
        Answer<Void> noLogin = new Answer<>();
        backend.purchase("no-login-product", noLogin);
        assertApiError(HttpURLConnection.HTTP_UNAUTHORIZED, PartnerApiException.CODE_NOT_AUTHORIZED, noLogin.failure());

        // a new account, so the stand-in's next id is this account's id + 1
        User user = login(AuthMethod.firebase(UUID.randomUUID().toString()));
        Answer<RemainingTraffic> traffic = new Answer<>();
        backend.remainingTraffic(traffic);
        assertFalse(traffic.get().isUnlimited());
        // The limit is 1073741824 bytes, which is 2^30 (1 GiB), and the account is not unlimited.
        assertEquals(1073741824L, traffic.get().getTrafficLimit());
        // Remaining must equal the limit minus the amount used.
        assertEquals(traffic.get().getTrafficLimit() - traffic.get().getTrafficUsed(), traffic.get().getTrafficRemaining());

        String product = "product-" + UUID.randomUUID();
        Answer<Void> unpaid = new Answer<>();
        backend.purchase(product, unpaid);
        // A product that has not been paid for is refused with 402 "NOT_PAID".
        assertApiError(HttpURLConnection.HTTP_PAYMENT_REQUIRED, "NOT_PAID", unpaid.failure());

        // markPaid on the local backend lets the next purchase call of the same product succeed.
        Host.backend.markPaid(product);
        Answer<Void> paid = new Answer<>();
        backend.purchase(product, paid);
        paid.get();
        // The purchase id is taken to be the subscriber id plus 1; for example, subscriber 7 gives
        // purchase 8.
        int purchaseId = (int) user.getSubscriber().getId() + 1;
        Answer<Void> deleted = new Answer<>();
        backend.deletePurchase(purchaseId, deleted);
        deleted.get();
        // the purchase is gone: deleting it again is refused
        Answer<Void> again = new Answer<>();
        backend.deletePurchase(purchaseId, again);
        // The purchase was already deleted, so a second delete is refused with 404 "NOT_FOUND".
        assertApiError(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", again.failure());
    }
}
