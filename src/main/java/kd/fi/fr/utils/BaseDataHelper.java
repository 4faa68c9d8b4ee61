/*
 * Small read-only lookups over base data, org functions, user records and the parameters of the
 * application identified as "fr". Each method makes its own service call, and none keeps state.
 */
package kd.fi.fr.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;

/**
 * 基础资料与应用参数的读取
 */
public class BaseDataHelper {

	/** 共享报账应用 */
	private static final String FR_APP = "fr";

	/**
	 * 客户、供应商对应的内部组织，不是内部单位时返回null
	 */
	public static DynamicObject getInternalOrg(DynamicObject customerOrSupplier) {
		// Object types without internal_company return null instead of having an unknown field
		// read; an empty field also gives null.
		if (customerOrSupplier == null || !customerOrSupplier.containsProperty("internal_company")) {
			return null;
		}
		return customerOrSupplier.getDynamicObject("internal_company");
	}

	/**
	 * 组织的共享报账应用参数，没有设置时返回null
	 */
	public static Object getFrParam(String key, Long orgId) {
		// Parameters are read per org from the parameter cache.
		return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(FR_APP, orgId), key);
	}

	/**
	 * 基础资料是否存在且已启用
	 */
	public static boolean existsEnableBaseData(String entityName, Object pk) {
		// Matches both the pk and an enable value of "1".
		QFilter filter = new QFilter("id", "=", pk).and("enable", "=", "1");
		return QueryServiceHelper.exists(entityName, filter.toArray());
	}

	/**
	 * 组织是否存在、已启用并具有该职能（职能视图编码，如 "08" 资金、"01" 行政）
	 */
	public static boolean existsEnableOrgInFunc(long orgId, String viewCode) {
		// The org function check runs only after the org is found to exist and be enabled.
		return existsEnableBaseData("bos_org", orgId) && OrgUnitServiceHelper.checkOrgFunction(orgId, viewCode);
	}

	/**
	 * 人员头像的地址，没有时为空
	 */
	public static String getUserImage(Long userId) {
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
		return user == null ? null : user.getString("picturefield");
	}

	/**
	 * 业务类型在该单据、该部门下是否可用
	 */
	public static boolean checkBizTypeUsable(String entityName, Long deptId, Long bizTypeId) {
		// Builds a listener with only the entity name set and asks it for the business items
		// usable for the department; the type counts as usable only if its id is in that result.
		BeforeBusItemF7SelectListener listener = new BeforeBusItemF7SelectListener(null, entityName, null, null);
		return listener.getUsableBusItems(null, deptId).contains(bizTypeId);
	}
}
