/*
 * Runs a picker that lists payment-plan rows of multi-payee general-ledger pay bills and returns
 * the chosen rows to the parent form. afterCreateNewData queries the bills with status, amount and
 * plan-status filters, limited to the user's permitted accounting orgs. It writes one entry row
 * per result record. Clicking btnok builds a ListSelectedRowCollection that points at the
 * paymentplan entry of each selected bill, returns it and closes the form.
 */
package kd.fi.fr.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * description: 收款单选择总账付款申请单控制层
 *
 **/

public class SelectSourceBillMulPayeeFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click never runs for btnok.
        Button btn = this.getControl("btnok");
        btn.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        QFilter mulPayeeFilter = new QFilter("ismultipayee", "=", true); // 多收款人结算
        QFilter planStatusFilter = new QFilter("paymentplan.planbillstatus", "in", Arrays.asList("H", "J")); // 计划单据状态
        QFilter payStatusFilter = new QFilter("billstatus", "in", Arrays.asList("D", "H", "I", "G")); // 总账付款申请单状态
        // Only plan rows with no locked amount and a non-zero unlocked amount qualify.
        QFilter lockedamtFilter = new QFilter("paymentplan.lockedamt", "=", 0);  // 冻结金额=0
        QFilter unlockamtFilter = new QFilter("paymentplan.unlockamt", "!=", 0);  // 解冻金额!=0
        QFilter statusFilter = new QFilter("paymentplan.mutilreceiptstatus", "in", Arrays.asList("0","2","3","4"));  // 收款单据状态

        // All conditions are combined with AND, so a row must pass every one of them.
        QFilter qFilter = mulPayeeFilter.and(payStatusFilter).and(lockedamtFilter).and(unlockamtFilter).and(statusFilter).and(planStatusFilter);

        List<Long> userHasPerOrgList = getUserHasPerOrgList();
        // A null list means the user has permission on every org, so no org filter is added; an
        // empty list leaves no bill.
        if (userHasPerOrgList != null) {
            QFilter orgFilter = new QFilter("accountingorg", "in", userHasPerOrgList);
            qFilter.and(orgFilter);
        }

        // Selecting paymentplan fields returns one record per plan row. Results are sorted newest
        // bill first, then by plan id within a bill.
        DynamicObjectCollection mulFrGlreimPaybills = QueryServiceHelper.query("fr_glreim_paybill", "id, billno, billstatus, creator.id, dept.id, accountingorg.id, biztype.id, description, paymentplan.id, paymentplan.seq, paymentplan.mutilpayeetype, paymentplan.mutilpayee, paymentplan.mutilpayeeaccount, paymentplan.mutilpayeebank",
                new QFilter[]{qFilter}, "createtime desc , paymentplan.id");

        // A bill with three matching plan rows gives three entry rows that share billno and billid
        // but differ in billplanid.
        for (DynamicObject dyn : mulFrGlreimPaybills) {
            int newEntryRow = model.createNewEntryRow("entryentity");
            model.setValue("creator", dyn.get("creator.id"), newEntryRow);
            model.setValue("dept", dyn.get("dept.id"), newEntryRow);
            model.setValue("accountingorg", dyn.get("accountingorg.id"), newEntryRow);
            model.setValue("billno", dyn.get("billno"), newEntryRow);
            model.setValue("billstatus", dyn.get("billstatus"), newEntryRow);
            model.setValue("biztype", dyn.get("biztype.id"), newEntryRow);
            model.setValue("description", dyn.get("description"), newEntryRow);
            model.setValue("ismultipayee", true, newEntryRow);
            model.setValue("planseq", dyn.get("paymentplan.seq"), newEntryRow);
            model.setValue("payeetype", dyn.get("paymentplan.mutilpayeetype"), newEntryRow);
            model.setValue("payee", dyn.get("paymentplan.mutilpayee"), newEntryRow);
            model.setValue("payeeaccount", dyn.get("paymentplan.mutilpayeeaccount"), newEntryRow);
            model.setValue("payeebank", dyn.get("paymentplan.mutilpayeebank"), newEntryRow);
            model.setValue("billid", dyn.get("id"), newEntryRow);
            model.setValue("billplanid", dyn.get("paymentplan.id"), newEntryRow);
        }
    }

    /**
     * 获取付款用户有权限的财务组织
     */
    private List<Long> getUserHasPerOrgList() {
        Long userId = RequestContext.get().getCurrUserId();
        // Returns null when the user holds the permission on all orgs, and otherwise the list of
        // permitted org ids.
        String appId = AppMetadataCache.getAppInfo("fr").getId();
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, "fr_glreim_paybill", "47156aff000000ac");
        if (!allPermOrgs.hasAllOrgPerm()) {
            return allPermOrgs.getHasPermOrgs();
        }
        return null;
    }

    /**
     * 提交按钮逻辑
     *
     * @param evt 按钮参数
     */
    @Override
    public void click(EventObject evt) {
        // 按钮逻辑
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        IDataModel model = this.getModel();

        if ("btnok".equals(key)) {
            ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            for (int i = 0; i < selectRows.length; i++) {
                // billid and billplanid are read as strings and parsed into long ids, so these
                // entry fields are expected to hold digits.
                ListSelectedRow listSelectedRow = new ListSelectedRow(Long.parseLong((String)model.getValue("billid", selectRows[i])), Boolean.TRUE);
                listSelectedRow.setEntryEntityKey("paymentplan");
                // Setting the entry key and entry id makes each selection refer to one
                // payment-plan row rather than the whole bill.
                listSelectedRow.setEntryPrimaryKeyValue(Long.parseLong((String)model.getValue("billplanid", selectRows[i])));

                // The row key is the grid index of the selected row.
                listSelectedRow.setRowKey(selectRows[i]);
                listSelectedRow.setBillNo((String) model.getValue("billno", selectRows[i]));
                listSelectedRow.setBillStatus((String) model.getValue("billstatus", selectRows[i]));
                listSelectedRow.setFormID("fr_glreim_paybill");
                listSelectedRowCollection.add(listSelectedRow);
            }
            // With no grid rows selected, the form shows a tip and stays open.
            if (listSelectedRowCollection.size() == 0) {
                // 弹窗提示
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "SelectSourceBillPlugin_0",
                        "fi-fr-formplugin"));
            } else {
                // 返回选中数据
                this.getView().returnDataToParent(listSelectedRowCollection);
                // 关闭窗口
                this.getView().close();
            }
        }
    }

}
