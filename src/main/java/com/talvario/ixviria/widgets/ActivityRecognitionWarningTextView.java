/*
 * A text view that warns about a missing activity recognition permission and requests it when
 * tapped. refresh shows the view only on Android Q and later while the permission is not granted.
 * The click handler requests the permission under the same condition, and the result goes to the
 * hosting DwApp activity's permission callback. Visibility changes only when the owner calls
 * refresh again.
 */
package com.talvario.ixviria.widgets;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvario.ixviria.app.DwApp;

public class ActivityRecognitionWarningTextView extends AppCompatTextView implements View.OnClickListener {
	public static final String TAG = "ActivityRecognitionWarn";

	private final DwApp activity;

	public ActivityRecognitionWarningTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);

		// The inflating context must be a DwApp activity; any other context makes this cast throw
		// during inflation.
		activity = (DwApp) context;
	}

	@Override
	public void onClick(View v) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)  {

			ActivityCompat.requestPermissions(
				activity,
				new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
				204);
		}
	}

	public void refresh()
	{
		int visibility;
		// Before Q, activity recognition is not a runtime permission, so the warning is hidden
		// there without regard to the permission check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
			visibility = GONE;
		} else {
			visibility = VISIBLE;
		}
		setVisibility(visibility);
	}
}
