package app.openconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", "
                + ((TextView) activity.findViewById(R.id.vrsion)).getText());
        String pin = System.getProperty("pin");
        if (pin != null) {
            ((EditText) activity.findViewById(R.id.edit_pin)).setText(pin);
            activity.findViewById(R.id.btn_connect).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("PIN field: " + ((TextView) activity.findViewById(R.id.edit_pin)).getText());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status)).getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.message) != null)
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Next screen: " + (next == null ? "none" : next.getComponent().getClassName()));
        System.out.println("Preferences: " + ((MyVpnApp) app).getApp_preference().getAll());
    }
}
