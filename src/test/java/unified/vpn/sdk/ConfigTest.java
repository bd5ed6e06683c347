package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import harness.DeviceRunner;
import harness.Host;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Job 10: config sections, remote config and CNL lists against the backend stand-in.
 */
@RunWith(DeviceRunner.class)
public class ConfigTest {
    private static final String SERVED_WELCOME = "Hello from the backend stand-in";

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        new Outcome<Void>().run(a -> UnifiedSdk.getInstance().getBackend().logout(a));
    }

    @Test
    public void configSectionsAreFetchedAndReset() throws Exception {
        Config config = UnifiedSdk.getInstance().getConfig();
        List<SectionDescriptor> wanted = Arrays.asList(
                new SectionDescriptor("app_settings"), new SectionDescriptor("no_such_section"));
        Map<String, String> params = Collections.singletonMap("platform", "android");

        // no login: no config token, so nothing is served and nothing fails
        assertEquals("", content(suspend(c -> config.fetch(wanted, params, c))));

        login();
        SectionList sections = suspend(c -> config.fetch(wanted, params, c));
        assertTrue(content(sections), content(sections).contains("\"rate_dialog_days\":3"));
        assertEquals(Collections.singletonList("app-settings-1"),
                sections.getSection(new SectionDescriptor("app_settings")).getMeta().getIds());
        assertEquals("", sections.getSection(new SectionDescriptor("no_such_section")).getContent());

        // reset drops the stored sections: logged out, a fetch has nothing left to return
        suspend(config::reset);
        new Outcome<Void>().run(a -> UnifiedSdk.getInstance().getBackend().logout(a));
        assertEquals("", content(suspend(c -> config.fetch(wanted, params, c))));
    }

    @Test
    public void remoteConfigUpdateServesValuesAndNotifies() {
        RemoteConfig remoteConfig = UnifiedSdk.getInstance().getRemoteConfig();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("welcome_message", "default welcome");
        defaults.put("only_default", "d");
        remoteConfig.setDefaults(defaults);
        List<String> changed = Collections.synchronizedList(new ArrayList<>());
        ObservableSubscription subscription = remoteConfig.listen(changed::add);

        // no login: the update fails and the defaults answer
        assertNotNull(new Outcome<Void>().run(a -> remoteConfig.update(0, a)).error);
        assertEquals("default welcome", remoteConfig.get("welcome_message", null));
        assertEquals(0, remoteConfig.lastFetchTime());

        login();
        assertNull(new Outcome<Void>().run(a -> remoteConfig.update(0, a)).error);
        assertEquals(SERVED_WELCOME, remoteConfig.get("welcome_message", null));
        assertEquals(30.0, remoteConfig.get("connect_timeout_seconds", null));
        assertEquals("d", remoteConfig.get("only_default", "x"));
        assertEquals("x", remoteConfig.get("absent", "x"));
        assertTrue(remoteConfig.lastFetchTime() > 0);
        waitUntil(() -> changed.contains("welcome_message"));
        subscription.cancel();
    }

    @Test
    public void remoteConfigIsKeptForItsTtl() {
        RemoteConfig remoteConfig = UnifiedSdk.getInstance().getRemoteConfig();
        login();
        assertNull(new Outcome<Void>().run(a -> remoteConfig.update(0, a)).error);
        long fetched = remoteConfig.lastFetchTime();
        new Outcome<Void>().run(a -> UnifiedSdk.getInstance().getBackend().logout(a));

        // inside the TTL the stored config answers without the backend, which now refuses
        assertNull(new Outcome<Void>().run(a -> remoteConfig.update(3600, a)).error);
        assertEquals(fetched, remoteConfig.lastFetchTime());
        // outside it the backend is asked again
        assertNotNull(new Outcome<Void>().run(a -> remoteConfig.update(0, a)).error);
        assertEquals(SERVED_WELCOME, remoteConfig.get("welcome_message", null));
    }

    @Test
    public void cnlListsRoundTrip() {
        Cnl cnl = UnifiedSdk.getInstance().getCnl();
        assertEquals(Collections.emptyList(), new Outcome<List<CnlConfig>>().run(cnl::loadList).value);

        List<CnlConfig> list = Arrays.asList(
                new CnlConfig(CnlConfig.NetworkType.WIFI, Collections.singletonList("home"),
                        Collections.emptyList(), CnlConfig.Authorization.SECURE, CnlConfig.Action.DISABLE),
                new CnlConfig(null, Collections.emptyList(), Collections.emptyList(), null, CnlConfig.Action.ENABLE));
        assertNull(new Outcome<Void>().run(a -> cnl.updateList(list, a)).error);
        assertEquals(list, new Outcome<List<CnlConfig>>().run(cnl::loadList).value);

        assertNull(new Outcome<Void>().run(cnl::clear).error);
        assertEquals(Collections.emptyList(), new Outcome<List<CnlConfig>>().run(cnl::loadList).value);
    }

    private static String content(SectionList sections) {
        return sections.getSection(new SectionDescriptor("app_settings")).getContent();
    }

    static void login() {
        Outcome<User> login = new Outcome<User>().run(a -> UnifiedSdk.getInstance().getBackend().login(AuthMethod.anonymous(), a));
        assertNull(login.error);
    }

    /** Calls a suspend function from Java and waits for it, idling the main looper meanwhile. */
    @SuppressWarnings("unchecked")
    static <T> T suspend(Function<Continuation<T>, Object> call) throws Exception {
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
        if (direct != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return (T) direct;
        }
        waitUntil(() -> {
            synchronized (done) {
                return done[0];
            }
        });
        ResultKt.throwOnFailure(outcome[0]);
        return (T) outcome[0];
    }

    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The outcome of an SDK callback: run(call) waits until one arrives. */
    static final class Outcome<T> implements Callback<T>, CompletableCallback {
        volatile T value;
        volatile VpnException error;
        volatile boolean done;

        Outcome<T> run(java.util.function.Consumer<Outcome<T>> call) {
            call.accept(this);
            waitUntil(() -> done);
            return this;
        }

        @Override
        public void success(T response) {
            value = response;
            done = true;
        }

        @Override
        public void failure(VpnException e) {
            error = e;
            done = true;
        }

        @Override
        public void complete() {
            done = true;
        }

        @Override
        public void error(VpnException e) {
            failure(e);
        }
    }
}
