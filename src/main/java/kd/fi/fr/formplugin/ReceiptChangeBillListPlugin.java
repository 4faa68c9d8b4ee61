/*
 * Lists receipt change bills (fr_receipt_changebill) and creates new ones from general-ledger pay
 * bills (fr_glreim_paybill). A replaced list data provider fills the nextauditor column for each
 * fetched page with one lookup per page. Hyperlink clicks either open the source pay bill
 * read-only or show the workflow flowchart. The selectsource_single and selectsource_mul
 * operations open a modal picker whose close callback uses the same id as the operation.
 * closedCallBack then pushes the returned rows into an unsaved target bill and opens it in a new
 * tab, with the conversion results stored in this list's page cache.
 */
package kd.fi.fr.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.ConvertResultMutex;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.fr.utils.ViewFlowchartUtil;

/**
 * description: 总账付款申请单下推创建出来的收款单变更单
 *
 **/

public class ReceiptChangeBillListPlugin extends AbstractListPlugin {

    /**
     * Field names removed from the scheme filter panel in filterContainerInit.
     */
    private final static String[] NEED_DEL_SCHEME_FIELD = {"billno", "creator.number", "createtime", "modifier.number",
            "modifier.name", "modifytime", "auditor.number", "auditor.name", "auditdate"};
    /**
     * Names both the list column filled by setNextAuditor and the hyperlink field that opens the
     * flowchart.
     */
    private final static String NEXT_AUDITOR = "nextauditor";
    /**
     * App id under which the list hides the selectsource and tblcheck items.
     */
    private static final String DHC_APPID = "dhc";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Each page the list fetches passes through this provider, so next auditors are filled
        // after the normal query and before the rows are shown.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dynObjs = super.getData(start, limit);
                // Returns the page unchanged when it is empty or the entity type has no
                // nextauditor property, so set is only called where the property exists.
                if (dynObjs.isEmpty() || !dynObjs.get(0).getDataEntityType().getProperties().containsKey(NEXT_AUDITOR)) {
                    return dynObjs;
                }
                List<String> ids = new ArrayList<>(dynObjs.size());
                // Keys are turned into strings because the map from
                // ViewFlowchartUtil.getNextAuditor is looked up by string id.
                dynObjs.forEach(v -> ids.add(String.valueOf(v.getPkValue())));
                if (ids.size() > 0) {
                    setNextAuditor(dynObjs, ids);
                }
                return dynObjs;
            }
        });
        String appId = this.getView().getFormShowParameter().getAppId();
        if (DHC_APPID.equals(appId)) {
            // dhc 关闭按钮
            this.getView().setVisible(false, "selectsource", "tblcheck");
        }
    }

    /**
     * Resolves next auditors for a whole page in one call to ViewFlowchartUtil.getNextAuditor. A
     * row whose id is missing from the returned map gets an empty string, not null.
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> ids) {
        Map<String, String> nextAuditor = ViewFlowchartUtil.getNextAuditor(ids);
        collection.forEach(v -> {
            String id = String.valueOf(v.getPkValue());
            v.set(NEXT_AUDITOR, nextAuditor.get(id) == null ? "" : nextAuditor.get(id));
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Drops createtime from the common filters. The scheme filters lose every field in
        // NEED_DEL_SCHEME_FIELD.
        commonFilterColumns.removeIf(next -> next.getFieldName().equals("createtime"));
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        schemeFilterColumns.removeIf(next -> (java.util.Arrays.asList(NEED_DEL_SCHEME_FIELD).contains(next.getFieldName())));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("sourcebill_billno".equals(fieldName)) {
            // Cancels the default link action so only the source pay bill opens.
            args.setCancel(Boolean.TRUE);
            ListSelectedRow selectedRow = ((BillList) this.getView().getControl("billlistap")).getCurrentSelectedRowInfo();
            if (selectedRow == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择您要打开的一条数据。", "ReceiptChangeBillListPlugin_0",
                        "fi-fr-formplugin"));
                return;
            }
            Long id = (Long) selectedRow.getPrimaryKeyValue();
            // The source bill id comes from the stored change bill's sourcebill field, not from
            // the list row.
            DynamicObject billInfo = QueryServiceHelper.queryOne("fr_receipt_changebill", "sourcebill",
                    new QFilter[]{new QFilter("id", "=", id)});
            // If no change bill matches the id, nothing opens and no message is shown.
            if (billInfo != null) {
                Long sourceBillId = billInfo.getLong("sourcebill");
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("fr_glreim_paybill");
                billShowParameter.setPkId(sourceBillId);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(billShowParameter);
            }
        } else if (NEXT_AUDITOR.equals(fieldName)) {
            args.setCancel(true);
            ListSelectedRow selectedRowInfo = ((BillList) getControl("billlistap")).getCurrentSelectedRowInfo();
            Long billId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            String pageId =  listShowParameter.getPageId();
            WorkflowServiceHelper.viewFlowchart(pageId, billId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        // Both picker branches differ only in form id and callback id. The callback id equals the
        // operation key so closedCallBack can tell which picker closed.
        if ("selectsource_single".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("fr_select_sourcebill");
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("总账付款申请单", "ReceiptChangeBillListPlugin_2",
                    "fi-fr-formplugin"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectsource_single"));
            this.getView().showForm(formShowParameter);
        }
        if ("selectsource_mul".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("fr_select_sourcebill_mul");
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("总账付款申请单", "ReceiptChangeBillListPlugin_2",
                    "fi-fr-formplugin"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectsource_mul"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A picker closed without returning rows gives null, and nothing is pushed.
        if (("selectsource_single".equals(actionId) || "selectsource_mul".equals(actionId)) && returnData != null) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            PushArgs pushArgs = new PushArgs();
            // The target bill is not saved by the push. It opens in ADDNEW status for the user to
            // finish.
            pushArgs.setAutoSave(Boolean.FALSE);
            pushArgs.setRuleId("1858139261635799040");
            pushArgs.setSelectedRows(listSelectedRows);
            pushArgs.setSourceEntityNumber("fr_glreim_paybill");
            pushArgs.setTargetEntityNumber("fr_receipt_changebill");
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            // On failure, the push result's message is inserted into the localized error text.
            if (pushResult.isSuccess()) {
                this.showAddNewTargetView(pushResult);
            } else {
                String failMessage = pushResult.getMessage();
                this.getView().
                        showErrorNotification(String.format(ResManager.loadKDString("单据下推失败：%s", "ReceiptChangeBillListPlugin_1", "fi-fr-formplugin"), failMessage));
            }

        }
    }


    /**
     * Opens the target bill built by the push from the first cache page id of the result, using
     * that id as both page id and cache page id. It stores the full and simplified results in the
     * page cache under fixed keys. It passes the source-bill mutex as JSON and adds
     * ConvertTrackerEdit to the opened form.
     */
    private void showAddNewTargetView(ConvertOperationResult pushResult) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("fr_receipt_changebill");
        billShowParameter.setCachePageId(pushResult.getCachePageIds().get(0));
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.setPageId(pushResult.getCachePageIds().get(0));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setHasRight(true);
        billShowParameter.setCustomParam("isIgnoreLicense", true);
        billShowParameter.setCustomParam("botptag_of_datasource", String.valueOf(true));
        billShowParameter.setCustomParam("checkRightAppId", "fr");
        IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
        String resultJson = SerializationUtils.toJsonString(pushResult);
        pageCache.put("ConvertOperationResult", resultJson);
        // The HashSet removes duplicate source bill ids before the mutex object is built.
        Set<String> srcBillIds = new HashSet(pushResult.getDataMutexSrcBillIds());
        ConvertResultMutex convertResultMutex = new ConvertResultMutex(pushResult.getSourceEntityNumber(), srcBillIds);
        billShowParameter.setCustomParam("botp_mutex_message", SerializationUtils.toJsonString(convertResultMutex));
        String simpleResultJson = SerializationUtils.toJsonString(pushResult.createSimpleConvertOperationResult());
        pageCache.put("ConvertOperationResult_Simple", simpleResultJson);
        billShowParameter.addCustPlugin("kd.bos.form.plugin.botp.ConvertTrackerEdit");
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).
                getSelectedRows();
        Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
        // baritemap2 and baritemap3 accept at most one selected row. Two or more rows cancel the
        // click with a tip, while zero or one row lets it proceed.
        if (("baritemap2".equals(itemKey) || "baritemap3".equals(itemKey)) && primaryKeys.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "ReceiptChangeBillListPlugin_3", "fi-fr-formplugin"));
            evt.setCancel(true);
        }
    }
}
