/*
 * Drives the reimbursement pay bill form fr_glreim_paybill and its list through a stub Host loaded
 * from examples/pay-bill.json, acting as user 1 in org 100. Each test opens a form or list, edits
 * the model or invokes operations, and then checks model values, view state, the view's messages,
 * the host's recorded effects and stored records. setUp must run first because every helper uses
 * the host it builds. After any call that opens a dialog or a copy, that new form is read through
 * host.current(). Bills 5001 to 5004 appear as a draft, an audited bill, a bill with a voucher,
 * and a bill referenced by a receipt bill.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/** The reimbursement pay bill (GLReimPayBillEditPlugin, GLReimPaybillHelper) and its list (GLReimPayBillListPlugin). */
class GLReimPayBillTest {

    /**
     * A new Host is built before each test, so a user switch made in one test does not carry into
     * the next.
     */
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(null);
        host.data("examples/pay-bill.json");
        // User 1 in org 100 is the default. A test that needs a different org calls host.user
        // again before it opens the form.
        host.user(1, 100);
    }

    /**
     * Reduces a basedata value to its primary key, so assertions compare plain ids such as 300L. A
     * null field stays null, so a cleared field is checked with the same helper.
     */
    private static Object id(Object basedata) {
        return basedata == null ? null : ((DynamicObject) basedata).getPkValue();
    }

    /**
     * Uses compareTo instead of equals so that scale is ignored: 100 and 100.00 both pass. The
     * failure message shows the actual value. A value that is not a BigDecimal fails with
     * ClassCastException, not with an assertion error.
     */
    private static void amt(long expected, Object actual) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    /**
     * Builds a mutable one-entry map for form or list parameters.
     */
    private static Map<String, Object> params(String key, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put(key, value);
        return m;
    }

    /**
     * The types argument is JSON array text such as ["F","H"]. A null argument opens the list
     * without any requestbilltype parameter.
     */
    private ListView list(String types) {
        return host.list("fr_glreim_paybill", types == null ? null : params("requestbilltype", types));
    }

    /**
     * Returns the same list so that the selection and the next operation can be chained in one
     * expression.
     */
    private ListView select(ListView list, Object... pks) {
        list.select(Arrays.asList(pks));
        return list;
    }

    // ------------------------------------------------------------------ edit

    @Test
    void newBillTakesTheDefaultSettlementTypeAndThePayersAccounts() {
        // A new bill (null pk) with request type E. For org 100 the defaults are settlement type 2
        // and payer 300, with account 21 and bank 31. The applications panel and the cash account
        // start hidden.
        FormView bill = host.open("fr_glreim_paybill", null, params("requestbilltype", "E"));
        IDataModel m = bill.getModel();
        assertEquals(2L, id(m.getValue("settletype")));
        assertEquals(300L, id(m.getValue("payer")));
        assertEquals(21L, id(m.getValue("payeraccount")));
        assertEquals(31L, id(m.getValue("payerbank")));
        assertFalse(bill.isVisible("assoapplypanel"));
        assertFalse(bill.isVisible("cashaccount"));

        // Settlement type 1 replaces the payer account with cash account 11, and the cash account
        // becomes visible and mandatory.
        m.setValue("settletype", 1L);
        assertEquals(11L, id(m.getValue("cashaccount")));
        assertNull(m.getValue("payeraccount"));
        assertTrue(bill.isVisible("cashaccount"));
        assertEquals(Boolean.TRUE, bill.state("cashaccount", "mustInput"));

        // Clearing the payer clears the cash account. Opening that selector on the header (row -1)
        // then shows the choose-payer tip and the selector is cancelled.
        m.setValue("payer", null);
        assertNull(m.getValue("cashaccount"));
        bill.f7("cashaccount", -1);
        assertTrue(bill.getMessages().contains("tip: 请先选择付款方。"));
        assertTrue(host.saw("f7 cashaccount cancelled"));

        // a funds org pays for itself
        host.user(1, 300);
        // Once the user is in org 300, a new bill pays from org 300 itself.
        assertEquals(300L, id(host.open("fr_glreim_paybill").getModel().getValue("payer")));
    }

    @Test
    void newBillOpensWithTodayAsTallyAndRateDate() {
        FormView bill = host.open("fr_glreim_paybill");
        // Formatted as yyyy-MM-dd, the same form the assertions below expect from Values.format.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The bizdate 2024-06-05 is accepted. The tally date change is refused with the rate-date
        // tip, and tallydate and exratedate both stay at today.
        host.run("set bizdate 2024-06-05");
        host.run("set tallydate 2024-06-30");
        assertEquals(Collections.singletonList("tip: 汇率日期不得晚于记账日期。"), bill.getMessages());
        assertEquals("2024-06-05", kd.bos.stub.Values.format((Date) bill.getModel().getValue("bizdate")));
        assertEquals(today, kd.bos.stub.Values.format((Date) bill.getModel().getValue("tallydate")));
        assertEquals(today, kd.bos.stub.Values.format((Date) bill.getModel().getValue("exratedate")));
    }

    @Test
    void payerAccountGivesItsBankAndOffersOnlyNormalAccounts() {
        FormView bill = host.open("fr_glreim_paybill", 5001L, null);
        bill.f7("payeraccount", -1);
        // The payer account selector offers only accounts 21 and 22.
        assertTrue(host.saw("f7 payeraccount offers [21 6222-01 资金中心基本户, 22 6222-02 总部一般户]"));
        // The bank is cleared before the account is chosen. This shows that choosing account 22
        // refills bank 31 by itself.
        bill.getModel().setValue("payerbank", null);
        bill.getModel().setValue("payeraccount", 22L);
        assertEquals(31L, id(bill.getModel().getValue("payerbank")));
        bill.f7("cashaccount", -1);
        // The cash account selector offers only account 11.
        assertTrue(host.saw("f7 cashaccount offers [11 XJ-01 资金中心现金]"));
    }

    @Test
    void copyResetsTheStateAndDropsDisabledReferences() {
        // The copy opens as the current form, so its model is read through host.current() rather
        // than from the source view.
        host.open("fr_glreim_paybill", 5001L, null).invokeOperation("copy");
        IDataModel m = host.current().getModel();
        // The copy clears the voucher flag and the unaudit reason, and sets renote to "0". Amounts
        // are rebuilt from the pay amount: 100 to pay, 0 stopped, 0 received, so 100 unreceived.
        // The cost center is dropped, while dept 101, business type 51 and account 21 stay.
        assertEquals(Boolean.FALSE, m.getValue("isgenvoucher"));
        assertEquals("", m.getValue("unauditmsg"));
        assertEquals("0", m.getValue("renote", 0));
        amt(100, m.getValue("payamount", 0));
        amt(0, m.getValue("stoppaymentamount", 0));
        amt(0, m.getValue("receivedamt", 0));
        amt(100, m.getValue("unreceiveamt", 0));
        assertEquals(Boolean.FALSE, m.getValue("stoppay"));
        assertNull(m.getValue("costcenter", 0));
        assertEquals(101L, id(m.getValue("dept_t", 0)));
        assertEquals(51L, id(m.getValue("biztype")));
        assertEquals(21L, id(m.getValue("payeraccount")));
    }

    @Test
    void datesMayNotPassTheTallyDateNorBeCleared() {
        FormView bill = host.open("fr_glreim_paybill", 5001L, null);
        // Each refused change adds exactly one tip, in the order asserted below. The refused
        // fields keep their old values: bizdate 2024-03-10 and rate table 1.
        host.run("set bizdate 2024-04-05");
        host.run("set exratedate 2024-04-02");
        host.run("set exratedate null");
        host.run("set exratetable null");
        host.run("set tallydate null");
        assertEquals(Arrays.asList("tip: 业务日期不能晚于记账日期。", "tip: 汇率日期不得晚于记账日期。", "tip: 汇率日期不能清空。",
                "tip: 汇率表不能清空。", "tip: 记账日期不允许清空。"), bill.getMessages());
        assertEquals("2024-03-10", kd.bos.stub.Values.format((Date) bill.getModel().getValue("bizdate")));
        assertEquals(1L, id(bill.getModel().getValue("exratetable")));

        // The rate date is moved to 2024-03-01 first, so it is not after the new tally date.
        // Moving the tally date to 2024-03-05, before bizdate 2024-03-10, is accepted and pulls
        // the header bizdate and row 0's bizdate_t down to 2024-03-05.
        host.run("set exratedate 2024-03-01");
        host.run("set tallydate 2024-03-05");
        assertEquals("2024-03-05", kd.bos.stub.Values.format((Date) bill.getModel().getValue("bizdate")));
        assertEquals("2024-03-05", kd.bos.stub.Values.format((Date) bill.getModel().getValue("bizdate_t", 0)));
    }

    @Test
    void declaredAmountsFlowToTheTotalsThePlanAndTheLabels() {
        FormView bill = host.open("fr_glreim_paybill", 5001L, null);
        IDataModel m = bill.getModel();
        // A tally amount of 120 on row 0 feeds the header total, the row's approved amount and
        // payment plan row 0's original pay amount.
        m.setValue("tallyamount", 120, 0);
        amt(120, m.getValue("totalamount"));
        amt(120, m.getValue("approvedamount", 0));
        amt(120, m.getValue("originalpayamount", 0));
        // The local total is 120 × 2.5 = 300, and both labels show it as ¥300.00.
        m.setValue("exchangerate", new BigDecimal("2.5"));
        amt(300, m.getValue("totalamountloc"));
        assertEquals("¥300.00", bill.state("lbamountval", "text"));
        assertEquals("¥300.00", bill.state("totalpaymentlabelval", "text"));

        // A second tally row of 30 raises plan row 0's pay amount to 120 + 30 = 150. Deleting that
        // row brings the total back to 120.
        m.createNewEntryRow("tallydetails");
        m.setValue("tallyamount", 30, 1);
        amt(150, m.getValue("payamount", 0));
        m.deleteEntryRow("tallydetails", 1);
        amt(120, m.getValue("totalamount"));

        // A new plan row takes the default settlement type 2. Row 0 is set to 20 and row 1 is
        // deleted, after which row 0 holds the full 120 again. Deleting the only remaining plan
        // row still leaves one row.
        m.createNewEntryRow("paymentplan");
        assertEquals(2L, id(m.getValue("settletype_pp", 1)));
        m.setValue("payamount", 20, 0);
        m.deleteEntryRow("paymentplan", 1);
        amt(120, m.getValue("payamount", 0));
        m.deleteEntryRow("paymentplan", 0);
        assertEquals(1, m.getEntryRowCount("paymentplan"));
    }

    @Test
    void businessTypeDrivesTheRelatedApplicationsAndTheDetailRows() {
        FormView bill = host.open("fr_glreim_paybill", 5001L, null);
        IDataModel m = bill.getModel();
        // Business type 52 hides the related-applications panel and clears row 0's detail type.
        // Type 51 shows the panel again.
        m.setValue("biztype", 52L);
        assertFalse(bill.isVisible("assoapplypanel"));
        assertNull(m.getValue("bizdetailtype", 0));
        m.setValue("biztype", 51L);
        assertTrue(bill.isVisible("assoapplypanel"));
        // Salary pay type "2" on row 0 clears that row's beprepaidcus.
        m.setValue("salarypaytype", "2", 0);
        assertNull(m.getValue("beprepaidcus", 0));

        // Without a business type the tally grid is disabled, and clicking a row asks for a
        // business type first.
        m.setValue("biztype", null);
        assertFalse(bill.isEnabled("tallydetails", -1));
        bill.rowClick("tallydetails", 0, false);
        assertTrue(bill.getMessages().contains("tip: 请先选择\"报账业务类型\"。"));

        // Bill 5003 opens with salarypaytype mandatory.
        assertEquals(Boolean.TRUE, host.open("fr_glreim_paybill", 5003L, null).state("salarypaytype", "mustInput"));
    }

    @Test
    void relatedApplicationsArePickedLinkedAndOpened() {
        FormView bill = host.open("fr_glreim_paybill", 5001L, null);
        // The add button opens fr_glreim_assoapply as a modal dialog with JSON parameters: creator
        // 1, org 100, four accepted statuses, type E, the bill numbers already linked (none yet),
        // and the related bill type keyed by business type number.
        bill.itemClick("assoapplytoolbar", "assoapply_add", null);
        assertTrue(host.saw("shows fr_glreim_assoapply {\"creator\":\"1\",\"accountingorg\":\"100\",\"billstatuslist\":[\"D\",\"G\",\"H\",\"I\"],"
                + "\"requestbilltype\":\"E\",\"billnolist\":[],\"relbilltype\":{\"BI-001\":[\"ssc_tallyapplybill\"]}} (Modal)"));
        // Picking row 0 and submitting links one application to the bill.
        host.current().rowClick("entryentity", 0, false);
        host.current().click("btn_submit");
        // the bill already linked is not offered again
        bill.itemClick("assoapplytoolbar", "assoapply_add", null);
        // The second dialog offers no rows, and submitting it adds nothing: the bill keeps one
        // assoapply row with business type 51.
        assertEquals(0, host.current().getModel().getEntryRowCount("entryentity"));
        host.current().click("btn_submit");
        assertEquals(1, bill.getModel().getEntryRowCount("assoapply"));
        assertEquals(51L, id(bill.getModel().getValue("assobiztype", 0)));
        // The bill-number link opens the linked ssc_tallyapplybill 9501 in a main tab.
        bill.hyperLink("assoreimbillnum", 0);
        assertTrue(host.saw("shows ssc_tallyapplybill #9501 (MainNewTabPage)"));
    }

    @Test
    void toolbarFollowsTheStatusAndTheApp() {
        // A draft hides unaudit, shows submit and disables pushrec.
        FormView draft = host.open("fr_glreim_paybill", 5001L, null);
        assertFalse(draft.isVisible("bar_unaudit"));
        assertTrue(draft.isVisible("bar_submit"));
        assertFalse(draft.isEnabled("pushrec", -1));
        // Audited bill 5002 opened under appId dhc hides save, shows reversal, enables pushrec and
        // locks the org. In this app it also hides unaudit and voucher preview.
        FormView audited = host.open("fr_glreim_paybill", 5002L, params("appId", "dhc"));
        assertFalse(audited.isVisible("bar_save"));
        assertTrue(audited.isVisible("reversalprovision"));
        assertTrue(audited.isEnabled("pushrec", -1));
        assertFalse(audited.isEnabled("accountingorg", -1));
        assertFalse(audited.isVisible("bar_unaudit"));
        assertFalse(audited.isVisible("previewvoucher"));

        // A 14-digit local total is refused on save with the size tip, and the stored record keeps
        // status A.
        draft.getModel().setValue("totalamountloc", new BigDecimal("12345678901234"));
        draft.itemClick("tbmain", "bar_save", null);
        assertTrue(draft.getMessages().contains("tip: 核定金额合计（本位币）大小超出限制。"));
        assertEquals("A", Store.record("fr_glreim_paybill", 5001L).get("billstatus"));
    }

    @Test
    void unauditAsksForAReasonAndKeepsIt() {
        FormView bill = host.open("fr_glreim_paybill", 5002L, null);
        // Unaudit first opens the fr_unauditmsg dialog. The bill stays at status D until a reason
        // is confirmed.
        bill.invokeOperation("unaudit");
        FormView dialog = host.current();
        assertEquals("fr_unauditmsg", dialog.getFormId());
        assertEquals("D", bill.getModel().getValue("billstatus"));
        dialog.getModel().setValue("msg", "金额有误");
        // OK sets status A. The stored reason joins the text, the user's name and a minute
        // timestamp with "|". The payer account becomes visible and mandatory again.
        dialog.click("btnok");
        assertEquals("A", bill.getModel().getValue("billstatus"));
        assertTrue(((String) bill.getModel().getValue("unauditmsg")).matches("金额有误\\|张三\\|\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        assertTrue(bill.isVisible("payeraccount"));
        assertEquals(Boolean.TRUE, bill.state("payeraccount", "mustInput"));

        // Bill 5003 has a voucher, so a tip is shown and no dialog opens. That is why the bill is
        // still host.current().
        FormView withVoucher = host.open("fr_glreim_paybill", 5003L, null);
        withVoucher.invokeOperation("unaudit");
        assertTrue(withVoucher.getMessages().get(0).startsWith("tip: 该单据已生成凭证"));
        assertEquals(withVoucher, host.current());

        // Bill 5004 is referenced by receipt bill SK-001 and is refused the same way, with that
        // bill number in the tip.
        FormView writtenOff = host.open("fr_glreim_paybill", 5004L, null);
        writtenOff.invokeOperation("unaudit");
        assertEquals("tip: 当前单据已被总账收款申请单”[SK-001]”核销引用，不允许反审核，请先取消核销引用。", writtenOff.getMessages().get(0));
        assertEquals(writtenOff, host.current());
    }

    @Test
    void reversalOfProvisionNeedsAnAuditedBillWithLinkedProvisions() {
        // A draft is told to wait for audit. Audited 5002 with no assoapply rows is refused. After
        // one assoapply row is added, even an empty one, the operation runs and reports success.
        FormView draft = host.open("fr_glreim_paybill", 5001L, null);
        draft.invokeOperation("reversalprovision");
        assertTrue(draft.getMessages().contains("tip: 单据审核通过后才能冲销计提。"));
        FormView bill = host.open("fr_glreim_paybill", 5002L, null);
        bill.invokeOperation("reversalprovision");
        assertTrue(bill.getMessages().contains("tip: 单据没有关联计提单，不能冲销计提。"));
        bill.getModel().createNewEntryRow("assoapply");
        bill.invokeOperation("reversalprovision");
        assertTrue(host.saw("operation reversalprovision done"));
        assertTrue(bill.getMessages().contains("operation result: success"));
    }

    @Test
    void receiptBillNumbersOpenTheReceiptChangeBill() {
        FormView bill = host.open("fr_glreim_paybill", 5002L, null);
        // The label shows receipt change bill number SKBG-001. Clicking it opens change bill 9001
        // in a tab, and the mutilreceiptbillno link on row 0 opens the same pk.
        assertEquals("SKBG-001", bill.state("receiptbillnolabel", "text"));
        bill.click("receiptbillnolabel");
        assertTrue(host.saw("[fr_glreim_paybill] shows fr_receipt_changebill #9001 (MainNewTabPage)"));
        host.current().close();
        bill.hyperLink("mutilreceiptbillno", 0);
        assertEquals(9001L, ((kd.bos.bill.BillShowParameter) host.current().getFormShowParameter()).getPkId());
    }

    // ------------------------------------------------------------------ stop payment

    @Test
    void stopPaymentKeepsApprovedAndPayAmountsInBoundsAndConfirms() {
        // Stop payment on the selected bill 5002 opens fr_glreim_stop_pay as the current form,
        // with the approved amount editable.
        ListView list = select(list(null), 5002L);
        list.invokeOperation("stopreim");
        FormView stop = host.current();
        assertEquals("fr_glreim_stop_pay", stop.getFormId());
        assertTrue(stop.isEnabled("approvedamount", -1));
        IDataModel m = stop.getModel();
        // 120 is above the prior 100, so it is reverted. 80 is accepted and gives a stopped amount
        // of 100 − 80 = 20 on the row and in the total, and it sets stoppay.
        m.setValue("approvedamount", 120, 0);
        amt(100, m.getValue("approvedamount", 0));
        m.setValue("approvedamount", 80, 0);
        amt(20, m.getValue("stoppaymentamount", 0));
        amt(20, m.getValue("totalstoppayamount"));
        assertEquals(Boolean.TRUE, m.getValue("stoppay"));
        amt(130, m.getValue("payamount", 0));
        // 200 and 20 are each refused with the pay-amount tip, one tip per attempt, and the pay
        // amount stays at 130.
        m.setValue("payamount", 200, 0);
        m.setValue("payamount", 20, 0);
        amt(130, m.getValue("payamount", 0));
        assertEquals(Arrays.asList("tip: 核定金额的修改值应大于等于0，且不能超过修改前金额。",
                "tip: 付款金额的修改值应大于等于已付金额，且不能超过修改前金额。", "tip: 付款金额的修改值应大于等于已付金额，且不能超过修改前金额。"),
                stop.getMessages());

        // Confirming closes the dialog and reports success on the list. It stores approved 80, and
        // the status stays D.
        stop.invokeOperation("checkstopreim");
        assertTrue(stop.isClosed());
        assertTrue(list.getMessages().contains("success: 暂缓支付成功。"));
        assertEquals("D", Store.record("fr_glreim_paybill", 5002L).get("billstatus"));
        amt(80, Store.load("fr_glreim_paybill", 5002L).getDynamicObjectCollection("tallydetails").get(0).getBigDecimal("approvedamount"));

        // For tax bill 5004 in the F/H list, the dialog caption names that bill type.
        select(list("[\"F\",\"H\"]"), 5004L).invokeOperation("stopreim");
        assertEquals("税金缴纳报账单止付", host.current().getFormShowParameter().getCaption());
    }

    // ------------------------------------------------------------------ list

    @Test
    void listShowsItsTypeWithTotalsNextAuditorAndFilters() {
        ListView list = list(null);
        // In the default list, FK-001 shows 100 unsettled and 0 settled with no auditor. FK-002
        // shows 120 and 30, with its node and auditor joined by " / ". The createtime filter
        // defaults to "63".
        host.run("print billno totalunsettleamt totalsettleamt nextauditor");
        assertTrue(host.saw("[{\"billno\":\"FK-001\",\"totalunsettleamt\":\"¥100.00\",\"totalsettleamt\":\"¥0.00\",\"nextauditor\":\"\"},"
                + "{\"billno\":\"FK-002\",\"totalunsettleamt\":\"¥120.00\",\"totalsettleamt\":\"¥30.00\",\"nextauditor\":\"出纳复核 / 李四\"}]"));
        assertEquals(Collections.singletonList("63"), list.getControlFilters().getFilter("createtime"));
        // The next-auditor link opens wf_flowchart with the bill's pk as business key and its
        // current node.
        select(list, 5002L).hyperLink("nextauditor", 1);
        assertTrue(host.saw("shows wf_flowchart {\"businessKey\":\"5002\",\"currentNodes\":[\"出纳复核\"]}"));

        // In the F/H list each row formats amounts with its own currency sign and precision:
        // XC-001 with thousands separators and two decimals, SJ-001 with the J sign and no
        // decimals.
        list("[\"F\",\"H\"]");
        host.run("print billno totalsettleamt totalunsettleamt");
        assertTrue(host.saw("[{\"billno\":\"XC-001\",\"totalsettleamt\":\"¥1,234,567.50\",\"totalunsettleamt\":\"¥0.00\"},"
                + "{\"billno\":\"SJ-001\",\"totalsettleamt\":\"J0\",\"totalunsettleamt\":\"J1,234\"}]"));
        // Opened as a BOTP track target, the list shows all four bills instead of one type's.
        assertEquals(4, host.list("fr_glreim_paybill", params("bos_call_source_type", "botp_track")).getRows().size());
        ListView dhc = host.list("fr_glreim_paybill", params("appId", "dhc"));
        // Under appId dhc the list hides tblunaudit.
        assertFalse(dhc.isVisible("tblunaudit"));
    }

    @Test
    void actionsForOneBillRefuseSeveral() {
        // With two bills selected, each single-bill action is refused with its own tip, in the
        // order invoked.
        ListView list = select(list(null), 5001L, 5002L);
        list.itemClick("toolbarap", "viewflowchart", null);
        list.itemClick("toolbarap", "stopreim", null);
        list.invokeOperation("unaudit");
        list.invokeOperation("pushrec");
        list.invokeOperation("reversalprovision");
        assertEquals(Arrays.asList("tip: 不支持批量操作，请重新选择数据。", "tip: \"止付\"不支持批量操作。", "tip: 单据不支持批量反审核。",
                "tip: 仅允许选择单条数据操作。", "tip: 仅允许选择单条数据操作。"), list.getMessages());
    }

    @Test
    void listUnauditChecksVouchersAndReceiptReferencesThenKeepsTheReason() {
        // Each refused list unaudit adds one tip: the voucher tip for 5003, then the
        // receipt-reference tip for 5004.
        ListView list = select(list("[\"F\",\"H\"]"), 5003L);
        list.invokeOperation("unaudit");
        select(list, 5004L).invokeOperation("unaudit");
        assertEquals(Arrays.asList("tip: 该单据已生成凭证，不允许反审核。如确定要反审核，请先删除关联的凭证。",
                "tip: 当前单据已被总账收款申请单”[SK-001]”核销引用，不允许反审核，请先取消核销引用。"), list.getMessages());

        // From the list, unaudit of 5002 opens the reason dialog. Confirming stores status A and a
        // reason whose timestamp falls in the current hour.
        ListView plain = select(list(null), 5002L);
        plain.invokeOperation("unaudit");
        host.current().getModel().setValue("msg", "金额有误");
        host.current().click("btnok");
        assertEquals("A", Store.record("fr_glreim_paybill", 5002L).get("billstatus"));

        String msg = (String) Store.record("fr_glreim_paybill", 5002L).get("unauditmsg");
        assertTrue(msg.matches("金额有误\\|张三\\|" + new SimpleDateFormat("yyyy-MM-dd HH").format(new Date()) + ":\\d{2}"), msg);
    }

    @Test
    void pushToTheReceiptChangeBillChecksThePayees() {
        // For 5004 the push fails because no plan amount can be locked, and the operation is
        // cancelled. Draft 5001 is refused because of its status.
        ListView list = select(list("[\"F\",\"H\"]"), 5004L);
        list.invokeOperation("pushreceiptbill");
        assertEquals("operation result: failed; 单据SJ-001：付款计划没有可锁定金额或已被收款信息变更单锁定。", list.getMessages().get(0));
        assertTrue(host.saw("operation pushreceiptbill cancelled"));
        select(list(null), 5001L).invokeOperation("pushreceiptbill");
        assertTrue(host.saw("单据FK-001：单据状态不是审核通过或已付款，不能下推收款信息变更单。"));
    }

    @Test
    void newBillsGetTheListsTypeAndBillsOpenInTheirTypesForm() {
        // new takes the first listed type (H), while newsalary and newinsurance always use F and
        // G. modify opens 5004 in the tax form and 5003 in the salary form.
        ListView list = list("[\"H\",\"F\"]");
        list.invokeOperation("newsalary");
        assertEquals("F", host.current().getModel().getValue("requestbilltype"));
        host.current().close();
        list.invokeOperation("new");
        assertEquals("H", host.current().getModel().getValue("requestbilltype"));
        host.current().close();
        select(list, 5004L).invokeOperation("modify");
        assertEquals("fr_taxpay_requestbill", host.current().getFormId());
        host.current().close();
        select(list, 5003L).invokeOperation("modify");
        assertEquals("fr_salarypay_requestbill", host.current().getFormId());
        host.current().close();
        list.invokeOperation("newinsurance");
        assertEquals("G", host.current().getModel().getValue("requestbilltype"));
    }

    @Test
    void listReversalOfProvisionShowsTheResultAndRefreshesTheList() {
        ListView list = select(list(null), 5002L);
        // Effects are cleared so that only the reversal's output is checked: one success message
        // and a refreshed list with 5001 at A and 5002 at D.
        host.effects().clear();
        list.invokeOperation("reversalprovision");
        assertEquals(Arrays.asList("operation result: success"), list.getMessages());
        assertTrue(host.saw("list rows [5001 FK-001 A, 5002 FK-002 D]"));
    }
}
