/*
 * Tests the receipt change bill fr_receipt_changebill, its list, and the pickers
 * fr_select_sourcebill and fr_select_sourcebill_mul, which push pay bills into new change bills.
 * It reuses the fixture and the id and said helpers of GlreimReceiptBillTest. Tests open stored
 * bill 8101 or 8102, click rows and fields, and drive the current list form through host.run
 * commands such as "select N", "return" and "click btnok". Some tests first void change bill 8101
 * through its invalid button, because an unfinished change bill for pay bill FK-001 blocks pushing
 * that bill again.
 */
package kd.fi.fr.formplugin;

import static kd.fi.fr.formplugin.GlreimReceiptBillTest.id;
import static kd.fi.fr.formplugin.GlreimReceiptBillTest.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

/** The receipt change bill fr_receipt_changebill, its list, and the source-bill pickers that push pay bills into it. */
class ReceiptChangeBillTest {

    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(null);
        // Shares the receipt bill fixture, so both test classes see the same bills, users and
        // accounts.
        host.data(GlreimReceiptBillTest.DATA);
        host.user(1, 100);
    }

    @Test
    void newBillShowsTheApplicantAndTakesHisOrgs() {
        FormView bill = host.open("fr_receipt_changebill");
        IDataModel m = bill.getModel();
        // The applicant's picture, name and masked phone are read from control state, not from the
        // model.
        assertEquals("/img/zs.png", bill.state("applierpic", "url"));
        assertEquals("张三", bill.state("applierv", "text"));
        assertEquals("138****5678", bill.state("telv", "text"));
        assertEquals(101L, id(m.getValue("dept")));
        assertEquals("会计", m.getValue("applierpositionv"));
        assertEquals(100L, id(m.getValue("company")));
        assertEquals(100L, id(m.getValue("accountingorg")));

        // Passing appId dhc as a mutable map opens the bill with its audit bar hidden.
        FormView dhc = host.open("fr_receipt_changebill", 8101L, new HashMap<>(Collections.singletonMap("appId", "dhc")));
        assertFalse(dhc.isVisible("bar_audit"));

        // an applicant without a main position can't make a bill
        FormView locked = host.open("fr_receipt_changebill", 8102L, null);
        // Bill 8102's applicant has no main position. The bill shows a message, hides the title
        // panel and disables the content panel.
        assertTrue(said(locked, "必须为提单人设置主职位"));
        assertFalse(locked.isVisible("titlepanel"));
        assertFalse(locked.isEnabled("contentpanelflex", -1));
    }

    @Test
    void newPayeeAccountIsPickedFromThePayeesAccounts() {
        FormView bill = host.open("fr_receipt_changebill", 8101L, null);
        IDataModel m = bill.getModel();
        // The row click makes row 0 current, so the account returned from the list is written to
        // row 0.
        bill.rowClick("changedetail", 0, false);
        bill.click("epayeeaccountnew");
        // host.run acts on the current form: it selects account 511 in the list and returns it,
        // which sets both the account and bank 31.
        host.run("select 511");
        host.run("return");
        assertEquals("6222-51", m.getValue("epayeeaccountnew", 0));
        assertEquals(31L, id(m.getValue("epayeebanknew", 0)));

        // an internal customer: the source pay bill's payer takes accounts of the customer's org
        bill.rowClick("changedetail", 1, false);
        bill.click("epayeeaccountnew");
        // Row 1's internal customer narrows the list to a single account.
        assertEquals(1, ((ListView) host.current()).getRows().size());
        host.run("select 43");
        host.run("return");
        assertEquals("6226001", m.getValue("epayeeaccountnew", 1));

        bill.rowClick("changedetail", 2, false);
        bill.click("epayeeaccountnew");
        host.run("select 43");
        host.run("return");
        // Picking account 43 again for row 2 brings bank 32 into that row.
        assertEquals(32L, id(m.getValue("epayeebanknew", 2)));

        // The new row 3 has no source bill id, so the click stops with a message. Once the id is
        // set as the string "5001", the next check to fail is the missing payee type.
        m.createNewEntryRow("changedetail");
        bill.click("epayeeaccountnew");
        assertTrue(said(bill, "源单id为空。"));
        m.setValue("esourcebillid", "5001", 3);
        bill.click("epayeeaccountnew");
        assertTrue(said(bill, "请填写收款方类型。"));
    }

    @Test
    void sourceBillLinkOpensTheLayoutOfItsRequestType() {
        FormView bill = host.open("fr_receipt_changebill", 8101L, null);
        // Row 1's source is a salary pay request, bill 5002, and row 0's is pay bill 5001; each
        // link opens its own form.
        bill.hyperLink("esourcebillno", 1);
        assertTrue(host.saw("shows fr_salarypay_requestbill #5002"));
        bill.hyperLink("esourcebillno", 0);
        assertTrue(host.saw("shows fr_glreim_paybill #5001"));
    }

    @Test
    void aVoidedBillHidesAudit() {
        FormView bill = host.open("fr_receipt_changebill", 8101L, null);
        // Voiding sets billstatus to "F", hides audit, and disables the invalid button so it
        // cannot be pressed twice.
        bill.itemClick("tbmain", "invalid", null);
        assertEquals("F", bill.getModel().getValue("billstatus"));
        assertFalse(bill.isVisible("bar_audit"));
        assertFalse(bill.isEnabled("invalid", -1));
    }

    @Test
    void listShowsTheNextAuditorAndOpensTheSourceBill() {
        ListView list = host.list("fr_receipt_changebill");
        // The nextauditor column joins the node and the person with " / ".
        assertEquals("出纳复核 / 王五", list.getRows().get(0).getString("nextauditor"));
        assertFalse(list.getControlFilters().getFilters().containsKey("createtime"));
        list.hyperLink("sourcebill_billno", 0);
        assertTrue(host.saw("shows fr_glreim_paybill #5001"));
        list.hyperLink("nextauditor", 0);
        assertTrue(host.saw("shows wf_flowchart"));

        // With two bills selected, toolbar item baritemap2 refuses to act and asks for a new
        // selection.
        list.select(Arrays.asList(8101L, 8102L));
        list.itemClick("toolbarap", "baritemap2", null);
        assertTrue(said(list, "不支持批量操作，请重新选择数据。"));
        ListView dhc = host.list("fr_receipt_changebill", new HashMap<>(Collections.singletonMap("appId", "dhc")));
        assertFalse(dhc.isVisible("selectsource"));
    }

    @Test
    void singlePayeeBillsArePickedAndPushedIntoANewChangeBill() {
        ListView list = host.list("fr_receipt_changebill");
        list.invokeOperation("selectsource_single");
        ListView picker = (ListView) host.current();
        // audited single-payee bills with an unlocked amount
        assertEquals(1, picker.getRows().size());
        // Pressing OK with nothing selected asks for one row and stays on the picker.
        picker.click("btnok");
        assertTrue(said(picker, "请选择一条数据。"));
        picker.select(Collections.singletonList(5001L));
        picker.click("btnok");
        // the submitted change bill 8101 of FK-001 is unfinished; once it is voided the bill is pushed
        assertTrue(said(list, "单据下推失败：当前单据存在未完成的收款信息变更单，无法下推"));
        host.open("fr_receipt_changebill", 8101L, null).itemClick("tbmain", "invalid", null);
        list.invokeOperation("selectsource_single");
        host.run("select 5001");
        host.run("click btnok");

        FormView bill = host.current();
        assertEquals("fr_receipt_changebill", bill.getFormId());
        IDataModel m = bill.getModel();
        assertEquals(5001L, id(m.getValue("sourcebill")));
        assertEquals(101L, id(m.getValue("dept")));
        // the plan rows of one single-payee bill become one change row
        DynamicObjectCollection rows = m.getEntryEntity("changedetail");
        assertEquals(1, rows.size());
        assertEquals("FK-001", rows.get(0).getString("esourcebillno"));
        // A single-payee source gives the change row entry id 0, because no single plan row is its
        // source.
        assertEquals(0L, rows.get(0).getLong("esourcebillentryid"));
        assertEquals("6222-51", rows.get(0).getString("epayeeaccount"));
        bill.invokeOperation("save");
        // After saving, the tracker finds one source bill linked to the new change bill's pk.
        assertEquals(1, kd.bos.servicehelper.botp.BFTrackerServiceHelper
                .findDirtSourceBills("fr_receipt_changebill", new Long[] {(Long) m.getDataEntity().getPkValue()}).size());
    }

    @Test
    void multiPayeePlansArePickedAndPushedRowByRow() {
        // Voiding 8101 first removes the unfinished change bill that would block the push.
        host.open("fr_receipt_changebill", 8101L, null).itemClick("tbmain", "invalid", null);
        ListView list = host.list("fr_receipt_changebill");
        list.invokeOperation("selectsource_mul");
        FormView picker = host.current();
        IDataModel pm = picker.getModel();
        // plan 7302 is not yet paid
        assertEquals(1, pm.getEntryRowCount("entryentity"));
        // The picker holds the plan id as the string "7301", while the pushed change row stores it
        // as the long 7301.
        assertEquals("7301", pm.getValue("billplanid", 0));
        assertEquals("客户甲", pm.getValue("payee", 0));
        picker.click("btnok");
        assertTrue(said(picker, "请选择一条数据。"));
        ((EntryGrid) picker.getControl("entryentity")).selectRows(0);
        picker.click("btnok");

        IDataModel m = host.current().getModel();
        assertEquals(1, m.getEntryRowCount("changedetail"));
        assertEquals(7301L, m.getValue("esourcebillentryid", 0));
        assertEquals(Boolean.TRUE, m.getValue("eismultipayee", 0));
        assertEquals("bd_customer", m.getValue("epayeetype", 0));
    }

    @Test
    void pickersOfAUserWithPermissionOnNoOrgOfferNoBill() {
        // User 2 holds permission on no org, so both pickers show no rows.
        host.user(2, 100);
        assertEquals(0, host.list("fr_select_sourcebill").getRows().size());
        assertEquals(0, host.open("fr_select_sourcebill_mul").getModel().getEntryRowCount("entryentity"));
    }
}
