// Stand-in for the platform's ComboEdit: its choices are recorded on the view.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
