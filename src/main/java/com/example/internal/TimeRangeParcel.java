/*
 * Parcelable carrying a start and an end time as longs, written as one framed object. Start goes
 * in field 2 and end in field 3, each with an 8-byte header size.
 */
package com.example.internal;

import android.os.Parcel;
import android.os.Parcelable;

public final class TimeRangeParcel extends SafeParcelBase {
    @Override
    public final void writeToParcel(Parcel out, int n) {
        int header = ParcelWriter.beginObject(20293, out);
        long start = this.start;
        ParcelWriter.writeHeader(out, 2, 8);
        out.writeLong(start);
        long end = this.end;
        ParcelWriter.writeHeader(out, 3, 8);
        out.writeLong(end);
        // finishObject closes the frame using the header position that beginObject returned, so it
        // must come after every field is written.
        ParcelWriter.finishObject(header, out);
    }
    public long start;
    public long end;
    public static final Parcelable.Creator<TimeRangeParcel> CREATOR;
    static {
        CREATOR = new ParcelCreator(2);
    }
}
