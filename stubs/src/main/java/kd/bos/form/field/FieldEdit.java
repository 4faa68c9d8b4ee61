// Stand-in for the platform's FieldEdit: the editor of a field; visibility, locks and the required flag are
// recorded on the view.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        show("mustInput", mustInput);
    }

    /** Locks or unlocks the field on one row (the first argument names another key; null for this field). */
    public void setEnable(String key, boolean enable, int rowIndex) {
        view.enable(key == null || key.isEmpty() ? this.key : key, rowIndex, enable);
    }

    /** Shows or hides the field (the first argument names another key; null for this field). */
    public void setVisible(Object key, boolean visible) {
        view.setVisible(visible, key == null || key.toString().isEmpty() ? this.key : key.toString());
    }
}
