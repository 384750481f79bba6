/*
 * Holds the widgets of one family drive row as public fields so they can be found once and reused.
 * Nothing here fills or reads them. This covers location and start time, a selection checkbox, map
 * images with left and right navigation, a label, rating bars, battery and status views, and the
 * vehicle name.
 */
package com.talvario.ixviria.adapters;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class FamilyDriveHolder {
        public TextView location;
        public TextView startTime;

        public CheckBox checkBox;
        public LinearLayout checkBoxContainer;

        public ViewGroup container;
        public ViewGroup mapContainer;
        public ImageView map;
        public ImageView mapNavigationLeft;
        public ImageView mapNavigationRight;

        public ImageView labelImage;
        public TextView labelText;

        /**
         * Three separate rating bars are kept, alongside a view for an unscored drive; which of
         * them is shown is decided by whatever code fills the holder.
         */
        public ImageView notScoredView;
        public RatingBar ratingBarLow;
        public RatingBar ratingBarMedium;
        public RatingBar ratingBar;

        public TextView distanceForDuration;
        public ImageView lowBattery;
        public ViewGroup tripStatusView;

        public TextView vehicleName;
        public TextView status;

    }
