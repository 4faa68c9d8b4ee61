/*
 * Returns the id of a settlement type flagged as default and enabled, or null when none qualifies.
 */
package kd.fi.fr.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结算方式工具
 */
public class SettleTypeUtil {

	/**
	 * 默认结算方式：已启用且标记为默认的结算方式，没有时返回null
	 */
	public static Long getDefaultSettleType() {
		// isdefault is matched as a boolean, while enable is matched as the string "1".
		QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE).and("enable", "=", "1");
		// queryOne returns a single row even if several types qualify.
		DynamicObject settleType = QueryServiceHelper.queryOne("bd_settlementtype", "id", filter.toArray());
		return settleType == null ? null : settleType.getLong("id");
	}
}
