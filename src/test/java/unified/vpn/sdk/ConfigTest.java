/*
 * Exercises three stores reached through UnifiedSdk against the Host backend that setUp starts:
 * config sections fetched through a Kotlin suspend API, remote config with defaults, listeners and
 * a TTL, and CNL lists that are saved, loaded and cleared. Each test sets its own login state with
 * login and logout, and tearDown logs out so no session carries over to the next test. The suspend
 * helper lets these blocking test methods call suspend functions by handing them a hand-made
 * Continuation and waiting for its result.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unified.vpn.sdk.Answer.until;
import static unified.vpn.sdk.VpnTestSupport.login;
import static unified.vpn.sdk.VpnTestSupport.logout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import harness.DeviceRunner;
import harness.Host;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Config sections, remote config and CNL lists against the backend stand-in.
 */
@RunWith(DeviceRunner.class)
public class ConfigTest {
    /**
     * The welcome_message value a logged-in update is expected to store; it has to match what the
     * Host backend serves.
     */
    private static final String SERVED_WELCOME = "Hello from the backend stand-in";

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        // tearDown only ends the session; remote config values and CNL lists written by a test
        // stay in storage afterwards.
        logout();
    }

    @Test
    public void configSectionsAreFetchedAndReset() throws Exception {
        Config config = UnifiedSdk.getInstance().getConfig();
        // One section the backend knows and one it does not, so both a filled result and an empty
        // one are checked in the same fetch.
        List<SectionDescriptor> wanted = Arrays.asList(
                new SectionDescriptor("app_settings"), new SectionDescriptor("no_such_section"));
        Map<String, String> params = Collections.singletonMap("platform", "android");

        // no login: no config token, so nothing is served and nothing fails
        assertEquals("", content(suspend(c -> config.fetch(wanted, params, c))));

        login();
        // The same fetch after login: app_settings must carry rate_dialog_days 3 and meta id
        // app-settings-1, while the unknown section still comes back as an entry, only with empty
        // content.
        SectionList sections = suspend(c -> config.fetch(wanted, params, c));
        assertTrue(content(sections), content(sections).contains("\"rate_dialog_days\":3"));
        assertEquals(Collections.singletonList("app-settings-1"),
                sections.getSection(new SectionDescriptor("app_settings")).getMeta().getIds());
        assertEquals("", sections.getSection(new SectionDescriptor("no_such_section")).getContent());

        // reset drops the stored sections: logged out, a fetch has nothing left to return
        suspend(config::reset);
        logout();
        assertEquals("", content(suspend(c -> config.fetch(wanted, params, c))));
    }

    @Test
    public void remoteConfigUpdateServesValuesAndNotifies() {
        RemoteConfig remoteConfig = UnifiedSdk.getInstance().getRemoteConfig();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("welcome_message", "default welcome");
        defaults.put("only_default", "d");
        remoteConfig.setDefaults(defaults);
        // Synchronized because the listener may be called from another thread while the test
        // thread polls the list in until.
        List<String> changed = Collections.synchronizedList(new ArrayList<>());
        ObservableSubscription subscription = remoteConfig.listen(changed::add);

        // no login: the update fails and the defaults answer
        assertNotNull(new Answer<Void>().run(a -> remoteConfig.update(0, a)).error);
        assertEquals("default welcome", remoteConfig.get("welcome_message", null));
        assertEquals(0, remoteConfig.lastFetchTime());

        login();
        assertNull(new Answer<Void>().run(a -> remoteConfig.update(0, a)).error);
        assertEquals(SERVED_WELCOME, remoteConfig.get("welcome_message", null));
        // The served number is compared as a Double, so 30.0 is expected rather than the int 30.
        assertEquals(30.0, remoteConfig.get("connect_timeout_seconds", null));
        // A key found only in the defaults keeps its default value over the call's own fallback
        // "x"; a key in neither map gets the fallback.
        assertEquals("d", remoteConfig.get("only_default", "x"));
        assertEquals("x", remoteConfig.get("absent", "x"));
        assertTrue(remoteConfig.lastFetchTime() > 0);
        // Changes reach the listener asynchronously, so the test polls for welcome_message and
        // then cancels the subscription so the listener does not outlive the test.
        until(() -> changed.contains("welcome_message"));
        subscription.cancel();
    }

    @Test
    public void remoteConfigIsKeptForItsTtl() {
        RemoteConfig remoteConfig = UnifiedSdk.getInstance().getRemoteConfig();
        login();
        assertNull(new Answer<Void>().run(a -> remoteConfig.update(0, a)).error);
        // The fetch time is saved so the test can show that the later TTL update did not fetch
        // again.
        long fetched = remoteConfig.lastFetchTime();
        logout();

        // inside the TTL the stored config answers without the backend, which now refuses
        assertNull(new Answer<Void>().run(a -> remoteConfig.update(3600, a)).error);
        // An unchanged lastFetchTime proves the update with a 3600 TTL used the stored copy
        // instead of the backend.
        assertEquals(fetched, remoteConfig.lastFetchTime());
        // outside it the backend is asked again
        assertNotNull(new Answer<Void>().run(a -> remoteConfig.update(0, a)).error);
        // A failed refetch leaves the values stored earlier in place.
        assertEquals(SERVED_WELCOME, remoteConfig.get("welcome_message", null));
    }

    @Test
    public void cnlListsRoundTrip() {
        Cnl cnl = UnifiedSdk.getInstance().getCnl();
        // The test expects no CNL list to be stored at the start.
        assertEquals(Collections.emptyList(), new Answer<List<CnlConfig>>().run(cnl::loadList).value);

        Gson gson = new Gson();
        // The second entry has no type or authorized field; the exact text comparison below holds
        // only because Gson leaves null fields out by default and writes fields in the same order.
        String json = "[{\"type\":\"wifi\",\"ssid\":[\"home\"],\"bssid\":[],\"authorized\":\"secure\",\"action\":\"disable\"},"
                + "{\"ssid\":[],\"bssid\":[],\"action\":\"enable\"}]";
        List<CnlConfig> list = gson.fromJson(json, new TypeToken<List<CnlConfig>>() { }.getType());
        assertNull(new Answer<Void>().run(a -> cnl.updateList(list, a)).error);
        // Comparing JSON text covers every field without needing an equals on CnlConfig.
        assertEquals(json, gson.toJson(new Answer<List<CnlConfig>>().run(cnl::loadList).value));

        assertNull(new Answer<Void>().run(cnl::clear).error);
        assertEquals(Collections.emptyList(), new Answer<List<CnlConfig>>().run(cnl::loadList).value);
    }

    /**
     * Reads the app_settings content; for a fetch with nothing served this is the empty string.
     */
    private static String content(SectionList sections) {
        return sections.getSection(new SectionDescriptor("app_settings")).getContent();
    }

    /** Calls a suspend function from Java and waits for it, idling the main looper meanwhile. */
    @SuppressWarnings("unchecked")
    private static <T> T suspend(Function<Continuation<T>, Object> call) throws Exception {
        // One-element arrays give the anonymous continuation slots it can write from whatever
        // thread resumes it; done also serves as the lock for both slots.
        Object[] outcome = new Object[1];
        boolean[] done = new boolean[1];
        Object direct = call.apply(new Continuation<T>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                synchronized (done) {
                    outcome[0] = result;
                    done[0] = true;
                }
            }
        });
        // A call that finishes without suspending returns its value directly; otherwise it returns
        // the COROUTINE_SUSPENDED marker and the result arrives later through resumeWith.
        if (direct != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return (T) direct;
        }
        // Polling through until lets main-looper work run, which is where the suspended call can
        // resume.
        until(() -> {
            synchronized (done) {
                return done[0];
            }
        });
        // resumeWith gets a Kotlin Result in boxed form: throwOnFailure rethrows a failure, and
        // for a success the boxed object is the value itself.
        ResultKt.throwOnFailure(outcome[0]);
        return (T) outcome[0];
    }
}
