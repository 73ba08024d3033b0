/*
 * Drives the sign-in screens through Robolectric against the HTTPS conference backend that @Before
 * starts. LoginActivity sends a cell number; a known number leads to OtpActivity and an unknown
 * one to RegisterActivity, and OtpActivity with the right code opens MainActivity. Codes come from
 * ConferenceBackend.lastOtp, which holds the last code generated for each cell. Replies arrive
 * asynchronously, so next() and waitUntil idle the main looper and poll until the expected screen,
 * toast or dialog appears. Backend state lasts as long as the server runs, so registrations and
 * OTPs carry over between tests unless a test stops and restarts it.
 */
package com.rallelin.ceuteh.loginandupdate;

import static com.rallelin.ceuteh.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallelin.ceuteh.MainActivity;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import backend.ConferenceBackend;
import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in by mobile number, registration with a photo, and OTP verification against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        ConferenceBackend.start();
        // Granted before each test so that screens which check the SMS permissions at runtime find
        // them granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
    }

    @Test
    public void knownNumberGoesToOtpUnknownToRegister() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The backend matches both cell and country code, and this number is in its data under
        // "+91", the screen's default code, so it gets a user id and an OTP.
        Intent otp = submitNumber(login, "9876543210", OtpActivity.class);
        assertEquals("1", otp.getStringExtra("userId"));
        JSONObject user = new JSONObject(otp.getStringExtra("userObj"));
        assertEquals("9876543210 +91 IN", user.get("cell") + " " + user.get("country_code") + " " + user.get("country_iso_code"));
        // These values come from the conference object in the check-cell reply that LoginActivity
        // stores, so the count of 3 locations and the IPL flag depend on the backend's data file.
        assertEquals("Heart Care Summit 2026", UserDataPreferences.getConference(app).getString("title"));
        assertEquals("1", UserDataPreferences.getConferenceId(app));
        assertEquals(3, UserDataPreferences.getList(app, "locations").length());
        assertTrue(UserDataPreferences.isIplModuleActive(app));

        TextView code = (TextView) login.findViewById(R.id.country_code);
        code.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a DialogFragment tagged "COUNTRY_PICKER" whose root view is the ListView.
        ListView countries = (ListView) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER")).getView();
        for (int i = 0; i < countries.getCount(); i++) {
            // Matching on the end of the item text ignores whatever comes before the country name;
            // performItemClick needs a real item view, so it is taken from the adapter.
            if (countries.getItemAtPosition(i).toString().endsWith(" United Kingdom (+44)")) {
                countries.performItemClick(countries.getAdapter().getView(i, null, countries), i, i);
            }
        }
        assertEquals("+44", code.getText().toString());
        ((TextView) login.findViewById(R.id.mobile_number)).onEditorAction(EditorInfo.IME_ACTION_GO);
        // The same number under +44 is not in the backend data, so check-cell fails and the app
        // opens registration with the picked code and the ISO code GB.
        Intent register = next(login, RegisterActivity.class);
        assertEquals("9876543210 +44 GB", register.getStringExtra("cell") + " " + register.getStringExtra("country_code")
                + " " + register.getStringExtra("country_iso_code"));
    }

    @Test
    public void registerWithCroppedGalleryPhoto() throws Exception {
        // The backend keeps registrations while it runs and refuses a cell already registered
        // under the same code, so the number changes per run: with nanoTime % 999999999 =
        // 123456789 the cell is 7123456789, always 10 digits starting with 7.
        String cell = String.valueOf(7000000000L + System.nanoTime() % 999999999L);
        RegisterActivity reg = register(cell, "+44", "GB");
        assertEquals("+44 " + cell, text(reg, R.id.cell));
        // Empty fields show hints; the email one is marked required, which otpAndRegisterErrors
        // checks by leaving it empty.
        assertEquals("Email Id *", ((TextView) reg.findViewById(R.id.email)).getHint().toString());
        type(reg, R.id.email, "nina@mail.example");
        type(reg, R.id.city, "Z\u00fcrich");
        type(reg, R.id.cell2, "7000000001");
        type(reg, R.id.regId, "R-77");

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        reg.findViewById(R.id.profileImage).performClick();
        // Item 0 of the chooser is the gallery choice, as the ACTION_PICK check below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(reg).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(app.getCacheDir(), "picked.png");
        Bitmap photo = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Writes an 80x40 red PNG to the cache folder and returns it as the picked image, as a
        // gallery app would.
        shadowOf(reg).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(reg).getNextStartedActivityForResult().intent;
        // The app then starts CropImage for a result; creating that activity with the same intent
        // runs the crop, and its result code and intent are passed back by hand since Robolectric
        // does not deliver them.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).create().get();
        shadowOf(reg).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Bitmap shown = ((BitmapDrawable) ((ImageView) reg.findViewById(R.id.profileImage)).getDrawable()).getBitmap();
        // The crop keeps the full height of 40 but cuts the width from 80 to 53, which shows the
        // cropped image, not the original, reached the view.
        assertEquals("53x40", shown.getWidth() + "x" + shown.getHeight());

        reg.findViewById(R.id.submit).performClick();
        Intent otp = next(reg, OtpActivity.class);
        assertTrue(reg.isFinishing());
        // Registration makes the backend generate an OTP for the new cell, so a code must exist
        // before the OTP screen can be filled.
        assertTrue(ConferenceBackend.lastOtp(cell) != null);
        String image = "https://api.example:1344/images/u" + otp.getStringExtra("userId") + ".jpg";
        // The photo sent with the multipart form must be served back under images/u<id>.jpg, the
        // path the backend gives uploads.
        assertEquals(200, ((HttpURLConnection) new URL(image).openConnection()).getResponseCode());
        OtpActivity verify = Robolectric.buildActivity(OtpActivity.class, otp).setup().get();
        type(verify, R.id.otp_input, ConferenceBackend.lastOtp(cell));
        verify.findViewById(R.id.verify_button).performClick();
        next(verify, MainActivity.class);
        // The city holds a non-ASCII letter, so this checks it survived the form's UTF-8 text
        // parts and the saved profile.
        assertEquals("Z\u00fcrich", UserDataPreferences.getUserCity(app));
    }

    @Test
    public void rightOtpSignsInAndOpensMain() throws Exception {
        // Passing null makes submitNumber build a fresh sign-in screen.
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, submitNumber(null, "9876543210", OtpActivity.class)).setup().get();
        type(otp, R.id.otp_input, ConferenceBackend.lastOtp("9876543210"));
        ((TextView) otp.findViewById(R.id.otp_input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent main = next(otp, MainActivity.class);
        // CLEAR_TASK removes the sign-in screens from the back stack, so Back from main cannot
        // return to them.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(otp.isFinishing());
        // These values are user 1's entries in the backend data; the image is stored as a relative
        // path.
        assertEquals("1 Asha Rao Delegate images/avatar.png", UserDataPreferences.getUserId(app) + " " + UserDataPreferences.getUserName(app)
                + " " + UserDataPreferences.getUserStatus(app) + " " + UserDataPreferences.getProfileImage(app));
        assertTrue(UserDataPreferences.isAuthorized(app) && UserDataPreferences.isProfileUpdated(app));
    }

    @Test
    public void smsWithCodeFillsAndVerifies() throws Exception {
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, submitNumber(null, "9123456780", OtpActivity.class)).setup().get();
        String code = ConferenceBackend.lastOtp("9123456780");
        // The message body is UTF-16BE, two bytes per character: "Your OTP is " plus a 4-digit
        // code is 16 characters, so 32 bytes, and that length goes in the last header byte.
        byte[] body = ("Your OTP is " + code).getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream(); // SMS-DELIVER from 9800000001, UCS-2 text
        pdu.write(new byte[]{0, 4, 10, (byte) 0x81, (byte) 0x89, 0, 0, 0, 0x10, 0, 8, 0x62, 0x21, 0x71, 0, 0, 0, 0, (byte) body.length});
        pdu.write(body);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        // No tap follows, so the app must fill the field from the SMS and submit by itself.
        next(otp, MainActivity.class);
        assertEquals(code, text(otp, R.id.otp_input));
        // User id 3 is the one the backend data gives this cell.
        assertEquals("3", UserDataPreferences.getUserId(app));
    }

    @Test
    public void resendCountsDownThenResends() throws Exception {
        // otpIntent builds the extras directly, skipping the sign-in request.
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, otpIntent("2", "9876500001")).setup().get();
        TextView resend = (TextView) otp.findViewById(R.id.resent_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After 30 seconds of looper time either 29 or 30 may be shown, depending on how the
        // countdown's ticks round, and the link must not be clickable yet.
        assertTrue(resend.getText().toString().matches("Wait for (29|30) seconds to Re-Send OTP.") && !resend.isClickable());
        // After 61 seconds in total the countdown has ended and the link is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Resend Otp", resend.getText().toString());
        assertTrue(resend.isClickable());
        resend.performClick();
        waitUntil(() -> "You will shortly receive an Otp Code.".equals(ShadowToast.getTextOfLatestToast()));
        // Resending restarts the countdown.
        assertTrue(resend.getText().toString().startsWith("Wait for "));
    }

    @Test
    public void signInErrors() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.submit_button).performClick();
        // An empty number fails before any request, so the alert is checked at once without
        // waiting.
        assertEquals("Please add mobile number.", alert());
        // Stopping the server makes the request fail; restarting it in finally reloads the data
        // file and clears registrations and OTPs, so later tests find a fresh backend.
        ConferenceBackend.stop();
        try {
            type(login, R.id.mobile_number, "9876543210");
            login.findViewById(R.id.submit_button).performClick();
            waitUntil(() -> "Server not responding.\nPlease try again later.".equals(alert()));
        } finally {
            ConferenceBackend.start();
        }
        // With no active network the app reports the missing connection without a request, so no
        // wait is needed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.findViewById(R.id.submit_button).performClick();
        assertEquals("Please check your Internet Connection", alert());
    }

    @Test
    public void otpAndRegisterErrors() throws Exception {
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, otpIntent("1", "9876543210")).setup().get();
        otp.findViewById(R.id.verify_button).performClick();
        // An empty code is reported by a toast, not a dialog.
        assertEquals("Please enter OTP code", ShadowToast.getTextOfLatestToast());
        // The backend makes codes from 1000 to 9999, so "0000" can never match.
        type(otp, R.id.otp_input, "0000");
        otp.findViewById(R.id.verify_button).performClick();
        waitUntil(() -> "Invalid OTP".equals(alert()));

        RegisterActivity reg = register("5551234567", "+1", "US");
        reg.findViewById(R.id.submit).performClick();
        // Without an email the form fails before any request.
        assertEquals("Please Add Email Id.", ShadowToast.getTextOfLatestToast());
        // This cell is already registered under +91, so the backend refuses it and the app shows
        // its generic message and stays open.
        reg = register("9876543210", "+91", "IN");
        reg.findViewById(R.id.submit).performClick();
        waitUntil(() -> "Something went wrong.\nPlease try again".equals(alert()));
        assertTrue(!reg.isFinishing());
    }

    /** Types the number on the sign-in screen (a new one if null), taps submit and returns the screen it opens. */
    private Intent submitNumber(LoginActivity login, String cell, Class<?> opens) {
        if (login == null) login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.mobile_number, cell);
        login.findViewById(R.id.submit_button).performClick();
        return next(login, opens);
    }

    private RegisterActivity register(String cell, String countryCode, String iso) {
        // The saved conference id "1" is what the backend requires as conference_id on
        // registration.
        UserDataPreferences.saveConference(app, "1", "Heart Care Summit 2026", "", "2026-12-17", "2026-12-18", "", "", "", "", "", "", "");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class)
                .putExtra("cell", cell).putExtra("country_code", countryCode).putExtra("country_iso_code", iso)).setup().get();
        type(reg, R.id.name, "Nina Patel");
        return reg;
    }

    private Intent otpIntent(String userId, String cell) throws Exception {
        // The same userObj fields that LoginActivity passes, so OtpActivity can start without a
        // sign-in request.
        return new Intent(app, OtpActivity.class).putExtra("userId", userId).putExtra("userObj", new JSONObject()
                .put("identifier", "com.rallelin.ceuteh").put("cell", cell).put("country_code", "+91").put("country_iso_code", "IN").toString());
    }

    /** Waits until the activity opens a screen of the given class (skipping others started before). */
    private static Intent next(Activity activity, Class<?> screen) {
        // A one-element array lets the lambda keep the intent it pulled; each poll consumes one
        // started intent, so intents for other screens are dropped until one for the requested
        // class turns up.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null && started[0].getComponent() != null
                && started[0].getComponent().getClassName().equals(screen.getName()));
        return started[0];
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives the latest dialog shown so far, which may be an older one, so waiting callers
        // compare against the exact expected message.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
