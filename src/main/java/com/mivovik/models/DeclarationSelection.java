/*
 * Tracks a user's progress through a multi-step declaration: the current step, the chosen main
 * type and sub type, a direction flag and a protocol flag. previousStep and nextStep compute the
 * neighbouring step from mStep and, around TYPE and DIRECTION, from whether the main type needs a
 * sub type; the caller stores the chosen step with setStep. setTypeForCurrentStep writes the main
 * or the sub type depending on mStep, so the step must be set before a type is recorded. toAlert
 * turns the selection into an Alert carrying the sub type when one is needed and the main type
 * otherwise.
 */
package com.mivovik.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.activities.fragments.DeclarationFragment;
import com.mivovik.models.alerts.Alert;
import com.mivovik.utils.PersistentDataUtils;

public class DeclarationSelection implements Parcelable{

    private DeclarationFragment.Step mStep;

    private int mMainType;
    private int mSubType;

    private boolean mDirectionMine;

    private boolean mProtocol;

    public DeclarationSelection(){
        // A new selection starts at SPLASH, from which nextStep takes the default branch to QUICK
        // or TYPE.
        mStep = DeclarationFragment.Step.SPLASH;
    }

    public DeclarationSelection(Parcel in){
        readFromParcel(in);
    }

    public DeclarationFragment.Step previousStep(){
        // Steps other than DIRECTION and SUBTYPE have no previous step and give NONE.
        DeclarationFragment.Step previousStep = DeclarationFragment.Step.NONE;
        switch(mStep){
            case DIRECTION:
                // Going back from DIRECTION skips SUBTYPE when the main type takes none.
                previousStep = hasSubType() ? DeclarationFragment.Step.SUBTYPE : DeclarationFragment.Step.TYPE;
                break;
            case SUBTYPE:
                previousStep = DeclarationFragment.Step.TYPE;
                break;
        }
        return previousStep;
    }

    public DeclarationFragment.Step nextStep(Context context){
        DeclarationFragment.Step nextStep;
        switch(mStep){
            case DIRECTION:
                nextStep = DeclarationFragment.Step.SEND;
                break;
            case SUBTYPE:
                nextStep = DeclarationFragment.Step.DIRECTION;
                break;
            case QUICK:
                nextStep = DeclarationFragment.Step.SEND;
                break;
            case TYPE:
                // For example main type 601 leads to SUBTYPE, while a type without sub types goes
                // straight to DIRECTION.
                nextStep = hasSubType() ? DeclarationFragment.Step.SUBTYPE : DeclarationFragment.Step.DIRECTION;
                break;
            default:
                // SPLASH and any other unlisted step: QUICK only when a context is given and quick
                // declaration is enabled in stored preferences; a null context always yields TYPE.
                nextStep = (context != null && PersistentDataUtils.getQuickDeclarationActivation(context)) ? DeclarationFragment.Step.QUICK : DeclarationFragment.Step.TYPE;
                break;

        }

        return nextStep;
    }

    public DeclarationFragment.Step getStep(){
        return mStep;
    }

    public void setStep(DeclarationFragment.Step newStep){
        mStep = newStep;
    }

    public void setProtocol(boolean activated){
        mProtocol = activated;
    }

    public boolean inProtocol(){
        return mProtocol;
    }

    public int getMainType(){
        return mMainType;
    }

    public void setTypeForCurrentStep(int alertType){
        // In TYPE and QUICK the value is the main type; in every other step it is stored as the
        // sub type.
        if ((mStep == DeclarationFragment.Step.TYPE) || (mStep == DeclarationFragment.Step.QUICK)){
            mMainType = alertType;
        }
        else{
            mSubType = alertType;
        }
    }

    // main alert types that need a sub type selection
    public boolean hasSubType(){
        // Exact matches only; every other main type, including the default 0, has no sub type.
        return mMainType == 6212 || mMainType == 601 || mMainType == 603;
    }

    public boolean myDirection(){
        return mDirectionMine;
    }

    public void setDirection(boolean myDirection){
        mDirectionMine = myDirection;
    }

    public Alert toAlert(){
        Alert alert = new Alert();
        // When the main type needs a sub type, mSubType is sent even if it was never set and is
        // still 0.
        alert.setType(hasSubType() ? mSubType : mMainType);

        return alert;
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags){
        // The step enum goes as a Serializable and the booleans as 1/0 ints; readFromParcel reads
        // them back in this same order.
        parcel.writeSerializable(mStep);
        parcel.writeInt(mMainType);
        parcel.writeInt(mSubType);
        parcel.writeInt(mDirectionMine ? 1 : 0);
        parcel.writeInt(mProtocol ? 1 : 0);
    }

    private void readFromParcel(Parcel in){
        mStep = (DeclarationFragment.Step) in.readSerializable();
        mMainType = in.readInt();
        mSubType = in.readInt();
        mDirectionMine = (in.readInt() == 1);
        mProtocol = (in.readInt() == 1);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<DeclarationSelection>(){
        @Override
        public DeclarationSelection createFromParcel(Parcel _parcel){
            return new DeclarationSelection(_parcel);
        }

        @Override
        public DeclarationSelection[] newArray(int _size){
            return null;
        }
    };
}
