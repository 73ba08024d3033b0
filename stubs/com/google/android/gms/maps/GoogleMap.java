// Stand-in for the map renderer's GoogleMap: keeps the markers in memory and moves no camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real GoogleMap, animateCamera never moves a camera; it calls onFinish at once, within
 * the call.
 */
public class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }
}
