// Stand-in for Google's vision barcode (a camera scan result): a Parcelable whose field rawValue is
// the scanned text.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
    /** The scanned text. */
    public String rawValue;

    public Barcode(String text) {
        rawValue = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only rawValue is parcelled; the library's Barcode also carries its format, display value
        // and corners.
        dest.writeString(rawValue);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel source) {
            return new Barcode(source.readString());
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
