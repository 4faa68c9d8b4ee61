// Stand-in for the platform's BillList: the rows of a list and the ones picked.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();

    private ListView list() {
        return (ListView) view;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentRow();
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = list().getCurrentRow();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    /** Moves the focus to the row of that id, when the list shows it. */
    public void setFocusRowPkId(Object pk) {
        for (kd.bos.dataentity.entity.DynamicObject r : list().getRows()) {
            if (String.valueOf(r.getPkValue()).equals(String.valueOf(pk))) {
                list().select(java.util.Collections.singletonList(r.getPkValue()));
                return;
            }
        }
    }

    public String getEntityId() {
        return list().getEntityId();
    }

    public void removeSelectRow(String pk) {
        list().getSelectedRows().removeIf(r -> String.valueOf(r.getPrimaryKeyValue()).equals(pk));
    }

    public void refresh() {
        list().refresh();
    }
}
