/*
 * Runs the achievements card on the dashboard: it inflates the card, fills four badge slots from
 * badge responses posted on the event bus, and shows a no-content view when no badge has progress.
 * onDashboardResumed lets the base class register the card on the bus, then asks the score manager
 * to load and pull badges. The response handler therefore only receives events while the card is
 * registered.
 */
package com.talvario.ixviria.cards;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.BadgesResponse;

import app.listeners.cards.AchievementsTileClickListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

public class AchievementsCardManager extends DashboardCardManager {

    public static String TAG = "AchievementsCardManager";

    public AchievementsCardManager() {
        super(R.layout.achievements_layout);
    }

    @Override
    public View createView() {
        // The base call inflates mCardView, which must exist before the click listener and title
        // lookup below.
        super.createView();
        mCardView.setOnClickListener(new AchievementsTileClickListener(this));
        TextView title = (TextView) mCardView.findViewById(R.id.leaderboard_title);
        // Keeps the title's current typeface and only adds bold.
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        return mCardView;
    }

    @Subscribe
    public void onBadgeResponse(BadgesResponse response) {
        // Only a response that is neither successful nor cached is dropped; a failed but cached
        // one still updates the card.
        if (!response.isSuccess && !response.isCached()) {
            return;
        }
        ImageView badge1 = (ImageView)mCardView.findViewById(R.id.badge1);
        ImageView badge2 = (ImageView)mCardView.findViewById(R.id.badge2);
        ImageView badge3 = (ImageView)mCardView.findViewById(R.id.badge3);
        ImageView badge4 = (ImageView)mCardView.findViewById(R.id.badge4);

        // create a sorted list
        ArrayList<Badge> badges = new ArrayList<Badge>(response.badges.size());
        for(Badge b : response.badges) {
            Badge tmp = new Badge(b);
            badges.add(tmp);
        }

        // Sorting and reversing a separate list leaves response.badges in its order and puts the
        // badges in descending natural order, so the top four fill the slots.
        Collections.sort(badges);

        Collections.reverse(badges);

        mActivity.fillBadge(0, badges, badge1);
        mActivity.fillBadge(1, badges, badge2);
        mActivity.fillBadge(2, badges, badge3);
        mActivity.fillBadge(3, badges, badge4);

        boolean hasAtLeastOneBadge = false;
        if (badges.size() > 0) {
            for (Badge b: badges) {
                // Any progress above zero counts; an empty list or all-zero progress leaves the
                // flag false and shows the no-content view.
                if (b.progress > 0) {
                    hasAtLeastOneBadge = true;
                    break;
                }
            }
        }

        // This view is looked up on the activity, not on mCardView.
        mActivity.findViewById(R.id.badgesNoContent).setVisibility(hasAtLeastOneBadge ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        // Runs after super has set mDelay from the dashboard and registered on the bus, so the
        // pull uses the current delay and its response can be received.
        mModel.getScoreManager().loadBadges();
        mModel.getScoreManager().pullBadges(mDelay, null);
    }
}
