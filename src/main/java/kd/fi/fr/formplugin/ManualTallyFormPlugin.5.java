package kd.fi.fr.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fr.dto.AccountBookInfo;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.helper.ManualTallyBillHelper;
import kd.fi.fr.utils.DynamicObjectUtils;
import kd.fi.fr.utils.FormOperateUtil;
import org.apache.http.client.utils.DateUtils;

/**
 * @Description 手工记账单表单插件
 **/
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

    private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);

    /**
     * 显示手工记账模板导出页面
     */
    private void showManualTallyTplExportPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fr_manualtally_tplexport");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "bar_tpl_export_closecallback_actionid"));
        this.getView().showForm(parameter);
    }

    /**
     * 准备并展示分录设置页面
     *
     * @param orgId      核算组织的ID
     * @param bookTypeId 账簿类型的ID
     */
    private void showSettingsBill(Long orgId, Long bookTypeId) {
        FormShowParameter formShowParameter = new FormShowParameter();

        // 初始化参数
        initSettingsFormShowParameter(formShowParameter, orgId, bookTypeId);

        // 展开页面
        this.getView().showForm(formShowParameter);
    }

    /**
     * 初始化设置页面所需要的参数
     *
     * @param formShowParameter 设置页面的属性
     * @param orgId             核算组织ID
     * @param bookTypeId        账簿类型ID
     */
    private void initSettingsFormShowParameter(FormShowParameter formShowParameter, Long orgId, Long bookTypeId) {

        // 设置基础属性
        formShowParameter.setFormId("fr_manualtally_settings");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 注入参数
        formShowParameter.setCustomParam("orgId", orgId);
        formShowParameter.setCustomParam("bookTypeId", bookTypeId);
    }

    /**
     * 手工记账单导入数据前
     *
     * @param e
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {

        Map<String, Object> data = e.getSourceData();
        log.info("ManualTallyFormPlugin beforeImportData data:" + JSON.toJSONString(data));
        //核算组织ID
        Map<String, Object> orgData = (Map<String, Object>) data.get("tallycompany");
        // The ids default to 0 when neither the import row nor a saved bill supplies them, and
        // every lookup below then receives that 0.
        Long orgId = 0L;
        Long bookTypeId = 0L;
        Long accountTableId = 0L;
        if (null == orgData) {
            // Only a bill that already has an id falls back to its header org and book type; an
            // unsaved bill keeps both at 0.
            if (this.getModel().getValue("id") != null) {
                Object orgObj = this.getModel().getValue("tallycompany_id");
                Object bookTypeObj = this.getModel().getValue("accountbook_id");
                if(orgObj != null) {
                    orgId = Long.valueOf(orgObj.toString());
                }
                if(bookTypeObj != null) {
                    bookTypeId = Long.valueOf(bookTypeObj.toString());
                }
            }
        } else {
            String orgNumber = (String) orgData.get("number");
            // 参数校验
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
            if (null == orgObj) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码为“%s”的核算组织不存在。","ManualTallyFormPlugin_25","fi-fr-formplugin",new Object[0]), orgNumber));
            }
            orgId = orgObj.getLong("id");
            AccountBookInfo bookInfo = null;
            // A row that names an org must also name a book type; a missing one raises the same
            // "book not found" message as an unresolved or disabled book.
            if (data.get("accountbook") == null) {
                throw new KDBizException(ResManager.loadKDString("该核算组织对应的账簿数据未找到。","ManualTallyFormPlugin_26","fi-fr-formplugin",new Object[0]));
            }
            Map<String, Object> bookType = (Map<String, Object>) data.get("accountbook");
            String bookTypeNum = (String) bookType.get("number");
            bookInfo = new AccountBookInfo(orgNumber, bookTypeNum);

            // A book id of 0 or an enable flag of "0" both count as not found.
            if (null == bookInfo||bookInfo.getId() == 0L||"0".equals(bookInfo.getEnable())) {
                throw new KDBizException(ResManager.loadKDString("该核算组织对应的账簿数据未找到。","ManualTallyFormPlugin_26","fi-fr-formplugin",new Object[0]));
            }
            bookTypeId = bookInfo.getBookTypeId();
        }
        // The book date starts from the model and is replaced only when the import row holds a
        // String (parsed with the shared patterns) or a Date; any other type keeps the model
        // value.
        Date bookDate = (Date) this.getModel().getValue("bookdate");
        Object bookDateObj = data.get("bookdate");
        if (bookDateObj instanceof String) {
            String bookDateStr = (String) bookDateObj;
            bookDate = DateUtils.parseDate(bookDateStr, DATE_PARSE_PATTERNS);
        } else if (bookDateObj instanceof Date) {
            bookDate = (Date) bookDateObj;
        }

        // The period found for org, book type and date supplies both the id used for the account
        // table and the end date used for the account lookup.
        DynamicObject period = getPriod(orgId, bookTypeId, bookDate);
        Long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");
        accountTableId = getAccountTableId(orgId, bookTypeId, periodId);

        // A row with no entry list is treated as having no entries, so the account and cash flow
        // checks below have nothing to reject.
        List<Map<String, Object>> entries = (List<Map<String, Object>>) data.getOrDefault("tallyentryentity", Collections.emptyList());

        // Every entry must carry an "account" map, since its number is read without a null check.
        // Repeated numbers collapse into one lookup.
        Set<String> accountNums = entries.stream()
                .map(entry -> {
                    Map<String, Object> accountObj = (Map<String, Object>) entry.get("account");
                    return (String) accountObj.get("number");
                }).collect(Collectors.toSet());

        Map<String, Long> acctID = getAcctID(accountTableId, accountNums, orgId, periodEndDate);

        // Cash flow items are optional per entry. Distinct numbers are collected so the helper is
        // called once for all of them.
        Set<String> maincfitemNums = entries.stream()
                .filter(row -> row.get("maincfitem") != null)
                .map(entry -> {
                    Map<String, Object> maincfitemObj = (Map<String, Object>) entry.get("maincfitem");
                    return (String) maincfitemObj.get("number");
                }).collect(Collectors.toSet());

        // This stays empty when no entry names a cash flow item, and the helper is then not
        // called.
        Map<String, CashFlowItemVO> cashFlowCashMap = new HashMap<>(maincfitemNums.size());

        if (!maincfitemNums.isEmpty()) {
            cashFlowCashMap = CashFlowItemHelper.loadForVersion(maincfitemNums.toArray(new String[0]), orgId, Long.valueOf(period.getLong("id")));
        }
        //校验核算组织是否含此科目
        for (Map<String, Object> obj : entries) {
            Map<String, Object> account = (Map<String, Object>) obj.get("account");
            String accountNum = (String) account.get("number");
            // The first entry whose account is not found for this org stops the import with that
            // account's number.
            if (!acctID.containsKey(accountNum)) {
                throw new KDBizException(String.format(ResManager.loadKDString("该组织下未找到编码为：%s的科目数据，或该科目不是明细科目。","ManualTallyFormPlugin_23","fi-fr-formplugin",new Object[0]), accountNum));
            }

            // The number is replaced by the resolved id, and "id" is marked as the property to
            // import by.
            account.put("id", acctID.get(accountNum));
            account.put("importprop", "id");

            Map<String, Object> maincfitem = (Map<String, Object>) obj.get("maincfitem");
            if (maincfitem != null) {
                String maincfitemNum = (String) maincfitem.get("number");
                // An unknown cash flow item number is left as imported rather than rejected,
                // unlike an unknown account.
                if (!cashFlowCashMap.containsKey(maincfitemNum)) {
                    continue;
                }
                maincfitem.put("id", cashFlowCashMap.get(maincfitemNum).getId());
                maincfitem.put("importprop", "id");
            }
        }
    }

    /**
     * 手工记账单导入数据后
     *
     * @param e
     */
    public void afterImportData(ImportDataEventArgs e) {

        IDataModel model = getModel();
        // 处理辅助核算
        initAsstTypeSubEntryAction(e);

        // Every imported bill starts as a draft with the rate verify tag on, import tag "1" and
        // verify tag "N".
        model.setValue("billstatus", BillStatusEnum.DRAFT_STATUS.getType());

        model.setValue("rateverifytag", true);
        model.setValue("importtag", "1");
        model.setValue("verifytag", "N");


    }


    /**
     * 手工记账单表体分录行删除后
     *
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        IDataModel model = getModel();
        String proName = e.getEntryProp().getName();

        // Only deletions from the main entry recompute the totals and field visibility.
        if ("tallyentryentity".equals(proName)) {
            //小助手的汇总金额，借贷方合计
            setSumBaseAmountWithAmountChanged();

            //隐藏辅助项链接字段
            hideLinkedFieldWithAccountChanged();
            hideCurrencyFieldWithAccountChanged();

            // If the remaining rows fail cash flow verification, the cash flow columns are hidden
            // and their data cleared.
            boolean cResult = this.cashFlowVerify(model);
            if (!cResult) {
                setCashFlowVisible(false);
                clearCashFlowData();
            }
        }
    }


    // 弹窗关闭后回调处理
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A dialog closed without return data, such as a cancelled one, is ignored for every
        // action id.
        if (returnData == null) {
            return;
        }
        if ("assgrpdesc".equals(actionId)) {
            Map<String, Object> returnParams = (Map<String, Object>) returnData;
            Object rowIndexObj = returnParams.get("index");
            // The row index is required; without it the row cannot be located and nothing is
            // updated.
            if (rowIndexObj == null) {
                return;
            }
            int rowIndex = Integer.parseInt(rowIndexObj.toString());
            Object jsonVal = returnParams.get("json");
            // The sub-entry data comes back as a Base64-serialized collection. A blank value
            // leaves the row's auxiliary data unchanged, but the cash flow auxiliary
            // initialisation below still runs.
            if (StringUtils.isNotBlank(jsonVal)) {
                DynamicObjectCollection returnDyns = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(jsonVal.toString());
                DynamicObject rowEntity = model.getEntryRowEntity("tallyentryentity",rowIndex);
                this.setAsstactEntryData(rowEntity, returnDyns);
                model.setValue("assgrpdesc", returnParams.get("express"), rowIndex);
                view.updateView("assgrpdesc", rowIndex);
                EntryGrid grid = (EntryGrid) view.getControl("tallyentryentity");
                grid.selectRows(rowIndex);
            }
            // 根据现金流量项目初始化现金流量辅助核算
            Object maincfitem = this.getModel().getValue("maincfitem", rowIndex);
            maincfAssgrpInitAction(maincfitem, rowIndex);
        } else if ("maincfassgrp".equals(actionId)) {
            Map<String, Object> returnParams = (Map<String, Object>) returnData;
            Object rowIndexObj = returnParams.get("index");
            if (rowIndexObj == null) {
                return;
            }
            int rowIndex = Integer.parseInt(rowIndexObj.toString());
            Object jsonVal = returnParams.get("json");
            if (StringUtils.isNotBlank(jsonVal)) {
                DynamicObjectCollection returnDyns = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(jsonVal.toString());
                DynamicObject rowEntity = model.getEntryRowEntity("tallyentryentity",rowIndex);
                // Here the expression is set on the row entity directly rather than through the
                // model, so the view is refreshed explicitly afterwards.
                rowEntity.set("maincfassgrp", returnParams.get("express"));
                this.setMainAsstactEntryData(rowEntity, returnDyns);
                view.updateView("maincfassgrp", rowIndex);
                EntryGrid grid = (EntryGrid) view.getControl("tallyentryentity");
                grid.selectRows(rowIndex);
            }
        } else if ("changeapplierclose".equals(actionId)) {
            FormOperateUtil.switchButtonclosedCallBack(e, this.getModel(), this.getView(), "company", "org", "applierposition", "biztype");
        }
        else if("bar_tpl_import_closecallback_actionid".equals(actionId)){
             onTplImport(returnData);
        }
    }

    private void onTplImport(Object returnData) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
        // Only the first selected template is used, and an empty selection changes nothing.
        if(selectedRows.isEmpty()) return;
        ListSelectedRow selectedRow = selectedRows.get(0);
        Long pkId = (Long)selectedRow.getPrimaryKeyValue();
        DynamicObject manualTallyTpl = BusinessDataServiceHelper.loadSingle(pkId ,"fr_manualtally_tpl");
        IDataModel dataModel = this.getModel();
        DynamicObject curObject = dataModel.getDataEntity(true);
        // 单据头数据
        copyBillHeadDataFromTpl(curObject,manualTallyTpl);
        // 单据体数据
        dataModel.deleteEntryData("tallyentryentity");
        DynamicObjectCollection tplTallyEntry = manualTallyTpl.getDynamicObjectCollection("tallyentryentity");
        DynamicObjectCollection tallyEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tallyentryentity");
        if(!CollectionUtils.isEmpty(tplTallyEntry)) {
            for (DynamicObject tplRow : tplTallyEntry) {
                copyTallyEntryRowFromTpl(tplRow,tallyEntry);
            }
        }
        // 执行一次记账日期加载期间逻辑
        Date bookDate = curObject.getDate("bookdate");
        // The cache and view are refreshed before the date, rate and amount logic runs on the
        // copied data.
        this.getModel().updateCache();
        this.getView().updateView();
        this.onBookDateChanged(bookDate);
        this.rebuildRateTypeAndRate(false);

        // 依次校验分录中的数据是否符合业务规则
        this.verifyCashFlowItemIsLeafWhenImport();

        // 重新设置项目字段是否可用
        DynamicObject biztype = curObject.getDynamicObject("biztype");
        if (biztype!=null) {
            setBizProjectEnable(true);
        } else {
            setBizProjectEnable(false);
        }

       // 还原折本金额
        for(int i=0;i<tallyEntry.size();i++) {
            BigDecimal value = (BigDecimal) this.getModel().getValue("exrate",i);
            this.setStandardAmountWithRateChanged(value, i);
        }

       // 还原价税联动
        this.priceBackCalAction(true);
    }

    // 从 ActionId = "bar_tpl_import_closecallback_actionid" 回调中拷贝 手工记账模板的单据头信息
    private void copyBillHeadDataFromTpl(DynamicObject tallyObject, DynamicObject tplObject){
        tallyObject.set("vouchertype",tplObject.get("vouchertype"));
        tallyObject.set("biztype",tplObject.get("biztype"));
        tallyObject.set("bizdetailtype",tplObject.get("bizdetailtype"));
        tallyObject.set("hrelatebill",tplObject.get("hrelatebill"));
        tallyObject.set("hrelatebillno",tplObject.get("hrelatebillno"));
        tallyObject.set("currency",tplObject.get("currency"));
        tallyObject.set("ismulticurrency",tplObject.get("ismulticurrency"));
        tallyObject.set("amount",tplObject.get("amount"));
        tallyObject.set("abstract",tplObject.get("abstract"));
        tallyObject.set("description",tplObject.get("description"));
        tallyObject.set("pricebackcal",tplObject.get("pricebackcal"));
        tallyObject.set("exratebackcal",tplObject.get("exratebackcal"));
        tallyObject.set("oribackcal",tplObject.get("oribackcal"));
    }

    // 从 ActionId= "bar_tpl_import_closecallback_actionid" 回调中追加 手工记账模板的单据体信息
    private void copyTallyEntryRowFromTpl(DynamicObject fromRow, DynamicObjectCollection tallyEntry){
       // 不直接复制的字段
        Set<String> ignoreKeys = new HashSet<>();
        // These sub-entries are skipped by the generic copy and rebuilt field by field below. The
        // rate date is not copied from the template.
        ignoreKeys.add("mainasstactentry");
        ignoreKeys.add("asstactentry");
        ignoreKeys.add("ratedate");
        // 分录行数据
        DynamicObject toRow = tallyEntry.addNew();
        DynamicObjectUtils.copyProperties(toRow,fromRow,ignoreKeys,null,false);

        // 辅助核算
        copyAsstactEntryFromTpl(toRow,fromRow);

        // 快速填辅助核算
        copyMainAsstactEntryFromTpl(toRow,fromRow);
    }

    private void copyAsstactEntryFromTpl(DynamicObject toRow,DynamicObject fromRow){
        DynamicObjectCollection toRowSub = toRow.getDynamicObjectCollection("asstactentry");
        DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
        for(DynamicObject asstSubRow :asstSubEntry){
            DynamicObject newRow = toRowSub.addNew();
            newRow.set("fieldname_id",asstSubRow.get("fieldname_id"));
            newRow.set("value_id",asstSubRow.get("value_id"));
            // The template's "valuenumber" field maps to "number" on the bill sub-entry.
            newRow.set("number",asstSubRow.get("valuenumber"));
            newRow.set("txtval",asstSubRow.get("txtval"));
            newRow.set("valuesstr",asstSubRow.get("valuesstr"));
            newRow.set("isrequire",asstSubRow.get("isrequire"));
        }
        toRow.set("asstactentry",toRowSub);
    }

    private void copyMainAsstactEntryFromTpl(DynamicObject toRow,DynamicObject fromRow){
        DynamicObjectCollection toRowMainSub = toRow.getDynamicObjectCollection("mainasstactentry");
        DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");
        for(DynamicObject mainAsstSubRow :mainAsstSubEntry){
            DynamicObject newRow = toRowMainSub.addNew();
            newRow.set("mainfieldname_id",mainAsstSubRow.get("mainfieldname_id"));
            newRow.set("mainvalue_id",mainAsstSubRow.get("mainvalue_id"));
            newRow.set("mainnumber",mainAsstSubRow.get("mainnumber"));
            newRow.set("maintxtval",mainAsstSubRow.get("maintxtval"));
            newRow.set("mainvaluesstr",mainAsstSubRow.get("mainvaluesstr"));
            newRow.set("mainisrequire",mainAsstSubRow.get("mainisrequire"));
        }
        toRow.set("mainasstactentry",toRowMainSub);
    }

    /**
     * 提交前合法性校验
     */
    private boolean dataVerification() {
        boolean isLegal = isLendEqualLoan();
        if (!isLegal) {
            return false;
        }
        return true;
    }

    /**
     * 借方金额是否等于贷方金额
     */
    private boolean isLendEqualLoan() {
        IPageCache cache = this.getPageCache();
        String lendAmount = cache.get("lendAmountTotal");
        String loanAmount = cache.get("loanAmountTotal");
        // With neither total cached the check passes. With only one cached it fails with the same
        // message as unequal totals.
        if (lendAmount == null && loanAmount == null) {
            return true;
        }
        if (lendAmount != null && loanAmount != null) {
            BigDecimal lendAmountNumebr = new BigDecimal(lendAmount);
            BigDecimal loanAmountNumebr = new BigDecimal(loanAmount);
            // compareTo ignores scale, so 100.0 and 100.00 count as equal, whereas equals would
            // treat them as different.
            if (lendAmountNumebr.compareTo(loanAmountNumebr) != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("借方金额合计不等于贷方金额合计，请核查。","ManualTallyFormPlugin_6","fi-fr-formplugin",new Object[0]));
                return false;
            } else {
                return true;
            }
        }

        this.getView().showTipNotification(ResManager.loadKDString("借方金额合计不等于贷方金额合计，请核查。","ManualTallyFormPlugin_6","fi-fr-formplugin",new Object[0]));
        return false;
    }


    /**
     * 判断会计科目是否支持多币种
     * @param accountId
     * @return
     */
    private boolean isSupportOtherCurrency(Long accountId) {
        String selectField = "acctcurrency";
        QFilter[] qFilters = { new QFilter("id", "=", accountId)};
        DynamicObject qryObj = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", selectField, qFilters);

        Object labelTmp = qryObj.get(selectField);

        // An account with no currency setting is treated as not supporting foreign currencies.
        if (labelTmp == null) {
            return false;
        }
        String label = labelTmp.toString();
        // 科目币种为 nocurrency 时不支持外币核算
        return !StringUtils.equals(label,"nocurrency");
    }

    /**
     * 查询默认的自动填充条件
     * @return
     */
    private DynamicObject getAutoFillObj() {
        IDataModel dataModel = this.getModel();
        Object org = dataModel.getValue("tallycompany");
        // The org is checked before the book type. Each check shows a tip and returns null, so
        // callers must handle null.
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。","ManualTallyFormPlugin_0","fi-fr-formplugin",new Object[0]));
            return null;
        }
        Object acountBookType = dataModel.getValue("accountbook");
        if (acountBookType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择账簿类型。","ManualTallyFormPlugin_7","fi-fr-formplugin",new Object[0]));
            return null;
        }
        // 获取自动填充数据
        Long orgId = ((DynamicObject) org).getLong("id");
        Long actBookTypeId = ((DynamicObject) acountBookType).getLong("id");
        Long userId = ContextUtil.getUserId();
        return ManualTallyBillHelper.queryDefaultIfNotExistAutoFill(orgId, actBookTypeId, userId);
    }


}
