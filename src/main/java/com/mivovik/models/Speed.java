package com.mivovik.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *	A class that is a high-level representation of a speed.
 */
public class				Speed implements Parcelable {
	/**
	 * valueOf(int) maps 0, 1 and 2 to KMH, MPH and MS; every other number gives AUTO.
	 */
	public static enum		Unit {
		KMH,
		MPH,
		MS,
		AUTO;

		public static Unit	valueOf(int value) {
			switch (value) {
			case 0:
				return KMH;
			case 1:
				return MPH;
			case 2:
				return MS;
			default:
				return AUTO;
			}
		}
	}

	public static final Parcelable.Creator<Speed>	CREATOR =
			new Parcelable.Creator<Speed>() {
				@Override
				public Speed	createFromParcel(Parcel in) {
					return new Speed(in);
				}

				@Override
				public Speed[]	newArray(int size) {
					return (null);
				}
			};
	/**
	 * Always stored in metres per second; every other unit is converted on read.
	 */
	private double						mValueMS;

	/**
	 *	constructor.
	 * @param _value	the given value.
	 * @param _unit		the unit of the given value.
	 */
	public Speed(double _value, Unit _unit) {
		mValueMS = Speed.value(_value, _unit, Unit.MS);
	}

	public Speed(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public String		toString() {
		return "valueKMH:" + valueForUnit(Unit.KMH);
	}

	@Override
	public boolean		equals(Object o) {
		if (o instanceof Speed && this.compareTo((Speed)o) == 0) {
			return (true);
		}
		return (false);
	}

	/**
	 * Exact double comparison of the stored m/s values, so equals needs bit-identical values; 36
	 * km/h is stored as 10.0000008 m/s, not 10.
	 */
	public int 			compareTo(Speed otherSpeed) {
		if (this.valueForUnit(Unit.MS) < otherSpeed.valueForUnit(Unit.MS)) {
			return -1;
		} else if (this.valueForUnit(Unit.MS) == otherSpeed.valueForUnit(Unit.MS)) {
			return 0;
		}
		return 1;
	}

	/**
	 *	getter for the current speed value casted in desired units.
	 * @param _unit - the desired speed unit to cast
	 * @param rounded - whether to round the value to the nearest multiple of 5
	 * @return	the casted value
	 */
	public double						valueForUnit(
			Unit _unit,
			boolean rounded) {
		double value = (_unit == Unit.MS) ?
				this.mValueMS :
					Speed.meterPerSecondValue(this.mValueMS, _unit);

		if (rounded) {
			// Nearest multiple of 5: 52 gives 50, 53 gives 55.
			value = Math.round(value / 5) * 5;
		}
		return value;
	}

	public double						valueForUnit(Unit _unit) {
		return this.valueForUnit(_unit, false);
	}

	/**
	 *	provides the right value from a given one and a given unit.
	 * @param _value - the given value
	 * @param _valueUnit - the given unit
	 * @param _toUnit - the unit to cast to
	 * @return	the value in the unit to cast to
	 */
	public static double				value(
			double _value,
			Unit _valueUnit,
			Unit _toUnit) {
		// AUTO as source falls to the m/s branch; AUTO as target returns the value unchanged.
		if (_valueUnit == _toUnit) {
			return _value;
		}

		double result;
		switch (_valueUnit) {
		case KMH:
			result = kilometerPerHourValue(_value, _toUnit);
			break;
		case MPH:
			result = milesPerHourValue(_value, _toUnit);
			break;
		default:
			result = meterPerSecondValue(_value, _toUnit);
			break;
		}
		return result;
	}

	private static double		milesPerHourValue(
			double _value,
			Unit _unit) {
		double result = _value;
		switch (_unit) {
		case KMH:
			result *= 1.609344;
			break;
		case MS:
			// Falls through to the default's break, so no other factor is applied.
			result *= 0.44704;
		default: break;
		}
		return result;
	}

	private static double		kilometerPerHourValue(
			double _value,
			Unit _unit) {
		double result = _value;
		switch (_unit) {
		case MPH:
			result *= 0.621371192;
			break;
		case MS:
			result *= 0.2777778;
		default: break;
		}
		return result;
	}

	private static double		meterPerSecondValue(
			double _value,
			Unit _unit) {
		double result = _value;
		switch (_unit) {
		case KMH:
			result *= 3.6;
			break;
		case MPH:
			result *= 2.23693629;
		default: break;
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the m/s value is parceled; the unit the speed was built from is not kept.
		dest.writeDouble(mValueMS);
	}

	protected void readFromParcel(Parcel in) {
		mValueMS = in.readDouble();
	}
}
