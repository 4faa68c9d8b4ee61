// Stand-in for the platform's Label: its text is recorded on the view.
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        show("text", text);
    }
}
