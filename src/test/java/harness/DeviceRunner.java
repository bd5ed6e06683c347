package harness;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * The host's part a device does and Robolectric does not: the manifest's content providers are
 * created before Application.onCreate, and bindService reaches the app's own services' onBind.
 */
public class DeviceRunner extends RobolectricTestRunner {
    static {
        // Set in the static block so it is in place before the runner builds any sandbox.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // Called by reflection on the sandbox's environment object.
        Method install = environment.getClass().getMethod("setInstallContentProviders", boolean.class);
        // Providers are installed only while super.beforeTest sets up the application, then
        // switched off again.
        install.invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        install.invoke(environment, false);
    }
}
