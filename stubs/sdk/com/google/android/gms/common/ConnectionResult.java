// Stand-in for Google Play services (the push service's availability check).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
