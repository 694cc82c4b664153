package com.mivovik.models.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.communication.responses.surroundresponses.NextRealTimeAlertResponse;
import com.mivovik.models.Distance;
import com.mivovik.models.Speed;

/**
 * A class that defines the real time alerts for the next motion view part.
 */
public class NextRealTimeAlert extends Alert implements Parcelable {
	public static final Parcelable.Creator<NextRealTimeAlert>	CREATOR =
			new Parcelable.Creator<NextRealTimeAlert>() {
				@Override
				public NextRealTimeAlert	createFromParcel(Parcel in) {
					return new NextRealTimeAlert(in);
				}

				@Override
				public NextRealTimeAlert[]	newArray(int size) {
					return (null);
				}
			};
	private String								mName;
	private int									mNbConf;
	private int									mDistance;
	/** Alert date declaration. This is a Unix date representation */
	private long								mDeclaredDate;
	private int									mUnit;

	/**
	 * constructor.
	 * @param nextRTAResponse - the server response describing the alert
	 */
	public NextRealTimeAlert(NextRealTimeAlertResponse nextRTAResponse) {
		super();
		setIdentifier(nextRTAResponse.id);
		setType(nextRTAResponse.type);
		mName = nextRTAResponse.name;
		// The raw unit number also picks the speed unit: 0 km/h, 1 mph, 2 m/s, anything else AUTO,
		// which is taken as m/s.
		mUnit = nextRTAResponse.unit;
		mNbConf = nextRTAResponse.confirmationCount;
		mDeclaredDate = nextRTAResponse.declaredAt;
		mDistance = nextRTAResponse.distance;
		this.setSpeed(new Speed(nextRTAResponse.speed, Speed.Unit.valueOf(nextRTAResponse.unit)));
	}

	public NextRealTimeAlert(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * getter for the number of confirmations made by users.
	 * @return	number of confirmation
	 */
	public int	getConfirmations() { return mNbConf; }

	/**
	 * getter method for the distance to the alert.
	 * @return	distance to the alert.
	 */
	public Distance	getDistance() {
		// The stored distance is always read as metres, whatever mUnit holds.
		return (new Distance(mDistance, Distance.Unit.M));
	}

	public int	getAgeInMinutes() {
		// mDeclaredDate is in seconds; the product is in milliseconds.
		final long declaredMillis = mDeclaredDate * 1000;
		final long nowMillis = System.currentTimeMillis();
		// Integer division truncates, so an alert 150 s old gives 2 minutes; a future date is
		// floored to 0.
		int minutes = (int)((nowMillis - declaredMillis) / (60 * 1000));
		if (minutes < 0) {
			minutes = 0;
		}
		return minutes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Alert's fields come first; this order must match readFromParcel field for field.
		super.writeToParcel(dest, flags);
		dest.writeInt(mDistance);
		dest.writeInt(mNbConf);
		dest.writeLong(mDeclaredDate);
		dest.writeString(mName);
		dest.writeInt(mUnit);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mDistance = in.readInt();
		mNbConf = in.readInt();
		mDeclaredDate = in.readLong();
		mName = in.readString();
		mUnit = in.readInt();
	}
}
