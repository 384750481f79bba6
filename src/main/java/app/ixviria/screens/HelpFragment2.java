/*
 * Help screen that opens each tapped FAQ entry in its own SingleFaqFragment, shown under the tag
 * "FaqItem", and wires the email help message to HelpEmailClickListener.
 */
package app.ixviria.screens;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talvario.ixviria.R;
import com.talvario.ixviria.ui.AvisHelpFragment;

import app.ui.handlers.HelpEmailClickListener;

public class HelpFragment2 extends AvisHelpFragment {

    // show the faq item in its own fragment
    @Override
    public void clicked(int which) {
        Bundle faqItem = new Bundle();
        // The tapped index is passed under the "FAQ_ITEM" key, so whatever reads these arguments
        // must use the same key.
        faqItem.putInt("FAQ_ITEM", which);
        Fragment r = new SingleFaqFragment();
        r.setArguments(faqItem);
        mActivity.showFragment("FaqItem", r);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain email_help_message; if findViewById returns null, setting the
        // listener throws.
        mFragmentView.findViewById(R.id.email_help_message).setOnClickListener(new HelpEmailClickListener(this));
    }
}
