/*
 * Fetches the earning history once, turns each month into a run of display rows and shows them in
 * a RecyclerView, or shows an empty view when no months come back. loadEarnHistory subscribes on
 * the IO scheduler and delivers results on the main thread. fillRewards flattens the months and
 * fillAdapter installs a new adapter. The disposable and isLoading flag are shared with onPause
 * and onResume, so a request cut off by pausing is started again on the next resume.
 */
package com.talvario.ixviria.app

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.talvario.ixviria.adapters.EarnedWalletAdapter
import com.talvario.ixviria.api.model.MonthlyReward
import com.talvario.ixviria.api.model.Reward
import com.talvario.ixviria.api.response.MonthlyEarningResponse
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class EarnedHistoryRewardsFragment : DwFragment() {

    /**
     * Holds the live subscription so onPause can cancel it and onResume can check whether it was
     * cancelled.
     */
    private var disposable: Disposable? = null
    /**
     * Set true in onSubscribe and back to false only in onError or onComplete; disposing does
     * neither, so it stays true when a pause interrupts a request.
     */
    private var isLoading = false
    private lateinit var earnedWalletAdapter: EarnedWalletAdapter

    private fun loadEarnHistory() {
        val progress: ProgressBar

        progress = mFragmentView.findViewById(R.id.progressEarning)

        // The progress bar is hidden only in onError and onComplete, not in onNext, so it stays
        // visible until the stream ends.
        lanteTraApiService.earningHistory
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<MonthlyEarningResponse> {
                override fun onNext(response: MonthlyEarningResponse) {
                    // Null and empty lists are treated the same and show the empty view without
                    // touching the RecyclerView.
                    if (response.monthlyRewards.isNullOrEmpty()) {
                        setEmpty()
                    } else {
                        val monthlyRewards = ArrayList(response.monthlyRewards)
                        fillRewards(monthlyRewards)
                    }
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    isLoading = false
                    progress.visibility = View.GONE
                }

                override fun onComplete() {
                    isLoading = false
                    progress.visibility = View.GONE
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    isLoading = true
                }

            })
    }

    private fun setEmpty() {
        mFragmentView.findViewById<View>(R.id.empty_earning).visibility = View.VISIBLE
    }

    private fun fillRewards(rewards: ArrayList<MonthlyReward>) {
        val rowList = ArrayList<Reward>()
        // Months are ordered by descending startDate, so the largest startDate is shown first; a
        // list of zero or one month is used as is.
        val sortedRewards = if (rewards.size > 1) {
            val newRewards = rewards.sortedByDescending { it.startDate }
            ArrayList(newRewards)
        } else {
            rewards
        }

        // Reset at the start of each month, so one month's expired amounts never hide the next
        // month's expired row.
        var isNoExpireDate = false

        // Each month adds a header row (type 0), the month's own rewards, a total row (type 2),
        // and then an expired row (type 3) only when its expired amounts sum to a nonzero value.
        for (monthlyReward in sortedRewards) {
            isNoExpireDate = false
            // month header row
            val reward = Reward()
            reward.startDate = monthlyReward.startDate
            reward.type = 0
            rowList.add(reward)

            rowList.addAll(monthlyReward.rewards)

            // month total row
            val totalReward = Reward()
            totalReward.type = 2
            totalReward.amount = monthlyReward.totalRewards
            // Marks the total row when the month has no reward rows of its own, so the adapter can
            // tell such a month from one with rewards.
            totalReward.isEmpty = monthlyReward.rewards.isNullOrEmpty()
            rowList.add(totalReward)

            if (monthlyReward.expired.isNotEmpty() && !isNoExpireDate) {

                var expiredTotal = 0

                for (expired in monthlyReward.expired) {
                    expiredTotal += expired.amount
                }

                // Expired amounts are summed before testing, so entries of 5 and -5 total 0 and
                // add no expired row.
                isNoExpireDate = expiredTotal == 0

                if (expiredTotal != 0) {
                    // expired amount row
                    val expiredReward = Reward()
                    expiredReward.type = 3
                    expiredReward.amount = expiredTotal

                    rowList.add(expiredReward)
                }

            } else {
                isNoExpireDate = monthlyReward.expired.isNullOrEmpty()
            }

        }

        fillAdapter(rowList)
    }

    private fun fillAdapter(rowList: ArrayList<Reward>) {
        val recyclerView: RecyclerView
        recyclerView = mFragmentView.findViewById(R.id.earnedRV)

        recyclerView.visibility = View.VISIBLE
        // A fresh adapter is built on every load and replaces any earlier one.
        earnedWalletAdapter = EarnedWalletAdapter(rowList)
        recyclerView.adapter = earnedWalletAdapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadEarnHistory()
    }

    override fun onPause() {
        super.onPause()
        disposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Reloads only when a request started but was disposed before it finished; a completed or
        // failed load has isLoading false and is not repeated.
        if (isLoading && disposable?.isDisposed == true) {
            loadEarnHistory()
        }
    }

    override fun onCreate(arg0: Bundle?) {
        super.onCreate(arg0)
        // Both resource ids are set in onCreate, before any view callback of this fragment runs.
        mTitleResId = R.string.earning_history
        mLayoutResId = R.layout.fragment_earn_history
    }

    companion object {
        const val TAG = "EarnedHistoryRewards"

        fun newInstance(): EarnedHistoryRewardsFragment {
            return EarnedHistoryRewardsFragment()
        }
    }
}
