package kd.bos.form.field.events;

/** Stand-in for the platform's BeforeF7SelectListener. */
@FunctionalInterface
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
