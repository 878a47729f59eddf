/*
 * Rebuilds a zzbl from a Parcel by reading tagged fields up to the end position from zzbgm.zzd.
 * Ids 2 and 5 are read as strings, ids 3 and 4 as ints, and any other id is passed to zzbgm.zzb.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Hide;
import com.google.android.gms.internal.zzbgm;

@Hide
public final class zzbm implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int firstInt = 0;
        int end = zzbgm.zzd(parcel);
        String firstString = null;
        int secondInt = 0;
        String secondString = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The lower 16 bits of the header hold the field id.
            switch (0xffff & header) {
                case 2:
                    firstString = zzbgm.zzq(parcel, header);
                    break;
                case 3:
                    firstInt = zzbgm.zzg(parcel, header);
                    break;
                case 4:
                    secondInt = zzbgm.zzg(parcel, header);
                    break;
                case 5:
                    secondString = zzbgm.zzq(parcel, header);
                    break;
                default:
                    zzbgm.zzb(parcel, header);
                    break;
            }
        }
        zzbgm.zzaf(parcel, end);
        // Arguments follow field id order 2, 3, 4, 5, and a field missing from the parcel keeps
        // its null or 0 default.
        return new zzbl(firstString, firstInt, secondInt, secondString);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed array so callers that read zzbl arrays get the element type they expect.
        return new zzbl[size];
    }
}
