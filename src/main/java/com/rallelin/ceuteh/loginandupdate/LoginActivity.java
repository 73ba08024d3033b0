/*
 * Collects a mobile number and country code, posts them on a background task to a cell-number
 * check service, and opens either OTP entry or registration depending on the reply. The country
 * starts as IN / +91 and changes when the user picks from CountryPicker; the chosen codes go into
 * the request and are passed on to the next screen. A 200 reply also stores conference details,
 * locations and a module flag in UserDataPreferences. On start it requests RECEIVE_SMS on
 * Marshmallow and above if it is missing; READ_SMS is checked only when RECEIVE_SMS is already
 * granted or the device is older.
 */
package com.rallelin.ceuteh.loginandupdate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.Constants;
import com.rallelin.ceuteh.Util.JSONParser;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class LoginActivity extends ActionBarActivity {

	/**
	 * These defaults stay in use until onSelectCountry overwrites them, and both strings go into
	 * the request body and the next activity's extras.
	 */
	private String countryIsoCode = "IN", countryDialCode = "+91";
	TextView countryCodeView;
	private CountryPicker countryPicker;
	private EditText mobileInput;
	private Button submitButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConstant.prepareActivity(this);
		setContentView(R.layout.activity_login);
		countryPicker = CountryPicker.newInstance("Select Country");
		// Touching the outer container hides the keyboard; returning false leaves the touch
		// unconsumed so normal handling still runs.
		findViewById(R.id.login_outer_container).setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AppConstant.hideKeyboard(LoginActivity.this, v);
				return false;
			}
		});
		try {
			AppConstant.prepareActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mobileInput = (EditText) findViewById(R.id.mobile_number);
		countryCodeView = (TextView) findViewById(R.id.country_code);
		countryCodeView.setText(countryDialCode);
		submitButton = (Button) findViewById(R.id.submit_button);

		mobileInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the GO IME action submits, and returning false keeps the editor's default
				// handling of the action.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					submitMobileNumber();
				}
				return false;
			}
		});
		countryCodeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitMobileNumber();
			}
		});
		countryPicker.setListener(new CountryPickerListener() {
			@Override
			public void onSelectCountry(String name, int dialCode, String code, String countryFlag) {
				countryIsoCode = code;
				// dialCode arrives as an int, so the plus sign is added here; for example, a dial
				// code of 44 becomes "+44" in both the stored value and the label.
				countryDialCode = "+"+dialCode;
				countryCodeView.setText("+"+dialCode);
				countryPicker.dismiss();
			}
		});
		checkSmsPermissions();
	}

	/**
	 * RECEIVE_SMS uses request code 6 and READ_SMS uses request code 5. When a rationale should be
	 * shown, an indefinite Snackbar waits for Ok before requesting; otherwise the request is made
	 * directly.
	 */
	private void checkSmsPermissions() {
		if(AppConstant.isMarshmallowOrAbove()) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
					!= PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat
						.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
					Snackbar
							.make(mobileInput, "Permission required to Read SMS.", Snackbar.LENGTH_INDEFINITE)
							.setAction("Ok", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ActivityCompat
											.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.RECEIVE_SMS},
													6);
								}
							}).show();
				}
				else {
					ActivityCompat
							.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.RECEIVE_SMS}, 6);
				}
			} else {
				// READ_SMS is reached only from here or on pre-Marshmallow devices, so a new
				// RECEIVE_SMS request does not lead on to READ_SMS inside this method.
				checkReadSmsPermission();
			}
		} else {
			checkReadSmsPermission();
		}
	}

	private void checkReadSmsPermission() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {
				Snackbar
						.make(mobileInput, "Permission required to read SMS.", Snackbar.LENGTH_INDEFINITE)
						.setAction("Ok", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityCompat
										.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_SMS},
												5);
							}
						}).show();
			}
			else {
				ActivityCompat
						.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_SMS}, 5);
			}
		}
	}

	private void submitMobileNumber() {
		if (AppConstant.isNetworkAvailable(this)) {
			if (mobileInput.length() == 0) {
				AppConstant.showAlert(this, "Error!!!", "Please add mobile number.");
			} else {
				new VerifyMobile(mobileInput.getText().toString().trim()).execute();
			}
		} else {
			AppConstant.showNoInternetDialog(this);
		}
	}


	/**
	 * Runs the check off the UI thread. onPreExecute shows a dialog the user cannot cancel,
	 * doInBackground fills responseCode, jsonObject and flag, and onPostExecute reads those fields
	 * on the UI thread to choose the next screen. If the request fails before responseCode is set,
	 * it stays 0 and the server-error path is taken.
	 */
	private class VerifyMobile extends AsyncTask<Void, Void, Void> {
		JSONObject jsonObject;
		int responseCode;
		private ProgressDialog progressDialog;
		/**
		 * True sends the user to OtpActivity and false sends them to RegisterActivity.
		 */
		private boolean flag = false;
		String cellNumber;

		public VerifyMobile(String number) {
			cellNumber = number;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(LoginActivity.this, ProgressDialog.THEME_HOLO_DARK);
			progressDialog.setMessage("Please wait...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			JSONParser parser = new JSONParser(getApplicationContext());
			JSONStringer json = null;
			try {
				// The body has four keys: identifier, cell, country_code and country_iso_code.
				json = new JSONStringer().object().key("identifier").value(Constants.IDENTIFIER)
						.key("cell").value(cellNumber).key("country_code").value(countryDialCode)
						.key("country_iso_code").value(countryIsoCode).endObject();
				String[] result = parser.postJson("https://api.conference.example:1344/api/v1/check-cell-number", json.toString());
				// result[0] is parsed as the HTTP status and result[1] as the response body.
				responseCode = Integer.parseInt(result[0]);
				if (responseCode == 200) {
					jsonObject = new JSONObject(result[1]);
					// A reply without a flag key counts as false, so the user is routed to
					// registration.
					flag = jsonObject.has("flag") ? jsonObject.getBoolean("flag") : false;
					// Both data and conference must be present; if either is missing, a
					// JSONException ends parsing here, but responseCode, jsonObject and flag are
					// already set, so onPostExecute still acts on them.
					JSONObject conferenceObject = jsonObject.getJSONObject("data").getJSONObject("conference");
					// The inner try lets a missing ipl_module_activation object be skipped without
					// losing the locations and conference fields below.
					try {
						JSONObject iplObject = conferenceObject.getJSONObject("ipl_module_activation");
						UserDataPreferences.setIplModuleActive(LoginActivity.this, iplObject.getBoolean("is_active"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// locations is required and is stored as its raw JSON array text.
					JSONArray locationsArray = conferenceObject.getJSONArray("locations");
					UserDataPreferences.setLocations(LoginActivity.this, locationsArray.toString());
					String confId = conferenceObject.has("id") ? conferenceObject.getString("id") : "";
					// Each field falls back to "" when the key is absent or holds JSON null; for
					// example, "title": null stores "" rather than the text "null".
					String confTitle = conferenceObject.has("title") ? !conferenceObject.isNull("title")
							? conferenceObject.getString("title") : ""
							: "";
					String confSubTitle = conferenceObject.has("sub_title")
							? !conferenceObject.isNull("sub_title")
							? conferenceObject.getString("sub_title")
							: ""
							: "";
					String conStartDate = conferenceObject.has("start_date")
							? !conferenceObject.isNull("start_date")
							? conferenceObject.getString("start_date")
							: ""
							: "";
					String confEndDate = conferenceObject.has("end_date")
							? !conferenceObject.isNull("end_date")
							? conferenceObject.getString("end_date")
							: ""
							: "";
					String confAddress = conferenceObject.has("address")
							? !conferenceObject.isNull("address")
							? conferenceObject.getString("address")
							: ""
							: "";
					String confLatitude = conferenceObject.has("lat")
							? !conferenceObject.isNull("lat")
							? conferenceObject.getString("lat")
							: ""
							: "";
					String confLongitude = conferenceObject.has("lng")
							? !conferenceObject.isNull("lng")
							? conferenceObject.getString("lng")
							: ""
							: "";
					String confCell = conferenceObject.has("cell")
							? !conferenceObject.isNull("cell")
							? conferenceObject.getString("cell")
							: ""
							: "";
					String confPhone = conferenceObject.has("phone")
							? !conferenceObject.isNull("phone")
							? conferenceObject.getString("phone")
							: ""
							: "";
					String confEmail = conferenceObject.has("email")
							? !conferenceObject.isNull("email")
							? conferenceObject.getString("email")
							: ""
							: "";
					String confLink = conferenceObject.has("link")
							? !conferenceObject.isNull("link")
							? conferenceObject.getString("link")
							: ""
							: "";
					UserDataPreferences.saveConference(LoginActivity.this, confId, confTitle, confSubTitle,
							conStartDate, confEndDate, confAddress, confLatitude, confLongitude, confCell, confPhone, confEmail, confLink);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// The dialog is dismissed before branching, so it closes on every path that
				// reaches this line.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				if (responseCode == 200) {
						if (flag) {
							// userObj repeats the request body so that OtpActivity can post it
							// again when the user asks for a resend.
							JSONObject jsondata = jsonObject.getJSONObject("data");
							JSONObject userObj = new JSONObject();
							userObj.put("identifier", Constants.IDENTIFIER);
							userObj.put("cell", cellNumber);
							userObj.put("country_code", countryDialCode);
							userObj.put("country_iso_code", countryIsoCode);
							Intent i = new Intent(LoginActivity.this, OtpActivity.class);
							// userId is data.id, or "" if the reply has no id.
							i.putExtra("userId", jsondata.has("id") ? jsondata.getString("id") : "");
							i.putExtra("userObj", userObj.toString());
							startActivity(i);
						} else {
							// Unregistered numbers go to registration, with the cell number and
							// both country codes as separate extras.
							Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
							intent.putExtra("cell", cellNumber);
							intent.putExtra("country_code", countryDialCode);
							intent.putExtra("country_iso_code", countryIsoCode);
							startActivity(intent);
						}
				}
				else {
					AppConstant.showServerError(LoginActivity.this);
				}

			} catch (NullPointerException e) {
				AppConstant.showServerError(LoginActivity.this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
