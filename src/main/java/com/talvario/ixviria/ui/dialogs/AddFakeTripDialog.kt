/*
 * Loads drive template names from the fake-drives endpoint and, when one is tapped, posts a
 * request that creates a trip from it. onCreateDialog builds the view, wires FakeTemplatesAdapter
 * to createFakeTrip and starts getTemplates. Both requests run on the io scheduler, parse JSON
 * with GroupManager's Gson and deliver results on the main thread. While a request runs, the
 * progress bar shows and the container is hidden. A repeated call first cancels the same request
 * if it is still running, and a successful create dismisses the dialog.
 */
package com.talvario.ixviria.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.talvario.ixviria.R
import com.talvario.ixviria.api.SPService
import com.talvario.ixviria.api.model.FakeTemplates
import com.talvario.ixviria.api.response.CreateFakeTripResponse
import com.talvario.ixviria.app.DwApplication
import com.talvario.ixviria.groups.GroupManager
import com.talvario.ixviria.ui.adapters.FakeTemplatesAdapter
import com.talvario.sdk.PassThruRequester

import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

class AddFakeTripDialog : DialogFragment() {

    private lateinit var container: LinearLayout
    private lateinit var fakeTemplatesList: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tagTripCheckBox: CheckBox
    private lateinit var templatesAdapter: FakeTemplatesAdapter

    /**
     * Subscriptions of the two requests, captured in doOnSubscribe; null until the first request
     * of each kind starts.
     */
    private var createFakeTripDisposable: Disposable? = null
    private var getFakeTemplatesDisposable: Disposable? = null

    private fun createFakeTrip(driveFile: String) {
        // Cancels an unfinished create, so a second tap does not leave two requests whose results
        // both reach the views.
        if (createFakeTripDisposable != null && !createFakeTripDisposable!!.isDisposed) {
            createFakeTripDisposable!!.dispose()
        }

        val passThruRequester = PassThruRequester(DwApplication.getApplication())

        val gson: Gson = GroupManager.getGson()

        val request = JSONObject()
        request.put("drive_file", driveFile)
        // Inverse of the checkbox: a checked box sends phone_only false.
        request.put("phone_only", !tagTripCheckBox.isChecked)
        request.put("user_id", SPService.getSPService(activity).getShortUserId());

        // subscribeOn moves the network call and the parsing off the main thread; observeOn brings
        // the callbacks back to it so they can touch views.
        passThruRequester.post("/api/v1/qatools/fake-drives/", null, null, request.toString())
            .doOnSubscribe {
                // Kept here because the Observer's onSubscribe below only changes views and does
                // not store its Disposable.
                createFakeTripDisposable = it
            }
            .subscribeOn(Schedulers.io())
            .map { response ->
                gson.fromJson(response, CreateFakeTripResponse::class.java)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CreateFakeTripResponse> {
                // Runs after onNext on success; it restores the views before dismissing the
                // dialog.
                override fun onComplete() {
                    progressBar.visibility = View.GONE
                    container.visibility = View.VISIBLE

                    dialog?.dismiss()
                }

                // Called as subscribe runs, on the caller's main thread. INVISIBLE keeps the
                // container's space, so the dialog does not shrink while loading.
                override fun onSubscribe(d: Disposable) {
                    progressBar.visibility = View.VISIBLE
                    container.visibility = View.INVISIBLE
                }

                // Only a toast; the parsed response fields are not read.
                override fun onNext(t: CreateFakeTripResponse) {
                    Toast.makeText(DwApplication.getApplication(), "Success", Toast.LENGTH_SHORT).show()
                }

                // Failures in the request or in the Gson mapping both end here, with no
                // onComplete, so the dialog stays open for another tap.
                override fun onError(e: Throwable) {
                    progressBar.visibility = View.GONE
                    container.visibility = View.VISIBLE
                    Toast.makeText(DwApplication.getApplication(), "Request failed", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun getTemplates() {
        if (getFakeTemplatesDisposable != null && !getFakeTemplatesDisposable!!.isDisposed) {
            getFakeTemplatesDisposable!!.dispose()
        }

        val passThruRequester = PassThruRequester(DwApplication.getApplication())

        val gson: Gson = GroupManager.getGson()

        passThruRequester.get("/api/v1/qatools/fake-drives/", null, null)
            .doOnSubscribe {
                getFakeTemplatesDisposable = it
            }
            .subscribeOn(Schedulers.io())
            .map { response ->
                gson.fromJson(response, FakeTemplates::class.java)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<FakeTemplates> {
                override fun onComplete() {
                    progressBar.visibility = View.GONE
                    container.visibility = View.VISIBLE
                }

                override fun onSubscribe(d: Disposable) {
                    progressBar.visibility = View.VISIBLE
                    container.visibility = View.INVISIBLE
                }

                override fun onNext(t: FakeTemplates) {
                    // Null results leave the adapter's current list as it was.
                    t.results?.let { templatesAdapter.addNames(it) }
                }

                // Shows the container again, with whatever list it held, so the dialog stays
                // usable.
                override fun onError(e: Throwable) {
                    progressBar.visibility = View.GONE
                    container.visibility = View.VISIBLE
                    Toast.makeText(DwApplication.getApplication(), "Failed to load templates", Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached to an activity.
        val builder = AlertDialog.Builder(activity!!)
        val inflater: LayoutInflater = activity!!.layoutInflater

        // No parent here because AlertDialog attaches the view through setView.
        val dialogView: View = inflater.inflate(R.layout.dialog_add_fake_trip, null)
        progressBar = dialogView.findViewById(R.id.progressBar)
        container = dialogView.findViewById(R.id.container)
        tagTripCheckBox = dialogView.findViewById(R.id.tagTrip)
        fakeTemplatesList = dialogView.findViewById(R.id.templatesList)

        builder.setView(dialogView)

        // The callback is the only path from a tapped row to createFakeTrip.
        templatesAdapter = FakeTemplatesAdapter(object: FakeTemplatesAdapter.FakeTemplateCallback {
            override fun onFakeTemplateClicked(template: String) {
                createFakeTrip(template)
            }
        })

        fakeTemplatesList.adapter = templatesAdapter

        // Called before the dialog is returned. The views are already inflated, so onSubscribe can
        // switch to the loading state at once.
        getTemplates()

        return builder.create()
    }

    companion object {
        const val TAG = "AddFakeTripDialog"

        fun newInstance(): AddFakeTripDialog {
            return AddFakeTripDialog()
        }
    }
}
