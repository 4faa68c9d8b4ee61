/*
 * Looks up the voucher generated from a bill and opens bills in a new main tab.
 */
package kd.fi.fr.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 记账单据工具
 */
public class TallyBillUtil {

	/**
	 * 单据生成的凭证ID，没有凭证时为null
	 */
	public static String getVouncheridByBillid(Object billId) {
		// The tracker is searched by source bill id. billId is printed and parsed as a long, so it
		// must be a decimal number.
		DynamicObject tracker = QueryServiceHelper.queryOne("ai_daptracker", "voucherid",
				new QFilter[] { new QFilter("sourcebillid", "=", Long.valueOf(billId.toString())) });
		// The voucher id comes back as text; with no tracker row the result is null.
		return tracker == null ? null : tracker.getString("voucherid");
	}

	/**
	 * 在新页签中打开单据
	 */
	public static void showTabForm(String formId, String caption, String pkId, IFormView view) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(formId);
		showParameter.setPkId(pkId);
		showParameter.setCaption(caption);
		// Opens as a new tab of the main page rather than as a modal dialog.
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(showParameter);
	}
}
