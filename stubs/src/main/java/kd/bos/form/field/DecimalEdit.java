package kd.bos.form.field;

/** Stand-in for the platform's DecimalEdit. */
public class DecimalEdit extends FieldEdit {
}
