/*
 * Trip detail screen that uses the activity_avis_map layout and shows the trip score through the
 * from_100 string.
 */
package com.talvario.ixviria.ui;

import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.TripDetailActivity;

public class AvisTripDetailActivity extends TripDetailActivity {

    @Override
    public void setScore() {
        // A negative score leaves the view untouched, and the cast drops any fraction, so 87.9
        // shows as 87.
        if (mProcessedTripSummary.score >= 0) {
            TextView scoreView = findViewById(R.id.driveStatusTextView);
            String value = getString(R.string.from_100, (int) mProcessedTripSummary.score);
            scoreView.setText(value);
        }
    }

    @Override
    public int getContentView() {
        return R.layout.activity_avis_map;
    }
}
