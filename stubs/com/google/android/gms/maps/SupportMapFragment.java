// Stand-in for the map renderer's SupportMapFragment: shows the map's marker titles as text.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

/**
 * Unlike the real fragment, getMap never returns null and no map is drawn.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        StringBuilder text = new StringBuilder("Map");
        for (Marker marker : map.getMarkers()) {
            text.append('\n').append(marker.getTitle());
        }
        view.setText(text);
        return view;
    }
}
