package kd.bos.form.plugin;

/** Stand-in for the platform's IFormPlugin: a plug-in of a form. */
public interface IFormPlugin {
}
