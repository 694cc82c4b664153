/*
 * Stores a distance internally in meters, converting from kilometers or miles on construction and
 * back on request through the static value conversion. Equality compares the stored meter values
 * exactly. Only the meter value is written to a Parcel.
 */
package com.mivovik.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Distance implements Parcelable{

    private double mValue;

    public Distance(double _value, Unit _unit){
        // For example new Distance(2, KM) stores 2000.0.
        mValue = value(_value, _unit, Unit.M);
    }

    public Distance(Parcel in){
        readFromParcel(in);
    }

    public String toString(){
        return String.format("valueM:%f", valueForUnit(Unit.M));
    }

    @Override
    public boolean equals(Object _obj){
        // Only the zero case of compareTo is used here, so equality means identical meter values.
        return _obj instanceof Distance && compareTo((Distance) _obj) == 0;
    }

    private int compareTo(Distance _dist){
        double val = valueForUnit(Unit.M);
        double distVal = _dist.valueForUnit(Unit.M);

        int result;

        if (val < distVal){
            // A distance shorter than the argument gives 1 and a longer one gives -1.
            result = 1;
        }
        else if (val == distVal){
            result = 0;
        }
        else{
            result = -1;
        }

        return result;
    }

    public double valueForUnit(Unit _unit){
        // Meters come back as stored; other units go through value, e.g. 1609.344 m asked for in
        // MP gives about 1.0.
        return (_unit == Unit.M) ? mValue : value(mValue, Unit.M, _unit);
    }

    public static Unit convertSpeedUnit(Speed.Unit unit){
        Unit dUnit;
        // MS maps to M, MPH to MP, and KMH or any other speed unit to KM.
        switch(unit){
            case MS:
                dUnit = Unit.M;
                break;
            case KMH:
                dUnit = Unit.KM;
                break;
            case MPH:
                dUnit = Unit.MP;
                break;
            default:
                dUnit = Unit.KM;
                break;
        }

        return dUnit;
    }

    public static double value(double _value, Unit _valueUnit, Unit _toUnit){
        // The same unit returns the input unchanged; otherwise each case applies one fixed factor,
        // e.g. 3 KM to M gives 3000.
        if (_valueUnit != _toUnit){
            double result = _value;
            switch (_valueUnit){
                case KM:
                    if (_toUnit == Unit.MP){
                        result = result * 0.621371192;
                    }
                    else if (_toUnit == Unit.M){
                        result = result * 1000;
                    }
                    break;
                case MP:
                    if (_toUnit == Unit.KM){
                        result = result * 1.609344;
                    }
                    else if (_toUnit == Unit.M){
                        result = result * 1609.344;
                    }
                    break;
                case M:
                    if (_toUnit == Unit.KM){
                        result = result / 1000;
                    }
                    else if (_toUnit == Unit.MP){
                        result = result * 0.00062137;
                    }
                    break;
            }
            _value = result;
        }
        return _value;
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags){
        // This single double, the meter value, is the whole parcel form.
        dest.writeDouble(mValue);
    }

    protected void readFromParcel(Parcel in){
        mValue = in.readDouble();
    }

    public enum Unit{M, KM, MP}

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Distance>(){
        @Override
        public Distance createFromParcel(Parcel _parcel){
            return new Distance(_parcel);
        }

        @Override
        public Distance[] newArray(int _size){
            return null;
        }
    };
}
