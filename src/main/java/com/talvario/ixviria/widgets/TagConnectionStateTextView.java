package com.talvario.ixviria.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.sdk.CLog;
import com.talvario.sdk.TagStatusManager;

/**
 * Shows whether the Bluetooth tag is connected. It is shown only while the user has tags; on each
 * refresh the screen that holds it hears of the state when it is a TagConnectedCallBack (the
 * dashboard shows its panic card only while the tag is connected).
 */
public class TagConnectionStateTextView extends AppCompatTextView {
    public static final String TAG = "TagConnectionStateText";

    public interface TagConnectedCallBack {
        void tagStateChanged(boolean connected);
    }

    private final DwApp mActivity;

    public TagConnectionStateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view must be inflated with a DwApp context, or this cast throws.
        mActivity = (DwApp) context;
    }

    public void refresh(Object screen) {
        TagStatusManager tagStatusManager = TagStatusManager.get(mActivity);
        boolean connected = tagStatusManager.isConnected();
        boolean hasTags = connected || !tagStatusManager.getTagSummaryList().isEmpty();
        CLog.v(TAG, "refresh connected=" + connected + " hasTags=" + hasTags);
        setText(connected ? R.string.tag_detail_connected : R.string.tag_detail_not_connected);
        setVisibility(hasTags ? VISIBLE : GONE);
        if (screen instanceof TagConnectedCallBack) {
            ((TagConnectedCallBack) screen).tagStateChanged(connected);
        }
    }
}
