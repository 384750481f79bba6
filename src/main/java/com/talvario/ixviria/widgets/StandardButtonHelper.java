/*
 * Keeps two flags, enabled and loading, and each setter sets the layout's clickable state to
 * enabled and not loading. This lets either setter run in any order without undoing the other.
 */
package com.talvario.ixviria.widgets;

import android.view.View;
import android.widget.TextView;

/**
 * The app's standard button: a clickable layout holding a label and a progress spinner. While
 * loading the spinner replaces the label and the button takes no taps.
 */
public class StandardButtonHelper {
    public final View layout;
    public final TextView text;
    public final View loading;
    private boolean enabled = true;
    private boolean isLoading;

    public StandardButtonHelper(View root, int layoutId, int textId, int loadingId) {
        layout = root.findViewById(layoutId);
        // The label and spinner are looked up inside the layout, so their ids must belong to its
        // children.
        text = layout.findViewById(textId);
        loading = layout.findViewById(loadingId);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        layout.setOnClickListener(listener);
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
        this.loading.setVisibility(loading ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the label's space, so the button keeps its size while
        // the spinner shows.
        text.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        layout.setEnabled(enabled && !loading);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        layout.setEnabled(enabled && !isLoading);
        text.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return enabled && !isLoading;
    }

    public boolean performClick() {
        return layout.performClick();
    }

    public void setVisibility(int visibility) {
        layout.setVisibility(visibility);
    }
}
