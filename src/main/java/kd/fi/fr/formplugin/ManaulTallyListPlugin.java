/*
 * Extends the fr_manualtallybill list page. It post-processes every fetched page of rows, guards
 * toolbar clicks, handles hyperlink clicks and confirm callbacks, and reacts to voucher
 * operations. Each page gets a workflow node and participant text in nextauditor. Its isgenvoucher
 * flag is reset, both on screen and in storage, for bills that no ai_daptracker row of this bill
 * type points to. A write-off of several bills runs in two passes: the first click shows a
 * confirm, and its OK stores a page-cache marker and replays the writeoff click, which
 * isAllowReversal then consumes.
 */
package kd.fi.fr.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.FormOperateUtil;
import kd.fi.fr.utils.ImportVerifyUtil;
import kd.fi.fr.utils.TallyBillUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

public class ManaulTallyListPlugin extends SubEntryImportByColListPlugin {

    private static final Log log = LogFactory.getLog(ManaulTallyListPlugin.class);
    /**
     * Bill status that isAllowReversal requires, together with a generated voucher, before a bill
     * may be reversed.
     */
    private static final String PASS_STATUS = "D";
    private static final String UNPASS_STATUS = "E";
    /**
     * Callback id that links the confirm shown from a billno link to the import-verify branch of
     * confirmCallBack.
     */
    private static final String CALLBACKID_IMPORTVERIFY = "importVerify";
    /**
     * Its getBillListId() names the list control that is refreshed after operations and after the
     * import-verify confirm; one instance exists per plugin object.
     */
    private ControlContext context = new ControlContext();
    /**
     * Operation keys compared in beforeDoOperation and afterDoOperation; genvoucher may be
     * redirected, and the other two trigger refresh or flag clearing.
     */
    private static final String OP_GENVOUCHER = "genvoucher";
    private static final String OP_IMPORTVERIFY = "importverify";
    private static final String OP_DELVOUCHER = "deletevoucher";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list's data provider so that each page is post-processed after the default
        // load and before it is shown.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The default provider loads the page first; start and limit pass through
                // unchanged.
                DynamicObjectCollection collection = super.getData(start,limit);
                List<String> ids = new ArrayList<>();
                collection.forEach(v -> ids.add(String.valueOf(v.getPkValue()))
                );
                // An empty page skips both the workflow and tracker queries. The property check
                // looks only at the first row's type, so a column is filled only when the list's
                // entity type carries that property.
                if (ids.size() > 0) {
                    if (isContainsProperty(collection.get(0), "nextauditor")){
                        setNextAuditor(collection, ids);
                    }
                    if (isContainsProperty(collection.get(0), "isgenvoucher")) {
                        setIsgenvoucher(collection);
                    }
                }
                return collection;
            }
        });
    }

    /**
     * Runs before a toolbar item acts; cancelling evt stops the click. The selection comes from
     * the billlistap control, so size counts the selected primary keys, e.g. three ticked rows
     * give size 3.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        IFormView view = this.getView();
        int size = primaryKeyValues.length;
        //不支持批量的操作的校验
        if ("uplook".equals(itemKey) || "downlook".equals(itemKey) || "viewimage".equals(itemKey) || "viewflowchart".equals(itemKey)) {
            // These views work on exactly one bill: zero or several selected bills cancel the
            // click after a tip.
            boolean isInvalid = isSelectRowsInvalid(view, size, false);
            if (isInvalid) {
                evt.setCancel(true);
                return;
            }
        }
        //校验选中单据是否允许冲销
        else if ("writeoff".equals(itemKey)) {
            // Write-off accepts several bills but not none.
            boolean isInvalid = isSelectRowsInvalid(view, size, true);
            if (isInvalid) {
                evt.setCancel(true);
                return;
            }
            // Filters out bills that may not be reversed. For a multi-selection with failures, the
            // first pass shows a confirm and returns isContinue false, so the click is cancelled
            // here and replayed later from confirmCallBack.
            MulSelectWriteOff mulSelectWriteOff = isAllowReversal(primaryKeyValues);
            //校验是否还有下一步
            Object[] allowReversal = mulSelectWriteOff.pkIds;
            // An empty allowed set cancels even when isContinue is true, e.g. one selected bill
            // that fails shows its tip and stops here.
            if (!mulSelectWriteOff.isContinue || allowReversal.length == 0) {
                evt.setCancel(true);
                return;
            }
            //更新billlist选中项
            for (Object primaryKeyValue : primaryKeyValues) {
                if (!ArrayUtils.contains(allowReversal, primaryKeyValue)) {
                    ((BillList) this.getControl("billlistap")).removeSelectRow(primaryKeyValue.toString());
                }
            }
            // Redraws the list so the narrowed selection is visible before the operation runs.
            this.getView().updateView("billlistap");
        }
        //过滤已生成凭证的反审核
        else if ("tblunaudit".equals(itemKey)) {
            // One selected bill with an ai_daptracker row, matched by sourcebillid, blocks the
            // un-audit of the whole selection.
            QFilter filter = new QFilter("sourcebillid", "in", primaryKeyValues);
            boolean isExist = QueryServiceHelper.exists("ai_daptracker", new QFilter[]{filter});
            if (isExist) {
                this.getView().showTipNotification(ResManager.loadKDString("存在已生成凭证的单据，不能反审核。", "ManaulTallyListPlugin_1", "fi-fr-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }//校验现金流项目是否是末级节点
        else if ("tblsubmit".equals(itemKey)) {
            // Submit is cancelled if any entry row of any selected bill points to a non-leaf cash
            // flow item.
            verifyCashFlowItemIsLeaf(evt, primaryKeyValues);
        }
    }

    /**
     * Corrects isgenvoucher for flagged rows whose tracker row is gone, e.g. rows 1, 2 and 3
     * flagged with tracker rows only for 1 and 3 make row 2 show 0 and be saved as 0.
     */
    private void setIsgenvoucher(DynamicObjectCollection collection) {
        // Only flagged rows are checked, and the tracker lookup is one query for the whole page.
        Set<Long> ids = collection.stream().filter(p -> p.getBoolean("isgenvoucher")).map(p -> ((Long) p.getPkValue())).collect(Collectors.toSet());
        Set<Long> voucherExists = isVoucherExist(ids);
        List<Object> pkIds = new ArrayList<>();
        collection.forEach(v ->  {
            Long pkId = (Long) v.getPkValue();
            boolean isGenVoucher = v.getBoolean("isgenvoucher");
            if (isGenVoucher && !voucherExists.contains(pkId)) {
                pkIds.add(pkId);
                // Setting the row changes only what the list shows; the stored bills are updated
                // by isGenVoucher below.
                v.set("isgenvoucher","0");
            }
        });
        // The save is skipped when every flagged row still has its tracker row.
        if (!pkIds.isEmpty()){
            isGenVoucher(pkIds, "0");
        }
    }

    /**
     * Fills nextauditor on every row, keyed by the text form of the primary key; bills without
     * workflow status get an empty string instead of null.
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> ids) {
        Map<String, String> nextAuditor = this.getNextAuditor(ids);
        collection.forEach(v ->
            {
                String id = String.valueOf(v.getPkValue());
                v.set("nextauditor", nextAuditor.get(id) == null ? "" : nextAuditor.get(id));
            }
        );
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fileldName = args.getHyperLinkClickEvent().getFieldName();
        ListSelectedRowCollection list = ((BillList) this.getControl("billlistap")).getSelectedRows();
        ListSelectedRow selectedRow = ((BillList) this.getControl("billlistap")).getCurrentSelectedRowInfo();
        Object[] primaryKeyValues = list.getPrimaryKeyValues();
        // The default link action is cancelled, and the flowchart of the first selected bill is
        // opened using this list page's id.
        if ("nextauditor".equals(fileldName)) {
            args.setCancel(true);
            if (primaryKeyValues.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条任务。", "ManaulTallyListPlugin_2", "fi-fr-formplugin", new Object[0]));
                return;
            }
            Object billid = list.get(0).getPrimaryKeyValue();
            ListShowParameter listshow = (ListShowParameter) this.getView().getFormShowParameter();
            String pageId = listshow.getPageId();
            WorkflowServiceHelper.viewFlowchart(pageId, billid);

        } else if ("vouchernumber".equals(fileldName)) {
            args.setCancel(true);
            if (primaryKeyValues.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条任务。", "ManaulTallyListPlugin_2", "fi-fr-formplugin", new Object[0]));
                return;
            }
            Object billid = list.get(0).getPrimaryKeyValue();
            String vouncherid = TallyBillUtil.getVouncheridByBillid(billid);
            TallyBillUtil.showTabForm("gl_voucher", ResManager.loadKDString("凭证", "ManaulTallyListPlugin_3", "fi-fr-formplugin", new Object[0]), vouncherid, this.getView());
        } else if ("billno".equals(fileldName)) {
            Object billId = selectedRow.getPrimaryKeyValue();
            QFilter qFilter1 = new QFilter("id", QCP.equals, billId);
            QFilter qFilter2 = new QFilter("importtag", QCP.equals, "1");
            QFilter qFilter3 = new QFilter("verifytag", QCP.equals, "N");
            boolean exist = QueryServiceHelper.exists("fr_manualtallybill", new QFilter[]{qFilter1, qFilter2, qFilter3});
            if (exist) {
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(CALLBACKID_IMPORTVERIFY, this);
                String confirmTip = ResManager.loadKDString("选中单据由导入数据生成，需先进行导入数据校验。", "ManaulTallyListPlugin_6", "fi-fr-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        IFormView view = this.getView();
        BillList list = this.getControl(context.getBillListId());
        // The bill to verify is read from the current row when the confirm closes, not when it was
        // opened.
        ListSelectedRow selectedRow = ((BillList) this.getControl("billlistap")).getCurrentSelectedRowInfo();
        if (CALLBACKID_IMPORTVERIFY.equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                Object billId = selectedRow.getPrimaryKeyValue();
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "fr_manualtallybill");
                // Verification runs on the fully loaded bill; a non-empty failList stops before
                // the save, so nothing is written.
                Map<String, Object> resultMap = ImportVerifyUtil.importDataVerify(new DynamicObject[]{bill});
                List<Long> failList = (List<Long>) resultMap.get("failList");
                if (failList != null && !failList.isEmpty()) {
                    view.showErrorNotification(ResManager.loadKDString("导入校验异常，请联系管理员查看日志。", "ManaulTallyListPlugin_7", "fi-fr-formplugin", new Object[0]));
                    return;
                }
                String opMsg = (String) resultMap.get("opMsg");
                // The verified bill object is saved, then any opMsg is shown before the success
                // note and the list refresh.
                SaveServiceHelper.save(new DynamicObject[]{bill});
                if (StringUtils.isNotBlank(opMsg)) {
                    view.showMessage(opMsg);
                }
                view.showSuccessNotification(ResManager.loadKDString("导入校验完成。", "ManaulTallyListPlugin_8", "fi-fr-formplugin", new Object[0]));
                FormOperateUtil.refreshListAndKeepFocus(list);
            }
        } else if (CALLBACKID_MUL_WRITEOFF.equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Cancel) {
                return;
            }
            //再次调用同一个方法
            this.getPageCache().put(CALLBACKID_MUL_WRITEOFF, "1");
            Toolbar toolbarap = this.getControl("toolbarap");
            // The plugin is added as listener before the replay so its beforeItemClick handles the
            // simulated click, where isAllowReversal finds and removes the marker.
            toolbarap.addItemClickListener(this);
            toolbarap.itemClick("writeoff", "writeoff");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        while (true) {
            while (iterator.hasNext()) {
                FilterColumn column = iterator.next();
                CommonFilterColumn commFilter = (CommonFilterColumn) column;
                String columnName = column.getFieldName();
                // For users without rights on all orgs, the company filter's choices are narrowed
                // to permitted orgs found in the queried org structure view; users with all-org
                // rights keep the default items. Either way the default value is cleared.
                if ("tallycompany.name".equals(columnName)) {
                    Long userId = Long.valueOf(RequestContext.get().getUserId());
                    // Permitted orgs are read for the current user on fr_manualtallybill under app
                    // ssc with the given permission item id.
                    HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "ssc", "fr_manualtallybill", "47150e89000000ac");
                    //判断当前用户组织是否拥有所有组织的权限
                    boolean isAllPerssion = allPermOrgs.hasAllOrgPerm();
                    if (!isAllPerssion) {
                        List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
                        List<Long> leafOrgs = getLeafOrgs(hasPermOrgs);
                        List<ComboItem> leafOrgCombos = getLeafOrgCombos(leafOrgs);
                        commFilter.setComboItems(leafOrgCombos);
                    }
                    column.setDefaultValue("");
                }
                //创建时间的默认过滤值
                else if (StringUtils.equals(columnName, "createtime")) {
                    // createtime gets a preset default filter value.
                    column.setDefaultValue("63");
                }
            }
            return;
        }
    }

    /**
     * 判断是通过DAP配置还是代码生成凭证
     *
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operation = (AbstractOperate) args.getSource();
        String operateKey = operation.getOperateKey();
        if (OP_GENVOUCHER.equals(operateKey)){
            boolean usedap = false;
            // usedap is read at root-org level; anything that is not a Boolean, null included,
            // counts as false.
            Object usedapObject = BaseDataHelper.getFrParam("usedap",OrgUnitServiceHelper.getRootOrgId());
            if (usedapObject instanceof Boolean){
                usedap = (Boolean)usedapObject;
            }
            // With usedap the genvoucher operation is cancelled and generatevoucher is invoked
            // instead; otherwise genvoucher goes on unchanged.
            if (usedap){
                args.setCancel(true);
                log.info("generate voucher by dap");
                this.getView().invokeOperation("generatevoucher");
            }else {
                log.info("generate voucher by code");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        BillList list = this.getControl(context.getBillListId());
        // The selection is read after the operation has run.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        int selectSize = selectedRows.size();
        if (OP_GENVOUCHER.equals(e.getOperateKey())) {
            FormOperateUtil.refreshListAndKeepFocus(list);
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            int successSize = successPkIds.size();
            // One selected and succeeded opens that bill's voucher; several selected and all
            // succeeded open a filtered voucher list; partial success, e.g. 3 selected and 2
            // succeeded, opens nothing.
            if (selectSize == 1 && selectSize == successSize){
                QFilter filter = new QFilter("sourcebillid", QCP.equals, selectedRows.get(0).getPrimaryKeyValue());
                DynamicObject dapTracker = QueryServiceHelper.queryOne("ai_daptracker", "voucherid", new QFilter[]{filter});
                if (dapTracker != null) {
                    showVoucherPage(dapTracker.getLong("voucherid"));
                }
            }else if (selectSize > 1 && selectSize == successSize){
                QFilter filter = new QFilter("sourcebillid", QCP.in, successPkIds);
                DynamicObjectCollection dapTrackers = QueryServiceHelper.query("ai_daptracker", "voucherid", new QFilter[]{filter});
                // Every tracker row found adds its voucher id, so the list can show more vouchers
                // than bills.
                List<Object> voucherIds = dapTrackers.stream().map(v -> v.getLong("voucherid")).collect(Collectors.toList());
                showVoucherListPage(voucherIds);
            }
            list.refresh();
        } else if (OP_IMPORTVERIFY.equals(e.getOperateKey())) {
            FormOperateUtil.refreshListAndKeepFocus(list);
        } else if (OP_DELVOUCHER.equals(e.getOperateKey())){
            // After deleting vouchers, only the bills in the success list get isgenvoucher 0 in
            // storage.
            if (e.getOperationResult().isSuccess() && selectedRows.size() > 0){
                List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                isGenVoucher(successPkIds,"0");
                list.refresh();
            }
        }
    }

    /**
     * @param orgIds 组织ID
     */
    private static List<Long> getLeafOrgs(List<Long> orgIds) {
        // Reads org ids from bos_org_structure rows of the default view with view.treetype 10 that
        // reference one of the given orgs.
        QFilter treeTypeFilter = new QFilter("view.treetype", QCP.equals, "10");
        QFilter defaultViewFilter = new QFilter("view.isdefault", QCP.equals, Boolean.TRUE);
        QFilter idFilter = new QFilter("org", QCP.in, orgIds);
        QFilter[] filters = {treeTypeFilter, defaultViewFilter, idFilter};
        log.info("开始查询叶子组织");
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id", filters);
        log.info("结束查询叶子组织");
        List<Long> leafOrgs = new ArrayList<>();
        Iterator<DynamicObject> orgIterator = orgs.iterator();
        while (orgIterator.hasNext()) {
            DynamicObject s = orgIterator.next();
            leafOrgs.add(Long.valueOf(s.getLong("org.id")));
        }
        //按ID大小升序排列
        leafOrgs.sort((v1, v2) -> v1.compareTo(v2));
        log.info("跟踪返回的叶子组织是什么:" + leafOrgs);
        return leafOrgs;
    }

    /**
     * Uses the same filter as getLeafOrgs but also reads names. The combos follow query order, not
     * the sorted order of getLeafOrgs. The LinkedHashMap keeps one entry per org id, with the last
     * name read. Each entry becomes a combo item whose value is the id as text.
     */
    private List<ComboItem> getLeafOrgCombos(List<Long> allPermissionOrgs) {
        QFilter treeTypeFilter = new QFilter("view.treetype", QCP.equals, "10");
        QFilter defaultViewFilter = new QFilter("view.isdefault", QCP.equals, Boolean.TRUE);
        QFilter idFilter = new QFilter("org", QCP.in, allPermissionOrgs);
        QFilter[] filters = {treeTypeFilter, defaultViewFilter, idFilter};

        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id,org.name", filters);
        List<ComboItem> leafOrgs = new ArrayList<>(10);

        Map<String, String> orgIdAndNameMap = new LinkedHashMap<>();
        Iterator<DynamicObject> orgIterator = orgs.iterator();
        while (orgIterator.hasNext()) {
            DynamicObject s = orgIterator.next();
            orgIdAndNameMap.put(Long.valueOf(s.getLong("org.id")).toString(), s.getString("org.name"));
        }
        Iterator<Map.Entry<String, String>> entryIterator = orgIdAndNameMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, String> m = entryIterator.next();
            ComboItem c = new ComboItem();
            c.setValue(m.getKey());
            c.setCaption(new LocaleString(m.getValue()));
            leafOrgs.add(c);
        }

        return leafOrgs;
    }

    /**
     * Builds one text per bill from workflow status. Each node gives its name, plus " /
     * participant" when the participant is not blank, and the nodes of one bill are joined with
     * ";". E.g. node A with participant X and node B without one give "A / X;B".
     */
    public Map<String,String> getNextAuditor(List<String> pkIds) {
        Map<String, String> nodeMap = new HashMap<>(10);
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
        Iterator<Map.Entry<String, List<BizProcessStatus>>> pkIdIterator = allPro.entrySet().iterator();
        while (pkIdIterator.hasNext()) {
            String pkid = pkIdIterator.next().getKey();
            List<BizProcessStatus> node = allPro.get(pkid);
            node.forEach(e -> {
                String nodeStr = e.getCurrentNodeName();
                String auditor = e.getParticipantName();
                if (auditor != null && !"".equals(auditor.trim())) {
                    nodeStr = nodeStr + " / " + auditor;
                }
                String nodeString = nodeMap.get(pkid);
                // The first node of a bill starts the text, and later nodes are appended after a
                // semicolon.
                if (kd.bos.util.StringUtils.isNotEmpty(nodeString)) {
                    nodeString = nodeString + ";" + nodeStr;
                } else {
                    nodeString = nodeStr;
                }
                nodeMap.put(pkid, nodeString);
            });

        }
        return nodeMap;
    }

    //记录选中行数据
    private static class MulSelectWriteOff {
        //记录选中行数据
        Object[] pkIds;
        //标记后续操作
        boolean isContinue;

        public MulSelectWriteOff(Object[] pkIds, boolean isContinue) {
            this.pkIds = pkIds;
            this.isContinue = isContinue;
        }

    }

    //是否允许冲销的处理
    private static final String CALLBACKID_MUL_WRITEOFF = "CALLBACKID_MUL_WRITEOFF";

    /**
     * Starts from a copy of the selection and removes each bill that fails a check, collecting one
     * message per failure. A bill needs writeoff "1", then PASS_STATUS and a generated voucher.
     * isContinue starts true only on the replayed pass, when the page cache holds the marker.
     */
    private MulSelectWriteOff isAllowReversal(@NotNull Object[] primaryKeyValues) {
        Object[] allowReversal = ArrayUtils.clone(primaryKeyValues);
        boolean isContinue = this.getPageCache().get(CALLBACKID_MUL_WRITEOFF) != null;
        boolean isMulSelect = primaryKeyValues.length > 1;
        // Nothing is selected, so there is nothing to check and no next step.
        if (primaryKeyValues.length == 0) {
            return new MulSelectWriteOff(allowReversal, false);
        }
        // Bills that the load does not return are neither checked nor removed.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fr_manualtallybill", "billstatus,writeoff,billno",
                new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
        List<String> msgList = new ArrayList<>(dynamicObjects.length);
        for (int i = 0; i < dynamicObjects.length; i++) {
            String billstatus = dynamicObjects[i].getString("billstatus");
            String writeoff = dynamicObjects[i].getString("writeoff");
            String number = dynamicObjects[i].getString("billno");
            Object billId = dynamicObjects[i].getPkValue();
            if (!"1".equals(writeoff)) {
                allowReversal = ArrayUtils.removeElement(allowReversal, billId);
                msgList.add(String.format(ResManager.loadKDString("%s：只有未冲销单才可以冲销。", "ManaulTallyListPlugin_9", "fi-fr-formplugin", new Object[0]), number));
            } else if (!PASS_STATUS.equals(billstatus) || !AccountBookUtil.isGenerateVoucher(billId)) {
                allowReversal = ArrayUtils.removeElement(allowReversal, billId);
                msgList.add(String.format(ResManager.loadKDString("%s:只有审核通过且已生成凭证的单才可以冲销。", "ManaulTallyListPlugin_0", "fi-fr-formplugin", new Object[0]), number));
            }
        }
        // No failures lets the caller proceed. A single failing bill shows its tip with isContinue
        // true, but its allowed array is empty, so the caller cancels. For a multi first pass, the
        // confirm shows the counts, e.g. 5 selected and 2 failing give 3 and 2, with the messages
        // joined by CRLF, and isContinue stays false.
        if (!msgList.isEmpty()) {
            if (isMulSelect) {
                //第一次流程
                if (!isContinue) {
                    this.getView().showConfirm(String.format(ResManager.loadKDString("冲销成功%1$s条，失败%2$s条。", "ManaulTallyListPlugin_10", "fi-fr-formplugin", new Object[0]), allowReversal.length, msgList.size()),
                            org.apache.commons.lang3.StringUtils.join(msgList, "\r\n"),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACKID_MUL_WRITEOFF, this));
                }
                //第二次流程
                else {
                    // The replayed pass clears the marker so the next write-off click starts again
                    // with the confirm.
                    this.getPageCache().remove(CALLBACKID_MUL_WRITEOFF);
                }
            } else {
                this.getView().showTipNotification(msgList.get(0));
                isContinue = true;
            }
        } else {
            isContinue = true;
        }
        return new MulSelectWriteOff(allowReversal, isContinue);
    }

    /**
     * 校验现金流项目是否是末级节点
     *
     * @param primaryKeyValues 选中的单据
     */
    private void verifyCashFlowItemIsLeaf(BeforeItemClickEvent evt, Object[] primaryKeyValues) {
        // Loads billno and the cash flow item's isleaf for each selected bill, then walks its
        // tallyentryentity rows.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fr_manualtallybill", "billno,maincfitem.isleaf",
                new QFilter[]{new QFilter("id", QCP.in, primaryKeyValues)});
        for (int j = 0; j < dynamicObjects.length; j++) {
            StringBuffer line = new StringBuffer();
            String billNo = (String) dynamicObjects[j].get("billno");
            DynamicObjectCollection sourceTallyEntries = dynamicObjects[j].getDynamicObjectCollection("tallyentryentity");
            for (int i = 0; i < sourceTallyEntries.size(); i++) {
                DynamicObject tallyRow = sourceTallyEntries.get(i);
                DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
                if (maincfitem != null) {
                    boolean isleaf = maincfitem.getBoolean("isleaf");
                    if (!isleaf) {
                        // Row numbers are 1-based, e.g. non-leaf items in entries 0 and 2 give
                        // "1,3," and after trimming "1,3".
                        line.append(i + 1).append(",");
                    }
                }
            }
            // Each bill with offending rows shows its own error and cancels the click; rows
            // without a cash flow item are skipped.
            if (!StringUtils.isEmpty(line)) {
                String lines = line.toString();
                lines = lines.substring(0, lines.length() - 1);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s：第%2$s行主表项目必须是末级节点，才可提交。", "ManaulTallyListPlugin_11", "fi-fr-formplugin", new Object[0]), billNo, lines));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 判断当前选择数据是否处理合法
     */
    private boolean isSelectRowsInvalid(IFormView view, Integer size, boolean canMultipleSelect) {
        // Returns true after a tip when nothing is selected, or when several are selected and
        // canMultipleSelect is false.
        if (size == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ManaulTallyListPlugin_4", "fi-fr-formplugin", new Object[0]));
            return true;
        }
        if (size > 1 && !canMultipleSelect) {
            view.showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "ManaulTallyListPlugin_5", "fi-fr-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 显示凭证单据页面
     */
    private void showVoucherPage(Long voucherId){
        // Opens one gl_voucher bill by id in a new main tab.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_voucher");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(voucherId);
        this.getView().showForm(parameter);
    }

    /**
     * 显示凭证过滤列表
     */
    private void showVoucherListPage(List<Object> voucherIds){
        // Opens the gl_voucher list in a new main tab, filtered to the given ids and with an extra
        // custom list plugin.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("gl_voucher");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("id",QCP.in,voucherIds));
        parameter.getListFilterParameter().setQFilters(qFilters);
        parameter.addCustPlugin("kd.bos.ext.fr.plugin.GLVoucherCustomListPlugin");
        this.getView().showForm(parameter);
    }

    /**
     * Loads the bills by id, sets isgenvoucher to value on each and saves them in one call; a null
     * or empty list does nothing.
     */
    private void isGenVoucher(List<Object> pkIds, String value) {
        if (CollectionUtils.isEmpty(pkIds)){
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("fr_manualtallybill", "isgenvoucher", new QFilter("id",QCP.in,pkIds).toArray());
        for (DynamicObject bill : bills){
            bill.set("isgenvoucher", value);
        }
        SaveServiceHelper.save(bills);
    }

    private boolean isVoucherExist(Long pkId){
        // Single-bill check on ai_daptracker by sourcebillid, without the billtype condition used
        // by the set version.
        QFilter filter = new QFilter("sourcebillid", QCP.equals, pkId);
        boolean isExist = QueryServiceHelper.exists("ai_daptracker", new QFilter[]{filter});
        if (isExist){
            return true;
        }
        return false;
    }

    /**
     * Returns the subset of pkIds that have an ai_daptracker row with billtype fr_manualtallybill;
     * the DataSet is closed by try-with-resources.
     */
    private Set<Long> isVoucherExist(Collection<Long> pkIds){
        QFilter qFilterBillType = new QFilter("billtype", QCP.equals, "fr_manualtallybill");
        QFilter filter = new QFilter("sourcebillid", QCP.in, pkIds);
        Set<Long> containPkids = new HashSet<>(16);
        try(DataSet dataSet =  QueryServiceHelper.queryDataSet("queryVoucher","ai_daptracker", "sourcebillid", new QFilter[]{qFilterBillType, filter}, null)){
            for (Row row: dataSet) {
                containPkids.add(row.getLong("sourcebillid"));
            }
        }
        return containPkids;
    }

    private boolean isContainsProperty(DynamicObject object, String property) {
        // Checks the entity type's property map, so it reports whether the column exists, not
        // whether the row holds a value.
        if (object.getDataEntityType().getProperties().containsKey(property)) {
            return true;
        }
        return false;
    }
}
