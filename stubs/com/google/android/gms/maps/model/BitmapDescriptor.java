// Stand-in for the maps BitmapDescriptor: names the drawable resource of a marker icon.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
