// Stand-in for the platform's ListDataProvider: reads a page of a list's rows from the stand-in store.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Query;

public class ListDataProvider {
    private ListView listView;

    public void bind(ListView listView) {
        this.listView = listView;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        java.util.List<DynamicObject> all = Query.load(listView.getEntityId(), listView.filters().toArray(new kd.bos.orm.query.QFilter[0]), listView.getOrderBy());
        kd.bos.entity.MainEntityType rowType = kd.bos.stub.Meta.listType(listView.getFormId(), listView.getEntityId());
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        String entry = listView.getListEntry();
        if (entry != null) {
            all = entryRows(all, entry);
        }
        for (int i = start; i < all.size() && (limit <= 0 || i < start + limit); i++) {
            rows.add(rowType == all.get(i).getDataEntityType() ? all.get(i) : listRow(all.get(i), rowType));
        }
        return rows;
    }

    /** A record as a list row with the list-only columns. */
    private static DynamicObject listRow(DynamicObject record, kd.bos.entity.MainEntityType rowType) {
        DynamicObject row = new DynamicObject(rowType);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : record.getDataEntityType().getProperties()) {
            row.set(p.getName(), record.get(p.getName()));
        }
        return row;
    }

    /** An entry list: one row per entry row, each a copy of its record holding just that entry row. */
    private static java.util.List<DynamicObject> entryRows(java.util.List<DynamicObject> heads, String entry) {
        java.util.List<DynamicObject> list = new java.util.ArrayList<>();
        for (DynamicObject head : heads) {
            if (head.getDynamicObjectCollection(entry).isEmpty()) {
                list.add(head);
            }
            for (DynamicObject entryRow : head.getDynamicObjectCollection(entry)) {
                DynamicObject copy = new DynamicObject(head.getDataEntityType());
                for (kd.bos.dataentity.metadata.IDataEntityProperty p : head.getDataEntityType().getProperties()) {
                    if (!p.getName().equals(entry)) {
                        copy.set(p.getName(), head.get(p.getName()));
                    }
                }
                copy.getDynamicObjectCollection(entry).add(entryRow);
                list.add(copy);
            }
        }
        return list;
    }
}
