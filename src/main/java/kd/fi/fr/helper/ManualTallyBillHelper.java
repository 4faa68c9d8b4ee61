/*
 * Manual tally bill helper that gets the auto-fill setting for an organization, book type and
 * user.
 */
package kd.fi.fr.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 手工记账单辅助类
 */
public class ManualTallyBillHelper {

	/** 自动携带配置 */
	private static final String AUTO_FILL = "fr_manualtally_autofill";

	/**
	 * 查询组织-账簿类型-用户的自动携带配置；不存在时返回未保存的默认配置（id为0），含全部可配置字段且均不携带
	 */
	public static DynamicObject queryDefaultIfNotExistAutoFill(Long orgId, Long bookTypeId, Long userId) {
		QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("user", "=", userId))
				.and(new QFilter("accountbook", "=", bookTypeId));
		// This query loads only ids. The match, if any, is then reloaded in full, so its entry
		// rows are present.
		DynamicObject[] autoFills = BusinessDataServiceHelper.load(AUTO_FILL, "id", filter.toArray());
		if (autoFills.length > 0) {
			return BusinessDataServiceHelper.loadSingle(autoFills[0].getPkValue(), AUTO_FILL);
		}
		// The new object is only built, not saved, so a caller that wants it stored must save it.
		DynamicObject autoFill = BusinessDataServiceHelper.newDynamicObject(AUTO_FILL);
		autoFill.set("org", orgId);
		autoFill.set("user", userId);
		autoFill.set("accountbook", bookTypeId);
		DynamicObjectCollection entry = autoFill.getDynamicObjectCollection("autofillconfigentry");
		int seq = 1;
		// One entry row is added for each configurable field, in id order, with seq counting from
		// 1. Every field starts with takelastrow false.
		for (DynamicObject field : BusinessDataServiceHelper.load("fr_manualtally_cfgfields", "id, number", null, "id")) {
			DynamicObject row = entry.addNew();
			row.set("seq", seq++);
			row.set("field", field);
			row.set("takelastrow", false);
		}
		return autoFill;
	}
}
