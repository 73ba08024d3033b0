/*
 * Collects a new user's profile details and an optional photo, posts them as a multipart form to a
 * registration endpoint, and hands off to OtpActivity on success. The cell number and country
 * codes arrive as intent extras and fill a locked cell field. The photo goes through the gallery
 * (request 1) or the camera (request 2) and then the crop screen (request 3), all tied to the
 * single photoFile path. Permission requests use code 23 for the camera and 24 for storage, and
 * onRequestPermissionsResult resumes the matching open step once granted. submitRegistration
 * validates the fields before starting RegisterUser, which uploads in the background and parses
 * the JSON reply on the main thread.
 */
package com.rallelin.ceuteh.loginandupdate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.Constants;
import com.rallelin.ceuteh.Util.InternalStorageContentProvider;
import com.rallelin.ceuteh.Util.PermissionUtil;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * Holds the decoded crop result shown in profileImage; submitRegistration fills it from the
     * image view's current drawable when no crop has happened yet.
     */
    private Bitmap photoBitmap;
    /**
     * Single file path shared by the camera output, the crop input and the bitmap decoded after
     * cropping; onCreate places it on external storage when that is mounted, otherwise in the
     * app's files directory.
     */
    private File photoFile;
    ImageView profileImage;
    private EditText nameField, cellField, cell2Field, emailField, regIdField, cityField;
    Button registerButton;
    private ScrollView scrollView;
    /**
     * Set only after a crop completes; doInBackground uses it to decide whether the image part
     * carries JPEG bytes or the string "false".
     */
    boolean imageSelected = false;
    String cell;
    /**
     * Stays empty unless the intent supplies a cell number; while it is empty the "IN" test in
     * submitRegistration fails, so an email becomes required.
     */
    private String countryIsoCode = "";
    private String countryCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstant.prepareActivity(this);
        setContentView(R.layout.activity_register);

        // The same mounted check is repeated in openCamera, so the camera writes to the location
        // this file points at.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            photoFile = new File(Environment.getExternalStorageDirectory(), "profilePic.jpg");
        } else {
            photoFile = new File(getFilesDir(), "profilePic.jpg");
        }

        try {
            AppConstant.prepareActivity(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        initViews();
        // fill in the cell number and country code passed with the intent
        try {
            // A missing "cell" extra makes getStringExtra return null and isEmpty throw; the empty
            // catch then leaves the cell field blank and disabled, and the country strings keep
            // whatever they held when the throw happened.
            if (!getIntent().getStringExtra("cell").isEmpty()) {
                cellField.setText(getIntent().getStringExtra("cell"));
                cellField.setEnabled(false);
                cell = getIntent().getStringExtra("cell");
                countryIsoCode = getIntent().getStringExtra("country_iso_code");
                countryCode = getIntent().getStringExtra("country_code");
                // The shown text joins code and number with a space, so "+1" and "5550100" display
                // as "+1 5550100"; the upload reads the raw extras, so this combined form is not
                // sent.
                cellField.setText(countryCode + " " + getIntent().getStringExtra("cell"));

                // The hint keys on the dial code, while the email rule in submitRegistration keys
                // on the ISO code "IN".
                if (!countryCode.equals("+91"))
                    emailField.setHint("Email Id *");
            }
        } catch (Exception e) {
        }

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submit button is the only path that hides the keyboard; the IME "go" action
                // below submits without doing so.
                submitRegistration();
                AppConstant.hideKeyboard(RegisterActivity.this, v);
            }
        });
        regIdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitRegistration();
                }
                // Returning false leaves the IME's default handling of the action in place.
                return false;
            }
        });
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog();
            }
        });
    }

    /**
     * Checks run in a fixed order: network, non-blank name, email present for any ISO code other
     * than "IN", then email format when one was typed. For example, with ISO code "US" and a blank
     * email, only the "Please Add Email Id." toast appears and nothing is sent.
     */
    private void submitRegistration() {
        if (AppConstant.isNetworkAvailable(this)) {
            if (nameField.getText().toString().trim().length() == 0) {
                AppConstant.showMessage(this, "Please enter Name.");
            } else if (!countryIsoCode.equals("IN") && emailField.getText().toString().trim().length() == 0) {
                Toast.makeText(this, "Please Add Email Id.", Toast.LENGTH_SHORT).show();
            } else {
                if (photoBitmap == null) {
                    // The cast assumes the image view holds a BitmapDrawable, such as the layout's
                    // default picture.
                    photoBitmap = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();
                }
                // Format is checked only when the email field is non-empty, so a blank email
                // passes here for "IN" users.
                if (emailField.getText().toString().length() > 0 && !AppConstant.isValidEmail(emailField.getText().toString().trim())) {
                    Toast.makeText(this, "Please enter valid Email Id.", Toast.LENGTH_SHORT).show();
                } else {
                    new RegisterUser(true).execute();
                }
            }
        } else {
            AppConstant.showAlert(this, "Network Error!!!", "Please check your Internet Connection");
        }
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The submit button is looked up inside the toolbar, not in the main content view.
        registerButton = (Button) toolbar.findViewById(R.id.submit);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        profileImage = (ImageView) findViewById(R.id.profileImage);
        nameField = (EditText) findViewById(R.id.name);
        cellField = (EditText) findViewById(R.id.cell);
        // The cell field is disabled from the start, so it stays locked even when no number came
        // with the intent.
        cellField.setEnabled(false);
        cell2Field = (EditText) findViewById(R.id.cell2);
        emailField = (EditText) findViewById(R.id.email);
        regIdField = (EditText) findViewById(R.id.regId);
        cityField = (EditText) findViewById(R.id.city);
    }

    /**
     * Offers two sources: index 0 opens the gallery, index 1 the camera. From Marshmallow on, a
     * missing permission either shows a snackbar whose "ok" action asks for it, when the system
     * wants a rationale, or asks directly; onRequestPermissionsResult then opens the chosen source
     * once permission is granted. Below Marshmallow the source opens at once.
     */
    private void showImageSourceDialog() {
        final String[] imageSources = new String[2];
        imageSources[0] = "Pick From Gallery";
        imageSources[1] = "Take Photo";

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegisterActivity.this);
        alertDialog.setItems(imageSources, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        if (!AppConstant.isMarshmallowOrAbove()) {
                            //use gallery
                            openGallery();
                        } else {
                            //marshmallow permission for gallery
                            if (ActivityCompat.checkSelfPermission(RegisterActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Only write access is checked here, but both write and read are
                                // requested under code 24.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    Snackbar.make(scrollView, "Storage permission is needed to access shared external storage.",
                                            Snackbar.LENGTH_INDEFINITE)
                                            .setAction("ok", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    ActivityCompat.requestPermissions(RegisterActivity.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                                                            24);
                                                }
                                            })
                                            .show();

                                } else {
                                    ActivityCompat.requestPermissions(RegisterActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                                            24);
                                }
                            } else {
                                openGallery();
                            }
                        }
                        break;
                    case 1:
                        if (!AppConstant.isMarshmallowOrAbove()) {
                            //use camera function of below marshmallow
                            openCamera();
                        } else {
                            //MarshMallow need to ask permission for camera acess
                            if ((ActivityCompat.checkSelfPermission(RegisterActivity.this,
                                    Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) ||
                                    (ActivityCompat.checkSelfPermission(RegisterActivity.this,
                                            Manifest.permission.READ_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED)) {
                                // The rationale snackbar appears if either the camera or the read
                                // permission needs one, and both are requested together under code
                                // 23.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterActivity.this,
                                        Manifest.permission.CAMERA) ||
                                        (ActivityCompat.shouldShowRequestPermissionRationale(RegisterActivity.this,
                                                Manifest.permission.READ_EXTERNAL_STORAGE))) {

                                    Snackbar.make(scrollView, "Camera permission is needed to access device camera.",
                                            Snackbar.LENGTH_INDEFINITE)
                                            .setAction("ok", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    ActivityCompat.requestPermissions(RegisterActivity.this,
                                                            new String[]{Manifest.permission.CAMERA,
                                                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                                                            23);
                                                }
                                            })
                                            .show();

                                } else {
                                    ActivityCompat.requestPermissions(RegisterActivity.this,
                                            new String[]{Manifest.permission.CAMERA,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                                            23);
                                }
                            } else {
                                openCamera();
                            }
                        }
                        break;
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Hands the camera app a target URI instead of taking the returned thumbnail, so the full
     * picture lands where cropImage later reads it.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // A mounted external store uses photoFile directly; otherwise the picture goes through
            // the app's content provider URI.
            Uri uri = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Uri.fromFile(photoFile) : InternalStorageContentProvider.CONTENT_URI;

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("return-data", true);

            // Request code 2 makes onActivityResult go straight to cropping; if no camera app
            // exists, the error is only logged and nothing else happens.
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            Log.d("Sign Up", "cannot take picture", e);
        }
    }

    private void openGallery() {
        Intent openGalleryIntent = new Intent(Intent.ACTION_PICK);
        openGalleryIntent.setType("image/*");
        // Request code 1 makes onActivityResult copy the picked image before cropping.
        startActivityForResult(openGalleryIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled pick, are ignored.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 1:
                    try {
                        // Null intent data or an unreadable stream is caught and logged, so the
                        // crop screen is not opened.
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        AppConstant.copyToTempFile(this, inputStream);
                        cropImage();

                    } catch (Exception e) {
                        Log.e("Sign Up", "Error while creating temp file", e);
                    }
                    break;
                case 2:
                    cropImage();
                    break;

                case 3:
                    // The crop screen sends back an "image-path" extra; a null path means no
                    // usable crop and leaves the current picture.
                    String path = data.getStringExtra("image-path");
                    if (path == null) {
                        return;
                    }
                    Log.d("Gallery Result", "Activity Result");
                    // The bitmap is decoded from photoFile, not from the returned path, so the
                    // crop must write back to the path it was given.
                    photoBitmap = BitmapFactory.decodeFile(photoFile.getPath());
                    profileImage.setImageBitmap(photoBitmap);
                    imageSelected = true;
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the crop screen on photoFile with a fixed 4:3 frame and scaling off; its result
     * arrives as request code 3.
     */
    private void cropImage() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", photoFile.getPath());
        intent.putExtra("scale", false);
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);

        startActivityForResult(intent, 3);
    }

    //For Marshmallow Permission check
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 23 resumes the camera and code 24 the gallery, only when every requested permission
        // was granted; a denial does nothing.
        if (requestCode == 23) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                openCamera();
            }
        } else if (requestCode == 24) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                openGallery();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs one registration request: onPreExecute blocks the screen, doInBackground builds and
     * sends the form and returns the raw reply text or null, and onPostExecute passes it to
     * handleResponse.
     */
    private class RegisterUser extends AsyncTask<Void, Void, String> {
        boolean primary;
        InputStream responseStream;
        /**
         * message starts empty and is set only from a parsed reply.
         */
        String responseBody, message = "";
        ProgressDialog progressDialog;

        public RegisterUser(boolean primary) {
            this.primary = primary;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RegisterActivity.this, AlertDialog.THEME_HOLO_DARK);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            // The dialog cannot be cancelled, so the screen stays blocked until handleResponse
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                BasicHttpContext httpContext = new BasicHttpContext();

                //Prepare HTTP POST
                HttpPost httpPost = new HttpPost("https://api.registration.example:1344/user/register");

                MultipartEntity multipartEntity = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);
                // what the user typed goes as UTF-8, so letters beyond ASCII arrive as typed
                Charset utf8 = Charset.forName("UTF-8");
                multipartEntity.addPart("name", new StringBody(nameField.getText().toString(), utf8));

                // Optional parts are added only when non-blank, so the server gets no empty
                // "reg_id", "cell2", "email" or "city" fields.
                if (!regIdField.getText().toString().trim().equals(""))
                    multipartEntity.addPart("reg_id", new StringBody(regIdField.getText().toString(), utf8));

                // These parts come from the intent extras, not from cellField, whose text carries
                // the country code prefix.
                multipartEntity.addPart("cell", new StringBody(getIntent().getStringExtra("cell")));
                multipartEntity.addPart("country_code", new StringBody(getIntent().getStringExtra("country_code")));
                multipartEntity.addPart("country_iso_code", new StringBody(getIntent().getStringExtra("country_iso_code")));

                if (!cell2Field.getText().toString().equals(""))
                    multipartEntity.addPart("cell2", new StringBody(cell2Field.getText().toString(), utf8));
                if (!emailField.getText().toString().trim().equals(""))
                    multipartEntity.addPart("email", new StringBody(emailField.getText().toString().trim(), utf8));

                if (!cityField.getText().toString().trim().equals(""))
                    multipartEntity.addPart("city", new StringBody(cityField.getText().toString().trim(), utf8));

                // The conference id comes from stored preferences, and the two fixed flags go with
                // every request.
                multipartEntity.addPart("conference_id", new StringBody(UserDataPreferences.getConferenceId(RegisterActivity.this)));
                multipartEntity.addPart("req_as_member", new StringBody("true"));
                multipartEntity.addPart("is_otp", new StringBody("true"));
                if (imageSelected) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The bitmap is re-encoded as JPEG at quality 100, and the bytes are sent
                    // under the file name "myImage.jpg".
                    photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] imageData = bos.toByteArray();
                    multipartEntity.addPart("image", new ByteArrayBody(imageData, "myImage.jpg"));
                } else {
                    multipartEntity.addPart("image", new StringBody("false"));
                }

                httpPost.setEntity(multipartEntity);

                //Make Http Call
                HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);

                //Read Response Stream
                try {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    responseStream = httpEntity.getContent();

                    // start building the data
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            responseStream, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    responseStream.close();
                    responseBody = sb.toString();

                } catch (Exception e) {
                    Log.e("Buffer Error",
                            "Error converting result " + e.toString());
                    // a read that fails midway releases the connection and the client
                    httpClient.getConnectionManager().shutdown();
                }
                // If reading failed, responseBody is still null here and handleResponse treats it
                // as a failed request.
                return responseBody;
            } catch (Exception e) {
                Log.e("Do in back"
                        + e.getClass().getName(), e.getMessage(), e);
            }
            // Any failure in building or sending the request ends here with null.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            handleResponse(s);
        }

        /**
         * Dismisses the progress dialog first on every path. A reply such as
         * {"flag":true,"data":{"id":"42"}} starts OtpActivity with userId "42" and a userObj whose
         * cell and country fields are "" because they are absent.
         */
        protected void handleResponse(String response) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            try {
                if (response != null) {
                    Log.d("Json", response);
                    JSONObject jsonObject = new JSONObject(response);
                    message = (jsonObject.has("message")) ? jsonObject.getString("message") : "";
                    // A missing "flag" counts as false and leads to the generic alert.
                    if ((jsonObject.has("flag")) ? jsonObject.getBoolean("flag") : false) {
                        // A true flag without a "data" object throws here and ends in
                        // showServerError.
                        JSONObject userObject = jsonObject.getJSONObject("data");
                        String userId = userObject.has("id") ? userObject.getString("id") : "";
                        JSONObject userObj = new JSONObject();
                        userObj.put("identifier", Constants.IDENTIFIER);
                        userObj.put("cell", (userObject.has("cell")) ? userObject.getString("cell") : "");
                        userObj.put("country_code", (userObject.has("country_code")) ? userObject.getString("country_code") : "");
                        userObj.put("country_iso_code", (userObject.has("country_iso_code")) ? userObject.getString("country_iso_code") : "");
                        Intent intent = new Intent(RegisterActivity.this, OtpActivity.class);
                        intent.putExtra("userId", userId);
                        intent.putExtra("userObj", userObj.toString());
                        startActivity(intent);
                        // Finishing removes this screen, so going back from the OTP step does not
                        // return to the form.
                        finish();
                    } else {
                        AppConstant.showAlert(RegisterActivity.this, "Error", "Something went wrong.\nPlease try again");
                    }
                } else {
                    // message is only assigned when a reply was parsed, so on this null path it is
                    // still "" and the alert always shows.
                    if (message.equals(""))
                        AppConstant.showAlert(RegisterActivity.this, "Error", "Something went wrong.\nPlease try again");

                }
            } catch (Exception e) {
                // Reached when the reply is not valid JSON or has the wrong shape.
                AppConstant.showServerError(RegisterActivity.this);
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }
        }
    }
}
