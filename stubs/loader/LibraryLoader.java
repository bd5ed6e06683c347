// Stand-in for the native VPN engine's library loader (a device loads libhydra.so): the engine
// here is the Java stand-in AFHydra, so there is nothing to load.
package loader;

import android.content.Context;

public class LibraryLoader {
    public void loadLibrary(Context context, String name) {
    }
}
