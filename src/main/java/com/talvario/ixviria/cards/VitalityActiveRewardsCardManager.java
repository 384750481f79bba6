/*
 * Shows one unclaimed reward from the local database, with its description, a formatted expiry
 * date and a button that leads to reward selection. createView binds the views and calls
 * loadRewards right away. loadRewards hides the card body for non-primary drivers or when a
 * resource flag is set. Otherwise it reads all rewards on an io thread and hands them to
 * updateRewards on the main thread. updateRewards keeps entries with status code 5, picks one via
 * ExpiryDateComparator and fills the views, or shows the empty text.
 */
package com.talvario.ixviria.cards;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.response.Current;
import com.talvario.ixviria.dao.RewardDao;
import com.talvario.ixviria.util.CommonUtils;

import app.listeners.cards.ExpiryDateComparator;
import app.listeners.cards.VitalityRewardClickListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VitalityActiveRewardsCardManager extends DashboardCardManager {
    private TextView chooseReward;
    private TextView rewardTitle;
    private TextView expireDate;
    private View layout, mainLayout;
    private ProgressBar progressBar;
    private RewardDao rewardDao;
    private SPService spService;

    //Date Formats
    public SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Expiry dates arrive as yyyy-MM-dd and are shown as day, full month name and year, both in
     * the default locale.
     */
    public SimpleDateFormat dateFormatTo = new SimpleDateFormat("dd MMMM yyyy");

    public VitalityActiveRewardsCardManager() {
        super(R.layout.vitality_active_rewards_card);
    }

    /**
     * Sorts the list in place with ExpiryDateComparator and returns whichever element it puts
     * first; the list must not be empty, which updateRewards checks.
     */
    private Current findLast(List<Current> currents) {
        ExpiryDateComparator comparator = ExpiryDateComparator.instance;
        Collections.sort(currents, comparator);
        return currents.get(0);
    }

    /**
     * Formats a yyyy-MM-dd date into the expiry message, then colours and bolds the trailing date.
     * The span covers the last date.length() characters, so the formatted date is expected to end
     * the message. For example, a 25-character message with a 13-character date styles characters
     * 12 to 25. On a parse failure the stack trace is printed and the expiry text keeps its
     * previous value.
     */
    private void getExpireDateText(String date) {
        try {
            Date expiryDate = dateFormatFrom.parse(date);
            date = dateFormatTo.format(expiryDate);
            String expiresMessage = mActivity.getResources().getString(R.string.rewards_reward_expires, dateFormatTo.format(expiryDate));
            // Span positions are measured on the text after this replacement.
            expiresMessage = CommonUtils.replaceArabicDigits(expiresMessage);
            SpannableString expiresString = new SpannableString(expiresMessage);
            int start = expiresMessage.length() - date.length();
            int end = expiresMessage.length();
            expiresString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.main_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            expiresString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            expireDate.setText(expiresString);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null for a null list; otherwise a new list, possibly empty, of the entries whose
     * statusCd is 5.
     */
    private List<Current> getUnclaimedCurrents(List<Current> currents) {

        if(currents == null) {
            return null;
        }

        List<Current> unClaims = new ArrayList<>();
        for (Current current : currents) {
            if (current.statusCd == 5) {
                unClaims.add(current);
            }
        }
        return unClaims;
    }

    /**
     * Empty state: the button is hidden and the title and expiry lines show generic text.
     */
    private void setEmpty() {
        chooseReward.setVisibility(View.GONE);
        rewardTitle.setText(mActivity.getResources().getString(R.string.driving_well_is_rewarded));
        expireDate.setText(mActivity.getString(R.string.empty_rewards_card_message));
    }

    private void setNonPrimary() {
        mainLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void setTextStyle() {
        TextView activeRewards = mCardView.findViewById(R.id.activeRewards);
        activeRewards.setTypeface(activeRewards.getTypeface(), Typeface.BOLD);
        rewardTitle = mCardView.findViewById(R.id.rewardTitle);
        rewardTitle.setTypeface(rewardTitle.getTypeface(), Typeface.BOLD);
    }

    /**
     * Runs on the main thread for each list the DAO emits. It hides the spinner, shows the content
     * and fills it from the chosen unclaimed entry, or falls back to setEmpty.
     */
    private void updateRewards(List<Current> database) {
        progressBar.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);

        List<Current> unclaims = getUnclaimedCurrents(database);
        if (unclaims != null && unclaims.size() > 0) {
            Current last = findLast(unclaims);
            rewardTitle.setText(last.goalDescription);
            getExpireDateText(last.expiryDate);
            chooseReward.setVisibility(View.VISIBLE);

            // The listener gets the chosen entry, so a click acts on the same reward the card
            // shows.
            chooseReward.setOnClickListener(new VitalityRewardClickListener(
                    VitalityActiveRewardsCardManager.this, last));

        } else {
            setEmpty();
        }
    }

    @Override
    public View createView() {
        super.createView();

        chooseReward = mCardView.findViewById(R.id.chooseReward);
        if (mActivity.getResources().getBoolean(R.bool.newRewardsFragment)) {
            chooseReward.setText(mActivity.getResources().getString(R.string.shop_for_a_reward));
        } else {
            chooseReward.setText(mActivity.getResources().getString(R.string.choose_reward));
        }
        expireDate = mCardView.findViewById(R.id.expireDate);
        progressBar = mCardView.findViewById(R.id.active_rewards_progress);
        layout = mCardView.findViewById(R.id.activeRewardsLayout);
        mainLayout = mCardView.findViewById(R.id.activeRewardsMainLayout);
        setTextStyle();
        // Called after every view is bound, since both paths it takes write to them.
        loadRewards();

        return mCardView;
    }

    public void loadRewards() {

        if(spService == null) {
            spService = SPService.getSPService(mActivity);
        }

        String roleType = spService.getDriverType();
        // A non-empty role other than the two listed primary roles counts as non-primary; an empty
        // or null role does not.
        boolean nonPrimary = !TextUtils.isEmpty(roleType)
                && !roleType.equals("PRIMARY_DRIVER")
                && !roleType.equals("PLANHOLDER_AND_PRIMARY_DRIVER")
                && !TextUtils.isEmpty("FLEET_DRIVER");

        if (nonPrimary || mActivity.getResources().getBoolean(R.bool.hideLatestRewardCard)) {
            setNonPrimary();
            return;
        }

        rewardDao = mActivity.getAppDatabase().rewardDao();
        // The query runs on the io scheduler and updateRewards runs on the main thread, where the
        // views may be touched.
        rewardDao.getAll().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(rewards -> updateRewards(rewards));
    }
}
