package com.google.android.gms.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Stand-in for the safe-parcel reader that the app's gms.cast creators call; no served version of
 * play-services holds it. An object starts with a header whose low 16 bits are 20293 and whose size
 * follows; every field starts with a header whose low 16 bits are its id and whose high 16 bits
 * are its size, or 0xffff and then the size as an int.
 */
public final class zzbgm {

    private static final int OBJECT_HEADER = 20293;

    private static int size(Parcel parcel, int header) {
        return (header & 0xffff0000) == 0xffff0000 ? parcel.readInt() : header >>> 16;
    }

    /** Reads the object header and returns the position where the object ends. */
    public static int zzd(Parcel parcel) {
        int header = parcel.readInt();
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        if ((header & 0xffff) != OBJECT_HEADER || size < 0 || start + size > parcel.dataSize()) {
            throw new IllegalArgumentException("No object header at " + (start - 4));
        }
        return start + size;
    }

    /** Skips a field by its encoded size. */
    public static void zzb(Parcel parcel, int header) {
        int size = size(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static int zzg(Parcel parcel, int header) {
        // Ignores the field's size, unlike Play services' reader, which throws unless the size is
        // 4.
        size(parcel, header);
        return parcel.readInt();
    }

    private interface Value<T> {
        T readFrom(Parcel parcel);
    }

    /** Reads a field's value, then moves to the field's end whatever the read consumed. */
    private static <T> T read(Parcel parcel, int header, Value<T> value) {
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        T read = value.readFrom(parcel);
        parcel.setDataPosition(start + size);
        return read;
    }

    public static String zzq(Parcel parcel, int header) {
        // Reads a string even from a field of size 0, where Play services' reader returns null
        // without reading.
        return read(parcel, header, Parcel::readString);
    }

    public static Bundle zzs(Parcel parcel, int header) {
        return read(parcel, header, Parcel::readBundle);
    }

    public static <T> ArrayList<T> zzc(Parcel parcel, int header, final Parcelable.Creator<T> creator) {
        return read(parcel, header, source -> source.createTypedArrayList(creator));
    }

    /** Throws unless reading stopped exactly at the object's end. */
    public static void zzaf(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new IllegalArgumentException("Read to " + parcel.dataPosition() + ", object ends at " + end);
        }
    }
}
