package com.google.android.gms.cast;

/**
 * Stand-in for the play-services-cast value that the app's creator (zzbm) builds: its four fields
 * in constructor order.
 */
public class zzbl {

    final String zza;
    final int zzb;
    final int zzc;
    final String zzd;

    zzbl(String zza, int zzb, int zzc, String zzd) {
        this.zza = zza;
        this.zzb = zzb;
        this.zzc = zzc;
        this.zzd = zzd;
    }
}
