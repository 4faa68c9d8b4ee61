/*
 * Drives a list of pay bills: it adds formatted settled and unsettled totals and the next auditor
 * to each page of rows, and it checks toolbar clicks and operations before they run. Unaudit is a
 * two-pass flow: beforeUnaudit cancels the first call and opens a modal reason form, and
 * closedCallBack then invokes unaudit again with opKey set to true so the checks are skipped. The
 * new and modify operations write the page cache keys requestbilltype and showrequestbilltype.
 * beforeShowBill reads them to set a custom parameter or switch the bill form, then clears both.
 * After operations, a successful stop-pay opens the stop-pay bill, and reversal provision is
 * handed to a helper. setFilter limits rows by request bill type unless the list is a lookup or
 * was opened by botp_track.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;
import kd.fi.fr.utils.GLReimPayBillUtils;
import kd.fi.fr.utils.ViewFlowchartUtil;

/**
 * The handlers read the list through the control keyed billlistap, and pass values to the bill
 * form through the page cache, custom parameters and operation option variables.
 */
public class GLReimPayBillListPlugin extends AbstractListPlugin {
    /**
     * 反审核原因
     */
    private static final String UNAUDITMSG = "fr_unauditmsg";
    private static final String PAYBILL_FROMID = "fr_glreim_paybill";
    /**
     * 拆分
     */
    private static final String UNAUDITMSG_SPLIT = "|";
    /**
     * 报账单 止付单据
     */
    private static final String STOPREIM = "fr_glreim_stop_pay";

    /**
     * Compared with the app id of the form show parameter; a match hides the voucher and audit
     * buttons in beforeCreateListDataProvider.
     */
    private static final String DHC_APPID = "dhc";

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider is replaced on every list build, so each page fetch (start, limit) adds the
        // computed columns to just the rows of that page.
        args.setListDataProvider(new ListDataProvider() {
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dynObjs = super.getData(start, limit);
                // These two properties are added to the row type before any set call, because
                // setUnsettleAmt writes display strings (currency sign plus amount) into them
                // rather than numbers.
                dynObjs.getDynamicObjectType().addProperty(new DynamicSimpleProperty("totalunsettleamt", String.class, null));
                dynObjs.getDynamicObjectType().addProperty(new DynamicSimpleProperty("totalsettleamt", String.class, null));
                List<String> ids = new ArrayList<>();
                // The ids are kept as strings because the next-auditor and amount maps are keyed
                // by String.valueOf of the primary key.
                dynObjs.forEach(v -> ids.add(String.valueOf(v.getPkValue())));
                // An empty page skips both the bill load and the workflow lookup.
                if (ids.size() > 0) {
                    setUnsettleAmt(dynObjs, ids);
                    // 集合包含审批人字段时才设置下一审批人
                    if (dynObjs.get(0).getDataEntityType().getProperties().containsKey("nextauditor")) {
                        // Only the first row's type is checked, since every row in the collection
                        // shares one type.
                        setNextAuditor(dynObjs, ids);
                    }
                }
                return dynObjs;
            }
        });
        // DHC应用下隐藏生成凭证和审核相关按钮
        String appId = getView().getFormShowParameter().getAppId();
        // setVisible(false, ...) hides each listed key; here it is keyed on the app the list was
        // opened from.
        if (DHC_APPID.equals(appId)) {
            getView().setVisible(false, "creatvoucher", "creatvoucher", "tblunaudit", "tblcheck");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String algoKey = getClass() + ".beforeItemClick()";
        String itemKey = evt.getItemKey();
        // The selection comes from the list control, so the count reflects what is ticked when the
        // button is clicked.
        ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
        Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
        // Image review and flowchart act on one bill, so more than one primary key value shows a
        // tip and cancels the click.
        if (("imagereview".equals(itemKey) || "viewflowchart".equals(itemKey)) && primaryKeys.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "GLReimPayBillListPlugin_6", "fi-fr-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // Stop-pay follows the same one-key rule; afterStopReim later relies on it by reading only
        // the first selected row.
        if ("stopreim".equals(itemKey) && primaryKeys.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("\"止付\"不支持批量操作。", "GLReimPayBillListPlugin_10", "fi-fr-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Operate keys not listed fall through to default and run with no plugin check.
        switch (operateKey) {
            case "unaudit":
                beforeUnaudit(args);
                break;
            case "pushreceiptbill": // 收款工作台推送收款单
                beforePushReceipt(args);
                break;
            case "newsalary":
            case "newinsurance":
            // All three new keys share newBillSetType, which caches the bill type that
            // beforeShowBill passes to the new bill.
            case "new":
                // 新增时设置单据类型
                newBillSetType(operateKey);
                break;
            case "reversalprovision":
                beforeReversalProvision(args);
                break;
            case "modify":
                beforeModify(args);
                break;
            case "pushrec":// 下推收款单，校验仅选择单条单据
                beforePushRec(args);
                break;
            default:
                break;
        }
    }

    private void beforePushRec(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        // The common helper decides whether exactly one bill is selected; when it says no, the tip
        // is shown and the push is cancelled.
        boolean singleSelect = GLReimPayBillCommonHelper.singleSelect(args, view, this.getSelectedRows());
        if (!singleSelect) {
            view.showTipNotification(ResManager.loadKDString("仅允许选择单条数据操作。", "GLReimPayBillListPlugin_13", "fi-fr-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    private void beforeModify(BeforeDoOperationEventArgs args) {
        // Modify uses the focused row, not the ticked rows, so the type cached here belongs to the
        // bill under the cursor.
        BillList billlistap = getControl("billlistap");
        Object focusRowPkId = billlistap.getFocusRowPkId();
        String entityId = billlistap.getEntityId();
        QFilter filter = new QFilter("id", "=", focusRowPkId);
        // Only requestbilltype is queried; beforeShowBill maps it to a salary or tax form id.
        DynamicObject dyn =  QueryServiceHelper.queryOne(entityId, "requestbilltype", new QFilter[]{filter});
        // The queried type is cached so beforeShowBill can switch the form for the focused row. A
        // row that is not found caches nothing.
        if (dyn != null && StringUtils.isNotEmpty("requestbilltype")) {
            getPageCache().put("showrequestbilltype", dyn.getString("requestbilltype"));
        }

    }

    private void beforeReversalProvision(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        // Reversal provision is limited to one bill in the same way as pushing receipts.
        boolean singleSelect = GLReimPayBillCommonHelper.singleSelect(args, view, this.getSelectedRows());
        if (!singleSelect) {
            view.showTipNotification(ResManager.loadKDString("仅允许选择单条数据操作。", "GLReimPayBillListPlugin_13", "fi-fr-formplugin", new Object[0]));
            args.setCancel(true);
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        //获取应用id
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String appId = formShowParameter.getAppId();
        // The operation receives the caller's app id as option variable currbizappid.
        formOperate.getOption().setVariableValue("currbizappid", appId);
    }

    // 收款工作台推送收款单前，分别校验单收款人与多收款人的单据
    private void beforePushReceipt(BeforeDoOperationEventArgs args) {

        IFormView view = this.getView();
        // 获取选中行id
        FormOperate source = (FormOperate) args.getSource();
        // The operation's own selected data is used, which may differ from the list control's
        // ticks when the operation is invoked from code.
        ListSelectedRowCollection selectedRows = source.getListSelectedData();
        Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
        // With nothing selected the method returns without cancelling, so the push continues.
        if(selectedRows.isEmpty()){
            return;
        }
        QFilter idFilter = new QFilter("id", "in", primaryKeys);
        // Because paymentplan.id is selected, the result can hold a row per payment-plan entry;
        // the HashSets keep each bill id once while gathering every plan id of multi-payee bills.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper
                .query(((ListView)view).getEntityTypeId(), "id, ismultipayee, paymentplan.id", idFilter.toArray());
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return;
        }
        //单收款人的单据ID
        Set<Long> singlePayeeBillIds = new HashSet<>();
        //多收款人的单据ID
        Set<Long> mulPayeeBillIds = new HashSet<>();
        //多收款人的分录ID
        Set<Long> mulPayeeBillPlanIds = new HashSet<>();
        for (DynamicObject dyn : dynamicObjects) {
            boolean ismultipayee = dyn.getBoolean("ismultipayee");
            // Plan ids are gathered for multi-payee bills only; single-payee bills are validated
            // by bill id alone.
            if (ismultipayee) {
                mulPayeeBillIds.add(dyn.getLong("id"));
                mulPayeeBillPlanIds.add(dyn.getLong("paymentplan.id"));
            } else {
                singlePayeeBillIds.add(dyn.getLong("id"));
            }
        }
        List<String> singlePayeeErrorMsgs = new ArrayList<>(10);
        List<String> singlePayeeErrorBillnos = new ArrayList<>(10);
        // Each validator may return null or omit errormsgs (a List) and errorbillnos (a Set);
        // missing parts leave the empty lists created above.
        Map<String, Object> singlePayeeMap = GLReimPayBillUtils.validateSinglePayee(singlePayeeBillIds);
        if (singlePayeeMap != null) {
            if (singlePayeeMap.get("errormsgs") != null) {
                singlePayeeErrorMsgs = (List) singlePayeeMap.get("errormsgs");
            }
            if (singlePayeeMap.get("errorbillnos") != null) {
                singlePayeeErrorBillnos.addAll((Set) singlePayeeMap.get("errorbillnos"));
            }
        }

        List<String> mulPayeeErrorMsgs = new ArrayList<>(10);
        List<String> mulPayeeErrorBillnos = new ArrayList<>(10);
        Map<String, Object> mulPayeeMap = GLReimPayBillUtils.validateMulPayee(mulPayeeBillIds, mulPayeeBillPlanIds);
        if (mulPayeeMap != null) {
            if (mulPayeeMap.get("errormsgs") != null) {
                mulPayeeErrorMsgs = (List) mulPayeeMap.get("errormsgs");
            }
            if (mulPayeeMap.get("errorbillnos") != null) {
                mulPayeeErrorBillnos.addAll((Set) mulPayeeMap.get("errorbillnos"));
            }
        }
        // 如果收付款错误信息存在，本次做失败处理，不下推收单
        if (!singlePayeeErrorMsgs.isEmpty() || !mulPayeeErrorMsgs.isEmpty()) {
            OperationResult errorResult = new OperationResult();
            List<OperateErrorInfo> errorInfos = new ArrayList<>(singlePayeeErrorBillnos.size() + mulPayeeErrorBillnos.size());
            for (String error : singlePayeeErrorMsgs) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(error);
                errorInfos.add(errorInfo);
            }
            for (String error : mulPayeeErrorMsgs) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(error);
                errorInfos.add(errorInfo);
            }
            errorResult.setAllErrorInfo(errorInfos);
            // The bill count is the number of distinct bills checked, not the number of errors.
            errorResult.setBillCount(singlePayeeBillIds.size() + mulPayeeBillIds.size());
            view.showOperationResult(errorResult);
            args.setCancel(true);
        }
    }

    private void beforeUnaudit(BeforeDoOperationEventArgs args) {
        String algoKey = getClass() + ".beforeDoOperation()";
        FormOperate source = (FormOperate) args.getSource();
        // 获取选中行id
        ListSelectedRowCollection selectedRows = source.getListSelectedData();
        Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
        if(selectedRows.isEmpty()){
            return;
        }
        // The default is "false" when the variable is absent, so a user click always takes the
        // full check path.
        String opKey = source.getOption().getVariableValue("opKey", "false");
        // 已经写入开关,不影响后续流程的执行
        if("true".equals(opKey)) {
            return;
        }
        // 多选时不可反审核
        if (isMultiSelect(selectedRows)) {
            // isMultiSelect treats several rows of one bill as a single selection, so entry-level
            // rows do not trip this check.
            getView().showTipNotification(ResManager.loadKDString("单据不支持批量反审核。", "GLReimPayBillListPlugin_1", "fi-fr-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 存在单据生成的凭证不触发反审核
        QFilter filter = new QFilter("sourcebillid", "in", primaryKeys);
        // Any ai_daptracker record whose source bill id is a selected key means a voucher exists,
        // and the unaudit is blocked.
        boolean isExist = QueryServiceHelper.exists("ai_daptracker", new QFilter[]{filter});
        if (isExist) {
            getView().showTipNotification(ResManager.loadKDString("该单据已生成凭证，不允许反审核。如确定要反审核，请先删除关联的凭证。", "GLReimPayBillListPlugin_0", "fi-fr-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 被总账收款申请单核销引用时不允许反审核
        String sql = "select fbillno from t_fr_glrrecbill where fid in (select fid from t_fr_glrreccaventry where fsourcebillno = (?))";
        // Only the first row's bill number is used; the multi-select check above guarantees every
        // selected row has the same key.
        ListSelectedRow bill = selectedRows.get(0);
        Object[] paramArr = new Object[]{bill.getBillNo()};
        // The data set is closed by try-with-resources on every path, including the early tip.
        try (DataSet ds = DB.queryDataSet(algoKey + "_0", DBRoute.of("fi"), sql, paramArr)) {
            // No referencing receipt application was found, so the plain unaudit is cancelled and
            // the reason form takes over.
            if (ds.isEmpty()) {
                if ("false".equals(opKey)) {
                    // 只有为false时才需要取消操作  不影响后续操作
                    args.setCancel(true);
                    // 弹出窗口录入反审核原因
                    FormShowParameter showParameter = new FormShowParameter();
                    // 设置弹出页面Id
                    showParameter.setFormId(UNAUDITMSG);
                    // 弹出页面打开形式
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // 回调插件
                    showParameter.setCloseCallBack(new CloseCallBack(this, UNAUDITMSG));
                    // 弹出页面 后续流程在回调
                    getView().showForm(showParameter);
                }
            } else {
                List<String> list = new ArrayList<>();
                // Every referencing bill number is collected; Arrays.toString renders two of them
                // as "[A001, A002]" inside the message.
                for (Row row : ds) {
                    String fbillno = row.getString("fbillno");
                    // 收款申请单单据编号
                    list.add(fbillno);
                }
                String message = String.format(ResManager.loadKDString("当前单据已被总账收款申请单”%1$s”核销引用，不允许反审核，请先取消核销引用。",
                        "GLReimPayBillListPlugin_5", "fi-fr-formplugin", new Object[0]), Arrays.toString(list.toArray()));
                getView().showTipNotification(message);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The action id matches the CloseCallBack created in beforeUnaudit, so other closed forms
        // are ignored here.
        if (UNAUDITMSG.equals(actionId)) {
            // 回调 拼接反审核原因 再调反审核
            @SuppressWarnings("unchecked")
            Map<String, String> returnData = (Map<String, String>) evt.getReturnData();
            // 点击x按钮
            if(returnData == null) {
                // A null return means the form was closed without confirming, and the unaudit is
                // simply not repeated.
                return;
            }
            String msg = returnData.get("msg");
            // The reason is expanded to reason|user|time before it is stored.
            msg = getMsg(msg);
            // 将反审核原因放入操作参数
            OperateOption operateOption = OperateOption.create();
            // The variable name joins the bill number and "msg"; for bill BX001 the key is
            // "BX001msg".
            operateOption.setVariableValue(getSelectedRows().get(0).getBillNo() + "msg", msg);
            operateOption.setVariableValue("opKey", "true");
            // 第一次调的操作被取消 重新调用
            getView().invokeOperation("unaudit", operateOption);
        }
    }


    /**
     * This builds reason|user|time. For example, "wrong amount" from user zs gives "wrong
     * amount|zs|2000-01-01 15:15". The separator must match UNAUDITMSG_SPLIT wherever the text is
     * split.
     */
    public String getMsg(String msg) {
        // The user name comes from the current request context, so it names whoever confirmed the
        // reason form.
        String userName = RequestContext.get().getUserName();
        // 格式化时间
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String format = dateFormat.format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append(msg).append(UNAUDITMSG_SPLIT).append(userName).
                append(UNAUDITMSG_SPLIT).append(format);
        return sb.toString();
    }

    /**
     * Returns true as soon as two adjacent rows carry different primary keys; zero or one row
     * returns false. Comparing neighbours is enough, since any two different keys create a
     * differing adjacent pair. For keys [1, 1, 2], i=0 matches, and i=1 finds 1 ≠ 2 and returns
     * true.
     */
    public static boolean isMultiSelect(ListSelectedRowCollection rows) {
        if (rows.size() > 1) {
            for (int i = 0; i < rows.size() - 1; ++i) {
                ListSelectedRow curr = rows.get(i);
                ListSelectedRow next = rows.get(i + 1);
                if (!curr.getPrimaryKeyValue().equals(next.getPrimaryKeyValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * 操作后处理止付与冲销暂估
     *
     * @param e
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // 操作的名称
        String opKey = e.getOperateKey();
        // The result is passed on unchecked; afterStopReim handles a null result itself.
        OperationResult opResult = e.getOperationResult();
        IFormView view = this.getView();
        switch (opKey) {
            case "stopreim":
                // Stop-pay opens its own bill page only after the operation reports success.
                afterStopReim(opResult);
                break;
            case "reversalprovision":
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // Primary keys are gathered in a set, so the helper gets the number of distinct
                // bills even when several rows belong to one bill.
                Set<Object> selectIds = new HashSet<>(selectedRows.size());
                for (ListSelectedRow row : selectedRows) {
                    selectIds.add(row.getPrimaryKeyValue());
                }
                // 冲销暂估
                GLReimPaybillHelper.afterReversalProvision(e, this.getView(), selectIds.size());
                break;
            default:
                break;
        }
    }

    private void afterStopReim(OperationResult opResult) {
        // A failed or missing result opens nothing.
        if (opResult != null && opResult.isSuccess()) {
            BillShowParameter formShowParameter = new BillShowParameter();
            // The stop-pay bill opens in a new main tab, with custom parameter stopreim set to
            // "true".
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("stopreim", "true");
            formShowParameter.setFormId(STOPREIM);
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Only the first selected row is used; beforeItemClick already rejects stopreim with
            // more than one key.
            Object selectId = selectedRows.get(0).getPrimaryKeyValue();
            QFilter filter = new QFilter("id", "=", selectId);
            BillList billList = this.getControl("billlistap");
            DynamicObject dynamicObject =
                    QueryServiceHelper.queryOne(billList.getEntityId(), "requestbilltype", new QFilter[]{filter});
            if (dynamicObject != null) {
                String requestBillType = dynamicObject.getString("requestbilltype");
                // Salary and insurance bills share one caption, tax bills get another, and any
                // other type keeps the form's default caption.
                if (StringUtils.equals(requestBillType, RequestBillTypeEnum.SALARYREQUEST.getValue())
                        || StringUtils.equals(requestBillType, RequestBillTypeEnum.INSURANCEREQUEST.getValue())) {
                    String layoutName = ResManager.loadKDString("薪酬发放报账单止付", "GLReimPayBillListPlugin_15", "fi-fr-formplugin", new Object[0]);
                    formShowParameter.setCaption(layoutName);
                }

                if (StringUtils.equals(requestBillType, RequestBillTypeEnum.TAXPAY.getValue())) {
                    String layoutName = ResManager.loadKDString("税金缴纳报账单止付", "GLReimPayBillListPlugin_16", "fi-fr-formplugin", new Object[0]);
                    formShowParameter.setCaption(layoutName);
                }
            }
            // The stop-pay form is given the selected pay bill's own id as its primary key.
            formShowParameter.setPkId(selectId);
            // 打开新页面,回调返回原页面
            formShowParameter.setCloseCallBack(new CloseCallBack(this, STOPREIM));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 行的超链接被点击
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 被单击的字段名称
        String fileldName = args.getHyperLinkClickEvent().getFieldName();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        int rowIdx = args.getRowIndex();
        // Clicks on the next-auditor column open the workflow flowchart instead of the default
        // link action; other columns keep the default.
        if ("nextauditor".equals(fileldName)) {
            // 取消该事件
            args.setCancel(true);
            // The id comes from the selected row whose row key equals the clicked row index, and
            // is null when no such row is selected.
            Object billid = getSelectRowId(selectedRows, rowIdx);
            ListShowParameter listshow = (ListShowParameter) this.getView().getFormShowParameter();
            String pageId = listshow.getPageId();
            // 查看流程图
            WorkflowServiceHelper.viewFlowchart(pageId, billid);
        }
    }

    /**
     * 页面过滤条件应用时触发
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        IFormView view = this.getView();
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        // Lookup lists get no type filter, so pickers list every request bill type.
        if (!parameter.isLookUp()) {
            Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
            boolean botpTrack =
                    customParams.get("bos_call_source_type") != null && StringUtils.equals("botp_track", (String) customParams.get("bos_call_source_type"));
            if (!botpTrack) {
                if (customParams.get("requestbilltype") != null) {
                    String requestbilltypestr = (String) customParams.get("requestbilltype");
                    try {
                        // The custom parameter is a JSON array string, such as ["a","b"], which
                        // becomes an in filter; if parsing fails the exception is swallowed and no
                        // type filter is added.
                        List<String> requestbilltypes = (List<String>) SerializationUtils.fromJsonString(requestbilltypestr, ArrayList.class);
                        e.getQFilters().add(new QFilter("requestbilltype", "in", requestbilltypes));
                    } catch (Exception ignored) {
                    }
                } else {
                    // Without a requestbilltype parameter the list shows REIMPAYBILL bills only.
                    e.getQFilters().add(new QFilter("requestbilltype", "=", RequestBillTypeEnum.REIMPAYBILL.getValue()));
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn column = iterator.next();
            // The cast assumes every common filter column is a CommonFilterColumn.
            CommonFilterColumn commFilter = (CommonFilterColumn) column;
            String columnName = column.getFieldName();
            if ("accountingorg.name".equals(columnName)) {
                // The accounting org filter starts with an empty default.
                column.setDefaultValue("");
            } else if (StringUtils.equals(columnName, "createtime")) {
                // The create time column gets the preset default value "63".
                column.setDefaultValue("63");
            }
        }
    }

    private void setNextAuditor(DynamicObjectCollection collection, List<String> ids) {
        // The map is keyed by string bill id; a bill missing from it shows an empty cell.
        Map<String, String> nextAuditor = ViewFlowchartUtil.getNextAuditor(ids);
        collection.forEach(v -> {
            String id = String.valueOf(v.getPkValue());
            v.set("nextauditor", nextAuditor.get(id) == null ? "" : nextAuditor.get(id));
        });
    }

    private void setUnsettleAmt(DynamicObjectCollection collection, List<String> ids) {
        List<Long> idsList = ids.stream().map(x -> Long.valueOf(x)).collect(Collectors.toList());
        Map<String, String> unsettleAmt = new HashMap<>(32);
        Map<String, String> settleAmt = new HashMap<>(32);
        QFilter qFilter = new QFilter("id", "in", idsList);
        // Whole bills are loaded with their payment-plan entries, because the totals need every
        // entry and the currency's precision and sign.
        DynamicObject[] recDyos = BusinessDataServiceHelper.load("fr_glreim_paybill",
                "id, currencyfield, paymentplan.unsettleamt, paymentplan.settledamt",
                new QFilter[]{qFilter});
        for (DynamicObject recDyo : recDyos) {
            String id = recDyo.getString("id");
            BigDecimal unsettleamtSum = BigDecimal.ZERO;
            BigDecimal settleamtSum = BigDecimal.ZERO;

            DynamicObjectCollection collects = recDyo.getDynamicObjectCollection("paymentplan");

            // A bill with no plan entries keeps both sums at zero and is still formatted below.
            if (collects.size() > 0) {
                for (DynamicObject collect : collects) {
                    unsettleamtSum = unsettleamtSum.add(collect.getBigDecimal("unsettleamt"));
                    settleamtSum = settleamtSum.add(collect.getBigDecimal("settledamt"));
                }
            }

            DynamicObject currencyfield = (DynamicObject) recDyo.get("currencyfield");
            // A bill with no currency gets no entry in either map, so both cells become empty
            // strings.
            if (currencyfield != null) {
                // 取币别的精度
                int oriPrec = currencyfield.getInt("amtprecision");
                // Rounding is half up, so at precision 2 a total of 1234.565 becomes
                // 1234.57.
                unsettleamtSum = unsettleamtSum.setScale(oriPrec, BigDecimal.ROUND_HALF_UP);
                settleamtSum = settleamtSum.setScale(oriPrec, BigDecimal.ROUND_HALF_UP);

                // Values below one skip the grouping pattern because "###,###.00" would drop the
                // leading zero, printing .50 for 0.50; this path prints sign plus "0.50". Negative
                // totals also take this path, so -1234.50 appears without grouping.
                if (unsettleamtSum.compareTo(BigDecimal.ONE) < 0) {
                    String sign = currencyfield.getString("sign");
                    String unsettleamtSumStr = sign.concat(unsettleamtSum.toString());

                    unsettleAmt.put(id, unsettleamtSumStr);
                } else {
                    // At precision 2 the pattern is "###,###.00", so 1234567.8 prints as
                    // 1,234,567.80; at precision 0 it is "###,###" with no decimal point.
                    StringBuilder amtPatten = new StringBuilder(oriPrec > 0 ? "###,###." : "###,###");
                    for (int i = 0; i < oriPrec; i++) {
                        amtPatten.append("0");
                    }
                    DecimalFormat amtFormat = new DecimalFormat(amtPatten.toString());
                    String sign = currencyfield.getString("sign");
                    String unsettleamtSumStr = sign.concat(amtFormat.format(unsettleamtSum));

                    unsettleAmt.put(id, unsettleamtSumStr);
                }

                // The settled total follows the same two-branch rule as the unsettled total.
                if (settleamtSum.compareTo(BigDecimal.ONE) < 0) {
                    String sign = currencyfield.getString("sign");
                    String settleamtSumStr = sign.concat(settleamtSum.toString());

                    settleAmt.put(id, settleamtSumStr);
                } else {
                    StringBuilder amtPatten = new StringBuilder(oriPrec > 0 ? "###,###." : "###,###");
                    for (int i = 0; i < oriPrec; i++) {
                        amtPatten.append("0");
                    }
                    DecimalFormat amtFormat = new DecimalFormat(amtPatten.toString());
                    String sign = currencyfield.getString("sign");
                    String settleamtSumStr = sign.concat(amtFormat.format(settleamtSum));

                    settleAmt.put(id, settleamtSumStr);
                }

            }
        }

        // Every row on the page gets both cells, with an empty string when the bill had no
        // currency or was not loaded.
        collection.forEach(v -> {
            String id = String.valueOf(v.getPkValue());
            v.set("totalunsettleamt", unsettleAmt.get(id) == null ? "" : unsettleAmt.get(id));
            v.set("totalsettleamt", settleAmt.get(id) == null ? "" : settleAmt.get(id));
        });
    }

    /**
     * 根据被选中的行号到已选择对象集合中获取对应的id
     *
     * @param selectedRows
     * @param rowIndex
     * @return
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
        int size = selectedRows.size();
        // The clicked row index is compared with each selected row's row key, so a clicked row
        // that is not ticked yields null.
        for (int i = 0; i < size; ++i) {
            int rowKey = selectedRows.get(i).getRowKey();
            if (rowIndex == rowKey) {
                return Long.parseLong(selectedRows.get(i).getPrimaryKeyValue() + "");
            }
        }
        return null;
    }

    /**
     * 列表打开单据前事件，在这个事件设置界面数据信息
     *
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        IPageCache pageCache = getPageCache();
        // 新增时传递单据类型，修改时按单据类型切换表单
        if (StringUtils.isNotEmpty(pageCache.get("requestbilltype"))) {
            // A new bill receives the cached type as a custom parameter. A plain new with no type
            // caches an empty string and so falls through to the branch below.
            e.getParameter().setCustomParam("requestbilltype", pageCache.get("requestbilltype"));
        } else if (StringUtils.isNotEmpty(pageCache.get("showrequestbilltype"))) {
            String formId = e.getParameter().getFormId();
            String showrequestbilltype = pageCache.get("showrequestbilltype");
            // An unknown or empty value gives null, and the form id stays as the list chose it.
            RequestBillTypeEnum typeByVal = RequestBillTypeEnum.getTypeByVal(showrequestbilltype);
            if (typeByVal != null) {
                switch (typeByVal) {
                    case SALARYREQUEST:
                    case INSURANCEREQUEST:
                        // Salary and insurance bills open in the salary form, tax bills in the tax
                        // form, and any other type keeps the default form.
                        formId = "fr_salarypay_requestbill";
                        break;
                    case TAXPAY:
                        formId = "fr_taxpay_requestbill";
                        break;
                    default:
                        break;
                }
            }
            e.getParameter().setFormId(formId);
        }
        // Both keys are removed after every bill is shown, so a type cached for one new or modify
        // does not change the next row that is opened.
        pageCache.remove("requestbilltype");
        pageCache.remove("showrequestbilltype");
    }

    /**
     * 新增时设置单据类型
     **/
    private void newBillSetType(String operateKey) {
        IFormView view = this.getView();
        IPageCache pageCache = getPageCache();
        // The type stays empty when the operate key is plain new and the list has no usable
        // requestbilltype parameter.
        String type = "";
        switch (operateKey) {
            case "newsalary":
                type = RequestBillTypeEnum.SALARYREQUEST.getValue();
                break;
            case "newinsurance":
                type = RequestBillTypeEnum.INSURANCEREQUEST.getValue();
                break;
            default:
                // For plain new, the first entry of the list's requestbilltype JSON array becomes
                // the type; for ["a","b"] that is "a". A parse failure leaves the type empty.
                Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
                if (customParams.get("requestbilltype") != null) {
                    String requestbilltypestr = (String) customParams.get("requestbilltype");
                    try {
                        List<String> requestbilltypes = (List<String>) SerializationUtils.fromJsonString(requestbilltypestr, ArrayList.class);
                        if (!CollectionUtils.isEmpty(requestbilltypes)) {
                            type = requestbilltypes.get(0);
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
        }
        // The type is always written, even when empty, which overwrites any earlier value before
        // beforeShowBill reads it.
        pageCache.put("requestbilltype", type);
    }
}
