/*
 * Warns that Bluetooth is off when the active drive detector is a tag, and asks the system to
 * enable Bluetooth when tapped. refresh posts a DisplayTask to the activity's handler with a
 * one-second delay. The task runs checkBt, which decides visibility from the model's
 * configuration, the account's customer type and the default Bluetooth adapter.
 */
package com.talvario.ixviria.widgets;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.DriveDetectorType;

public class BluetoothWarningTextView extends AppCompatTextView implements View.OnClickListener {

	public static final String TAG = "BTLETextView";
    public final DwApp mActivity;

    public BluetoothWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        mActivity = (DwApp)context;
		// The warning text is set once here; checkBt only toggles visibility.
		setText(Html.fromHtml(context.getString(R.string.dashBluetoothWarning)));
		
		CLog.v(TAG, "ctor");
    }

    @TargetApi(18)
    private void checkBt() {
    	// Visibility stays unchanged in several cases: the model or configuration is missing, the
    	// activity is in the background, the customer type is TRIAL or VITALITY_ACTIVE, or the
    	// device has no Bluetooth adapter.
    	if(mActivity.getModel() != null && mActivity.getModel().getConfiguration() != null) {
			if (!mActivity.isForeground()) {
				return;
			}

        	if (mActivity.getModel().getAccountManager() != null) {
				CustomerType type = mActivity.getModel().getAccountManager().getCustomerType();
				if(type == CustomerType.TRIAL || type == CustomerType.VITALITY_ACTIVE)
					return;
			}
            DriveDetectorType detector = mActivity.getModel().getConfiguration().getActiveDriveDetector();
            boolean isTag = (detector == DriveDetectorType.TAG);

            int visibility = GONE;

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                // no bluetooth
                return;
            }

            // The view is visible only for a tag detector with the adapter disabled; any other
            // detector hides it even when Bluetooth is off.
            if (isTag && !adapter.isEnabled()) {
                visibility = VISIBLE;
            }
            setVisibility(visibility);

			CLog.v(TAG, "refresh " + (visibility==VISIBLE));
    	}
    }

    @Override
    public void onClick(View v) {
    	CLog.v(TAG, "onClick");
        mActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    public void refresh() {
        // Because of the delay, checkBt sees the adapter state and the model data as they are one
        // second after refresh is called.
        mActivity.getHandler().postDelayed(new DisplayTask(), 1000);
    }

    public class DisplayTask implements Runnable {
        @Override
        public void run() {
            checkBt();
        }

    }
}
