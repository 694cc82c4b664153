/*
 * Holds surrounding-traffic information built from a server surround response in one of two shapes
 * chosen by the view mode: zone data (length, smart driver and alert counts) or road data (name,
 * speed limit, per-side smart driver counts and qualities, next smart driver). Fields shared by
 * both modes are written to the Parcel first, then only the current mode's fields, so the mode
 * read back decides which block readFromParcel parses. Fields of the other mode stay at their
 * defaults, and optional road objects are preceded by a 1/0 presence flag.
 */
package com.mivovik.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.communication.responses.surroundresponses.SurroundRequestResponse;
import com.mivovik.enums.ViewMode;

public class RouteInfos implements Parcelable{

    private ViewMode mMode;

    /**
     * Filled from the response's zone field.
     */
    private int mProtocol;
    private int mDriveSide;
    // Road only
    private String mRoadName;
    private Speed mRoadSpeedLimit;
    private int mRoadMySideSDCount;
    private SmartDriver.Quality mRoadMySideSDQuality;
    private int mRoadOtherSideSDCount;
    private SmartDriver.Quality mRoadOtherSideSDQuality;
    private NextSmartDriver mRoadNextSD;
    // Zone only
    private Distance mZoneLength;
    private int mZoneSDCount;
    private int mZoneAlertsCount;

    /**
     * Kept as the string the server sends, not parsed to a number.
     */
    private String mTotalSDCount;

    /**
     * The server's unit: 0 km/h, 1 mph.
     */
    private int mUnit;


    public RouteInfos(){
    }

    public RouteInfos(SurroundRequestResponse response) {
        // Any mode other than ZONE takes the road branch below.
        mMode = ViewMode.fromOrdinal(response.mode);

        mProtocol = response.zone;
        mDriveSide = response.driveSide;
        mTotalSDCount = response.totalSdNb;
        mUnit = response.unit;

        if(mMode == ViewMode.ZONE) {
            // only for Zone Mode
            mZoneLength = new Distance(response.distance, Distance.Unit.KM);
            mZoneSDCount = response.nbSd;
            mZoneAlertsCount = response.nbRta;
        } else{
            // only for Route mode
            mRoadName = response.road;
            // A limit of 0 or 9999 leaves mRoadSpeedLimit null; any other value becomes a Speed in
            // km/h.
            if(response.speedLimit != 0 && response.speedLimit != 9999  ) {
                mRoadSpeedLimit = new Speed(response.speedLimit, Speed.Unit.KMH);
            }
            mRoadMySideSDCount = response.mySideSdNb;
            // Qualities are mapped from the response's integer values by
            // SmartDriver.Quality.fromOrdinal.
            mRoadMySideSDQuality = SmartDriver.Quality.fromOrdinal(response.mySideQualitySd);

            mRoadOtherSideSDCount = response.otherSideSdNb;
            mRoadOtherSideSDQuality = SmartDriver.Quality.fromOrdinal(response.otherSideQualitySd);

            if(response.nextSmartDriver != null) {
                // A missing next driver in the response leaves mRoadNextSD null.
                mRoadNextSD = new NextSmartDriver(response.nextSmartDriver);
            }
        }
    }

    public RouteInfos(Parcel in){
        readFromParcel(in);
    }

    public String getRoadName() {
        return mRoadName;
    }

    public Speed getRoadSpeedLimit() {
        return mRoadSpeedLimit;
    }

    public int getRoadMySideSDCount() {
        return mRoadMySideSDCount;
    }

    public SmartDriver.Quality getRoadMySideSDQuality() {
        return mRoadMySideSDQuality;
    }

    public int getRoadOtherSideSDCount() {
        return mRoadOtherSideSDCount;
    }

    public SmartDriver.Quality getRoadOtherSideSDQuality() {
        return mRoadOtherSideSDQuality;
    }

    public NextSmartDriver getRoadNextSD() {
        return mRoadNextSD;
    }

    public Distance getZoneLength() {
        return mZoneLength;
    }

    public void setZoneLength(Distance zoneLength) {
        mZoneLength = zoneLength;
    }

    public int getZoneSDCount() {
        return mZoneSDCount;
    }

    public void setZoneSDCount(int _sdCount) {
        mZoneSDCount = _sdCount;
    }

    public int getZoneAlertsCount() {
        return mZoneAlertsCount;
    }

    public void setZoneAlertsCount(int zoneAlertsCount) {
        mZoneAlertsCount = zoneAlertsCount;
    }

    public ViewMode getMode() {
        return mMode;
    }

    public void setMode(ViewMode mode) {
        mMode = mode;
    }

    public int getProtocol() {
        return mProtocol;
    }

    public void setProtocol(int protocol) {
        mProtocol = protocol;
    }

    public int getDriveSide() {
        return mDriveSide;
    }

    public void setDriveSide(int driveSide) {
        mDriveSide = driveSide;
    }

    public String getTotalSDCount() {
        return mTotalSDCount;
    }

    public void setTotalSDCount(String totalSDCount) {
        mTotalSDCount = totalSDCount;
    }

    public int getUnit() {
        return mUnit;
    }

    public void setUnit(int unit) {
        mUnit = unit;
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags){
        // The mode goes first because readFromParcel needs it to pick the zone or road block; the
        // shared fields follow in fixed order.
        dest.writeSerializable(mMode);
        dest.writeInt(mProtocol);
        dest.writeInt(mDriveSide);
        dest.writeString(mTotalSDCount);
        dest.writeInt(mUnit);
        // only for Zone mode
        if (mMode == ViewMode.ZONE){
            // Written as a nested Parcelable with its class name, so a null length can be written
            // here too.
            dest.writeParcelable(mZoneLength, flags);
            dest.writeInt(mZoneSDCount);
            dest.writeInt(mZoneAlertsCount);
        }
        // only for Route mode
        else{
            dest.writeString(mRoadName);
            dest.writeInt(mRoadMySideSDCount);
            dest.writeSerializable(mRoadMySideSDQuality);
            dest.writeInt(mRoadOtherSideSDCount);
            dest.writeSerializable(mRoadOtherSideSDQuality);

            // The speed limit and the next driver each get a 1/0 flag because either may be null.
            boolean hasSpeedLimit = (mRoadSpeedLimit != null);
            dest.writeInt((hasSpeedLimit) ? 1 : 0);
            if (hasSpeedLimit){
                dest.writeParcelable(mRoadSpeedLimit, flags);
            }
            boolean hasNextSd = (mRoadNextSD != null);
            dest.writeInt((hasNextSd) ? 1 : 0);
            if(hasNextSd){
                mRoadNextSD.writeToParcel(dest, flags);
            }
        }
    }

    private void readFromParcel(Parcel in){
        mMode = (ViewMode) in.readSerializable();
        mProtocol = in.readInt();
        mDriveSide = in.readInt();
        mTotalSDCount = in.readString();
        mUnit = in.readInt();
        // only for Zone mode
        if (mMode == ViewMode.ZONE){
            // Read with Distance's class loader to match writeParcelable.
            mZoneLength = in.readParcelable(Distance.class.getClassLoader());
            mZoneSDCount = in.readInt();
            mZoneAlertsCount = in.readInt();
        }
        // only for Route mode
        else{
            mRoadName = in.readString();
            mRoadMySideSDCount = in.readInt();
            // Qualities come back as Serializable enums and are cast; a null written earlier reads
            // back as null.
            mRoadMySideSDQuality = (SmartDriver.Quality) in.readSerializable();
            mRoadOtherSideSDCount = in.readInt();
            mRoadOtherSideSDQuality = (SmartDriver.Quality) in.readSerializable();

            boolean hasSpeedLimit = (in.readInt() == 1);

            if(hasSpeedLimit){
                mRoadSpeedLimit = in.readParcelable((Speed.class).getClassLoader());
            }

            // Flags are read in the order they were written: speed limit first, then next driver,
            // which is rebuilt through its Parcel constructor.
            boolean hasNextSd = (in.readInt() == 1);
            if(hasNextSd){
                mRoadNextSD = new NextSmartDriver(in);
            }
        }
    }

    /**
     * Android rebuilds a RouteInfos from a Parcel through this field.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<RouteInfos>(){
        @Override
        public RouteInfos createFromParcel(Parcel _parcel){
            return new RouteInfos(_parcel);
        }

        @Override
        public RouteInfos[] newArray(int _size){
            return null;
        }
    };
}
