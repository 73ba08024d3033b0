/*
 * Shows the stored profile in editable fields, lets the user replace the photo, and posts the
 * changes as JSON. The photo chain runs from a source dialog to a permission request (code 4
 * gallery, 5 camera). Once granted, the gallery pick (request 1) or camera shot (request 2) puts
 * the image in AppConstant.getPhotoFile, the cropper (request 3) rewrites that file, and the
 * decoded result goes into photoBitmap. save() validates the fields, and UpdateProfileTask then
 * builds the body, posts it off the UI thread, and on success stores the returned user and
 * finishes with RESULT_OK.
 */
package com.rallelin.ceuteh.loginandupdate;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.InternalStorageContentProvider;
import com.rallelin.ceuteh.Util.JSONParser;
import com.rallelin.ceuteh.Util.PermissionUtil;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/** Edits the user's name, e-mail, city and photo and sends them to the backend. */
public class UpdateProfileActivity extends AppCompatActivity {

    private EditText nameField, emailField, cityField;
    private ImageView profileImage;
    /**
     * Stays null until a crop succeeds; while null, the request sends "" as the image.
     */
    private Bitmap photoBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        AppConstant.setToolbar(this, "Update Profile", false);

        nameField = (EditText) findViewById(R.id.name);
        emailField = (EditText) findViewById(R.id.email);
        cityField = (EditText) findViewById(R.id.city);
        profileImage = (ImageView) findViewById(R.id.profileImage);
        nameField.setText(UserDataPreferences.getUserName(this));
        emailField.setText(UserDataPreferences.getUserEmail(this));
        cityField.setText(UserDataPreferences.getUserCity(this));
        // A caller passing isMemberArea true gets an extra note shown.
        if (getIntent().getBooleanExtra("isMemberArea", false)) {
            findViewById(R.id.member_area_note).setVisibility(View.VISIBLE);
        }

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog();
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String email = emailField.getText().toString().trim();
        // Name is required; e-mail is optional but must be valid when given, so "" passes and
        // "abc" is rejected.
        if (nameField.getText().toString().trim().length() == 0) {
            AppConstant.showMessage(this, "Please enter Name.");
        } else if (email.length() > 0 && !AppConstant.isValidEmail(email)) {
            AppConstant.showMessage(this, "Please enter valid Email Id.");
        } else {
            new UpdateProfileTask().execute();
        }
    }

    private void showImageSourceDialog() {
        new AlertDialog.Builder(this).setItems(new String[]{"Pick From Gallery", "Take Photo"},
                new DialogInterface.OnClickListener() {
                    // 4 + which turns Pick From Gallery (0) into request code 4 and Take Photo (1)
                    // into 5, the codes onRequestPermissionsResult checks.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the gallery needs the storage permissions, the camera the camera one, as in RegisterActivity
                        ActivityCompat.requestPermissions(UpdateProfileActivity.this, which == 0
                                ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}
                                : new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 4 + which);
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied request for code 4 or 5 falls to the else branch, so nothing is launched.
        if (requestCode == 4 && PermissionUtil.verifyPermissions(grantResults)) {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), 1);
        } else if (requestCode == 5 && PermissionUtil.verifyPermissions(grantResults)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With external storage mounted, the camera writes straight into the photo file;
            // otherwise it gets the internal provider's URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    ? Uri.fromFile(AppConstant.getPhotoFile(this)) : InternalStorageContentProvider.CONTENT_URI);
            startActivityForResult(intent, 2);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void cropImage() {
        Intent intent = new Intent(this, CropImage.class);
        // The cropper works on the same photo file that request 3 later decodes; scale is off and
        // the aspect ratio is 4:3.
        intent.putExtra("image-path", AppConstant.getPhotoFile(this).getPath());
        intent.putExtra("scale", false);
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, shot or crop ends the chain here, and photoBitmap keeps its previous
        // value.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1) {
            try {
                // The picked image is copied into the temp photo file so the cropper can work on a
                // file path; if the copy throws, the error is logged and no crop starts.
                AppConstant.copyToTempFile(this, getContentResolver().openInputStream(data.getData()));
                cropImage();
            } catch (Exception e) {
                Log.e("UpdateProfile", "cannot copy the picked image", e);
            }
        } else if (requestCode == 2) {
            cropImage();
        } else if (requestCode == 3) {
            // decodeFile returns null for a missing or unreadable file, and then the shown image
            // stays as it was.
            photoBitmap = BitmapFactory.decodeFile(AppConstant.getPhotoFile(this).getPath());
            if (photoBitmap != null) {
                profileImage.setImageBitmap(photoBitmap);
            }
        }
    }

    private class UpdateProfileTask extends AsyncTask<Void, Void, String> {

        /**
         * The body is filled in onPreExecute on the UI thread because that step reads the EditText
         * views; doInBackground only serialises it.
         */
        private final JSONObject body = new JSONObject();

        @Override
        protected void onPreExecute() {
            try {
                String image = "";
                if (photoBitmap != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    // JPEG at quality 90, base64 with NO_WRAP so the string has no line breaks
                    // inside the JSON.
                    image = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                }
                body.put("user_id", UserDataPreferences.getUserId(UpdateProfileActivity.this))
                        .put("name", nameField.getText().toString().trim())
                        .put("email", emailField.getText().toString().trim())
                        .put("city", cityField.getText().toString().trim())
                        .put("image", image);
            } catch (Exception e) {
                // A failed put is only logged, and the task still posts whatever the body holds.
                Log.e("UpdateProfile", "cannot build the request", e);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Element 1 of the array that postJson returns is taken as the response text.
                return new JSONParser(UpdateProfileActivity.this)
                        .postJson("https://api.conference.example:1344/api/v1/update-profile", body.toString())[1];
            } catch (Exception e) {
                Log.e("UpdateProfile", "update failed", e);
                // The null result reaches onPostExecute, where parsing fails and the server error
                // is shown.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                JSONObject result = new JSONObject(response);
                // A missing flag counts as false and shows the server's message; true saves the
                // returned data object as the user.
                if (result.optBoolean("flag")) {
                    UserDataPreferences.saveUser(UpdateProfileActivity.this, result.getJSONObject("data"));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    AppConstant.showAlert(UpdateProfileActivity.this, "Error", result.optString("message"));
                }
            } catch (Exception e) {
                AppConstant.showServerError(UpdateProfileActivity.this);
            }
        }
    }
}
