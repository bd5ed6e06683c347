package com.ralvano.freevpnproxyserver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import harness.DeviceRunner;
import unified.vpn.sdk.UnifiedSdk;

@RunWith(DeviceRunner.class)
public class AppStartTest {
    @Test
    public void startConfiguresTheSdk() {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        assertSame(app, MainApp.instance);
        assertNotNull(app.sdk);
        assertSame(app.sdk, UnifiedSdk.getInstance());
    }
}
