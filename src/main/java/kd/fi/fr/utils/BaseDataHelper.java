package kd.fi.fr.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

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
		if (customerOrSupplier == null || !customerOrSupplier.containsProperty("internal_company")) {
			return null;
		}
		return customerOrSupplier.getDynamicObject("internal_company");
	}

	/**
	 * 组织的共享报账应用参数，没有设置时返回null
	 */
	public static Object getFrParam(String key, Long orgId) {
		return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(FR_APP, orgId), key);
	}
}
