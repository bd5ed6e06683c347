// Stand-in for AndroidX's androidx.appcompat.app.AppCompatActivity (served only by Google's repository):
// the app's activities run as plain android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity directly, while AndroidX's AppCompatActivity extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
