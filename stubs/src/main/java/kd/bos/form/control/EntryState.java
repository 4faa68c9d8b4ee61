// Stand-in for the platform's EntryState: the focused cell of an entry grid.
package kd.bos.form.control;

public class EntryState {
    private final String focusField;
    private final int focusRow;

    public EntryState(String focusField, int focusRow) {
        this.focusField = focusField;
        this.focusRow = focusRow;
    }

    public String getFocusField() {
        return focusField;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
