package kd.bos.form;

/** Stand-in for the platform's ShowType: how a form is shown. */
public enum ShowType {
    Modal, MainNewTabPage, NewTabPage, Floating, InContainer, NonModal, NewWindow, InCurrentForm
}
