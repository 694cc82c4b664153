/*
 * Extends a sound item with a speed limit and resolves a file name into a playable Uri. The name
 * is first given a language prefix, then looked up as a raw resource of the app package, and
 * failing that as a file under the app's sounds directory; if neither exists the path stays null.
 * The speed limit is written after the base fields in the parcel, and a failure reading it is
 * logged rather than thrown.
 */
package com.mivovik.media;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.models.Speed;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

import java.io.File;

public class WikangoSoundItem extends SoundItem{

    private final String LOG_NAME = getClass().getSimpleName();

    private Speed mSpeedLimit;

    public WikangoSoundItem(){
        super();
    }

    public WikangoSoundItem(Parcel in){
        super();
        // Runs this class's readFromParcel, which reads the base fields first and the speed limit
        // last.
        readFromParcel(in);
    }

    public WikangoSoundItem(String fileName, Uri path, boolean repeat, float silenceAfterPlay, Speed speedLimit){
        super(fileName, path, repeat, silenceAfterPlay);
        mSpeedLimit = speedLimit;
    }

    public WikangoSoundItem(String fileName, Uri path, boolean repeat, SoundItemRepeatConditioner repeatConditioner, float silenceAfterPlay, Speed speedLimit){
        super(fileName, path, repeat, repeatConditioner, silenceAfterPlay);
        mSpeedLimit = speedLimit;
    }

    public WikangoSoundItem(Context context, String fileName, boolean repeat, float silenceAfterPlay, Speed speedLimit){
        // Starts with a null path, which setFileName then replaces with the resolved Uri or null.
        this(fileName, null, repeat, silenceAfterPlay, speedLimit);
        setFileName(context, fileName);
    }

    public Speed getSpeedLimit() {
        return mSpeedLimit;
    }

    public void setSpeedLimit(Speed newSpeedLimit) {
        mSpeedLimit = newSpeedLimit;
    }

    /**
     * This overload only sets the path from the name; the stored file name is left unchanged.
     */
    public void setFileName(Context context, String _fileName){
        setPath(getPathFromFileName(context, _fileName));
    }

    private Uri getPathFromFileName(Context context, String _fileName){
        Uri pathUri = null;
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no raw resource has that name; for example 'alert' with
        // language 'fr' is looked up as 'fr_alert'.
        int idSound = context.getResources().getIdentifier(getLocalizedAlertFileName(context, _fileName), "raw", packageName);

        if(idSound!=0){
            // Resource Uri built from the package name and the numeric resource id.
            pathUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + idSound);
        }else{
            // path du fichier audio téléchargé
            String strPath = "/data/data/"+packageName+"/sounds/" + getLocalizedAlertFileName(context, _fileName);
            // The downloaded file uses the same localized name, and its plain path is parsed as a
            // Uri only if the file exists.
            File mySoundFile = new File(strPath);
            if (mySoundFile.exists()){
                pathUri = Uri.parse(strPath);
            }
        }

        return pathUri;
    }

    private String getLocalizedAlertFileName(Context context, String _fileName){
        String language = PersistentDataUtils.getPrefLanguage(context).toLowerCase();
        // The language codes us, uk and au all use the en sound files.
        if(language.equalsIgnoreCase("us") || language.equalsIgnoreCase("uk") || language.equalsIgnoreCase("au")){
            language = "en";
        }

        // Names starting with a lowercase 's' are used as they are; any other name gets the
        // language and an underscore, e.g. 'beep' with 'uk' becomes 'en_beep'.
        return (_fileName.startsWith("s") ? _fileName : language+"_"+_fileName);
    }

    public String toString(){
        return super.toString() + ", speedLimit:" + mSpeedLimit;
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags){
        super.writeToParcel(dest, flags);
        // Written after all base fields, so readFromParcel must read it last.
        dest.writeParcelable(mSpeedLimit, flags);
    }

    protected void readFromParcel(Parcel in){
        super.readFromParcel(in);
        try{
            mSpeedLimit = in.readParcelable(Speed.class.getClassLoader());
        }
        catch(Exception e){
            // The exception is only logged, leaving mSpeedLimit null while the base fields already
            // read are kept.
            DebugUtils.log(LOG_NAME, "ReadFromParcel Exception e :[" + e.getMessage() + "]");
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<WikangoSoundItem>(){
        @Override
        public WikangoSoundItem createFromParcel(Parcel _parcel){
            return new WikangoSoundItem(_parcel);
        }

        @Override
        public WikangoSoundItem[] newArray(int _size){
            return null;
        }
    };

    public enum Type{
        Voice, Bip, Mute;

        public static Type valueOf(int value){
            // Any value other than Mute's or Bip's ordinal, including out-of-range ones, gives
            // Voice.
            return (value == Mute.ordinal()) ? Mute : (value == Bip.ordinal() ? Bip : Voice);
        }
    }
}
