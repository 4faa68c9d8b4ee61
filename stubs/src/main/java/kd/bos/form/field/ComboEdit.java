package kd.bos.form.field;

import java.util.List;

/** Stand-in for the platform's ComboEdit: its choices are recorded on the view. */
public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        show("comboItems", items);
    }
}
