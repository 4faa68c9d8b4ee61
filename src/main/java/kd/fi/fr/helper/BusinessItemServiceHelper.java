/*
 * Reads one parameter's values from a business item's parameter entry.
 */
package kd.fi.fr.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务事项服务
 */
public class BusinessItemServiceHelper {

	/**
	 * 业务事项某参数的取值（参数分录 paramentry：paramcode、paramvalue），没有时返回空集合
	 *
	 * @param paramCode 参数编码
	 * @param bizTypePk 业务事项
	 */
	public static List<String> getParamValue(String paramCode, Object bizTypePk) {
		List<String> values = new ArrayList<>(4);
		// Both conditions must match on the same query. One result row comes back for each
		// matching paramentry row, so a code listed twice yields two values.
		QFilter filter = new QFilter("id", "=", bizTypePk).and("paramentry.paramcode", "=", paramCode);
		for (DynamicObject row : QueryServiceHelper.query("bd_businessitem", "paramentry.paramvalue", filter.toArray())) {
			String value = row.getString("paramentry.paramvalue");
			// Empty values are dropped, so callers get only non-empty strings.
			if (StringUtils.isNotEmpty(value)) {
				values.add(value);
			}
		}
		return values;
	}
}
