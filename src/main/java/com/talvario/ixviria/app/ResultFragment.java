/*
 * Shows the outcome of linking a sensor, choosing the title, button text and icon from a success
 * flag that onCreate reads from the fragment arguments. The result button is kept in a public
 * field and gets no click listener here, and the toolbar navigation icon is removed once the
 * activity exists.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.ixviria.R;

public class ResultFragment extends DwFragment {
    public static final String SUCCESS = "SUCCESS";
    public Button resultButton;
    public boolean isSuccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_result;
        mTitleResId = R.string.menu_link_sensor;

        // The fragment must be created with arguments, since getArguments returns null otherwise;
        // a missing SUCCESS key defaults to false and shows the failure layout.
        Bundle bundle = getArguments();
        isSuccess = bundle.getBoolean(SUCCESS, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView resultTitle = (TextView) view.findViewById(R.id.resultTitle);
        ImageView resultImage = (ImageView) view.findViewById(R.id.resultImage);
        resultButton = (Button) view.findViewById(R.id.resultButton);

        if (isSuccess) {
            resultTitle.setText(R.string.successfully_linked);
            resultButton.setText(R.string.ok);
            resultImage.setImageResource(R.drawable.icn_notif_successfull);
        } else {
            resultTitle.setText(R.string.link_failed);
            resultButton.setText(R.string.return_to_link_page);
            resultImage.setImageResource(R.drawable.icn_notif_error);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity.getToolbar().setNavigationIcon(null);
    }
}
