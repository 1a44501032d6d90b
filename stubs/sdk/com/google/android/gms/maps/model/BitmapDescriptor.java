// Stand-in for Google Maps (a renderer): a marker icon, which is not drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
