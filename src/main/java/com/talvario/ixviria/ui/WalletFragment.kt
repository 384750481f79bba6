/*
 * Lists the rewards the user can claim and lets them claim one. On every onResume it fetches the
 * available vouchers on an IO thread, then on the main thread fills the balance and expiry texts
 * and rebuilds the list adapter. onPause cancels any running request through the shared
 * CompositeDisposable. The confirm menu item opens WalletConfirmDialog for the adapter's selected
 * voucher, and the dialog calls back confirmVoucher. A successful claim then switches to
 * WalletSuccessFragment.
 */
package com.talvario.ixviria.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.talvario.ixviria.R
import com.talvario.ixviria.adapters.WalletsAdapter
import com.talvario.ixviria.api.model.ClaimedVoucher
import com.talvario.ixviria.api.model.Voucher
import com.talvario.ixviria.api.response.AvailableVouchersResponse
import com.talvario.ixviria.app.DwFragment
import com.talvario.ixviria.dialog.WalletConfirmDialog
import com.talvario.ixviria.util.CommonUtils

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date

class WalletFragment : DwFragment(), WalletConfirmDialog.ConfirmVoucher {

    /**
     * Null until the first response arrives, and replaced by a new instance on each load.
     */
    private var walletsAdapter: WalletsAdapter? = null
    /**
     * Set in onViewCreated, which runs before onResume starts any request, so the Rx callbacks can
     * use it.
     */
    private lateinit var progress: ProgressBar
    /**
     * Holds both the load and the claim subscriptions, so onPause can cancel whichever is still
     * running.
     */
    private val compositeDisposable = CompositeDisposable()
    private val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTitleResId = R.string.shop_for_a_reward
        mLayoutResId = R.layout.fragment_wallet
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_confirm, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_confirm) {

            // If nothing has loaded yet or no voucher is selected, the tap does nothing.
            if (walletsAdapter != null) {
                val selectedWallet = walletsAdapter!!.getSelectedWallet()

                if (selectedWallet != null) {
                    val walletConfirmDialog = WalletConfirmDialog.newInstance(selectedWallet)
                    // The dialog reports back through this ConfirmVoucher callback, which lands in
                    // confirmVoucher below.
                    walletConfirmDialog.confirmVoucher = this
                    walletConfirmDialog.show(childFragmentManager, "WalletConfirmDialog")
                }
            }
        }

        // Returns true for every item, including ones not handled here, so each tap counts as
        // consumed.
        return true
    }

    override fun onPause() {
        super.onPause()
        // clear() keeps the container usable for the reload in onResume
        compositeDisposable.clear()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the balance and list are fetched again each time the screen
        // returns to the front.
        loadWallets()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progress = view.findViewById(R.id.progress_bar)
    }

    private fun fillReward(response: AvailableVouchersResponse) {

        // The expiry line is written only when the response carries a date; otherwise the text
        // keeps whatever it held before.
        response.expiringBalanceDate?.let {
            val expireDate = mFragmentView.findViewById<TextView>(R.id.wallet_expire_date)
            expireDate.text = getString(R.string.currency_expire_details, response.expiringBalance, getDate(it))
        }

        val wallet_currency = mFragmentView.findViewById<TextView>(R.id.wallet_currency)
        wallet_currency.text = "${response.currentBalance}"
    }

    private fun getDate(date: Date): String {
        // Formats as day/month/year, then passes the result through
        // CommonUtils.replaceArabicDigits.
        return CommonUtils.replaceArabicDigits(simpleDateFormat.format(date))
    }

    private fun loadWallets() {
        lanteTraApiService
            .getAvailableVouchers()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<AvailableVouchersResponse> {
                override fun onComplete() {
                    progress.visibility = View.GONE
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    progress.visibility = View.GONE
                }

                override fun onSubscribe(d: Disposable) {
                    // The subscription is registered first, so a pause before the response arrives
                    // disposes it and none of the later callbacks run.
                    compositeDisposable.add(d)
                    progress.visibility = View.VISIBLE
                }

                override fun onNext(availableVouchersResponse: AvailableVouchersResponse) {
                    fillReward(availableVouchersResponse)
                    // Copies the vouchers into a java.util.ArrayList because setAdapter takes that
                    // type.
                    setAdapter(java.util.ArrayList(availableVouchersResponse.vouchers))
                }
            })
    }

    private fun setAdapter(vouchers: ArrayList<Voucher>) {
        val dividerDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        val dividerDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.divider_rv)
        // The !! throws if the divider drawable cannot be loaded.
        dividerDecoration.setDrawable(dividerDrawable!!)


        val walletView = mFragmentView.findViewById<RecyclerView>(R.id.wallets_recycler_view)

        walletsAdapter = WalletsAdapter(vouchers)
        walletView.apply {
            // The RecyclerView outlives reloads, so a divider is added only when none is attached
            // yet; otherwise each load would stack one more.
            if (itemDecorationCount == 0) addItemDecoration(dividerDecoration)
            adapter = walletsAdapter
        }
    }

    /**
     * Called by WalletConfirmDialog once the user confirms. It claims the voucher by its voucherCd
     * and, on success, shows WalletSuccessFragment with the returned ClaimedVoucher. It shares the
     * progress bar and the disposable container with loadWallets.
     */
    override fun confirmVoucher(voucher: Voucher) {
        lanteTraApiService
            .claimVoucher(voucher.voucherCd)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ClaimedVoucher> {
                override fun onComplete() {
                    progress.visibility = View.GONE
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    progress.visibility = View.GONE
                }

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                    progress.visibility = View.VISIBLE
                }

                override fun onNext(claimedVoucher: ClaimedVoucher) {
                    mActivity.showFragment(
                        WalletSuccessFragment.TAG,
                        WalletSuccessFragment.newInstance(claimedVoucher)
                    )
                }
            })
    }

    companion object {
        const val TAG = "WalletFragment"

        fun newInstance(): WalletFragment {
            return WalletFragment()
        }
    }
}
