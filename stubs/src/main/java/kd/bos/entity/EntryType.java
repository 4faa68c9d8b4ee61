package kd.bos.entity;

/** Stand-in for the platform's EntryType: the row type of an entry. */
public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;

    public EntryType(String name) {
        super(name);
    }
}
