/*
 * Builds the badge rows of a BaseAdapter-backed list. Each row first completes its badge with
 * marketing data, then shows the title and the progress. Progress appears as a ProgressBar or as a
 * RatingBarAdapter image, chosen once from a resource flag. An achieved badge's picture is loaded
 * with Glide. Tapping a row opens a BadgeDialog built from the same completed badge and posts that
 * dialog on the event bus.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.MarketingMaterialsManager;
import com.talvario.ixviria.app.TabActivity;
import com.talvario.ixviria.widgets.BadgeDialog;
import com.talvario.sdk.Model;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Badge;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.List;

public class BadgeAdapter extends BaseAdapter {
    public static String TAG = BadgeAdapter.class.getSimpleName();

    public final Context context;
    public final List<Badge> badges;
    public final TabActivity mActivity;
    /**
     * Created only when progress is not shown as a bar; otherwise it stays null, and getView
     * touches it only in the non-bar branch.
     */
    public RatingBarAdapter mRatingAdapter;
    public final boolean mDisplayBadgeProgressAsBar;
    public final Model mModel;

    public BadgeAdapter(Context context, List<Badge> badges, TabActivity activity, Model model) {
        this.badges = badges;
        this.context = context;
        mActivity = activity;
        mModel = model;

        mDisplayBadgeProgressAsBar = context.getResources().getBoolean(R.bool.displayBadgeProgressAsBar);
        if (!mDisplayBadgeProgressAsBar) {
            mRatingAdapter = new RatingBarAdapter(context, R.drawable.pin_above_rating_no_data);
        }
    }

    public static class ViewHolder {
        public ImageView badgeImage;
        public TextView badgeTitle;
        public ImageView badgeProgressImage;
        public ProgressBar badgeProgressBar;
    }

    @Override
    public int getCount() {
        return badges.size();
    }

    /**
     * Rows are addressed by position only: getItem always returns null and getItemId always
     * returns 0.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new view gets a ViewHolder stored as its tag; a recycled view reuses that holder
        // instead of searching its children again.
        if (convertView == null) {
            View view;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.badge_item, null);
            viewHolder = new ViewHolder();
            viewHolder.badgeImage = (ImageView) view
                    .findViewById(R.id.badge_image);
            viewHolder.badgeTitle = (TextView) view
                    .findViewById(R.id.badge_title);
            viewHolder.badgeProgressImage = (ImageView) view
                    .findViewById(R.id.badge_progressbar_image);
            viewHolder.badgeProgressBar = (ProgressBar) view
                    .findViewById(R.id.badge_progressbar_bar);

            view.setTag(viewHolder);
            convertView = view;
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Badge b = badges.get(position);

        // When fill returns null, the row keeps the badge from the list. shownBadge fixes
        // whichever badge was chosen so the click listener can use it.
        Badge fullBadge = MarketingMaterialsManager.get(mActivity).fill(b);
        if (fullBadge != null) {
            b = fullBadge;
        }
        final Badge shownBadge = b;

        // A null title shows a placeholder string instead.
        if (b.title == null)
            viewHolder.badgeTitle.setText(R.string.badge_title_not_available);
        else
            viewHolder.badgeTitle.setText(b.title);

        // In bar mode the badge progress is the primary value and the secondary value is fixed at
        // 100. Only one of the bar and the image is ever visible in a row.
        if (mDisplayBadgeProgressAsBar){
            viewHolder.badgeProgressBar.setProgress(b.progress);
            viewHolder.badgeProgressBar.setSecondaryProgress(100);
            viewHolder.badgeProgressBar.setVisibility(View.VISIBLE);
            viewHolder.badgeProgressImage.setVisibility(View.GONE);
        } else {
            mRatingAdapter.setProgress(b.progress, viewHolder.badgeProgressImage);
            viewHolder.badgeProgressImage.setVisibility(View.VISIBLE);
            viewHolder.badgeProgressBar.setVisibility(View.GONE);
        }


        // For an achieved badge with a null achievedUrl, the Glide request is still made, and the
        // placeholder is then set directly.
        if (b.isAchieved()) {
            Context appContext = mActivity.getApplicationContext();
            RequestBuilder imageRequest = (RequestBuilder) Glide.with(appContext).load(b.achievedUrl).fitCenter();

            imageRequest.into(viewHolder.badgeImage);

            if (b.achievedUrl == null)
                viewHolder.badgeImage.setImageResource(R.drawable.achievement_no_data);
        }
        else {
            // Any Glide request left from a recycled row is cleared first, so a late image load
            // cannot replace the placeholder on an unachieved badge.
            Glide.with(mActivity.getApplicationContext()).clear(viewHolder.badgeImage);
            viewHolder.badgeImage.setImageResource(R.drawable.achievement_no_data);
        }


        // A fresh listener is attached on each bind so a recycled row opens the badge it currently
        // shows.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fm = mActivity.getSupportFragmentManager();
                // The dialog reads the same filled badge that the row shows.
                String title = shownBadge.title;
                String text = shownBadge.text;
                String url = shownBadge.achievedUrl;
                String summary = shownBadge.summary;
                boolean acieved = shownBadge.isAchieved();
                Context appContext = mActivity.getApplicationContext();
                // The activity is cast to DwApp to read the share flag, so the TabActivity passed
                // in must also be a DwApp.
                DialogFragment badgeDialog = BadgeDialog.newInstance(title, text, url, summary, acieved, appContext, mModel, ((DwApp)mActivity).isShareEnabled());
                badgeDialog.show(fm, TAG);
                // The dialog is posted on the bus after show() so subscribers can reach the open
                // dialog.
                BusProvider.getInstance().post(badgeDialog);
            }

        });

        return convertView;
    }


}
