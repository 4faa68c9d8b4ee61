// Stand-in for the platform's Vector (an icon control that can be clicked).
package kd.bos.form.control;

public class Vector extends Control {
}
