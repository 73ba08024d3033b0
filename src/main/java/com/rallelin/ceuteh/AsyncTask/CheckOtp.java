/*
 * Checks a one-time password with the server off the main thread and acts on the reply.
 * onPreExecute shows a progress dialog that cannot be cancelled. doInBackground posts user_id and
 * otp and keeps the status code and the parsed body in fields. onPostExecute, back on the main
 * thread, dismisses the dialog and then either saves the returned user and restarts into
 * MainActivity or shows the server's message.
 */
package com.rallelin.ceuteh.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.rallelin.ceuteh.MainActivity;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.JSONParser;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import org.json.JSONObject;

/** Verifies the OTP; a right one signs the user in and opens the main screen. */
public class CheckOtp extends AsyncTask<Void, Void, Void> {

    private final Activity activity;
    private final String otp, userId;
    private ProgressDialog progressDialog;
    /**
     * Stays 0, and response stays null, when the request throws; onPostExecute treats that as a
     * server error.
     */
    private int responseCode;
    private JSONObject response;

    public CheckOtp(Activity activity, String otp, String userId) {
        this.activity = activity;
        this.otp = otp;
        this.userId = userId;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, null, "Please wait...", true, false);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String[] result = new JSONParser(activity).postJson("https://api.conference.example:1344/api/v1/check-otp",
                    new JSONObject().put("user_id", userId).put("otp", otp).toString());
            // result holds the status code as text first and the body second.
            responseCode = Integer.parseInt(result[0]);
            response = new JSONObject(result[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
        // Both checks are needed: a 200 whose body failed to parse still leaves response null.
        if (responseCode != 200 || response == null) {
            AppConstant.showServerError(activity);
        } else if (response.optBoolean("flag")) {
            UserDataPreferences.saveUser(activity, response.optJSONObject("data"));
            // NEW_TASK together with CLEAR_TASK drops the sign-in screens from the back stack, so
            // Back on the main screen does not return here.
            activity.startActivity(new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
        } else {
            AppConstant.showAlert(activity, "Error", response.optString("message"));
        }
    }
}
