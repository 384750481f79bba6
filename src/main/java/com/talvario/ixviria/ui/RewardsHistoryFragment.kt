/*
 * Shows a summary of the user's rewards: current balance, totals spent and earned, the start date
 * of the summary period, and a message about expired balance. The summary is requested from
 * rewardsSummary on every onResume, and the subscription is disposed in onPause. Each return to
 * the screen therefore fetches the summary again, and a response that arrives while the screen is
 * paused is dropped. Links on the screen open the wallet, earnings history and purchase history
 * screens through mActivity.showFragment.
 */
package com.talvario.ixviria.ui

import android.os.Bundle
import android.widget.TextView
import com.talvario.ixviria.R
import com.talvario.ixviria.api.model.SummaryReward
import com.talvario.ixviria.app.DwFragment
import com.talvario.ixviria.util.CommonUtils
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat

class RewardsHistoryFragment : DwFragment() {
    private var disposable: Disposable? = null

    /**
     * Formats the summary start date as day/month/year in the default locale before it is put into
     * the from string.
     */
    private val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")

    private fun fillHistory(summaryReward: SummaryReward) {
        val v = mFragmentView
        val from = v.findViewById<TextView>(R.id.from)
        // The filled-in from string, like the expired-balance message below, is passed through
        // CommonUtils.replaceArabicDigits before it is shown.
        from.text = CommonUtils.replaceArabicDigits(getString(R.string.from, simpleDateFormat.format(summaryReward.summaryFromDate)))
        val currency = v.findViewById<TextView>(R.id.currency)
        currency.text = summaryReward.currentBalance.toString()
        val totalSpent = v.findViewById<TextView>(R.id.total_spent)
        totalSpent.text = summaryReward.totalSpent.toString()
        val totalEarned = v.findViewById<TextView>(R.id.total_earned)
        totalEarned.text = summaryReward.totalEarned.toString()
        val rewardMessage = v.findViewById<TextView>(R.id.summary_reward_message)
        rewardMessage.text = CommonUtils.replaceArabicDigits(getString(R.string.summary_reward_message, summaryReward.expiredBalance))
    }

    private fun loadHistoryRewards() {
        lanteTraApiService.rewardsSummary
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<SummaryReward> {
                    // The Disposable is kept so onPause can cancel this request.
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(summaryReward: SummaryReward) {
                        fillHistory(summaryReward)
                    }

                    // A failure is only logged, so the fields keep whatever text they showed
                    // before.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onComplete() {}
                })
    }

    /**
     * Only click listeners are set here; the data is loaded in onResume.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val v = mFragmentView
        val shopForReward = v.findViewById<TextView>(R.id.shop_for_a_reward)
        shopForReward.setOnClickListener { mActivity.showFragment("WalletFragment") }
        val historyEarning = v.findViewById<TextView>(R.id.earnings_history)
        historyEarning.setOnClickListener { mActivity.showFragment("EarnedHistoryRewards") }
        val purchaseHistory = v.findViewById<TextView>(R.id.purchase_history)
        purchaseHistory.setOnClickListener { mActivity.showFragment(PurchaseHistoryFragment.TAG) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLayoutResId = R.layout.fragment_summary_rewards
        mTitleResId = R.string.rewards_history
    }

    override fun onPause() {
        super.onPause()
        disposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        loadHistoryRewards()
    }

    companion object {
        const val TAG = "RewardsHistoryFragment"
        fun newInstance() = RewardsHistoryFragment()
    }
}
