// Stand-in for the maker's CashFlowItemHelper: a cash-flow item (gl_cashflowitem) has versions, records with
// the same number valid from startdate (inclusive) to enddate (exclusive).
package kd.fi.bd.helper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.stub.Query;
import kd.bos.stub.Store;
import kd.fi.bd.business.vo.AssistEntryVO;
import kd.fi.bd.business.vo.CashFlowItemVO;

/** The version for a period is the enabled one, usable by the org, that is valid at the period's end date. */
public class CashFlowItemHelper {

    /** The versions for the period of the items with these numbers, by number. */
    public static Map<String, CashFlowItemVO> loadForVersion(String[] numbers, Long orgId, Long periodId) {
        Map<String, CashFlowItemVO> result = new LinkedHashMap<>();
        DynamicObject period = Store.load("bd_period", periodId);
        Date date = period == null ? null : period.getDate("enddate");
        if (date == null) {
            return result;
        }
        QFilter filter = new QFilter("number", "in", numbers).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("startdate", "<=", date)).and(new QFilter("enddate", ">", date))
                .and(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId));
        for (DynamicObject item : Query.load("gl_cashflowitem", filter.toArray(), "id")) {
            result.putIfAbsent(item.getString("number"), vo(item));
        }
        return result;
    }

    /** The versions valid at the date of the items with these numbers that pass the test, by number. */
    public static Map<String, CashFlowItemVO> loadForVersion(String[] numbers, long orgId, Date date, Predicate<CashFlowItemVO> test) {
        Map<String, CashFlowItemVO> result = new LinkedHashMap<>();
        QFilter filter = new QFilter("number", "in", numbers).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("startdate", "<=", date)).and(new QFilter("enddate", ">", date))
                .and(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId));
        for (DynamicObject item : Query.load("gl_cashflowitem", filter.toArray(), "id")) {
            CashFlowItemVO vo = vo(item);
            if (test.test(vo)) {
                result.putIfAbsent(vo.getNumber(), vo);
            }
        }
        return result;
    }

    private static CashFlowItemVO vo(DynamicObject item) {
        CashFlowItemVO vo = new CashFlowItemVO(item.getLong("id"), item.getString("number"), item.getBoolean("isleaf"));
        for (DynamicObject row : item.getDynamicObjectCollection("assistentry")) {
            vo.getAssistEntryVOS().add(new AssistEntryVO(row.getLong("asstypeid.id"), row.getBoolean("isrequire")));
        }
        return vo;
    }

    public static Optional<CashFlowItemVO> loadSingleForVersion(String number, long orgId, long periodId) {
        return Optional.ofNullable(loadForVersion(new String[] {number}, orgId, periodId).get(number));
    }
}
