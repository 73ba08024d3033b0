/*
 * Shows one registration page: a fixed HTML message, inflated with the light app theme, that opens
 * a URL when tapped. The URL comes from the "url" argument, which is split on commas, and only its
 * first piece is used.
 */
package com.rallelin.ceuteh.loginandupdate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallelin.ceuteh.R;
import com.rallelin.ceuteh.Util.AppConstant;

public class OtherRegFrag extends Fragment {

	TextView messageView;
	String [] urls;
	ImageView logoView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		// Cloning the inflater with a ContextThemeWrapper applies AppTheme_Light to this layout,
		// whatever theme the host activity uses.
		View view = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Light)).
								inflate(R.layout.regfrag, container, false);
	    // Arguments holding "url" must be set before this runs, as OtherRegister does; for
	    // example, "a,b" gives urls[0] == "a", and a value with no comma is used whole.
	    urls =getArguments().getString("url").split(",");
		messageView = (TextView) view.findViewById(R.id.message);
		logoView = (ImageView) view.findViewById(R.id.logo_view);
		messageView.setText(Html.fromHtml(getString(R.string.visit_msg)));
	    setHasOptionsMenu(false);
		messageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConstant.openUrl(getActivity(), urls[0]);
			}
		});
	    return view;
  }
}
