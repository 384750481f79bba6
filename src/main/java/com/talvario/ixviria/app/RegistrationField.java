/*
 * An abstract base for one input in a registration form, built from the LinearLayout it draws
 * into, a LayoutInflater and a helper that supplies the registration fragment. Subclasses inflate
 * the field, validate it, copy its value into a Profile and handle autofill. The base class holds
 * the field's settings (name, header, footer, icon, dialog values, neighbours) behind setters and
 * can append header and footer rows to the shared layout. The constructor sets empty defaults, so
 * each setter is optional.
 */
package com.talvario.ixviria.app;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.sdk.types.Profile;

import java.util.ArrayList;

public abstract class RegistrationField {

    /**
     * Set through setHideWithFacebook; the base class does not read it, and the abstract
     * hideFieldWithFacebook is implemented separately by each subclass.
     */
    public boolean hideWithFacebook;
    public boolean showLineAbove;
    public boolean isOptional = false;
    public String type;
    public String fieldName;
    public String fieldHeader;
    public String fieldFooter;
    public TextView tvHeader;
    public TextView tvFooter;
    /**
     * Both start empty; nothing in this class derives neighbors from neighborStrings.
     */
    public String[] neighborStrings;
    public ArrayList<RegistrationField> neighbors;
    public Drawable icon;
    public String[] dialogValues;
    public String dialogBoxTitle;
    public String dialogText;
    public LayoutInflater inflater;
    public Profile profile;
    public LinearLayout linear;
    public View lineAbove;
    public Drawable drawableLeft;
    public RegistrationFragment registrationFragment;

    public RegistrationField(String type, LinearLayout linear,
                             LayoutInflater inflater,
                             RegistrationHelper helper) {
        // Strings and arrays start empty rather than null, so their getters return non-null values
        // until a setter stores null. showLineAbove, lineAbove, tvHeader and tvFooter keep their
        // Java defaults.
        this.type = type;
        this.neighborStrings = new String[0];
        this.neighbors = new ArrayList<>();
        this.linear = linear;
        this.inflater = inflater;
        this.fieldName = "";
        this.fieldHeader = "";
        this.fieldFooter = "";
        this.icon = null;
        this.dialogValues = new String[0];
        this.dialogBoxTitle = "";
        this.dialogText = "";
        this.profile = null;
        this.drawableLeft = null;
        this.hideWithFacebook = false;

        // The helper must be non-null, because its registrationFragment is read here.
        this.registrationFragment = helper.registrationFragment;
    }

    public abstract void fillProfile(Profile profile);

    public abstract boolean didFillProfile(Profile profile);

    public abstract boolean isEmpty();

    public abstract boolean isValid();

    public abstract void processFocusAutofill(RegistrationField move_to, String s);

    public abstract void inflateField();

    public abstract EditText getEditText();

    public abstract Boolean isValidCustom();

    public boolean isOptional() {
        return isOptional;
    }

    public void setOptional(boolean optional) {
        isOptional = optional;
    }

    public void setShowLineAbove(boolean showLineAbove) {
        this.showLineAbove = showLineAbove;
    }

    public abstract boolean hideFieldWithFacebook();

    /*
            Functions common to all fields
     */
    // simply prints out title, if excists
    public void displayHeader() {
        // The subtitle row is inflated on every call but added to linear only when fieldHeader is
        // non-empty; for null or "" nothing is added and tvHeader keeps its previous value. The
        // row goes to the end of linear, so where it appears depends on when this is called
        // relative to the other rows.
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.reg_subtitle, null, false);

        if (fieldHeader == null || fieldHeader.equals("")) {

        } else {
            linear.addView(rl);
            tvHeader = (TextView) rl.findViewById(R.id.tvRegSubtitle);
            tvHeader.setText(fieldHeader);
        }
    }

    // simply prints out footer, if excists
    public void displayFooter() {
        // Uses the same subtitle layout and text view id as the header, so the header and footer
        // rows look alike; an empty or null footer adds nothing.
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.reg_subtitle, null, false);

        if (fieldFooter == null || fieldFooter.equals("")) {

        } else {
            linear.addView(rl);
            tvFooter = (TextView) rl.findViewById(R.id.tvRegSubtitle);
            tvFooter.setText(fieldFooter);
        }
    }

    // getters, setters

    public String getType() {

        return type;
    }

    public void setType(String type) {

        this.type = type;
    }

    public String[] getNeighborStrings() {

        // Returns the stored array itself, so a caller's changes to it change this field's data.
        return neighborStrings;
    }

    public void setNeighborStrings(String[] neighborStrings) {

        // Stores the caller's array reference without copying it.
        this.neighborStrings = neighborStrings;
    }

    public ArrayList<RegistrationField> getNeighbors() {

        // Returns the live list; adding to it changes this field's neighbours directly.
        return neighbors;
    }

    public void setNeighbors(ArrayList<RegistrationField> neighbors) {

        this.neighbors = neighbors;
    }

    public String getFieldName() {

        return fieldName;
    }

    public void setFieldName(String fieldName) {

        this.fieldName = fieldName;
    }

    public String getFieldHeader() {

        return fieldHeader;
    }

    public void setFieldHeader(String fieldHeader) {

        this.fieldHeader = fieldHeader;
    }

    public String getFieldFooter() {

        return this.fieldFooter;
    }

    public void setFieldFooter(String fieldFooter) {

        this.fieldFooter = fieldFooter;
    }

    public Drawable getIcon() {

        return icon;
    }

    public void setIcon(Drawable icon) {

        this.icon = icon;
    }

    public Profile getProfile() {

        return profile;
    }

    public void setProfile(Profile profile) {

        this.profile = profile;
    }

    public String[] getDialogValues() {

        return dialogValues;
    }

    public void setDialogValues(String[] dialogValues) {

        this.dialogValues = dialogValues;
    }

    public String getDialogBoxTitle() {

        return dialogBoxTitle;
    }

    public void setDialogBoxTitle(String dialogBoxTitle) {

        this.dialogBoxTitle = dialogBoxTitle;
    }

    public String getDialogText() {

        return dialogText;
    }

    public void setDialogText(String dialogText) {

        this.dialogText = dialogText;
    }

    public void setDrawableLeft(Drawable drawableLeft) {

        this.drawableLeft = drawableLeft;
    }

    public void setHideWithFacebook(boolean hideWithFacebook) {

        this.hideWithFacebook = hideWithFacebook;
    }
}
