// Stand-in for the platform's EntryGrid: the grid of an entry, with its selected rows and focus, and rows
// pasted into it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Query;

public class EntryGrid extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<EntryGridSetRowDataListener> setRowDataListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private String focusField;

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addSetRowDataListener(EntryGridSetRowDataListener listener) {
        setRowDataListeners.add(listener);
    }

    /**
     * The user pastes rows of values into the grid from a row on. For each row the set-row-data
     * listeners get the pasted values and the filters of its reference fields (the fields' own at
     * first); then the values are set, a reference by its number among the records the filters leave.
     */
    public void paste(int row, List<Map<String, Object>> rows) {
        for (int i = 0; i < rows.size(); i++) {
            EntryGridSetRowDataEvent e = new EntryGridSetRowDataEvent(this, row + i, rows.get(i));
            for (String field : rows.get(i).keySet()) {
                if (getModel().getProperty(field) instanceof BasedataProp) {
                    e.getQFilters().put(field, new ArrayList<>(((BasedataEdit) view.getControl(field)).getQFilters()));
                }
            }
            for (EntryGridSetRowDataListener l : new ArrayList<>(setRowDataListeners)) {
                l.entryGridSetRowData(e);
            }
            for (Map.Entry<String, Object> v : rows.get(i).entrySet()) {
                Object value = v.getValue();
                if (e.getQFilters().containsKey(v.getKey())) {
                    List<QFilter> filters = new ArrayList<>(e.getQFilters().get(v.getKey()));
                    filters.add(new QFilter("number", "=", String.valueOf(value)));
                    List<DynamicObject> found = Query.load(((BasedataProp) getModel().getProperty(v.getKey())).getBaseEntityId(),
                            filters.toArray(new QFilter[0]), null);
                    if (found.isEmpty()) {
                        Host.effect("[" + view.getFormId() + "] paste " + v.getKey() + "[" + (row + i) + "] " + value
                                + " matches no record of " + filters.subList(0, filters.size() - 1));
                    }
                    value = found.isEmpty() ? null : found.get(0);
                }
                getModel().setValue(v.getKey(), value, row + i);
            }
        }
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return bindDataListeners;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
        show("selectRows", java.util.Arrays.toString(selectRows));
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }

    public EntryState getEntryState() {
        return new EntryState(focusField, getModel().getEntryCurrentRowIndex(key));
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
        view.controlState(fieldKey, "mustInput", mustInput);
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        view.controlState(fieldKey, property, value);
    }
}
