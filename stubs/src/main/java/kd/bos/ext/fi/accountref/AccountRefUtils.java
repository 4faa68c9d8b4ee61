package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the maker's AccountRefUtils: the account table (bd_accounttable) an org's book of a
 * book type uses, from the book records (gl_accountbook: org, bookstype, accounttable).
 */
public class AccountRefUtils {

    /** The account table of the org's book of that type in the period; 0 when none. */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("bookstype", "=", bookTypeId))
                .and(new QFilter("enable", "=", "1"));
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable", filter.toArray());
        return book == null || periodId == 0L ? 0L : book.getLong("accounttable");
    }
}
