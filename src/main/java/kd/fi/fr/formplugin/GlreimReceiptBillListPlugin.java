/*
 * Customizes the receipt bill list in four ways: it narrows the default query by request bill
 * type, fills a computed next-auditor column from workflow status, strips old dept filter columns,
 * and guards toolbar actions. Each toolbar click first loads the selected bills. It then checks
 * the selection size, blocks unaudit when vouchers or received or claimed amounts exist, opens
 * downstream receipt processing bills, or starts a confirm-then-job flow. That sync flow runs in
 * order: beforeItemClick, confirmCallBack, dispatchRecBillNoInitTask, the scheduler's progress
 * form, then closedCallBack and taskCallBack, which show the success and failure counts. The only
 * shared state is the list control "billlistap", read at click time and again when the job is
 * built.
 */
package kd.fi.fr.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fr.business.helper.GLRecBillHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 收款单列表插件
 *
 */
public class GlreimReceiptBillListPlugin extends AbstractListPlugin {

    /**
     * Logger used only by filterContainerInit to record that dept filter columns were removed.
     */
    private static final Log log = LogFactory.getLog(GlreimReceiptBillListPlugin.class);
    /**
     * 下查收款处理
     */
    public static final String TBL_TRACKDOWNRB = "tbltrackdownrb";
    /**
     * 收款处理单据号同步
     */
    public static final String TBL_REC_BILL_NO_INIT = "tblrecbillnoinit";
    /**
     * 收款处理同步任务实现类名
     */
    private static final String REC_BILL_NO_INIT_TASK_CLASS = "kd.fi.fr.business.task.GlreimReceiptBillNoInitTask";

    /**
     * Class name given to the job progress form through setClickClassName; it is separate from the
     * task class that the job itself runs.
     */
    private static final String REC_BILL_NO_INIT_TASK_CLICK_CLASS = "kd.fi.fr.business.task.GlreimReceiptBillNoInitTaskClick";
    /**
     * 收款处理同步服务关闭回调actionId
     */
    private static final String REC_BILL_NO_INIT_TASK_CLOSE_BACK_ACTIONID = "recBillNoInitTaskCloseBack";
    /**
     * 收款处理列表插件
     */
    public static final String CAS_REC_BILL_CUSTOM_LIST_PLUGIN = "kd.bos.ext.fr.plugin.CASRecBillCustomListPlugin";
    /**
     * 收款处理单据号分隔符（逗号）
     */
    private static final char SPLIT_COMMA = ',';
    /**
     * 收款处理同步取消回调actionId
     */
    private static final String REC_BILL_NO_INIT_TASK_CANCEL_ACTIONID = "recBillNoInitCancel";

    /** 薪酬代发收款单-单据标识 */
    private static final String GLREIMRECBILLPC_FORMID = "fr_salarysubstitute_bill";
    /**
     * 应用标识 dhc
     */
    private static final String DHC_APPID = "dhc";

    /**
     * 过滤条件
     *
     * @param e setFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        // The base filter is applied first, so the custom filter below is added on top of it.
        super.setFilter(e);
        IListView listView = (IListView) this.getView();
        ListShowParameter parameter = (ListShowParameter) listView.getFormShowParameter();
        // A list opened as a BOTP track carries bos_call_source_type "botp_track". The null check
        // comes before toString, so a list opened without that parameter counts as not tracked.
        boolean botpTrack = listView.getFormShowParameter().getCustomParam("bos_call_source_type") != null && StringUtils.equals("botp_track", listView.getFormShowParameter().getCustomParam("bos_call_source_type").toString());
        // Lookup lists and tracked lists keep their rows without the bill type filter; only a list
        // opened the ordinary way gets it.
        if (!parameter.isLookUp() && !botpTrack) {
            // 默认过滤普通收款单
            String billFormId = listView.getBillFormId();
            QFilter qFilter =
                    new QFilter("requestbilltype", "=", RequestBillTypeEnum.NORMALRECEIPTBILL.getValue());
            // For the fr_salarysubstitute_bill form the equality filter is replaced, not combined:
            // rows of salary or fund substitute type are shown, and normal receipts are excluded.
            if (GLREIMRECBILLPC_FORMID.equals(billFormId)) {
                qFilter = new QFilter("requestbilltype", "in",
                        new String[]{RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue(),
                                RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue()});
            }

            e.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The anonymous provider wraps the standard one: super.getData fetches each page, then
        // nextauditor values are written into those same rows before the list receives them.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection collection = super.getData(start, limit);
                List<String> ids = new ArrayList<>();
                collection.forEach(row -> ids.add(String.valueOf(row.getPkValue())));
                // An empty page skips the workflow query. The property check looks only at the
                // first row's type, and lists whose rows lack a nextauditor property are left
                // untouched.
                if (!ids.isEmpty() && collection.get(0).getDataEntityType().getProperties().containsKey("nextauditor")) {
                    setNextAuditor(collection, ids);
                }
                return collection;
            }
        });

        String appId = this.getView().getFormShowParameter().getAppId();//服务应用ID dhc
        // Under the dhc app the audit, unaudit and voucher buttons are hidden; this check runs
        // once when the provider is set, not once per page.
        if (DHC_APPID.equals(appId)){
            this.getView().setVisible(false,"tblaudit","tblunaudit","creatvoucher","previewvoucher","deletevoucher");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent clickEvent = args.getHyperLinkClickEvent();
        String fileldName = clickEvent.getFieldName();
        // Only the nextauditor column is intercepted. Cancelling stops the default hyperlink
        // action, and the row's primary key is passed with this list's page id so the workflow
        // chart opens for that bill.
        if("nextauditor".equals(fileldName)){
            args.setCancel(true);
            BillListHyperLinkClickEvent billListClickEvent = (BillListHyperLinkClickEvent)clickEvent;
            ListSelectedRow currentRow = billListClickEvent.getCurrentRow();
            Object billId = currentRow.getPrimaryKeyValue();
            ListShowParameter listShow = (ListShowParameter) getView().getFormShowParameter();
            String pageId = listShow.getPageId();
            WorkflowServiceHelper.viewFlowchart(pageId, billId);
        }
    }

    /**
     * 过滤条件初始化
     *
     * @param args FilterContainerInitArgs
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();

        // Field names are split on dots and only the first part is compared, so "dept" and
        // "dept.name" are removed while "userdept" stays. Each of the three lists is cleaned on
        // its own.
        boolean removeCommonDept = commonFilterColumns.removeIf(column -> column.getFieldName() != null && "dept".equals(column.getFieldName().split("\\.")[0]));
        boolean removeFastFilterDept = fastFilterColumns.removeIf(column -> column.getFieldName() != null && "dept".equals(column.getFieldName().split("\\.")[0]));
        boolean removeSchemeDept = schemeFilterColumns.removeIf(column -> column.getFieldName() != null && "dept".equals(column.getFieldName().split("\\.")[0]));
        // One log line is written if any of the three lists lost a column.
        if (removeCommonDept || removeFastFilterDept || removeSchemeDept) {
            String removeDeptLog = ResManager.loadKDString("列表元数据去除废弃部门字段（dept）过滤条件，请使用新的部门字段（userdept）作为过滤条件",
                    "GlreimReceiptBillListPlugin_9", "fi-fr-formplugin");
            log.info(removeDeptLog);
        }

        commonFilterColumns.forEach(column -> {
            String columnName = column.getFieldName();
            // The accounting org name filter starts empty, and createtime gets the preset value
            // "63" as its default; other common columns keep their configured defaults.
            if ("accountingorg.name".equals(columnName)) {
                column.setDefaultValue("");
            } else if (StringUtils.equals(columnName, "createtime")) {
                column.setDefaultValue("63");
            }
        });
    }

    /**
     * 列表项点击事件
     *
     * @param evt beforeItemClickEvent
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The selection is read and the bills loaded as fr_glreim_recbill before the item key is
        // checked, so every toolbar click pays for this load. The unaudit and track-down branches
        // then read fields from these loaded bills.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        DynamicObject[] bills = BusinessDataServiceHelper.load(primaryKeyValues,
                BusinessDataServiceHelper.newDynamicObject("fr_glreim_recbill").getDynamicObjectType());
        IFormView view = this.getView();
        int size = primaryKeyValues.length;
        // 上查、下查、查看影像、查看流程只支持单选
        if ("trackup".equals(itemKey) || "trackdown".equals(itemKey) || "viewimage".equals(itemKey)
                || "viewflow".equals(itemKey)) {
            // Passing false allows exactly one row; zero or several rows show a tip and cancel the
            // click.
            boolean isInvalid = isSelectRowsInvalid(view, size, false);
            if (isInvalid) {
                evt.setCancel(true);
            }
        } else if ("tblunaudit".equals(itemKey)) {// 反审核单据提示
            // The selected ids are searched as sourcebillid in ai_daptracker, and any hit shows a
            // tip and cancels. The amount loop below still runs afterwards, so a second tip can
            // follow.
            QFilter filter = new QFilter("sourcebillid", "in", primaryKeyValues);
            boolean isExist = QueryServiceHelper.exists("ai_daptracker", new QFilter[]{filter});
            if (isExist) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("存在已生成凭证的单据，不能反审核。",
                                "GlreimReceiptBillListPlugin_10", "fi-fr-formplugin"));
                evt.setCancel(true);
            }

            for (DynamicObject bill : bills) {
                BigDecimal casRecAmount = bill.getBigDecimal("casrecamount");// 已收款金额
                BigDecimal claimAmount = bill.getBigDecimal("claimamount");// 已认领金额
                BigDecimal sum = casRecAmount.add(claimAmount);
                // Any bill whose received plus claimed amount is above zero blocks unaudit. For
                // example, 0 received and 50 claimed gives 50, which cancels the click and ends
                // the loop at that bill.
                if (sum.compareTo(BigDecimal.ZERO) > 0) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("存在已被认领/收款的单据，无法反审核。", "GlreimReceiptBillListPlugin_0",
                                    "fi-fr-formplugin"));
                    return;
                }
            }
        } else if (TBL_TRACKDOWNRB.equals(itemKey)) {//下查收款处理列表
            // Track-down also needs exactly one row, because showRecBillPage reads only bills[0].
            boolean isInvalid = isSelectRowsInvalid(view, size, false);
            if (isInvalid) {
                evt.setCancel(true);
                return;
            }
            showRecBillPage(evt, bills);
        } else if (TBL_REC_BILL_NO_INIT.equals(itemKey)) {//收款处理单据号同步
            // The click is cancelled up front, so the toolbar's own operation never runs. Several
            // rows are allowed here, and the sync starts only in confirmCallBack when the user
            // answers Yes to the prompt tagged with REC_BILL_NO_INIT_TASK_CANCEL_ACTIONID.
            evt.setCancel(true);
            boolean isInvalid = isSelectRowsInvalid(view, size, true);
            if (isInvalid) {
                return;
            }
            ConfirmCallBackListener confirmCallBackListener =
                    new ConfirmCallBackListener(REC_BILL_NO_INIT_TASK_CANCEL_ACTIONID, this);
            getView().showConfirm(
                    ResManager.loadKDString("请确认是否同步收款处理单据号？", "GlreimReceiptBillListPlugin_8",
                            "fi-fr-formplugin"), MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }

    /**
     * 设置下一审批人
     */
    private void setNextAuditor(DynamicObjectCollection collection,List<String> ids){
        // Called from the list provider with the page's primary keys as strings. Rows with no
        // workflow entry get an empty string, so the column never holds null.
        Map<String, String> nextAuditor = this.getNextAuditor(ids);
        collection.forEach(row -> {
            String id = String.valueOf(row.getPkValue());
            row.set("nextauditor", nextAuditor.get(id) == null ? "" : nextAuditor.get(id));
        });
    }

    /**
     * 获取下一审批人
     */
    public Map<String, String> getNextAuditor(List<String> pkIds) {
        //设置下一审批人
        Map<String, String> nodeMap = new HashMap<>(10);
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        // Workflow status for all ids is fetched in one call. One id may have several current
        // nodes, and their texts are joined with semicolons in the order returned.
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
        Iterator<Map.Entry<String, List<BizProcessStatus>>> iterator = allPro.entrySet().iterator();
        while (iterator.hasNext()) {
            String pkid = iterator.next().getKey();
            List<BizProcessStatus> node = allPro.get(pkid);
            node.forEach(status -> {
                String nodeStr = status.getCurrentNodeName();
                String auditor = status.getParticipantName();
                // A participant name that is null or only whitespace is left out. Example:
                // statuses ("Review", "X") and ("Approve", " ") for one bill give "Review /
                // X;Approve".
                if (auditor != null && !"".equals(auditor.trim())) {
                    nodeStr = nodeStr + " / " + auditor;
                }

                String nodeString = nodeMap.get(pkid);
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

    /**
     * 判断选中行是否可用
     *
     * @param size 选中行数
     * @param canMultipleSelect 是否可以多选
     * @return true 不可用，false 可用
     */
    private boolean isSelectRowsInvalid(IFormView view, Integer size, boolean canMultipleSelect) {
        // Example: size 0 always fails; size 2 fails when canMultipleSelect is false and passes
        // when it is true; size 1 passes either way. The tip is shown here, but cancelling the
        // event is left to the caller.
        if (size == 0) {
            view.showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "GlreimReceiptBillListPlugin_11", "fi-fr-formplugin"));
            return true;
        }
        if (size > 1 && !canMultipleSelect) {
            view.showTipNotification(
                    ResManager.loadKDString("不支持批量操作，请重新选择数据。", "GlreimReceiptBillListPlugin_12", "fi-fr-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 显示收款单界面
     *
     * @param evt   trackevent
     * @param bills 所选单据
     */
    private void showRecBillPage(BeforeItemClickEvent evt, DynamicObject[] bills) {
        // Only the first selected bill is read, and the caller has already checked that exactly
        // one row is selected. The recbillno field can hold several downstream numbers in one
        // string.
        String recBillNOs = bills[0].getString("recbillno");
        // The permission check for the current user on fr_glreim_recbill runs before the number is
        // examined, so a user without it sees the error even when no downstream bill exists.
        boolean checkPerm = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                "fr", "fr_glreim_recbill", "2T15P15SLIWS");
        if (!checkPerm) {
            getView().showErrorNotification(
                    ResManager.loadKDString("无“下查收款处理”的权限，请联系管理员。", "GlreimReceiptBillListPlugin_13", "fi-fr-formplugin"));
            evt.setCancel(true);
            return;
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(recBillNOs)) {
            getView().showTipNotification(
                    ResManager.loadKDString("暂无下游收款处理单。", "GlreimReceiptBillListPlugin_1", "fi-fr-formplugin"));
            evt.setCancel(true);
            return;
        }
        // The stored string is turned into a list of numbers. Exactly one number opens that bill
        // directly, more than one opens a filtered list, and an empty list does nothing and leaves
        // the click uncancelled.
        List<String> recBillNOList = GLRecBillHelper.splitStringByComma(recBillNOs);
        int recBillNOSize = recBillNOList.size();
        if (recBillNOSize == 1) {
            // Even a single number is queried first, so a stale or mistyped number gives a tip
            // instead of opening a missing bill; only the id of the first match is used.
            DynamicObject[] recBillArray = GLRecBillHelper.queryRecBillByNOs(recBillNOList);
            if (ArrayUtils.isEmpty(recBillArray)) {
                getView().showTipNotification(ResManager.loadKDString("下游收款处理不存在或单据号有误，请手动更新下游收款处理单据号，如仍有误，请联系管理员。",
                        "GlreimReceiptBillListPlugin_2", "fi-fr-formplugin"));
                evt.setCancel(true);
                return;
            }
            Long pkId = recBillArray[0].getLong("id");
            showRecBill(pkId);
        } else if (recBillNOSize > 1) {
            showRecList(recBillNOList);
        }
    }

    /**
     * 打开收款单据界面
     */
    private void showRecBill(Long pkId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        initRecBillShowParameter(billShowParameter, pkId);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 创建打开收款单据界面参数
     */
    private void initRecBillShowParameter(BillShowParameter billShowParameter, Long pkId) {
        // The downstream bill opens read-only in a new main tab, keyed by the id from
        // queryRecBillByNOs.
        billShowParameter.setFormId("cas_recbill");
        billShowParameter.setPkId(pkId);
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    }

    /**
     * 打开收款单据列表
     *
     * @param recBillNOList 收款处理单据号集合
     */
    private void showRecList(List<String> recBillNOList) {
        ListShowParameter listShowParameter = new ListShowParameter();
        initRecListShowParameter(listShowParameter, recBillNOList);
        getView().showForm(listShowParameter);
    }

    /**
     * 创建收款单列表参数
     *
     * @param listShowParameter 列表参数
     * @param recBillNOList     收款处理单据号集合
     */
    private void initRecListShowParameter(ListShowParameter listShowParameter, List<String> recBillNOList) {
        // The generic bos_list form shows cas_recbill rows, filtered by a QFilter the helper
        // builds from the numbers, and the CAS custom list plugin is attached to that list.
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("cas_recbill");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(GLRecBillHelper.assembleRecBillQFilter(recBillNOList));
        listShowParameter.setListFilterParameter(filterParameter);
        listShowParameter.addCustPlugin(CAS_REC_BILL_CUSTOM_LIST_PLUGIN);
    }

    /**
     * 收款处理单据号同步
     */
    private void dispatchRecBillNoInitTask() {
        // Reached only from confirmCallBack after a Yes. The job is built first, then wrapped in
        // the progress form that JobForm.dispatch shows over this view.
        JobInfo jobInfo = buildRecBillInitJobInfo();
        JobFormInfo jobFormInfo = buildRecBillInitJobFormInfo(jobInfo);
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * 构建作业信息
     *
     * @return JobInfo
     */
    private JobInfo buildRecBillInitJobInfo() {
        JobInfo jobInfo = new JobInfo();
        // The job runs as a realtime job under this list's service app, with the current user and
        // language, and a random UUID gives each dispatch its own job id.
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("收款处理单据号同步", "GlreimReceiptBillListPlugin_5", "fi-fr-formplugin"));
        jobInfo.setRunByUserId(ContextUtil.getUserId());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(
                REC_BILL_NO_INIT_TASK_CLASS);
        jobInfo.setRunByLang(Lang.get());
        // The selected ids are read again from the list at build time, not taken from the original
        // click, and are passed to the task as the selectedIds parameter.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        Map<String, Object> params = new HashMap<>();
        params.put("selectedIds", primaryKeyValues);
        jobInfo.setParams(params);
        return jobInfo;
    }

    /**
     * 构建作业信息
     *
     * @param jobInfo jobInfo
     * @return JobFormInfo
     */
    private JobFormInfo buildRecBillInitJobFormInfo(JobInfo jobInfo) {
        // closedCallBack matches this action id to route the progress form's result to
        // taskCallBack. The user may also send the job to the background or stop it.
        CloseCallBack closeCallBack = new CloseCallBack(this, REC_BILL_NO_INIT_TASK_CLOSE_BACK_ACTIONID);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(
                ResManager.loadKDString("收款处理单据号同步进度", "GlreimReceiptBillListPlugin_6", "fi-fr-formplugin"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName(
                REC_BILL_NO_INIT_TASK_CLICK_CLASS);
        return jobFormInfo;
    }

    /**
     * 从进度条回调结果获取作业信息
     *
     * @param returnData 回调结果
     */
    private void taskCallBack(Object returnData) {
        // Anything other than a Map holding a non-blank taskinfo JSON string is ignored, and
        // nothing is shown unless the task has ended and returned data.
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            Object taskInfoObj = result.get("taskinfo");
            if (taskInfoObj != null) {
                String taskInfoStr = (String) taskInfoObj;
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {// 任务结束
                        String data = taskInfo.getData();
                        if (StringUtils.isNotEmpty(data)) {
                            // The task data is JSON with successCount and failureCount, and
                            // getIntValue gives 0 for a missing key. So data {"successCount":3}
                            // reports 3 successes and 0 failures.
                            JSONObject dataObj = SerializationUtils.fromJsonString(data, JSONObject.class);
                            int successCount = dataObj.getIntValue("successCount");
                            int failureCount = dataObj.getIntValue("failureCount");
                            String message =
                                    String.format(ResManager.loadKDString("收款处理单据号同步完成，%1$s条成功，%2$s条失败。",
                                            "GlreimReceiptBillListPlugin_7", "fi-fr-formplugin"), successCount,
                                            failureCount);
                            getView().showMessage(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * 收款处理单据号同步界面关闭回调
     *
     * @param closedCallBackEvent 返回参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Close callbacks with any other action id are left to the base class alone.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), REC_BILL_NO_INIT_TASK_CLOSE_BACK_ACTIONID)) {
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 收款处理单据号同步确认回调
     *
     * @param messageBoxClosedEvent 返回参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the sync prompt's callback id is handled, and only a Yes answer dispatches the job;
        // No closes the prompt with no further action.
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), REC_BILL_NO_INIT_TASK_CANCEL_ACTIONID)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                dispatchRecBillNoInitTask();
            }
        }
    }

}
