/*
 * Shows a full-screen badge dialog with a title, message, summary and badge image, in color when
 * the badge is achieved and in gray when it is not. newInstance fills the fields directly, and the
 * dialog reads them when Android calls onCreateDialog. Sharing is offered only for achieved badges
 * with sharing requested. In that case the share button passes the screenshot area and the
 * marketing texts to the hosting TabActivity, which was captured in onAttach.
 */
package com.talvario.ixviria.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.talvario.ixviria.R;
import com.talvario.ixviria.app.MarketingMaterialsManager;
import com.talvario.ixviria.app.TabActivity;
import com.talvario.sdk.Model;

public class BadgeDialog extends DialogFragment {
    public String TAG = "BadgeDialog";
    public TextView dialogTitle;
    public TextView dialogMessage;
    public TextView dialogSummary;
    public Context mContext;
    public ImageView dialogBadgeImage;
    public Button closeButton;
    public ImageView mShareButton;
    public LinearLayout bottomLayout;

    public  String mTitle, mUrl, mMessage, mSummary;
    public boolean mIsAchieved, mShareEnabled;

    private TabActivity mShareActivity;
    private View mScreenShotView;
    private Model mModel;

    /**
     * Values go straight into fields on the new instance. The message is trimmed and each null
     * string gets fallback text, so onCreateDialog never sets null text or loads a null image
     * address.
     */
    public static BadgeDialog newInstance(String title, String message, String url, String summary, boolean isAchieved, Context context, Model model, boolean enableShare){
        BadgeDialog badgeDialog = new BadgeDialog();

        badgeDialog.mTitle = title == null ? "No titile" : title;
        badgeDialog.mMessage = message == null ? "No message" : message.trim();
        badgeDialog.mUrl =  url == null ? "https://encrypted-tbn1.gstatic.com/images?q=tbn:ANd9GcQPMmWMkmz6gsijN-HgEnRGJYydxV-82vsPuC3J3sgW9QffV9H9": url;
        badgeDialog.mSummary = summary == null ? "No summary" : summary;
        badgeDialog.mIsAchieved = isAchieved;
        // Sharing needs both the caller's flag and an achieved badge; for example, enableShare
        // true with isAchieved false leaves sharing off.
        badgeDialog.mShareEnabled = enableShare && isAchieved;
        badgeDialog.mModel = model;
        badgeDialog.mContext = context;

        return badgeDialog;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a TabActivity or this cast throws; the share click still
        // checks mShareActivity for null before using it.
        mShareActivity = (TabActivity) activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, which is why the title is
        // removed before the layout is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.fragment_dialog_badge);
        // Replaces the default window background with a transparent one, so only the layout's own
        // backgrounds are drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton = (Button) dialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        mShareButton = (ImageView) dialog.findViewById(R.id.share_button);
        // The screenshot area is looked up only when sharing is enabled. Otherwise mScreenShotView
        // stays null and the button is GONE, so its click listener below cannot fire.
        if(mShareEnabled) {
            mShareButton.setVisibility(View.VISIBLE);
            mScreenShotView = dialog.findViewById(R.id.screenshot_area);
        }else {
            mShareButton.setVisibility(View.GONE);
        }

        mShareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The share texts are resolved from MarketingMaterialsManager keys, and the badge
                // text is a format string that receives the badge title.
                MarketingMaterialsManager mm = MarketingMaterialsManager.get(getActivity());
                if(mShareActivity != null)
                    mShareActivity.share(
                        mm.resolve("SHARE_TITLE_BADGE").text,
                        mm.resolve("SHARE_URL").text,
                        String.format(mm.resolve("SHARE_TEXT_BADGE").text, mTitle),
                        mScreenShotView
                        );
            }
        });

        dialogBadgeImage = (ImageView) dialog.findViewById(R.id.dialog_badge_image);
        dialogTitle = (TextView) dialog.findViewById(R.id.title);
        dialogTitle.setText(mTitle);
        dialogMessage = (TextView) dialog.findViewById(R.id.message_dialog);
        dialogMessage.setText(mMessage);
        dialogSummary = (TextView) dialog.findViewById(R.id.summaryDialog);
        dialogSummary.setText(mSummary);

        View shareLayout = dialog.findViewById(R.id.share_layout);

        bottomLayout = (LinearLayout) dialog.findViewById(R.id.bottom_layout);

        // Achieved badges get the colored backgrounds and load the image from mUrl through Glide,
        // using the context passed to newInstance. Other badges get the gray backgrounds and a
        // local placeholder image.
        if(mIsAchieved) {
            shareLayout.setBackgroundResource(R.drawable.badge_dialog_title);
            dialogTitle.setBackgroundResource(R.drawable.badge_dialog_title);
            bottomLayout.setBackgroundResource(R.drawable.badge_dialog_bottom);
            closeButton.setBackgroundResource(R.drawable.badge_dialog_close);
            Glide.with(mContext).load(mUrl).into(dialogBadgeImage);
        }else {
            shareLayout.setBackgroundResource(R.drawable.badge_dialog_title_gray);
            dialogTitle.setBackgroundResource(R.drawable.badge_dialog_title_gray);
            bottomLayout.setBackgroundResource(R.drawable.badge_dialog_bottom_gray);
            closeButton.setBackgroundResource(R.drawable.badge_dialog_close_gray);
            dialogBadgeImage.setImageResource(R.drawable.achievement_no_data);
        }

        return dialog;
    }
}
