package app.ui.model;

/**
 * One row of an FAQ answer's two-column table (SingleFaqFragment builds them, FaqAdapter2 shows
 * them): the left cell and the right cell.
 */
public class FaqRow {
    public final CharSequence left;
    public final CharSequence right;

    public FaqRow(CharSequence left, CharSequence right) {
        this.left = left;
        this.right = right;
    }
}
