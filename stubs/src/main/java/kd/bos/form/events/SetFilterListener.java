package kd.bos.form.events;

/** Stand-in for the platform's SetFilterListener. */
public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
