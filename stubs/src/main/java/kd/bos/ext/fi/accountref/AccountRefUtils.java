// Stand-in for the maker's AccountRefUtils: the account table (bd_accounttable: org, startdate, enddate; in
// force from its start date to the day before its end date) that an org's book of a book type uses at a date,
// from the book records (gl_accountbook: org, bookstype, accounttable; a book without an account table, or
// whose table is not in force on the date, has none); and the end date that the versions in force carry, the
// latest end date of the account tables.
package kd.bos.ext.fi.accountref;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountRefUtils {

    /** The account table of the org's book of that type at the end of the period (bd_period); 0 when none. */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", periodId).toArray());
        return period == null ? 0L : getCurDateAccountTableId(orgId, bookTypeId, period.getDate("enddate"));
    }

    /** The account table of the org's book of that type in force on the date; 0 when none. */
    public static long getCurDateAccountTableId(long orgId, long bookTypeId, Date date) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("bookstype", "=", bookTypeId))
                .and(new QFilter("enable", "=", "1"));
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable", filter.toArray());
        if (book == null || book.getLong("accounttable") == 0L) {
            return 0L;
        }
        QFilter inForce = new QFilter("id", "=", book.getLong("accounttable")).and(new QFilter("startdate", "<=", date))
                .and(new QFilter("enddate", ">", date));
        DynamicObject table = QueryServiceHelper.queryOne("bd_accounttable", "id", inForce.toArray());
        return table == null ? 0L : table.getLong("id");
    }

    /** The end date of the versions in force: the latest end date of the account tables. */
    public static Date getEndDate() {
        return QueryServiceHelper.query("bd_accounttable", "enddate", null, "enddate desc", 1).get(0).getDate("enddate");
    }
}
