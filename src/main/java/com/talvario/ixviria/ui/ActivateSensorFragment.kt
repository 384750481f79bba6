/*
 * A fragment that offers two actions, ordering sensors and activating a sensor, above a list of
 * three benefit rows. onCreate picks the layout and title, and onActivityCreated wires up the help
 * link, both buttons and the list. Each button first asks for confirmation in an AlertDialog.
 * Ordering calls lanteTraApiService directly. Activation first calls accountManager.setTagUser
 * and, only when that succeeds, repeats the request through lanteTraApiService. Rx subscriptions
 * are kept in compositeDisposable, which is cleared when the view goes and disposed with the
 * fragment.
 */
package com.talvario.ixviria.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.talvario.ixviria.api.request.TagUserRequest
import com.talvario.ixviria.app.DwFragment
import com.talvario.ixviria.app.VehiclesForActivationFragment
import com.talvario.ixviria.ui.adapters.BenefitsAdapter
import com.talvario.sdk.types.QueuedNetworkCallback
import com.talvario.sdk.types.SetTagUserRequest
import com.talvario.sdk.types.SetTagUserResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ActivateSensorFragment : DwFragment() {

    companion object {
        const val TAG = "ActivateSensorFragment"

        fun newInstance(): ActivateSensorFragment {
            return ActivateSensorFragment()
        }
    }

    /**
     * Holds every Rx subscription the fragment starts, so none of them can call back into a view
     * that has been torn down.
     */
    private val compositeDisposable = CompositeDisposable()

    /************/
    /* ACTIONS */
    /**********/
    fun orderSensor(dialog: AlertDialog) {
        // The network work runs on the io scheduler and its callbacks on the main thread, so they
        // can touch views and dialogs. Success shows OrderSensorSuccessfulFragment. Completion
        // dismisses the dialog that was passed in.
        val disposable = lanteTraApiService
            .orderSensors()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ mActivity.showFragment("OrderSensorSuccessfulFragment")
            }, {
                // On failure a retry dialog appears. Its positive button calls orderSensor again
                // with this new dialog, so a later completion dismisses the retry dialog instead.
                val alert = AlertDialog.Builder(activity).create()
                alert.setTitle(R.string.order_sensor_try_again_dialog_title)
                alert.setMessage(getString(R.string.order_sensor_try_again_dialog_message))
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.order_sensor_try_again_dialog_positive)) { _, _ ->
                    orderSensor(alert)
                }
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.order_sensor_try_again_dialog_negative)) { dialogInterface, _ ->
                    // cancel action
                    dialogInterface.dismiss()
                }
                alert.show()
            }, { dialog.dismiss() } )

        compositeDisposable.add(disposable)
    }

    fun activateSensor(alertDialog: AlertDialog) {
        // Every outcome except post ends the flow by dismissing the dialog. Post goes on to the
        // second request only when tagUser is exactly true, so a null response or false also just
        // dismisses.
        mModel.accountManager.setTagUser(SetTagUserRequest(true), object : QueuedNetworkCallback<SetTagUserResponse?> {
            override fun enqueued() {
                alertDialog.dismiss()
            }

            override fun skipped() {
                alertDialog.dismiss()
            }

            override fun deauthorized(response: SetTagUserResponse?) {
                alertDialog.dismiss()
            }

            override fun post(response: SetTagUserResponse?) {
                if (response?.tagUser == true) {
                    activateSensorWithLanteTra(alertDialog)
                } else {
                    alertDialog.dismiss()
                }
            }
        })
    }

    private fun activateSensorWithLanteTra(alertDialog: AlertDialog) {
        // This is the second step of activation. Success moves to VehiclesForActivationFragment
        // before dismissing. Error and completion only dismiss the dialog.
        val disposabe = lanteTraApiService
            .setTagUser(TagUserRequest(true))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mActivity.showFragment(VehiclesForActivationFragment.TAG)
                alertDialog.dismiss()
            }, {
                alertDialog.dismiss()
            }, { alertDialog.dismiss() })

        compositeDisposable.add(disposabe)
    }

    /*****************/
    /* INITIALIZERS */
    /***************/
    private fun initializeRecyclerView() {
        // Builds three fixed rows from string and drawable resources and hands them to
        // BenefitsAdapter in this order.
        val action = mFragmentView.findViewById<RecyclerView>(R.id.benefits)
        val benefitsAdapter = BenefitsAdapter()
        val benefitsList = arrayListOf<BenefitsAdapter.Benefit>()
        benefitsList.add(
            BenefitsAdapter.Benefit(
                getString(R.string.activate_sensor_benefits_first_title),
                R.drawable.ic_order_sensor_benefit_third
            )
        )
        benefitsList.add(
            BenefitsAdapter.Benefit(
                getString(R.string.activate_sensor_benefits_second_title),
                R.drawable.ic_order_sensor_benefit_second
            )
        )
        benefitsList.add(
            BenefitsAdapter.Benefit(
                getString(R.string.activate_sensor_benefits_third_title),
                R.drawable.ic_order_sensor_benefit_first
            )
        )
        benefitsAdapter.addBenefits(benefitsList)
        action.adapter = benefitsAdapter
        action.layoutManager = LinearLayoutManager(requireContext()).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        // Turning nested scrolling off lets an enclosing scrolling parent move the list together
        // with the rest of the screen.
        action.isNestedScrollingEnabled = false
    }

    /************/
    /* CYCLE */
    /********/
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activateSensorHelpMessage = mFragmentView.findViewById<View>(R.id.activateSensorHelpMessage)
        activateSensorHelpMessage.setOnClickListener {
            // If no app can handle the mailto intent, startActivity throws. The catch logs the
            // exception so the click does not crash the screen.
            try {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:help@support.example")
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val orderSensorsButton: Button = mFragmentView.findViewById(R.id.orderSensorsButton)
        // The enabled state is read once, when the view is set up, and is not refreshed
        // afterwards.
        orderSensorsButton.isEnabled = spService.canOrderSensors()
        orderSensorsButton.setOnClickListener {
            val alert = AlertDialog.Builder(activity).create()
            alert.setTitle(R.string.order_sensor_dialog_title)
            alert.setMessage(getString(R.string.order_sensor_dialog_message_in_activation_screen))
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.order_sensor_dialog_positive)) { _, _ ->
                orderSensor(alert)
            }
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.order_sensor_dialog_negative)) { dialogInterface, _ ->
                // cancel action
                dialogInterface.dismiss()
            }
            alert.show()
        }

        // Activate Sensor Button
        val activateSensorButton: Button = mFragmentView.findViewById(R.id.activateSensorButton)
        // Disabled when the account is already a tag user. This is also evaluated only once, when
        // the view is set up.
        activateSensorButton.isEnabled = !mModel.accountManager.isTagUser
        activateSensorButton.setOnClickListener {
            val alert = AlertDialog.Builder(activity).create()
            alert.setTitle(R.string.activate_sensor_dialog_title)
            alert.setMessage(getString(R.string.activate_sensor_dialog_message))
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.activate_sensor_dialog_positive)) { _, _ ->
                activateSensor(alert)
            }
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.activate_sensor_dialog_negative)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            alert.show()
        }

        // initialize RecyclerView
        initializeRecyclerView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigned in onCreate, which runs before the view-creation callbacks.
        mTitleResId = R.string.activate_sensor_screen_title
        mLayoutResId = R.layout.fragment_activate_sensors
    }

    override fun onDestroy() {
        super.onDestroy()
        // dispose cancels everything and makes the container refuse later additions. Calling it
        // once the fragment itself is destroyed is fine because nothing can add to it after that.
        compositeDisposable.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear cancels pending requests but leaves the container reusable, because the view can
        // be recreated while the fragment instance survives.
        compositeDisposable.clear()
    }
}
