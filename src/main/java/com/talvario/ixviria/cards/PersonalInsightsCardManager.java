/*
 * Fills a dashboard card with a chart that runs inside a WebView. On resume it requests
 * personal-insights data from the app server. When data arrives, it stores the data and loads
 * marketing-supplied chart HTML. Once the page finishes loading, it polls the page width through
 * JavaScript until the layout has a non-zero width, then injects the data, the localized strings
 * and the unit choice, and calls displayChart().
 */
package com.talvario.ixviria.cards;

import android.graphics.Typeface;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.PassThroughManager;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.ixviria.types.v2.GetPersonalInsightsResponse;
import com.talvario.ixviria.widgets.DwWebViewClient;
import com.talvario.sdk.util.GsonHelper;

import app.listeners.cards.PersonalInsightsClickListener;
import com.google.gson.Gson;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.nio.charset.StandardCharsets;

public class PersonalInsightsCardManager extends DashboardCardManager {
    public static final String TAG = "PersonalInsightsCardManager";

    private WebView webView;
    private View mOverlay;
    /**
     * Set before the chart page loads, because actOnWidth reads it once the page has finished.
     */
    private GetPersonalInsightsResponse insightsData;

    public PersonalInsightsCardManager() {
        super(R.layout.personal_insights_layout);
    }

    /**
     * Only onNext acts. An error leaves the card as it was.
     */
    private Observer<GetPersonalInsightsResponse> getPersonalInsightsHandler() {
        return new Observer<GetPersonalInsightsResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(GetPersonalInsightsResponse response) {
                onPersonalInsightsResponse(response);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * A zero width means the WebView is not laid out yet, so the check is retried after 100 ms
     * with the counter one higher. Otherwise one script is built, for example "events = [...],
     * drives = [...];use_miles = true; displayChart();", with the dictionary lines included only
     * when marketing supplies them.
     */
    public void actOnWidth(final int width, final int load_iters) {
        if (width == 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    checkWebViewWidth(load_iters + 1);
                }
            }, 100);
        } else {
            Gson g = GsonHelper.getGson();
            String js_template = "events = %s, drives = %s;";
            String js = String.format(js_template, g.toJson(insightsData.events), g.toJson(insightsData.drives));
            MarketingMaterial eventsDict = mMarketing.resolve("PERSONAL_INSIGHTS_EVENTS_DICT_STRING");
            MarketingMaterial localizedStrings = mMarketing.resolve("PERSONAL_INSIGHTS_TEXT_DICT_STRING");

            if (eventsDict != null)
                js += String.format("event_type_strings = %s; ", eventsDict.text);
            if (localizedStrings != null)
                js += String.format("localized_strings = %s; ", localizedStrings.text);
            if (!mActivity.isMilesPreferred()) {
                js += String.format("use_miles = false; ");
            } else {
                js += String.format("use_miles = true; ");
            }
            js += "displayChart();";
            webView.evaluateJavascript(js, null);
        }
    }

    public void checkWebViewWidth(final int load_iters) {
        // Caps the polling. Starting from 0, a width that stays zero gives ten evaluations, about
        // one second of retries, and then stops without drawing the data.
        if (load_iters >= 10) return;
        webView.evaluateJavascript("(function() { return window.innerWidth; })();", new ValueCallback<String>() {
            public void onReceiveValue(String value) {
                actOnWidth(Integer.parseInt(value), load_iters);
            }
        });
    }

    @Override
    public View createView() {
        // The superclass call must come first because it sets mCardView, which the lookups below
        // use.
        super.createView();

        webView = (WebView) mCardView.findViewById(R.id.chart_webview);
        mOverlay = mCardView.findViewById(R.id.transparent_overlay);
        TextView titleText = (TextView) mCardView.findViewById(R.id.card_title);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);

        MarketingMaterial title = mMarketing.resolve("PERSONAL_INSIGHTS_TITLE");
        if (title != null) titleText.setText(title.text);

        // Taps are taken on the overlay view rather than on the WebView.
        mOverlay.setOnClickListener(new PersonalInsightsClickListener(this));

        return mCardView;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.PERSONALINSIGHTS, getPersonalInsightsHandler());
    }

    public class PersonalInsightsWebViewClient extends DwWebViewClient {
        public PersonalInsightsWebViewClient() {
            super(mActivity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Draws the chart once straight away. The width polling then injects the data and
            // draws it again.
            view.evaluateJavascript("displayChart();", null);
            checkWebViewWidth(0);
        }
    }

    public void onPersonalInsightsResponse(GetPersonalInsightsResponse response) {
        insightsData = response;
        // Fixed at 1, so the key resolved is PERSONAL_INSIGHTS_CHART_1_HTML. Without that
        // material, nothing is loaded.
        int cardOption = 1;
        MarketingMaterial chart = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_HTML", cardOption));
        if (chart != null) {
            webView.setWebViewClient(new PersonalInsightsWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);

            final String mimeType = "text/html; charset=UTF-8";
            final String encoding = "base64";
            // Passing the HTML as base64 keeps characters such as '#' and '%' from being read as
            // URL syntax by loadData.
            webView.loadData(Base64.encodeToString(chart.text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), mimeType, encoding);
        }
    }
}
