/*
 * Shows a detail screen explaining one kind of driving event, chosen by a MapEventType passed in
 * the launching intent. Callers build that intent with the static getIntent helper, which stores
 * the type under ARG_EVENT_TYPE. onCreate inflates the layout, wires the toolbar's back
 * navigation, applies the sans typefaces, and picks the up-arrow tint from boolean resources. It
 * then reads the event type back and fills the icon, title, body text, severity labels and
 * points-deducted values. Events other than phone use show three severity rows, and speeding uses
 * its own deduction scale.
 */
package com.talvario.ixviria.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.types.MapEventType;

public class TripEventActivity extends AppCompatActivity {

    /**
     * Extra key written by getIntent and read in onCreate, so both sides must use this constant.
     */
    public static final String ARG_EVENT_TYPE = "eventType";

    public static Intent getIntent(Context packageContext, MapEventType eventType) {
        Intent i = new Intent(packageContext, TripEventActivity.class);
        // The cast selects the Parcelable overload of putExtra, so the event type is stored as a
        // Parcelable and a type that is not Parcelable would fail here with a ClassCastException.
        i.putExtra(ARG_EVENT_TYPE, (Parcelable) eventType);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_event);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Tapping the toolbar's navigation icon is routed to onBackPressed, so the up arrow
        // behaves the same as the system back button.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Typeface fontSans = FontUtils.getSansTypeface(this);
        Typeface fontSansBold = FontUtils.getSansBoldTypeface(this);
        Typeface fontSansSemiBold = FontUtils.getSansSemiBoldTypeface(this);

        ImageView eventIcon = (ImageView) findViewById(R.id.eventIcon);

        TextView title = (TextView) findViewById(R.id.titleView);
        TextView message = (TextView) findViewById(R.id.messageView);

        TextView label_mild = (TextView) findViewById(R.id.mildTitle);
        TextView score_mild = (TextView) findViewById(R.id.mildValue);
        TextView label_modarate = (TextView) findViewById(R.id.moderateTitle);
        TextView score_moderate = (TextView) findViewById(R.id.moderateValue);
        TextView label_severe = (TextView) findViewById(R.id.severeTitle);
        TextView score_severe = (TextView) findViewById(R.id.severeValue);

        // The heading is bold, the body and labels are regular, and the point values are
        // semi-bold.
        title.setTypeface(fontSansBold);
        message.setTypeface(fontSans);
        label_mild.setTypeface(fontSans);
        label_modarate.setTypeface(fontSans);
        label_severe.setTypeface(fontSans);
        score_mild.setTypeface(fontSansSemiBold);
        score_moderate.setTypeface(fontSansSemiBold);
        score_severe.setTypeface(fontSansSemiBold);

        // Pink is checked before black, so pink wins if both booleans are true. If neither is set,
        // the white arrow is used untinted.
        if (getResources().getBoolean(R.bool.usePinkIconsOnToolbar)) {
            getSupportActionBar()
                    .setHomeAsUpIndicator(CommonUtils.getTintedDrawable(this,
                            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp),
                            ContextCompat.getColor(this, R.color.pink_color)));
        }
        else if (getResources().getBoolean(R.bool.useBlackIconsOnToolbar)) {
            getSupportActionBar()
                    .setHomeAsUpIndicator(CommonUtils.getTintedDrawable(this,
                            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp),
                            ContextCompat.getColor(this, R.color.app_black)));
        }
        else {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        if (getIntent() != null) {
            MapEventType eventType = (MapEventType) getIntent().getSerializableExtra(ARG_EVENT_TYPE);
            // Default deductions are 2, 3 and 4 points for mild, moderate and severe. These fit
            // the braking, acceleration and cornering cases, which only change the labels.
            score_mild.setText(getString(R.string.drive_points_deducted, 2));
            score_moderate.setText(getString(R.string.drive_points_deducted, 3));
            score_severe.setText(getString(R.string.drive_points_deducted, 4));

            // Starts empty so that any type without a case of its own leaves the title blank.
            String titleText = "";
            switch (eventType) {
                case HARD_BRAKE: {
                    label_mild.setText(R.string.mild_braking);
                    label_modarate.setText(R.string.moderate_braking);
                    label_severe.setText(R.string.severe_braking);

                    eventIcon.setImageResource(R.drawable.ic_braking_event_large_red);
                    titleText = getString(R.string.braking_incident);
                    message.setText(R.string.event_body_braking);
                    break;
                }
                case HARD_ACCEL:
                    label_mild.setText(R.string.mild_acceleration);
                    label_modarate.setText(R.string.moderate_accelaration);
                    label_severe.setText(R.string.severe_accelaration);

                    titleText = getString(R.string.acceleration_incident);
                    message.setText(R.string.event_body_acc);
                    eventIcon.setImageResource(R.drawable.ic_acceleration_event_big_red);
                    break;
                case HARD_TURN:
                    label_mild.setText(R.string.mild_cornering);
                    label_modarate.setText(R.string.moderate_cornering);
                    label_severe.setText(R.string.severe_cornering);

                    eventIcon.setImageResource(R.drawable.ic_cornering_event_large_red);
                    titleText = getString(R.string.concering_incident);
                    message.setText(R.string.event_body_corn);
                    break;

                // Phone use has no severity levels. The whole points layout is hidden instead of
                // relabelled, and its labels and values are not changed.
                case PHONE_MOVED: {
                    eventIcon.setImageResource(R.drawable.ic_phone_usage_event_large_red);
                    titleText = getString(R.string.cellphone_use);
                    message.setText(R.string.phone_use_body);
                    View points = findViewById(R.id.event_points_layout);
                    points.setVisibility(View.GONE);
                    break;
                }
                // Speeding overwrites the default deductions with 1, 2 and 4 points. Mild
                // therefore drops from 2 to 1 and moderate from 3 to 2, while severe stays at 4.
                case SPEEDING: {
                    eventIcon.setImageResource(R.drawable.ic_speeding_event_large_red);
                    titleText = getString(R.string.speeding_incdent);
                    message.setText(R.string.speeding_body);

                    label_mild.setText(R.string.mid_event_title);
                    label_modarate.setText(R.string.moderate_event_title);
                    label_severe.setText(R.string.severe_title);

                    score_mild.setText(getString(R.string.drive_points_deducted, 1));
                    score_moderate.setText(getString(R.string.drive_points_deducted, 2));
                    score_severe.setText(getString(R.string.drive_points_deducted, 4));

                    break;
                }
                // Any other type gets the acceleration icon and an empty title. The message and
                // the default labels and values are left untouched.
                default:
                    titleText = "";
                    eventIcon.setImageResource(R.drawable.ic_acceleration_event_big_red);
            }
            // The same text is written to the toolbar, the heading view and the activity title, so
            // all three stay in step. This runs only inside the intent branch, after the switch
            // has chosen the text.
            toolbar.setTitle(titleText);
            title.setText(titleText);
            setTitle(titleText);
        }
    }

    @Override
    public void onResume() {
        // Only defers to the superclass. The screen is filled once in onCreate and is not
        // refreshed on resume.
        super.onResume();
    }
}
