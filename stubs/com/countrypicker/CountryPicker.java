// Stand-in for the country picker dialog: lists countries (Locale names, libphonenumber dial codes) and reports the tapped one.
package com.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Builds its list from the phone-number library's supported regions, with the country names in the
 * device language, sorted by the current locale's collation. Each flag is a pair of Unicode
 * regional-indicator characters derived from the region code, and tapping a row passes that
 * country's name, dial code, region code and flag to the listener.
 */
public class CountryPicker extends DialogFragment {
    private static final String TITLE = "dialogTitle";

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().setTitle(getArguments().getString(TITLE));
        }
        final List<Country> countries = countries();
        List<String> rows = new ArrayList<>();
        for (Country country : countries) {
            rows.add(country.flag + " " + country.name + " (+" + country.dialCode + ")");
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = countries.get(position);
                if (listener != null) {
                    listener.onSelectCountry(country.name, country.dialCode, country.code, country.flag);
                }
            }
        });
        return list;
    }

    private static List<Country> countries() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<Country> countries = new ArrayList<>();
        for (String code : util.getSupportedRegions()) {
            countries.add(new Country(new Locale("", code).getDisplayCountry(), util.getCountryCodeForRegion(code), code));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country x, Country y) {
                return collator.compare(x.name, y.name);
            }
        });
        return countries;
    }

    private static class Country {
        final String name;
        final int dialCode;
        final String code;
        final String flag;

        Country(String name, int dialCode, String code) {
            this.name = name;
            this.dialCode = dialCode;
            this.code = code;
            StringBuilder flag = new StringBuilder();
            for (char c : code.toUpperCase(Locale.US).toCharArray()) {
                flag.appendCodePoint(0x1F1E6 + (c - 'A'));
            }
            this.flag = flag.toString();
        }
    }
}
