/*
 * Holds driving statistics that Gson fills from the JSON keys named in the annotations, and
 * carries them between Android components as a Parcelable. writeToParcel writes the seven ints in
 * a fixed order. CREATOR and the Parcel constructor read them back through readFromParcel.
 * toString logs them by their JSON names through ResponseUtils.formatResponseMap.
 */
package com.mivovik.communication.responses.statsresponses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.mivovik.communication.utils.ResponseUtils;

import java.util.HashMap;
import java.util.Map;

public class StatsRequestResponse implements Parcelable {
    @SerializedName("error")
    public int mError;
    @SerializedName("kmCounter")
    public int mKmCounter;
    @SerializedName("kmAverage")
    public int mKmAverage;
    @SerializedName("nbSession")
    public int mNbSession;
    /**
     * The annotation key must match the server's JSON spelling exactly, or the field stays 0.
     */
    @SerializedName("sessionLenght")
    public int mSessionLenght;
    @SerializedName("sessionAverage")
    public int mSessionAverage;
    @SerializedName("speedAverage")
    public int mSpeedAverage;

    @Override
    public String toString() {
        Map<String, Object> params = new HashMap<>();
        params.put("error",mError);
        params.put("kmCounter",mKmCounter);
        params.put("kmAverage",mKmAverage);
        params.put("nbSession",mNbSession);
        params.put("sessionLenght",mSessionLenght);
        params.put("sessionAverage",mSessionAverage);
        params.put("speedAverage",mSpeedAverage);

        return ResponseUtils.formatResponseMap(StatsRequestResponse.class.getSimpleName(), params);
    }

    /**
     * Gson can build instances through this no-argument constructor before it sets the fields.
     */
    public StatsRequestResponse() { }

    public StatsRequestResponse(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mError);
        dest.writeInt(mKmCounter);
        dest.writeInt(mKmAverage);
        dest.writeInt(mNbSession);
        dest.writeInt(mSessionLenght);
        dest.writeInt(mSessionAverage);
        dest.writeInt(mSpeedAverage);
    }

    public static final Parcelable.Creator CREATOR = new Creator() {

        @Override
        public StatsRequestResponse createFromParcel(Parcel source) {
            return new StatsRequestResponse(source);
        }

        @Override
        public StatsRequestResponse[] newArray(int size) {
            return null;
        }
    };

    /**
     * Mirrors writeToParcel step by step; adding a field means adding it at the same position in
     * both methods.
     */
    private void readFromParcel(Parcel in) {
        mError = in.readInt();
        mKmCounter = in.readInt();
        mKmAverage = in.readInt();
        mNbSession = in.readInt();
        mSessionLenght = in.readInt();
        mSessionAverage = in.readInt();
        mSpeedAverage = in.readInt();
    }
}
