/*
 * Builds, without showing it, a bill show parameter from form id, primary key, show type and
 * operation status; the caller passes it to a view to open the bill.
 */
package kd.fi.fr.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

/**
 * 打开单据界面的工具
 */
public class OpenFormUtils {

	/**
	 * 构建打开单据的参数，由调用方显示
	 */
	public static BillShowParameter openBillNewPage(String formId, Long pkId, ShowType showType, OperationStatus status) {
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId(formId);
		billShowParameter.setPkId(pkId);
		billShowParameter.getOpenStyle().setShowType(showType);
		billShowParameter.setStatus(status);
		return billShowParameter;
	}
}
