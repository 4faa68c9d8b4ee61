// Part of the platform stand-in: the voucher engine is not rebuilt.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

/**
 * Generating makes one voucher record (gl_voucher) for a bill and the tracking record that links them
 * (ai_daptracker: sourcebillid, billtype, voucherid), and marks the bill "isgenvoucher"; deleting removes
 * both. A bill that already has a voucher (or, deleting, has none) fails.
 */
public final class Vouchers {

    private Vouchers() {
    }

    private static List<DynamicObject> trackers(Object billId) {
        return Query.load("ai_daptracker", new QFilter("sourcebillid", "=", billId).toArray(), null);
    }

    public static void generate(String formId, List<DynamicObject> bills, OperationResult result) {
        for (DynamicObject bill : bills) {
            String number = Host.describe(bill);
            if (!trackers(bill.getPkValue()).isEmpty()) {
                Host.effect("[" + formId + "] " + number + " already has a voucher");
                continue;
            }
            Map<String, Object> voucher = new LinkedHashMap<>();
            long voucherId = Store.newId();
            voucher.put("id", voucherId);
            voucher.put("billno", "记-" + voucherId);
            voucher.put("description", number);
            Store.put("gl_voucher", voucher);
            Map<String, Object> tracker = new LinkedHashMap<>();
            tracker.put("sourcebillid", bill.getPkValue());
            tracker.put("billtype", bill.getDataEntityType().getName());
            tracker.put("voucherid", voucherId);
            Store.put("ai_daptracker", tracker);
            mark(bill, "1");
            result.getSuccessPkIds().add(bill.getPkValue());
            Host.effect("[" + formId + "] voucher 记-" + voucherId + " generated for " + number);
        }
        result.setSuccess(result.getSuccessPkIds().size() == bills.size());
    }

    public static void delete(String formId, List<DynamicObject> bills, OperationResult result) {
        for (DynamicObject bill : bills) {
            List<DynamicObject> found = trackers(bill.getPkValue());
            if (found.isEmpty()) {
                Host.effect("[" + formId + "] " + Host.describe(bill) + " has no voucher");
                continue;
            }
            List<Object> vouchers = new ArrayList<>();
            for (DynamicObject t : found) {
                vouchers.add(t.get("voucherid"));
                Store.delete("gl_voucher", t.get("voucherid"));
                Store.delete("ai_daptracker", t.getPkValue());
            }
            result.getSuccessPkIds().add(bill.getPkValue());
            Host.effect("[" + formId + "] vouchers " + vouchers + " of " + Host.describe(bill) + " deleted");
        }
        result.setSuccess(result.getSuccessPkIds().size() == bills.size());
    }

    private static void mark(DynamicObject bill, String value) {
        if (bill.getDataEntityType().getProperty("isgenvoucher") != null) {
            bill.set("isgenvoucher", value);
            Store.save(bill);
        }
    }
}
