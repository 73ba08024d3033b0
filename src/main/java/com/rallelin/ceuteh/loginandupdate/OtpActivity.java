/*
 * Lets the user type an OTP, or receive it automatically, and verifies it through CheckOtp, with a
 * one-minute wait before a resend is offered. A receiver for the "SmsBroadcast" action puts the
 * intent's "code" extra into the field and starts verification at once. Manual entry goes through
 * verifyOtp, from either the button or the IME done action. ResendOtp posts the userObj extra from
 * LoginActivity again and restarts the timer when the server accepts; onDestroy cancels the timer
 * and unregisters the receiver.
 */
package com.rallelin.ceuteh.loginandupdate;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rallelin.ceuteh.AsyncTask.CheckOtp;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.JSONParser;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends AppCompatActivity implements View.OnClickListener {
	private EditText otpInput;
	private Button verifyButton;
	private TextView resendView;
	private String userId;
	private CountDownTimer resendTimer;
	private BroadcastReceiver smsReceiver;
	private Toolbar toolbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConstant.prepareActivity(this);
		setContentView(R.layout.activity_otp);
		try {
			AppConstant.prepareActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Views must be bound before the receiver and timer start, because both touch otpInput and
		// resendView.
		bindViews();
		setupToolbar();
		// userId comes from data.id in LoginActivity's reply and may be "".
		userId = getIntent().getStringExtra("userId");
		verifyButton.setOnClickListener(this);
		registerSmsReceiver();
		otpInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					verifyOtp();
				}
				return false;
			}
		});
		// This is a 60,000 ms countdown with 1,000 ms ticks: onTick makes resend unclickable and
		// shows the seconds left, and onFinish turns it into a link.
		resendTimer = new MyCountDownTimer(1000*60, 1000);
		resendTimer.start();
	}

	private void bindViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		otpInput = (EditText) findViewById(R.id.otp_input);
		verifyButton = (Button) findViewById(R.id.verify_button);
		resendView = (TextView) findViewById(R.id.resent_view);
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			setToolbarTitle("Verify OTP");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks from touching views, and the receiver registered in
		// onCreate is unregistered here to match.
		resendTimer.cancel();
		unregisterReceiver(smsReceiver);
	}

	private void registerSmsReceiver() {
		IntentFilter filter = new IntentFilter("SmsBroadcast");
		// The priority only affects the order among receivers of this same action.
		filter.setPriority(1000);
		smsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The code from the broadcast is verified at once, without the network check that
				// verifyOtp makes.
				String code = intent.getStringExtra("code");
				try {
					otpInput.setText(code);
					new CheckOtp(OtpActivity.this, code, userId).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		registerReceiver(smsReceiver, filter);
	}

	private void setToolbarTitle(String title) {
		getSupportActionBar().setTitle(AppConstant.getStyledTitle(title, this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag;
		switch (item.getItemId()) {
			case android.R.id.home:
				closeScreen();
				flag = true;
				break;
			default:
				flag = super.onOptionsItemSelected(item);
				break;
		}
		return flag;
	}

	/**
	 * The View parameter matches the signature of a layout onClick handler; the timer controls
	 * whether resendView can be clicked.
	 */
	public void resendOtp(View view) {
		if (!AppConstant.isNetworkAvailable(this)) {
			AppConstant.showNoInternetDialog(this);
		} else {
			new ResendOtp().execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.verify_button:
				verifyOtp();
		}
	}

	private void verifyOtp() {
		if (AppConstant.isNetworkAvailable(this)) {
			// Any non-empty text is sent; its length is not checked any further.
			if (otpInput.getText().toString().length() > 0) {
				new CheckOtp(this, otpInput.getText().toString(), userId).execute();
			} else {
				AppConstant.showMessage(this, "Please enter OTP code");
			}
		} else {
			AppConstant.showNoInternetDialog(this);
		}
	}

	private void closeScreen() {
		this.finish();
	}

	/**
	 * Posts the stored userObj body to the same endpoint LoginActivity used. statusCode stays 0 if
	 * the request fails, which leads to the server-error path.
	 */
	private class ResendOtp extends AsyncTask<Void, Void, Void> {
		int statusCode;
		JSONObject response;
		private ProgressDialog progressDialog;
		private boolean flag = false;

		public ResendOtp() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(OtpActivity.this, ProgressDialog.THEME_HOLO_DARK);
			progressDialog.setMessage("Please wait...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			JSONParser parser = new JSONParser(getApplicationContext());
			try {
				String[] result = parser.postJson("https://api.conference.example:1344/api/v1/check-cell-number", getIntent().getStringExtra("userObj"));
				statusCode = Integer.parseInt(result[0]);
				response = new JSONObject(result[1]);
				// If the reply has no flag, getBoolean throws and flag stays false, so
				// onPostExecute tries to show the server's message field instead.
				flag = response.getBoolean("flag");
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				if (statusCode == 200) {
					if (flag) {
						Toast.makeText(OtpActivity.this, "You will shortly receive an Otp Code.", Toast.LENGTH_SHORT).show();
						// A new timer restarts the 60-second wait; the previous one has normally
						// finished, since resend becomes clickable only in onFinish.
						resendTimer = new MyCountDownTimer(1000*60, 1000);
						resendTimer.start();
					} else {
						AppConstant.showAlert(OtpActivity.this, "Error", response.getString("message"));
					}
				} else {
					AppConstant.showServerError(OtpActivity.this);
				}
			} catch (NullPointerException | JSONException e) {
				AppConstant.showServerError(OtpActivity.this);
			}
		}
	}

	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			resendView.setClickable(true);
			AppConstant.setLinkText(resendView, "Resend Otp");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			resendView.setClickable(false);
			// Integer division drops the remainder; for example, 45,300 ms left shows "Wait for 45
			// seconds".
			resendView.setText("Wait for " + (millisUntilFinished / 1000) + " seconds to Re-Send OTP.");
		}
	}
}
