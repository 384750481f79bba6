/*
 * Abstract base for fields whose value is chosen from a fixed list in a single-choice dialog
 * instead of being typed. inflateField shows the first entry of the inherited dialogValues, and a
 * tap on the row opens showStatusDialog. Confirming with OK writes the chosen entry into
 * tvSelection, then fillProfileOnClick passes it to the inherited profile, but only if the
 * subclass's didFillProfile says it is not there yet. Subclasses supply the title styling and the
 * mapping to and from the profile. Because a choice is always shown, the field reports itself
 * valid and never empty, and it has no EditText.
 */
package com.talvario.ixviria.app.registrationFields;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.RegistrationField;
import com.talvario.ixviria.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class DialogField extends RegistrationField {
    public TextView tvSelection;
    public TextView tvTitle;
    public ImageView iv;
    public Context context;
    public RegistrationHelper registrationHelper;

    public DialogField(String title, Context context, LinearLayout linearLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(title, linearLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    /**
     * Makes the whole string bold with one span from index 0 to its length. The string must be
     * non-null.
     */
    private SpannableStringBuilder getBoldString(String string) {

        SpannableStringBuilder sb = new SpannableStringBuilder(string);

        final StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold

        sb.setSpan(bss, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * Called during inflateField after tvTitle has its text and any left drawable, so subclasses
     * can restyle the finished title.
     */
    public abstract void setTitleStyle();

    /**
     * Does nothing when no profile is bound. The didFillProfile check keeps a value that is
     * already present from being written again.
     */
    public void fillProfileOnClick() {
        if (profile != null && !didFillProfile(profile)) {
            fillProfile(profile);
        }
    }

    @Override
    public void inflateField() {
        displayHeader();
        RelativeLayout newLayout = (RelativeLayout) inflater.inflate(R.layout.field_dialog, linear, false);
        linear.addView(newLayout);
        tvSelection = newLayout.findViewById(R.id.registerDialogSelectionTv);
        // Needs at least one value. Index 0 is shown at first, matching the holder below, which
        // also starts at 0.
        tvSelection.setText(dialogValues[0]);
        tvTitle = newLayout.findViewById(R.id.registerDialogTitleTv);
        tvTitle.setText(dialogText);
        // A mutable holder that the anonymous listeners can capture. Each tap in the list updates
        // it, so it keeps the last tapped index and preselects that item when the dialog opens
        // again.
        final AtomicInteger currentSelectedValue = new AtomicInteger();
        newLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same TextView, index holder, values and title are passed each time, so every
                // opening shares one selection state.
                showStatusDialog(tvSelection, currentSelectedValue, dialogValues, dialogBoxTitle);
            }
        });

        if (icon != null) {
            iv = newLayout.findViewById(R.id.registerDialogImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        } else {
            // The left drawable is used only when no icon was set; an icon takes priority.
            if (drawableLeft != null) {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
            }
        }
        setTitleStyle();
        lineAbove = newLayout.findViewById(R.id.registerDialogLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public abstract boolean didFillProfile(Profile profile);

    @Override
    public abstract void fillProfile(Profile profile);

    @Override
    public boolean isValid() {
        // A choice is always shown, so the field is always valid.
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public EditText getEditText() {
        // Returns null because there is no text input; callers must check for it.
        return null;
    }

    @Override
    public void processFocusAutofill(RegistrationField firstRegistrationField, String autoFillValue) {

    }

    @Override
    public Boolean isValidCustom() {
        return null;
    }

    @Override
    public void setDrawableLeft(Drawable drawableLeft) {
        this.drawableLeft = drawableLeft;
    }

    public void showStatusDialog(final TextView tvSelection, final AtomicInteger currentSelectedValue, final String[] values, String title) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(registrationFragment.getActivity(), R.style.AppCompatAlertDialogStyle);
        // Each row uses the single-choice layout with the text view R.id.text, and the held index
        // is checked as the dialog opens.
        alertDialog.setSingleChoiceItems(
                new ArrayAdapter(registrationFragment.getActivity(), R.layout.rtl_single_choice_item, R.id.text, values), currentSelectedValue.get(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap only records the index. The value is applied only when OK is
                        // pressed.
                        currentSelectedValue.set(which);
                    }
                });

        alertDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // With values {"A","B","C"}, tapping the third row and then OK sets "C"
                        // and then tries to fill the profile.
                        tvSelection.setText(values[currentSelectedValue.get()]);
                        fillProfileOnClick();
                    }
                });
        // Cancel closes the dialog and leaves tvSelection and the profile unchanged.
        alertDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        // The title is bolded through a span, not a style attribute.
        alertDialog.setTitle(getBoldString(title));
        AlertDialog finalDialog = alertDialog.create();

        finalDialog.show();
    }
}
