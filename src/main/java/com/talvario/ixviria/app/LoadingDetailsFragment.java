/*
 * Sets the loading-details layout and reads the BARCODE argument with all spaces removed; a
 * missing key gives an empty string, but the arguments themselves must be present.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;

import com.talvario.ixviria.R;

public class LoadingDetailsFragment extends DwFragment {

    public static final String BARCODE = "BARCODE";
    public String barcode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_loading_details;
        barcode = getArguments().getString(BARCODE, "").replace(" ", "");
    }
}
