package kd.bos.ext.fi.accountref;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the maker's AccountRefUtils: the account table (bd_accounttable) an org's book of a
 * book type uses, from the book records (gl_accountbook: org, bookstype, accounttable), and the end
 * date that the versions of basedata in force carry.
 */
public class AccountRefUtils {

    /** The account table of the org's book of that type in the period; 0 when none. */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("bookstype", "=", bookTypeId))
                .and(new QFilter("enable", "=", "1"));
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable", filter.toArray());
        return book == null || periodId == 0L ? 0L : book.getLong("accounttable");
    }

    /** The account table of the org's book of that type on the date; 0 when none. */
    public static long getCurDateAccountTableId(long orgId, long bookTypeId, Date date) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("bookstype", "=", bookTypeId))
                .and(new QFilter("enable", "=", "1"));
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable", filter.toArray());
        return book == null ? 0L : book.getLong("accounttable");
    }

    /** The end date of the versions in force. */
    public static Date getEndDate() {
        return kd.bos.stub.Values.toDate("2999-12-31");
    }
}
