/*
 * Drives the GL receipt bill form fr_glreim_recbill, its list, the salary substitute list and the
 * fr_paybill_selc pay-detail dialog through a stub Host loaded from DATA as user 1 in org 100.
 * Tests open new bills or bills 8001 to 8005, edit the model, click buttons and confirm dialogs.
 * They then check model values, view state, messages, host effects and stored records. Helpers
 * reduce basedata to ids, search messages by substring and compare amounts numerically. After an
 * action that opens a dialog or another form, that form is read through host.current().
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

/** The GL receipt bill fr_glreim_recbill, its list, and the pay-bill selection dialog fr_paybill_selc. */
class GlreimReceiptBillTest {

    static final String DATA = "src/test/resources/kd/fi/fr/formplugin/receipt-bill.json";

    /**
     * A new Host is built before each test, so a user switch made with host.user stays within that
     * test.
     */
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(null);
        host.data(DATA);
        host.user(1, 100);
    }

    /**
     * A null pk opens a new bill. No extra parameters are passed.
     */
    private FormView open(Object pk) {
        return host.open("fr_glreim_recbill", pk, null);
    }

    static Object id(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    /**
     * Matches by substring so a message can be checked without its prefix, such as "tip: ".
     */
    static boolean said(FormView v, String text) {
        return v.getMessages().stream().anyMatch(m -> m.contains(text));
    }

    /**
     * Both sides are parsed from toString, so Long, Integer and BigDecimal values compare
     * numerically and scale is ignored. A null actual throws NullPointerException instead of
     * failing the assertion.
     */
    static void amount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), expected + " <> " + actual);
    }

    @Test
    void newBillTakesTheFundsOrgAsReceipterWithItsDefaultAccount() {
        // A new bill takes org 100 as receipter, with its default account 6225001 (id 41), bank
        // 31, and the org name on the label.
        FormView bill = open(null);
        IDataModel m = bill.getModel();
        assertEquals(100L, id(m.getValue("receipter")));
        assertEquals("6225001", m.getValue("receipteraccount"));
        assertEquals(31L, id(m.getValue("receipterfinbank")));
        assertEquals(41L, m.getValue("receipteraccountid"));
        assertEquals("总部", bill.state("lbreceipterval", "text"));

        // an accounting org without the funds function: the org it delegates funds to
        host.user(1, 200);
        // After switching to org 200, the receipter is still org 100.
        assertEquals(100L, id(open(null).getModel().getValue("receipter")));
    }

    @Test
    void buttonsAndLabelsFollowTheStatusAndTheApp() {
        // Audited 8001 hides submit, enables unaudit and locks bizinfo. Its amount label shows
        // ¥1234.50 and its source label shows FK-001.
        FormView audited = open(8001L);
        assertFalse(audited.isVisible("bar_submit"));
        assertTrue(audited.isEnabled("bar_unaudit", -1));
        assertFalse(audited.isEnabled("bizinfo", -1));
        assertEquals("¥1234.50", audited.state("lbamountval", "text"));
        assertEquals("FK-001", audited.state("resourcebillnolab", "text"));

        // Draft 8005 disables invalid, shows submit and hides audit.
        FormView draft = open(8005L);
        assertFalse(draft.isEnabled("bar_invalid", -1));
        assertTrue(draft.isVisible("bar_submit"));
        assertFalse(draft.isVisible("bar_audit"));

        // Under appId dhc the form hides audit and voucher creation.
        FormView dhc = host.open("fr_glreim_recbill", 8002L, new java.util.HashMap<>(java.util.Collections.singletonMap("appId", "dhc")));
        assertFalse(dhc.isVisible("bar_audit"));
        assertFalse(dhc.isVisible("creatvoucher"));
    }

    @Test
    void copyDropsWriteOffDataAndAnUnusableBizType() {
        // The copy of 8005 has no write-off rows. Received becomes 0, to-receive becomes 100 and
        // the voucher flag becomes "0". Business type 71 and user dept 101 stay.
        FormView source = open(8005L);
        source.invokeOperation("copy");
        IDataModel copy = host.current().getModel();
        assertEquals(0, copy.getEntryRowCount("caventry"));
        amount("0", copy.getValue("casrecamount"));
        amount("100", copy.getValue("castorecamount"));
        assertEquals("0", copy.getValue("isgenvoucher"));
        assertEquals(71L, id(copy.getValue("biztype")));
        assertEquals(101L, id(copy.getValue("userdept")));

        // the business type is linked to the finance department only
        source.getModel().setValue("dept", 201L);
        // With dept 201 the copy loses business type 71.
        source.invokeOperation("copy");
        assertNull(host.current().getModel().getValue("biztype"));
        // without its link the business type is linked to no department: every department may use it
        kd.bos.stub.Store.delete("bd_busitemreldept", kd.bos.stub.Store.all("bd_busitemreldept").get(0).getPkValue());
        source.invokeOperation("copy");
        assertEquals(71L, id(host.current().getModel().getValue("biztype")));
    }

    @Test
    void aPickedPayerFixesTheRowTypeNameAndAccount() {
        FormView bill = open(null);
        IDataModel m = bill.getModel();
        m.createNewEntryRow("settleentry");
        // Customer 51 sets the row type to bd_customer and fills the name, account 6222-51 and
        // account id 511.
        m.setValue("customer", 51L, 0);
        assertEquals("bd_customer", m.getValue("payertype", 0));
        assertEquals("客户甲", m.getValue("payername", 0));
        assertEquals("6222-51", m.getValue("payeraccount", 0));
        assertEquals(511L, m.getValue("payeraccountid", 0));

        // an internal customer: the receipter's account source "bankaccount" takes its org's account
        m.setValue("customer", 52L, 0);
        assertEquals("6226001", m.getValue("payeraccount", 0));
        // Payer 65 switches the type to er_payeer, clears the customer and takes account 6444-65.
        m.setValue("payer", 65L, 0);
        assertEquals("er_payeer", m.getValue("payertype", 0));
        assertNull(m.getValue("customer", 0));
        assertEquals("6444-65", m.getValue("payeraccount", 0));

        // a hand-typed account has no account id
        m.setValue("payeraccount", "9999", 0);
        // A hand-typed account has no account id, shown as 0L rather than null.
        assertEquals(0L, m.getValue("payeraccountid", 0));
        // a typed name that is not the payer's makes the payer "other"
        m.setValue("payername", "赵六", 0);
        assertEquals("other", m.getValue("payertype", 0));
        assertNull(m.getValue("payer", 0));
        assertEquals("赵六", m.getValue("payername", 0));
        // another payer type clears the old payer and its account
        m.setValue("customer", 51L, 0);
        // Switching the type clears the customer and leaves the account as an empty string, not
        // null.
        m.setValue("payertype", "bd_supplier", 0);
        assertNull(m.getValue("customer", 0));
        assertEquals("", m.getValue("payeraccount", 0));
    }

    @Test
    void accountButtonsOpenTheAccountListsAndFillTheChoice() {
        FormView bill = open(null);
        IDataModel m = bill.getModel();
        m.createNewEntryRow("settleentry");
        // The name and account buttons check in order: a payer type first, then a payer.
        bill.click("payername");
        assertTrue(said(bill, "请先选择付款方类型。"));
        m.setValue("payertype", "bd_supplier", 0);
        bill.click("payername");
        // With the supplier type set, the name button offers only supplier 61.
        assertTrue(host.saw("f7 supplier offers [61 S01 供应商丙]"));
        bill.click("payeraccount");
        assertTrue(said(bill, "请先选择付款方。"));

        m.setValue("supplier", 61L, 0);
        bill.click("payeraccount");
        // Choosing account 611 in the opened list and returning fills the account number and its
        // id.
        host.run("select 611");
        host.run("return");
        assertEquals("6333-61", m.getValue("payeraccount", 0));
        assertEquals(611L, m.getValue("payeraccountid", 0));

        // The receipter account button opens bd_accountbanks. Picking 42 fills the number 6225002,
        // bank 32 and id 42.
        bill.click("receipteraccount");
        assertTrue(host.saw("shows list bd_accountbanks"));
        host.run("select 42");
        host.run("return");
        assertEquals("6225002", m.getValue("receipteraccount"));
        assertEquals(32L, id(m.getValue("receipterbank")));
        assertEquals(42L, m.getValue("receipteraccountid"));

        // Clearing the receipter blanks the account text and the bank, and the button then asks
        // for a receipter.
        m.setValue("receipter", null);
        assertEquals("", m.getValue("receipteraccount"));
        assertNull(m.getValue("receipterfinbank"));
        bill.click("receipteraccount");
        assertTrue(said(bill, "请先选择收款方。"));
    }

    @Test
    void amountsAreConvertedToLocalCurrencyAndTotalled() {
        FormView bill = open(null);
        IDataModel m = bill.getModel();
        // At rate 7, a tally of 100 gives a local amount of 700. The receipt sum and the
        // to-receive amount are 100, and the label shows ¥700. A settlement of 30 gives 210.
        m.setValue("localcurrency", 1L);
        m.setValue("exchangerate", new BigDecimal("7"));
        m.createNewEntryRow("tallyentry");
        m.setValue("tallyamount", new BigDecimal("100"), 0);
        amount("700", m.getValue("standardtallyamount", 0));
        amount("100", m.getValue("recamountsum"));
        amount("100", m.getValue("castorecamount"));
        assertEquals("¥700", bill.state("lbamountval", "text"));
        m.createNewEntryRow("settleentry");
        m.setValue("recamount", new BigDecimal("30"), 0);
        amount("210", m.getValue("standardrecamount", 0));

        // At rate 2, the settlement becomes 30 × 2 = 60 and the local sum becomes the tally 100 ×
        // 2 = 200. After the rows are swapped to a single tally of 50, the sum is 50 and the local
        // sum is 100.
        m.setValue("exchangerate", new BigDecimal("2"));
        amount("60", m.getValue("standardrecamount", 0));
        amount("200", m.getValue("standardrecamountsum"));
        m.createNewEntryRow("tallyentry");
        m.setValue("tallyamount", new BigDecimal("50"), 1);
        m.deleteEntryRow("tallyentry", 0);
        amount("50", m.getValue("recamountsum"));
        amount("100", m.getValue("standardrecamountsum"));
        // a cleared rate leaves no local-currency amount
        m.setValue("exchangerate", null);
        amount("0", m.getValue("standardrecamount", 0));
        amount("0", m.getValue("standardrecamountsum"));
    }

    @Test
    void rateDateAndTableCannotBeClearedNorPassTheTallyDate() {
        FormView bill = open(null);
        IDataModel m = bill.getModel();
        // Each refused change keeps the previous value and adds a tip: clearing the rate date, a
        // rate date after the tally date, and clearing the table.
        Date day = kd.bos.stub.Values.toDate("2024-05-10");
        m.setValue("tallydate", day);
        m.setValue("exratedate", day);
        m.setValue("exratedate", null);
        assertEquals(day, m.getValue("exratedate"));
        assertTrue(said(bill, "汇率日期不能清空。"));
        m.setValue("exratedate", kd.bos.stub.Values.toDate("2024-05-11"));
        assertEquals(day, m.getValue("exratedate"));
        assertTrue(said(bill, "汇率日期不得晚于记账日期。"));
        m.setValue("exratetable", 21L);
        m.setValue("exratetable", null);
        assertEquals(21L, id(m.getValue("exratetable")));
        assertTrue(said(bill, "汇率表不能清空。"));
    }

    @Test
    void writeOffRowsArePickedFromPaidBillDetails() {
        FormView bill = open(null);
        IDataModel m = bill.getModel();
        // Adding a write-off row needs a currency first. With currency 1 set, the click opens the
        // fr_paybill_selc dialog.
        bill.itemClick("advcontoolbarap", "addrow2", null);
        assertTrue(said(bill, "请先选择“币种”。"));
        m.setValue("currencyfield", 1L);
        bill.itemClick("advcontoolbarap", "addrow2", null);
        FormView dialog = host.current();
        assertEquals("fr_paybill_selc", dialog.getFormId());
        // FK-001's details: 1000 less 300 written off, 250 in flight and 100 stopped; 500 open
        amount("350", dialog.getModel().getValue("cavunpayamount", 0));
        // FK-001 detail 6001 is open for 1000 − 300 − 250 − 100 = 350.
        amount("500", dialog.getModel().getValue("cavunpayamount", 1));
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(0);
        dialog.click("btn_ok");
        assertTrue(dialog.isClosed());
        assertEquals("FK-001", m.getValue("sourcebillno", 0));
        assertEquals(6001L, m.getValue("sourceentryid", 0));
        amount("300", m.getValue("ccavamount", 0));
        amount("250", m.getValue("ccavrouteamount", 0));
        amount("350", m.getValue("cavunpayamount", 0));

        // 400 exceeds the 350 open, so it resets to 0 with a tip, and 350 is accepted. Clearing
        // the currency then removes all write-off rows.
        m.setValue("cavpayamount", new BigDecimal("400"), 0);
        amount("0", m.getValue("cavpayamount", 0));
        assertTrue(said(bill, "本次核销金额不可大于可核销金额"));
        m.setValue("cavpayamount", new BigDecimal("350"), 0);
        amount("350", m.getValue("cavpayamount", 0));
        m.setValue("currencyfield", null);
        assertEquals(0, m.getEntryRowCount("caventry"));
    }

    @Test
    void selectionDialogLeavesOutPickedAndUsedDetails() {
        FormView bill = open(8005L);
        // 8005 already holds one write-off row, so the dialog offers only detail 6002. OK with no
        // selection returns null and adds no row.
        bill.itemClick("advcontoolbarap", "addrow2", null);
        FormView dialog = host.current();
        assertEquals(1, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals(6002L, dialog.getModel().getValue("entryid", 0));
        dialog.click("btn_ok");
        assertTrue(dialog.isClosed());
        assertNull(dialog.getReturnData());
        assertEquals(1, bill.getModel().getEntryRowCount("caventry"));

        // a salary substitute receipt bill picks the details of salary requests
        bill.getModel().setValue("requestbilltype", "J");
        // Type J offers three salary request details, the first from FK-002.
        bill.itemClick("advcontoolbarap", "addrow2", null);
        assertEquals(3, host.current().getModel().getEntryRowCount("entryentity"));
        assertEquals("FK-002", host.current().getModel().getValue("billno", 0));
    }

    @Test
    void saveRefreshesWriteOffAmountsThatOtherBillsChanged() {
        FormView bill = open(8005L);
        IDataModel m = bill.getModel();
        // The stored open amount of 8005 has changed, so the first save is refused. It refreshes
        // the row's amounts and zeroes the write-off amount, and the second save goes through.
        bill.itemClick("tbmain", "bar_save", null);
        assertTrue(said(bill, "核销付款金额存在变动，请重新填写本次核销金额。"));
        assertFalse(host.saw("save 8005"));
        amount("300", m.getValue("ccavamount", 0));
        // 1000 paid less 300 written off, 200 in flight and 100 stopped
        amount("400", m.getValue("cavunpayamount", 0));
        amount("0", m.getValue("cavpayamount", 0));

        bill.itemClick("tbmain", "bar_save", null);
        assertTrue(host.saw("save 8005"));
    }

    @Test
    void localAmountsOfMoreThanThirteenDigitsAreRefused() {
        FormView bill = open(8005L);
        IDataModel m = bill.getModel();
        // Write-off rows are removed so that only the size checks run. Row 1's 14-digit local
        // amount is set between beginInit and endInit.
        m.deleteEntryData("caventry");
        m.createNewEntryRow("settleentry");
        m.beginInit();
        m.setValue("standardrecamount", new BigDecimal("12345678901234.5"), 1);
        m.endInit();
        m.setEntryCurrentRowIndex("settleentry", 0);
        bill.itemClick("tbmain", "bar_save", null);
        assertTrue(said(bill, "结算信息-收款金额（本位币）大小超出限制。"));

        // With that row deleted, a 14-digit local sum is refused with the combined tip. Neither
        // save reaches the store.
        m.deleteEntryRow("settleentry", 1);
        m.setValue("standardrecamountsum", new BigDecimal("99999999999999"));
        bill.itemClick("tbmain", "bar_save", null);
        assertTrue(said(bill, "记账合计金额（本位币）、记账明细-收款金额（本位币）超出限制。"));
        assertFalse(host.saw("save 8005"));
    }

    @Test
    void submitNeedsEqualSettlementAndTallyTotals() {
        FormView bill = open(8005L);
        // With no write-off rows, unequal settlement and tally totals block submit. A settlement
        // of 100 makes them equal, and the status becomes B.
        bill.getModel().deleteEntryData("caventry");
        bill.itemClick("tbmain", "bar_submit", null);
        assertTrue(said(bill, "结算信息与记账明细中的收款金额总额不相等，请检查。"));
        bill.getModel().setValue("recamount", new BigDecimal("100"), 0);
        bill.itemClick("tbmain", "bar_submit", null);
        assertEquals("B", bill.getModel().getValue("billstatus"));
    }

    @Test
    void aSavedWriteOffRowKeepsItsPayBillFromUnauditUntilTheReceiptBillIsDeleted() {
        FormView bill = open(null);
        IDataModel m = bill.getModel();
        // Saving SK-009 with a write-off row on FK-003 blocks unaudit of pay bill 5003 from its
        // list. After SK-009 is deleted, the same unaudit opens the reason dialog.
        m.setValue("billno", "SK-009");
        m.setValue("currencyfield", 1L);
        m.createNewEntryRow("caventry");
        m.setValue("sourcebillno", "FK-003", 0);
        bill.itemClick("tbmain", "bar_save", null);
        ListView list = host.list("fr_glreim_paybill");
        list.select(java.util.Collections.singletonList(5003L));
        list.invokeOperation("unaudit");
        assertTrue(said(list, "当前单据已被总账收款申请单”[SK-009]”核销引用，不允许反审核，请先取消核销引用。"), list.getMessages().toString());

        bill.itemClick("tbmain", "bar_del", null);
        list.invokeOperation("unaudit");
        assertEquals("fr_unauditmsg", host.current().getFormId());
    }

    @Test
    void unauditIsRefusedWithAVoucherOrReceivedMoney() {
        FormView bill = open(8003L);
        // 8003 is refused with two tips, one for its voucher and one for received money, and stays
        // at D. 8001 goes back to A.
        bill.itemClick("tbmain", "bar_unaudit", null);
        assertTrue(said(bill, "已生成凭证的单据不能反审核。"));
        assertTrue(said(bill, "已被认领或收款的单据无法反审核。"));
        assertEquals("D", bill.getModel().getValue("billstatus"));

        FormView clean = open(8001L);
        clean.itemClick("tbmain", "bar_unaudit", null);
        assertEquals("A", clean.getModel().getValue("billstatus"));
    }

    @Test
    void trackDownOpensTheDownstreamReceiptProcessingBills() {
        // 8001 opens cas_recbill 9001. 8003's number is not found, and 8005 has none. Two
        // comma-separated numbers open a list of two rows. User 2 lacks the right and is refused.
        open(8001L).itemClick("tbmain", "bar_trackdownrb", null);
        assertTrue(host.saw("shows cas_recbill #9001"));
        FormView missing = open(8003L);
        missing.itemClick("tbmain", "bar_trackdownrb", null);
        assertTrue(said(missing, "下游收款处理不存在或单据号有误"));
        FormView none = open(8005L);
        none.itemClick("tbmain", "bar_trackdownrb", null);
        assertTrue(said(none, "暂无下游收款处理单。"));

        FormView several = open(8001L);
        several.getModel().setValue("recbillno", "CAS-001,CAS-002");
        several.itemClick("tbmain", "bar_trackdownrb", null);
        assertTrue(host.saw("shows list cas_recbill"));
        assertEquals(2, ((ListView) host.current()).getRows().size());

        host.user(2, 100);
        FormView noRight = open(8001L);
        noRight.itemClick("tbmain", "bar_trackdownrb", null);
        assertTrue(said(noRight, "无“下查收款处理”的权限，请联系管理员。"));
    }

    @Test
    void sourceBillLabelOpensThePayBillWithItsLayoutName() {
        // The source label opens pay bill 5001 with the pay bill caption.
        open(8001L).click("resourcebillnolab");
        FormView source = host.current();
        assertEquals("fr_glreim_paybill", source.getFormId());
        assertEquals(5001L, source.getModel().getDataEntity().getPkValue());
        assertEquals("总账付款申请单", source.getFormShowParameter().getCaption());
    }

    @Test
    void selectorsAreFilteredAndBizTypeClearsExpenseItems() {
        FormView bill = open(8005L);
        // Each selector offers only one entry: payer 65, business type 71, expense item 91.
        bill.f7("payer", 0);
        assertTrue(host.saw("f7 payer offers [65 P01 王五]"));
        bill.f7("biztype", -1);
        assertTrue(host.saw("f7 biztype offers [71 B01 代垫收款]"));
        bill.f7("tbiztypedetail", 0);
        assertTrue(host.saw("f7 tbiztypedetail offers [91 E01 差旅费]"));

        // Clearing the business type clears row 0's expense item, and a row click asks for a
        // business type. Dept 201 is copied into userdept.
        bill.getModel().setValue("biztype", null);
        assertNull(bill.getModel().getValue("tbiztypedetail", 0));
        bill.rowClick("tallyentry", 0, false);
        assertTrue(said(bill, "请先选择\"报账业务类型\"。"));
        bill.getModel().setValue("dept", 201L);
        assertEquals(201L, id(bill.getModel().getValue("userdept")));
    }

    @Test
    void listShowsTheListsRequestTypesAndTheNextAuditor() {
        // The list shows four bills, and row 1's auditor label joins node and user. There is no
        // dept.id filter. The auditor link opens the flowchart, not bill 8002.
        ListView list = host.list("fr_glreim_recbill");
        assertEquals(4, list.getRows().size());
        assertEquals("财务审核 / 李四", list.getRows().get(1).getString("nextauditor"));
        assertFalse(list.getControlFilters().getFilters().containsKey("dept.id"));
        list.hyperLink("nextauditor", 1);
        assertTrue(host.saw("shows wf_flowchart"));
        assertFalse(host.saw("shows fr_glreim_recbill #8002"));

        // The salary substitute list shows only bill 8004.
        ListView substitute = host.list("fr_salarysubstitute_bill");
        assertEquals(1, substitute.getRows().size());
        assertEquals(8004L, substitute.getRows().get(0).getPkValue());
        ListView dhc = host.list("fr_glreim_recbill", new java.util.HashMap<>(java.util.Collections.singletonMap("appId", "dhc")));
        assertFalse(dhc.isVisible("tblunaudit"));
    }

    @Test
    void listButtonsCheckTheSelection() {
        ListView list = host.list("fr_glreim_recbill");
        // Track-up with nothing selected asks for a selection. viewflow with two bills selected is
        // refused. tblunaudit on 8001 and 8003 gives both refusal tips. With 8001 alone,
        // track-down opens 9001.
        list.itemClick("toolbarap", "trackup", null);
        assertTrue(said(list, "请选择要执行的数据。"));
        list.select(java.util.Arrays.asList(8001L, 8003L));
        list.itemClick("toolbarap", "viewflow", null);
        assertTrue(said(list, "不支持批量操作，请重新选择数据。"));
        list.itemClick("toolbarap", "tblunaudit", null);
        assertTrue(said(list, "存在已生成凭证的单据，不能反审核。"));
        assertTrue(said(list, "存在已被认领/收款的单据，无法反审核。"));

        list.select(java.util.Collections.singletonList(8001L));
        list.itemClick("toolbarap", "tbltrackdownrb", null);
        assertTrue(host.saw("shows cas_recbill #9001"));
    }

    @Test
    void billNumberSyncRunsAsAJobAfterTheConfirm() {
        ListView list = host.list("fr_glreim_recbill");
        list.select(java.util.Arrays.asList(8001L, 8003L));
        // The sync waits for a confirmation. Yes reports 2 successes and 0 failures, and stores
        // CAS-001,CAS-002 on 8001 and an empty number on 8003.
        list.itemClick("toolbarap", "tblrecbillnoinit", null);
        assertTrue(said(list, "confirm: 请确认是否同步收款处理单据号？"));
        list.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertTrue(said(list, "收款处理单据号同步完成，2条成功，0条失败。"));
        assertEquals("CAS-001,CAS-002", kd.bos.stub.Store.load("fr_glreim_recbill", 8001L).getString("recbillno"));
        assertEquals("", kd.bos.stub.Store.load("fr_glreim_recbill", 8003L).getString("recbillno"));
    }
}
