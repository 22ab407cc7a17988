/*
 * Keeps the app-wide preferences, a private file named after the package that is opened in
 * onCreate and read or written by login and PermissionUtil. It also offers a network check, alert
 * dialogs and date strings in one fixed format. Dates written by getDemoDate or getExpiryDate
 * parse back with that same format in generate_expirystring to give the status line.
 */
package app.openconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FirebaseFirestore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MyVpnApp extends Application {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Day offsets that getDemoDate and getExpiryDate add to the current time.
     */
    private static final int DEMO_DAYS = 1;
    private static final int EXPIRY_DAYS = 30;

    SharedPreferences app_preference;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays null until onCreate runs, so every preference helper here needs the Application to
        // have been created first.
        app_preference = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    public SharedPreferences getApp_preference() {
        return app_preference;
    }

    public FirebaseFirestore getFiredbstore() {
        return FirebaseFirestore.getInstance();
    }

    public boolean IsNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network at all (null) and when one exists but isn't
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void invalid_pindailog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public void invalid_Datedailog(Activity activity, String message) {
        showOpeningDialog(activity, message, "Settings", new Intent(Settings.ACTION_DATE_SETTINGS));
    }

    public void update_Appdailog(Activity activity, String message) {
        showOpeningDialog(activity, message, "Update",
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    /** A dialog that can't be cancelled; its one button opens the given screen. */
    private void showOpeningDialog(final Activity activity, String message, String button, final Intent intent) {
        // With setCancelable(false), back or an outside tap can't close it; the button starts the
        // intent, and like any AlertDialog button it also closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.app_name))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(intent);
                    }
                })
                .show();
    }

    public String UniqueDeviceId() {
        // An empty string when nothing has been saved under devid.
        return app_preference.getString("devid", "");
    }

    public Date getTimstap() {
        return new Date();
    }

    public String getcurrentDate() {
        return formatDate(0);
    }

    public String getDemoDate() {
        return formatDate(DEMO_DAYS);
    }

    public String getExpiryDate() {
        return formatDate(EXPIRY_DAYS);
    }

    /**
     * Whole days are added in milliseconds as a long: 30 days is 2,592,000,000 ms, more than an
     * int holds. Locale.US keeps the digits ASCII, so the same pattern parses the result on any
     * device, and the default time zone is used both ways.
     */
    private String formatDate(int daysFromNow) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US)
                .format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(daysFromNow)));
    }

    /** The status line after login: the saved PIN expiry and the days left, or that it has expired. */
    public String generate_expirystring() {
        String expiry = app_preference.getString("pinexpirydata", "");
        try {
            // Uses the same pattern and zone that formatDate writes; an empty or malformed saved
            // value throws ParseException and gives the unknown message.
            long left = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(expiry).getTime() - System.currentTimeMillis();
            if (left <= 0)
                return "PIN expired on " + expiry;
            // Rounds up to whole days: 1.5 days left gives (1.5 + 1 day − 1 ms) / 1 day = 2, and
            // exactly one day gives 1.
            long days = (left + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1);
            return "PIN valid till " + expiry + " (" + days + " days left)";
        } catch (ParseException e) {
            return "PIN expiry unknown";
        }
    }
}
