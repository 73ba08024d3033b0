/*
 * Shows a contact form whose message is posted in the background as JSON, together with the stored
 * user and conference ids, and offers a store link for rating the app. The submit listener checks
 * the network and that the field is not empty, then starts a ContactUsTask and clears the field.
 * The task copies the text when it is created and posts it off the UI thread. Back on the UI
 * thread it either thanks the user or restores the text and reports a server error. bindViews must
 * run before the listeners are set, because it assigns the fields the click handler reads.
 */
package com.rallelin.ceuteh.ContactUs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.rallelin.ceuteh.MainActivity;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;
import com.rallelin.ceuteh.Util.JSONParser;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONStringer;

public class ContactUsFragment extends Fragment {

    /**
     * Set only when the host is a MainActivity; otherwise it stays null.
     */
    MainActivity mainActivity;
    private Menu menu;
    EditText messageField;
    Button submitButton;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bindActivity(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Binding happens here only below M; from M on it is left to the Context overload, which
        // calls the same bindActivity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bindActivity(activity);
        }
    }

    protected void bindActivity(Context activity) {
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }
    }

    /**
     * Tries the store app's market scheme first. When no installed activity handles that intent,
     * startActivity throws ActivityNotFoundException and the same listing is opened as a web page
     * instead.
     */
    private void openPlayStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.conferenceapp"));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.conferenceapp"));
            startActivity(intent);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;

        // Assumes the host's menu holds all four items, since findItem returns null for a missing
        // id and the setVisible call on it would then throw.
        menu.findItem(R.id.item_setting).setVisible(true);
        menu.findItem(R.id.item_search).setVisible(true);
        menu.findItem(R.id.item_group).setVisible(false);
        menu.findItem(R.id.item_query).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cloning the inflater with a themed wrapper makes this layout use Theme_NewTheme whatever
        // theme the host activity has.
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.Theme_NewTheme));
        View rootView = localInflater.inflate(R.layout.fragment_contact_us, container, false);
        // Without this the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        bindViews(rootView);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the click does nothing, not even a message.
                if (AppConstant.isNetworkAvailable(getActivity())) {
                    if (messageField.getText().toString().length() == 0){
                        AppConstant.showMessage(getActivity(),"Please fill details");
                    }
                    else {
                        new ContactUsTask().execute();
                        // The field is emptied at once; on failure postResult writes the task's
                        // copy back into it.
                        messageField.setText("");
                    }
                }

            }
        });
        ImageView imgRate=(ImageView)rootView.findViewById(R.id.image_rate);
        imgRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayStore();
            }
        });
        return rootView;
    }

    private class ContactUsTask extends AsyncTask<Void, Void, Void> {

        // read on the UI thread when the task is created, before the field is cleared
        private final String query = messageField.getText().toString();
        /**
         * Written only by postContactUs on the background thread and read in postResult
         * afterwards. It stays false unless the post completes and the first element returned by
         * postJson equals "200".
         */
        private boolean sent;

        @Override
        protected Void doInBackground(Void... params) {
            return postContactUs(params);
        }

        protected void postResult(Void result) {
            super.onPostExecute(result);
            // If the fragment was detached while the post ran, getActivity would return null and
            // the views are no longer shown, so the result is dropped.
            if (!isAdded()) {
                return;
            }
            // Thanks only once the server has the message; else it is put back for another try.
            if (sent) {
                AppConstant.showMessage(getActivity(),"Thank you for Contacting Us!");
            } else {
                messageField.setText(query);
                AppConstant.showServerError(getActivity());
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            postResult(result);

        }

        /**
         * Any of the caught exceptions leaves sent false, so the failure path in postResult
         * restores the message. That includes a NullPointerException from a null returned array or
         * a null first element.
         */
        protected Void postContactUs(Void... params) {
            JSONParser jsonParser = new JSONParser(getActivity());
            try {
                sent = jsonParser.postJson("https://api.conference.example:1344/contact-us", new JSONStringer()
                        .object()
                        .key("user_id")
                        .value(UserDataPreferences.getUserId(getActivity()))
                        .key("conference_id")
                        .value(UserDataPreferences.getConferenceId(getActivity()))
                        .key("query")
                        .value(query)
                        .endObject().toString()
                )[0].equals("200");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Must run before onCreateView attaches the submit listener, which reads both fields. Focus
     * goes to the message field so typing can start at once.
     */
    private void bindViews(View view) {
        messageField = (EditText) view.findViewById(R.id.message_field);
        submitButton = (Button) view.findViewById(R.id.submit_button);

        messageField.requestFocus();

    }


}
