/*
 * Sends JSON to the backend over HttpURLConnection and hands back the raw status and body.
 * postAsUser builds on postJson by adding the user's and conference's ids from UserDataPreferences
 * and keeping only successful answers. The calls block, so they belong off the main thread.
 */
package com.rallelin.ceuteh.Util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/** Posts JSON bodies to the backend. */
public class JSONParser {

    private final Context context;

    public JSONParser(Context context) {
        this.context = context;
    }

    /** Returns {status code, response body}. */
    public String[] postJson(String url, String jsonBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The connection must open within 15 s, and each read may wait up to 30 s for data; a
            // timeout surfaces as an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(jsonBody.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // For codes of 400 and above getInputStream throws, so the body is read from the error
            // stream, which can be null when the server sent none.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new String[]{String.valueOf(code), body.toString("UTF-8")};
        } finally {
            // Runs even when writing or reading throws, releasing the connection.
            connection.disconnect();
        }
    }

    /** Posts body with the signed-in user's and conference's ids: the answer if it is 200 with flag true, else null. */
    public JSONObject postAsUser(String url, JSONObject body) throws IOException, JSONException {
        // Adds the two ids to the caller's own object, so they stay in it after the call.
        body.put("user_id", UserDataPreferences.getUserId(context)).put("conference_id", UserDataPreferences.getConferenceId(context));
        String[] result = postJson(url, body.toString());
        JSONObject response = new JSONObject(result[1]);
        // A body that isn't a JSON object has already thrown above; a 201, or a flag that is false
        // or missing, gives null.
        return result[0].equals("200") && response.optBoolean("flag") ? response : null;
    }
}
