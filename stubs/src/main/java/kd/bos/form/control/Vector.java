package kd.bos.form.control;

/** Stand-in for the platform's Vector (an icon control that can be clicked). */
public class Vector extends Control {
}
