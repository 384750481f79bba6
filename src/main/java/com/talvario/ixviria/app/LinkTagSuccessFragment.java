/*
 * Shows the screen that follows a successful tag link. An image page is loaded into a WebView from
 * marketing material, with a built-in default. The main button and the back key both go to
 * "TabFragment", and a second text link opens the vehicles list unless a boolean resource hides
 * it. Each resume asks the vehicle tags manager to pull vehicles with no delay.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Delay;

import com.common.resources.util.MessageBuilder;

public class LinkTagSuccessFragment extends DwFragment {
    public static String TAG = "LinkTagSuccessFragment";

    public static LinkTagSuccessFragment newInstance() {
        LinkTagSuccessFragment fragment = new LinkTagSuccessFragment();
        CLog.v(TAG, "LinkTagSuccessFragment newInstance");
        return fragment;
    }

    public void displaySuccessImage() {
        WebView webView = (WebView) mFragmentView.findViewById(R.id.link_tag_success);
        MarketingMaterial mm = mMarketing.resolve("TAG_INSTALLATION_GIF_LINK");
        // Falls back to the default address, and logs an error, when the material is null or its
        // url is null.
        if ((mm == null) || (mm.url == null)) {
            // Default marketing material 'TAG_INSTALLATION_GIF_LINK'
            webView.loadUrl("https://assets.example/tag_installation.gif");
            CLog.e(TAG, "Missing TAG_INSTALLATION_GIF_LINK");
        } else {
            webView.loadUrl(mm.url);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFragmentView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.showFragment("TabFragment");
            }
        });
        TextView tv = mFragmentView.findViewById(R.id.another);

        if (MessageBuilder.getBoolean(R.bool.hideAnotherInLinkSuccessScreen)) {
            // INVISIBLE rather than GONE keeps the link's space in the layout.
            tv.setVisibility(View.INVISIBLE);
        }
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.showFragment(VehiclesFragment.TAG);
            }
        });

        displaySuccessImage();
    }

    @Override
    public boolean onBackPressed() {
        CLog.v(TAG, "onBackPressed");
        // Back goes to the same screen as the main button, and the method returns true after
        // switching.
        mActivity.showFragment("TabFragment");

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_link_tag_success;
        mTitleResId = R.string.menu_link_tag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, passing Delay.NONE and a null second argument.
        mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
    }
}
