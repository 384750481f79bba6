/*
 * Shows the FAQ list and hosts the nested fragment that renders one entry's HTML.
 * onActivityCreated builds one FaqItem per title from three parallel resource arrays and binds
 * them to the list, whose clicks go to FaqItemClickListener. newFaqItemFragment packs a title and
 * HTML body into arguments, which FaqItemFragment reads back when its view is ready and when its
 * title is set.
 */
package com.talvario.ixviria.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.FaqAdapter;
import com.talvario.ixviria.adapters.FaqItem;
import com.talvario.ixviria.widgets.DwWebViewClient;
import com.talvario.sdk.CLog;

import app.listeners.FaqItemClickListener;

import java.util.ArrayList;

public class FAQFragment extends DwFragment {
    public static final String TAG = "FaqFragment";

    public ListView mFaqList;
    public FaqAdapter mAdapter;
    public ArrayList<FaqItem> data;

    private View faqHeader;          // faq header is just really the "back button"
    private boolean isHeaderVisible = false; // are we displaying a faq item

    public static FAQFragment newInstance() {
        FAQFragment faqFragment = new FAQFragment();
        CLog.v(TAG, "FAQFragment newInstance");
        return faqFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_more;
        mAnalyticsTitle = getString(R.string.analytics_faq);
        mTitleResId = R.string.menu_faq;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFaqList = (ListView) mFragmentView.findViewById(R.id.more_list);

        // Titles come from the localized context, while handles and icons come from the fragment's
        // own resources. Index i must describe the same entry in all three arrays, and handles
        // must have at least as many items as titles or the loop throws.
        String[] values = DwApplication.getApplication().getLocalizedContext().getResources().getStringArray(R.array.faq_list_titles);
        String[] handles = getResources().getStringArray(R.array.faq_list_handles);
        TypedArray icons = getResources().obtainTypedArray(R.array.faq_list_icons);
        int size = values.length;
        data = new ArrayList<FaqItem>(size);
        boolean isTw = mModel.getAccountManager().isTwScoring();
        for(int i = 0; i < size; i++){
            // tw scoring has a custom handle name to differentiate the FAQ
            String twString = !isTw?handles[i]:handles[i] + "_TW";
            // With TW scoring on, a handle "scoring" becomes "scoring_TW". An icon entry that is
            // not a resource gives -1.
            data.add(new FaqItem(values[i], icons.getResourceId(i, -1), twString));
        }

        mAdapter = new FaqAdapter(getActivity().getApplicationContext(), R.layout.more_item, data);
        mFaqList.setAdapter(mAdapter);
        mFaqList.setOnItemClickListener(new FaqItemClickListener(this));
        // Recycled only after the loop, because icon ids cannot be read from a recycled
        // TypedArray.
        icons.recycle();
    }

    @Override
    public boolean onBackPressed() {
        if(isHeaderVisible) {
            faqHeader.callOnClick();
            return true; // consumed event
        }
        return false;
    }

    /**
     * Both lifecycle methods read the arguments without a null check, so this fragment must be
     * created through newFaqItemFragment.
     */
    public static class FaqItemFragment extends DwFragment {
        public static final String TAG = "FaqItemFragment";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mLayoutResId = R.layout.faq_web_layout;
            mTitleResId = R.string.menu_faq;
        }


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The WebView is looked up through the host activity, so faqWebView must already be
            // attached there. The HTML is loaded with no base URL, so relative links in it have
            // nothing to resolve against.
            WebView wv = (WebView) mActivity.findViewById(R.id.faqWebView);
            wv.setWebViewClient(new DwWebViewClient(mActivity));
            wv.getSettings().setJavaScriptEnabled(true);
            String data = getArguments().getString(ARG_CONTENT);
            wv.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }

        @Override
        public void setFragmentTitle(int titleResId) {
            String title = getArguments().getString(ARG_TITLE);
            mActivity.setActionBarTitle(title);
        }
    }

    public static final String ARG_TITLE = "reg_title";
    public static final String ARG_CONTENT = "content";
    public static FaqItemFragment newFaqItemFragment(String title, String content) {
        FaqItemFragment fragment = new FaqItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }
}
