/*
 * Builds an alert from an identifier plus an encoded data string. CompressionUtils expands the
 * string into a map whose speed limit, unit, type, next distance and shape fill the Alert fields.
 * The class adds a star rating derived from the type code and parcels only the Alert fields.
 */
package com.mivovik.models.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.models.Speed;
import com.mivovik.utils.CompressionUtils;

import java.util.Map;

public class StaticAlert extends Alert {
	public static final Parcelable.Creator<StaticAlert>	CREATOR =
			new Parcelable.Creator<StaticAlert>() {
				@Override
				public StaticAlert	createFromParcel(Parcel in) {
					return new StaticAlert(in);
				}

				@Override
				public StaticAlert[]	newArray(int size) {
					return (null);
				}
			};

	public StaticAlert(int uniqueIdentifier, String encodedData) {
		super();
		setIdentifier(uniqueIdentifier);
		updateWithData(encodedData);
	}

	public StaticAlert(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Determines the number of stars for this alert.
	 * @return the number of stars
	 */
	public int numberOfStars() {
		// Any type outside the fifteen listed codes gives 0 stars; each listed code maps to 3, 2
		// or 1, for example 308 gives 3, 309 gives 2 and 310 gives 1.
		int stars = 0;
		switch (this.getType()) {
		case 312:
		case 313:
		case 314:
		case 308:
		case 309:
		case 310:
		case 304:
		case 305:
		case 306:
		case 300:
		case 301:
		case 302:
		case 321:
		case 322:
		case 323:
			switch (this.getType())
			{
			case 312:
			case 308:
			case 304:
			case 300:
			case 321:
				stars = 3; break;
			case 313:
			case 309:
			case 305:
			case 301:
			case 322:
				stars = 2; break;
			case 314:
			case 310:
			case 306:
			case 302:
			case 323:
				stars = 1; break;
			}
		}
		return stars;
	}

	/**
	 * The map must hold speedLimit as a Double and unit, type and nextDistance as Integer, plus a
	 * non-null shape; a missing key or another type makes the casts, unboxing or toString call
	 * throw.
	 */
	private void	updateWithData(String encodedData) {
		final Map<String, Object> dict = CompressionUtils.uncompressAlertWithData(encodedData);
		this.setSpeed(new Speed(
				(Double)dict.get("speedLimit"),
				Speed.Unit.valueOf((Integer)dict.get("unit"))));
		this.setType((Integer)dict.get("type"));
		this.setLength((Integer)dict.get("nextDistance"));
		this.setShape(Shape.valueForString(dict.get("shape").toString()));
	}

	/**
	 * Besides Alert.equals, the other object must be a StaticAlert with the same identifier.
	 */
	@Override
	public boolean		equals(Object o) {
		if (o instanceof StaticAlert && super.equals(o)
				&& this.getIdentifier() == ((StaticAlert)o).getIdentifier())
		{
			return (true);
		} else {
			return (false);
		}
	}

	@Override
	public String		toString() {
		return "Static " + super.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * No fields of its own are added, so the parcel holds exactly what Alert writes, and
	 * readFromParcel reads back the same.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
	}
}
