package com.talvario.ixviria.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.registrationFields.EmailField;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.sdk.types.Profile;

import app.listeners.RegistrationEmailHelpListener;

/**
 * Builds one text row for the registration screen from the clickable_tv layout and appends it to
 * the screen's header or footer. The type name passed in picks one of four styling methods, and
 * three of them also attach a click action: whyEmail opens the email help, webLink opens mUrl in a
 * browser, and returningUser opens the PIN login screen. returningUserClick and whyEmailClick can
 * also set mShouldHideWithFaceook, so they must run before the add step at the end of the
 * constructor. When that flag is set the row is never added, although getTv still returns its
 * TextView.
 */
public class ClickableTv {
    public Context mContext;
    public RegistrationFragment mRegistrationFragment;
    public EmailField mEmailField;
    public String mUrl;
    public Profile p;
    public MarketingMaterial mWhyEmailMaterial;
    public Typeface mDefaultTypeface;


    public enum FieldType {
        whyEmail, webLink, nonClickable, returningUser
    }

    /**
     * This is the caller's request to hide the row. mShouldHideWithFaceook below holds the
     * decision actually worked out from the profile.
     */
    private boolean mHideWithFacebook;
    //in case the clickableField is not in the header but in the footer,
    //we need to know if the footer is being hidden because the user logged in with facebook
    //the email field in the header will tell us here if the user logged in with facebook
    private boolean mShouldHideWithFaceook = false;

    private TextView mTv;

    public TextView getTv(){
        return mTv;
    }

    public ClickableTv(String typeStr, int textResId, String text, String url, boolean addToFooter, boolean hideWithFacebook, Context context, RegistrationFragment registrationFragment, EmailField emailField, LayoutInflater inflater, View fragmentView) {

        this.mContext = context;

        this.mRegistrationFragment = registrationFragment;
        this.mEmailField = emailField;
        this.mUrl = url;

        this.mHideWithFacebook = hideWithFacebook;
        // The profile comes from the fragment's registration helper. returningUserClick reads
        // p.facebookToken without a null check, so a returningUser row needs a non-null profile.
        this.p = mRegistrationFragment.registrationHelper.p;
        // whyEmailClick uses the resolved popup material to decide whether to attach the help
        // listener.
        this.mWhyEmailMaterial = registrationFragment.mMarketing
                .resolve("REGISTER_EMAIL_INFO_POPUP");

        mDefaultTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.default_font));

        // The row is inflated with no parent, and it is attached further down only if it is not
        // hidden.
        RelativeLayout cltv = (RelativeLayout) inflater.inflate(R.layout.clickable_tv, null, false);

        mTv = cltv.findViewById(R.id.tvClickable);

        // A resource id of 0 means no resource was given, so the plain text argument is used
        // instead.
        if (textResId != 0) {
            mTv.setText(textResId);
        } else {
            mTv.setText(text);
        }

        // valueOf needs the exact constant name, such as "webLink". Any other string throws
        // IllegalArgumentException before the row is built.
        FieldType type = FieldType.valueOf(typeStr);

        switch (type){
            case whyEmail:
                whyEmailClick();
                break;
            case webLink:
                webLinkClick();
                break;
            case nonClickable:
                nonClickableLink();
                break;
            case returningUser:
                returningUserClick();
                break;
        }

        // Both containers are looked up, but addToFooter picks which one receives the row.
        LinearLayout header = (LinearLayout) fragmentView.findViewById(R.id.register_button_header);
        LinearLayout footer = (LinearLayout) fragmentView.findViewById(R.id.register_button_footer);

        // Because of the styling calls above, this flag already reflects the profile when it is
        // checked here.
        if (! mShouldHideWithFaceook ){
            if (addToFooter){
                footer.addView(cltv);
            } else {
                header.addView(cltv);
            }
        }
    }

    private void nonClickableLink() {
        // setTextAppearance(int) exists only from API 23, so older devices use the overload that
        // takes a Context. The same branch appears in each styling method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTv.setTextAppearance(R.style.nonClickableTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.nonClickableTv);
        }

        // The asset font is applied after the style, so it overrides any typeface the style sets.
        if (mDefaultTypeface != null){
            mTv.setTypeface(mDefaultTypeface);
        }
    }

    private void returningUserClick() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTv.setTextAppearance(R.style.returningUserTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.returningUserTv);
        }

        if (mDefaultTypeface != null){
            mTv.setTypeface(mDefaultTypeface);
        }

        mTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without an email field the PIN screen opens with no email. Otherwise it is
                // pre-filled with the trimmed email the user typed.
                if (mEmailField == null) {
                    mRegistrationFragment.mActivity.showFragment("LoginRequestPinFragment",
                            LoginRequestPinFragment.newInstance());
                } else {
                    String email = mEmailField.mEmailEditText.getText().toString().trim();

                    mRegistrationFragment.mActivity.showFragment("LoginRequestPinFragment",
                            LoginRequestPinFragment.newInstance(email));
                }
            }
        });

        // A returning-user row is hidden only when the profile has a Facebook token and the caller
        // asked for hiding.
        if (p.facebookToken != null) {
            if (mHideWithFacebook) {
                mShouldHideWithFaceook = true;
            }
        }

    }

    private void webLinkClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTv.setTextAppearance(R.style.webLinkTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.webLinkTv);
        }

        if (mDefaultTypeface != null){
            mTv.setTypeface(mDefaultTypeface);
        }

        mTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty URL makes the click do nothing.
                if (mUrl == null || mUrl.equals("")) {
                    return;
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(mUrl));
                    mContext.startActivity(browserIntent);
                }
            }
        });
    }

    private void whyEmailClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTv.setTextAppearance(R.style.whyEmailTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.whyEmailTv);
        }

        if (mDefaultTypeface != null){
            mTv.setTypeface(mDefaultTypeface);
        }

        // When the popup text does not resolve, no listener is attached, so the styled text cannot
        // be clicked.
        if (mWhyEmailMaterial != null && mWhyEmailMaterial.text != null) {
            mTv.setOnClickListener(new RegistrationEmailHelpListener(this));
        }

        if (p != null) {
            // A non-empty profile email has the same effect as Facebook login here. With hiding
            // requested, the why-email row is left out.
            if (p.email != null && !p.email.toString().equals("")) {
                if (mHideWithFacebook) {
                    mShouldHideWithFaceook = true;
                }
            }
        }
    }
}
