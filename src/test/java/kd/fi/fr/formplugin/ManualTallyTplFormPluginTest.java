/*
 * Drives ManualTallyTplFormPlugin through the Host stub. Each test opens either a new template or
 * stored template 101 with a book date set, changes header fields, entry rows, selectors and
 * operations through scripted lines, and checks model values, control visibility and enablement,
 * and recorded effects. Lines run in order against the current form and its focused row, so each
 * step depends on the state the previous one left. The static helpers j, dec, id and assertDec are
 * shared with the list tests.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/** The manual tally template (fr_manualtally_tpl): the jobs of ManualTallyTplFormPlugin on the example data. */
class ManualTallyTplFormPluginTest {

    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(null);
        host.data("examples/manual-tally-template.json");
        host.user(1, 1);
    }

    /** JSON written with single quotes. */
    static String j(String s) {
        // Only the quote character is swapped, so no value written this way may contain an
        // apostrophe.
        return s.replace('\'', '"');
    }

    void run(String... lines) {
        for (String line : lines) {
            host.run(line);
        }
    }

    /** The stored template 101 (a debit 6602 row, a credit 1122 row with assist values), booked on 2026-03-15. */
    private FormView tpl() {
        FormView v = host.open("fr_manualtally_tpl", 101L, new HashMap<>());
        // Setting the book date is needed before rate lookups and the period selector can work.
        // Without it the period selector only tips.
        run("set bookdate 2026-03-15");
        return v;
    }

    static BigDecimal dec(FormView v, String key, int row) {
        // Row -1 is how these tests read header fields. The cast assumes the field holds a
        // BigDecimal or null.
        return (BigDecimal) v.getModel().getValue(key, row);
    }

    static long id(FormView v, String key, int row) {
        Object o = v.getModel().getValue(key, row);
        // Anything that is not a DynamicObject, null included, reads as 0, so an empty reference
        // compares as 0.
        return o instanceof DynamicObject ? ((DynamicObject) o).getLong("id") : 0L;
    }

    static void assertDec(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "71" matches 71.00, and the message shows both values.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " != " + actual);
    }

    @Test
    void newTemplateTakesApplierOrgBookCurrencyAndPeriod() {
        FormView v = host.open("fr_manualtally_tpl");
        assertEquals(1L, id(v, "applier", -1));
        assertEquals(1L, id(v, "tallycompany", -1));
        assertEquals(1L, id(v, "company", -1));
        assertEquals(11L, id(v, "org", -1));
        assertEquals("会计", v.getModel().getValue("applierposition"));
        assertEquals(1L, id(v, "accountbook", -1));
        assertEquals(1L, id(v, "currency", -1));
        // In this data the period's id equals the current year.
        assertEquals((long) Calendar.getInstance().get(Calendar.YEAR), id(v, "period", -1));
        assertEquals("张三", v.state("applierv", "text"));
        assertEquals("138****5678", v.state("telv", "text"));
        // The cash flow column stays hidden until a row uses a cash account, and the business
        // detail stays locked until a business type is chosen.
        assertFalse(v.isVisible("maincfitem"));
        assertFalse(v.isEnabled("bizdetailtype", -1));
        assertTrue(host.saw("confirm: 会计账簿类型切换将清除单据分录信息"));
    }

    @Test
    void applierWithoutMainPositionLocksTheForm() {
        host.loadData(j("{'bos_user': [{'id': 2, 'number': 'lisi', 'name': '李四'}]}"));
        host.user(2, 1);
        // User 2 has no position entries, so the form shows an error first, hides save and
        // disables the content panel.
        FormView v = host.open("fr_manualtally_tpl");
        assertTrue(v.getMessages().get(0).startsWith("error: 必须为提单人设置主职位"));
        assertFalse(v.isVisible("bar_save"));
        assertFalse(v.isEnabled("contentpanel", -1));
    }

    @Test
    void selectorsAreFilteredByOrgBookAccountAndBookDate() {
        tpl();
        run("f7 accountbook", "f7 period", "f7 maincfitem 0", "addrow tallyentryentity", "f7 cuscurrency 2",
                "set account 1002 2", "f7 cuscurrency 2", "set bookdate null", "f7 period");
        assertTrue(host.saw("f7 accountbook offers [1 01 主账簿, 2 02 管理账簿]"));
        assertTrue(host.saw("f7 period offers [2026 2026 2026年]"));
        assertTrue(host.saw("f7 maincfitem offers [2 CF0101 销售商品收到的现金, 3 CF0102 支付的其他现金]"));
        assertTrue(host.saw("tip: 请先选择科目"));
        assertTrue(host.saw("f7 cuscurrency offers [1 CNY 人民币, 2 USD 美元]"));
        assertTrue(host.saw("tip: 请先填写记账日期。"));
        host.loadData(j("{'gl_accountbook': [{'id': 2, 'org': 1, 'bookstype': 2, 'basecurrency': 2, 'exratetable': 1}]}"));
        // Book 2 has no account table, so the account selector refuses.
        run("set accountbook 2", "confirm Yes", "f7 account 0");
        assertTrue(host.saw("tip: 请先在会计账簿配置科目表。"));
        host.loadData(j("{'gl_accountbook': [{'id': 2, 'org': 1, 'bookstype': 2, 'accounttable': 13}],"
                + " 'bd_accounttable': [{'id': 13, 'number': 'T03', 'org': 1, 'startdate': '2000-01-01', 'enddate': '2999-12-31'}],"
                + " 'bd_accountview': [{'id': 2001, 'number': '2001', 'name': '短期借款', 'masterid': 2001, 'accounttable': 13,"
                + " 'isleaf': true, 'startdate': '2000-01-01', 'enddate': '2999-12-31'}]}"));
        // With table 13 set, only account 2001, which is valid on the book date, is offered.
        run("set bookdate 2026-03-15", "addrow tallyentryentity", "f7 account 0");
        assertTrue(host.saw("f7 account offers [2001 2001 短期借款]"));
    }

    @Test
    void bookChangeClearsRowsOnYesKeepsThePreviousBookOnNoAndCannotBeCleared() {
        FormView v = tpl();
        run("set accountbook 2");
        assertTrue(host.saw("confirm: 会计账簿类型切换将清除单据分录信息"));
        // Yes clears every row and takes book 2's base currency 2.
        run("confirm Yes");
        assertEquals(0, v.getModel().getEntryRowCount("tallyentryentity"));
        assertEquals(2L, id(v, "currency", -1));
        // No keeps book 2, and clearing the book is refused with a tip.
        run("set accountbook 1", "confirm No");
        assertEquals(2L, id(v, "accountbook", -1));
        run("set accountbook null");
        assertEquals(2L, id(v, "accountbook", -1));
        assertTrue(host.saw("tip: 账簿类型不允许清空。"));
        host.effects().clear();
        run("set accountbook 1");
        assertTrue(host.saw("confirm: 会计账簿类型切换将清除单据分录信息"));
        // Org 11 has no main book set, so switching to it gives an error.
        run("confirm Yes", "set tallycompany 11");
        assertTrue(host.saw("error: 请先设置当前核算组织的主账簿。"));
    }

    @Test
    void accountSetsCurrencyUnitLinkedFieldsAndFillsAssistValuesFromTheRowAbove() {
        FormView v = tpl();
        // The new row takes its assist values and description from the row above.
        run("addrow tallyentryentity", "set account 1122 2");
        assertEquals("客户：C01；项目：北京", v.getModel().getValue("assgrpdesc", 2));
        assertEquals(3001L, v.getModel().getEntryRowEntity("tallyentryentity", 2).getDynamicObjectCollection("asstactentry").get(0).getLong("value_id"));
        // Account 1002 sets foreign currency 2, shows that column and clears the assist values.
        run("set account 1002 2");
        assertEquals(2L, id(v, "cuscurrency", 2));
        assertTrue(v.isVisible("cuscurrency"));
        assertEquals("", v.getModel().getValue("assgrpdesc", 2));
        // Account 1405 sets unit 1 and shows quantity and base price in place of price.
        run("set account 1405 2");
        assertEquals(1L, id(v, "unit", 2));
        assertTrue(v.isVisible("quantities"));
        assertTrue(v.isVisible("baseprice"));
        assertFalse(v.isVisible("price"));
        run("set account null 2");
        assertNull(v.getModel().getValue("unit", 2));
        assertFalse(v.isVisible("quantities"));
    }

    @Test
    void rowRateComesFromTheRateTableOrIsOneInTheBookCurrency() {
        FormView v = tpl();
        // 1002 in currency 2 on the rate date gives rate 7.1 with rate type "0".
        run("addrow tallyentryentity", "set account 1002 2", "set ratedate 2026-03-15 2");
        assertDec("7.1", dec(v, "exrate", 2));
        assertEquals("0", v.getModel().getValue("ratetype", 2));
        // The book currency itself gives rate 1.
        run("set cuscurrency 1 2");
        assertDec("1", dec(v, "exrate", 2));
        host.loadData(j("{'bd_currency': [{'id': 3, 'number': 'JPY', 'name': '日元', 'amtprecision': 0}]}"));
        // Currency 3 has no rate in the table, so the rate becomes 0 and the type becomes empty.
        // Clearing the currency is refused and 3 stays.
        run("set cuscurrency 3 2");
        assertTrue(host.saw("error: 汇率表无对应的转换汇率，请联系管理员配置。"));
        assertDec("0", dec(v, "exrate", 2));
        assertEquals("", v.getModel().getValue("ratetype", 2));
        run("set cuscurrency null 2");
        assertEquals(3L, id(v, "cuscurrency", 2));
        assertTrue(host.saw("tip: 币种不可为空"));
    }

    @Test
    void amountsFollowOriginalAmountRateQuantityAndPrice() {
        FormView v = tpl();
        run("addrow tallyentryentity", "set account 1002 2", "set ratedate 2026-03-15 2", "set oriamount 10 2");
        // 10 × 7.1 = 71 in the book currency, and the total is the existing debit of 100 plus 71,
        // giving 171.
        assertDec("71", dec(v, "standardamount", 2));
        assertDec("10", dec(v, "tallyamount", 2));
        assertDec("171", (BigDecimal) v.getModel().getValue("amount"));
        assertEquals("¥171.00", v.state("lbamountval", "text"));
        // A credit of 71 on the same row zeroes its debit, so the total drops back to 100.
        run("set loanstanamount 71 2");
        assertDec("0", dec(v, "standardamount", 2));
        assertDec("100", (BigDecimal) v.getModel().getValue("amount"));
        // With back-calculation of the rate on, 72 / 10 gives 7.2.
        run("set exratebackcal true", "set loanstanamount 72 2");
        assertDec("7.2", dec(v, "exrate", 2));
        run("set oribackcal true", "set oriamount 11 2");
        assertTrue(host.saw("反算汇率和反算原币金额不能同时开启。"));
        // With both back-calculations off, row 3 gets 3 × 12.5 = 37.5.
        run("set exratebackcal false", "set oribackcal false", "addrow tallyentryentity", "set account 1405 3",
                "set quantities 3 3", "set baseprice 12.5 3");
        assertDec("37.5", dec(v, "oriamount", 3));
        // Back-calculating the price gives 40 / 3, shown as 13.3333.
        run("set pricebackcal true", "set oriamount 40 3");
        assertDec("13.3333", dec(v, "baseprice", 3));
    }

    @Test
    void anAmountOrRateTypedWithoutTheHeaderCurrencyLeavesThePriceLinkOn() {
        FormView v = tpl();
        // Amount and rate are typed while the header currency is empty. Afterwards quantity times
        // price still yields 37.5 on the next row.
        run("addrow tallyentryentity", "set account 1002 2", "set ratedate 2026-03-15 2", "set currency null",
                "set oriamount 10 2", "set exrate 7.2 2", "set currency 1", "addrow tallyentryentity",
                "set account 1405 3", "set quantities 3 3", "set baseprice 12.5 3");
        assertDec("37.5", dec(v, "oriamount", 3));
    }

    @Test
    void cashFlowItemSignsItsAmountAndTakesTheAccountsAssistValues() {
        FormView v = tpl();
        // Item 2 takes the row's 100 as +100 and copies the account's customer assist value. Item
        // 3 gives -100 and no cash flow assist rows, and clearing the item gives 0.
        run("set maincfitem 2 1");
        assertDec("100", dec(v, "maincfamount", 1));
        assertEquals("客户：C01", v.getModel().getValue("maincfassgrp", 1));
        assertEquals("C01", v.getModel().getEntryRowEntity("tallyentryentity", 1).getDynamicObjectCollection("mainasstactentry").get(0).getString("mainnumber"));
        run("set maincfitem 3 1");
        assertDec("-100", dec(v, "maincfamount", 1));
        assertEquals(0, v.getModel().getEntryRowEntity("tallyentryentity", 1).getDynamicObjectCollection("mainasstactentry").size());
        run("set maincfitem null 1");
        assertDec("0", dec(v, "maincfamount", 1));
    }

    @Test
    void doubleClickOnTheEmptySideSwapsDebitAndCredit() {
        FormView v = tpl();
        // Row 0 has only a debit, so double-clicking its empty credit cell moves the 100 across.
        // Row 1 already holds a credit, so it is unchanged.
        run("dblclick tallyentryentity 0 loanstanamount");
        assertDec("0", dec(v, "standardamount", 0));
        assertDec("100", dec(v, "loanstanamount", 0));
        run("dblclick tallyentryentity 1 loanstanamount");
        assertDec("100", dec(v, "loanstanamount", 1));
    }

    @Test
    void assistEditorWritesTheRowsValuesAndDescription() {
        FormView v = tpl();
        // The editor's third row gets the text value, which is appended to the description and
        // stored as the third assist entry.
        run("row tallyentryentity 1", "click assgrpdesc", "set txtval 上海 2", "click okbtn");
        assertEquals("客户：C01；项目：差旅；项目：上海", v.getModel().getValue("assgrpdesc", 1));
        assertEquals("上海", v.getModel().getEntryRowEntity("tallyentryentity", 1).getDynamicObjectCollection("asstactentry").get(2).getString("txtval"));
        // The cash flow assist editor is opened with item 2 and its source field.
        run("set maincfitem 2 1", "click maincfassgrp", "click okbtn");
        assertTrue(host.saw("\"mainCfItemId\":2") && host.saw("\"source\":\"maincfassgrp\""));
        assertEquals("客户：C01", v.getModel().getValue("maincfassgrp", 1));
    }

    @Test
    void copiedRowsTakeTheFocusedRowsValuesAndLoseNonLeafCashFlowItems() {
        FormView v = tpl();
        run("set maincfitem 1 1");
        ((EntryGrid) v.getControl("tallyentryentity")).selectRows(new int[] {1, 0}, 1);
        run("item tbmain bar_copyentry");
        // Two copies make four rows. The copy at index 2 loses the non-leaf item 1 with a tip
        // naming row 3, and the copy at index 3 carries three assist entries.
        assertEquals(4, v.getModel().getEntryRowCount("tallyentryentity"));
        assertTrue(host.saw("tip: 第3行分录主表项目不是末级节点，已自动清空值。"));
        assertNull(v.getModel().getValue("maincfitem", 2));
        assertEquals(3, v.getModel().getEntryRowEntity("tallyentryentity", 3).getDynamicObjectCollection("asstactentry").size());
    }

    @Test
    void deletingTheCashRowRecountsTheTotalAndHidesCashFlow() {
        FormView v = tpl();
        // A 1001 row shows the cash flow column and raises the total to 130. Deleting it gives 100
        // and hides the column.
        run("addrow tallyentryentity", "set account 1001 2", "set standardamount 30 2");
        assertTrue(v.isVisible("maincfitem"));
        assertDec("130", (BigDecimal) v.getModel().getValue("amount"));
        run("delrow tallyentryentity 2");
        assertDec("100", (BigDecimal) v.getModel().getValue("amount"));
        assertFalse(v.isVisible("maincfitem"));
    }

    @Test
    void saveAndSubmitCheckGroupTotalLeafItemsAndRates() {
        FormView v = tpl();
        // Removing the template's group makes save tip and cancel.
        Store.delete("fr_manualtally_tpl_group", 2L);
        run("item tbmain bar_save");
        assertTrue(host.saw("tip: 模式单据类别已删除。"));
        assertTrue(host.saw("operation save cancelled"));
        // The huge amount exceeds the total limit.
        run("set group 3", "set standardamount 12345678901234 0", "item tbmain bar_save");
        assertTrue(host.saw("tip: 记账明细-合计金额（本位币）超出限制。"));
        // A non-leaf item on the second row blocks submit.
        run("set standardamount 100 0", "set maincfitem 1 1", "item tbmain bar_submit");
        assertTrue(host.saw("error: 第2行主表项目必须是末级节点，才可提交。"));
        // 10 × 7.1 = 71 does not equal 70, so submit asks first. The status stays A until Yes,
        // then becomes B and the org is locked.
        run("set maincfitem 2 1", "addrow tallyentryentity", "set account 1002 2", "set ratedate 2026-03-15 2",
                "set oriamount 10 2", "set standardamount 70 2", "item tbmain bar_submit");
        assertTrue(host.saw("confirm: 第“3”行原币金额、汇率、本位币金额不满足换算关系，请确认是否提交？"));
        assertEquals("A", Store.record("fr_manualtally_tpl", 101L).get("status"));
        run("confirm Yes");
        assertEquals("B", Store.record("fr_manualtally_tpl", 101L).get("status"));
        assertFalse(v.isEnabled("tallycompany", -1));
    }

    @Test
    void importChecksGroupOrgBookAndAccountsAndResolvesAssistValues() {
        String rows = "'tallyentryentity': [{'account': {'number': '6602'}, 'standardamount': 20},"
                + " {'account': {'number': '1122'}, 'loanstanamount': 20, 'asstactentry': [{'fieldname': {'number': '0001'}, 'valuenumber': 'C0X'}]}]}";
        String tpl = "{'number': 'TPL009', 'tallycompany': {'number': 'HQ'}, 'accountbook': {'number': '01'}, 'bookdate': '2026-05-01', ";
        // The five imports fail on a non-leaf group, an unknown group, a missing group and an
        // unknown account; the last is cancelled because C0X matches no assist value.
        run(j("import fr_manualtally_tpl " + tpl + "'group': {'number': 'G01'}, " + rows),
                j("import fr_manualtally_tpl " + tpl + "'group': {'number': 'G09'}, " + rows),
                j("import fr_manualtally_tpl " + tpl + rows),
                j("import fr_manualtally_tpl " + tpl + "'group': {'number': 'G0102'}, " + rows.replace("'6602'", "'9999'")),
                j("import fr_manualtally_tpl " + tpl + "'group': {'number': 'G0102'}, " + rows));
        assertTrue(host.saw("import failed: 模式单据类别请选择末级节点。"));
        assertTrue(host.saw("import failed: 模式单据类别编码不存在。"));
        assertTrue(host.saw("import failed: 模板中必须包含模式单据类别。"));
        assertTrue(host.saw("import failed: 该组织下未找到编码为：9999的科目数据"));
        assertTrue(host.saw("import cancelled: {0=[核算维度0001的值编码：C0X，未匹配到数据。]}"));
        // A book date not in the expected format is rejected.
        run(j("import fr_manualtally_tpl " + tpl.replace("2026-05-01", "2026年5月1日") + "'group': {'number': 'G0102'}, " + rows));
        assertTrue(host.saw("import failed: 记账日期格式不正确。"));
        // With C01 the import is saved as imported and unverified, G0102 resolves to group 3, and
        // the assist value resolves to 3001 along with its description.
        run(j("import fr_manualtally_tpl " + tpl + "'group': {'number': 'G0102'}, " + rows.replace("C0X", "C01")));
        DynamicObject saved = kd.bos.stub.Query.load("fr_manualtally_tpl", new kd.bos.orm.query.QFilter("number", "=", "TPL009").toArray(), null).get(0);
        assertEquals("1", saved.getString("importtag"));
        assertEquals("N", saved.getString("verifytag"));
        assertEquals(3L, saved.getLong("group_id"));
        DynamicObject row = saved.getDynamicObjectCollection("tallyentryentity").get(1);
        assertEquals(1122L, row.getLong("account_id"));
        assertEquals(3001L, row.getDynamicObjectCollection("asstactentry").get(0).getLong("value_id"));
        assertEquals("客户：C01", row.getString("assgrpdesc"));
    }

    @Test
    void copiedTemplateStartsUnnumberedSavedAndMovesCashFlowItemsToTheCurrentVersion() {
        // Item 4 shares number CF0101 with item 2 but ended in 2020.
        host.loadData(j("{'gl_cashflowitem': [{'id': 4, 'number': 'CF0101', 'name': '销售商品收到的现金', 'isleaf': true, 'direction': 'i',"
                + " 'assistentry': [{'asstypeid': 1}], 'startdate': '2000-01-01', 'enddate': '2020-12-31'}]}"));
        FormView source = tpl();
        // The copy is a new unnumbered form in status A, while the source stays submitted. The
        // item moves to id 2, the rate date takes the book date, and the page cache records
        // iscopy.
        run("set maincfitem 4 1", "item tbmain bar_submit", "op copy");
        FormView copy = host.current();
        assertTrue(copy != source);
        assertEquals("B", Store.record("fr_manualtally_tpl", 101L).get("status"));
        assertEquals("A", copy.getModel().getValue("status"));
        assertEquals("", copy.getModel().getValue("number"));
        assertEquals(2L, id(copy, "maincfitem", 1));
        assertEquals("客户：C01", copy.getModel().getValue("maincfassgrp", 1));
        assertEquals(copy.getModel().getValue("bookdate"), copy.getModel().getValue("ratedate", 1));
        assertEquals("1", copy.getPageCache().get("iscopy"));
    }

    @Test
    void applierWithTwoPositionsSwitchesCompanyDepartmentAndPosition() {
        // The user gets two position entries, which makes changeapplier visible.
        host.loadData(j("{'bos_org': [{'id': 12, 'number': 'OPS', 'name': '运营部', 'parent': 1}], 'bos_user': [{'id': 1, 'number': 'zhangsan',"
                + " 'name': '张三', 'entryentity': [{'dpt': 11, 'position': '会计', 'ispartjob': false}, {'dpt': 12, 'position': '出纳', 'ispartjob': true}]}]}"));
        FormView v = tpl();
        assertTrue(v.isVisible("changeapplier"));
        run("set biztype 1", "click changeapplier");
        assertTrue(host.saw("shows fr_switchposition {\"userid\":1}"));
        // Returning department 12 sets it as the org, takes its parent 1 as the company and clears
        // the business type.
        run(j("return {'dept': 12, 'position': '出纳'}"));
        assertEquals(12L, id(v, "org", -1));
        assertEquals(1L, id(v, "company", -1));
        assertEquals("出纳", v.getModel().getValue("applierposition"));
        assertNull(v.getModel().getValue("biztype"));
    }

    @Test
    void headerValuesReachTheRowsAndBusinessTypeUnlocksItsDetail() {
        FormView v = tpl();
        // The header abstract reaches every row, and the business type enables its detail until it
        // is cleared.
        run("set abstract 出差", "set biztype 1");
        assertEquals("出差", v.getModel().getValue("tallyabstract", 0));
        assertEquals("出差", v.getModel().getValue("tallyabstract", 1));
        assertTrue(v.isEnabled("bizdetailtype", -1));
        run("set biztype null");
        assertFalse(v.isEnabled("bizdetailtype", -1));
        // The related bill number typed on row 0 spreads to row 1, and new rows take it along with
        // the abstract.
        run("set relatebillno FK-01 0");
        assertEquals("FK-01", v.getModel().getValue("relatebillno", 1));
        run("addrow tallyentryentity");
        assertEquals("FK-01", v.getModel().getValue("relatebillno", 2));
        assertEquals("出差", v.getModel().getValue("tallyabstract", 2));
    }

    @Test
    void importNarrowsSeveralCashFlowItemsOfANumberToTheUsableOne() {
        // Two items share number CF09, both ending in 2020 and with different directions.
        host.loadData(j("{'gl_cashflowitem': [{'id': 8, 'number': 'CF09', 'isleaf': true, 'direction': 'b', 'startdate': '2000-01-01', 'enddate': '2020-12-31'},"
                + " {'id': 9, 'number': 'CF09', 'isleaf': true, 'direction': 'o', 'startdate': '2000-01-01', 'enddate': '2020-12-31'}]}"));
        run(j("import fr_manualtally_tpl {'number': 'TPL010', 'group': {'number': 'G0102'}, 'bookdate': '2026-05-01',"
                + " 'tallyentryentity': [{'account': {'number': '1001'}, 'standardamount': 5, 'maincfitem': {'number': 'CF09'}}]}"));
        DynamicObject saved = kd.bos.stub.Query.load("fr_manualtally_tpl", new kd.bos.orm.query.QFilter("number", "=", "TPL010").toArray(), null).get(0);
        // The saved row references item 9.
        assertEquals(9L, saved.getDynamicObjectCollection("tallyentryentity").get(0).getLong("maincfitem_id"));
    }
}
