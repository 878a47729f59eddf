package com.torlelin.android.peggyai.Java.Class.View;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.torlelin.android.peggyai.R;

/**
 * A list of labels whose rows grow to show long labels whole.
 */
public class ListItemWrappingAdapter extends ArrayAdapter<String> {

    public ListItemWrappingAdapter(Context context, String[] labels) {
        // The row layout must be a lone TextView, as this ArrayAdapter constructor expects.
        super(context, R.layout.list_item_wrapping, labels);
    }
}
