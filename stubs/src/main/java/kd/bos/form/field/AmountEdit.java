// Stand-in for the platform's AmountEdit (a decimal field shown as an amount).
package kd.bos.form.field;

public class AmountEdit extends DecimalEdit {
}
