package kd.fi.fr.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会计期间工具
 */
public class PeriodUtil {

	/**
	 * 期间的开始日期，没有该期间时为null
	 */
	public static Date getPeriodBeginDate(Long periodId) {
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
		return period == null ? null : period.getDate("begindate");
	}
}
