package kd.bos.form.field;

/** Stand-in for the platform's ComboEdit: its choices are recorded on the view. */
public class ComboEdit extends FieldEdit {
}
