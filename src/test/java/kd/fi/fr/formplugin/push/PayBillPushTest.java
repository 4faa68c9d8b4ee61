/*
 * Pushes pay bills in two ways. Receipt bills come from the pay bill list's pushrec operation,
 * which makes the generated receipt bill the current form. Receipt change bills come straight from
 * ConvertServiceHelper.push with hand-built PushArgs, which returns a ConvertOperationResult. Each
 * test builds a new Host from a receipt-bill JSON file and runs as user 1 in org 100.
 */
package kd.fi.fr.formplugin.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.stub.Host;

/** The pushes of the pay bill: to the receipt bill and to the receipt change bill, through their convert rules and plug-ins. */
class PayBillPushTest {

    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(null);
        host.data("src/test/resources/kd/fi/fr/formplugin/receipt-bill.json");
        host.user(1, 100);
    }

    private FormView pushRec(long payBillId) {
        // the salary request list
        ListView list = host.list("fr_glreim_paybill", new java.util.HashMap<>(Collections.singletonMap("requestbilltype", "[\"E\", \"F\"]")));
        list.select(Collections.singletonList(payBillId));
        // On success the current form is the new receipt bill; on refusal it stays the pay bill,
        // and that is how the tests tell the two apart.
        list.invokeOperation("pushrec");
        return host.current();
    }

    private static ConvertOperationResult pushChange(Object billId, Object planId) {
        // Without a planId the whole bill is selected; with one, only that paymentplan row is
        // selected.
        ListSelectedRow row = new ListSelectedRow(billId);
        if (planId != null) {
            row.setEntryEntityKey("paymentplan");
            row.setEntryPrimaryKeyValue(planId);
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("fr_glreim_paybill");
        args.setTargetEntityNumber("fr_receipt_changebill");
        args.setSelectedRows(rows);
        // The push goes directly through the convert service, with no form, so the tests read the
        // returned result.
        return ConvertServiceHelper.push(args);
    }

    @Test
    void salaryAdvanceGivesAReceiptBillWithASettlementRowPerSubstitute() {
        FormView rec = pushRec(5002L);
        assertEquals("fr_glreim_recbill", rec.getFormId());
        IDataModel m = rec.getModel();
        // The receipt bill gets type J and keeps the pay bill number FK-002 as its source number.
        assertEquals("J", m.getValue("requestbilltype"));
        assertEquals("FK-002", m.getValue("resourcebillno"));
        // the business type is not one of the receipt bill's, so it and the expense items go
        assertNull(m.getValue("biztype"));
        assertNull(m.getValue("tbiztypedetail", 0));
        assertEquals(2, m.getEntryRowCount("settleentry"));
        for (DynamicObject row : m.getEntryEntity("settleentry")) {
            // The rows are told apart by customer id: customer 51 gets 700 and the other customer
            // 300, each doubled in the standard amount (1400 and 600).
            boolean first = 51L == row.getLong("customer_id");
            assertEquals("bd_customer", row.getString("payertype"));
            assertEquals(first ? "客户甲" : "内部客户乙", row.getString("payername"));
            // compareTo is used rather than equals, so 700 and 700.00 count as equal.
            assertEquals(0, new BigDecimal(first ? "700" : "300").compareTo(row.getBigDecimal("recamount")));
            assertEquals(0, new BigDecimal(first ? "1400" : "600").compareTo(row.getBigDecimal("standardrecamount")));
        }
        assertEquals(100L, ((DynamicObject) m.getValue("receipter")).getPkValue());
        assertEquals("6225001", m.getValue("receipteraccount"));

        rec.invokeOperation("save");
        // After save, the new bill traces back to three source rows, the first from pay bill 5002.
        Map<Long, List<BFRow>> links = BFTrackerServiceHelper.findDirtSourceBills("fr_glreim_recbill",
                new Long[] {(Long) m.getDataEntity().getPkValue()});
        assertEquals(3, links.values().iterator().next().size());
        assertEquals(5002L, links.values().iterator().next().get(0).getSId().getBillId());
    }

    @Test
    void receiptBillPushNeedsTheParameterAndASalaryAdvance() {
        FormView plain = pushRec(5001L);
        assertEquals("fr_glreim_paybill", plain.getFormId());
        // Without the app parameter, the push is refused with a message about that setting, and
        // the pay bill stays current.
        assertTrue(plain.getMessages().stream().anyMatch(t -> t.contains("同组织薪酬代垫付款协同生成收款")));

        // generated on payment only: an audited bill is not yet paid
        host.loadData("{\"bos_appparameter\": [{\"id\": 1, \"appid\": \"fr\", \"org\": 100, \"salaryrecstage\": \"pay\"}]}");
        // With org 100's salaryrecstage set to pay, the push still stays on the pay bill, and no
        // receipt bill is logged as opened.
        assertEquals("fr_glreim_paybill", pushRec(5002L).getFormId());
        assertFalse(host.saw("[fr_glreim_recbill] opened"));
    }

    @Test
    void changeBillPushChecksTheSourceBillsAndTheirPlans() {
        // the submitted change bill 8101 of these bills is voided first, so they may be pushed again
        host.open("fr_receipt_changebill", 8101L, null).itemClick("tbmain", "invalid", null);
        // Draft bill 5004 is refused, with a message that names its number, FK-004.
        ConvertOperationResult draft = pushChange(5004L, null);
        assertFalse(draft.isSuccess());
        assertTrue(draft.getMessage().contains("FK-004"));

        // the only chosen plan of the multi-payee bill is not paid yet
        ConvertOperationResult unpaid = pushChange(5003L, 7302L);
        assertFalse(unpaid.isSuccess());
        assertEquals("已选单据无可下推收款信息变更单的分录行，请重新选择。", unpaid.getMessage());

        // The whole of bill 5003 passes, since at least one of its plans qualifies, and yields one
        // cached page.
        ConvertOperationResult plans = pushChange(5003L, null);
        assertTrue(plans.isSuccess());
        assertEquals(1, plans.getCachePageIds().size());
    }
}
