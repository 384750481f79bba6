/*
 * Reward card click handler whose target depends on the newRewardsFragment boolean resource. When
 * the flag is true, the activity shows the screen named WalletFragment and the captured reward is
 * not used. Otherwise it starts VoucherActivity with the reward's rewardNo as an extra under
 * REWARD_NO.
 */
package app.listeners.cards;

import android.content.Intent;
import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.response.Current;
import com.talvario.ixviria.cards.VitalityActiveRewardsCardManager;
import com.talvario.ixviria.ui.VoucherActivity;

public final class VitalityRewardClickListener implements View.OnClickListener {

    public final VitalityActiveRewardsCardManager cardManager;
    public final Current reward;

    public VitalityRewardClickListener(
            final VitalityActiveRewardsCardManager cardManager,
            final Current reward) {
        this.cardManager = cardManager;
        this.reward = reward;
    }

    @Override
    public final void onClick(final View v) {
        // Because the flag is a resource, its value can differ by resource qualifier and is read
        // again on each click.
        if (cardManager.mActivity.getResources().getBoolean(R.bool.newRewardsFragment)) {
            cardManager.mActivity.showFragment("WalletFragment");
        } else {
            Intent intent = new Intent(cardManager.mActivity, VoucherActivity.class);
            // Only rewardNo is passed, so VoucherActivity receives just that one identifier for
            // the reward.
            intent.putExtra(VoucherActivity.REWARD_NO, reward.rewardNo);
            cardManager.mActivity.startActivity(intent);
        }
    }
}
