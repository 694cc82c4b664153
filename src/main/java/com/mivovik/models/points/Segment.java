/*
 * Pairs two AlertPoints as a directed segment and derives geometry from them. It gives a cached
 * length in metres, a scaled orthogonal distance to a location, and the bearing of a location
 * measured at either end, all through MathUtils and Location. Parcelling writes the two points one
 * after the other in AlertPoint's format.
 */
package com.mivovik.models.points;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.models.Distance;
import com.mivovik.utils.MathUtils;

public class Segment implements Parcelable
{
    private AlertPoint mFirstPoint;
    private AlertPoint mSecondPoint;
    /**
     * Computed lazily by getLength and null until then, including after reading from a Parcel.
     */
    private Distance mLength;

    public Segment(AlertPoint firstPoint, AlertPoint secondPoint)
    {
        mFirstPoint = firstPoint;
        mSecondPoint = secondPoint;
        mLength = null;
    }

    public Segment(Parcel in)
    {
        readFromParcel(in);
    }

    public AlertPoint getFirstPoint()
    {
        return mFirstPoint;
    }

    public AlertPoint getSecondPoint()
    {
        return mSecondPoint;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null || !(obj instanceof Segment))
        {
            return false;
        }

        Segment s = (Segment)obj;
        // Order matters: a segment from A to B does not equal one from B to A.
        return mFirstPoint.equals(s.getFirstPoint()) && mSecondPoint.equals(s.getSecondPoint());
    }

    public Distance getLength()
    {
        if(mLength == null)
        {
            // Computed once from distanceTo, which gives metres. Later setLocation calls on either
            // point do not change the cached value.
            mLength = new Distance(mFirstPoint.getLocation().distanceTo(mSecondPoint.getLocation()), Distance.Unit.M);
        }
        return mLength;
    }

    public Distance orthogonalDistanceToLocation(Location l)
    {
        // The MathUtils result is multiplied by 111 and labelled as kilometres.
        double distanceInKM = MathUtils.distanceFromPoint(l, mFirstPoint.getLocation(), mSecondPoint.getLocation()) * 111;
        return new Distance(distanceInKM, Distance.Unit.KM);
    }

    public int firstPointBearingWithLocation(Location l)
    {
        int alpha = MathUtils.angleBetweenPoint(l, mFirstPoint.getLocation(), getBearing());
        // Normalises into 0..359 for any alpha of -360 or more. For example, alpha -30 gives 330.
        return (alpha + 360) % 360;
    }

    public int secondPointBearingWithLocation(Location l)
    {
        int alpha = MathUtils.angleBetweenPoint(l, mSecondPoint.getLocation(), getBearing());
        // Measured from the other end, so the angle is mirrored as 180 - alpha. Alpha 30 gives
        // 150, and alpha 200 gives 340.
        return (180 - alpha + 360) % 360;
    }

    public int getBearing()
    {
        return MathUtils.bearingFromPoint(mFirstPoint.getLocation(), mSecondPoint.getLocation());
    }

    @Override
    public String toString()
    {
        return "Segment - firstPoint:" + mFirstPoint + ", secondPoint:" + mSecondPoint;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        mFirstPoint.writeToParcel(dest, flags);
        mSecondPoint.writeToParcel(dest, flags);
    }

    protected void readFromParcel(Parcel in)
    {
        // Always builds plain AlertPoints, so subclass data such as a StaticAlertPoint identifier
        // is not restored.
        mFirstPoint = new AlertPoint(in);
        mSecondPoint = new AlertPoint(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public Segment createFromParcel(Parcel in)
        {
            return new Segment(in);
        }

        @Override
        public Segment[] newArray(int size)
        {
            return null;
        }
    };
}
