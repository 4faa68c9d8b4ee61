/*
 * Drives the template list and the manual tally bill list through a scripted Host. Each test opens
 * a list view, feeds it command lines in order through run, and then checks either the effects the
 * host recorded (saw, effects) or the records left in Store. setUp reloads the template data set
 * and signs in before every test, so each test starts from the same records. Tests that need extra
 * rows, permissions or parameters add them with loadData before acting, and they reuse the
 * single-quote JSON helper j from the template test.
 */
package kd.fi.fr.formplugin;

import static kd.fi.fr.formplugin.ManualTallyTplFormPluginTest.j;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/** The template list with its group tree, the manual tally bill list and their by-column export, on the example data. */
class ManualTallyListsTest {

    /**
     * Rebuilt before every test, so commands, effects and loaded data never carry over between
     * tests.
     */
    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host(null);
        host.data("examples/manual-tally-template.json");
        // The org permission test later calls user again with 11 and 99 as the second argument to
        // change which permission case applies.
        host.user(1, 1);
    }

    /**
     * Lines run strictly in order because later commands act on what earlier ones left behind,
     * such as the selected tree node, the selected rows or the form that is currently open.
     */
    private void run(String... lines) {
        for (String line : lines) {
            host.run(line);
        }
    }

    /**
     * String.valueOf turns a null or missing value into the text null instead of throwing, and
     * lets flags and amounts be compared as strings such as 0, 1 or 50.
     */
    private static String field(String entity, long id, String key) {
        return String.valueOf(Store.record(entity, id).get(key));
    }

    @Test
    void treeButtonsNeedThePermissionAGroupAndNoTemplatesBelowIt() {
        ListView l = host.list("fr_manualtally_tpl");
        // With no node selected, delete is refused for lack of permission and new asks for a group
        // first; node 2 already holds templates, so it may not get a child node.
        run("click btndel", "click btnnew", "node 2", "click btnnew");
        assertTrue(host.saw("error: 无“模式单据类别”的“删除”权限，请联系管理员。"));
        assertTrue(host.saw("tip: 请先选择模式单据类别。"));
        assertTrue(host.saw("tip: 类别已添加模式单据，不能新增子节点。"));
        // On node 1 the new button opens the group form with parent preset to that node's id.
        run("node 1", "click btnnew");
        assertEquals("fr_manualtally_tpl_group", host.current().getFormId());
        assertEquals(1L, ((kd.bos.dataentity.entity.DynamicObject) host.current().getModel().getValue("parent")).getLong("id"));
        // Saving child G010301 under node 4 makes node 4 a non-leaf, so adding a template under it
        // is cancelled.
        run("close", "node 4", "click btnnew", "set number G010301", "op save", "close", "node 4", "item toolbarap tblnew");
        assertEquals(false, Store.record("fr_manualtally_tpl_group", 4L).get("isleaf"));
        assertTrue(host.saw("item tblnew cancelled"));
        // The test takes the group at index 4 as the child saved above.
        Object child = Store.all("fr_manualtally_tpl_group").get(4).getPkValue();
        host.loadData(j("{'perm_userperm': [{'id': 13, 'user': 1, 'app': '1', 'entity': 'fr_manualtally_tpl', 'permitem': 'fr_mtb_tplgroupdel'}]}"));
        // Node 4 is still selected from the earlier step, so the first delete hits a group that
        // has a child. Node 2 is refused because it holds templates. Deleting the child first lets
        // node 4 itself be deleted.
        run("click btndel", "node 2", "click btndel", "node " + child, "click btndel", "node 4", "click btndel");
        assertTrue(host.saw("tip: 不能删除存在子节点的模式单据类别。"));
        assertTrue(host.saw("tip: 不能删除存在模式单据的模式单据类别。"));
        assertTrue(host.saw("deleted group 4") && Store.record("fr_manualtally_tpl_group", 4L) == null);
        // Once group 4 is gone, the first top-level node of the tree is left with two children.
        assertEquals(2, l.getTreeModel().getRoot().getChildren().get(0).getChildren().size());
    }

    @Test
    void aGroupSavedInTheTreeReceivesImportedTemplatesAndItsParentNoLonger() {
        host.list("fr_manualtally_tpl");
        run("node 4", "click btnnew", "set number K103", "op save");
        Object group = host.current().getModel().getDataEntity().getPkValue();
        run("close");
        // The prefix stops at the group number, so each import appends a number and the closing
        // braces.
        String tpl = "import fr_manualtally_tpl {'number': 'TPL011', 'bookdate': '2026-05-01',"
                + " 'tallyentryentity': [{'account': {'number': '1001'}, 'standardamount': 5}], 'group': {'number': ";
        // The import into the new leaf K103 succeeds, while the one into G0103 fails with the
        // leaf-node message.
        run(j(tpl + "'K103'}}"), j(tpl + "'G0103'}}"));
        assertEquals(group, Store.all("fr_manualtally_tpl").stream().filter(t -> "TPL011".equals(t.getString("number")))
                .findFirst().get().getDynamicObject("group").getPkValue());
        assertTrue(host.saw("import failed: 模式单据类别请选择末级节点。"));
        host.open("fr_manualtally_tpl_group", group, new java.util.HashMap<>());
        // After the new group is deleted, the same import into G0103 goes through.
        run("op delete", "close", j(tpl.replace("TPL011", "TPL012") + "'G0103'}}"));
        assertTrue(Store.all("fr_manualtally_tpl").stream().anyMatch(t -> "TPL012".equals(t.getString("number"))));
    }

    @Test
    void withoutAnOrgInTheFilterAnyOfTheListsOrgsGivesThePermission() {
        host.user(1, 11);
        host.list("fr_manualtally_tpl");
        // With the second user argument set to 11, the new button is refused.
        run("node 1", "click btnnew");
        assertTrue(host.saw("error: 无“模式单据类别”的“新增”权限，请联系管理员。"));
        host.user(1, 99);
        ListView l = host.list("fr_manualtally_tpl");
        // With 99, the page cache holds the ids 1 and 11 as a Base64-serialized list, and the new
        // button then opens the group form.
        assertEquals(Arrays.asList(1L, 11L), SerializationUtils.deSerializeFromBase64(l.getPageCache().get("CACHE_MANUAL_TALLY_TPL_ID")));
        run("node 1", "click btnnew");
        assertEquals("fr_manualtally_tpl_group", host.current().getFormId());
    }

    @Test
    void newTemplateNeedsALeafGroupAndSubmitNeedsLeafCashFlowItems() {
        host.list("fr_manualtally_tpl");
        // The root node and the non-leaf node 1 both cancel tblnew with a tip.
        run("node 0", "item toolbarap tblnew", "node 1", "item toolbarap tblnew");
        assertTrue(host.saw("tip: 请选择末级节点。"));
        assertTrue(host.saw("item tblnew cancelled"));
        // Template 102 fails submit because its second row carries a non-leaf cash flow item.
        run("select 102", "item toolbarap tblsubmit");
        assertTrue(host.saw("error: TPL002：第2行主表项目必须是末级节点，才可提交。"));
        run("node 3", "item toolbarap tblnew");
        // A new template opened under leaf node 3 gets that node as its group.
        assertEquals(3L, ((kd.bos.dataentity.entity.DynamicObject) host.current().getModel().getValue("group")).getLong("id"));
    }

    @Test
    void bookTypeFilterOffersTheOrgsBookTypesAndGoesWhenThereIsOnlyOne() {
        ListView l = host.list("fr_manualtally_tpl");
        assertTrue(host.saw("filter accountbook.name = 1"));
        // The control filter defaults to book type id "1" and limits the list to two rows.
        assertEquals(Arrays.asList((Object) "1"), l.getControlFilters().getFilter("accountbook.id"));
        assertEquals(2, l.getRows().size());
        // With book type 2 deleted only one type remains, and reopening the list records no book
        // type filter.
        Store.delete("bd_accountbookstype", 2L);
        host.effects().clear();
        host.list("fr_manualtally_tpl");
        assertFalse(host.saw("filter accountbook.name"));
    }

    @Test
    void importedTemplateIsVerifiedBeforeItOpens() {
        host.list("fr_manualtally_tpl");
        // Row 1 is an imported template, so following its link first asks for verification.
        run("link number 1");
        assertTrue(host.saw("confirm: 选中单据由导入数据生成，需先进行导入数据校验。"));
        assertEquals("fr_manualtally_tpl", host.current().getFormId());
        run("confirm OK");
        // Confirming marks 102 as verified and recomputes its total from the entries to 50.
        assertEquals("Y", field("fr_manualtally_tpl", 102L, "verifytag"));
        assertEquals("50", field("fr_manualtally_tpl", 102L, "amount"));
        assertTrue(host.saw("message: TPL002：合计金额已按分录重算。"));
        assertTrue(host.saw("success: 导入校验完成。"));
        // A verified template now opens directly on the link.
        run("link number 1");
        assertTrue(host.saw("[fr_manualtally_tpl] shows fr_manualtally_tpl #102"));
    }

    @Test
    void billListShowsNextAuditorsAndClearsStaleVoucherFlags() {
        ListView l = host.list("fr_manualtallybill");
        // Row index 2 shows the pending node and the auditor joined by a slash.
        assertEquals("部门审批 / 王经理", l.getRows().get(2).getString("nextauditor"));
        // Opening the list resets the voucher flag of bill 5003 to 0 and leaves it at 1 on 5001.
        assertEquals("0", field("fr_manualtallybill", 5003L, "isgenvoucher"));
        assertEquals("1", field("fr_manualtallybill", 5001L, "isgenvoucher"));
        assertTrue(host.saw("filter createtime = 63"));
        // The org filter starts as a list holding a single empty string.
        assertEquals(Arrays.asList((Object) ""), l.getControlFilters().getFilter("tallycompany.id"));
    }

    @Test
    void billListActionsCheckTheSelection() {
        host.list("fr_manualtallybill");
        // No selection gives a tip, two rows are refused for the single-row flowchart, 5001 cannot
        // be unaudited because it has a voucher, and 5003 fails submit on a non-leaf item.
        run("item toolbarap uplook", "select 5001 5002", "item toolbarap viewflowchart", "select 5001", "item toolbarap tblunaudit",
                "select 5003", "item toolbarap tblsubmit");
        assertTrue(host.saw("tip: 请选择要执行的数据。"));
        assertTrue(host.saw("tip: 不支持批量操作，请重新选择数据。"));
        assertTrue(host.saw("tip: 存在已生成凭证的单据，不能反审核。"));
        assertTrue(host.saw("error: MT-0003：第1行主表项目必须是末级节点，才可提交。"));
    }

    @Test
    void writeOffTakesOnlyPassedBillsWithAVoucher() {
        ListView l = host.list("fr_manualtallybill");
        // A bill that was already written off (5002) and one not both audited and vouchered (5004)
        // are each rejected alone, and the writeoff operation never runs.
        run("select 5002", "item toolbarap writeoff", "select 5004", "item toolbarap writeoff");
        assertTrue(host.saw("tip: MT-0002：只有未冲销单才可以冲销。"));
        assertTrue(host.saw("tip: MT-0004:只有审核通过且已生成凭证的单才可以冲销。"));
        assertFalse(host.saw("operation writeoff"));
        // For a mixed selection the confirm counts one success and one failure and quotes the
        // failure message. Cancel runs nothing.
        run("select 5001 5002", "item toolbarap writeoff");
        assertTrue(host.saw("confirm: 冲销成功1条，失败1条。 (MT-0002：只有未冲销单才可以冲销。)"));
        run("confirm Cancel");
        assertFalse(host.saw("operation writeoff"));
        // After OK the operation runs only on the passing bill, so the selection shrinks to 5001.
        run("item toolbarap writeoff", "confirm OK");
        assertTrue(host.saw("operation writeoff done"));
        assertEquals(1, l.getSelectedRows().size());
        assertEquals(5001L, l.getSelectedRows().get(0).getPrimaryKeyValue());
    }

    @Test
    void billListLinksOpenFlowchartVoucherOrAskForImportVerification() {
        host.list("fr_manualtallybill");
        // Row 2 holds bill 5003, so its flowchart opens with that business key. The voucher link
        // on 5001 opens voucher 9001 in a main tab.
        run("link nextauditor 2", "select 5001", "link vouchernumber 0");
        assertTrue(host.saw("shows wf_flowchart {\"businessKey\":\"5003\",\"currentNodes\":[\"部门审批\"]}"));
        assertTrue(host.saw("shows gl_voucher #9001 (MainNewTabPage)"));
        // Following the billno link on imported bill 5004 and confirming verifies it and
        // recomputes its amount to 30.
        run("close", "select 5004", "link billno 3", "confirm OK");
        assertEquals("Y", field("fr_manualtallybill", 5004L, "verifytag"));
        assertEquals("30", field("fr_manualtallybill", 5004L, "amount"));
    }

    @Test
    void vouchersAreGeneratedByCodeOrByTheDapAndDeletedOnes() {
        host.list("fr_manualtallybill");
        // Generating for two bills shows the voucher list and sets the flag on 5004.
        run("select 5002 5004", "op genvoucher");
        assertTrue(host.saw("shows list gl_voucher"));
        assertEquals("1", field("fr_manualtallybill", 5004L, "isgenvoucher"));
        // deletevoucher clears the flag on both selected bills.
        run("close", "select 5002 5004", "op deletevoucher");
        assertEquals("0", field("fr_manualtallybill", 5002L, "isgenvoucher"));
        assertEquals("0", field("fr_manualtallybill", 5004L, "isgenvoucher"));
        // For a single bill the generated voucher form itself is shown.
        run("select 5002", "op genvoucher");
        assertTrue(host.saw("shows gl_voucher #"));
        run("close");
        // Once org 1 has usedap set, genvoucher is cancelled, yet bill 5004 ends up flagged as
        // having a voucher.
        host.loadData(j("{'bos_appparameter': [{'id': 1, 'appid': 'fr', 'org': 1, 'usedap': true}]}"));
        run("select 5004", "op genvoucher");
        assertTrue(host.saw("operation genvoucher cancelled"));
        assertEquals("1", field("fr_manualtallybill", 5004L, "isgenvoucher"));
    }

    @Test
    void byColumnExportPutsSubEntryRowsBesideTheirEntryRow() {
        // Template 103 adds a row whose cash flow item has its own assist sub-entry, so the export
        // gets a second group of sub-entry columns.
        host.loadData(j("{'fr_manualtally_tpl': [{'id': 103, 'number': 'TPL003', 'group': 2, 'status': 'A', 'tallycompany': 1, 'accountbook': 1,"
                + " 'tallyentryentity': [{'account': 1001, 'standardamount': 60, 'maincfitem': 2,"
                + " 'mainasstactentry': [{'mainfieldname': 2, 'maintxtval': '华东线'}]}]}]}"));
        ListView l = host.list("fr_manualtally_tpl");
        run("item toolbarap tblexport");
        List<String> effects = host.effects();
        // at locates the export effect, and the header, data and continuation lines follow it at
        // fixed offsets.
        int at = effects.indexOf("[fr_manualtally_tpl] exported 模式单据_\u6309\u5217\u5bfc\u5165.xlsx");
        // Assist sub-entry columns repeat once for each sub-entry row, three times here, followed
        // by the cash flow assist columns.
        assertTrue(effects.get(at + 1).endsWith("fieldname.number | valuenumber | txtval | fieldname.number | valuenumber | txtval"
                + " | fieldname.number | valuenumber | txtval | mainfieldname.number | mainnumber | maintxtval"));
        // An entry's continuation line leaves the template columns blank and puts all of its
        // assist values side by side.
        assertEquals("   |  |  | 1122 | 0 | 100 | 0001 | C01 |  | 0002 |  | 差旅 | 0002 |  | 北京", effects.get(at + 4));
        assertEquals("  TPL002 | G0102 | HQ | 6602 | 50 | 0", effects.get(at + 5));
        // The last cell group of template 103's line carries its cash flow assist value.
        assertTrue(effects.get(at + 7).endsWith(" | 0002 |  | 华东线"));
        host.effects().clear();
        // Under any other file name each sub-entry row goes on a line of its own beneath its
        // entry.
        l.export("模式单据.xlsx", Arrays.asList("number", "account", "fieldname", "txtval"));
        assertEquals(Arrays.asList("  number | account.number | fieldname.number | txtval", "  number | 科目 | 核算维度 | txtval",
                "  TPL001 | 6602", "   | 1122 | 0001", "   |  | 0002 | 差旅", "   |  | 0002 | 北京", "  TPL002 | 6602", "   | 1001"),
                host.effects().subList(1, 9));
        // a sub-entry row's numeric cell is data too
        host.loadData(j("{'fr_manualtally_tpl': [{'id': 104, 'number': 'TPL004', 'group': 2, 'status': 'A', 'tallycompany': 1, 'accountbook': 1,"
                + " 'tallyentryentity': [{'account': 1122, 'asstactentry': [{'fieldname': 2, 'txtval': '华东'}, {'fieldname': 1, 'value_id': 3001}]}]}]}"));
        l = host.list("fr_manualtally_tpl");
        run("select 104");
        host.effects().clear();
        // In by-column form each sub-entry contributes a value_id and fieldname pair. The first
        // sub-entry has only a text value and exports 0, and the second exports 3001.
        l.export("模式单据_\u6309\u5217\u5bfc\u5165.xlsx", Arrays.asList("number", "account", "value_id", "fieldname"));
        assertEquals("  TPL004 | 1122 | 0 | 0002 | 3001 | 0001", host.effects().get(3));
    }
}
