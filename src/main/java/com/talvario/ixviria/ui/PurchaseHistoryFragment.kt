/*
 * Loads the user's monthly voucher history from monthlyRewardsHistory and shows it either as a
 * list or as an empty state. The response is handled on the main thread. A null or empty month
 * list, or any error, switches to the empty view, whose link opens the wallet screen. Otherwise
 * setVouchers sorts the months newest first and flattens them into one list of rows, which initRV
 * hands to HistoryRedeemableAdapter. A progress bar is shown on subscribe and hidden on completion
 * or on error.
 */
package com.talvario.ixviria.ui

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.talvario.ixviria.adapters.HistoryRedeemableAdapter
import com.talvario.ixviria.api.model.ClaimedVoucher
import com.talvario.ixviria.api.model.MonthlyVoucher
import com.talvario.ixviria.api.response.MonthlyVouchersResponse
import com.talvario.ixviria.app.DwFragment
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class PurchaseHistoryFragment : DwFragment() {

    /**
     * Swaps the empty view for the list and gives the adapter the already flattened rows. Here and
     * in setEmptyPurchaseHistory the two views are always set to opposite visibilities.
     */
    private fun initRV(vouchersList: ArrayList<ClaimedVoucher>) {
        val v = mFragmentView
        val empty = v.findViewById<View>(R.id.empty_purchase_history)
        empty.visibility = View.GONE
        val rv = v.findViewById<RecyclerView>(R.id.purchaseRV)
        rv.visibility = View.VISIBLE
        rv.adapter = HistoryRedeemableAdapter(vouchersList)
    }

    private fun loadHistory() {
        val v = mFragmentView
        val progressBar = v.findViewById<ProgressBar>(R.id.purchase_history_progress)
        lanteTraApiService.monthlyRewardsHistory
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<MonthlyVouchersResponse> {
                    override fun onSubscribe(d: Disposable) {
                        progressBar.visibility = View.VISIBLE
                    }

                    override fun onNext(response: MonthlyVouchersResponse) {
                        val monthlyVouchers = response.monthlyVouchers
                        if (monthlyVouchers == null || monthlyVouchers.isEmpty()) {
                            setEmptyPurchaseHistory()
                        } else {
                            setVouchers(ArrayList(monthlyVouchers))
                        }
                    }

                    // onComplete is not called after an error, so the progress bar is hidden here
                    // as well.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        setEmptyPurchaseHistory()
                        progressBar.visibility = View.GONE
                    }

                    override fun onComplete() {
                        progressBar.visibility = View.GONE
                    }
                })
    }

    private fun setEmptyPurchaseHistory() {
        val v = mFragmentView
        val empty = v.findViewById<View>(R.id.empty_purchase_history)
        empty.visibility = View.VISIBLE
        val rv = v.findViewById<RecyclerView>(R.id.purchaseRV)
        rv.visibility = View.GONE
        val shopForReward = v.findViewById<TextView>(R.id.shop_for_a_reward)
        shopForReward.setOnClickListener { mActivity.showFragment("WalletFragment") }
    }

    /**
     * Turns each month into a header row of type 0 that carries the month's start date, then a
     * summary row of type 2, then the month's own vouchers. For example, March with vouchers of 5
     * and 10 and February with an empty voucher list give six rows: March header, March summary
     * with amount 15, the 5 voucher, the 10 voucher, February header, and February summary with
     * amount 0 and isEmpty true.
     */
    private fun setVouchers(monthlyVouchers: ArrayList<MonthlyVoucher>) {
        val historyList = ArrayList<ClaimedVoucher>()
        // Sorts in place by startDate, newest first; a single month needs no sorting.
        if (monthlyVouchers.size > 1) monthlyVouchers.sortByDescending { it.startDate }
        for (monthlyVoucher in monthlyVouchers) {
            val month = ClaimedVoucher()
            month.dateClaimed = monthlyVoucher.startDate
            month.type = 0
            val summary = ClaimedVoucher()
            // When vouchers is null the summary amount is left unset. isEmpty below is true for
            // both a null and an empty list.
            monthlyVoucher.vouchers?.let { summary.amount = it.sumOf { voucher -> voucher.amount } }
            summary.type = 2
            summary.isEmpty = monthlyVoucher.vouchers?.isEmpty() ?: true
            historyList.add(month)
            historyList.add(summary)
            monthlyVoucher.vouchers?.let {
                historyList.addAll(it)
            }
        }
        initRV(historyList)
    }

    /**
     * History is requested each time this callback runs, after mFragmentView exists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadHistory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTitleResId = R.string.purchase_history
        mLayoutResId = R.layout.fragment_purchase_history
    }

    companion object {
        const val TAG = "PurchaseHistoryFragment"
        fun newInstance() = PurchaseHistoryFragment()
    }
}
