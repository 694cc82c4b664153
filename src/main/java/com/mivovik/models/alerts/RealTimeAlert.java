/*
 * Models an alert declared live by a user, adding the declaration date, the declaring SmartDriver
 * and a confirmation count to Alert. It can be built directly from values, from a server
 * RealTimeAlertResponse, or back from a Parcel. The response path also creates one
 * RealTimeAlertPoint per point and links each one back to this alert. Parceling writes the Alert
 * part first, then the date, the driver and the confirmations, and reading must follow exactly
 * that order.
 */
package com.mivovik.models.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.communication.responses.surroundresponses.AlertPointResponse;
import com.mivovik.communication.responses.surroundresponses.RealTimeAlertResponse;
import com.mivovik.models.SmartDriver;
import com.mivovik.models.Speed;
import com.mivovik.models.points.RealTimeAlertPoint;

import java.util.Date;

public class RealTimeAlert extends Alert implements Parcelable {
	public static final Parcelable.Creator<RealTimeAlert>	CREATOR =
			new Parcelable.Creator<RealTimeAlert>() {
				@Override
				public RealTimeAlert	createFromParcel(Parcel in) {
					return new RealTimeAlert(in);
				}

				@Override
				public RealTimeAlert[]	newArray(int size) {
					return (null);
				}
			};
	private final String										LOG_NAME = this.getClass().getName();
	private Date												mDeclaredAt;
	private SmartDriver											mDeclaredBy;
	private int													mConfirmations = 0;

	public RealTimeAlert() {
		super();
	}

	/**
	 * constructor.
	 * @param uniqueIdentifier - the alert identifier
	 * @param type - the alert type
	 * @param shape - the alert shape
	 * @param speed - relative speed sign if exists
	 * @param length - relative length to the alert
	 * @param declaredAt - date of the declaration
	 * @param declaredBy - user that declared the alert
	 * @param confirmations - number of confirmations
	 */
	public RealTimeAlert(
			int uniqueIdentifier,
			int type,
			Shape shape,
			Speed speed,
			int length,
			Date declaredAt,
			SmartDriver declaredBy,
			int confirmations) {
		super(uniqueIdentifier, type, shape, speed, length);
		mDeclaredAt = declaredAt;
		mDeclaredBy = declaredBy;
		mConfirmations = confirmations;
	}

	public RealTimeAlert(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Shape and speed are set only when the response carries them; a speed of zero or below leaves
	 * the speed as super() set it. speedUnit gives the unit of the raw speed value.
	 */
	public RealTimeAlert(RealTimeAlertResponse rtAlertResponse, Speed.Unit speedUnit) {
		super();
		setIdentifier(rtAlertResponse.id);
		setType(rtAlertResponse.type);
		if (rtAlertResponse.shape != null) {
			setShape(Alert.Shape.valueForString(rtAlertResponse.shape));
		}
		if (rtAlertResponse.speed > 0) {
			setSpeed(new Speed(rtAlertResponse.speed, speedUnit));
		}
		if (rtAlertResponse.points != null && !rtAlertResponse.points.isEmpty()) {
			for (AlertPointResponse alertPointResponse : rtAlertResponse.points) {
				RealTimeAlertPoint rtAlertPoint = new RealTimeAlertPoint(alertPointResponse);
				rtAlertPoint.setAlert(this);
				this.addPoint(rtAlertPoint);
			}
		}
		mConfirmations = rtAlertResponse.confirmationCount;
		// declaredAt is in seconds and Date takes milliseconds; the long literal makes the product
		// a long even for an int field, so 3000000 seconds gives 3000000000 ms instead of
		// overflowing past 2147483647.
		mDeclaredAt = new Date(rtAlertResponse.declaredAt * 1000L);
		// A null declaredBy still yields a SmartDriver, with both its name and its quality left
		// null.
		mDeclaredBy = new SmartDriver(rtAlertResponse.declaredBy);
	}

	/**
	 * Whole minutes since the declaration, using integer division, so 119 seconds gives 1; a
	 * declaration time in the future is reported as 0. mDeclaredAt must be set.
	 */
	public int	getAgeInMinutes() {
		int ageInMinutes = (int)((System.currentTimeMillis() - mDeclaredAt.getTime()) / (60 * 1000));

		if (ageInMinutes < 0) {
			ageInMinutes = 0;
		}
		return ageInMinutes;
	}

	public int	getConfirmations() {
		return mConfirmations;
	}
	public Date	getDeclaredAt() {
		return mDeclaredAt;
	}
	public SmartDriver	getDeclaredBy() {
		return mDeclaredBy;
	}

	public void	setConfirmations(int confirmations) {
		mConfirmations = confirmations;
	}

	public void setDeclaredAt(Date declaredAt) {
		this.mDeclaredAt = declaredAt;
	}

	/**
	 * Equality is what Alert.equals decides, limited to RealTimeAlert instances; the date, driver
	 * and confirmations are not compared.
	 */
	@Override
	public boolean		equals(Object o) {
		if (o instanceof RealTimeAlert && super.equals(o)) {
			return (true);
		} else {
			return (false);
		}
	}

	@Override
	public String		toString() {
		return "Live " + super.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must match readFromParcel step for step: the Alert fields, the Date as a Serializable, the
	 * driver through its own writeToParcel (name then quality), then the confirmations.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeSerializable(mDeclaredAt);
		mDeclaredBy.writeToParcel(dest, flags);
		dest.writeInt(mConfirmations);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mDeclaredAt = (Date) in.readSerializable();
		// The SmartDriver(Parcel) constructor reads exactly the name and quality that
		// SmartDriver.writeToParcel wrote.
		mDeclaredBy = new SmartDriver(in);
		mConfirmations = in.readInt();
	}
}
