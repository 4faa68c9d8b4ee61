/*
 * Checks reimbursement pay bills before a receipt-change bill is pushed from them, returning error
 * messages and the bill numbers they belong to. Single-payee bills are checked for status, full
 * receipt and lockable payment plan amount; multi-payee bills only for status. Both hand their
 * ordered errors to result.
 */
package kd.fi.fr.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报账付款单下推收款信息变更单前的校验
 */
public class GLReimPayBillUtils {

	/** 可下推的单据状态：审核通过、已付款、已发送、已核销 */
	private static final List<String> PUSH_STATUS = Arrays.asList("D", "G", "H", "I");

	/**
	 * 单收款人单据校验：单据状态、是否已全部确认收款、是否还有未锁定的可锁定金额
	 *
	 * @param billIds 单收款人的单据ID
	 * @return errormsgs（List&lt;String&gt;）与 errorbillnos（Set&lt;String&gt;），没有单据时返回null
	 */
	public static Map<String, Object> validateSinglePayee(Set<Long> billIds) {
		if (billIds == null || billIds.isEmpty()) {
			return null;
		}
		// Keyed by bill number, so a bill gets at most one message, and insertion order keeps
		// messages in query order.
		Map<String, String> errors = new LinkedHashMap<>(16);
		Set<String> billnos = new LinkedHashSet<>(16);
		Set<String> pushable = new LinkedHashSet<>(16);
		QFilter filter = new QFilter("id", "in", billIds);
		for (DynamicObject bill : QueryServiceHelper.query("fr_glreim_paybill",
				"billno, billstatus, receiptstatus, paymentplan.unlockamt, paymentplan.lockedamt", filter.toArray())) {
			String billno = bill.getString("billno");
			billnos.add(billno);
			if (!PUSH_STATUS.contains(bill.getString("billstatus"))) {
				errors.put(billno, String.format(ResManager.loadKDString("单据%s：单据状态不是审核通过或已付款，不能下推收款信息变更单。",
						"GLReimPayBillUtils_0", "fi-fr-formplugin", new Object[0]), billno));
			} else if ("1".equals(bill.getString("receiptstatus"))) {
				errors.put(billno, String.format(ResManager.loadKDString("单据%s：已全部确认收款，不能下推收款信息变更单。",
						"GLReimPayBillUtils_1", "fi-fr-formplugin", new Object[0]), billno));
			} else if (bill.getBigDecimal("paymentplan.unlockamt").compareTo(BigDecimal.ZERO) != 0
					&& bill.getBigDecimal("paymentplan.lockedamt").compareTo(BigDecimal.ZERO) == 0) {
				pushable.add(billno);
			}
		}
		// 付款计划全部被锁定或没有可锁定金额
		for (String billno : billnos) {
			// Bills that passed the status and receipt checks but had no qualifying plan row get
			// the third message.
			if (!errors.containsKey(billno) && !pushable.contains(billno)) {
				errors.put(billno, String.format(ResManager.loadKDString("单据%s：付款计划没有可锁定金额或已被收款信息变更单锁定。",
						"GLReimPayBillUtils_2", "fi-fr-formplugin", new Object[0]), billno));
			}
		}
		// With no errors the map is still returned, holding an empty list and set; ids that match
		// no bill add nothing.
		return result(errors);
	}

	/**
	 * 多收款人单据校验：单据状态（不可下推的付款计划由下推时移除）
	 *
	 * @param billIds 多收款人的单据ID
	 * @param planIds 所选的付款计划ID
	 * @return errormsgs（List&lt;String&gt;）与 errorbillnos（Set&lt;String&gt;），没有单据时返回null
	 */
	public static Map<String, Object> validateMulPayee(Set<Long> billIds, Set<Long> planIds) {
		if (billIds == null || billIds.isEmpty()) {
			return null;
		}
		Map<String, String> errors = new LinkedHashMap<>(16);
		QFilter filter = new QFilter("id", "in", billIds);
		for (DynamicObject bill : QueryServiceHelper.query("fr_glreim_paybill", "billno, billstatus", filter.toArray())) {
			String billno = bill.getString("billno");
			if (!PUSH_STATUS.contains(bill.getString("billstatus"))) {
				errors.put(billno, String.format(ResManager.loadKDString("单据%s：单据状态不是审核通过或已付款，不能下推收款信息变更单。",
						"GLReimPayBillUtils_0", "fi-fr-formplugin", new Object[0]), billno));
			}
		}
		return result(errors);
	}

	private static Map<String, Object> result(Map<String, String> errors) {
		Map<String, Object> result = new HashMap<>(4);
		result.put("errormsgs", new ArrayList<>(errors.values()));
		result.put("errorbillnos", new LinkedHashSet<>(errors.keySet()));
		return result;
	}
}
