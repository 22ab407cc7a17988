/*
 * Runs the real launch path under Robolectric. It looks up the package's launcher activity, builds
 * it through setup, and optionally types the pin system property and taps connect. It then prints
 * the screen, the PIN field, the status, any dialog, the next activity and the saved preferences.
 * Automatic time and a granted phone permission with a device id are set first, so launch isn't
 * stopped by the date dialog or the permission request.
 */
package app.openconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android starts it, on a phone set up as a user's would be, and prints what it shows:
 * mvn -q test -Dtest=LaunchApp -Dfirestore.data=FILE -Dpin=PIN
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        LoginActivityTest.grantPhone("356938035643809");

        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", "
                + ((TextView) activity.findViewById(R.id.vrsion)).getText());
        String pin = System.getProperty("pin");
        if (pin != null) {
            LoginActivityTest.tapConnect(activity, pin);
            // Runs listeners queued on the main looper, such as database task results, before
            // anything is printed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("PIN field: " + ((TextView) activity.findViewById(R.id.edit_pin)).getText());
        System.out.println("Status: " + LoginActivityTest.status(activity));
        if (LoginActivityTest.dialogMessage() != null)
            System.out.println("Dialog: " + LoginActivityTest.dialogMessage());
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Next screen: " + (next == null ? "none" : next.getComponent().getClassName()));
        System.out.println("Preferences: " + ((MyVpnApp) app).getApp_preference().getAll());
    }
}
