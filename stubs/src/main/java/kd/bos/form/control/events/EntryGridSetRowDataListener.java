package kd.bos.form.control.events;

/** Stand-in for the platform's EntryGridSetRowDataListener. */
public interface EntryGridSetRowDataListener {
    void entryGridSetRowData(EntryGridSetRowDataEvent e);
}
