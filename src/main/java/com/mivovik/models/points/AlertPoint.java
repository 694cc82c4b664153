/*
 * Models one point of an alert: a type, a sequence number, a box width, a location and an optional
 * parent Alert. Points come from constructors or from a Parcel. The Parcel form carries only the
 * type ordinal, latitude, longitude, sequence id and box width, so writeToParcel and
 * readFromParcel must keep the same field order. The Type enum converts between names, ordinals
 * and values, with OUT as the fallback. equals compares the five fields, the location by latitude
 * and longitude only and the alert by identifier.
 */
package com.mivovik.models.points;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.models.alerts.Alert;

public class AlertPoint implements Parcelable
{
    /**
     * Table and column names for stored points; nothing in this class reads them.
     */
    public static final String TABLE_NAME = "points";
    public static final String ID_COLUMN_NAME = "id";
    public static final String ALERT_ID_COLUMN_NAME = "alert_id";
    public static final String LAT_COLUMN_NAME = "lat";
    public static final String LNG_COLUMN_NAME = "lng";
    public static final String DATA_COLUMN_NAME = "data";

    /**
     * Set only through setAlert. Neither constructor nor the Parcel round trip fills it, so a
     * point read from a Parcel has no alert.
     */
    private Alert mAlert;
    private Location mLocation;
    private Type mType;
    private int mSequenceId;
    private int mBoxWidth;

    public AlertPoint()
    {
    }

    public AlertPoint(Parcel in)
    {
        readFromParcel(in);
    }

    public AlertPoint(Type _type, int _sequenceId, Location _location, int _boxWidth)
    {
        mType = _type;
        mSequenceId = _sequenceId;
        mLocation = _location;
        mBoxWidth = _boxWidth;
    }

    public Location getLocation()
    {
        return mLocation;
    }

    public void setLocation(Location l)
    {
        mLocation = l;
    }

    public Alert getAlert()
    {
        return mAlert;
    }

    public void setAlert(Alert a)
    {
        mAlert = a;
    }

    public Type getType()
    {
        return mType;
    }

    public void setType(Type type)
    {
        mType = type;
    }

    public int getSequenceId()
    {
        return mSequenceId;
    }

    public void setSequenceId(int seq)
    {
        mSequenceId = seq;
    }

    public int getBoxWidth()
    {
        return mBoxWidth;
    }

    public void setBoxWidth(int b)
    {
        mBoxWidth = b;
    }

    public enum Type
    {
        IN, OUT, TGT;

        /**
         * Maps a type name to its ordinal. Any string other than IN, OUT or TGT, such as "in" or
         * "X", gives OUT's ordinal 1, and a null val throws on equals.
         */
        public static int getOrdinal(String val)
        {
            if(val.equals("IN"))
            {
                return IN.ordinal();
            }
            else if(val.equals("OUT"))
            {
                return OUT.ordinal();
            }
            else if(val.equals("TGT"))
            {
                return TGT.ordinal();
            }
            else
            {
                return OUT.ordinal();
            }
        }

        /**
         * Inverse of getOrdinal, relying on the declaration order IN=0, OUT=1, TGT=2. Any other
         * ordinal, for example -1 or 3, yields OUT.
         */
        public static Type getPointTypeFromOrdinal(int ordinal)
        {
            if(ordinal == 0)
            {
                return IN;
            }
            else if(ordinal == 1)
            {
                return OUT;
            }
            else if (ordinal == 2)
            {
                return TGT;
            }

            return OUT;
        }
    }

    public boolean isAroundLocation(Location l)
    {
        if(l == null || mLocation == null)
        {
            return false;
        }

        // A box test in degrees, not a true distance. Latitudes must differ by under 0.036, and
        // longitudes by under 0.0016 times the absolute latitude of l. At latitude 45 the
        // longitude window is 0.072. At latitude 0 it is zero, so the strict comparison fails.
        double closeLatRange = 0.036;
        double closeLngRange = 0.0016 * l.getLatitude();

        return Math.abs(l.getLatitude() - mLocation.getLatitude()) < closeLatRange && Math.abs(l.getLongitude() - mLocation.getLongitude()) < Math.abs(closeLngRange);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof AlertPoint)
        {
            AlertPoint p = (AlertPoint)obj;

            // Two null locations count as equal. Otherwise only latitude and longitude are
            // compared exactly, so altitude, provider and time do not matter.
            boolean locEq = (mLocation == null && p.mLocation == null) || (mLocation != null && p.mLocation != null && mLocation.getLatitude() == p.mLocation.getLatitude() && mLocation.getLongitude() == p.mLocation.getLongitude());

            return p.mType == mType && p.mSequenceId == mSequenceId && locEq && p.mBoxWidth == mBoxWidth && ((mAlert == null && p.mAlert == null) || (mAlert != null && p.mAlert != null && mAlert.getIdentifier() == p.mAlert.getIdentifier()));
        }

        return false;
    }

    @Override
    public String toString()
    {
        return "Point - type:" + mType.ordinal() + ", seqId:" + mSequenceId + ", {lat:" + mLocation.getLatitude() + " lng:" + mLocation.getLongitude() + "}, boxW:" + mBoxWidth;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The field order here is the wire format. readFromParcel reads the same five values in
        // the same order, and mAlert is not written.
        dest.writeInt(mType.ordinal());
        dest.writeDouble(mLocation.getLatitude());
        dest.writeDouble(mLocation.getLongitude());
        dest.writeInt(mSequenceId);
        dest.writeInt(mBoxWidth);
    }

    public void readFromParcel(Parcel in)
    {
        mType = Type.getPointTypeFromOrdinal(in.readInt());

        double lat = in.readDouble();
        double lng = in.readDouble();
        // The rebuilt Location carries only latitude and longitude under the "gps" provider name.
        mLocation = new Location("gps");
        mLocation.setLatitude(lat);
        mLocation.setLongitude(lng);

        mSequenceId = in.readInt();
        mBoxWidth = in.readInt();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public AlertPoint createFromParcel(Parcel in)
        {
            return new AlertPoint(in);
        }

        @Override
        public AlertPoint[] newArray(int size)
        {
            return null;
        }
    };
}
