// Stand-in for the platform's BaseDataServiceHelper: which records of a basedata an org may use.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

/**
 * A record with a creating org ("createorg") is shared down the org tree: an org uses the records created by
 * itself or by one of its parents; a record without one is shared with every org.
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        com.alibaba.fastjson.JSONObject fields = Meta.form(Meta.entityOf(entityNumber)).getJSONObject("fields");
        if (fields == null || !fields.containsKey("createorg")) {
            return new QFilter("id", "!=", 0L);
        }
        return QFilter.isNull("createorg").or(new QFilter("createorg", "in", orgAndParents(orgId)));
    }

    static List<Long> orgAndParents(Long orgId) {
        List<Long> ids = new ArrayList<>();
        DynamicObject org = orgId == null ? null : Store.load("bos_org", orgId);
        while (org != null && !ids.contains(org.getLong("id"))) {
            ids.add(org.getLong("id"));
            org = org.getDynamicObject("parent");
        }
        return ids;
    }
}
