/*
 * Extends a smart driver with an optional distance and a car data string, filled from a server
 * response or a Parcel. After the base fields, the distance is written behind a 1/0 presence flag,
 * followed by the car data, and readFromParcel reads the same sequence back.
 */
package com.mivovik.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.communication.responses.surroundresponses.NextSmartDriverResponse;

public class NextSmartDriver extends SmartDriver implements Parcelable{

    private Distance mDistance;

    private String mCarData;


    public NextSmartDriver(NextSmartDriverResponse response) {
        super(response.pseudo, response.quality);

        // A distance of 0 or less leaves mDistance null, which the parcel flag then records as
        // absent.
        if(response.distance > 0) {
            mDistance = new Distance(response.distance, Distance.Unit.M);
        }

        mCarData = response.carModel;
    }

    public NextSmartDriver(Parcel in){
        readFromParcel(in);
    }

    public Distance getDistance() {
        return mDistance;
    }

    public String getCarData() {
        return mCarData;
    }

    public String toString(){
        return "Next"+super.toString()+", distance:" + mDistance;
    }

    public void writeToParcel(Parcel dest, int flags){
        super.writeToParcel(dest, flags);

        boolean hasDistance = (mDistance != null);

        dest.writeInt((hasDistance) ? 1 : 0);
        if (hasDistance){
            // Written inline rather than as a Parcelable, so readFromParcel rebuilds it with the
            // Distance Parcel constructor.
            mDistance.writeToParcel(dest, flags);
        }
        dest.writeString(mCarData);
    }

    protected void readFromParcel(Parcel in){
        super.readFromParcel(in);

        boolean hasDistance = (in.readInt() == 1);

        if (hasDistance){
            mDistance = new Distance(in);
        }

        mCarData = in.readString();
    }
}
