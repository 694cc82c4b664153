package com.mivovik.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.R;
import com.mivovik.communication.responses.surroundresponses.SmartDriverResponse;

import java.util.Random;

/**
 * Parceled as name then quality ordinal; readFromParcel consumes the same two values in that
 * order.
 */
public class SmartDriver implements Parcelable {
	/**
	 * Quality enum class.
	 */
	public static enum		Quality {
		/**
		 * Constant order is part of the parcel format, because writeToParcel writes ordinal() and
		 * readFromParcel maps it back through fromOrdinal.
		 */
		NONE,
		BRONZE,
		SILVER,
		GOLD,
		UNDEFINED;

		/**
		 * returns an enum value by its ordinal value
		 * @param ordinal - the desired ordinal value
		 * @return quality
		 */
		static public Quality	fromOrdinal(int ordinal) {
			// Any value outside 1–3, including negatives, yields NONE; UNDEFINED is never
			// returned.
			Quality				quality;

			switch (ordinal) {
			case 1:
				quality = BRONZE;
				break;
			case 2:
				quality = SILVER;
				break;
			case 3:
				quality = GOLD;
				break;
			case 0:
			default:
				quality = NONE;
				break;
			}
			return quality;
		}

		/**
		 * GOLD uses the plain medal drawable; NONE and UNDEFINED fall back to an orange icon on
		 * mySide, grey otherwise.
		 */
		static public int		getResourceId(Quality quality, boolean mySide) {
			int					id;

			switch (quality) {
			case BRONZE:
				id = R.drawable.mode_route_board_medal_bronze;
				break;
			case SILVER:
				id = R.drawable.mode_route_board_medal_silver;
				break;
			case GOLD:
				id = R.drawable.mode_route_board_medal;
				break;
			case UNDEFINED:
			case NONE:
			default:
				id = (mySide)
						?R.drawable.multi_icon_orange
						:R.drawable.multi_icon_grey;
				break;
			}
			return id;
		}
	}

	public static final Parcelable.Creator<SmartDriver>	CREATOR =
			new Parcelable.Creator<SmartDriver>() {
				@Override
				public SmartDriver	createFromParcel(Parcel in) {
					return new SmartDriver(in);
				}

				@Override
				public SmartDriver[]	newArray(int size) {
					return (null);
				}
			};
	private static final long			serialVersionUID = 1L;
	private String				mName;
	private Quality				mQuality;

	public SmartDriver(SmartDriverResponse smartDriverResponse) {
		// A null response leaves both name and quality null, since setName is not called.
		if (smartDriverResponse != null) {
			this.setName(smartDriverResponse.pseudo);
			this.mQuality = Quality.fromOrdinal(smartDriverResponse.quality);
		}
	}

	/**
	 * basic constructor.
	 * @param identifier - the desired identifier name for this SDriver
	 * @param quality - the current quality
	 */
	public SmartDriver (String identifier, int quality)
	{
		this.setName(identifier);
		this.mQuality = Quality.fromOrdinal(quality);
	}

	/**
	 *	basic constructor.
	 * @param identifier - the desired identifier name for this SDriver
	 * @param quality - the current quality
	 */
	public SmartDriver(String identifier, Quality quality) {
		this.setName(identifier);
		this.mQuality = quality;
	}

	public SmartDriver(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * empty constructor
	 */
	public SmartDriver() {
		super();
	}

	/**
	 *	accessor for the identifier name.
	 * @return	the identifier name
	 */
	public String	getName() {
		return this.mName;
	}

	/**
	 *	accessor for the current quality.
	 * @return	the quality
	 */
	public Quality	getQuality() {
		return this.mQuality;
	}

	/**
	 *	mutator for the identifier name; a random name is generated for a null or empty one.
	 * @param name - the desired name
	 */
	public void	setName(String name) {
		// Whitespace-only names are kept; only null or "" is replaced.
		if (name == null || name.equalsIgnoreCase(""))
		{
			final Random rand = new Random();
			// The random suffix is in 0–999, e.g. "SDriver42", so two generated names can collide.
			name = "SDriver" + rand.nextInt(1000);
		}
		this.mName = name;
	}

	@Override
	public String	toString() {
		return "SmartDriver - " + "name:" + mName + ", quality:" + mQuality;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Both values are always written, so readFromParcel stays in step: a missing name is read
		// back as null and a missing quality as NONE.
		dest.writeString(mName);
		dest.writeInt(mQuality == null ? Quality.NONE.ordinal() : mQuality.ordinal());
	}

	protected void readFromParcel(Parcel in) {
		if (in == null) {
			return;
		}

		mName = in.readString();
		mQuality = Quality.fromOrdinal(in.readInt());
	}
}
