/*
 * Fills the rewards screen from each Reward it receives: balance text, the expiry line, up to
 * three wallet tiers, the claimed vouchers list and the logo strip. Each section is updated only
 * when its field is non-null, so a missing field leaves the views from earlier data as they were.
 * Subscriptions are added to the fragment's disposables.
 */
package app.ixviria.screens

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.talvario.ixviria.R
import com.talvario.ixviria.adapters.RedeemableRewardsAdapter
import com.talvario.ixviria.adapters.WalletsHorizontalAdapter
import com.talvario.ixviria.api.model.AchievableReward
import com.talvario.ixviria.api.model.Reward
import com.common.resources.util.MessageBuilder
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class RewardWalletObserver(val fragment: RewardsFragment) : Observer<Any> {
    override fun onNext(obj: Any) {
        val reward = obj as Reward
        val currencyName = fragment.mFragmentView.findViewById<TextView>(R.id.wallet_currency)
        val expireDateTxt = fragment.mFragmentView.findViewById<TextView>(R.id.wallet_expire_date)
        currencyName.text = reward.currentBalance.toString()
        // When there is no expiry date, the expiry text is not cleared.
        reward.expiringBalanceDate?.let {
            MessageBuilder.setFormattedText(
                fragment.mActivity,
                R.string.will_expire_date,
                arrayOf(reward.expiringBalance,
                    fragment.dateFormat.format(it)),
                expireDateTxt
            )
        }
        reward.achievableRewards?.let {
            // The reward's list is copied, so sorting does not change the Reward object.
            val achievableRewardsList = ArrayList(it)
            // A single element needs no sort; wallets without a matching reward are not bound
            // below.
            if (achievableRewardsList.size > 1) {
                // sort by minimum
                achievableRewardsList.sortWith(MinRewardComparator<AchievableReward>())
            }
            // With mins 500, 100 and 300, sorting gives min 100, mid 300 and max 500; a fourth or
            // later reward is never shown.
            achievableRewardsList.getOrNull(0)?.let { r -> fragment.bindWallet(R.id.min_wallet, R.id.min_wallet_range, r) }
            achievableRewardsList.getOrNull(1)?.let { r -> fragment.bindWallet(R.id.mid_wallet, R.id.mid_wallet_range, r) }
            achievableRewardsList.getOrNull(2)?.let { r -> fragment.bindWallet(R.id.max_wallet, R.id.max_wallet_range, r) }
        }
        reward.claimedVouchers?.let {
            val claimedVouchersList = ArrayList(it)
            val redeemableRewards = fragment.mFragmentView.findViewById<RecyclerView>(R.id.redeemable_rewards)
            // Each emission builds a new adapter and stores it on the fragment for later use.
            fragment.rewardsAdapter = RedeemableRewardsAdapter(fragment, claimedVouchersList)
            redeemableRewards.adapter = fragment.rewardsAdapter
            // Without this check, every new emission would add another divider to the same list.
            if (redeemableRewards.itemDecorationCount == 0) {
                redeemableRewards.addItemDecoration(DividerItemDecoration(fragment.requireContext(),
                    DividerItemDecoration.VERTICAL))
            }
        }
        reward.logos?.let {
            val logosList = ArrayList(it)
            val wallets = fragment.mFragmentView.findViewById<RecyclerView>(R.id.wallets)
            // The logo strip also gets a new adapter on each emission.
            fragment.walletsAdapter = WalletsHorizontalAdapter(logosList)
            wallets.adapter = fragment.walletsAdapter
        }
    }

    override fun onSubscribe(disposable: Disposable) {
        fragment.disposables.add(disposable)
    }

    /**
     * Errors are only logged; unlike the dashboard observer, no empty state is shown.
     */
    override fun onError(e: Throwable) {
        e.printStackTrace()
    }

    override fun onComplete() {}

}
