package app.dashboard.cards;

import android.view.View;
import android.widget.TextView;

import com.common.resources.util.MessageBuilder;
import com.talvario.ixviria.R;
import com.talvario.ixviria.api.LanteTraApi;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.model.Reward;
import com.talvario.ixviria.cards.DashboardCardManager;
import com.talvario.sdk.CLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;

/**
 * Dashboard card with the rewards wallet: the current balance and, when part of it expires, how
 * much and when. A tap opens the rewards tab. It loads on every resume; like the active-rewards
 * card it is hidden for drivers other than primary drivers, or when hideLatestRewardCard is set.
 */
public class LatestRewardCard extends DashboardCardManager {
    public static final String TAG = "LatestRewardCard";

    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    public Disposable request;

    public LatestRewardCard() {
        super(R.layout.card_taw_latest_reward);
    }

    @Override
    public View createView() {
        View view = super.createView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("ActiveRewardsFragment");
            }
        });
        return view;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        String driverType = SPService.getSPService(mActivity).getDriverType();
        boolean primary = "PRIMARY_DRIVER".equals(driverType)
                || "PLANHOLDER_AND_PRIMARY_DRIVER".equals(driverType)
                || "FLEET_DRIVER".equals(driverType);
        // Hidden until a reward arrives, so a failed request leaves no empty card behind.
        hide(true);
        if (!primary || mActivity.getResources().getBoolean(R.bool.hideLatestRewardCard)) {
            return;
        }
        request = LanteTraApi.getInstance().getLanteTraApiService().getRewards()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showReward, error -> CLog.e(TAG, "rewards not loaded: " + error));
    }

    @Override
    public void onDashboardPaused() {
        super.onDashboardPaused();
        if (request != null) {
            request.dispose();
            request = null;
        }
    }

    public void showReward(Reward reward) {
        TextView balance = mCardView.findViewById(R.id.latest_reward_balance);
        TextView expiry = mCardView.findViewById(R.id.latest_reward_expiry);
        balance.setText(String.valueOf(reward.getCurrentBalance()));
        if (reward.getExpiringBalanceDate() != null) {
            MessageBuilder.setFormattedText(mActivity, R.string.will_expire_date,
                    new Object[]{reward.getExpiringBalance(), dateFormat.format(reward.getExpiringBalanceDate())}, expiry);
            expiry.setVisibility(View.VISIBLE);
        } else {
            expiry.setVisibility(View.GONE);
        }
        show();
    }
}
