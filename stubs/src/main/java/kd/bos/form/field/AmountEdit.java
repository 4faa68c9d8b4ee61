package kd.bos.form.field;

/** Stand-in for the platform's AmountEdit (a decimal field shown as an amount). */
public class AmountEdit extends DecimalEdit {
}
