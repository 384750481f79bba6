/*
 * Fills a list with one chart per row, each row holding a title, an info button and a WebView.
 * getView binds a ChartContent into its row and loads the chart's html. The button opens a dialog
 * with the chart's popup title and description. When a row's page finishes loading,
 * PersonalInsightsWebViewClient builds a script from the shared insights response, marketing texts
 * and the unit preference, then calls displayChart() in the page. Every row gets the same events
 * and drives data; only the html differs per chart.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.MarketingMaterialsManager;
import com.talvario.ixviria.app.PersonalInsightsFragment;
import com.talvario.ixviria.app.PersonalInsightsJSInterface;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.ixviria.types.v2.GetPersonalInsightsResponse;
import com.talvario.ixviria.widgets.DwWebViewClient;
import com.talvario.sdk.Model;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.Gson;

import java.util.List;

public class PersonalInsightsAdapter extends ArrayAdapter {

    private Context mContext;
    private List<PersonalInsightsFragment.ChartContent> mCharts;
    private GetPersonalInsightsResponse mInsightsData;
    private PersonalInsightsJSInterface mJsInterface;
    public static final String TAG = "PersonalInsightsAdapter";
    private DwApp mActivity;
    private Model mModel;
    private MarketingMaterialsManager mMarketing;

    public PersonalInsightsAdapter(Context context, int resource, List<PersonalInsightsFragment.ChartContent> charts, GetPersonalInsightsResponse insights, DwApp activity, Model model) {
        // The resource id is passed as both the layout and the text view id. Because getView is
        // overridden, ArrayAdapter's own row inflation and text binding are not used.
        super(context, resource, resource, charts);
        mContext = context;
        mCharts = charts;
        // One JSInterface instance is shared and registered under the name JSInterface on every
        // row's WebView.
        mJsInterface = new PersonalInsightsJSInterface();
        mInsightsData = insights;
        mActivity = activity;
        mModel = model;
        mMarketing = MarketingMaterialsManager.get(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final PersonalInsightsFragment.ChartContent chart = mCharts.get(position);
        View insightView;
        if (convertView != null) {
            insightView = convertView;
        } else {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            insightView = inflater.inflate(R.layout.personal_insights_item, parent, false);
        }
        InsightHolder holder;
        // The holder lives in the view's tag, so the lookups and WebView setup run once per
        // inflated view.
        if (insightView.getTag() != null) {
            holder = (InsightHolder) insightView.getTag();
        } else {
            holder = new InsightHolder();

            holder.chartTitle = insightView.findViewById(R.id.chart_title);
            holder.button = insightView.findViewById(R.id.chart_infobutton);
            // The button label comes from marketing material and is set only when the holder is
            // first made. If the item does not resolve, the layout's own text stays.
            MarketingMaterial item = mMarketing.resolve("PERSONAL_INSIGHTS_DESC_VIEW_CHART_INFO");
            if (item != null) {
                holder.button.setText(item.text);
            }

            holder.webView = (WebView) insightView.findViewById(R.id.chart_webview);
            holder.webView.setWebViewClient(new PersonalInsightsWebViewClient());
            // JavaScript must be on both for the bridge and for the script injected in
            // onPageFinished.
            holder.webView.getSettings().setJavaScriptEnabled(true);
            holder.webView.addJavascriptInterface(mJsInterface, "JSInterface");
            insightView.setTag(holder);
        }
        // A recycled row shows this position's chart: its title, popup and page.
        holder.chartTitle.setText(chart.title);
        // The listener is set on every bind, so a recycled row's button opens the dialog for the
        // chart it now shows, not the one it first held.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
                b.setTitle(chart.popup_title);
                // dialog message
                b.setMessage(chart.description);
                MarketingMaterial item = mMarketing.resolve("PERSONAL_INSIGHTS_DESC_POPUP_CLOSE");
                if (item != null) {
                    // Without the marketing text, no positive button is added.
                    b.setPositiveButton(item.text, null);
                }
                b.create().show();
            }
        });

        // Reloading on every bind makes onPageFinished run again, which sends the data to the new
        // page.
        holder.webView.loadDataWithBaseURL(null, chart.html, "text/html; charset=UTF-8", "UTF-8", null);
        return insightView;
    }

    public static class InsightHolder {
        public TextView chartTitle;
        public WebView webView;
        public Button button;

        private InsightHolder() {}
    }

    public class PersonalInsightsWebViewClient extends DwWebViewClient {
        public PersonalInsightsWebViewClient() {
            super(mActivity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Send personal insights data
            Gson gson = GsonHelper.getGson();
            // The script is a chain of JavaScript assignments. For example, with neither
            // dictionary resolved and miles preferred, it reads "events = <json>, drives =
            // <json>;use_miles = true; displayChart();".
            String data = String.format("events = %s, drives = %s;",
                    gson.toJson(mInsightsData.events),
                    gson.toJson(mInsightsData.drives));

            MarketingMaterial eventTypeMat = mMarketing.resolve("PERSONAL_INSIGHTS_EVENTS_DICT_STRING");
            MarketingMaterial localizedStrs = mMarketing.resolve("PERSONAL_INSIGHTS_TEXT_DICT_STRING");
            // Each dictionary assignment is added only when its material resolves, so the page may
            // find these names unset.
            if (eventTypeMat != null) {
                String eventTypeStrs = String.format("event_type_strings = %s; ", eventTypeMat.text);
                data = new StringBuilder(data).append(eventTypeStrs).toString();
            }
            if (localizedStrs != null) {
                String localizedText = String.format("localized_strings = %s; ", localizedStrs.text);
                data = new StringBuilder(data).append(localizedText).toString();
            }

            // use_miles is always sent, as true or false, taken from the activity's preference.
            if (mActivity.isMilesPreferred()) {
                String milesPref = String.format("use_miles = true; ");
                data = new StringBuilder(data).append(milesPref).toString();
            } else {
                String kilometerspref = String.format("use_miles = false; ");
                data = new StringBuilder(data).append(kilometerspref).toString();
            }

            view.evaluateJavascript(data + "displayChart();", null);
        }
    }
}
