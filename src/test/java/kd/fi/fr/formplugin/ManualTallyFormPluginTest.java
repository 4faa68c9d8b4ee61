/*
 * Drives the manual tally bill form through text commands sent to a shared host, then checks the
 * model values, page cache, control states and messages that come back. Each test starts from the
 * example data with the MORE records layered on top, as user 1, and most tests build on a new bill
 * from bill(), which answers the first confirm and sets a book date so a period resolves. Tests
 * that need more data load it on top of that base, or remove store records, before opening or
 * acting on a form. Several tests then open further forms, such as copies and the voucher and
 * template views, and check what the host recorded.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/** The manual tally bill (fr_manualtallybill): the jobs of ManualTallyFormPlugin and the "=" shortcut, on the example data. */
@SuppressWarnings("unchecked")
class ManualTallyFormPluginTest {

    /** A second book type, an account valid from 2025 in place of 6602, a currency without a rate, a stored audited bill. */
    static final String MORE = "{\"bd_accountbookstype\": [{\"id\": 2, \"number\": \"02\", \"name\": \"管理账簿\"}],"
            + " \"gl_accountbook\": [{\"id\": 2, \"org\": 1, \"bookstype\": 2, \"basecurrency\": 1, \"exratetable\": 1, \"periodtype\": 1, \"curperiod\": 2024, \"accounttable\": 11}],"
            + " \"bd_currency\": [{\"id\": 3, \"number\": \"JPY\", \"sign\": \"¥\", \"amtprecision\": 0}],"
            + " \"bd_exrate_tree\": [{\"exctable\": 1, \"cur\": 3, \"orgcur\": 1, \"excval\": 0.048, \"effectdate\": \"2024-01-01\"}],"
            + " \"bd_accountview\": [{\"id\": 6603, \"number\": \"6602\", \"name\": \"管理费用\", \"accounttable\": 11, \"isleaf\": true,"
            + " \"startdate\": \"2025-01-01\", \"enddate\": \"2025-12-31\"}, {\"id\": 6602, \"number\": \"6602\", \"name\": \"管理费用\","
            + " \"accounttable\": 11, \"isleaf\": true, \"startdate\": \"2000-01-01\", \"enddate\": \"2024-12-31\"},"
            + " {\"id\": 1003, \"number\": \"1003\", \"name\": \"外币存款\", \"accounttable\": 11, \"isleaf\": true, \"acctcurrency\": \"allcurrency\","
            + " \"startdate\": \"2000-01-01\", \"enddate\": \"2099-12-31\"}],"
            + " \"fr_manualtallybill\": [{\"id\": 5001, \"billno\": \"MT-0001\", \"billstatus\": \"D\", \"writeoff\": \"1\", \"isgenvoucher\": \"0\","
            + " \"creator\": 1, \"tallycompany\": 1, \"accountbook\": 1, \"currency\": 1, \"period\": 2024, \"bookdate\": \"2024-03-15\", \"amount\": 100,"
            + " \"tallyentryentity\": [{\"account\": 1122, \"cuscurrency\": 1, \"exchangerate\": 1, \"exrate\": 1, \"ratedate\": \"2024-03-15\","
            + " \"oriamount\": 100, \"tallyamount\": 100, \"standardamount\": 100, \"asstactentry\": [{\"fieldname\": 1, \"value_id\": 3001, \"number\": \"C01\"}]},"
            + " {\"account\": 1002, \"cuscurrency\": 2, \"exchangerate\": 1, \"exrate\": 7.1, \"ratedate\": \"2024-03-15\", \"oriamount\": 14.08,"
            + " \"loanamount\": 14.08, \"loanstanamount\": 100}]}]}";

    /**
     * Recreated for every test, so data loaded or records deleted in one test do not reach the
     * next.
     */
    private Host host;

    @BeforeEach
    void setUp() {
        // The order matters: the example data is loaded first so MORE can add book 2, currency 3,
        // the two accounts numbered 6602 and bill 5001 to it.
        host = new Host(null);
        host.data("examples/manual-tally.json");
        host.loadData(MORE);
        host.user(1, 1);
    }

    /**
     * Sends each command line to the host in the given order, so a later line such as a confirm
     * answers the prompt raised by an earlier one.
     */
    private void run(String... lines) {
        for (String line : lines) {
            host.run(line);
        }
    }

    /** A new bill of the main book on 2024-03-15, the book confirm answered. */
    private FormView bill() {
        // The confirm answers the prompt raised on opening, and the book date lets the period and
        // rates resolve before rows are added.
        FormView v = host.open("fr_manualtallybill");
        run("confirm Yes", "set bookdate 2024-03-15");
        return v;
    }

    /**
     * The row is the entry index; amounts are compared with compareTo so that 71 and 71.00 count
     * as equal.
     */
    private static BigDecimal dec(FormView v, String key, int row) {
        return (BigDecimal) v.getModel().getValue(key, row);
    }

    /**
     * Returns 0 rather than failing when the field is empty or not a reference, so an assertEquals
     * on a missing value still gives a readable failure.
     */
    private static long id(FormView v, String key, int row) {
        Object o = v.getModel().getValue(key, row);
        return o instanceof DynamicObject ? ((DynamicObject) o).getLong("id") : 0L;
    }

    /**
     * A new bill fills the applier, companies, book, currency and rate table from the user's
     * setup, and the period stays empty until a book date is given.
     */
    @Test
    void newBillTakesApplierOrgBookCurrencyAndPeriod() {
        FormView v = host.open("fr_manualtallybill");
        assertEquals(1L, id(v, "applier", -1));
        assertEquals(1L, id(v, "tallycompany", -1));
        assertEquals(1L, id(v, "company", -1));
        assertEquals(11L, id(v, "org", -1));
        assertEquals("会计", v.getModel().getValue("applierposition"));
        assertEquals(1L, id(v, "accountbook", -1));
        assertEquals(1L, id(v, "currency", -1));
        assertEquals("1", v.getPageCache().get("exRateTable"));
        assertEquals("138****5678", v.state("telv", "text"));
        assertFalse(v.isEnabled("bizdetailtype", -1));
        assertFalse(v.isVisible("cuscurrency"));
        assertTrue(v.getMessages().contains("tip: 未查询到会计期间。"));
        run("confirm Yes", "set bookdate 2024-03-15");
        assertEquals(2024L, id(v, "period", -1));
        assertFalse(v.isEnabled("period", -1));
    }

    @Test
    void aUserWithoutMainPositionOrAccountingOrgGetsALockedBill() {
        // User 2 has no entries at all, and user 3 sits only in org 12, which no accounting org
        // covers, so each hits a different error on opening.
        host.loadData("{\"bos_user\": [{\"id\": 2, \"name\": \"李四\"}, {\"id\": 3, \"name\": \"王五\", \"entryentity\": [{\"dpt\": 12}]}],"
                + " \"bos_org\": [{\"id\": 12, \"number\": \"X\", \"name\": \"独立部门\"}]}");
        host.user(2, 1);
        FormView noJob = host.open("fr_manualtallybill");
        assertTrue(noJob.getMessages().get(0).startsWith("error: 必须为提单人设置主职位"));
        // With the first check failing, saving is hidden and the content panel is locked.
        assertFalse(noJob.isVisible("bar_save"));
        assertFalse(noJob.isEnabled("contentpanel", -1));
        host.user(3, 1);
        FormView noOrg = host.open("fr_manualtallybill");
        assertTrue(noOrg.getMessages().get(0).startsWith("error: 查找提单人所属核算组织失败"));
        assertNull(noOrg.getModel().getValue("tallycompany"));
    }

    /**
     * Switching the book asks first: No puts book 1 back and keeps the row, clearing the book is
     * refused with a tip, and Yes switches to book 2 and empties the rows.
     */
    @Test
    void bookChangeClearsRowsOnYesAndRestoresOnNoOrClearing() {
        FormView v = bill();
        run("addrow tallyentryentity", "set account 6602 0", "set accountbook 2");
        assertTrue(v.getConfirmMessage().startsWith("会计账簿类型切换将清除单据分录信息"));
        run("confirm No");
        assertEquals(1L, id(v, "accountbook", -1));
        assertEquals(1, v.getModel().getEntryRowCount("tallyentryentity"));
        run("set accountbook null");
        assertEquals(1L, id(v, "accountbook", -1));
        assertTrue(v.getMessages().contains("tip: 账簿类型不允许清空。"));
        run("set accountbook 2", "confirm Yes");
        assertEquals(2L, id(v, "accountbook", -1));
        assertEquals(0, v.getModel().getEntryRowCount("tallyentryentity"));
    }

    @Test
    void bookDateChangeFindsTheAccountsOfTheNewPeriod() {
        // The rows hold 1001, then 1122 with cash flow item 1, then 6602. Moving the book date
        // into the next year gives period 2025, re-finds row 2's 6602 as id 6603, moves row 1's
        // rate date along and clears item 1 because it is not a leaf.
        FormView v = bill();
        run("addrow tallyentryentity", "set account 1001 0", "addrow tallyentryentity", "set account 1122 1",
                "set maincfitem 1 1", "addrow tallyentryentity", "set account 6602 2", "set bookdate 2025-05-01");
        assertEquals(2025L, id(v, "period", -1));
        assertEquals(6603L, id(v, "account", 2));
        assertEquals("2025-05-01", Values.format((Date) v.getModel().getValue("ratedate", 1)));
        assertNull(v.getModel().getValue("maincfitem", 1));
        assertTrue(v.getMessages().contains("tip: 第2行分录主表项目不是末级节点，已自动清空值。"));
        // A date past the end of 6603's validity finds no account numbered 6602, so the row's
        // account is cleared.
        run("set bookdate 2026-02-01");
        assertTrue(v.getMessages().contains("error: \u8be5\u7ec4\u7ec7\u4e0b\u672a\u627e\u5230\u7f16\u7801\u4e3a\uff1a6602\u7684\u79d1\u76ee\u6570\u636e\uff0c\u6216\u8be5\u79d1\u76ee\u4e0d\u662f\u660e\u7ec6\u79d1\u76ee\u3002"));
        assertNull(v.getModel().getValue("account", 2));
        run("set bookdate null");
        assertNull(v.getModel().getValue("period"));
    }

    @Test
    void bookDateChangeWithDifferingRatesAsksAndRestoresTheDateOnNo() {
        FormView v = bill();
        // Row 0 is given a rate of 7.3 while the table holds 7.1, and with rateverifytag on, a
        // date change must ask before it replaces the rate.
        run("addrow tallyentryentity", "set account 1002 0", "set exrate 7.3 0", "set rateverifytag true", "set bookdate 2024-06-01");
        assertTrue(v.getConfirmMessage().startsWith("当前汇率值与系统汇率值不一致"));
        run("confirm No");
        assertEquals("2024-03-15", Values.format((Date) v.getModel().getValue("bookdate")));
        // On Yes the rate check is turned off and the row takes the table rate of 7.1 again.
        run("set bookdate 2024-06-01", "confirm Yes");
        assertEquals(false, v.getModel().getValue("rateverifytag"));
        assertEquals(0, new BigDecimal("7.1").compareTo(dec(v, "exrate", 0)));
    }

    @Test
    void rowCurrencyTakesTheRateOfTheBookTable() {
        FormView v = bill();
        // Account 1003 accepts any currency; it starts with currency 1 at rate 1, and currency 2
        // then takes 7.1 from the book's table with ratetype "0".
        run("addrow tallyentryentity", "set account 1003 0");
        assertEquals(1L, id(v, "cuscurrency", 0));
        assertEquals(0, BigDecimal.ONE.compareTo(dec(v, "exrate", 0)));
        run("set cuscurrency 2 0");
        assertEquals(0, new BigDecimal("7.1").compareTo(dec(v, "exrate", 0)));
        assertEquals("0", v.getModel().getValue("ratetype", 0));
        // Currency 4 has no rate in the table, so the row gets an error and a rate of 0.
        host.loadData("{\"bd_currency\": [{\"id\": 4, \"number\": \"EUR\", \"amtprecision\": 2}]}");
        run("set cuscurrency 4 0");
        assertTrue(v.getMessages().contains("error: 汇率表无对应的转换汇率，请联系管理员配置。"));
        assertEquals(0, BigDecimal.ZERO.compareTo(dec(v, "exrate", 0)));
        // An empty currency is refused and the row keeps currency 4.
        run("set cuscurrency null 0");
        assertEquals(4L, id(v, "cuscurrency", 0));
        assertTrue(v.getMessages().contains("tip: 币种不可为空"));
    }

    @Test
    void amountsFollowRateAndSideAndTotalTheDebits() {
        FormView v = bill();
        // Row 1 in currency 2: 10 × 7.1 = 71 local, with tallyamount 10; the debit total is 100 +
        // 71 = 171.
        run("addrow tallyentryentity", "set account 6602 0", "set standardamount 100 0",
                "addrow tallyentryentity", "set account 1002 1", "set oriamount 10 1");
        assertEquals(0, new BigDecimal("71").compareTo(dec(v, "standardamount", 1)));
        assertEquals(0, new BigDecimal("10").compareTo(dec(v, "tallyamount", 1)));
        assertEquals(0, new BigDecimal("171").compareTo((BigDecimal) v.getModel().getValue("amount")));
        assertEquals("¥171.00", v.state("lbamountval", "text"));
        // A credit amount on row 1 clears its debit side to 0 and keeps the credit total of 100 in
        // the page cache.
        run("set loanstanamount 100 1");
        assertEquals(0, BigDecimal.ZERO.compareTo(dec(v, "standardamount", 1)));
        assertEquals(0, BigDecimal.ZERO.compareTo(dec(v, "tallyamount", 1)));
        assertEquals("100", v.getPageCache().get("loanAmountTotal"));
        // original amount back-calculated from the local one
        run("set oribackcal true", "set loanstanamount 142 1");
        assertEquals(0, new BigDecimal("20").compareTo(dec(v, "oriamount", 1)));
        // rate back-calculated from the amounts, to scale 10
        run("set oribackcal false", "set exratebackcal true", "set oriamount 14 1");
        assertEquals(0, new BigDecimal("10.1428571429").compareTo(dec(v, "exrate", 1)));
        // both back-calculations at once are refused
        run("set oribackcal true", "set oriamount 15 1");
        assertTrue(host.saw("error: 反算汇率和反算原币金额不能同时开启。"));
    }

    @Test
    void priceTimesQuantityGivesTheAmountAndPriceFollowsIt() {
        FormView v = bill();
        // Account 1405 brings unit 1 and shows the quantity column, and 3 × 2.5 = 7.5 fills both
        // the original and the local amount at rate 1.
        run("addrow tallyentryentity", "set account 1405 0");
        assertEquals(1L, id(v, "unit", 0));
        assertTrue(v.isVisible("quantities"));
        run("set quantities 3 0", "set price 2.5 0");
        assertEquals(0, new BigDecimal("7.5").compareTo(dec(v, "oriamount", 0)));
        assertEquals(0, new BigDecimal("7.5").compareTo(dec(v, "standardamount", 0)));
        // With pricebackcal on, 10 / 3 = 3.3333 at four places.
        run("set pricebackcal true", "set oriamount 10 0");
        assertEquals(0, new BigDecimal("3.3333").compareTo(dec(v, "baseprice", 0)));
        // An account without quantities clears the row's unit.
        run("set account 6602 0");
        assertNull(v.getModel().getValue("unit", 0));
    }

    @Test
    void doubleClickSwapsDebitAndCredit() {
        FormView v = bill();
        // A double click on the debit column moves the credit of 60 to the debit side.
        run("addrow tallyentryentity", "set account 6602 0", "set loanstanamount 60 0", "dblclick tallyentryentity 0 standardamount");
        assertEquals(0, new BigDecimal("60").compareTo(dec(v, "standardamount", 0)));
        assertEquals(0, BigDecimal.ZERO.compareTo(dec(v, "loanstanamount", 0)));
    }

    @Test
    void cashFlowItemGivesTheCashFlowAmountAndItsAssistValues() {
        FormView v = bill();
        // Row 0 is a cash account with debit 80, so the cash flow column shows, and row 1's item
        // takes its credit of 80 and copies its assist text.
        run("addrow tallyentryentity", "set account 1001 0", "set standardamount 80 0",
                "addrow tallyentryentity", "set account 1122 1", "set loanstanamount 80 1", "set maincfitem 2 1");
        assertTrue(v.isVisible("maincfitem"));
        assertEquals(0, new BigDecimal("80").compareTo(dec(v, "maincfamount", 1)));
        assertEquals("客户：C01", v.getModel().getValue("maincfassgrp", 1));
        // Item 3 gives the same 80 with the opposite sign.
        run("set maincfitem 3 1");
        assertEquals(0, new BigDecimal("-80").compareTo(dec(v, "maincfamount", 1)));
        // With no cash row left, the column hides, the remaining row's item is cleared and no
        // debit remains, so the total is 0.
        run("delrow tallyentryentity 0");
        assertFalse(v.isVisible("maincfitem"));
        assertNull(v.getModel().getValue("maincfitem", 0));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) v.getModel().getValue("amount")));
    }

    @Test
    void assistEditorOpensWithTheRowsAndItsReturnReplacesThem() {
        FormView v = bill();
        // Account 1122 starts with two assist rows.
        run("addrow tallyentryentity", "set account 1122 0");
        DynamicObjectCollection rows = v.getModel().getEntryRowEntity("tallyentryentity", 0).getDynamicObjectCollection("asstactentry");
        assertEquals(2, rows.size());
        run("click assgrpdesc");
        assertTrue(host.saw("shows fr_assgrp_edit"));
        // The return map carries the row index, the edited rows serialized to Base64 and the
        // display text. The rows are then replaced, not merged, so one row is left.
        DynamicObjectCollection edited = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        DynamicObject row = edited.addNew();
        row.set("fieldname", 2L);
        row.set("txtval", "项目甲");
        Map<String, Object> back = new HashMap<>();
        back.put("index", 0);
        back.put("json", SerializationUtils.serializeToBase64(edited));
        back.put("express", "项目：项目甲");
        host.returnData(back);
        assertEquals(1, rows.size());
        assertEquals("项目甲", rows.get(0).getString("txtval"));
        assertEquals("项目：项目甲", v.getModel().getValue("assgrpdesc", 0));
        // The same map is reused for the cash flow assist. It now writes mainasstactentry and
        // maincfassgrp on row 0 and leaves asstactentry alone.
        run("addrow tallyentryentity", "set account 1001 1", "row tallyentryentity 0", "set maincfitem 2 0", "click maincfassgrp");
        assertTrue(host.saw("\"source\":\"maincfassgrp\""));
        back.put("express", "客户：C02");
        host.returnData(back);
        assertEquals("客户：C02", v.getModel().getValue("maincfassgrp", 0));
        assertEquals(1, v.getModel().getEntryRowEntity("tallyentryentity", 0).getDynamicObjectCollection("mainasstactentry").size());
    }

    @Test
    void abstractGoesToTheRowsAndOffersTheTemplatesOfIt() {
        // syncaftermodify makes the head abstract flow into every row, and template 71 carries the
        // same abstract, which triggers the offer to use it.
        host.loadData("{\"fr_manualtally_autofill\": [{\"id\": 1, \"org\": 1, \"user\": 1, \"accountbook\": 1, \"syncaftermodify\": true}],"
                + " \"fr_manualtally_tpl\": [{\"id\": 71, \"status\": \"C\", \"enable\": \"1\", \"tallycompany\": 1, \"accountbook\": 1, \"abstract\": \"收货款\"}]}");
        FormView v = bill();
        run("addrow tallyentryentity", "addrow tallyentryentity", "set abstract 收货款");
        assertEquals("收货款", v.getModel().getValue("tallyabstract", 1));
        assertTrue(v.getConfirmMessage().startsWith("检索到相同摘要的模式单据"));
        run("confirm Yes");
        assertTrue(host.saw("list rows [71"));
        // Clearing the head abstract leaves an empty string, not null, in the rows.
        run("close", "set abstract null");
        assertEquals("", v.getModel().getValue("tallyabstract", 0));
    }

    @Test
    void businessTypeUnlocksTheExpenseItemAndRelatedBillsFollow() {
        FormView v = bill();
        // The expense item can only be chosen while a business type is set.
        run("set biztype 1");
        assertTrue(v.isEnabled("bizdetailtype", -1));
        run("set biztype null");
        assertFalse(v.isEnabled("bizdetailtype", -1));
        // A new row copies the related bill number of the row above.
        run("addrow tallyentryentity", "set relatebillno RB-1 0", "addrow tallyentryentity");
        assertEquals("RB-1", v.getModel().getValue("relatebillno", 1));
    }

    @Test
    void submitNeedsBalancedSidesAndConfirmsConversionMismatches() {
        FormView v = bill();
        run("addrow tallyentryentity", "set account 6602 0", "set standardamount 100 0",
                "addrow tallyentryentity", "set account 1002 1", "set oriamount 10 1", "op submit");
        assertTrue(v.getMessages().contains("tip: 借方金额合计不等于贷方金额合计，请核查。"));
        // Now balanced, but row 2 holds 10 × 7.1 = 71 against a local 100, which breaks the
        // conversion and is only confirmed.
        run("set loanstanamount 100 1", "op submit");
        assertTrue(v.getConfirmMessage().startsWith("第“2”行原币金额、汇率、本位币金额不满足换算关系"));
        run("confirm No");
        assertTrue(v.getMessages().contains("tip: 提交失败。"));
        // On Yes the bill goes to status B and the org is locked, and unsubmit removes the
        // is_submit flag from the page cache.
        run("op submit", "confirm Yes");
        assertEquals("B", v.getModel().getValue("billstatus"));
        assertFalse(v.isEnabled("tallycompany", -1));
        run("op unsubmit");
        assertNull(v.getPageCache().get("is_submit"));
    }

    @Test
    void toolbarChecksStopUnauditPrecisionAndNonLeafCashFlowItems() {
        FormView v = bill();
        // A new bill is neither audited nor free of a voucher in the required way, so unaudit is
        // refused.
        run("item tbmain bar_unaudit");
        assertTrue(v.getMessages().contains("tip: 只有已审核且未生成凭证的数据可进行反审核。"));
        run("addrow tallyentryentity", "set account 1001 0", "addrow tallyentryentity", "set account 6602 1",
                "set maincfitem 1 1", "item tbmain bar_submit1");
        assertTrue(v.getMessages().contains("error: 第2行主表项目必须是末级节点，才可提交。"));
        // A 14-digit local amount exceeds the total's limit and the save item is cancelled.
        run("set standardamount 12345678901234 1", "item tbmain bar_save");
        assertTrue(v.getMessages().contains("tip: 记账明细-合计金额（本位币）超出限制。"));
        assertTrue(host.saw("item bar_save cancelled"));
    }

    @Test
    void voucherIsGeneratedShownAndDeleted() {
        // Bill 5001 has a row in currency 2 and a cash flow column, so the voucher button,
        // currency and item columns all show.
        FormView v = host.open("fr_manualtallybill", 5001L, null);
        assertTrue(v.isVisible("bar_genvoucher") && v.isVisible("cuscurrency") && v.isVisible("maincfitem"));
        run("op genvoucher");
        assertTrue(host.saw("shows gl_voucher #"));
        // Once a voucher exists, unaudit is refused again.
        run("close", "item tbmain bar_unaudit");
        assertTrue(v.getMessages().contains("tip: 只有已审核且未生成凭证的数据可进行反审核。"));
        // Deleting the voucher resets the flag in the stored record itself, not only in the form.
        run("op deletevoucher");
        assertEquals("0", Store.record("fr_manualtallybill", 5001L).get("isgenvoucher"));
        // Replacing parameter 1 with one that has usedap set makes the next voucher generation
        // cancel.
        host.loadData("{\"bos_appparameter\": [{\"id\": 2, \"appid\": \"fr\", \"org\": 1, \"usedap\": true}]}");
        Store.delete("bos_appparameter", 1L);
        run("op genvoucher");
        assertTrue(host.saw("operation genvoucher cancelled"));
        assertTrue(host.saw("generated for 5001"));
    }

    @Test
    void templateImportAndExportNeedTheirPermissions() {
        host.loadData("{\"fr_manualtally_tpl\": [{\"id\": 71, \"status\": \"C\", \"enable\": \"1\", \"tallycompany\": 1, \"accountbook\": 1,"
                + " \"abstract\": \"收货款\", \"currency\": 1, \"amount\": 200, \"tallyentryentity\": [{\"account\": 1122, \"cuscurrency\": 1,"
                + " \"exchangerate\": 1, \"exrate\": 1, \"oriamount\": 200, \"tallyamount\": 200, \"asstactentry\": [{\"fieldname\": 1,"
                + " \"value_id\": 3001, \"valuenumber\": \"C01\"}]}, {\"account\": 1001, \"cuscurrency\": 1, \"exchangerate\": 1, \"exrate\": 1,"
                + " \"oriamount\": 200, \"loanamount\": 200, \"maincfitem\": 1}]}]}");
        FormView v = bill();
        // Importing template 71 copies its abstract and two rows; the local amount is 200 × 1 =
        // 200, the assist number comes from valuenumber, and cash flow item 1 is cleared as a
        // non-leaf.
        run("item tbmain bar_tpl_import", "select 71", "return");
        assertEquals("收货款", v.getModel().getValue("abstract"));
        assertEquals(2, v.getModel().getEntryRowCount("tallyentryentity"));
        assertEquals(0, new BigDecimal("200").compareTo(dec(v, "standardamount", 0)));
        assertEquals("C01", v.getModel().getEntryRowEntity("tallyentryentity", 0).getDynamicObjectCollection("asstactentry").get(0).getString("number"));
        assertNull(v.getModel().getValue("maincfitem", 1));
        assertTrue(v.getMessages().contains("tip: 第2行分录主表项目不是末级节点，已自动清空值。"));
        // Exporting needs the add permission and viewing the assist defaults lists value 1 as C01.
        run("op tpl_export", "op assgrpdefval", "close");
        assertTrue(host.saw("shows fr_manualtally_tplexport"));
        assertTrue(host.saw("list rows [1 C01]"));
        // Without these two permission records, import reports a missing view right and export a
        // missing add right.
        Store.delete("perm_userperm", 1L);
        Store.delete("perm_userperm", 2L);
        run("item tbmain bar_tpl_import", "op tpl_export");
        assertTrue(v.getMessages().contains("error: 无“模式单据”的“查看”权限，请联系管理员。"));
        assertTrue(v.getMessages().contains("error: 无“模式单据”的“新增”权限，请联系管理员。"));
    }

    @Test
    void importedRowsThatKeepTheirRatesGiveTheAmountAndTotals() {
        host.loadData("{\"fr_manualtally_tpl\": [{\"id\": 72, \"status\": \"C\", \"enable\": \"1\", \"tallycompany\": 1, \"accountbook\": 1,"
                + " \"currency\": 1, \"amount\": 300, \"tallyentryentity\": [{\"account\": 1122, \"cuscurrency\": 1, \"exchangerate\": 1,"
                + " \"exrate\": 1, \"oriamount\": 300, \"tallyamount\": 300, \"standardamount\": 300}, {\"account\": 6602, \"cuscurrency\": 1,"
                + " \"exchangerate\": 1, \"exrate\": 1, \"oriamount\": 300, \"loanamount\": 300, \"loanstanamount\": 300}]}]}");
        FormView v = bill();
        // The row of 50 entered before the import does not count in the total afterwards: the
        // amount is the template's 300, and 300 against 300 lets submit pass.
        run("addrow tallyentryentity", "set account 6602 0", "set standardamount 50 0");
        run("item tbmain bar_tpl_import", "select 72", "return");
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) v.getModel().getValue("amount")));
        assertEquals("¥300.00", v.state("lbamountval", "text"));
        run("op submit");
        assertEquals("B", v.getModel().getValue("billstatus"));
    }

    @Test
    void newRowsTakeTheLastRowAsConfiguredAndCopiedRowsTheirSubEntries() {
        // takebaseinfo together with the take-last-row entries for fields 2 and 3 makes a new row
        // copy the account, assist text and abstract of the last one.
        host.loadData("{\"fr_manualtally_autofill\": [{\"id\": 1, \"org\": 1, \"user\": 1, \"accountbook\": 1, \"takebaseinfo\": true,"
                + " \"autofillconfigentry\": [{\"field\": 2, \"takelastrow\": true}, {\"field\": 3, \"takelastrow\": true}]}]}");
        FormView v = bill();
        run("set abstract 收货款", "addrow tallyentryentity", "set account 1122 0", "addrow tallyentryentity");
        assertEquals(1122L, id(v, "account", 1));
        assertEquals("客户：C01", v.getModel().getValue("assgrpdesc", 1));
        assertEquals("收货款", v.getModel().getValue("tallyabstract", 1));
        // Copying row 0 appends a third row with the account 1122 and both assist rows.
        run("set account 1001 1", "set standardamount 50 1", "row tallyentryentity 0", "op copyentryrow");
        assertEquals(3, v.getModel().getEntryRowCount("tallyentryentity"));
        assertEquals(1122L, id(v, "account", 2));
        assertEquals(2, v.getModel().getEntryRowEntity("tallyentryentity", 2).getDynamicObjectCollection("asstactentry").size());
        // Row 1 held the only amount, 50, so deleting it leaves a total of 0.
        run("delrow tallyentryentity 1");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) v.getModel().getValue("amount")));
    }

    @Test
    void equalsKeyBalancesTheFocusedAmount() {
        FormView v = bill();
        // Debits are 120 and credits 20, so the shortcut on row 2's focused credit fills 120 − 20
        // = 100.00 to balance.
        run("addrow tallyentryentity", "set account 6602 0", "set standardamount 120 0",
                "addrow tallyentryentity", "set account 1001 1", "set loanstanamount 20 1",
                "addrow tallyentryentity", "set account 1122 2", "row tallyentryentity 2 loanstanamount",
                "custom tallyentryentity shortCuts [187]");
        assertEquals(0, new BigDecimal("100.00").compareTo(dec(v, "loanstanamount", 2)));
    }

    @Test
    void copiedBillRefindsItsRowsAndKeepsBackCalculatingTheRate() {
        // The copy opens as a new view that keeps writeoff "1", resets isgenvoucher to "0" and
        // rebuilds the assist text from the copied rows.
        FormView source = host.open("fr_manualtallybill", 5001L, null);
        run("op copy");
        FormView v = host.current();
        assertTrue(v != source);
        assertEquals("1", v.getModel().getValue("writeoff"));
        assertEquals("0", v.getModel().getValue("isgenvoucher"));
        assertEquals("客户：C01", v.getModel().getValue("assgrpdesc", 0));
        // rates already match: no confirm, and the copy no longer holds back the rate back-calculation
        run("set exratebackcal true", "set oriamount 20 1");
        assertEquals(0, new BigDecimal("5").compareTo(dec(v, "exrate", 1)));
    }

    @Test
    void copyTakesTheRowsAddedOrDeletedSinceTheSave() {
        // Putting the stored bill back to status A lets it be edited before copying.
        Store.record("fr_manualtallybill", 5001L).put("billstatus", "A");
        host.open("fr_manualtallybill", 5001L, null);
        // The copy is made from the form's current rows: one added row gives three, and one
        // deleted row gives one.
        run("addrow tallyentryentity", "set account 1122 2", "op copy");
        FormView added = host.current();
        assertFalse(host.saw("failed: "));
        assertEquals(3, added.getModel().getEntryRowCount("tallyentryentity"));
        assertEquals("客户：C01", added.getModel().getValue("assgrpdesc", 2));
        host.open("fr_manualtallybill", 5001L, null);
        run("delrow tallyentryentity 1", "op copy");
        FormView deleted = host.current();
        assertFalse(host.saw("failed: "));
        assertEquals(1, deleted.getModel().getEntryRowCount("tallyentryentity"));
        assertEquals("客户：C01", deleted.getModel().getValue("assgrpdesc", 0));
    }

    @Test
    void ratesOfAllRowsFollowTheBookDateEachInItsOwnCurrency() {
        // Currency 2 gets a new rate of 7.2 from a later day, while currency 3 keeps its own rate
        // of 0.048.
        host.loadData("{\"bd_exrate_tree\": [{\"exctable\": 1, \"cur\": 2, \"orgcur\": 1, \"excval\": 7.2, \"effectdate\": \"2024-06-01\"}]}");
        FormView v = bill();
        run("addrow tallyentryentity", "set account 1003 0", "set cuscurrency 2 0", "set standardamount 100 0",
                "addrow tallyentryentity", "set account 1003 1", "set cuscurrency 3 1", "set loanstanamount 100 1",
                "set oribackcal true", "set bookdate 2024-06-01");
        assertEquals(0, new BigDecimal("7.2").compareTo(dec(v, "exrate", 0)));
        assertEquals(0, new BigDecimal("13.88").compareTo(dec(v, "oriamount", 0)));
        // with the rate check on, a row whose account did not change keeps its own currency columns
        run("addrow tallyentryentity", "set account 6602 2", "set rateverifytag true", "set bookdate 2024-07-01");
        assertTrue(v.isEnabled("cuscurrency", 0));
    }

    /** The bill that an import saved under its number. */
    private static DynamicObject imported(String billno) {
        // Takes the first bill found with that number and expects at least one, so it must only be
        // called after a successful import.
        return kd.bos.stub.Query.load("fr_manualtallybill", new kd.bos.orm.query.QFilter("billno", "=", billno).toArray(), null).get(0);
    }

    @Test
    void importResolvesNumbersToIdsOfTheBookDatePeriodAndAssistValues() {
        // Each line builds a bill from the same head and differs only in the account, the org
        // number or the assist value, and each failure is checked by its message.
        String head = "import fr_manualtallybill {\"billno\": \"IMP-1\", \"tallycompany\": {\"number\": \"HQ\"}, \"accountbook\": {\"number\": \"01\"},"
                + " \"bookdate\": \"2024-03-15\", \"tallyentryentity\": [{\"account\": {\"number\": ";
        String assist = ", \"asstactentry\": [{\"fieldname\": {\"number\": \"0001\"}, \"number\": \"C01\"},"
                + " {\"fieldname\": {\"number\": \"0002\"}, \"txtval\": \"项目乙\"}]}]}";
        // Unknown account 9999 and org NONE fail the import. An unknown assist value C99 cancels
        // it with errors keyed by row index, and only the last line is saved.
        run(head + "\"9999\"}}]}", head.replace("\"HQ\"", "\"NONE\"") + "\"1122\"}}]}", head + "\"1122\"}" + assist.replace("C01", "C99"),
                head + "\"1122\"}, \"maincfitem\": {\"number\": \"CF0102\"}" + assist);
        assertTrue(host.saw("import failed: 该组织下未找到编码为：9999的科目数据，或该科目不是明细科目。"));
        assertTrue(host.saw("import failed: 编码为“NONE”的核算组织不存在。"));
        assertTrue(host.saw("import cancelled: {0=[核算维度0001的值编码：C99，未匹配到数据。]}"));
        DynamicObject bill = imported("IMP-1");
        DynamicObject row = bill.getDynamicObjectCollection("tallyentryentity").get(0);
        // Numbers become ids: cash flow item CF0102 resolves to id 3 and value C01 to 3001, and
        // the assist text joins both values with "；".
        assertEquals(1122L, row.getLong("account_id"));
        assertEquals(3L, row.getLong("maincfitem_id"));
        assertEquals(3001L, row.getDynamicObjectCollection("asstactentry").get(0).getLong("value_id"));
        assertEquals("客户：C01；项目：项目乙", row.getString("assgrpdesc"));
        assertEquals("1", bill.getString("importtag"));
        assertTrue(bill.getBoolean("rateverifytag"));
    }

    @Test
    void importedAccountCandidatesAreNarrowedToTheOneValidOnTheBookDate() {
        // The %1$s placeholder fills both the bill number and the book date, so each bill can be
        // found by the date it used.
        String line = "import fr_manualtallybill {\"billno\": \"IMP-%1$s\", \"tallycompany\": {\"number\": \"HQ\"}, \"accountbook\": {\"number\": \"01\"},"
                + " \"bookdate\": \"%1$s\", \"tallyentryentity\": [{\"account\": {\"number\": \"6602\"}}]}";
        // Both candidates carry number 6602, and the book date decides which one's validity range
        // applies: id 6602 for the earlier date, 6603 for the later.
        run(String.format(line, "2024-03-15"), String.format(line, "2025-02-01"));
        assertEquals(6602L, imported("IMP-2024-03-15").getDynamicObjectCollection("tallyentryentity").get(0).getLong("account_id"));
        assertEquals(6603L, imported("IMP-2025-02-01").getDynamicObjectCollection("tallyentryentity").get(0).getLong("account_id"));
    }

    @Test
    void writeOffBillFindsItsSourceAndLocksItsCashFlowItems() {
        // Bill 5002 is a write-off (writeoff "2") linked back to 5001 through a conversion record,
        // so its source id is found from that record.
        host.loadData("{\"fr_manualtallybill\": [{\"id\": 5002, \"billstatus\": \"A\", \"writeoff\": \"2\", \"creator\": 1, \"tallycompany\": 1,"
                + " \"accountbook\": 1, \"currency\": 1, \"bookdate\": \"2024-03-15\", \"tallyentryentity\": [{\"account\": 6602}]}],"
                + " \"botp_bfrecord\": [{\"sentity\": \"fr_manualtallybill\", \"sbillid\": 5001, \"tentity\": \"fr_manualtallybill\", \"tbillid\": 5002}]}");
        FormView v = host.open("fr_manualtallybill", 5002L, null);
        assertEquals("5001", v.getModel().getValue("sourcebillid"));
        // The write-off's cash flow item and assist column are locked.
        assertFalse(v.isEnabled("maincfitem", 0));
        assertTrue(host.saw("setColEditorProp = [\"assgrpdesc\",\"sx\",false]"));
    }

    @Test
    void changeApplierOpensThePositionsAndTakesTheChosenOne() {
        // User 1 gets a second, part-time position in dept 1, so there is a position to switch to.
        host.loadData("{\"bos_user\": [{\"id\": 1, \"name\": \"张三\", \"entryentity\": [{\"dpt\": 11, \"position\": \"会计\"},"
                + " {\"dpt\": 1, \"position\": \"总账会计\", \"ispartjob\": true}]}]}");
        FormView v = bill();
        assertTrue(v.isVisible("changeapplier"));
        run("set biztype 1", "click changeapplier");
        assertTrue(host.saw("shows fr_switchposition"));
        // The chosen position sets the org and the position text and clears the business type.
        run("return {\"dept\": 1, \"position\": \"总账会计\"}");
        assertEquals(1L, id(v, "org", -1));
        assertEquals("总账会计", v.getModel().getValue("applierposition"));
        assertNull(v.getModel().getValue("biztype"));
    }

    @Test
    void selectorsOfferWhatTheOrgBookPeriodAndAccountAllow() {
        FormView v = host.open("fr_manualtallybill");
        // The period selector needs the book date first.
        run("confirm Yes", "f7 period");
        assertTrue(v.getMessages().contains("tip: 请先填写记账日期。"));
        // The currency selector needs an account first; after account 1002 only currencies 1 and 2
        // are offered, and cash flow items offer just the leaf items 2 and 3.
        run("set bookdate 2024-03-15", "f7 tallycompany", "f7 accountbook", "f7 period", "addrow tallyentryentity", "f7 cuscurrency 0");
        assertTrue(host.saw("f7 tallycompany offers [1 HQ 总部]"));
        assertTrue(host.saw("f7 accountbook offers [1 01 主账簿, 2 02 管理账簿]"));
        assertTrue(host.saw("f7 period offers [2024 2024 2024年]"));
        assertTrue(v.getMessages().contains("tip: 请先选择科目"));
        run("set account 1002 0", "f7 cuscurrency 0", "f7 maincfitem 0");
        assertTrue(host.saw("f7 cuscurrency offers [1 CNY 人民币, 2 USD 美元]"));
        assertTrue(host.saw("f7 maincfitem offers [2 CF0101 销售商品收到的现金, 3 CF0102 支付的其他现金]"));
    }

    @Test
    void submitAlsoChecksPriceTimesQuantityUnlessTheOrgIgnoresIt() {
        // With ignoreqpaconsistent off, row 2's 3 × 2 = 6 against an amount of 7 is confirmed on
        // submit; after the parameter is switched on, the same bill submits.
        host.loadData("{\"bos_appparameter\": [{\"id\": 1, \"appid\": \"fr\", \"org\": 1, \"ignoreqpaconsistent\": false}]}");
        FormView v = bill();
        run("addrow tallyentryentity", "set account 6602 0", "addrow tallyentryentity", "set account 1405 1",
                "set quantities 3 1", "set price 2 1", "set oriamount 7 1", "set loanstanamount 7 0", "op submit");
        assertEquals("第2行单价*数量与实际发生额不符。", v.getConfirmMessage());
        run("confirm No");
        host.loadData("{\"bos_appparameter\": [{\"id\": 1, \"appid\": \"fr\", \"org\": 1, \"ignoreqpaconsistent\": true}]}");
        run("op submit");
        assertEquals("B", v.getModel().getValue("billstatus"));
    }

    @Test
    void pastedAccountsAreLimitedToTheAccountTableOfThePeriod() {
        FormView v = host.open("fr_manualtallybill");
        // Before a period exists, pasting an account is refused.
        run("addrow tallyentryentity", "paste tallyentryentity 0 [{\"account\": \"1002\"}]");
        assertTrue(host.saw("error: 请先选择记账期间。"));
        // After the date, pasted numbers are matched only in account table 11, so 1002 is found
        // and 6711 is left empty.
        run("confirm Yes", "set bookdate 2024-03-15", "addrow tallyentryentity",
                "paste tallyentryentity 0 [{\"account\": \"1002\"}, {\"account\": \"6711\"}]");
        assertEquals(1002L, id(v, "account", 0));
        assertNull(v.getModel().getValue("account", 1));
        assertTrue(host.saw("paste account[1] 6711 matches no record of [accounttable = '11']"));
    }
}
