/*
 * Checks for a grant first, then the rationale flag. Failing both, a saved asked_ flag tells a
 * first request apart from one the user has turned off.
 */
package app.openconnect.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.openconnect.MyVpnApp;

/** Turns a runtime permission's state into one of four answers. */
public class PermissionUtil {
    public interface PermissionAskListener {
        void onNeedPermission();

        void onPermissionPreviouslyDenied();

        void onPermissionDisabled();

        void onPermissionGranted();
    }

    public static void checkPermission(Activity activity, String permission, PermissionAskListener listener) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            listener.onPermissionPreviouslyDenied();
        } else {
            // The activity's Application must be MyVpnApp, or the cast fails. Without a rationale,
            // Android can't tell never-asked from denied for good, so the flag does: the first
            // call saves it and reports need, and later calls report disabled.
            SharedPreferences preferences = ((MyVpnApp) activity.getApplication()).getApp_preference();
            String asked = "asked_" + permission;
            if (preferences.getBoolean(asked, false)) {
                listener.onPermissionDisabled();
            } else {
                preferences.edit().putBoolean(asked, true).apply();
                listener.onNeedPermission();
            }
        }
    }
}
