/*
 * Reads accounting periods: the begin date of one cached period, or the periods of a period type
 * that contain a given date, optionally bounded below by a begin date and sorted by begin date.
 */
package kd.fi.fr.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会计期间工具
 */
public class PeriodUtil {

	/**
	 * 期间的开始日期，没有该期间时为null
	 */
	public static Date getPeriodBeginDate(Long periodId) {
		// Read through the cache; a missing period yields null rather than an exception.
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
		return period == null ? null : period.getDate("begindate");
	}

	/**
	 * 期间类型下包含日期、且不早于开始日期（当前期间的开始日期）的期间，按开始日期排序
	 */
	public static DynamicObject[] getPeriodByDate(Date date, Date beginDate, String selectFields, Long periodType) {
		// A null date or period type returns an empty array without querying.
		if (date == null || periodType == null) {
			return new DynamicObject[0];
		}
		// Keeps periods with begindate <= date <= enddate. For a date of the 15th, only the period
		// spanning the 1st to the 31st matches.
		QFilter filter = new QFilter("periodtype", "=", periodType).and(new QFilter("begindate", "<=", date))
				.and(new QFilter("enddate", ">=", date));
		if (beginDate != null) {
			// The optional bound drops periods starting before beginDate. This narrows the result
			// only when periods of the type overlap.
			filter.and(new QFilter("begindate", ">=", beginDate));
		}
		// Sorted ascending by begindate, so the earliest matching period comes first.
		return BusinessDataServiceHelper.load("bd_period", selectFields, filter.toArray(), "begindate");
	}
}
