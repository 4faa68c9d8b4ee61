/*
 * Drives the tally apply bill and its lists through a Host loaded from an example JSON file. The
 * tests check the defaults taken from the applier, exchange rates and totals, entry buttons,
 * filtered selectors, buttons that follow the status, and list operations. Most tests start from
 * newBillWithRows, so their expected totals follow from its two rows. The tests treat bill 9001 as
 * audited with a voucher, 9002 as having no voucher, 9003 and 9004 as salary provision bills and
 * 9005 as a tax provision draft.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/** The tally apply bill and its lists (data: examples/tally-apply.json). */
class TallyApplyBillTest {

    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(null);
        host.data("examples/tally-apply.json");
        // Runs as user 1 in department 101; the position, company 100 and department 101 asserted
        // below come from that user's post.
        host.user(1, 101);
    }

    /**
     * Builds a one-entry map of form parameters; a LinkedHashMap keeps it mutable, unlike
     * Collections.singletonMap.
     */
    private static Map<String, Object> params(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    /**
     * Reads the primary key of a base-data reference and gives null for an empty one, so an empty
     * field asserts as null rather than throwing a NullPointerException.
     */
    private static Object id(Object ref) {
        return ref == null ? null : ((DynamicObject) ref).getPkValue();
    }

    /**
     * Normalises a BigDecimal for comparison. For example, 710.00 strips to 7.1E+2, and
     * toPlainString turns that back into "710", so the expected strings carry no scale. A null or
     * non-BigDecimal value throws here.
     */
    private static String dec(Object v) {
        return ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }

    /** A new bill from the tally apply list with two rows: 100 USD and 50 in the base currency. */
    private FormView newBillWithRows() {
        // Opens the new bill from the list, so host.current() is the new form.
        host.list("ssc_tallyapplybill").invokeOperation("new");
        FormView bill = host.current();
        // Each click appends one row to tallyentryentity, giving rows 0 and 1; row 1 keeps the
        // defaults the button gives it.
        bill.itemClick("advcontoolbarap", "addloancheck", null);
        bill.itemClick("advcontoolbarap", "addloancheck", null);
        IDataModel m = bill.getModel();
        // Row 0 is 100 in USD and row 1 is 50 in the base currency, so with the USD rate of 7.1
        // the total starts at 100 × 7.1 + 50 = 760.
        m.setValue("tallyamount", 100, 0);
        m.setValue("entrycurrency", "USD", 0);
        m.setValue("tallyamount", 50, 1);
        return bill;
    }

    @Test
    void newBillTakesTheAppliersOrgCurrencyAndPeriod() {
        host.list("ssc_tallyapplybill").invokeOperation("new");
        FormView bill = host.current();
        IDataModel m = bill.getModel();
        assertEquals("A", m.getValue("requestbilltype"));
        assertEquals("会计", m.getValue("position"));
        assertEquals(100L, id(m.getValue("company")));
        assertEquals(101L, id(m.getValue("dept")));
        assertEquals(100L, id(m.getValue("tallycompany")));
        assertEquals(1L, id(m.getValue("orgcurrency")));
        // Applier name, masked phone and picture are read from control state, not from the model.
        assertEquals("张三", bill.state("applierv", "text"));
        assertEquals("138****0001", bill.state("telv", "text"));
        assertEquals("/images/zhangsan.png", bill.state("applierpic", "url"));
        assertEquals(Values.toDate("2026-12-01"), bill.state("tallydate", "minDate"));
        assertTrue(bill.state("bizdate", "maxDate") != null);
        // With no amounts yet, the label shows zero in the base currency format.
        assertEquals("¥0.00", bill.state("lbamountval", "text"));
        assertFalse(bill.isVisible("discard"));
        assertTrue(bill.isVisible("bar_save"));
    }

    @Test
    void newBillWithoutPositionAccountingOrgOrCurrencyIsHeldBack() {
        // Adds the orgs for the failure cases. Org 300 is not marked as a company, so its child
        // 301 has no company above it; 400 is a company whose child 401 holds user 5's post.
        host.loadData("{\"bos_org\": [{\"id\": 300, \"name\": \"服务中心\", \"orgfunctions\": \"01\"},"
                + " {\"id\": 301, \"name\": \"客服部\", \"parent\": 300}, {\"id\": 400, \"name\": \"西部公司\","
                + " \"iscompany\": true, \"orgfunctions\": \"10\"}, {\"id\": 401, \"name\": \"西部财务\", \"parent\": 400}],"
                + " \"bos_user\": [{\"id\": 4, \"name\": \"赵六\", \"entryentity\": [{\"dpt\": 301, \"position\": \"客服\"}]},"
                + " {\"id\": 5, \"name\": \"钱七\", \"entryentity\": [{\"dpt\": 401, \"position\": \"会计\"}]}]}");
        // User 3 is expected to have no main post, so the bill reports it and locks the content
        // panel.
        host.user(3, 101);
        FormView noPosition = host.open("ssc_tallyapplybill");
        assertTrue(noPosition.getMessages().contains("error: 必须为提单人设置主职位，请到“系统服务云>基础服务>人员”处设置。"));
        assertFalse(noPosition.isEnabled("contentpanelflex", -1));

        // Department 301 has no company upward, so no accounting org is found and the header panel
        // is locked.
        host.user(4, 301);
        FormView noAccountingOrg = host.open("ssc_tallyapplybill");
        assertTrue(noAccountingOrg.getMessages().contains("error: 查找提单人所属核算组织失败，请设置所在部门或者上级部门为核算组织。"));
        assertFalse(noAccountingOrg.isEnabled("advconap3", -1));

        // Org 400 is found as accounting org but, per the expected error, has no main book and no
        // base currency, so save is hidden.
        host.user(5, 401);
        FormView noCurrency = host.open("ssc_tallyapplybill");
        assertTrue(noCurrency.getMessages().contains("error: 当前核算组织未设定主账簿且本位币为空，请联系管理员设置。"));
        assertFalse(noCurrency.isVisible("bar_save"));

        // no main book, but an accounting system with a base currency
        host.user(2, 201);
        // Department 201 resolves to tally company 200 and currency 1, so save stays visible.
        FormView bySystem = host.open("ssc_tallyapplybill");
        assertEquals(200L, id(bySystem.getModel().getValue("tallycompany")));
        assertEquals(1L, id(bySystem.getModel().getValue("orgcurrency")));
        assertTrue(bySystem.isVisible("bar_save"));
    }

    @Test
    void rowRatesFollowCurrencyTableAndDateAndTheTotalFollowsTheRows() {
        FormView bill = newBillWithRows();
        IDataModel m = bill.getModel();
        // the row added by the button gets the base currency and its table
        assertEquals(1L, id(m.getValue("entrycurrency", 1)));
        assertEquals(1L, id(m.getValue("exratetable", 1)));
        // The base currency against itself gives rate 1.
        assertEquals("1", dec(m.getValue("exchangerate", 1)));
        // the latest rate in force: 7.1 since June
        assertEquals("7.1", dec(m.getValue("exchangerate", 0)));
        // Row 0 is 100 × 7.1 = 710; the total of 760 adds row 1's 50 × 1.
        assertEquals("710", dec(m.getValue("standardtallyamount", 0)));
        assertEquals("760", dec(m.getValue("tallyamounttotal")));
        assertEquals("¥760.00", bill.state("lbamountval", "text"));

        // An earlier rate date picks the rate in force then, 7.05, so row 0 becomes 705 and the
        // label 705 + 50 = 755.
        m.setValue("exratedate", Values.toDate("2026-03-01"), 0);
        assertEquals("7.05", dec(m.getValue("exchangerate", 0)));
        assertEquals("¥755.00", bill.state("lbamountval", "text"));

        // only the reverse pair is quoted: its indirect rate
        m.setValue("entrycurrency", "HKD", 1);
        // The inverse of the reverse quote is kept to six places: 50 × 0.909091 = 45.45455, shown
        // as 45.45, so the label reads 705 + 45.45 = 750.45.
        assertEquals("0.909091", dec(m.getValue("exchangerate", 1)));
        assertEquals("¥750.45", bill.state("lbamountval", "text"));

        m.setValue("entrycurrency", "EUR", 1);
        // With no EUR rate in either direction, the error is shown and the row converts at zero,
        // leaving only row 0's 705.
        assertTrue(bill.getMessages().contains("error: 汇率表无对应的转换汇率，请联系管理员配置。"));
        assertEquals("0", dec(m.getValue("standardtallyamount", 1)));
        assertEquals("705", dec(m.getValue("tallyamounttotal")));

        // Clearing the rate date sets row 0's rate to zero too, so with both rows at zero the
        // total and the label fall to 0.
        m.setValue("exratedate", null, 0);
        assertEquals("0", dec(m.getValue("exchangerate", 0)));
        assertEquals("0", dec(m.getValue("tallyamounttotal")));
        assertEquals("¥0.00", bill.state("lbamountval", "text"));
    }

    @Test
    void entryButtonsResumTheRowsLeftAfterTheirOperation() {
        FormView bill = newBillWithRows();
        IDataModel m = bill.getModel();
        // Selects row 0 so that copyentry copies it.
        bill.rowClick("tallyentryentity", 0, false);
        bill.itemClick("advcontoolbarap", "copyentry", null);
        assertEquals(3, m.getEntryRowCount("tallyentryentity"));
        // The three rows give 710 + 50 + 710 (the copy) = 1470, so copying must recompute the
        // total.
        assertEquals("1470", dec(m.getValue("tallyamounttotal")));

        bill.rowClick("tallyentryentity", 0, false);
        // Deletes the selected row 0; the remaining 710 + 50 = 760 must show in both the total and
        // the label.
        bill.itemClick("advcontoolbarap", "deleteloancheck", null);
        assertEquals(2, m.getEntryRowCount("tallyentryentity"));
        assertEquals("760", dec(m.getValue("tallyamounttotal")));
        assertEquals("¥760.00", bill.state("lbamountval", "text"));
    }

    @Test
    void rowCurrencyDefaultsAndBusinessTypeRules() {
        FormView bill = newBillWithRows();
        IDataModel m = bill.getModel();
        bill.rowClick("tallyentryentity", 0, false);
        // Selecting a row before a main business type is set only shows the tip.
        assertTrue(bill.getMessages().contains("tip: 请先选择\"报账业务类型\"。"));

        // Toggling iscurrency on and off resets row 0's currency to the base currency, so both
        // rows count at rate 1: 100 + 50 = 150.
        m.setValue("iscurrency", true);
        m.setValue("iscurrency", false);
        assertEquals(1L, id(m.getValue("entrycurrency", 0)));
        assertEquals("150", dec(m.getValue("tallyamounttotal")));

        m.setValue("entrycurrency", null, 1);
        // With the row currency cleared, choosing expense item 21 fills in the base currency.
        m.setValue("bizdetailtype", 21, 1);
        assertEquals(1L, id(m.getValue("entrycurrency", 1)));
        m.setValue("entrycurrency", "USD", 1);
        // Choosing item 22 leaves row 1 with currency 2, even after USD was set.
        m.setValue("bizdetailtype", 22, 1);
        assertEquals(2L, id(m.getValue("entrycurrency", 1)));

        // Changing the main business type from 11 to 12 must clear row 1's expense item 22.
        m.setValue("mainbiztype", 11);
        m.setValue("mainbiztype", 12);
        assertNull(m.getValue("bizdetailtype", 1));
    }

    @Test
    void businessTypeAndExpenseItemSelectorsAreFiltered() {
        FormView bill = newBillWithRows();
        // host.saw looks for the text the selector logs, which lists each offered entry's id,
        // number and name.
        bill.f7("mainbiztype", -1);
        assertTrue(host.saw("f7 mainbiztype offers [11 YW01 日常费用]"));
        // With no main business type set, no expense items are offered.
        bill.f7("bizdetailtype", 0);
        assertTrue(host.saw("f7 bizdetailtype offers []"));
        bill.getModel().setValue("mainbiztype", 11);
        bill.f7("bizdetailtype", 0);
        assertTrue(host.saw("f7 bizdetailtype offers [21 FY01 办公费, 22 FY02 通讯费]"));
        // the sales business type is linked to the sales department only: its items are not offered here
        host.effects().clear();
        bill.getModel().setValue("mainbiztype", 12);
        // The earlier "offers []" entry was cleared just above, so this assertion can only pass on
        // this lookup.
        bill.f7("bizdetailtype", 0);
        assertTrue(host.saw("f7 bizdetailtype offers []"));

        // the sales position: its department is linked to the sales business type
        bill.click("changeapplier");
        // Answers the position picker opened by changeapplier with the part-time sales post in
        // department 201.
        host.run("return {\"dept\": 201, \"position\": \"销售助理\"}");
        assertEquals(200L, id(bill.getModel().getValue("tallycompany")));
        assertEquals(201L, id(bill.getModel().getValue("dept")));
        // Moving to org 200 clears main business type 12, which was chosen under the old
        // department.
        assertNull(bill.getModel().getValue("mainbiztype"));
        bill.f7("mainbiztype", -1);
        // Department 201 is linked to type 12, so both types are offered now, and type 12 then
        // offers its item 23.
        assertTrue(host.saw("f7 mainbiztype offers [11 YW01 日常费用, 12 YW02 销售差旅]"));
        bill.getModel().setValue("mainbiztype", 12);
        bill.f7("bizdetailtype", 0);
        assertTrue(host.saw("f7 bizdetailtype offers [23 FY03 差旅费]"));
    }

    @Test
    void reversalUnauditAndAmountChecksOnTheBill() {
        // Bill 9001 is audited (status D) and has a voucher, so unaudit is refused and the status
        // stays D, while reversal goes through.
        FormView audited = host.open("ssc_tallyapplybill", 9001L, null);
        audited.itemClick("tbmain", "antiaudit", null);
        assertTrue(audited.getMessages().contains("tip: 已生成凭证的单据不能反审核。"));
        assertEquals("D", audited.getModel().getValue("billstatus"));
        audited.itemClick("tbmain", "reversal", null);
        assertTrue(host.saw("operation reversal done"));

        // The request type parameter ["D"] opens 9002 as a tax provision bill, hence the tax
        // provision wording of the reversal tip.
        FormView noVoucher = host.open("ssc_tallyapplybill", 9002L, params("requestbilltype", "[\"D\"]"));
        noVoucher.itemClick("tbmain", "reversal", null);
        assertTrue(noVoucher.getMessages().contains("tip: 已审核且已生成凭证的税金计提报账单才可以冲销。"));
        // With no voucher, unaudit proceeds and returns 9002 to status A.
        noVoucher.itemClick("tbmain", "antiaudit", null);
        assertEquals("A", noVoucher.getModel().getValue("billstatus"));

        FormView bill = newBillWithRows();
        // Row 1 is at rate 1, so 12345678901234 (14 integer digits) pushes the standard amount and
        // the total past the limit. Save is refused and the id stays 0.
        bill.getModel().setValue("tallyamount", new BigDecimal("12345678901234"), 1);
        bill.itemClick("tbmain", "bar_save", null);
        assertTrue(bill.getMessages().contains("tip: 记账金额合计（本位币）、记账明细-合计金额（本位币）大小超出限制。"));
        assertEquals(0L, bill.getModel().getValue("id"));
        // One digit fewer, 13 integer digits, is accepted; the bill gets an id, and the tally
        // company is locked once the bill is saved.
        bill.getModel().setValue("tallyamount", new BigDecimal("1234567890123"), 1);
        bill.itemClick("tbmain", "bar_save", null);
        assertTrue((Long) bill.getModel().getValue("id") > 0L);
        assertFalse(bill.isEnabled("tallycompany", -1));
    }

    @Test
    void copyResetsVoucherFlagsOffsetsAndUnusableBusinessType() {
        // A copy of audited 9001 must reset the voucher flag, set reversalmark to "1" and restore
        // row 0 to 100 unoffset and 0 offset, while the amounts and business types carry over.
        FormView source = host.open("ssc_tallyapplybill", 9001L, null);
        source.invokeOperation("copy");
        IDataModel m = host.current().getModel();
        assertEquals(Boolean.FALSE, m.getValue("isgenvoucher"));
        assertEquals("1", m.getValue("reversalmark"));
        assertEquals("100", dec(m.getValue("unoffsetamount", 0)));
        assertEquals("0", dec(m.getValue("offsetamount", 0)));
        assertEquals("710", dec(m.getValue("tallyamounttotal")));
        assertEquals(11L, id(m.getValue("mainbiztype")));
        assertEquals(21L, id(m.getValue("bizdetailtype", 0)));

        // Disabling business item 11 makes the next copy drop the main business type and, with it,
        // row 0's expense item.
        host.loadData("{\"bd_businessitem\": [{\"id\": 11, \"number\": \"YW01\", \"name\": \"日常费用\", \"enable\": \"0\"}]}");
        source.invokeOperation("copy");
        m = host.current().getModel();
        assertNull(m.getValue("mainbiztype"));
        assertNull(m.getValue("bizdetailtype", 0));
    }

    @Test
    void buttonsFollowTheStatusAndTheApp() {
        // An audited bill hides save and shows reversal and unaudit.
        FormView audited = host.open("ssc_tallyapplybill", 9001L, null);
        assertFalse(audited.isVisible("bar_save"));
        assertTrue(audited.isVisible("reversal"));
        assertTrue(audited.isVisible("antiaudit"));

        // Draft 9005 opened with appId dhc hides reversal and audit and disables discard1.
        FormView draft = host.open("ssc_tallyapplybill", 9005L, params("appId", "dhc"));
        assertFalse(draft.isVisible("reversal"));
        assertFalse(draft.isEnabled("discard1", -1));
        assertFalse(draft.isVisible("audit"));
        // After submit the bill offers unsubmit in place of submit, still shows no audit and locks
        // the tally company.
        draft.invokeOperation("submit");
        assertTrue(draft.isVisible("unsubmit"));
        assertFalse(draft.isVisible("bar_submit"));
        assertFalse(draft.isVisible("audit"));
        assertFalse(draft.isEnabled("tallycompany", -1));
    }

    @Test
    void listsShowTheirRequestTypesWithNextApproverAndFixedVoucherFlags() {
        // The tally apply list shows only 9001 and 9002, although the botp_track case below
        // returns five rows.
        ListView apply = host.list("ssc_tallyapplybill");
        assertEquals(Arrays.asList(9001L, 9002L), pks(apply));
        assertFalse(Store.load("ssc_tallyapplybill", 9002L).getBoolean("isgenvoucher"));
        assertTrue(Store.load("ssc_tallyapplybill", 9001L).getBoolean("isgenvoucher"));
        assertFalse(host.saw("filter tallycompany.name"));

        ListView salary = host.list("fr_salary_provision", params("appId", "dhc"));
        assertEquals(Arrays.asList(9003L, 9004L), pks(salary));
        // The next auditor column reads "node / approver"; the second salary bill, 9004, shows an
        // empty string.
        assertEquals("部门审批 / 李四", salary.getRows().get(0).getString("nextauditor"));
        assertEquals("", salary.getRows().get(1).getString("nextauditor"));
        // In the dhc app the salary list hides the voucher and audit buttons.
        assertFalse(salary.isVisible("genvoucher"));
        assertFalse(salary.isVisible("audit"));

        assertEquals(Collections.singletonList(9005L), pks(host.list("fr_tax_provision")));
        // Called with the botp_track source type, the list returns all five bills.
        assertEquals(5, host.list("ssc_tallyapplybill", params("bos_call_source_type", "botp_track")).getRows().size());
    }

    /**
     * Collects the primary keys of the list's rows in display order, to compare with the expected
     * id lists.
     */
    private static List<Object> pks(ListView list) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject r : list.getRows()) {
            pks.add(r.getPkValue());
        }
        return pks;
    }

    @Test
    void listChecksOneBillAtATimeAndVouchers() {
        ListView list = host.list("ssc_tallyapplybill");
        list.select(Arrays.asList(9001L, 9002L));
        list.itemClick("toolbarap", "uplook", null);
        list.itemClick("toolbarap", "reversal", null);
        // uplook and reversal each refuse the two-bill selection with the same tip, so the tip
        // must appear exactly twice.
        assertEquals(2, list.getMessages().stream().filter("tip: 不支持批量操作，请重新选择数据。"::equals).count());
        list.itemClick("toolbarap", "antiaudit", null);
        // Unaudit checks the whole selection: 9001 has a voucher, so the batch is refused.
        assertTrue(list.getMessages().contains("tip: 存在已生成凭证的单据，不能反审核。"));

        list.select(Collections.singletonList(9002L));
        list.itemClick("toolbarap", "reversal", null);
        // Bill 9002 alone is refused for lack of a voucher; 9001 alone is reversed below.
        assertTrue(list.getMessages().contains("tip: 已审核且已生成凭证的记账申请单才可以冲销。"));
        list.select(Collections.singletonList(9001L));
        list.itemClick("toolbarap", "reversal", null);
        assertTrue(host.saw("operation reversal done"));
    }

    @Test
    void listLinksOpenTheVoucherOrTheFlowchart() {
        ListView list = host.list("ssc_tallyapplybill");
        list.select(Arrays.asList(9001L, 9002L));
        list.hyperLink("vouchernumber", 0);
        // With two rows selected, the voucher link asks for a single task.
        assertTrue(list.getMessages().contains("tip: 请选择一条任务。"));
        list.select(Collections.singletonList(9001L));
        list.hyperLink("vouchernumber", 0);
        // With 9001 alone, its voucher 8001 opens in a new main tab and becomes the current form.
        assertTrue(host.saw("shows gl_voucher #8001 (MainNewTabPage)"));
        assertEquals("记-0001", host.current().getModel().getValue("billno"));

        ListView salary = host.list("fr_salary_provision");
        salary.select(Collections.singletonList(9003L));
        // On the salary list the next auditor link opens the flowchart for 9003 at its current
        // node, and not the bill itself.
        salary.hyperLink("nextauditor", 0);
        assertTrue(host.saw("shows wf_flowchart {\"businessKey\":\"9003\",\"currentNodes\":[\"部门审批\"]}"));
        assertFalse(host.saw("shows fr_salary_provision #9003"));
    }

    @Test
    void newBillsFromEachListGetTheirRequestType() {
        // Each case gives the list form id, the operation key and the expected request type.
        String[][] cases = {{"fr_salary_provision", "newsalary", "B"}, {"fr_salary_provision", "newinsurance", "C"},
            {"fr_tax_provision", "newtax", "D"}};
        for (String[] c : cases) {
            host.list(c[0]).invokeOperation(c[1]);
            assertEquals(c[2], host.current().getModel().getValue("requestbilltype"));
            assertEquals(c[0], host.current().getFormId());
        }
        // After the loop the current form is the new tax bill (type D), so reversal on it gets the
        // tax provision tip.
        host.current().itemClick("tbmain", "reversal", null);
        assertTrue(host.current().getMessages().contains("tip: 已审核且已生成凭证的税金计提报账单才可以冲销。"));
    }
}
