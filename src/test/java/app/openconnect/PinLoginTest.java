/*
 * Drives PIN login end to end against a database held in a JSON file. Each test writes a variant
 * of DATABASE with database(), logs in through the real screen, and reads the file back with
 * stored() to see what the activity wrote. For accepted PINs it checks activation, device binding,
 * the in-use count, the saved servers and preferences, and the status line. For each refusal it
 * checks the dialog and the reset screen.
 */
package app.openconnect;

import static app.openconnect.LoginActivityTest.PIN;
import static app.openconnect.LoginActivityTest.dialogMessage;
import static app.openconnect.LoginActivityTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PinLoginTest {
    static final String DEVICE = "356938035643809";
    /**
     * A demo PIN, active but unused, of reseller user r1 (app id 1, group g1) under admin a1
     * (limit 5, 2 in use). Group g1 lists servers s1 and s2, of which only s1 is active, and the
     * demo app's time limit is 60.
     */
    static final String DATABASE = """
            {"user_pins": {"123456789012": {"IS_ACTIVE": 1, "PIN_TAG": "Demo", "RESELLER_USER_ID": "r1", "RESELLER_ADMIN_ID": "a1"}},
             "reseller_users": {"a1": {"ALLOWED_PIN_LIMIT": 5, "IN_USE_PINS_COUNT": 2},
                                "r1": {"ALLOW_APPS_ID": 1, "VPN_GROUP_ID": "g1"}},
             "VPN_GROUP_MASTER": {"g1": {"GROUP_VPN_IDS": "s1,s2"}},
             "vpn_servers": {"s1": {"VPN_IS_ACTIVE": 1, "SERVER_IP": "vpn1.example.test", "USER_NAME": "u1", "ALIAS": "One"},
                             "s2": {"VPN_IS_ACTIVE": 0, "SERVER_IP": "vpn2.example.test", "USER_NAME": "u2", "ALIAS": "Two"}},
             "applications": {"demovpn": {"TIME_LIMIT": 60}}}""";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The file the last database() call wrote; stored() reads it, and each later call replaces it.
     */
    File data;
    SharedPreferences preferences = ((MyVpnApp) RuntimeEnvironment.getApplication()).getApp_preference();

    @Before
    public void phoneReady() {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // Every login here binds or matches this device id.
        LoginActivityTest.grantPhone(DEVICE);
        System.clearProperty("firestore.data");
    }

    /** The database with each "collection/document/FIELD" path set to the value that follows it. */
    JSONObject database(Object... changes) throws Exception {
        // Example: database("user_pins/123456789012/IS_ACTIVE", 2) splits the path into
        // collection, document and field and sets that field. Arguments come in path and value
        // pairs, and the collection and document must already exist, or getJSONObject throws.
        // JSONObject.NULL keeps the key with a null value. Setting the property makes every later
        // database instance read this file.
        JSONObject database = new JSONObject(DATABASE);
        for (int i = 0; i < changes.length; i += 2) {
            String[] path = ((String) changes[i]).split("/");
            database.getJSONObject(path[0]).getJSONObject(path[1]).put(path[2], changes[i + 1]);
        }
        data = folder.newFile();
        Files.write(data.toPath(), database.toString().getBytes());
        System.setProperty("firestore.data", data.getPath());
        return database;
    }

    JSONObject stored(String collection, String document) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.toPath()))).getJSONObject(collection).getJSONObject(document);
    }

    LoginActivity login(String pin) {
        LoginActivity activity = LoginActivityTest.launch();
        LoginActivityTest.tapConnect(activity, pin);
        // Database tasks complete at once but post their listeners to the main looper; idling lets
        // the whole login finish.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void assertOpensMain(LoginActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newPinIsActivatedAndServersSaved() throws Exception {
        database();
        LoginActivity activity = login(PIN);
        assertOpensMain(activity);

        JSONObject pin = stored("user_pins", PIN);
        // Activation moves IS_ACTIVE from 1 to 2 and raises the admin's in-use count from 2 to 3.
        assertEquals(2, pin.getInt("IS_ACTIVE"));
        assertEquals(DEVICE, pin.getString("DEVICE_UNIQUE_NO"));
        assertEquals("android", pin.getString("MOBILE_OS_ID"));
        assertTrue(pin.has("PIN_ACTIVATE_DATE") && pin.has("PIN_ACTIVATE_DATE_TS") && pin.has("FCM_ID"));
        assertEquals(3, stored("reseller_users", "a1").getInt("IN_USE_PINS_COUNT"));

        JSONArray servers = new JSONArray(preferences.getString("serverdetails", null));
        // s2 is inactive, so only s1 is saved.
        assertEquals(1, servers.length());
        assertEquals("vpn1.example.test", servers.getJSONObject(0).getString("SERVER_IP"));
        assertEquals(PIN, preferences.getString("pin", null));
        assertTrue(preferences.getBoolean("login", false));
        assertFalse(preferences.getBoolean("resetlogin", true));
        assertEquals("60", preferences.getString("servicetime", null));
        String expiry = preferences.getString("pinexpirydata", null);
        // The demo expiry is written as now plus one day without milliseconds and read a moment
        // later. A little under one day remains, and rounding up gives 1.
        assertEquals("PIN valid till " + expiry + " (1 days left)", status(activity));
        assertFalse(activity.hud.isShowing());
    }

    @Test
    public void pinInUseGoesOnOnThisDeviceOrBindsIt() throws Exception {
        database("user_pins/123456789012/IS_ACTIVE", 2, "user_pins/123456789012/DEVICE_UNIQUE_NO", DEVICE,
                "user_pins/123456789012/PIN_EXPIRE_DATE", "2020-01-01 00:00:00");
        LoginActivity activity = login(PIN);
        assertOpensMain(activity);
        // A PIN already in use on this device goes on, and the status shows the stored expiry,
        // already past; the in-use count stays at 2.
        assertEquals("PIN expired on 2020-01-01 00:00:00", status(activity));
        assertEquals(2, stored("reseller_users", "a1").getInt("IN_USE_PINS_COUNT"));

        // With preferences cleared and no device bound, the PIN is bound to this one, and the Full
        // tag leads to a 30-day expiry.
        preferences.edit().clear().commit();
        database("user_pins/123456789012/IS_ACTIVE", 2, "user_pins/123456789012/PIN_TAG", "Full");
        activity = login(PIN);
        assertOpensMain(activity);
        assertEquals(DEVICE, stored("user_pins", PIN).getString("DEVICE_UNIQUE_NO"));
        assertTrue(status(activity).endsWith("(30 days left)"));
    }

    @Test
    public void refusedPinsSayWhyAndEnableConnectAgain() throws Exception {
        // Each case pairs the expected dialog prefix with changes for database(). The first uses
        // the unknown PIN chosen below by its 999. Then app id 3 reads as an invalid PIN,
        // IS_ACTIVE 0 as inactive and 3 as expired. An in-use count at the limit of 5 gives
        // exceeded, and another bound device gives in use. No server list gives 404b, and no
        // active server gives 403.
        Object[][] cases = {
                {"Invalid PIN (999999999999)", new Object[]{}},
                {"Invalid PIN (123456789012)", new Object[]{"reseller_users/r1/ALLOW_APPS_ID", 3}},
                {"PIN is not active", new Object[]{"user_pins/123456789012/IS_ACTIVE", 0}},
                {"Pin Expired", new Object[]{"user_pins/123456789012/IS_ACTIVE", 3}},
                {"Limit exceeded", new Object[]{"reseller_users/a1/IN_USE_PINS_COUNT", 5}},
                {"Pin already in use", new Object[]{"user_pins/123456789012/IS_ACTIVE", 2,
                        "user_pins/123456789012/DEVICE_UNIQUE_NO", "another"}},
                {"404b", new Object[]{"VPN_GROUP_MASTER/g1/GROUP_VPN_IDS", JSONObject.NULL}},
                {"403", new Object[]{"vpn_servers/s1/VPN_IS_ACTIVE", 0}},
        };
        for (Object[] refusal : cases) {
            String message = (String) refusal[0];
            // Each case writes a fresh file, so changes don't carry over between cases.
            database((Object[]) refusal[1]);
            LoginActivity activity = login(message.contains("999") ? "999999999999" : PIN);
            // After any refusal, the overlay is gone, connect is enabled again, the status is
            // blank, nothing is started and no login is saved.
            assertTrue(message + " / " + dialogMessage(), dialogMessage().startsWith(message));
            assertFalse(message, activity.hud.isShowing());
            assertTrue(message, activity.btnenter.isEnabled());
            assertEquals("", status(activity));
            assertNull(message, shadowOf(activity).getNextStartedActivity());
            assertFalse(preferences.getBoolean("login", false));
        }
    }

    @Test
    public void savedPinGoesOnWithoutLookUp() {
        // No database file is written, so it reads as empty; the saved PIN matching the typed one
        // is what lets login go on.
        preferences.edit().putString("pin", PIN).commit();
        assertOpensMain(login(PIN));
    }
}
