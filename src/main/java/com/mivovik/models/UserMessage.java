/*
 * Holds a text message with a display duration and passes it between components as a Parcelable.
 * When built from a duration, the value is kept between 1 and 20. The parcel holds the content
 * followed by the duration, and both write and read use that order.
 */
package com.mivovik.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UserMessage implements Parcelable {
	public static final Parcelable.Creator<UserMessage> CREATOR = new Parcelable.Creator<UserMessage>() {
		@Override
		public UserMessage createFromParcel(Parcel in) {
			return new UserMessage(in);
		}
		
		@Override
		public UserMessage[] newArray(int size) {
			return new UserMessage[size];
		}
	};
	private static final int	DEFAULT_DURATION = 6;
	private static final int	MAX_DURATION = 20;
	private String				mContent;
	private int					mDuration;

	public UserMessage(String content) {
		this(content, DEFAULT_DURATION);
	}

	/**
	 * A duration of zero or below falls back to 6, and anything above 20 is cut to 20; for example
	 * -3 gives 6, 45 gives 20 and 12 stays 12. The content is stored as given, null included.
	 */
	public UserMessage(String content, int duration) {
		mContent = content;

		duration = (duration > 0) ? duration : DEFAULT_DURATION;
		duration = (duration > MAX_DURATION) ? MAX_DURATION : duration;
		mDuration = duration;
	}

	public UserMessage(Parcel in) {
		readFromParcel(in);
	}

	public String getContent() {
		return mContent;
	}

	public int getDuration() {
		return mDuration;
	}

	@Override
	public String toString() {
		return "UserMessage - " + "duration:" + mDuration + ", content:" + mContent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mContent);
		dest.writeInt(mDuration);
	}

	/**
	 * Reads the fields in the order writeToParcel writes them; the duration is not clamped again
	 * here, so the parceled value is taken as is.
	 */
	protected void readFromParcel(Parcel in) {
		mContent = in.readString();
		mDuration = in.readInt();
	}
}
