/*
 * Builds an AlertPoint from an AlertPointResponse by copying its sequence id, box width, type and
 * coordinates. Parcelling reuses AlertPoint's format unchanged.
 */
package com.mivovik.models.points;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.communication.responses.surroundresponses.AlertPointResponse;

import java.util.Map;

public class RealTimeAlertPoint extends AlertPoint implements Parcelable
{
    public RealTimeAlertPoint(AlertPointResponse response)
    {
        setSequenceId(response.sequenceId);
        setBoxWidth(response.boxWidth);

        // Type.valueOf needs the exact enum name. A response type other than IN, OUT or TGT throws
        // IllegalArgumentException instead of falling back to OUT as getOrdinal does.
        Type type = Type.valueOf(response.type);
        setType(type);

        Location loc = new Location("gps");
        loc.setLatitude(response.lat);
        loc.setLongitude(response.lng);
        setLocation(loc);
    }

    /**
     * The implicit AlertPoint() call leaves the fields unset until readFromParcel fills them from
     * the AlertPoint layout.
     */
    public RealTimeAlertPoint(Parcel in)
    {
        readFromParcel(in);
    }

    public RealTimeAlertPoint(Map<String, Object> data)
    {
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
        public RealTimeAlertPoint createFromParcel(Parcel in)
        {
            return new RealTimeAlertPoint(in);
        }

        @Override
        public RealTimeAlertPoint[] newArray(int size)
        {
            return null;
        }
    };
}
