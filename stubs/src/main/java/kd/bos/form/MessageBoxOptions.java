package kd.bos.form;

/** Stand-in for the platform's MessageBoxOptions: the buttons of a confirm box. */
public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel
}
