/*
 * Holds one playable sound: a file name, an optional Uri, a repeat flag with an optional
 * conditioner that overrides it, and a silence value to keep after play, and moves them through an
 * Android Parcel. writeToParcel and readFromParcel use the same fixed field order, so they must
 * change together, and subclasses append their own fields after these.
 */
package com.mivovik.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class SoundItem implements Parcelable, Playable{

    private String mFileName;
	private Uri mPath;
    private boolean mRepeat;
    private SoundItemRepeatConditioner mRepeatConditioner;
	private float mSilenceAfterPlay;

    public SoundItem(){
    }

    public SoundItem(Parcel in){
        // readFromParcel can be overridden, so this call runs a subclass version when one exists.
        readFromParcel(in);
    }

	public SoundItem(String fileName, Uri path, boolean repeat, SoundItemRepeatConditioner repeatConditioner, float silenceAfterPlay){
        mFileName = fileName;
        mPath = path;
        mRepeat = repeat;
        mRepeatConditioner = repeatConditioner;
        mSilenceAfterPlay = silenceAfterPlay;
    }

    public SoundItem(String fileName, Uri path, boolean repeat, float silenceAfterPlay){
        this(fileName, path, repeat, null, silenceAfterPlay);
    }

    public SoundItem(String fileName, boolean repeat, float silenceAfterPlay){
        // Leaves both the path and the conditioner null, so shouldRepeat returns the repeat flag.
        this(fileName, (Uri) null, repeat, null, silenceAfterPlay);
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String _name) {
        mFileName = _name;
    }

    public Uri getPath() {
        return mPath;
    }

    public void setPath(Uri _path) {
        mPath = _path;
    }

    @Override
    public boolean shouldRepeat() {
        // When a conditioner is set it alone decides and mRepeat is ignored; getRepeat still
        // returns the raw flag.
        return mRepeatConditioner != null ? mRepeatConditioner.shouldRepeat(this) : mRepeat;
    }

    public boolean getRepeat() {
        return mRepeat;
    }

    public void setShouldRepeat(boolean _repeat) {
        mRepeat = _repeat;
    }

    public void setRepeatConditioner(SoundItemRepeatConditioner _repeatConditioner) {
        mRepeatConditioner = _repeatConditioner;
    }

    public float getSilenceAfterPlay() {
        return mSilenceAfterPlay;
    }

    public void setSilenceAfterPlay(float _silenceAfterPlay) {
        mSilenceAfterPlay = _silenceAfterPlay;
    }

    public String toString(){
        return "SoundItem -fileName:" + mFileName + ", path:" + mPath + ", repeat:" + mRepeat + ", silenceAfterPlay:" + mSilenceAfterPlay;
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags){
        dest.writeString(mFileName);
        // A null Uri is written as an empty string, and readFromParcel turns an empty string back
        // into null.
        dest.writeString((mPath != null) ? mPath.toString() : "");
        dest.writeInt((mRepeat) ? 1 : 0);
        // The conditioner is itself Parcelable, so any implementation, or null, travels with the
        // item; readFromParcel loads it with the interface's class loader.
        dest.writeParcelable(mRepeatConditioner, flags);
        dest.writeFloat(mSilenceAfterPlay);
    }

    protected void readFromParcel(Parcel in){
        mFileName = in.readString();
        String path = in.readString();
        mPath = (path.equals("")) ? null : Uri.parse(path);
        mRepeat = (in.readInt() == 1);
        mRepeatConditioner = in.readParcelable(SoundItemRepeatConditioner.class.getClassLoader());
        mSilenceAfterPlay = in.readFloat();
    }

    /**
     * Android rebuilds items through this field, which delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<SoundItem>(){
        @Override
        public SoundItem createFromParcel(Parcel _parcel){
            return new SoundItem(_parcel);
        }

        @Override
        public SoundItem[] newArray(int _size){
            return null;
        }
    };
}
