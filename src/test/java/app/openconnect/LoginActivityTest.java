/*
 * Checks LoginActivity under Robolectric: the first screen, the automatic-time check, forwarding
 * when already logged in, PIN validation, the phone-permission flow, the offline and update
 * dialogs, and two static helpers. Its static helpers for launching, tapping, and reading status
 * and dialogs are shared with LaunchApp and PinLoginTest. Each test starts with automatic time on
 * and no database file named.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Twelve digits, the length the PIN field accepts; eleven are refused in checksPinBeforeLogin.
     */
    static final String PIN = "123456789012";
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void automaticTime() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // Drops a file path another test may have set; with no path the database reads as an empty
        // object.
        System.clearProperty("firestore.data");
    }

    static LoginActivity launch() {
        // setup runs create, start, post-create and resume and makes the window visible, so
        // whatever the activity does on launch has already happened.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static void tapConnect(Activity activity, String pin) {
        ((EditText) activity.findViewById(R.id.edit_pin)).setText(pin);
        activity.findViewById(R.id.btn_connect).performClick();
    }

    static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    static String dialogMessage() {
        // Only a showing AlertDialog counts. The progress overlay is a plain Dialog, so while it
        // alone shows, this returns null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Taps the latest dialog's button; returns the screen it opens. */
    static Intent tapDialogButton(Activity activity) {
        // Earlier starts are cleared so the returned intent can only come from this button; idling
        // lets the click's posted work finish.
        shadowOf(activity).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    static void grantPhone(String deviceId) {
        Application app = RuntimeEnvironment.getApplication();
        // Both the permission and the device id are set; a null id stands for a phone without
        // telephony.
        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
    }

    @Test
    public void opensLoginScreenWithSavedPin() {
        ((MyVpnApp) app).getApp_preference().edit().putString("pin", PIN).commit();
        LoginActivity activity = launch();
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.vrsion)).getText().toString());
        EditText pin = activity.findViewById(R.id.edit_pin);
        assertEquals(PIN, pin.getText().toString());
        // A thirteenth digit is dropped, so the field keeps at most twelve characters.
        pin.setText(PIN + "3");
        assertEquals(PIN, pin.getText().toString());
        // A saved PIN alone doesn't forward to the next screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void asksForAutomaticTimeOnCreateAndOnStart() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
        // The dialog already shows after create, and start shows it again, making two.
        assertEquals("Please Enabled Automatic date&time in Settings.", dialogMessage());
        controller.start();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(Settings.ACTION_DATE_SETTINGS, tapDialogButton(controller.get()).getAction());
    }

    @Test
    public void goesStraightOnWhenLoggedInOrOnVpn() {
        // Clearing before each key means only that key is set, so each one alone is shown to
        // forward.
        for (String key : new String[]{"login", "vpn"}) {
            ((MyVpnApp) app).getApp_preference().edit().clear().putBoolean(key, true).commit();
            LoginActivity activity = launch();
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void showPinButtonTogglesPinAndBackground() {
        LoginActivity activity = launch();
        EditText pin = activity.findViewById(R.id.edit_pin);
        Button button = activity.findViewById(R.id.btn_pwd);
        button.performClick();
        // Each tap flips between showing and hiding the PIN and swaps the button's drawable to
        // match.
        assertTrue(pin.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(R.drawable.ic_visibile, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_invisibile, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void checksPinBeforeLogin() {
        LoginActivity activity = launch();
        TextView status = activity.findViewById(R.id.status);
        tapConnect(activity, "");
        assertEquals("Please Enter PIN", status.getText().toString());
        assertEquals(app.getColor(R.color.back_graindent_red), status.getCurrentTextColor());
        tapConnect(activity, "12345678901");
        assertEquals("Pin Must Be 12 Digits", status.getText().toString());
        // Neither refusal gets as far as asking for the phone permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void asksForPhonePermissionUntilDeniedForGood() {
        LoginActivity activity = launch();
        tapConnect(activity, PIN);
        assertEquals(permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With the rationale flag set, a fresh launch still asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission.READ_PHONE_STATE, true);
        activity = launch();
        tapConnect(activity, PIN);
        assertEquals(permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once the rationale is off again after earlier requests, no request is made. Instead, the
        // dialog's button opens this app's details settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission.READ_PHONE_STATE, false);
        activity = launch();
        tapConnect(activity, PIN);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Intent settings = tapDialogButton(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:app.openconnect", settings.getDataString());
    }

    @Test
    public void grantedPermissionGoesOnToVerifyPin() {
        LoginActivity activity = launch();
        tapConnect(activity, PIN);
        grantPhone(null); // a phone without telephony has no device id
        // The activity answers request code 10 as the phone permission. The looper isn't idled, so
        // the state checked comes before any lookup result.
        activity.onRequestPermissionsResult(10, new String[]{permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Verifying Pin...", status(activity));
        // Android's Log throws on a null message; Robolectric's only records it
        assertNotNull(ShadowLog.getLogsForTag("checkdeviceid").get(0).msg);
        assertTrue(activity.hud.isShowing());
        assertFalse(activity.btnenter.isEnabled());
    }

    @Test
    public void offlineShowsOfflineMessage() {
        grantPhone("356938035643809");
        // With no active network, the tap ends in the offline dialog, and the overlay is not left
        // showing.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = launch();
        tapConnect(activity, PIN);
        assertEquals(app.getString(R.string.offline), dialogMessage());
        assertFalse(activity.hud.isShowing());
    }

    @Test
    public void declinedUpdateAsksToUpdate() {
        LoginActivity activity = launch();
        // A result for code 112 that was cancelled is treated as a declined update; the dialog's
        // button opens this package's store page.
        activity.onActivityResult(112, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.app_update), dialogMessage());
        assertEquals("market://details?id=app.openconnect", tapDialogButton(activity).getDataString());
    }

    @Test
    public void publicHelpersReadTimeSettingAndPhoneId() {
        assertTrue(LoginActivity.isTimeAutomatic(app));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        assertFalse(LoginActivity.isTimeAutomatic(app));

        // Without the phone permission the id is not_found; with it but no IMEI, it falls back to
        // Build.SERIAL; once an IMEI is set, that wins.
        assertEquals("not_found", LoginActivity.getUniqueIMEIId(app));
        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE);
        assertEquals(Build.SERIAL, LoginActivity.getUniqueIMEIId(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("490154203237518");
        assertEquals("490154203237518", LoginActivity.getUniqueIMEIId(app));
    }

    @Test
    public void declaredPermissionsMatchManifestClass() throws Exception {
        Set<String> declared = new HashSet<>();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Compares the permissions this package declares with the constants of the generated
        // Manifest.permission class, whose static fields are read with a null instance.
        for (PermissionInfo permissionInfo : info.permissions)
            declared.add(permissionInfo.name);
        Set<String> named = new HashSet<>();
        for (Field field : app.openconnect.Manifest.permission.class.getFields())
            named.add((String) field.get(null));
        assertEquals(named, declared);
    }
}
