/*
 * Gates entry to the VPN screen behind a 12-character PIN that is checked against Firestore.
 * onCreate requires automatic date and time, starts a Play in-app update check, wires the PIN
 * field and buttons, and sends the user straight to MainActivity when the stored "vpn" or "login"
 * flag is set. The enter button checks the PIN length and then calls LoginWithPermissionCheck,
 * which needs READ_PHONE_STATE, stores a device id and calls VerifyMyPIN. VerifyMyPIN chains
 * Firestore reads (the pin, two reseller documents, the VPN group and each listed server) and
 * saves the results to shared preferences before opening MainActivity. The hud, the enter button's
 * enabled state and the status text are shared by all these callbacks.
 */
package app.openconnect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.openconnect.util.FProgressHUD;
import app.openconnect.util.PermissionUtil;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    TelephonyManager telephonMangr;
    EditText editpin;
    Button btnenter, showpwd;
    TextView statustextview, versionstatus;
    /**
     * True while the PIN is shown in plain text; the show-password button flips it and picks the
     * matching icon.
     */
    Boolean isvisible = false;
    MyVpnApp appclass;
    /**
     * Serves as both the input length cap and the minimum length accepted on submit, so a PIN must
     * be exactly 12 characters.
     */
    int MAXLENGTH = 12;
    /**
     * Set in onCreate when the launching intent carries a "fromlogin" extra.
     */
    Boolean fromlogin = false;
    String imei_number;
    int cp_count = 0;
    AppUpdateManager appUpdateManager;
    /**
     * Tags the immediate-update flow so onActivityResult can tell its result apart from others.
     */
    private static final int MY_REQUEST_UPDATE_CODE = 112;

    /**
     * Reads the AUTO_TIME setting from Settings.System below API 17 and from Settings.Global from
     * API 17 on, because the setting lives in a different table on each side. A missing value
     * defaults to 0, so the method returns true only when the stored value is exactly 1.
     */
    @SuppressLint("NewApi")
    public static boolean isTimeAutomatic(Context c) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                Settings.System.getInt(c.getContentResolver(),
                        Settings.System.AUTO_TIME, 0)
                :
                Settings.Global.getInt(c.getContentResolver(),
                        Settings.Global.AUTO_TIME, 0)) == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The cast needs the manifest's application class to be MyVpnApp; otherwise it throws
        // ClassCastException at startup.
        appclass = (MyVpnApp) getApplicationContext();

        if (getIntent().hasExtra("fromlogin")) {
            fromlogin = true;
        }

        // When time is not automatic, the method shows the dialog and returns at once. The update
        // check, hud, view binding, listeners and auto-forward below are then all skipped for this
        // creation.
        if (!isTimeAutomatic(this)) {
            appclass.invalid_Datedailog(LoginActivity.this, "Please Enabled Automatic date&time in Settings.");
            return;
        }
        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Only a success listener is attached. If fetching the update info fails, nothing is
        // reported and the login screen works as usual.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(final AppUpdateInfo appUpdateInfo) {
                // Only UPDATE_AVAILABLE starts a flow. Other states, including an update already
                // in progress, leave the screen alone.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                {
                    try {
                        // The IMMEDIATE flow's outcome comes back through onActivityResult under
                        // MY_REQUEST_UPDATE_CODE.
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                // The current activity making the update request.
                                LoginActivity.this,
                                // Include a request code to later monitor this update request.
                                MY_REQUEST_UPDATE_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        // A failure to launch the update intent is only logged, and login stays
                        // usable.
                        e.printStackTrace();
                    }
                }

            }

        });

        // The pie-style hud has its progress advanced by simulateProgressUpdate, not by real
        // network progress.
        hud = FProgressHUD.create(this)
                .setStyle(FProgressHUD.Style.PIE_DETERMINATE)
                .setLabel("Please wait");
        statustextview = findViewById(R.id.status);
        editpin = findViewById(R.id.edit_pin);
        btnenter = findViewById(R.id.btn_connect);
        showpwd = findViewById(R.id.btn_pwd);
        versionstatus = findViewById(R.id.vrsion);

        versionstatus.setText("Version 1.0");
        // The length filter stops typing past 12 characters. The click handler below rejects
        // anything shorter, so only 12-character input reaches verification.
        editpin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAXLENGTH)});

        showpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between masked and plain display. Both branches then put the cursor
                // after the last character so the user keeps typing at the end.
                if (isvisible) {
                    editpin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showpwd.setBackgroundResource(R.drawable.ic_invisibile);
                    isvisible = false;
                    editpin.setSelection(editpin.getText().length());
                } else {
                    editpin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showpwd.setBackgroundResource(R.drawable.ic_visibile);
                    isvisible = true;
                    editpin.setSelection(editpin.getText().length());
                }
            }
        });


        btnenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness and length are checked here. For example, "12345" (5 characters)
                // shows "Pin Must Be 12 Digits", and a full 12-character entry goes on to the
                // permission check.
                if (editpin.getText().toString().isEmpty()) {
                    statustextview.setTextColor(getResources().getColor(R.color.back_graindent_red));
                    statustextview.setText("Please Enter PIN");
                    return;
                } else if (editpin.getText().toString().length() < MAXLENGTH) {
                    statustextview.setTextColor(getResources().getColor(R.color.back_graindent_red));
                    statustextview.setText("Pin Must Be 12 Digits");
                    return;
                }
                LoginWithPermissionCheck();
            }
        });


        // A device already logged in, or with the "vpn" flag set, goes straight to MainActivity.
        // finish() removes this screen from the back stack so Back does not return here.
        if (appclass.getApp_preference().getBoolean("vpn", false) || appclass.getApp_preference().getBoolean("login", false)) {
            Intent mainintent = new Intent(this, MainActivity.class);
            startActivity(mainintent);
            finish();
        }

        // Prefills the last saved PIN, or leaves the field empty when none is stored. These lines
        // also run after finish(), because the branch above does not return.
        editpin.setText(appclass.app_preference.getString("pin", ""));
        editpin.setSelection(editpin.getText().length());

    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the update request code is handled. Any result other than RESULT_OK, such as a
        // cancel or failure, shows the update dialog from the application class. super is not
        // called, as the SuppressLint annotation allows.
        if (requestCode == MY_REQUEST_UPDATE_CODE) {
            if (resultCode != RESULT_OK) {
                appclass.update_Appdailog(LoginActivity.this, getResources().getString(R.string.app_update));
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the activity becomes visible, for example when the user returns from the
        // date settings. The time check is repeated so the dialog reappears until automatic time
        // is enabled.
        if (!isTimeAutomatic(this)) {
            appclass.invalid_Datedailog(LoginActivity.this, "Please Enabled Automatic date&time in Settings.");
            return;
        }

    }

    /**
     * Used by both permission request paths and checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_ACCESS = 10;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Retries the login only when the first permission in the result is READ_PHONE_STATE and
        // it was granted. A denial does nothing here; the user must press the button again, and
        // PermissionUtil then decides which callback runs.
        if (requestCode == REQUEST_ACCESS && permissions.length > 0 && grantResults.length > 0 && permissions[0].equalsIgnoreCase(android.Manifest.permission.READ_PHONE_STATE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LoginWithPermissionCheck();
        }
    }

    /**
     * Hands the READ_PHONE_STATE check to PermissionUtil, which calls exactly one of the four
     * listener methods. Only onPermissionGranted goes on to verification; the request paths come
     * back through onRequestPermissionsResult.
     */
    public void LoginWithPermissionCheck() {
        PermissionUtil.checkPermission(this,
                android.Manifest.permission.READ_PHONE_STATE, new PermissionUtil.PermissionAskListener() {
                    @Override
                    public void onNeedPermission() {
                        // Asks for the permission with REQUEST_ACCESS, so a grant re-enters this
                        // method through onRequestPermissionsResult.
                        String permissionsArray[] = {android.Manifest.permission.READ_PHONE_STATE};
                        ActivityCompat.requestPermissions(LoginActivity.this, permissionsArray, REQUEST_ACCESS);
                    }

                    @Override
                    public void onPermissionPreviouslyDenied() {
                        // Asks again in the same way as a first-time request, with no rationale
                        // shown first.
                        String permissionsArray[] = {android.Manifest.permission.READ_PHONE_STATE};
                        ActivityCompat.requestPermissions(LoginActivity.this, permissionsArray, REQUEST_ACCESS);
                    }

                    @Override
                    public void onPermissionDisabled() {

                        // When the permission can no longer be requested, a non-cancelable dialog
                        // offers only a Settings button. It opens this app's details page so the
                        // user can grant the permission by hand.
                        AlertDialog.Builder msgbuilder = new AlertDialog.Builder(LoginActivity.this);
                        msgbuilder.setTitle(LoginActivity.this.getResources().getString(R.string.app_name));
                        msgbuilder.setMessage("Please allow Phone permission to use Demo VPN");
                        msgbuilder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                                // NEW_TASK puts the settings screen in its own task, separate from
                                // this activity's task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                        msgbuilder.setCancelable(false);
                        AlertDialog msgdialog = msgbuilder.create();
                        msgdialog.show();
                        // The dialog's buttons exist only after show(), which is why the text
                        // color is set after the dialog is displayed.
                        Button btnsettings = msgdialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        btnsettings.setTextColor(getResources().getColor(R.color.colorAccentt));

                    }

                    @Override
                    public void onPermissionGranted() {
                        // deviceId stays null if the permission check fails or there is no
                        // TelephonyManager. The ANDROID_ID fallback is used only when getDeviceId
                        // throws. Both SDK branches run the same steps.
                        String deviceId = null;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && telephonyManager != null)
                                try{
                                    deviceId = telephonyManager.getDeviceId();
                                }catch (Exception e){
                                    e.printStackTrace();
                                    deviceId = Settings.Secure.getString(LoginActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                                }
                        } else {
                            if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && telephonyManager != null)
                                try{
                                    deviceId = telephonyManager.getDeviceId();
                                }catch (Exception e){
                                    e.printStackTrace();
                                    deviceId = Settings.Secure.getString(LoginActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                                }
                        }

                        Log.v("checkdeviceid", String.valueOf(deviceId));
                        // commit() writes synchronously, so "devid" is in preferences before any
                        // verification starts.
                        appclass.getApp_preference().edit().putString("devid", deviceId).commit();

                        // Without a network the offline dialog shows, and the hud, button and
                        // status text are left untouched.
                        if (appclass.IsNetworkAvailable(LoginActivity.this)) {
                            hud.show();
                            simulateProgressUpdate();
                            // The button stays disabled until a result arrives. The failure paths
                            // in VerifyMyPIN turn it back on.
                            btnenter.setEnabled(false);
                            statustextview.setText("Verifying Pin...");
                            statustextview.setTextColor(getResources().getColor(R.color.back_yellow));
                            // Chooses between two paths. With no stored PIN, the server is asked.
                            // If the entry matches the stored PIN (ignoring case) and neither
                            // "login" nor "resetlogin" is set, MainActivity opens without a server
                            // call. Every other case is verified again; for example, a stored
                            // "123456789012" with "login" true still goes to VerifyMyPIN.
                            if (appclass.getApp_preference().getString("pin", null) == null) {
                                VerifyMyPIN(editpin.getText().toString());
                            } else if (editpin.getText().toString().equalsIgnoreCase(appclass.getApp_preference().getString("pin", "")) && !appclass.app_preference.getBoolean("login", false) && !appclass.app_preference.getBoolean("resetlogin", false)) {
                                hud.dismiss();
                                Intent myintentlogin = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(myintentlogin);
                                finish();
                            } else
                                VerifyMyPIN(editpin.getText().toString());

                        } else {
                            appclass.invalid_pindailog(LoginActivity.this, getResources().getString(R.string.offline));
                        }

                    }
                });

    }

    FProgressHUD hud;
    /**
     * pin_limit and in_use_count are filled from the admin reseller document in VerifyMyPIN and
     * compared before a PIN is activated.
     */
    int pin_limit;
    int reset;
    int in_use_count;
    /**
     * Advances the hud's progress for display only. The first tick comes after 50 ms, then one
     * step every 30 ms, so progress reaches 100 after about 50 + 99×30 = 3020 ms. The handler uses
     * the calling thread's looper, here the main thread, so hud updates happen on the UI thread.
     */
    private void simulateProgressUpdate() {

        hud.setMaxProgress(100);
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            int currentProgress = 0;

            @Override
            public void run() {
                currentProgress++;
                hud.setProgress(currentProgress);
                // At 100 the runnable resets its own counter but does not post itself again, so
                // the animation runs once per call.
                if (currentProgress < 100) {
                    handler.postDelayed(this, 30);
                } else {
                    currentProgress = 0;
                }
            }
        };
        handler.postDelayed(runnable, 50);
    }

    /**
     * The entered PIN is the document id in "user_pins". A successful read with data leads to the
     * admin reseller document (limit and in-use count), then the reseller user document (status
     * and VPN group). The pin's state then decides between activating, binding, rejecting or
     * continuing. Continuing loads the group's server list, keeps active servers, saves everything
     * to preferences, reads the app's time limit and opens MainActivity.
     */
    private void VerifyMyPIN(final String strpin) {
        if (!hud.isShowing())
            hud.show();
        appclass.getFiredbstore().collection("user_pins").document(strpin).get()
                .addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {

                    @Override
                    public void onComplete(@NonNull Task<com.google.firebase.firestore.DocumentSnapshot> task1) {

                        // A failed read, as opposed to a missing document, shows the "401(e)"
                        // dialog and restores the button and status text.
                        if (task1.isSuccessful()) {
                            com.google.firebase.firestore.DocumentSnapshot pinobject = task1.getResult();
                            System.out.println(pinobject.getData());
                            // getData() returns null when no document has this id, which leads to
                            // the "Invalid PIN" dialog in the else branch below.
                            if (pinobject.getData() != null) {
                                final Map pininfo = pinobject.getData();
                                // The pin document must carry both reseller ids. They choose the
                                // admin document, which holds the counters, and the user document,
                                // which holds the status and group.
                                final String reseller_id = pininfo.get("RESELLER_USER_ID").toString();
                                final String reseller_admin_id = pininfo.get("RESELLER_ADMIN_ID").toString();
                                appclass.getFiredbstore().collection("reseller_users").document(reseller_admin_id).get().addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<com.google.firebase.firestore.DocumentSnapshot> task3) {
                                        if (task3.isSuccessful()) {
                                            com.google.firebase.firestore.DocumentSnapshot user_object = task3.getResult();
                                            // Both counters are read through toString and
                                            // parseInt, so they may be stored as numbers or as
                                            // numeric strings.
                                            pin_limit = Integer.parseInt(user_object.getData().get("ALLOWED_PIN_LIMIT").toString());
                                            in_use_count = Integer.parseInt(user_object.getData().get("IN_USE_PINS_COUNT").toString());

                                            // The reseller user document supplies ALLOW_APPS_ID,
                                            // checked first below, and VPN_GROUP_ID, used to load
                                            // the server group.
                                            appclass.getFiredbstore().collection("reseller_users").document(reseller_id).get().addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {

                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task5) {

                                                    if (task5.isSuccessful()) {
                                                        com.google.firebase.firestore.DocumentSnapshot user_info = task5.getResult();

                                                        String status = user_info.getData().get("ALLOW_APPS_ID").toString();

                                                        String group_Id = user_info.getData().get("VPN_GROUP_ID").toString();

                                                        // Checks run in this order: reseller status "3",
                                                        // then pin IS_ACTIVE "0", then IS_ACTIVE "3"; each
                                                        // shows its own dialog and re-enables the button.
                                                        // Values are compared as strings, so a stored number
                                                        // 3 and a string "3" both match.
                                                        if (status.equalsIgnoreCase("3")) {
                                                            if (hud.isShowing())
                                                                hud.dismiss();
                                                            final String Msg = String.format("Invalid PIN (%s). Please contact service provider", strpin);
                                                            appclass.invalid_pindailog(LoginActivity.this, Msg);
                                                            btnenter.setEnabled(true);
                                                            statustextview.setText("");
                                                        } else if (pininfo.get("IS_ACTIVE").toString().equalsIgnoreCase("0")) {
                                                            //Not Active
                                                            if (hud.isShowing())
                                                                hud.dismiss();
                                                            final String Msg = String.format("PIN is not active (%s). Please contact service provider", strpin);
                                                            appclass.invalid_pindailog(LoginActivity.this, Msg);
                                                            btnenter.setEnabled(true);
                                                            statustextview.setText("");
                                                        } else if (pininfo.get("IS_ACTIVE").toString().equalsIgnoreCase("3")) {
                                                            if (hud.isShowing())
                                                                hud.dismiss();
                                                            appclass.invalid_pindailog(LoginActivity.this, "Pin Expired, Please contact your provider to recharge Pin");
                                                            btnenter.setEnabled(true);
                                                            statustextview.setText("");
                                                        } else {

                                                            // IS_ACTIVE "1" is the activation path. For example,
                                                            // with ALLOWED_PIN_LIMIT 10 and IN_USE_PINS_COUNT 10
                                                            // the PIN is refused; with 9 it is activated and the
                                                            // count is written back as 10.
                                                            if(pininfo.get("IS_ACTIVE").toString().equalsIgnoreCase("1"))
                                                            {
                                                                if(in_use_count >= pin_limit)
                                                                {
                                                                    if (hud.isShowing())
                                                                        hud.dismiss();
                                                                    appclass.invalid_pindailog(LoginActivity.this, "Limit exceeded. Please contact service provider");
                                                                    statustextview.setText("");
                                                                    btnenter.setEnabled(true);
                                                                    return;
                                                                } else {
                                                                    // Activation binds the PIN to this device and token
                                                                    // and records the activation time. The expiry uses
                                                                    // the demo date when PIN_TAG contains "demo" in any
                                                                    // case, otherwise the normal expiry date. IS_ACTIVE
                                                                    // is set to 2.
                                                                    Map<String, Object> update_pin = new HashMap<>();
                                                                    update_pin.put("DEVICE_UNIQUE_NO",appclass.UniqueDeviceId());
                                                                     update_pin.put("PIN_ACTIVATE_DATE", appclass.getcurrentDate());
                                                                    update_pin.put("FCM_ID", appclass.getApp_preference().getString("TokenID", ""));
                                                                    update_pin.put("PIN_ACTIVATE_DATE_TS", new Timestamp(appclass.getTimstap()));
                                                                    if (pininfo.get("PIN_TAG").toString().toLowerCase().contains("demo"))
                                                                        update_pin.put("PIN_EXPIRE_DATE", appclass.getDemoDate());
                                                                    else
                                                                        update_pin.put("PIN_EXPIRE_DATE", appclass.getExpiryDate());
                                                                    update_pin.put("IS_ACTIVE", 2);
                                                                    update_pin.put("MOBILE_OS_ID", getResources().getString(R.string.os_type));
                                                                    // The update is sent without a completion listener,
                                                                    // so the flow goes on to the group lookup without
                                                                    // waiting for the write.
                                                                    appclass.getFiredbstore().collection("user_pins").document(strpin).update(update_pin);

                                                                    Map<String, Object> update_count = new HashMap<>();
                                                                    // The new count is the value read earlier plus one,
                                                                    // written as an absolute value rather than as an
                                                                    // increment.
                                                                    in_use_count += 1;
                                                                    update_count.put("IN_USE_PINS_COUNT",in_use_count);
                                                                    appclass.getFiredbstore().collection("reseller_users").document(reseller_admin_id).update(update_count);
                                                                }
                                                            } else if(pininfo.get("IS_ACTIVE").toString().equals("2") && pininfo.get("DEVICE_UNIQUE_NO")==null)  {

                                                                Map<String, Object> update_pin = new HashMap<>();
                                                                update_pin.put("FCM_ID", appclass.getApp_preference().getString("TokenID", ""));


                                                                update_pin.put("DEVICE_UNIQUE_NO",appclass.UniqueDeviceId());

                                                                appclass.getFiredbstore().collection("user_pins").document(strpin).update(update_pin);
                                                            }
                                                            else if(pininfo.get("IS_ACTIVE").toString().equals("2") && !appclass.UniqueDeviceId().equals(pininfo.get("DEVICE_UNIQUE_NO")))
                                                            {
                                                                if (hud.isShowing())
                                                                    hud.dismiss();
                                                                final String Msg = String.format("Pin already in use (%s). Please contact service provider", strpin);
                                                                appclass.invalid_pindailog(LoginActivity.this, Msg);
                                                                btnenter.setEnabled(true);
                                                                statustextview.setText("");
                                                                return;
                                                            }

                                                            // The VPN group document names the servers this
                                                            // reseller may use in its GROUP_VPN_IDS field.
                                                            appclass.getFiredbstore().collection("VPN_GROUP_MASTER").document(group_Id).get().addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<com.google.firebase.firestore.DocumentSnapshot> task8) {

                                                                    if (task8.isSuccessful()) {
                                                                        com.google.firebase.firestore.DocumentSnapshot group_master = task8.getResult();
                                                                        // Without GROUP_VPN_IDS the "404b" dialog shows. The
                                                                        // status text and button are reset only when the hud
                                                                        // was still showing.
                                                                        if(group_master.getData().get("GROUP_VPN_IDS")==null)
                                                                        {
                                                                            appclass.invalid_pindailog(LoginActivity.this, "404b : please contact service provider");
                                                                            if (hud.isShowing()) {
                                                                                hud.dismiss();
                                                                                statustextview.setText("");
                                                                                btnenter.setEnabled(true);

                                                                            }
                                                                            return;
                                                                        }
                                                                        String strgroup_vpn_ids = group_master.getData().get("GROUP_VPN_IDS").toString();
                                                                        System.out.println(strgroup_vpn_ids);
                                                                        // The completion counter is a one-element array
                                                                        // because the anonymous callbacks can only capture
                                                                        // effectively final variables. Each server callback
                                                                        // increments it, whether its read succeeded or not.
                                                                        final int[] endloopindex = {0};
                                                                        final JSONArray vpnarray = new JSONArray();
                                                                        // GROUP_VPN_IDS is a comma-separated id list;
                                                                        // "a,b,c" starts three separate reads. The ids are
                                                                        // used as-is, without trimming spaces.
                                                                        final String[] groupids = strgroup_vpn_ids.split(",");

                                                                        for (int j = 0; j < groupids.length; j++) {
                                                                            System.out.println("Vpnindex : " + j);
                                                                            // All server reads are started at once, and their
                                                                            // callbacks may finish in any order.
                                                                            appclass.getFiredbstore().collection("vpn_servers").document(groupids[j]).get().addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<DocumentSnapshot> task10) {
                                                                                    // Incremented before the success check, so failed
                                                                                    // reads also count toward the total.
                                                                                    endloopindex[0] += 1;

                                                                                    // A failed read shows the "403" dialog right away.
                                                                                    // The all-done check further down is reached only on
                                                                                    // the success branch.
                                                                                    if (task10.isSuccessful() && task10 != null) {
                                                                                        com.google.firebase.firestore.DocumentSnapshot vpninfo = task10.getResult();
                                                                                        if (vpninfo.getData() != null) {
                                                                                            try {
                                                                                                // Only servers whose VPN_IS_ACTIVE is "1" are added
                                                                                                // to the list. A document missing that field throws
                                                                                                // inside the try block, is logged, and is skipped.
                                                                                                if (vpninfo.getData().get("VPN_IS_ACTIVE").toString().equals("1")) {
                                                                                                    JSONObject vpninfoobject = new JSONObject();
                                                                                                    vpninfoobject.put("SERVER_IP", vpninfo.getData().get("SERVER_IP"));
                                                                                                    vpninfoobject.put("USER_NAME", vpninfo.getData().get("USER_NAME"));
                                                                                                    vpninfoobject.put("PWD", vpninfo.getData().get("PWD"));
                                                                                                    vpninfoobject.put("ALIAS", vpninfo.getData().get("ALIAS"));
                                                                                                    vpninfoobject.put("USER_ID", vpninfo.getData().get("USER_ID"));
                                                                                                    vpninfoobject.put("SERVER_USER", vpninfo.getData().get("SERVER_USER"));
                                                                                                    vpninfoobject.put("SERVER_PWD", vpninfo.getData().get("SERVER_PWD"));
                                                                                                    vpnarray.put(vpninfoobject);
                                                                                                }

                                                                                            } catch (Exception e) {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                        }
                                                                                        // When the counter equals the number of ids, every
                                                                                        // read has returned. Firestore callbacks run on the
                                                                                        // main thread by default, so the increments do not
                                                                                        // race.
                                                                                        if (endloopindex[0] == groupids.length) {
                                                                                            // At least one active server lets login finish. An
                                                                                            // empty list shows the "403" dialog and restores the
                                                                                            // button.
                                                                                            if (vpnarray.length() > 0) {
                                                                                                final SharedPreferences.Editor prefsedit = appclass.getApp_preference().edit();
                                                                                                prefsedit.putString("serverdetails", vpnarray.toString());
                                                                                                prefsedit.putString("pin", strpin);
                                                                                                // The expiry comes from the pin snapshot taken at
                                                                                                // the start. A PIN activated during this call had
                                                                                                // its expiry written only after that snapshot, so
                                                                                                // the same demo or normal date is computed again
                                                                                                // here when the snapshot field is null.
                                                                                                if (pininfo.get("PIN_TAG").toString().toLowerCase().contains("demo"))
                                                                                                    prefsedit.putString("pinexpirydata", pininfo.get("PIN_EXPIRE_DATE") == null ? appclass.getDemoDate() : pininfo.get("PIN_EXPIRE_DATE").toString());
                                                                                                else {
                                                                                                    prefsedit.putString("pinexpirydata", pininfo.get("PIN_EXPIRE_DATE") == null ? appclass.getExpiryDate() : pininfo.get("PIN_EXPIRE_DATE").toString());
                                                                                                }
                                                                                                // "login" true with "resetlogin" false is the state
                                                                                                // that later lets a matching PIN skip server
                                                                                                // verification in LoginWithPermissionCheck.
                                                                                                prefsedit.putBoolean("login", true);
                                                                                                prefsedit.putBoolean("resetlogin", false);
                                                                                                // commit() is synchronous, so MainActivity reads the
                                                                                                // new server list and flags when it starts.
                                                                                                prefsedit.commit();

                                                                                                // The app's own document, chosen by the app_id
                                                                                                // string resource, supplies TIME_LIMIT, saved as
                                                                                                // "servicetime". MainActivity is opened only when
                                                                                                // this read succeeds and returns data.
                                                                                                appclass.getFiredbstore().
                                                                                                        collection("applications").document(getResources().getString(R.string.app_id)).get().addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                                                                                                    @Override
                                                                                                    public void onComplete(@NonNull Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                                                                                                        if (task.isSuccessful()) {
                                                                                                            if (task.getResult().getData() != null) {
                                                                                                                String strvalue = task.getResult().getData().get("TIME_LIMIT").toString();
                                                                                                                appclass.getApp_preference().edit().putString("servicetime", strvalue).commit();
                                                                                                                if (hud.isShowing())
                                                                                                                    hud.dismiss();
                                                                                                                // Shows the expiry text built by the application
                                                                                                                // class just before this screen finishes.
                                                                                                                statustextview.setText(appclass.generate_expirystring());
                                                                                                                Intent myintentlogin = new Intent(LoginActivity.this, MainActivity.class);
                                                                                                                startActivity(myintentlogin);
                                                                                                                finish();

                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                });
                                                                                            } else {
                                                                                                if (hud.isShowing())
                                                                                                    hud.dismiss();

                                                                                                appclass.invalid_pindailog(LoginActivity.this, "403: Please contact service provider");
                                                                                                statustextview.setText("");
                                                                                                btnenter.setEnabled(true);

                                                                                            }

                                                                                        }

                                                                                    } else {
                                                                                        if (hud.isShowing())
                                                                                            hud.dismiss();

                                                                                        appclass.invalid_pindailog(LoginActivity.this, "403: Please contact service provider");
                                                                                        statustextview.setText("");
                                                                                        btnenter.setEnabled(true);

                                                                                    }

                                                                                }
                                                                            });

                                                                        }

                                                                    }
                                                                }
                                                            });

                                                        }
                                                    } else {
                                                        // A failed read of the reseller user document shows
                                                        // "Please Try Again!!" and restores the button and
                                                        // status text.
                                                        if (hud.isShowing())
                                                            hud.dismiss();
                                                        appclass.invalid_pindailog(LoginActivity.this, "Please Try Again!!");
                                                        btnenter.setEnabled(true);

                                                        statustextview.setText("");
                                                    }
                                                }
                                            });

                                        }
                                    }
                                });

                            } else {
                                // This branch handles a PIN with no matching document and puts the
                                // entered value in the message.
                                if (hud.isShowing())
                                    hud.dismiss();
                                final String Msg = String.format("Invalid PIN (%s). Please contact service provider", strpin);
                                appclass.invalid_pindailog(LoginActivity.this, Msg);
                                btnenter.setEnabled(true);
                                statustextview.setText("");

                            }
                        } else {
                            if (hud.isShowing())
                                hud.dismiss();
                            appclass.invalid_pindailog(LoginActivity.this, "401(e):Please Contact Service Provider");
                            statustextview.setText("");
                            btnenter.setEnabled(true);
                            statustextview.setText("");

                        }
                    }
                });

    }

    /**
     * Returns "not_found" when READ_PHONE_STATE is not granted or when any call throws. With the
     * permission, API 26+ uses getImei and older versions use getDeviceId. A null or empty result
     * falls back to Build.SERIAL.
     */
    public static String getUniqueIMEIId(Context context) {
        try {
            String imei = "not_found";
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                String deviceId = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deviceId = telephonyManager.getImei();
                } else {
                    deviceId = telephonyManager.getDeviceId();
                }
                if (deviceId != null && !deviceId.isEmpty())
                    imei = deviceId;
                else
                    imei = Build.SERIAL;
            }
            return imei;
        } catch (Exception e) {
            e.printStackTrace();
            return "not_found";
        }
    }
}
