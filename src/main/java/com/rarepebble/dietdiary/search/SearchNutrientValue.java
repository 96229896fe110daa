/*
 * Immutable record of one nutrient amount: its nutrient number, value, the decimal places to
 * display and its units. It is parcelable so it can travel inside PickerState. The Parcel
 * constructor reads the four fields in the same order writeToParcel writes them, and PickerState
 * relies on this to read records back to back.
 */
package com.rarepebble.dietdiary.search;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
public final class SearchNutrientValue implements Parcelable {
    public final int nutrNo;
    public final double value;
    public final int precision;
    public final String units;

    public SearchNutrientValue(int nutrNo, double value, int precision, String units) {
        this.nutrNo = nutrNo;
        this.value = value;
        this.precision = precision;
        this.units = units;
    }

    public SearchNutrientValue(Parcel in) {
        nutrNo = in.readInt();
        value = in.readDouble();
        precision = in.readInt();
        units = in.readString();
    }

    /**
     * Returns a new instance because the fields are final. Only value scales; for example, 12.0
     * times 0.3 gives 3.6, with precision and units unchanged.
     */
    public SearchNutrientValue multipliedBy(double f) {
        return new SearchNutrientValue(nutrNo, value * f, precision, units);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nutrNo);
        dest.writeDouble(value);
        dest.writeInt(precision);
        dest.writeString(units);
    }

    public static final Parcelable.Creator<SearchNutrientValue> CREATOR = new Parcelable.Creator<SearchNutrientValue>() {
        public SearchNutrientValue createFromParcel(Parcel in) {
            return new SearchNutrientValue(in);
        }

        public SearchNutrientValue[] newArray(int size) {
            return new SearchNutrientValue[size];
        }
    };
}
