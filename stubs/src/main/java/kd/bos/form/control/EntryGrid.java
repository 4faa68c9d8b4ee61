package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.HyperLinkClickListener;

/** Stand-in for the platform's EntryGrid: the grid of an entry, with its selected rows and focus. */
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

    public List<EntryGridSetRowDataListener> getSetRowDataListeners() {
        return setRowDataListeners;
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
