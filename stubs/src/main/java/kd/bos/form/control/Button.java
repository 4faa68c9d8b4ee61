package kd.bos.form.control;

/** Stand-in for the platform's Button. */
public class Button extends Control {
}
