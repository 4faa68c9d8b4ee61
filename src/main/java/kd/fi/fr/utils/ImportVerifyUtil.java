/*
 * Checks imported tally bills one at a time. A bill fails when it has no entry rows or any row has
 * no account, and its primary key is then added to failList. Otherwise the header amount is
 * replaced by the sum of the rows' standardamount when the two differ, a localized note goes into
 * opMsg, and verifytag is set to Y. Every row's two dimension descriptions are rebuilt inside the
 * row loop, before the check, so rows of failed bills are updated too.
 */
package kd.fi.fr.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 导入数据校验：导入生成的记账单据(模板)核对分录，重算合计金额与核算维度描述，标记为已校验
 */
public class ImportVerifyUtil {

	private static final Log log = LogFactory.getLog(ImportVerifyUtil.class);

	/**
	 * 校验并修正单据，返回 failList(校验失败的单据id)、opMsg(修正说明)
	 */
	public static Map<String, Object> importDataVerify(DynamicObject[] bills) {
		List<Long> failList = new ArrayList<>();
		StringBuilder opMsg = new StringBuilder();
		for (DynamicObject bill : bills) {
			// The bill number appears only in the log and in opMsg; entities without a billno
			// property use number.
			String number = bill.containsProperty("billno") ? bill.getString("billno") : bill.getString("number");
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("tallyentryentity");
			BigDecimal total = BigDecimal.ZERO;
			// A bill with no rows starts out invalid, so it fails even though it has no row with
			// an empty account.
			boolean valid = !rows.isEmpty();
			for (DynamicObject row : rows) {
				if (row.getDynamicObject("account") == null) {
					valid = false;
				}
				total = total.add(row.getBigDecimal("standardamount"));
				row.set("assgrpdesc", AsstactTypeUtil.getDesc(row.getDynamicObjectCollection("asstactentry")));
				row.set("maincfassgrp", AsstactTypeUtil.getDescMain(row.getDynamicObjectCollection("mainasstactentry")));
			}
			if (!valid) {
				log.error("导入数据校验失败，单据" + number + "没有分录或分录科目为空");
				failList.add((Long) bill.getPkValue());
				continue;
			}
			// compareTo ignores scale, so 100.00 against a stored 100.0 counts as equal, and the
			// amount is neither rewritten nor reported.
			if (total.compareTo(bill.getBigDecimal("amount")) != 0) {
				bill.set("amount", total);
				opMsg.append(String.format(ResManager.loadKDString("%s：合计金额已按分录重算。", "ImportVerifyUtil_0", "fi-fr-formplugin"), number));
			}
			bill.set("verifytag", "Y");
		}
		// The map always holds both keys, even when failList is empty and opMsg is the empty
		// string.
		Map<String, Object> result = new HashMap<>(2);
		result.put("failList", failList);
		result.put("opMsg", opMsg.toString());
		return result;
	}
}
