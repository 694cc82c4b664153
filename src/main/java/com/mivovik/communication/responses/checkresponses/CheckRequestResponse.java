package com.mivovik.communication.responses.checkresponses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.mivovik.communication.utils.ResponseUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the check response.
 * We get the check account response : error flag, account ID & its expiration date, and user pseudo.
 */
public class CheckRequestResponse implements Parcelable {
    // The error flag
    @SerializedName("error")
    public int error;

    // The message ID flag
    @SerializedName("messageId")
    public Object messageId;

    // The account ID we have received
    @SerializedName("accountId")
    public String accountId;

    // The country code of the user
    @SerializedName("country")
    public String countryCode;

    // The expiration date
    @SerializedName("expirationDate")
    public int expirationDate;

    // The user pseudo we have received
    @SerializedName("pseudo")
    public String pseudo;

    // The car model of the user
    @SerializedName("myCarModel")
    public String carModel;

    // The user zone
    @SerializedName("zone")
    public Object zone;

    /**
     * Shows every field. A new field needs an entry here to appear in the text.
     */
    @Override
    public String toString() {
        Map<String, Object> params = new HashMap<>();
        params.put("error",error);
        params.put("messageId",messageId);
        params.put("accountId",accountId);
        params.put("countryCode",countryCode);
        params.put("expirationDate",expirationDate);
        params.put("pseudo",pseudo);
        params.put("zone",zone);
        params.put("carModel",carModel);
        return ResponseUtils.formatResponseMap(CheckRequestResponse.class.getSimpleName(), params);
    }

    public CheckRequestResponse() { }

    public CheckRequestResponse(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** A JSON number (a Double from Gson, 12.0) or decimal text ("12") as an int; other text throws. */
    public static int intValue(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    /**
     * Parcel values carry no names, so this write order must match readFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(error);
        // A null or empty messageId is written as -1. A JSON number (a Double from Gson, 12.0) is
        // written as its int value; any other value's text must parse as an int ("12" gives 12),
        // or intValue throws.
        if(messageId==null || messageId.toString().equals(""))
            dest.writeInt(-1);
        else
            dest.writeInt(intValue(messageId));
        dest.writeString(accountId);
        dest.writeString(countryCode);
        dest.writeInt(expirationDate);
        dest.writeString(pseudo);
        // A missing zone is written as 1, the default zone. A value like "3" or 3.0 is written as 3.
        if(zone==null || zone.toString().equals(""))
            dest.writeInt(1); // the default zone.
        else
            dest.writeInt(intValue(zone));
        dest.writeString(carModel);
    }

    public static final Parcelable.Creator CREATOR = new Creator() {

        @Override
        public CheckRequestResponse createFromParcel(Parcel source) {
            return new CheckRequestResponse(source);
        }

        @Override
        public CheckRequestResponse[] newArray(int size) {
            return null;
        }
    };

    /**
     * Reads in writeToParcel's order. After this, messageId and zone always hold Integer values.
     */
    private void readFromParcel(Parcel in) {
        error = in.readInt();
        messageId = in.readInt();
        accountId = in.readString();
        countryCode = in.readString();
        expirationDate = in.readInt();
        pseudo = in.readString();
        zone = in.readInt();
        carModel = in.readString();
    }
}
