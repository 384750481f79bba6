/*
 * Welcome screen offering login, terms, sign-up and a language picker: the constructor picks the
 * layout, onActivityCreated routes the four buttons to onClick, onStart and onStop hide and
 * restore the activity's action bar, and onViewCreated shows the current language. Links open in
 * an external viewer through openUrl, which falls back to copying the address when no app can open
 * it.
 */
package app.ixviria.screens;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.util.LanguageUtils;
import com.talvario.sdk.CLog;

import app.ui.trips.language.LanguagePickerDialogFragment;

public class WelcomeFragment extends DwFragment implements View.OnClickListener {

    public WelcomeFragment() {
        mLayoutResId            = R.layout.fragment_welcome_taw;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each view uses this fragment as its listener, so onClick tells them apart by view id.
        mFragmentView.findViewById(R.id.login).setOnClickListener(this);
        mFragmentView.findViewById(R.id.terms).setOnClickListener(this);
        mFragmentView.findViewById(R.id.sign_up).setOnClickListener(this);
        mFragmentView.findViewById(R.id.change_language).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

            CLog.v("WelcomeFragment", "onClick");

            // Ids not matched below are ignored after the log call; login logs a button-press
            // analytics event before switching to MobileNumberFragment.
            if (v.getId() == R.id.login) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle , getString(R.string.analytics_action_welcome_returning_user));
                mActivity.showFragment("MobileNumberFragment");
            } else if(v.getId() == R.id.terms) {
                String url = "https://www.insurer.example/en/landing/terms-and-conditions-drive";
                openUrl(url);
            } else if(v.getId() == R.id.sign_up){
                String url = "https://store.insurer.example/web/store/drive";
                openUrl(url);
            } else if (v.getId() == R.id.change_language) {
                // A new picker is created on each click and shown as a child fragment under the
                // tag "language_picker".
                LanguagePickerDialogFragment languagePickerDialog = new LanguagePickerDialogFragment();
                languagePickerDialog.show(getChildFragmentManager(), "language_picker");
            }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Hiding in onStart and showing in onStop keeps the action bar hidden only while this
        // screen is visible, so screens shown after it get it back.
        mActivity.getSupportActionBar().hide();
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.getSupportActionBar().show();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvLanguage =  view.findViewById(R.id.language);
        // Only the exact code "en" shows the English label and icon; every other language code
        // shows the Arabic label.
        Boolean isEnglish = LanguageUtils.getCurrentLanguage(requireContext()).equals("en");

        if (isEnglish) {
            tvLanguage.setText(R.string.english);
            tvLanguage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_english, 0, 0, 0);
        } else {
            tvLanguage.setText(R.string.arabic);
            tvLanguage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arabic, 0, 0, 0);
        }
        // The whole language row is shown or removed by the enableLanguagePicker boolean resource,
        // whichever label was chosen above.
        view.findViewById(R.id.language_layout).setVisibility(getResources().getBoolean(R.bool.enableLanguagePicker) ? View.VISIBLE : View.GONE);
    }

    public final void openUrl(String url) {
        // If no installed app handles ACTION_VIEW for the address, it is copied to the clipboard
        // as plain text and a long toast tells the user it could not be opened.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", url);
            cm.setPrimaryClip(clip);
            Toast.makeText(mActivity, getString(R.string.open_url_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
