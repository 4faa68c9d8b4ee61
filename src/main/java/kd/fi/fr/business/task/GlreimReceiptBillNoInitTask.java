/*
 * Scheduled task that rebuilds each selected receipt bill's recbillno field from the cas_recbill
 * rows whose sourcebillid is that bill's primary key. For every id, it loads the bill, collects
 * the downstream bill numbers, joins them with commas, stores the result and saves the bill. Ids
 * that load nothing count as failures. The two counters are reported back through
 * feedbackCustomdata when the loop ends.
 */
package kd.fi.fr.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收款处理单据号同步任务：按下游收款处理单（cas_recbill.sourcebillid）重写收款单的收款处理单据号
 */
public class GlreimReceiptBillNoInitTask extends AbstractTask {

	/** 收款单 */
	private static final String REC_BILL = "fr_glreim_recbill";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// The caller must supply the ids as an Object[] under "selectedIds".
		Object[] selectedIds = (Object[]) map.get("selectedIds");
		int successCount = 0;
		int failureCount = 0;
		for (Object id : selectedIds) {
			DynamicObject recBill = BusinessDataServiceHelper.loadSingleFromCache(id, REC_BILL);
			// An id with no loadable bill is only counted as a failure and skipped, so the loop
			// goes on with the remaining ids.
			if (recBill == null) {
				failureCount++;
				continue;
			}
			// 下游收款处理单的单据号以逗号拼接
			List<String> billNos = new ArrayList<>();
			for (DynamicObject casRecBill : QueryServiceHelper.query("cas_recbill", "billno",
					new QFilter[] { new QFilter("sourcebillid", "=", recBill.getPkValue()) })) {
				billNos.add(casRecBill.getString("billno"));
			}
			// With no downstream rows the joined string is empty, so an old value is cleared. Two
			// rows R1 and R2 give "R1,R2".
			recBill.set("recbillno", String.join(",", billNos));
			// Each bill is saved on its own, so bills saved earlier stay written if a later id
			// throws.
			SaveServiceHelper.update(new DynamicObject[] { recBill });
			successCount++;
		}
		Map<String, Object> data = new HashMap<>(2);
		data.put("successCount", successCount);
		data.put("failureCount", failureCount);
		feedbackCustomdata(data);
	}
}
