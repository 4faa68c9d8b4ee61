package kd.bos.form;

/** Stand-in for the platform's ConfirmTypes. */
public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
