/*
 * Runs the app from the splash screen through one connect and disconnect, printing each screen's
 * text and trying to save a PNG of its decor view. After Host.start, the splash is given 15
 * simulated seconds, and the intent it started is used to build MainActivity. The test waits for
 * MainActivity's list to fill, then checks the first server and presses connect. It waits for the
 * state text and a selected location, then a second click must bring the state back to IDLE. A
 * screenshot that cannot be made only prints a note, so the run goes on.
 */
package start;

import static org.robolectric.Shadows.shadowOf;
import static unified.vpn.sdk.Answer.until;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ralvano.freevpnproxyserver.MainApp;
import com.ralvano.freevpnproxyserver.activities.MainActivity;
import com.ralvano.freevpnproxyserver.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import harness.DeviceRunner;
import harness.Host;

/**
 * The start command: runs the app as a device would, in Robolectric with the host harness and the
 * stand-ins, prints what each screen shows and writes a PNG of each screen to target/screens.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        Host.start();
        System.out.println("== MainApp started, SDK configured for carrier " + MainApp.carrierId);

        // setup() runs create, start, resume and visible, so the splash is on screen and its
        // loading has begun.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("== Splash screen: \"" + splash.txt.getText() + "\"");
        screenshot(splash.getWindow().getDecorView(), "1-splash");
        // Fifteen simulated seconds on the main looper gives the splash time to finish loading or
        // reach its fallback and start the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // If the splash started nothing, next is null and the line below fails with a
        // NullPointerException.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("   location: " + MainApp.location + ", next screen: " + next.getComponent().getShortClassName());

        // Building MainActivity from the splash's own intent starts it as the splash asked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        until(() -> main.adapter.getCount() > 0);
        print(main, "Main screen");
        screenshot(main.getWindow().getDecorView(), "2-main");

        // The first row is checked before the click, so connect acts on that server, which the
        // title below names.
        main.serverList.setItemChecked(0, true);
        main.connectButton.performClick();
        until(() -> main.stateText.getText().toString().endsWith("CONNECTED"));
        // The connect is only treated as done once the app has also set a selected location.
        until(() -> MainApp.selectedLocation != null);
        print(main, "Connected to " + main.adapter.getItem(0));
        screenshot(main.getWindow().getDecorView(), "3-connected");

        main.connectButton.performClick();
        until(() -> main.stateText.getText().toString().endsWith("IDLE"));
        print(main, "Disconnected");
        screenshot(main.getWindow().getDecorView(), "4-disconnected");
    }

    private static void print(MainActivity main, String title) {
        System.out.println("== " + title);
        System.out.println("   " + main.locationText.getText());
        System.out.println("   " + main.stateText.getText() + "   [" + main.connectButton.getText() + "]");
        ListView list = main.serverList;
        // Each row is printed with "(*)" when checked and "( )" otherwise, following the list's
        // own checked state.
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("   " + (list.isItemChecked(i) ? "(*) " : "( ) ") + list.getItemAtPosition(i));
        }
    }

    private static void screenshot(View view, String name) {
        try {
            // Uses the laid-out size of the view; a zero width or height makes createBitmap throw,
            // and the catch below reports it.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            // The result of mkdirs is ignored; a directory that already exists is fine.
            dir.mkdirs();
            File file = new File(dir, name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screen written to " + file.getPath());
        } catch (Exception | UnsatisfiedLinkError e) {
            System.out.println("   no PNG for this screen: " + e);
        }
    }
}
