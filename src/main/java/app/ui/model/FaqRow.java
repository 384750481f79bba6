package app.ui.model;

/**
 * One row of an FAQ answer's two-column table: the left and the right cell.
 */
public class FaqRow {
    public CharSequence left;
    public CharSequence right;

    public FaqRow(CharSequence left, CharSequence right) {
        this.left = left;
        this.right = right;
    }
}
