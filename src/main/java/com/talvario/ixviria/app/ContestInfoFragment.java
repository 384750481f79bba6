/*
 * Fills the contest screen from the marketing material stored under CONTESTS_LINK, and falls back
 * to the helpContestInfo string where the material or its text is missing. onCreate only sets the
 * layout and title resource ids held in DwFragment fields. onActivityCreated then works on the
 * inflated mFragmentView and the mMarketing resolver, so both must be ready by that call.
 */
package com.talvario.ixviria.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.types.MarketingMaterial;

/**
 * The competition rules: the marketing text of CONTESTS_LINK, with a button that opens its page.
 * Without that material the help string is shown and the button is hidden.
 */
public class ContestInfoFragment extends DwFragment {

    public static ContestInfoFragment newInstance() {
        return new ContestInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_contest_info;
        mTitleResId = R.string.helpContestInfo;
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        TextView text = mFragmentView.findViewById(R.id.contestInfoText);
        View open = mFragmentView.findViewById(R.id.contestInfoOpenButton);
        final MarketingMaterial contest = mMarketing.resolve("CONTESTS_LINK");
        // With no material at all, the method returns before a click listener is set, so the
        // hidden button does nothing.
        if (contest == null) {
            text.setText(R.string.helpContestInfo);
            open.setVisibility(View.GONE);
            return;
        }
        // Material without text still shows the help string.
        text.setText(contest.text != null ? contest.text : getString(R.string.helpContestInfo));
        // The button shows only when url was non-null at setup, so a click passes that url to
        // Uri.parse.
        open.setVisibility(contest.url != null ? View.VISIBLE : View.GONE);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contest.url)));
            }
        });
    }
}
