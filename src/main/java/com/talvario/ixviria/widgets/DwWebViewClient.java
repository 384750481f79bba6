/*
 * Displays HTML in a WebView inside a custom dialog and routes taps on its links: links in the
 * app's own URL scheme go to the activity's handleLink, all others are opened with an ACTION_VIEW
 * intent. Callers first call buildWebView to inflate the layout, load the HTML through setHtml and
 * wire the close button, then showWebView to create and show the Dialog kept in mDialog. For one
 * target view in one package, showWebView also adds promo email entry through handleLmPromo, and
 * resetDialog later closes that dialog and clears its loading state. On devices below API 23,
 * setHtml rewrites app-scheme links into an http form that shouldOverrideUrlLoading turns back,
 * and it points bare image file names at the assets folder.
 */
package com.talvario.ixviria.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.EmailUtils;

import java.net.HttpURLConnection;

/**
 * Serves both as the WebView's client for link routing and as the builder and owner of the dialog
 * that hosts it.
 */
public class DwWebViewClient extends WebViewClient {
    public String TAG = "DwWebViewClient";
    /**
     * Created in showWebView; the close listeners dismiss it, so they assume showWebView has run
     * before any tap.
     */
    public Dialog mDialog;
    public DwApp mApp = null;
    public Button mCloseButton;
    /**
     * Only assigned in handleLmPromo, and resetDialog acts only while it is non-null, so it marks
     * that promo content has been set up.
     */
    public StandardButtonHelper emailButton;

    public DwWebViewClient(DwApp app) {
        mApp = app;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any link tap closes the dialog before the link is handled.
        if (mDialog != null) mDialog.dismiss();
        if (url.startsWith("http://" + mApp.getString(R.string.ixviria_url_scheme).toLowerCase())) {
            url = url.replace("http://" + mApp.getString(R.string.ixviria_url_scheme).toLowerCase(), mApp.getString(R.string.ixviria_url_scheme).toLowerCase() + "://");
        }
        // App-scheme links are handed to the activity, and returning true stops the WebView from
        // loading them itself.
        if (url.startsWith(mApp.getString(R.string.ixviria_url_scheme).toLowerCase())) {
            Uri uri = Uri.parse(url);
            mApp.handleLink(uri);
            return true;
        }
        // Any other URL opens in whatever external app handles ACTION_VIEW, and returning true
        // keeps the WebView from navigating away from the dialog content.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mApp.startActivity(intent);
        return true;
    }

    public View buildWebView(final String html) {
        LayoutInflater li = (LayoutInflater) mApp
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; showWebView detaches the view from any parent before using it
        // as dialog content.
        View dialogView = li.inflate(R.layout.fragment_dialog_web_view, null);

        setHtml(dialogView, html);

        //Handle the button
        mCloseButton = dialogView.findViewById(R.id.dialogCloseButton);
        // Plain dismissal; handleLmPromo replaces this listener with one that also sends
        // analytics.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        return dialogView;
    }

    /**
     * Starts a profile load so that mApp.mProfile may be available by the time the user submits an
     * address, and shows the email input only while PREF_USER_SET_EMAIL is false or absent.
     */
    public void handleLmPromo(View dialogView) {
        mApp.getModel().getAccountManager().loadProfile();
        final LinearLayout lmEmailInput = dialogView.findViewById(R.id.lm_email_input);
        final EditText emailView = dialogView.findViewById(R.id.dialogEmailEditText);
        emailButton = new StandardButtonHelper(dialogView, R.id.lm_email_button,
                R.id.standardButtonText, R.id.standardButtonLoading);

        //Email input is only shown while the user has not set an email
        if (!mApp.getSharedPreferences().getBoolean("PREF_USER_SET_EMAIL", false)) {
            lmEmailInput.setVisibility(View.VISIBLE);
        } else {
            lmEmailInput.setVisibility(View.GONE);
        }

        // Loading turns on first, then is cleared on every path except a successful push: an
        // invalid address or a failed push shows an error, a null profile clears it silently, and
        // after a successful push resetDialog is what clears it.
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On success resetDialog clears this loading state.
                emailButton.setLoading(true);
                String email = emailView.getText().toString();
                if (!EmailUtils.isValidEmail(email)) {
                    emailView.setError(mApp.getString(R.string.dash_email_dialog_invalid));
                    emailButton.setLoading(false);

                } else if (mApp.mProfile != null) {
                    mApp.mProfile.email = email;

                    mApp.getModel().getAccountManager().pushProfile(mApp.mProfile, new NetworkCallback<Profile>() {
                        @Override
                        public void post(Profile profile) {
                            // A 400 response is reported as an invalid address; any other failure
                            // code gets the general failure message.
                            if (!profile.isSuccess) {
                                emailButton.setLoading(false);
                                if (profile.httpCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                                    emailView.setError(
                                            mApp.getString(R.string.dash_email_dialog_invalid));

                                } else {
                                    emailView.setError(
                                            mApp.getString(R.string.dash_email_dialog_failure));
                                }
                            }
                        }
                    });
                } else {
                    emailButton.setLoading(false);
                }
            }
        });

        // Overrides the close listener set in buildWebView so that closing the promo dialog also
        // sends an analytics event.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.sendAnalyticsResolved(
                        mApp.getResources().getString(R.string.analytics_dashboard),
                        mApp.getResources().getString(R.string.analytics_action_dashboard_promo_dialog_close),
                        mApp.getResources().getString(R.string.analytics_actionlabel_action),
                        0);
                mDialog.dismiss();
            }
        });
    }

    /**
     * Does nothing unless the dialog is showing and handleLmPromo has created the email button;
     * then it clears loading, cancels the dialog and moves the app to the promo code target view.
     */
    public void resetDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            if (emailButton != null) {
                emailButton.setLoading(false);
                mDialog.cancel();
                mApp.showTargetView("TARGET_VIEW_PROMO_CODE");
            }
        }
    }

    /**
     * Makes this object the page's WebViewClient so link taps reach shouldOverrideUrlLoading;
     * JavaScript is on or off according to a boolean resource, and a null html leaves the WebView
     * empty.
     */
    public void setHtml(View dialogView, String html) {
        WebView webView = dialogView.findViewById(R.id.dialogWebView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(
                mApp.getResources().getBoolean(R.bool.javaScriptEnabled));
        webView.setWebViewClient(this);
        if (html != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (html.contains(mApp.getString(R.string.ixviria_url_scheme) + "://")) {
                    String httpUrlScheme = new StringBuilder("http://")
                            .append(mApp.getString(R.string.ixviria_url_scheme)).toString();
                    html = html.replace(mApp.getString(R.string.ixviria_url_scheme) + "://", httpUrlScheme);
                }
            }
            // Points image sources without a slash into the assets folder: in <img
            // src="logo.png">, the webview_assets_folder string is inserted right after src=".
            // The scan stops when no double-quoted src follows the current <img.
            if (html.contains("<img")) {
                // imgfile spans from src=" up to the closing quote, so the slash test covers the
                // value plus that prefix; for src="img/a.png" the slash keeps the value unchanged,
                // and the search for the closing quote begins at fsIdx + 6, one character into the
                // value.
                int Idx = 0;
                while ((Idx = html.indexOf("<img", Idx)) != -1) {
                    int fsIdx, fsIdx2;
                    fsIdx = html.indexOf("src=\"", Idx);
                    if (fsIdx == -1) break;
                    fsIdx2 = html.indexOf("\"", fsIdx + 6);
                    if (fsIdx2 == -1) break;
                    // Idx moves past this tag's src value so the next indexOf finds the following
                    // <img; after an insertion the text has shifted right, which leaves Idx inside
                    // the value but still before the next tag.
                    Idx = fsIdx2;
                    String imgfile = html.substring(fsIdx, fsIdx2);
                    // Image files without a path are loaded from the assets folder
                    if (!imgfile.contains("/")) {
                        String htmldata1 = html.substring(0, fsIdx);
                        String htmldata2 = html.substring(fsIdx);
                        // replaceFirst runs on the text starting at fsIdx, so only this tag's
                        // src=" receives the assets folder prefix.
                        html = new StringBuilder(htmldata1).append(
                                htmldata2.replaceFirst("src=\"",
                                        new StringBuilder("src=\"")
                                                .append(mApp.getString(R.string.webview_assets_folder)).toString())
                        ).toString();
                    }
                }
            }

            // Loads the rewritten markup as UTF-8 HTML.
            webView.loadDataWithBaseURL("", html, "text/html; charset=utf-8",
                    "UTF-8", "");
        }
    }

    /**
     * Removing the view from an earlier parent is required because a view that still has a parent
     * cannot be set as dialog content; each call also replaces mDialog with a new Dialog.
     */
    public void showWebView(View dialogView, String currentTargetView) {
        if (dialogView.getParent() != null) {
            ((ViewGroup) dialogView.getParent()).removeView(dialogView);
        }
        mDialog = new Dialog(mApp);
        // Promo email handling is added only when the target view is TARGET_VIEW_PROMO_CODE and
        // the app runs under one specific package name.
        if (currentTargetView != null && currentTargetView.equals("TARGET_VIEW_PROMO_CODE") && mApp.getPackageName().equals("com.libertymutual.auto.tbyb")) {
            DwApplication.AppAnalyticsSingleton.sendAnalyticsResolved(
                    mApp.getResources().getString(R.string.analytics_dashboard),
                    mApp.getResources().getString(R.string.analytics_action_dashboard_promo_dialog_open),
                    mApp.getResources().getString(R.string.analytics_actionlabel_action),
                    0);
            handleLmPromo(dialogView);
        }
        // The title bar has to be removed before setContentView, which Android requires for window
        // features.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDialog.setContentView(dialogView);
        mDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        mDialog.show();
    }
}
