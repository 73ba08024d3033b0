/*
 * Shows conference registration details: a fee table built from an embedded JSON string, a map
 * marker at a fixed spot, and a button that opens the registration web page in a browser.
 * loadPrices compares the current time in milliseconds with the JSON keys to choose which fee rows
 * to show, and addPriceRow inflates each one into priceContainer. The toggle label switches
 * between the short list and the full list. The fragment must be attached to MainActivity, and
 * initViews must run before the price and map setup because both use the views it finds.
 */
package com.rallelin.ceuteh.loginandupdate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rallelin.ceuteh.MainActivity;
import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.JSONData;
import com.rallelin.ceuteh.customcontroll.TypefacedTextView;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment implements View.OnClickListener {

    Menu optionsMenu;
    MainActivity mainActivity;
    private Button registerButton;
    GoogleMap map;
    private Calendar calendar;
    private LinearLayout priceContainer;
    private CardView cardView;
    private TypefacedTextView toggleText;
    /**
     * The first three keys act as millisecond cut-offs and are compared in loadPrices; the last
     * key is only looked up by name. The string literals in loadPrices must match these keys
     * exactly, or the lookups find no row.
     */
    private String priceJson = "{\n" +
            "  \"1462040999000\": {\n" +
            "    \"time_txt\": \"Up to 30th April 2016\",\n" +
            "    \"iirsi_member\": \"₹ 3500\",\n" +
            "    \"iirsi_non_member\": \"₹ 4000\",\n" +
            "    \"p_g_students\": \"₹ 1500\",\n" +
            "    \"accompanying_person_indian\": \"₹ 1500\",\n" +
            "    \"foreign_delegate\": \"US $ 150\",\n" +
            "    \"accompanying_person_foreign\": \"US $ 75\"\n" +
            "  },\n" +
            "  \"1464805799000\": {\n" +
            "    \"time_txt\": \"Up to 1st June 2016\",\n" +
            "    \"iirsi_member\": \"₹ 3750\",\n" +
            "    \"iirsi_non_member\": \"₹ 4250\",\n" +
            "    \"p_g_students\": \"₹ 1500\",\n" +
            "    \"accompanying_person_indian\": \"₹ 1500\",\n" +
            "    \"foreign_delegate\": \"US $ 175\",\n" +
            "    \"accompanying_person_foreign\": \"US $ 75\"\n" +
            "  },\n" +
            "  \"1467397799000\": {\n" +
            "    \"time_txt\": \"Up to 1st July 2016\",\n" +
            "    \"iirsi_member\": \"₹ 4000\",\n" +
            "    \"iirsi_non_member\": \"₹ 4500\",\n" +
            "    \"p_g_students\": \"₹ 2000\",\n" +
            "    \"accompanying_person_indian\": \"₹ 1500\",\n" +
            "    \"foreign_delegate\": \"US $ 175\",\n" +
            "    \"accompanying_person_foreign\": \"US $ 75\"\n" +
            "  },\n" +
            "  \"0000000\": {\n" +
            "    \"time_txt\": \"Spot Reg.\",\n" +
            "    \"iirsi_member\": \"₹ 4250\",\n" +
            "    \"iirsi_non_member\": \"₹ 4750\",\n" +
            "    \"p_g_students\": \"₹ 2500\",\n" +
            "    \"accompanying_person_indian\": \"₹ 1500\",\n" +
            "    \"foreign_delegate\": \"US $ 200\",\n" +
            "    \"accompanying_person_foreign\": \"US $ 100\"\n" +
            "  }\n" +
            "}";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to any other activity type throws ClassCastException here.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is rethemed with AppTheme, so the fragment's views follow that style rather
        // than the host's.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme));
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        setHasOptionsMenu(true);
        initViews(rootView);
        // With portrait_only true, no fee rows are loaded here, and the list stays empty until the
        // toggle is tapped.
        if (mainActivity.getResources().getBoolean(R.bool.portrait_only)) {
            Log.d("Sdasdas", "sadsad");
        } else {
            loadPrices(false);
        }

        registerButton.setOnClickListener(this);

        try {
            LatLng venue = new LatLng(13.0031, 80.232939);

            // The camera is centred on the venue at zoom 13 with no tilt or bearing and moves
            // there over 1000 ms.
            CameraPosition cameraPosition = new CameraPosition(venue, 13, 0, 0);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null);
            MarkerOptions markerOptions = new MarkerOptions().
                    title("ITC Grand Chola")
                    .position(venue)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker));
            map.addMarker(markerOptions);

        } catch (Exception e) {
            e.printStackTrace();
        }

        toggleText.setOnClickListener(this);
        return rootView;
    }

    /**
     * Shows the current price band plus the next one, and all later bands when all is true. For
     * example, if the current time falls between the first and second cut-offs, the second and
     * third rows show, and the final row is added only when all is true. After the second cut-off
     * nothing more is left to reveal, so the toggle is hidden.
     */
    private void loadPrices(boolean all) {
        // Clearing first keeps repeated toggles from stacking duplicate rows.
        priceContainer.removeAllViews();
        calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        Log.d("currentTime", "currentTime:" + currentTime);
        try {
            JSONObject jsonObject = new JSONObject(priceJson);
            Log.d("JSONData", "jsonObject:" + jsonObject);
            if (currentTime < Long.parseLong("1462040999000")) {
                addPriceRow(JSONData.getJSONObject(jsonObject, "1462040999000"));
                addPriceRow(JSONData.getJSONObject(jsonObject, "1464805799000"));
                if (all) {
                    addPriceRow(JSONData.getJSONObject(jsonObject, "1467397799000"));
                    addPriceRow(JSONData.getJSONObject(jsonObject, "0000000"));
                }
            } else if (currentTime < Long.parseLong("1464805799000")) {
                addPriceRow(JSONData.getJSONObject(jsonObject, "1464805799000"));
                addPriceRow(JSONData.getJSONObject(jsonObject, "1467397799000"));
                if (all)
                    addPriceRow(JSONData.getJSONObject(jsonObject, "0000000"));

            } else if (currentTime < Long.parseLong("1467397799000")) {
                addPriceRow(JSONData.getJSONObject(jsonObject, "1467397799000"));
                addPriceRow(JSONData.getJSONObject(jsonObject, "0000000"));
                // No code in this class makes the toggle visible again once it is hidden here.
                toggleText.setVisibility(View.GONE);
            } else {
                addPriceRow(JSONData.getJSONObject(jsonObject, "0000000"));
                toggleText.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addPriceRow(JSONObject jsonObject) {
        // Inflated without a parent, then added to priceContainer at the end, so every call
        // appends exactly one row.
        View view = LayoutInflater.from(mainActivity).inflate(R.layout.price_row, null);
        TypefacedTextView timeText = (TypefacedTextView) view.findViewById(R.id.time_txt);
        TypefacedTextView memberFeeText = (TypefacedTextView) view.findViewById(R.id.member_fee);
        TypefacedTextView nonMemberFeeText = (TypefacedTextView) view.findViewById(R.id.non_member_fee);
        TypefacedTextView p_g_students = (TypefacedTextView) view.findViewById(R.id.p_g_students);
        TypefacedTextView accompanying_person_indian = (TypefacedTextView) view.findViewById(R.id.accompanying_person_indian);
        TypefacedTextView foreign_delegate = (TypefacedTextView) view.findViewById(R.id.foreign_delegate);
        TypefacedTextView accompanying_person_foreign = (TypefacedTextView) view.findViewById(R.id.accompanying_person_foreign);

        timeText.setText(JSONData.getString(jsonObject, "time_txt"));
        // Each fee value is shown after a ": " prefix that separates it from its label in the row
        // layout.
        memberFeeText.setText(": " + JSONData.getString(jsonObject, "iirsi_member"));
        nonMemberFeeText.setText(": " + JSONData.getString(jsonObject, "iirsi_non_member"));
        p_g_students.setText(": " + JSONData.getString(jsonObject, "p_g_students"));
        accompanying_person_indian.setText(": " + JSONData.getString(jsonObject, "accompanying_person_indian"));
        foreign_delegate.setText(": " + JSONData.getString(jsonObject, "foreign_delegate"));
        accompanying_person_foreign.setText(": " + JSONData.getString(jsonObject, "accompanying_person_foreign"));
        priceContainer.addView(view);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
        // The host's menu must contain all three item ids, or findItem returns null and the call
        // throws.
        menu.findItem(R.id.refresh_menu_item).setVisible(true);
        menu.findItem(R.id.share_menu_item).setVisible(true);
        menu.findItem(R.id.updateButtonMenuItem).setVisible(false);
    }

    public void initViews(View rootView) {
        registerButton = (Button) rootView.findViewById(R.id.submit);
        // The layout must hold a SupportMapFragment with id map; the map it returns may still be
        // null, which the try block in onCreateView absorbs.
        map = ((SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map)).getMap();
        cardView = (CardView) rootView.findViewById(R.id.cardView);
        priceContainer = (LinearLayout) rootView.findViewById(R.id.priceContainer);
        toggleText = (TypefacedTextView) rootView.findViewById(R.id.toggleText);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                // Registration itself happens on the external web page, opened by any app that
                // handles the view intent.
                Uri uri = Uri.parse("https://www.conference.example/make-registration.php");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case R.id.toggleText:
                // The toggle state lives only in the label text: exactly "More" expands the list,
                // and any other text collapses it and resets the label to "More".
                if (toggleText.getText().toString().equals("More")) {
                    loadPrices(true);
                    toggleText.setText("Hide");
                } else {
                    loadPrices(false);
                    toggleText.setText("More");
                }

                break;
        }
    }
}
