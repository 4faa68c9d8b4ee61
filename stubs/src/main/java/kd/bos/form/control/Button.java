package kd.bos.form.control;

/** Stand-in for the platform's Button. */
public class Button extends Control {

    public void setText(String text) {
        show("text", text);
    }
}
