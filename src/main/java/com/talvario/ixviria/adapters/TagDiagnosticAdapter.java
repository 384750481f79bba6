package com.talvario.ixviria.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.talvario.sdk.types.TagSummary;

/**
 * The tag diagnostics list: one row per tag the SDK knows, showing its summary (MAC, version,
 * battery level, connection and trip counts).
 */
public class TagDiagnosticAdapter extends ArrayAdapter<TagSummary> {

    public TagDiagnosticAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}
