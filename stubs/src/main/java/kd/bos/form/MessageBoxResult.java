// Stand-in for the platform's MessageBoxResult: the button that answered a confirm box (OK reports Yes).
package kd.bos.form;

public enum MessageBoxResult {
    None(0), Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }
}
