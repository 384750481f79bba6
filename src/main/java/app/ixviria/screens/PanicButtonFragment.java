/*
 * Emergency-services screen. onCreate picks its layout and title resources; onActivityCreated
 * fills the title and body with impact-alert text and makes the impact title view visible.
 */
package app.ixviria.screens;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvario.ixviria.app.DwFragment;
import com.talvario.sdk.CLog;
import com.talvario.ixviria.R;

public class PanicButtonFragment extends DwFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v("PanicButtonTestFragment", "onActivityCreated");


        // The layout chosen in onCreate must hold views with the title and content ids.
        TextView title = (TextView) mFragmentView.findViewById(R.id.title);
        // Passing the current typeface keeps its family and only adds bold.
        title.setTypeface(title.getTypeface(), Typeface.BOLD);

        TextView content = (TextView) mFragmentView.findViewById(R.id.content);

        title.setText(com.talvario.ixviria.R.string.impactAlertTitle);
        content.setText(com.talvario.ixviria.R.string.impact_body);
        // The same layout must also contain an impact_title view.
        mFragmentView.findViewById(com.talvario.ixviria.R.id.impact_title).setVisibility(View.VISIBLE);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before onActivityCreated looks up views in this layout.
        mLayoutResId = com.talvario.ixviria.R.layout.fragment_panic_item;
        mTitleResId = com.talvario.ixviria.R.string.more_tab_emergency_services;
    }
}
