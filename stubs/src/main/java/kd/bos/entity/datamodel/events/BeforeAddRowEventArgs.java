// Stand-in for the platform's BeforeAddRowEventArgs: a cancel stops the new row.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeAddRowEventArgs {
    private final EntryProp entryProp;
    private boolean cancel;

    public BeforeAddRowEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public boolean isCancel() {
        return cancel;
    }
}
