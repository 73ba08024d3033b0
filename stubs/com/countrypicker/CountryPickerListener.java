// Stand-in for the country picker's listener: told which country the user picked.
package com.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, int dialCode, String code, String countryFlag);
}
