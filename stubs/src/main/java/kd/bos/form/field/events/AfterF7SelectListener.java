package kd.bos.form.field.events;

/** Stand-in for the platform's AfterF7SelectListener. */
@FunctionalInterface
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
