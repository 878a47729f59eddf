/*
 * Rebuilds a MediaMetadata from a Parcel by reading tagged fields until the end position returned
 * by zzbgm.zzd. Id 2 gives a list of WebImage read with WebImage.CREATOR, id 3 gives a Bundle and
 * id 4 gives an int, and any other id is passed to zzbgm.zzb.
 */
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.Hide;
import com.google.android.gms.internal.zzbgm;

import java.util.ArrayList;

@Hide
public final class zzag
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Stays 0 when the parcel has no field 4, just as the list and bundle stay null without
        // fields 2 and 3.
        int mediaType = 0;
        int end = zzbgm.zzd(parcel);
        Bundle bundle = null;
        ArrayList arrayList = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The lower 16 bits of the header hold the field id.
            switch (0xffff & header) {
                case 2:
                    arrayList = zzbgm.zzc(parcel, header, WebImage.CREATOR);
                    break;
                case 3:
                    bundle = zzbgm.zzs(parcel, header);
                    break;
                case 4:
                    mediaType = zzbgm.zzg(parcel, header);
                    break;
                default:
                    zzbgm.zzb(parcel, header);
                    break;
            }
        }
        zzbgm.zzaf(parcel, end);
        // Arguments go in the order list, bundle, int, which matches field ids 2, 3, 4.
        return new MediaMetadata(arrayList, bundle, mediaType);
    }

    @Override
    public final Object[] newArray(int size) {
        return new MediaMetadata[size];
    }
}
