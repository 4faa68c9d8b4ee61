// Stand-in for the maker's CashflowItemVersionUtil: the end date of the cash-flow item version in force.
package kd.fi.bd.util;

import java.util.Date;

import kd.bos.ext.fi.accountref.AccountRefUtils;

public class CashflowItemVersionUtil {

    public static Date getEndDate() {
        return AccountRefUtils.getEndDate();
    }
}
