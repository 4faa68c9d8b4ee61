package kd.bos.list;

/** Stand-in for the platform's ControlContext: the keys of a list's controls. */
public class ControlContext {

    /** The key of the list control of a list form. */
    public String getBillListId() {
        return "billlistap";
    }
}
