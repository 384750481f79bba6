/*
 * Shows rewards in a RecyclerView as one flat list of headers, unclaimed rewards, active rewards
 * and an empty placeholder, with each row's kind taken straight from the item's statusCd.
 * onCreateViewHolder picks a layout and holder by that code, and onBindViewHolder fills it from
 * the same Current item. Taps go out through ActiveRewardListener: unclaimed rows ask to open the
 * choose-reward screen by reward number, and active rows ask to open their redemption URL.
 * setRewards swaps the whole list and redraws everything; until it is called the list is empty.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.response.Current;
import com.talvario.ixviria.api.response.VoucherDetails;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RewardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Expiry dates arrive as yyyy-MM-dd and are shown as day, full month name and year, with month
     * names in the default locale.
     */
    private SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
    private List<Current> rewards = null;
    private ActiveRewardListener activeRewardListener;
    /**
     * Header titles come from the application's localized context, fetched once when the adapter
     * is made, not from the parent view's context.
     */
    public Context context;

    /**
     * These codes are compared with Current.statusCd, so they must match the values in the rewards
     * data. Any other code makes onCreateViewHolder throw.
     */
    public static final int ACTIVE_REWARDS_HEADER = 0;
    public static final int UNCLAIMED_REWARDS_HEADER = 1;
    public static final int UNCLAIMED_REWARDS_ITEM = 5;
    public static final int ACTIVE_REWARDS_ITEM = 7;
    public static final int ACTIVE_REWARDS_EMPTY = 9;

    public interface ActiveRewardListener {
        void openActiveRewardsURL(String redemptionUrl);

        void openChooseRewardFragment(int rewardNo);

        void showErrorDialog();
    }

    public RewardsAdapter() {
        context = DwApplication.getApplication().getLocalizedContext();
    }

    /**
     * Returns "" for null or unparseable input instead of throwing, so rows always get text. parse
     * reads from the start of the string and may ignore trailing text, so a value with a time
     * after the date still yields the date. The formatted result passes through
     * CommonUtils.replaceArabicDigits before display.
     */
    private String getExpireDateText(String expireDate) {
        if (expireDate == null) {
            return "";
        }

        try {
            Date date = dateFormatFrom.parse(expireDate);
            return CommonUtils.replaceArabicDigits(dateFormat.format(date));

        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's status code itself, which is why the type constants above
        // use the same numbers.
        return rewards.get(position).statusCd;
    }

    @Override
    public int getItemCount() {
        if (rewards != null) {
            return rewards.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Current item = rewards.get(position);
        // ACTIVE_REWARDS_EMPTY has no case here, so its placeholder row is shown just as it was
        // inflated.
        switch (holder.getItemViewType()) {
            // Both header types share one holder and layout; only the text chosen here tells them
            // apart.
            case ACTIVE_REWARDS_HEADER: {
                RewardsHeaderViewHolder headerViewHolder = (RewardsHeaderViewHolder) holder;
                headerViewHolder.headerTextView
                        .setText(context.getString(R.string.rewards_adapter_active_header));
                break;
            }
            case UNCLAIMED_REWARDS_HEADER: {
                RewardsHeaderViewHolder headerViewHolder = (RewardsHeaderViewHolder) holder;
                headerViewHolder.headerTextView
                        .setText(context.getString(R.string.rewards_adapter_unclaimed_header));
                break;
            }
            case UNCLAIMED_REWARDS_ITEM: {
                UnclaimedRewardsViewHolder unclaimedRewards = (UnclaimedRewardsViewHolder) holder;
                unclaimedRewards.goalDescriptionTextView.setText(item.goalDescription);
                unclaimedRewards.expiryDateTextView.setText(getExpireDateText(item.expiryDate));
                // The lambda captures this item's rewardNo and reads the listener only when
                // tapped, so the listener must be set by then.
                unclaimedRewards.unclaimedLayout.setOnClickListener(view -> activeRewardListener.openChooseRewardFragment(item.rewardNo));
                break;
            }
            case ACTIVE_REWARDS_ITEM: {
                final VoucherDetails voucherDetails = item.voucherDetails;
                ActiveRewardsViewHolder activeRewards = (ActiveRewardsViewHolder) holder;
                activeRewards.expireDateTextView.setText(getExpireDateText(item.expiryDate));
                activeRewards.serialNoTextView.setText(voucherDetails.serialNo);

                // The label is shown and hidden together with the serial number below.
                // TextUtils.isEmpty treats null and "" alike, so a voucher without a code shows
                // neither.
                activeRewards.groupDescriptionTextView.setText(R.string.voucher_code);

                if (TextUtils.isEmpty(voucherDetails.serialNo)) {
                    activeRewards.serialNoTextView.setVisibility(View.GONE);
                    activeRewards.groupDescriptionTextView.setVisibility(View.GONE);
                } else {
                    activeRewards.serialNoTextView.setVisibility(View.VISIBLE);
                    activeRewards.groupDescriptionTextView.setVisibility(View.VISIBLE);
                }

                activeRewards.rewardDescriptionTextView.setText(item.rewardDescription);
                // The value description is HTML, and LinkMovementMethod makes the links inside it
                // tappable in place.
                activeRewards.valueDescriptionTextView.setText(Html.fromHtml(voucherDetails.valueDescription));
                activeRewards.valueDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
                //load image
                ((RequestBuilder) Glide.with(activeRewards.rewardsImageView.getContext())
                        .load(voucherDetails.imageUrl)
                        .fitCenter())
                        .into(activeRewards.rewardsImageView);

                // The tap handler is attached only if a listener is set at bind time. A tap does
                // nothing when the voucher has no redemption URL.
                if (activeRewardListener != null) {
                    activeRewards.activeRewardLayout.setOnClickListener(view -> {
                        if (!TextUtils.isEmpty(voucherDetails.redemptionUrl)) {
                            activeRewardListener.openActiveRewardsURL(voucherDetails.redemptionUrl);
                        }
                    });
                }

                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            // Both header codes fall through to the same header layout.
            case ACTIVE_REWARDS_HEADER:
            case UNCLAIMED_REWARDS_HEADER: {
                View view = inflater.inflate(R.layout.item_header_reward, parent, false);
                return new RewardsHeaderViewHolder(view);
            }
            case UNCLAIMED_REWARDS_ITEM: {
                View view = inflater.inflate(R.layout.item_unclaimed_rewards, parent, false);
                return new UnclaimedRewardsViewHolder(view);
            }
            case ACTIVE_REWARDS_ITEM: {
                View view = inflater.inflate(R.layout.item_active_rewards, parent, false);
                return new ActiveRewardsViewHolder(view);
            }
            case ACTIVE_REWARDS_EMPTY: {
                View view = inflater.inflate(R.layout.empty_rewards, parent, false);
                return new ActiveRewardsEmptyViewHolder(view);
            }
            // An unknown status code stops here with IllegalArgumentException rather than
            // producing a holder of the wrong kind.
            default:
                throw new IllegalArgumentException();
        }
    }

    public void setActiveRewardListener(ActiveRewardListener activeRewardListener) {
        this.activeRewardListener = activeRewardListener;
    }

    public void setRewards(List<Current> rewards) {
        this.rewards = rewards;
        // This is a full refresh, since the new list may differ in size and order.
        notifyDataSetChanged();
    }

    public static class RewardsHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerTextView;

        public RewardsHeaderViewHolder(View itemView) {
            super(itemView);
            headerTextView = itemView.findViewById(R.id.headerTextView);
        }
    }

    /**
     * Unlike the other holders, this one is an inner class, so each instance keeps a reference to
     * its adapter.
     */
    public class UnclaimedRewardsViewHolder extends RecyclerView.ViewHolder {
        private TextView goalDescriptionTextView;
        private TextView expiryDateTextView;
        private LinearLayout unclaimedLayout;

        public UnclaimedRewardsViewHolder(View itemView) {
            super(itemView);
            unclaimedLayout = itemView.findViewById(R.id.unclaimedLayout);
            goalDescriptionTextView = itemView.findViewById(R.id.goalDescriptionTextView);
            expiryDateTextView = itemView.findViewById(R.id.expiryDate);
        }
    }

    public static class ActiveRewardsEmptyViewHolder extends RecyclerView.ViewHolder {
        public ActiveRewardsEmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ActiveRewardsViewHolder extends RecyclerView.ViewHolder {
        private ImageView rewardsImageView;
        private TextView rewardDescriptionTextView;
        private TextView valueDescriptionTextView;
        private TextView groupDescriptionTextView;
        private TextView serialNoTextView;
        private TextView expireDateTextView;
        private LinearLayout activeRewardLayout;

        public ActiveRewardsViewHolder(View itemView) {
            super(itemView);
            rewardsImageView = itemView.findViewById(R.id.rewardsImageView);
            rewardDescriptionTextView = itemView.findViewById(R.id.rewardDescriptionTextView);
            valueDescriptionTextView = itemView.findViewById(R.id.valueDescriptionTextView);
            groupDescriptionTextView = itemView.findViewById(R.id.groupDescriptionTextView);
            serialNoTextView = itemView.findViewById(R.id.serialNoTextView);
            expireDateTextView = itemView.findViewById(R.id.expireDateTextView);
            activeRewardLayout = itemView.findViewById(R.id.activeRewardLayout);
        }
    }
}
