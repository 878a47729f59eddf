/*
 * Builds parcels by hand in the field layout the two creators read, then checks that they fill the
 * expected fields, skip the fields the test treats as unknown and leave the parcel just past the
 * object. object() wraps the fields in one outer field and appends a trailing int, and field()
 * back-patches each size once its content is written.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.images.WebImage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastCreatorsTest {

    private interface Content {
        void write(Parcel parcel);
    }

    /** A header holding the id, then the content's size, then the content. */
    private static void field(Parcel parcel, int id, Content content) {
        // The header's upper half is all ones, so the size follows in its own int, written as 0
        // here and patched once the content's length is known; content of 8 bytes gets 8.
        parcel.writeInt(0xffff0000 | id);
        int sizeAt = parcel.dataPosition();
        parcel.writeInt(0);
        int start = parcel.dataPosition();
        content.write(parcel);
        int end = parcel.dataPosition();
        parcel.setDataPosition(sizeAt);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /** An int field with its size in the header's upper half. */
    private static void intField(Parcel parcel, int id, int value) {
        // Here the size, 4 bytes, sits in the header itself, so id 9 gives 0x00040009 with no
        // separate size int.
        parcel.writeInt((4 << 16) | id);
        parcel.writeInt(value);
    }

    private static Parcel object(Content fields) {
        Parcel parcel = Parcel.obtain();
        field(parcel, 20293, fields);
        parcel.writeInt(77); // data after the object stays unread
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void creatorsReadTheirFieldsAndSkipUnknownOnes() {
        final WebImage image = new WebImage(Uri.parse("http://images.test/a.png"), 40, 30);
        final Bundle bundle = new Bundle();
        bundle.putString("title", "Pump check");
        Parcel parcel = object(new Content() {
            public void write(Parcel p) {
                field(p, 2, new Content() { public void write(Parcel q) { q.writeTypedList(Collections.singletonList(image)); } });
                // No assertion covers field 9; it sits between the read fields, so the ones after
                // it are found only if the creator skips it by its size.
                intField(p, 9, 5);
                field(p, 3, new Content() { public void write(Parcel q) { q.writeBundle(bundle); } });
                intField(p, 4, 3);
            }
        });
        MediaMetadata metadata = (MediaMetadata) new zzag().createFromParcel(parcel);
        assertEquals(Collections.singletonList(image), metadata.images);
        assertEquals("Pump check", metadata.bundle.getString("title"));
        assertEquals(3, metadata.mediaType);
        assertEquals(77, parcel.readInt());

        // The fields come out of order, with an unknown id 8 among them, and the asserts expect
        // ids 2, 3, 4 and 5 to land in zza, zzb, zzc and zzd.
        parcel = object(new Content() {
            public void write(Parcel p) {
                field(p, 5, new Content() { public void write(Parcel q) { q.writeString("second"); } });
                intField(p, 4, 42);
                field(p, 8, new Content() { public void write(Parcel q) { q.writeString("unknown"); } });
                intField(p, 3, 7);
                field(p, 2, new Content() { public void write(Parcel q) { q.writeString("first"); } });
            }
        });
        zzbl value = (zzbl) new zzbm().createFromParcel(parcel);
        assertEquals("first", value.zza);
        assertEquals(7, value.zzb);
        assertEquals(42, value.zzc);
        assertEquals("second", value.zzd);
        assertEquals(77, parcel.readInt());
    }
}
