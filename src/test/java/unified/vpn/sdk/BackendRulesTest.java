/*
 * Checks the rules under the SDK's backend calls: how the URL rotator records failing URLs and
 * moves on, that backend error replies keep their HTTP code and content, that a body cut short
 * fails the request, and when stored credentials are dropped. Each test starts from Host.start
 * with the rotator stats cleared. tearDown puts back the single backend URL, clears the stats
 * again and logs out, because the tests change the URL list and the session. Results arrive either
 * through Answer, which idles the main looper, or as bolts Tasks that are waited on directly.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unified.vpn.sdk.VpnTestSupport.login;
import static unified.vpn.sdk.VpnTestSupport.logout;

import android.os.Bundle;

import com.ralvano.freevpnproxyserver.MainApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import bolts.Task;
import bolts.TaskCompletionSource;
import harness.DeviceRunner;
import harness.Host;

/** The rules the backend calls rest on: URL rotation, backend errors, stored credentials. */
@RunWith(DeviceRunner.class)
public class BackendRulesTest {
    /**
     * The tests expect a failure at this URL only once every URL given through UnifiedSdk.update
     * has failed.
     */
    private static final String CLIENT_URL = "https://vpn-backend.example";
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        Host.start();
        new UnifiedSdkDebug().clearUrlRotatorStats();
        backend = UnifiedSdk.getInstance().getBackend();
    }

    @After
    public void tearDown() {
        UnifiedSdk.update(Collections.singletonList(Host.backend.getUrl()));
        new UnifiedSdkDebug().clearUrlRotatorStats();
        logout();
    }

    /** A loopback URL nothing listens on. */
    private static String deadUrl() throws Exception {
        // Port 0 picks a free port; the socket closes when the try block ends, so nothing listens
        // on the URL returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * Blocks until the task ends, then turns a faulted task into an AssertionError so the test
     * fails with the task's cause.
     */
    private static <T> T result(Task<T> task) throws InterruptedException {
        task.waitForCompletion();
        if (task.isFaulted()) {
            throw new AssertionError(task.getError());
        }
        return task.getResult();
    }

    @Test
    public void rotatorTriesSavedUrlsFirstAndMovesPastADeadOne() throws Exception {
        ReportUrlPrefs prefs = DepsLocator.instance().provide(ReportUrlPrefs.class);
        // The dead URL is listed before the live one, so the login has to fail on it before it
        // reaches the backend.
        String dead = deadUrl();
        UnifiedSdk.update(Arrays.asList(dead, Host.backend.getUrl()));
        login();
        // The dead URL's failure time is kept so the check after the next call can show that it
        // was not tried again.
        long failed = prefs.lastFailure(dead);
        assertTrue(failed > 0);
        assertEquals(0, prefs.lastFailure(Host.backend.getUrl()));
        // the client's own URL comes after the saved ones and was never needed
        assertEquals(0, prefs.lastFailure(CLIENT_URL));

        // the next call goes straight to the live URL
        Answer<User> current = new Answer<>();
        backend.currentUser(current);
        current.get();
        // An unchanged failure time means the rotator went straight to the live URL this time.
        assertEquals(failed, prefs.lastFailure(dead));

        // a saved URL that can't form a request is rotated past as well
        UnifiedSdk.update(Arrays.asList("not a url", Host.backend.getUrl()));
        login();
        assertTrue(prefs.lastFailure("not a url") > 0);

        // no URL answers at all: a network error, not a backend answer
        UnifiedSdk.update(Collections.singletonList(deadUrl()));
        Answer<User> unreachable = new Answer<>();
        backend.currentUser(unreachable);
        VpnException error = unreachable.failure();
        assertTrue(String.valueOf(error), error instanceof PartnerRequestException);
        assertTrue(prefs.lastFailure(CLIENT_URL) > 0);
    }

    @Test
    public void backendErrorsKeepTheirCodes() throws Exception {
        // a token the backend does not know: its own 401, not the SDK's no-login shortcut
        new UnifiedSdkDebug().updateAccessToken(MainApp.carrierId, "stale-token");
        assertTrue(backend.isLoggedIn());
        Answer<User> current = new Answer<>();
        backend.currentUser(current);
        VpnException error = current.failure();
        assertTrue(String.valueOf(error), error instanceof PartnerApiException);
        assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, ((PartnerApiException) error).getCode());
        assertEquals(PartnerApiException.CODE_NOT_AUTHORIZED, ((PartnerApiException) error).getContent());
        // The error message names the path that was called.
        assertTrue(error.getMessage(), error.getMessage().contains("/user/current"));
        // the backend refuses the logout, yet the token is forgotten
        assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, ((PartnerApiException) logout().failure()).getCode());
        assertFalse(backend.isLoggedIn());

        // an unknown location is the backend's 400
        login();
        // The carrier's backend is taken from the deps holder by carrierId, so credentials can be
        // asked for directly, without the Answer callbacks.
        CarrierBackend carrier = DepsLocator.instance().provide(CarrierDepsHolder.class).backends.get(MainApp.carrierId);
        Task<PartnerApiCredentials> unknown = carrier.credentials(
                new CredentialsRequest.Builder().withLocation("zz").build(), new Bundle());
        unknown.waitForCompletion();
        // The task faults with the backend's reply: HTTP 400 with content "INVALID_LOCATION".
        PartnerApiException refused = (PartnerApiException) unknown.getError();
        assertEquals(HttpURLConnection.HTTP_BAD_REQUEST, refused.getCode());
        assertEquals("INVALID_LOCATION", refused.getContent());
    }

    @Test
    public void aResponseBodyThatBreaksOffIsAFailure() throws Exception {
        // A loopback socket with a backlog of 1, enough for the single request this test makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    String line;
                    // Reads header lines up to the blank line that ends them, so that the reply is
                    // sent after the whole request has arrived.
                    while ((line = request.readLine()) != null && !line.isEmpty()) {
                        // the request is not needed
                    }
                    // Content-Length promises 100 bytes but only 3 are sent; the socket then
                    // closes at the end of the try, leaving the body 97 bytes short.
                    client.getOutputStream().write(
                            "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\ncut".getBytes(StandardCharsets.US_ASCII));
                    client.getOutputStream().flush();
                } catch (IOException ignored) {
                    // the test fails on the missing answer
                }
            });
            peer.start();
            TaskCompletionSource<CallbackData> answer = new TaskCompletionSource<>();
            DepsLocator.instance().provide(SdkNetworkLayer.class).genericRequest(SdkNetworkLayer.RequestType.GET,
                    "http://127.0.0.1:" + server.getLocalPort() + "/", null, Collections.emptyMap(),
                    new ApiCallback<CallbackData>() {
                        @Override
                        public void success(CallbackData value) {
                            answer.setResult(value);
                        }

                        @Override
                        public void failure(PartnerRequestException e) {
                            answer.setError(e);
                        }
                    });
            // The 30 s bound turns a hung request into a test failure instead of an endless wait.
            assertTrue("no answer", answer.getTask().waitForCompletion(30, TimeUnit.SECONDS));
            assertTrue(answer.getTask().getError() instanceof PartnerRequestException);
            // Joining after the answer makes sure the peer thread has closed its socket before the
            // server socket closes.
            peer.join();
        }
    }

    @Test
    public void storedCredentialsExpire() throws Exception {
        login();
        CarrierBackend carrier = DepsLocator.instance().provide(CarrierDepsHolder.class).backends.get(MainApp.carrierId);
        // The repository is provided for a client of this carrier, so it reads the same stored
        // credentials that the carrier backend uses.
        CredentialsRepository repository = DepsLocator.instance().provide(CredentialsRepository.class,
                Collections.<String, Object>singletonMap("client", ClientInfo.newBuilder().carrierId(MainApp.carrierId).build()));
        CredentialsRequest de = new CredentialsRequest.Builder().withLocation("de").build();
        CredentialsRequest jp = new CredentialsRequest.Builder().withLocation("jp").build();
        // Real credentials for "de" are fetched first, so the stored ones can be compared by
        // username.
        PartnerApiCredentials credentials = result(carrier.credentials(de, new Bundle()));
        repository.store(de, credentials);
        assertEquals(credentials.getUsername(), repository.credentials(de).getUsername());
        assertNull(repository.credentials(jp));

        // The debug switch makes stored credentials count as expired, and notExpireCredentials
        // makes them count as valid again, without waiting.
        new UnifiedSdkDebug().expireCredentials(MainApp.carrierId);
        assertNull(repository.credentials(de));
        new UnifiedSdkDebug().notExpireCredentials(MainApp.carrierId);
        assertNotNull(repository.credentials(de));

        // loading for another location drops them; so does a logout
        repository.willLoadFor(jp);
        assertNull(repository.credentials(de));
        repository.store(de, credentials);
        logout().get();
        assertNull(repository.credentials(de));
    }
}
