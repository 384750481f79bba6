/*
 * Shows an error screen with an optional image and a retry button, and hands the retry tap to the
 * enclosing fragment through RetryListener. newInstance stores the image resource in the arguments
 * bundle, and onCreateView reads it back when inflating the layout.
 */
package com.talvario.ixviria.app.nointernet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.talvario.ixviria.R

class NoInternetConnectionFragment : Fragment() {

    /**
     * Must be implemented by the parent fragment that hosts this one.
     */
    interface RetryListener {
        fun retry()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_no_internet_connection, container, false)
        // Null only when no arguments bundle is attached; a fragment made by newInstance always
        // has one.
        val imageRes = arguments?.getInt(IMAGE_RES)
        if (imageRes != null) {
            val image: ImageView = view.findViewById(R.id.loading_error_image)
            image.setImageResource(imageRes)
        }
        // The cast throws if there is no parent fragment or if it does not implement
        // RetryListener.
        view.findViewById<View>(R.id.loading_retry_button).setOnClickListener {
            (parentFragment as RetryListener).retry()
        }
        return view
    }

    companion object {
        const val IMAGE_RES = "IMAGE_RES"
        const val TAG = "NoInternetConnectionFragment"

        @JvmStatic
        fun newInstance(imageRes: Int): NoInternetConnectionFragment {
            val args = Bundle()
            args.putInt(IMAGE_RES, imageRes)

            val fragment = NoInternetConnectionFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
