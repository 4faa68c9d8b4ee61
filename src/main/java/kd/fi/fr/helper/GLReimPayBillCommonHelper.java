/*
 * Static checks for the reimbursement payment bill: whether a list selection covers exactly one
 * bill, and whether a paid or approved salary request may push a receipt bill under the
 * organization's "salaryrecstage" parameter.
 */
package kd.fi.fr.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.utils.BaseDataHelper;

/**
 * 报账付款单公共方法
 */
public class GLReimPayBillCommonHelper {

	/**
	 * 是否只选了一张单据（同一单据的多个分录行算一张）
	 */
	public static boolean singleSelect(BeforeDoOperationEventArgs args, IFormView view, ListSelectedRowCollection selectedRows) {
		// Rows are collapsed by primary key. Three entry rows of one bill give size 1, and an
		// empty selection gives 0, so the result is false.
		Set<Object> billIds = new HashSet<>(4);
		for (ListSelectedRow row : selectedRows) {
			billIds.add(row.getPrimaryKeyValue());
		}
		return billIds.size() == 1;
	}

	/**
	 * 是否满足“同组织薪酬代垫付款协同生成收款”参数：参数（salaryrecstage）为 audit 时审核通过或已付款的单据可生成收款单，
	 * 为 pay 时只有已付款的单据可以；单据须是有被代垫客户的薪酬付款申请
	 *
	 * @param billId 付款申请单id
	 * @param accountOrgId 核算组织id（参数所在组织）
	 * @param opKey 单据所处环节：audit 审核通过，pay 已付款，其他为空
	 */
	public static boolean pushRec(long billId, long accountOrgId, String opKey) {
		Object stage = BaseDataHelper.getFrParam("salaryrecstage", accountOrgId);
		if (stage == null || opKey == null || opKey.isEmpty()) {
			return false;
		}
		// The stage setting "audit" admits both opKey "audit" and opKey "pay". The stage setting
		// "pay" admits only "pay". Any other stage value fails.
		if (!"audit".equals(stage) && !("pay".equals(stage) && "pay".equals(opKey))) {
			return false;
		}
		QFilter filter = new QFilter("id", "=", billId);
		// Only salary payment requests (value "F") qualify, so another request type returns no
		// rows and the result is false.
		filter.and(new QFilter("requestbilltype", "=", RequestBillTypeEnum.SALARYREQUEST.getValue()));
		for (DynamicObject row : QueryServiceHelper.query("fr_glreim_paybill", "id, tallydetails.beprepaidcus", filter.toArray())) {
			// One result row comes back for each tallydetails row. The first row with a non-zero
			// beprepaidcus is enough to return true.
			if (row.getLong("tallydetails.beprepaidcus") != 0L) {
				return true;
			}
		}
		return false;
	}
}
