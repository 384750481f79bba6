/*
 * Shows the signed-in user's profile (name, photo, group and account id) above a grid of badges.
 * onCreate sets the layout, title and analytics fields, and onActivityCreated binds the views
 * through configureUI. onResume registers BaseSubscriber on the event bus, asks the account
 * manager to load the profile and, when badges are enabled, pulls badges with a
 * BadgesNetworkCallback. Profile events reach processProfileChanges through the subscriber, and
 * badge responses reach onBadgesChanged through the callback. The subscriber is unregistered in
 * onPause, so bus events are handled only between onResume and onPause.
 */
package com.talvario.ixviria.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvario.ixviria.R;
import app.listeners.BadgesCallback;
import com.talvario.ixviria.adapters.BadgeAdapter;
import com.talvario.ixviria.types.DarkModeTreatments;
import com.talvario.ixviria.util.AppAnalyticsScreenCustom;
import com.talvario.ixviria.widgets.BadgeDialog;
import com.talvario.ixviria.widgets.HeaderGridView;
import com.talvario.ixviria.widgets.RoundedImageView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.BadgesResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.QueuedNetworkCallback;

import com.bumptech.glide.Glide;
import com.squareup.otto.Subscribe;

public class ProfileFragment extends DwFragment {

    public static final String TAG = "ProfileFragment";
    public View mHeader;
    public View mBadgesLayout;
    public HeaderGridView mBadgesGrid;
    public RoundedImageView mProfilePic;
    public TextView mProfileUsername;
    public TextView mProfileDescription;
    /**
     * The same instance is registered in onResume and unregistered in onPause; the bus matches
     * unregister to register by this object.
     */
    public BaseSubscriber mBaseSubscriber = new BaseSubscriber();
    /**
     * Read once in onCreate from a boolean resource; processProfileChanges uses it to show or hide
     * the picture.
     */
    public boolean mIsPhotoEnabled;
    /**
     * Kept across responses so that a cached response arriving after a fresh one reuses the fresh
     * adapter instead of rebuilding from the cache.
     */
    public BadgeAdapter mAdapter;

    public static ProfileFragment newInstance() {
        ProfileFragment f = new ProfileFragment();
        return f;
    }

    @SuppressWarnings("unused")
    public class BaseSubscriber {
        @Subscribe
        public void onBadgeClicked(BadgeDialog badgeDialog) {
            // The logged action is the badge-click label with the dialog title appended directly,
            // with no separator.
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_action_achievements_badgeclick) + badgeDialog.getTitle());
        }

        @Subscribe
        public void onProfileChanged(Profile profile) {
            // The short user id is stored for every Profile event, even a failed one; only the
            // view update in processProfileChanges checks success or cache.
            spService.setShortUserId(profile.shortUserId);
            processProfileChanges(profile);
        }
    }

    public void configureUI() {
        // Needs mFragmentView to exist, which is why configureUI runs from onActivityCreated.
        // Tapping the header opens the edit screen by fragment name.
        mHeader = mFragmentView.findViewById(R.id.profile_header);
        mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("EditProfileFragment");
            }
        });
        mBadgesLayout = mFragmentView.findViewById(R.id.profile_badges_layout);
        mBadgesGrid = (HeaderGridView) mFragmentView.findViewById(R.id.profile_badges_content);
        mProfilePic = (RoundedImageView) mFragmentView.findViewById(R.id.profile_pic);

        mProfileUsername = (TextView) mFragmentView.findViewById(R.id.profile_username);
        mProfileUsername.setTypeface(mProfileUsername.getTypeface(), Typeface.BOLD);

        mProfileDescription = (TextView) mFragmentView.findViewById(R.id.profile_description);

        // Hide Badges in SEMI_LIVE mode and when badges are disabled
        if(mActivity.getCurrentDarkMode() == DarkModeTreatments.Mode.SEMILIVE
                || !mActivity.getResources().getBoolean(R.bool.enableBadges)){
            CLog.v(TAG, "Hiding achievements in semi-live mode");
            // INVISIBLE keeps the badge area's space in the layout, unlike GONE.
            mBadgesLayout.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        configureUI();
    }

    public void onBadgesChanged(BadgesResponse response) {

        CLog.v(TAG, "onBadgesChanged success=" + response.isSuccess
                + " cached="
                + response.isCached());

        // Responses can arrive after the fragment is detached; returning here keeps the dialog and
        // adapter code away from a detached fragment.
        if (!isAdded()) {
            return;
        }

        // Four cases: a fresh success builds a new adapter; a cached response builds one only if
        // mAdapter is null; a failure with no cache shows the network error dialog and leaves the
        // grid as it was.
        if (!response.isSuccess && !response.isCached()) {
            mActivity.showDialog(R.string.network_error_title, R.string.network_error_body,
                    true);
        } else {
            // A cached response builds the adapter only when none exists yet. A fresh network
            // response always replaces it.
            if (mAdapter == null || !response.isCached()) {
                mAdapter = new BadgeAdapter(mActivity, response.badges, mActivity, mModel);
            }

            // Set even when the adapter was reused, so the grid is attached to mAdapter after
            // every shown response.
            mBadgesGrid.setAdapter(mAdapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_profile;
        mTitleResId = R.string.menu_profile;

        mAnalyticsTitle = getString(R.string.analytics_profile);
        mIsPhotoEnabled = getResources().getBoolean(R.bool.isProfilePictureEnabled);
        mScreen = AppAnalyticsScreenCustom.PROFILE;
    }

    @Override
    public void onPause() {

        BusProvider.getInstance().unregister(mBaseSubscriber);

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Registered before the load calls below, so a Profile event posted in answer to
        // loadProfile can reach BaseSubscriber.
        BusProvider.getInstance().register(mBaseSubscriber);

        mModel.getAccountManager().loadProfile();

        if (getResources().getBoolean(R.bool.enableBadges)) {
            mModel.getScoreManager().pullBadges(Delay.OK, new BadgesNetworkCallback());
        }
    }

    /**
     * Pulls badges from the network and shows the cached ones while the pull waits or is skipped.
     */
    public class BadgesNetworkCallback implements QueuedNetworkCallback<BadgesResponse> {

        public ProfileFragment getFragment() {
            return ProfileFragment.this;
        }

        /**
         * While true, loadFromCache does nothing and post ignores a failed uncached response, so
         * badges already shown are not replaced by an error.
         */
        public boolean loadedFromCache = false;

        private void loadFromCache() {
            if (!loadedFromCache) {
                // Cached badges are loaded while the network pull waits in the queue or after it
                // is skipped, so the grid fills before any network answer.
                mModel.getScoreManager().loadBadges(new BadgesCallback(this));
            }
        }

        @Override
        public void enqueued() {
            loadFromCache();
        }

        @Override
        public void skipped() {
            loadFromCache();
        }

        @Override
        public void post(BadgesResponse response) {
            // A failed network response does not replace badges already shown from the cache
            if (response.isSuccess || response.isCached()) {
                onBadgesChanged(response);
            } else if (!loadedFromCache) {
                onBadgesChanged(response);
            }
        }

        @Override
        public void deauthorized(BadgesResponse response) {
            // no op
        }
    }

    public void processProfileChanges(Profile profile) {
        CLog.d(TAG, "onProfileChanged: "+profile);
        // Only a successful or cached profile changes the views; a failed one leaves the previous
        // contents.
        if (profile.isSuccess || profile.isCached()) {
            CLog.d(TAG, "username: " + profile.username);

            // The username wins over the first name; if both are null the label keeps its old
            // text.
            if (profile.username != null) {
                mProfileUsername.setText(profile.username);
            } else if (profile.firstName != null) {
                mProfileUsername.setText(profile.firstName);
            }

            if (mIsPhotoEnabled) {
                // Glide shows the placeholder while the photo loads. With no photoUrl nothing is
                // loaded, but the view is still made visible when photos are enabled.
                if (profile.photoUrl != null) {
                    Glide.with(mActivity)
                            .load(profile.photoUrl)
                            .placeholder(R.drawable.photo_default)
                            .into(mProfilePic);
                }
                mProfilePic.setVisibility(View.VISIBLE);
            } else {
                mProfilePic.setVisibility(View.INVISIBLE);
            }

            setProfileDescription(profile);
        }
    }

    public void setProfileDescription(Profile profile) {
        // Each present value becomes one newline-terminated line: group id first, then the account
        // id formatted through the string resource. With neither present, the description is set
        // to empty text, which clears earlier contents.
        StringBuilder sb = new StringBuilder();
        if (profile.groupId != null) {
            sb.append(profile.groupId);
            sb.append("\n");
        }
        if (profile.customerKey != null) {
            sb.append(String.format(getString(R.string.profile_account_id_display), profile.customerKey));
            sb.append("\n");
        }

        mProfileDescription.setText(sb.toString());
    }
}
