/*
 * An AlertPoint that also holds an integer identifier and is built by decoding a compressed data
 * string relative to a reference location. equals adds the identifier to AlertPoint's comparison.
 * Parcelling uses AlertPoint's format only.
 */
package com.mivovik.models.points;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.utils.CompressionUtils;

import java.util.Map;

public class StaticAlertPoint extends AlertPoint implements Parcelable
{
    /**
     * Not written to the Parcel, so after readFromParcel it stays 0.
     */
    private int mIdentifier;

    public StaticAlertPoint(int identifier, Location location, String data)
    {
        mIdentifier = identifier;
        // The reference location is only read during decoding and is not stored. The point's own
        // location comes from the decoded map.
        updateWithData(data, location);
    }

    public StaticAlertPoint(Parcel in)
    {
        readFromParcel(in);
    }

    public int getIdentifier()
    {
        return mIdentifier;
    }

    private void updateWithData(String data, Location location)
    {
        // The decoded map must hold pointType, pointSeq and pointWidth as Integer, and pointLat
        // and pointLng as Double. A missing key fails on unboxing with NullPointerException, and a
        // wrong type fails with ClassCastException.
        Map<String, Object> map = CompressionUtils.uncompressAlertPointWithLat(location.getLatitude(), location.getLongitude(), data);

        // The type arrives as an ordinal, so unknown values become OUT.
        setType(Type.getPointTypeFromOrdinal((Integer) map.get("pointType")));
        setSequenceId((Integer) map.get("pointSeq"));
        setBoxWidth((Integer) map.get("pointWidth"));

        Location loc = new Location("gps");
        loc.setLatitude((Double) map.get("pointLat"));
        loc.setLongitude((Double) map.get("pointLng"));
        setLocation(loc);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && (obj instanceof StaticAlertPoint) && super.equals(obj) &&
               getIdentifier() == ((StaticAlertPoint)obj).getIdentifier();
    }

    @Override
    public String toString()
    {
        return super.toString() + " " + getIdentifier();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public StaticAlertPoint createFromParcel(Parcel in)
        {
            return new StaticAlertPoint(in);
        }

        @Override
        public StaticAlertPoint[] newArray(int size)
        {
            return null;
        }
    };
}
