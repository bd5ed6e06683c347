/*
 * Checks the SDK's building blocks one at a time: DepsLocator registration, factories and missing
 * types; the Inflator that builds objects from a DelegateConfig type name and params;
 * KeyValueStorage change listeners; VpnException helpers; ExceptionContainer crossing a Parcel;
 * and JsonPatch building. The nested classes are fixtures: Registered keeps the args its factory
 * got, NeverRegistered is not registered anywhere, Inflated has a no-arg and a two-arg constructor
 * for the inflater, and HoldingException carries a field that cannot be serialized.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import harness.DeviceRunner;
import inflate.DelegateConfig;
import inflate.InflateException;
import inflate.Inflator;

/** The foundation rules the SDK rests on: the locator, the inflater, storage, errors. */
@RunWith(DeviceRunner.class)
public class FoundationRulesTest {

    static class Registered {
        /**
         * Whatever map provide passed to the factory; null when provide is called without one.
         */
        final Map<String, Object> args;

        Registered(Map<String, Object> args) {
            this.args = args;
        }
    }

    static class NeverRegistered {
    }

    public static class Inflated {
        final String name;
        final int count;

        public Inflated() {
            this("none", 0);
        }

        public Inflated(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    static class HoldingException extends Exception {
        /**
         * Object is not Serializable, so this exception cannot be written in serialized form,
         * which drives the unserializable-cause case below.
         */
        final Object held = new Object();
    }

    @Test
    public void depsLocatorRules() {
        DepsLocator locator = DepsLocator.instance();
        Registered fallback = new Registered(null);
        // With a null instance, registerSingletonOr registers the fallback and returns it.
        assertSame(fallback, locator.registerSingletonOr(Registered.class, null, fallback));
        assertSame(fallback, locator.provide(Registered.class));
        Registered given = new Registered(null);
        // A non-null instance wins over the fallback and replaces the singleton registered just
        // before.
        assertSame(given, locator.registerSingletonOr(Registered.class, given, fallback));
        assertSame(given, locator.provide(Registered.class));

        // a factory replaces the singleton and gets the map handed to provide
        locator.registerFactory(Registered.class, Registered::new);
        Map<String, Object> args = new HashMap<>();
        args.put("client", "c");
        assertSame(args, locator.provide(Registered.class, args).args);
        // provide without args still goes through the factory, which then gets a null map.
        assertNull(locator.provide(Registered.class).args);

        try {
            locator.provide(NeverRegistered.class);
            fail("provide of a missing type gave something");
        } catch (IllegalStateException expected) {
            // nothing registered
        }
        // optional answers a missing type with null where provide throws.
        assertNull(locator.optional(NeverRegistered.class));
    }

    @Test
    public void inflatorRules() {
        Gson gson = new Gson();
        String type = Inflated.class.getName();
        // JSON numbers arrive as Double and still fit an int parameter
        DelegateConfig<Inflated> config = gson.fromJson("{\"type\":\"" + type + "\",\"params\":[\"a\",2]}",
                new TypeToken<DelegateConfig<Inflated>>() { }.getType());
        // The params "a" and 2 are matched to the constructor taking a String and an int.
        Inflated inflated = Inflator.INSTANCE.inflate(config);
        assertEquals("a", inflated.name);
        assertEquals(2, inflated.count);
        // Without params the no-arg constructor is used, giving name "none".
        Inflated plain = Inflator.INSTANCE.inflate(gson.fromJson("{\"type\":\"" + type + "\"}",
                new TypeToken<DelegateConfig<Inflated>>() { }.getType()));
        assertEquals("none", plain.name);

        // An unknown class, and a known class whose second param cannot fill the int parameter.
        List<DelegateConfig<Inflated>> bad = Arrays.asList(
                new DelegateConfig<>("no.such.Class", new ArrayList<>()),
                new DelegateConfig<>(type, new ArrayList<>(Arrays.asList("a", "not a number"))));
        for (DelegateConfig<Inflated> spec : bad) {
            try {
                Inflator.INSTANCE.inflate(spec);
                fail("Inflated " + spec);
            } catch (InflateException expected) {
                // the spec names nothing that can be created
            }
            // the SDK's set-up falls back to its default for such a spec
            assertNull(UnifiedSdkDeps.safeInflate(spec));
        }
    }

    @Test
    public void storageNotifiesListenersOfTheirKey() {
        KeyValueStorage storage = DepsLocator.instance().provide(KeyValueStorage.class);
        List<String> ofKey = new CopyOnWriteArrayList<>();
        List<String> ofAll = new CopyOnWriteArrayList<>();
        // A listener for a single key.
        ObservableSubscription one = storage.observeChanges("rules.key", ofKey::add);
        // a null key hears every key (the SDK's own writes too: keep this test's)
        ObservableSubscription all = storage.observeChanges(null, key -> {
            if (key != null && key.startsWith("rules.")) {
                ofAll.add(key);
            }
        });

        // Two keys in one edit; apply may notify asynchronously, so the test waits for both keys
        // before checking.
        storage.edit().putString("rules.key", "v").putLong("rules.other", 5).apply();
        Answer.until(() -> ofAll.size() == 2);
        // The single-key listener heard only its own key.
        assertEquals(Collections.singletonList("rules.key"), ofKey);
        assertTrue(ofAll.containsAll(Arrays.asList("rules.key", "rules.other")));
        assertEquals("v", storage.getString("rules.key", ""));
        assertEquals(5, storage.getLong("rules.other", 0));

        one.cancel();
        // After its cancel, the removal reaches only the all-keys listener, which makes the third
        // entry.
        storage.edit().remove("rules.key").commit();
        Answer.until(() -> ofAll.size() == 3);
        assertEquals(1, ofKey.size());
        assertEquals("", storage.getString("rules.key", ""));
        all.cancel();
    }

    @Test
    public void vpnExceptionStatics() {
        VpnTransportException transport = new VpnTransportException(181, "engine");
        IOException io = new IOException("boom");
        // cast returns a VpnException as it is and wraps any other exception, keeping it as the
        // cause and copying its message.
        assertSame(transport, VpnException.cast(transport));
        VpnException wrapped = VpnException.cast(io);
        assertSame(io, wrapped.getCause());
        assertEquals("boom", wrapped.getMessage());

        // A transport exception reports its own code, 181; the plain IOException reports 1.
        assertEquals(181, VpnException.trackerErrorCode(transport));
        assertEquals(1, VpnException.trackerErrorCode(io));
        assertEquals("VpnTransportException:181", VpnException.formatTrackerName(transport));
        assertEquals("IOException", VpnException.formatTrackerName(io));
        // fromReason with "a_user" yields an exception whose tracker name is
        // ConnectionCancelledException.
        assertEquals("ConnectionCancelledException", VpnException.formatTrackerName(VpnException.fromReason("a_user")));

        Bundle params = new Bundle();
        params.putString("reason", "test");
        Bundle out = new Bundle();
        // addTrackingParamsToException wraps the exception with the params;
        // handleTrackingException copies them into out and returns the inner exception.
        assertSame(io, VpnException.handleTrackingException(VpnException.addTrackingParamsToException(io, params), out));
        assertEquals("test", out.getString("reason"));
    }

    @Test
    public void exceptionContainerCrossesAParcel() {
        // roundTrip also asserts that the exception keeps its class across the parcel.
        VpnTransportException transport = (VpnTransportException) roundTrip(new VpnTransportException(181, "engine"));
        assertEquals(181, transport.getCode());
        assertEquals("engine", transport.getMessage());
        PartnerApiException api = (PartnerApiException) roundTrip(new PartnerApiException(402, "NOT_PAID", "unpaid"));
        assertEquals(402, api.getCode());
        assertEquals("NOT_PAID", api.getContent());
        // tracking params stay behind, the cause goes along
        Bundle params = new Bundle();
        params.putString("reason", "test");
        TrackableException trackable = (TrackableException) roundTrip(
                (VpnException) VpnException.addTrackingParamsToException(new VpnException("inner"), params));
        assertEquals("inner", trackable.getCause().getMessage());
        // Only the cause survives the parcel; the tracking bundle comes back empty.
        assertTrue(trackable.getTrackingData().isEmpty());

        // a cause that cannot be serialized does not stop the error crossing
        VpnException unserializable = roundTrip(new VpnException(new HoldingException()));
        // With the cause unwritable, the message that comes back is the cause's class name.
        assertEquals(HoldingException.class.getName(), unserializable.getMessage());

        // what is no exception at all still reads as one
        Parcel parcel = Parcel.obtain();
        // A bare string where an ExceptionContainer expects its data.
        parcel.writeString("not an exception");
        parcel.setDataPosition(0);
        VpnException unreadable = ExceptionContainer.CREATOR.createFromParcel(parcel).getException();
        parcel.recycle();
        // Even unreadable data gives an exception with a message.
        assertTrue(unreadable.getMessage() != null);
    }

    @Test
    public void jsonPatchFindNarrowsTheLastOperation() throws Exception {
        // Two operations; find applies to the array-add, the last one built before it.
        JSONArray patches = new JSONArray(JsonPatch.create()
                .set("a", "b", 1)
                .arrayAdd("list", "items", "x").find("id", 7)
                .build());
        assertEquals(2, patches.length());
        assertEquals("array-add", patches.getJSONObject(1).getString("action"));
        // The find value lands on the second operation as where-value.
        assertEquals(7, patches.getJSONObject(1).getInt("where-value"));
    }

    private static VpnException roundTrip(VpnException exception) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(new ExceptionContainer(exception), 0);
            // Rewinds to the start; without it the read would begin after the written data.
            parcel.setDataPosition(0);
            ExceptionContainer read = parcel.readParcelable(ExceptionContainer.class.getClassLoader(), ExceptionContainer.class);
            assertEquals(exception.getClass(), read.getException().getClass());
            return read.getException();
        } finally {
            // Recycling in finally returns the parcel even when an assertion fails.
            parcel.recycle();
        }
    }
}
