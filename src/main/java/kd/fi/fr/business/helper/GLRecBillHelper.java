/*
 * Helpers for the cas_recbill receipt-processing bills: splitting a comma-separated bill-number
 * string into a list, building a bill-number "in" filter, and loading the matching bills with only
 * id and billno. The split output can be passed straight to the query.
 */
package kd.fi.fr.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款单与下游收款处理单（cas_recbill）的查询工具
 */
public class GLRecBillHelper {

	/** 收款处理单 */
	private static final String CAS_REC_BILL = "cas_recbill";

	/**
	 * 按逗号拆分单据号，去掉空白项
	 */
	public static List<String> splitStringByComma(String billNos) {
		// Null input gives an empty list. For example, " a, ,b " becomes ["a", "b"], because blank
		// pieces are dropped and the rest are trimmed.
		List<String> list = new ArrayList<>();
		if (billNos == null) {
			return list;
		}
		for (String billNo : billNos.split(",")) {
			if (!billNo.trim().isEmpty()) {
				list.add(billNo.trim());
			}
		}
		return list;
	}

	/**
	 * 按单据号查询收款处理单，没有时返回空数组
	 */
	public static DynamicObject[] queryRecBillByNOs(List<String> billNos) {
		// Only id and billno are loaded, so other fields of the returned bills are not filled.
		return BusinessDataServiceHelper.load(CAS_REC_BILL, "id,billno", new QFilter[] { assembleRecBillQFilter(billNos) });
	}

	/**
	 * 收款处理单列表的单据号过滤条件
	 */
	public static QFilter assembleRecBillQFilter(List<String> billNos) {
		return new QFilter("billno", "in", billNos);
	}
}
