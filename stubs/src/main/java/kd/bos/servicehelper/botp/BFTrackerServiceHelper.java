// Stand-in for the platform's BFTrackerServiceHelper: the links between pushed bills, kept as records of
// botp_bfrecord (sentity, sbillid, sentryid -> tentity, tbillid, tentryid).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

/** A push writes them when its target is saved; data files may hold them too. */
public class BFTrackerServiceHelper {

    /** The source rows of each target bill, by target bill id; bills without a link are left out. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String targetEntityNumber, Long[] targetBillIds) {
        Map<Long, List<BFRow>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter("tentity", "=", targetEntityNumber).and(new QFilter("tbillid", "in", targetBillIds));
        for (DynamicObject link : Query.load("botp_bfrecord", filter.toArray(), null)) {
            BFRowId source = new BFRowId(link.getString("sentity"), link.getLong("sbillid"), link.getLong("sentryid"));
            BFRowId target = new BFRowId(targetEntityNumber, link.getLong("tbillid"), link.getLong("tentryid"));
            map.computeIfAbsent(target.getBillId(), k -> new ArrayList<>()).add(new BFRow(source, target));
        }
        return map;
    }
}
