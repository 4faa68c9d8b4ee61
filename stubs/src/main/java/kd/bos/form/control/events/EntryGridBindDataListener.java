package kd.bos.form.control.events;

/** Stand-in for the platform's EntryGridBindDataListener. */
public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
