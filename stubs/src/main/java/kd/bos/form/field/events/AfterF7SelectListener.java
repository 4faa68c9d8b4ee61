// Stand-in for the platform's AfterF7SelectListener.
package kd.bos.form.field.events;

@FunctionalInterface
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
