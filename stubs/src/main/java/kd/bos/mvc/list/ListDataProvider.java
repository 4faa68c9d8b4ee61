package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Query;

/** Stand-in for the platform's ListDataProvider: reads a page of a list's rows from the stand-in store. */
public class ListDataProvider {
    private ListView listView;

    public void bind(ListView listView) {
        this.listView = listView;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        java.util.List<DynamicObject> all = Query.load(listView.getEntityId(), listView.filters().toArray(new kd.bos.orm.query.QFilter[0]), listView.getOrderBy());
        DynamicObjectCollection rows = new DynamicObjectCollection(kd.bos.stub.Meta.type(listView.getEntityId()), null);
        for (int i = start; i < all.size() && (limit <= 0 || i < start + limit); i++) {
            rows.add(all.get(i));
        }
        return rows;
    }
}
