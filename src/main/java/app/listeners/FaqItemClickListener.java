/*
 * Handles a tap on a FAQ list row. It logs the selection and looks up the row's marketing material
 * by its handle. When the text is present, it opens an item fragment with the row's title and that
 * text. When the material or its text is missing, it triggers an immediate server content refresh
 * instead.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.FaqItem;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.FAQFragment;
import com.talvario.ixviria.app.ServerContentRefreshService;
import com.talvario.ixviria.types.MarketingMaterial;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class FaqItemClickListener implements AdapterView.OnItemClickListener {

    public final FAQFragment fragment;

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        FAQFragment faqFragment = this.fragment;
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(faqFragment.mAnalyticsTitle, faqFragment.getString(R.string.analytics_action_faq_item_selected));
        // position indexes the fragment's own data list, so that list must line up with the
        // adapter's rows.
        FaqItem item = faqFragment.data.get(position);
        MarketingMaterial material = faqFragment.mMarketing.resolve(item.handle);
        if(material != null) {
            String text = material.text;
            if(text != null) {
                // Newlines become spaces, so the text "Line one\nLine two" is shown as "Line one
                // Line two".
                text = text.replace("\n", " ");
                // This second event appends the handle to the action label, so only items that
                // resolved to text are logged per handle.
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(faqFragment.mAnalyticsTitle, faqFragment.getString(R.string.analytics_action_faq_item_selected) + item.handle);
                faqFragment.mActivity.showFragment("FaqItemFragment", FAQFragment.newFaqItemFragment(item.title, text));
                // Returning here keeps the refresh below for rows whose material or text is
                // missing.
                return;
            }
        }
        // content not available yet: ask the server for it
        ServerContentRefreshService.refreshNow(faqFragment.mActivity);
    }
}
