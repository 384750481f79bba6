/*
 * Shows the data-privacy consent screen, where Allow or Skip sends the user's choice to the server
 * and then decides which screen comes next. The consent request runs on the io scheduler and
 * reports back on the main thread, showing the progress bar while it is pending. Both success and
 * error continue to loadVehicles, but the choice is saved locally only on success. loadVehicles
 * either goes straight to TabFragment or, when the resource flag is set, pulls vehicles and
 * chooses between TabFragment and LinkStartFragment. The request's Disposable is kept so that
 * onDestroyView can dispose it.
 */
package com.talvario.ixviria.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.talvario.ixviria.R
import com.talvario.ixviria.api.request.ConsentRequest
import com.talvario.ixviria.api.response.BaseResponse
import com.talvario.ixviria.app.DwFragment
import com.talvario.sdk.types.Delay
import com.talvario.sdk.types.QueuedNetworkCallback
import com.talvario.sdk.types.Vehicles
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DataPrivacyFragment : DwFragment() {

    /**
     * Assigned in onViewCreated, so the click handlers and every callback that touches it depend
     * on the view having been created first.
     */
    lateinit var progressBar: ProgressBar

    /**
     * Set by each consent call and disposed in onDestroyView, so that request callbacks stop
     * touching progressBar once the view is gone.
     */
    private var disposable: Disposable? = null

    companion object {
        const val TAG = "DataPrivacyFragment"

        fun newInstance(): DataPrivacyFragment {
            return DataPrivacyFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mLayoutResId = R.layout.fragment_data_privacy
        mTitleResId = R.string.permission_title
    }

    override fun onResume() {
        super.onResume()
        mActivity.setDisplayHomeAsUpEnabled(false)
    }

    override fun onDestroyView() {
        // Disposed before super so a late response cannot reach the view while it is being torn
        // down.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.allow).setOnClickListener { consent(true) }
        view.findViewById<TextView>(R.id.skip).setOnClickListener { consent(false) }
        view.findViewById<TextView>(R.id.why_need_data).setOnClickListener {
            mActivity.showFragment("DataPrivacyAbout")
        }
        progressBar = view.findViewById(R.id.progress)
    }

    private fun consent(consent: Boolean) {
        // The fourth subscribe argument runs when subscription starts and shows the progress bar;
        // success and error both hide it again and go on to loadVehicles, so a failed request
        // still moves the user forward.
        disposable = lanteTraApiService.consent(ConsentRequest(consentInd = consent))
            .subscribeOn(Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ response: BaseResponse? ->
                progressBar.visibility = View.GONE
                loadVehicles()
                // The choice is stored only once the server has answered without error.
                spService.setDataPrivacy(consent)
            }, { e ->
                loadVehicles()
                progressBar.visibility = View.GONE
                e.printStackTrace()
            }, {}, { _: Disposable ->
                progressBar.visibility = View.VISIBLE
            })
    }

    private fun loadVehicles() {
        if (resources.getBoolean(R.bool.updateDataOnStartPage)) {
            progressBar.visibility = View.VISIBLE
            // Only post changes the screen; enqueued, skipped and deauthorized do nothing, so the
            // progress bar stays visible and no navigation happens in those cases.
            mModel.vehicleTagsManager.pullVehicles(Delay.NONE, object : QueuedNetworkCallback<Vehicles?> {
                override fun enqueued() {}
                override fun skipped() {}
                override fun post(vehicles: Vehicles?) {
                    progressBar.visibility = View.GONE
                    if (vehicles == null) {
                        mActivity.showFragment("TabFragment")
                        return
                    }
                    if (vehicles?.vehicles.isNullOrEmpty() || vehicles!!.vehicles!!.size <= 0) {
                        mActivity.showFragment("TabFragment")
                    } else {
                        for (vehicle in vehicles.vehicles!!) {
                            // Any vehicle with a tag MAC address sends the user to TabFragment.
                            // For example, with two vehicles whose tag addresses are empty and
                            // non-empty, the loop returns on the second one; if every address is
                            // empty, the loop ends and LinkStartFragment is shown.
                            if (!TextUtils.isEmpty(vehicle.tagMacAddress)) {
                                mActivity.showFragment("TabFragment")
                                return
                            }
                        }
                        mActivity.showFragment(LinkStartFragment.TAG)
                    }
                }

                override fun deauthorized(vehicles: Vehicles?) {}
            })
        } else {
            mActivity.showFragment("TabFragment")
        }
    }

}
