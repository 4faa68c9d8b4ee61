// Part of the platform stand-in: the data model of an open form.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/**
 * Values are read and written by field key; an entry field takes a row (the entry's current row when none is
 * given), a sub-entry field a row under the current row of its parent entry. A changed value fires
 * propertyChanged at once, except between beginInit and endInit.
 */
public class FormModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private int init;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();

    public FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        currentRows.clear();
        long user = Host.userId();
        Date now = new Date();
        for (String f : new String[] {"creator", "modifier"}) {
            if (type.getProperty(f) instanceof BasedataProp && user != 0L) {
                data.set(f, user);
            }
        }
        // the main org field ("mainorg" of the metadata) takes the current org
        com.alibaba.fastjson.JSONObject meta = Meta.form(type.getName());
        String mainOrg = meta == null ? null : meta.getString("mainorg");
        if (mainOrg != null && Host.orgId() != 0L) {
            data.set(mainOrg, Host.orgId());
        }
        for (String f : new String[] {"createtime", "modifytime"}) {
            if (type.getProperty(f) != null) {
                data.set(f, now);
            }
        }
        dataChanged = false;
    }

    /** Loads a stored record into the model; false when there is no such record. */
    public boolean load(Object pk) {
        DynamicObject o = Store.load(type.getName(), pk);
        if (o == null) {
            return false;
        }
        setDataEntity(o);
        dataChanged = false;
        return true;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return Meta.findProperty(type, key);
    }

    private List<String> path(String key) {
        List<String> path = Meta.entryPath(type, key);
        if (path == null) {
            throw new IllegalArgumentException("表单 " + view.getFormId() + " 没有字段 " + key);
        }
        return path;
    }

    /** The object that holds a key's value: the bill, an entry row or a sub-entry row; null for no such row. */
    private DynamicObject holder(List<String> path, int row, int parentRow) {
        DynamicObject obj = data;
        for (int i = 0; i < path.size(); i++) {
            String entry = path.get(i);
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            boolean last = i == path.size() - 1;
            int r;
            if (last) {
                r = row;
            } else if (i == path.size() - 2 && parentRow >= 0) {
                r = parentRow;
            } else {
                r = getEntryCurrentRowIndex(entry);
            }
            if (r < 0 || rows == null || r >= rows.size()) {
                return null;
            }
            obj = rows.get(r);
        }
        return obj;
    }

    private String entryOf(String key) {
        List<String> p = path(key);
        return p.isEmpty() ? null : p.get(p.size() - 1);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return getValue(key, rowIndex, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex, int parentRowIndex) {
        List<String> path = path(key);
        DynamicObject holder = path.isEmpty() ? data : holder(path, rowIndex, parentRowIndex);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        setValue(key, value, rowIndex, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        List<String> path = path(key);
        DynamicObject holder = path.isEmpty() ? data : holder(path, rowIndex, parentRowIndex);
        if (holder == null) {
            throw new IndexOutOfBoundsException("分录 " + path + " 没有第 " + rowIndex + " 行");
        }
        IDataEntityProperty prop = holder.getDataEntityType().getProperty(key);
        String name = key;
        if (prop == null && key.endsWith("_id")) {
            name = key.substring(0, key.length() - 3);
            prop = holder.getDataEntityType().getProperty(name);
        }
        if (prop instanceof DynamicComplexProperty && value instanceof String && !Values.isEmpty(value)
                && !((String) value).matches("\\d+")) {
            value = byNumber((BasedataProp) prop, (String) value);
        }
        Object old = holder.get(name);
        holder.set(name, value);
        Object now = holder.get(name);
        if (Values.same(old, now) && (old == null) == (now == null)) {
            return;
        }
        dataChanged = true;
        view.valueChanged(key, now, path.isEmpty() ? -1 : rowIndex);
        if (init == 0) {
            int row = path.isEmpty() ? 0 : rowIndex;
            // a cleared field reports null as its new value, whatever empty value it then holds
            ChangeData change = new ChangeData(holder, row, parentRowIndex, old, value == null ? null : now);
            view.firePropertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {change}));
        }
    }

    private Object byNumber(BasedataProp prop, String number) {
        List<DynamicObject> found = Query.load(prop.getBaseEntityId(), new QFilter("number", "=", number).toArray(), null);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        List<String> parents = path(entryKey);
        if (parents.isEmpty()) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parent = holder(parents, getEntryCurrentRowIndex(parents.get(parents.size() - 1)), -1);
        if (parent == null) {
            EntryProp p = (EntryProp) getProperty(entryKey);
            return new DynamicObjectCollection(p.getDynamicCollectionItemPropertyType(), null);
        }
        return parent.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        int count = getEntryRowCountQuiet(entryKey);
        if (r == null || r >= count) {
            return count > 0 ? 0 : -1;
        }
        return r;
    }

    private int getEntryRowCountQuiet(String entryKey) {
        List<String> parents = path(entryKey);
        if (parents.isEmpty()) {
            return data.getDynamicObjectCollection(entryKey).size();
        }
        String up = parents.get(parents.size() - 1);
        Integer parentRow = currentRows.get(up);
        DynamicObject parent = holder(parents, parentRow == null ? 0 : parentRow, -1);
        return parent == null ? 0 : parent.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        EntryProp prop = (EntryProp) getProperty(entryKey);
        if (init == 0) {
            BeforeAddRowEventArgs before = new BeforeAddRowEventArgs(prop);
            view.fireBeforeAddRow(before);
            if (before.isCancel()) {
                return -1;
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(rowIndex, rows.size()));
        DynamicObject row = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
        rows.add(at, row);
        renumber(rows);
        currentRows.put(entryKey, at);
        dataChanged = true;
        if (init == 0) {
            view.fireAfterAddRow(new AfterAddRowEventArgs(prop, new RowDataEntity[] {new RowDataEntity(at, row)}));
        }
        return at;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        EntryProp prop = (EntryProp) getProperty(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[rowCount];
        RowDataEntity[] entities = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
            rows.add(row);
            added[i] = rows.size() - 1;
            entities[i] = new RowDataEntity(added[i], row);
        }
        renumber(rows);
        dataChanged = true;
        if (init == 0 && rowCount > 0) {
            view.fireAfterAddRow(new AfterAddRowEventArgs(prop, entities));
        }
        return added;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        List<Integer> done = new ArrayList<>();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
                done.add(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
        if (init == 0) {
            view.fireAfterDeleteRow(new AfterDeleteRowEventArgs((EntryProp) getProperty(entryKey), sorted));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        // clearing an entry is no row delete: afterDeleteRow does not fire (the template import
        // copies the header amount before it clears the rows)
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /**
     * Does nothing in this stub, which keeps the model only in memory; the platform's model writes
     * its data to the page cache here.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }
}
