/*
 * Carries one food choice through the search flow: the food's id and name, the portions on offer
 * with their gram weights, the chosen portion, and its nutrient values keyed by nutrient number.
 * The results activity and the portion dialog fill it in stages. It crosses saved-state and result
 * boundaries as a Parcelable, so the Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.rarepebble.dietdiary.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public final class PickerState implements Parcelable {
    public long foodId;
    public String foodName;

    /**
     * names and weights are parallel arrays, so index i of each describes the same portion.
     */
    public String[] names;
    public double[] weights;
    public String portionName;
    public double portionWeight;

    public SparseArray<SearchNutrientValue> nutrientValues = new SparseArray<>();

    public PickerState() {
    }

    /**
     * Replaces each entry with a scaled copy. This turns per-100-gram values into portion values;
     * for example, f = 0.5 for a 50 g portion halves every value.
     */
    public void multiplyNutrientValues(double f) {
        for (int i = 0; i < nutrientValues.size(); i++) {
            nutrientValues.setValueAt(i, nutrientValues.valueAt(i).multipliedBy(f));
        }
    }

    public PickerState(Parcel in) {
        foodId = in.readLong();
        foodName = in.readString();
        names = in.createStringArray();
        weights = in.createDoubleArray();
        portionName = in.readString();
        portionWeight = in.readDouble();
        // The count written ahead of the entries tells how many nutrient records follow. Each
        // record is keyed by its own nutrNo, so if a number repeats, the last record read wins.
        int nutCount = in.readInt();
        for (int i = 0; i < nutCount; i++) {
            SearchNutrientValue nut = SearchNutrientValue.CREATOR.createFromParcel(in);
            nutrientValues.put(nut.nutrNo, nut);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(foodId);
        dest.writeString(foodName);
        dest.writeStringArray(names);
        dest.writeDoubleArray(weights);
        dest.writeString(portionName);
        dest.writeDouble(portionWeight);
        dest.writeInt(nutrientValues.size());
        for (int i = 0; i < nutrientValues.size(); i++) {
            // Each record is written with no separator, which works only because
            // SearchNutrientValue reads back exactly the fields it writes.
            nutrientValues.valueAt(i).writeToParcel(dest, 0);
        }
    }

    public static final Parcelable.Creator<PickerState> CREATOR = new Parcelable.Creator<PickerState>() {
        public PickerState createFromParcel(Parcel in) {
            return new PickerState(in);
        }

        public PickerState[] newArray(int size) {
            return new PickerState[size];
        }
    };
}
