/*
 * Shows a screen where the user can order sensors: a fixed list of three benefits, a support mail
 * link and an order button. Pressing the button opens a confirmation dialog whose positive action
 * calls orderSensor. orderSensor runs the orderSensors request on the io scheduler and handles its
 * callbacks on the main thread. A result opens the success screen and records in spService that
 * sensors can no longer be ordered. A failure opens a retry dialog that calls orderSensor again.
 * The title and layout ids are assigned in onCreate, and mFragmentView is used only from
 * onActivityCreated onward.
 */
package com.talvario.ixviria.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.talvario.ixviria.app.DwFragment
import com.talvario.ixviria.ui.adapters.BenefitsAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class OrderSensorsFragment : DwFragment() {
    /**
     * Holds only the subscription of the most recent order request, since each orderSensor call
     * replaces it; onDestroyView disposes it so a late response does not act on a destroyed view.
     */
    private var disposable: Disposable? = null

    /**
     * Builds the three benefit rows in a fixed order, each pairing a string resource with a
     * drawable, and shows them in a vertical list.
     */
    private fun initializeRecyclerView() {
        val rv = mFragmentView.findViewById<RecyclerView>(R.id.benefits)
        val adapter = BenefitsAdapter()
        val benefits: ArrayList<BenefitsAdapter.Benefit> = ArrayList()
        val firstBenefit = BenefitsAdapter.Benefit(
            getString(R.string.order_sensor_benefits_first_title),
            R.drawable.ic_order_sensor_benefit_third
        )
        val secondBenefit = BenefitsAdapter.Benefit(
            getString(R.string.order_sensor_benefits_second_title),
            R.drawable.ic_order_sensor_benefit_second
        )
        val thirdBenefit = BenefitsAdapter.Benefit(
            getString(R.string.order_sensor_benefits_third_title),
            R.drawable.ic_order_sensor_benefit_first
        )

        benefits.add(firstBenefit)
        benefits.add(secondBenefit)
        benefits.add(thirdBenefit)
        adapter.addBenefits(benefits)
        rv.adapter = adapter
        val layoutManager = LinearLayoutManager(requireContext())
        layoutManager.orientation = RecyclerView.VERTICAL
        rv.layoutManager = layoutManager
        // Nested scrolling is turned off so the list moves with its scrolling parent instead of
        // scrolling on its own.
        rv.isNestedScrollingEnabled = false
    }

    /**
     * Sends the order request. The dialog passed in is the one whose button started it, and it is
     * dismissed only in the completion callback, so after a failure it stays open while the retry
     * dialog appears above it.
     */
    fun orderSensor(dialog: AlertDialog) {
        disposable = lanteTraApiService.orderSensors()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    // After a result the flag is cleared, so onActivityCreated disables the order
                    // button the next time this screen is built.
                    mActivity.showFragment("OrderSensorSuccessfulFragment")
                    spService.setCanOrderSensors(false)
                }, {
                    showOrderSensorErrorDialog()
                }, {
                    dialog.dismiss()
                }
            )
    }

    /**
     * Offers a retry after a failed order. The positive button passes this dialog to orderSensor,
     * so a successful retry dismisses it in the completion callback; the negative button just
     * closes it.
     */
    private fun showOrderSensorErrorDialog() {
        val orderSensorDialog: AlertDialog = AlertDialog.Builder(context).create()
        orderSensorDialog.apply {
            setTitle(R.string.order_sensor_try_again_dialog_title)
            setMessage(getString(R.string.order_sensor_try_again_dialog_message))
            setButton(
                AlertDialog.BUTTON_POSITIVE,
                getString(R.string.order_sensor_try_again_dialog_positive)
            ) { _, _ ->
                orderSensor(orderSensorDialog)
            }

            setButton(
                AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.order_sensor_try_again_dialog_negative)
            ) { dialog: DialogInterface, _ ->
                dialog.dismiss()

            }
        }
        orderSensorDialog.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Opens a mail app with a mailto address. ACTION_SENDTO throws ActivityNotFoundException
        // when no app handles it, and the catch turns that into a printed stack trace instead of a
        // crash.
        val helpMessage = mFragmentView.findViewById<View>(R.id.orderSensorHelpMessage)
        helpMessage.setOnClickListener {
            try {
                val mailTo = "support@insurer.example"
                val emailIntent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + mailTo)
                )
                startActivity(emailIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val btn = mFragmentView.findViewById<Button>(R.id.orderSensorsButton)
        // The enabled state comes from the stored flag that a successful order sets to false.
        btn.isEnabled = spService.canOrderSensors()
        btn.setOnClickListener {
            // Each tap builds a new confirmation dialog, and its positive button hands that dialog
            // to orderSensor so the dialog can be dismissed when the request completes.
            val dialog: AlertDialog = AlertDialog.Builder(context).create()
            dialog.setTitle(R.string.order_sensor_dialog_title)
            dialog.setMessage(getString(R.string.order_sensor_dialog_message))
            dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                getString(R.string.order_sensor_dialog_positive)
            ) { _, _ ->
                orderSensor(dialog)
            }
            dialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.order_sensor_dialog_negative)
            ) { dialog1, _ ->
                dialog1.dismiss()
            }
            dialog.show()
        }
        initializeRecyclerView()
    }

    /**
     * The ids are set here, before onActivityCreated reads mFragmentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTitleResId = R.string.order_sensor_screen_title
        mLayoutResId = R.layout.fragment_order_sensors
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    companion object {
        const val TAG = "OrderSensorsFragment"
        fun newInstance(): OrderSensorsFragment {
            return OrderSensorsFragment()
        }
    }
}
