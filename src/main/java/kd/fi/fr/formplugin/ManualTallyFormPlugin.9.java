package kd.fi.fr.formplugin;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.BaseDataHelper;

/**
 * 手工记账单编辑界面.
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,
        RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

    private void clearProperty(String propName, Object hisValue, int rowIndex) {
        IDataModel dataModel = this.getModel();
        if (StringUtils.equals(propName, "account")) {
            this.hideLinkedFieldWithAccountChanged();
            this.hideCurrencyFieldWithAccountChanged();
            // Unit, assist values and assist description all depend on the account, so they are
            // cleared with it.
            dataModel.setValue("unit", null, rowIndex);
            clearAssgrp(rowIndex);
            // Clearing one row's account re-scans all rows. The expire date is hidden only when no
            // remaining row needs it.
            boolean result = accheckVerify(dataModel);
            if (!result) {
                // 若所有行都没有有效期业务入账标识的科目
                this.setExpiredateVisible(false);
            }
            // Cash flow fields are hidden and their data cleared only when no row has a cash, bank
            // or cash-equivalent account.
            boolean cResult = cashFlowVerify(dataModel);
            if (!cResult) {
                // 若所有行都没有现金科目、银行存款科目、现金等价物科目
                this.setCashFlowVisible(false);
                clearCashFlowData();
            }
        } else if (StringUtils.equals(propName, "unit")) {
            // 单位清空，清空价格和数量
            dataModel.setValue("price", null, rowIndex);
            dataModel.setValue("baseprice", null, rowIndex);
            dataModel.setValue("quantities", null, rowIndex);
        } else if (StringUtils.equals(propName, "accountbook")) {
            // Restoring between beginInit and endInit keeps the model from treating the restored
            // book type as a new user edit, so no second change round runs.
            dataModel.beginInit();
            // The flag goes into the page cache before the old value is put back, so it is already
            // set when the restore happens.
            this.getPageCache().put("booktype_reset_flag", "1");
            // 账簿类型不允许清空，恢复原值
            dataModel.setValue("accountbook", hisValue);
            dataModel.endInit();
            this.getView().showTipNotification(
                    ResManager.loadKDString("账簿类型不允许清空。", "ManualTallyFormPlugin_33",
                            "fi-fr-formplugin", new Object[0]));
        } else if (StringUtils.equals(propName, "biztype")) {
            // Clearing the business type also clears the detail type and locks the business
            // project.
            dataModel.setValue("bizdetailtype", null);
            setBizProjectEnable(false);
        } else if (StringUtils.equals(propName, "relatedbill")) {
            dataModel.setValue("relatebillno", null, rowIndex);
        } else if (StringUtils.equals(propName, "bookdate")) {
            dataModel.setValue("period", null);
        } else if (StringUtils.equals(propName, "assgrpdesc")) {
            dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("asstactentry").clear();
        } else if (StringUtils.equals(propName, "maincfitem")) {
            //清空现金流量项目时删除现金流量相关分录组值
            dataModel.setValue("maincfamount", 0, rowIndex);
            dataModel.setValue("maincfassgrp", null, rowIndex);
            dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
        } else if (StringUtils.equals(propName, "maincfassgrp")) {
            //清空维度描述时删除现金流量相关分录组值
            dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
        } else if (StringUtils.equals(propName, "abstract")) {
            DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
            if (tallyEntry != null) {
                // Clearing the header abstract also blanks the abstract on every tally entry row.
                // An empty entry changes nothing.
                for (int i = 0; i < tallyEntry.size(); i++) {
                    dataModel.setValue("tallyabstract", null, i);
                }
            }
        } else if(StringUtils.equals(propName, "cuscurrency")){
            // A currency may not be cleared, so the previous value is written back and a tip is
            // shown.
            dataModel.setValue("cuscurrency", hisValue, rowIndex);
            this.getView().showTipNotification(
                    ResManager.loadKDString("币种不可为空", "ManualTallyFormPlugin_28",
                            "fi-fr-formplugin", new Object[0]));
        }
    }
    // 打开会计科目的辅助核算编辑界面
    private void showAssgrpEdit() {
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("tallyentryentity");
        // With no current row, or an account without isassist, the editor is not opened.
        if (rowIndex < 0) {
            return;
        }
        DynamicObject entryRowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
        if (entryRowEntity == null) {
            return;
        }
        DynamicObject accountDyn = entryRowEntity.getDynamicObject("account");
        if (accountDyn == null || !accountDyn.getBoolean("isassist")) {
            return;
        }
        String jsonVal = null;
        DynamicObjectCollection assgrpEntryVals = entryRowEntity.getDynamicObjectCollection("asstactentry");
        if (assgrpEntryVals != null && !assgrpEntryVals.isEmpty()) {
            // Existing sub-entry rows are passed as Base64 only when there is at least one. With
            // none, the "json" key is left out entirely rather than sent empty.
            jsonVal = SerializationUtils.serializeToBase64(assgrpEntryVals);
        }
        Map<String, Object> customParams = new HashMap<String, Object>();
        if (StringUtils.isNotBlank(jsonVal)) {
            customParams.put("json", jsonVal);
        }
        customParams.put("index", rowIndex);
        DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
        Object orgId = tallyCompany == null ? null : tallyCompany.getPkValue();
        DynamicObject bookType = (DynamicObject) model.getValue("accountbook");
        Object booksTypeId = bookType == null ? null : bookType.getPkValue();
        DynamicObject currency = entryRowEntity.getDynamicObject("cuscurrency");
        Object currencyId = currency == null ? null : currency.getPkValue();
        customParams.put("currencyId", currencyId);
        customParams.put("bookstypeId", booksTypeId);
        customParams.put("orgId", orgId);
        customParams.put("accountId", accountDyn.getPkValue());
        customParams.put("donotquery", Boolean.TRUE);
        customParams.put("source", "assgrpdesc");
        boolean editAble = false;
        boolean iswriteoff = false;
        String billStatus = (String) model.getValue("billstatus");
        // Without write-off, only draft and unpassed bills open the editor as editable. Every
        // other status opens it read-only.
        if(BillStatusEnum.DRAFT_STATUS.getType().equals(billStatus) || // 暂存
                BillStatusEnum.UNPASS_STATUS.getType().equals(billStatus)){ // 未通过
            editAble = true;
        }
        Object writeoff = this.getModel().getValue("writeoff");
        customParams.put("billStatus", billStatus);
        // A writeoff value of "2" makes the assist editor editable whatever the bill status,
        // overriding the draft/unpassed check above.
        if("2".equals(writeoff)){
            editAble = true;
            iswriteoff = true;
            // The asstactentry page cache entry is read right after this call, so the cache must
            // be filled first.
            cacheAsstactentry();
            customParams.put("asstactentry", this.getPageCache().get("asstactentry"));
        }
        customParams.put("editAble", editAble);
        customParams.put("iswriteoff", iswriteoff);
        AsstactTypeUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "assgrpdesc"), customParams);
    }
    // 打开现金流量项目的辅助核算编辑界面
    private void showMainAssgrpEdit() {
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        int rowIndex = model.getEntryCurrentRowIndex("tallyentryentity");
        if (rowIndex < 0) {
            return;
        }
        DynamicObject entryRowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
        if (entryRowEntity == null) {
            return;
        }
        DynamicObject mainCfItemDyn = entryRowEntity.getDynamicObject("maincfitem");
        // The editor opens only for a cash flow item with isassist set.
        if (mainCfItemDyn == null || !mainCfItemDyn.getBoolean("isassist")) {
            return;
        }
        String jsonVal = null;
        DynamicObjectCollection mainAssgrpEntryVals = entryRowEntity.getDynamicObjectCollection("mainasstactentry");
        if (mainAssgrpEntryVals != null && !mainAssgrpEntryVals.isEmpty()) {
            jsonVal = SerializationUtils.serializeToBase64(mainAssgrpEntryVals);
        }
        Map<String, Object> customParams = new HashMap<String, Object>();
        if (StringUtils.isNotBlank(jsonVal)) {
            customParams.put("json", jsonVal);
        }
        customParams.put("index", rowIndex);
        DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
        // Org, book type and period are passed as Long ids, or null when unset.
        Long orgId = tallyCompany == null ? null : Long.valueOf(tallyCompany.getLong("id"));
        DynamicObject bookType = (DynamicObject) model.getValue("accountbook");
        Long booksTypeId = bookType == null ? null : Long.valueOf(bookType.getLong("id"));
        DynamicObject period = (DynamicObject) model.getValue("period");
        Long periodId = period == null ? null : Long.valueOf(period.getLong("id"));
        DynamicObject currency = entryRowEntity.getDynamicObject("cuscurrency");
        Object currencyId = currency == null ? null : currency.getPkValue();
        customParams.put("currencyId", currencyId);
        customParams.put("bookstypeId", booksTypeId);
        customParams.put("periodId", periodId);
        customParams.put("orgId", orgId);
        customParams.put("mainCfItemId", mainCfItemDyn.getPkValue());
        customParams.put("mainCfItemNumber",mainCfItemDyn.getString("number"));
        customParams.put("donotquery", Boolean.TRUE);
        customParams.put("source", "maincfassgrp");
        boolean editAble = false;
        String billStatus = (String) model.getValue("billstatus");
        if(BillStatusEnum.DRAFT_STATUS.getType().equals(billStatus) || // 暂存
                BillStatusEnum.UNPASS_STATUS.getType().equals(billStatus)){ // 未通过
            editAble = true;
        }
        customParams.put("billStatus", billStatus);
        //核销单据可编辑，并传入源单的期间
        String writeoff = (String)model.getValue("writeoff");
        boolean iswriteoff = false;
        if(StringUtils.equals(writeoff, "2")){
            editAble = true;
            iswriteoff = true;
            // The source period id is looked up once per page. It comes from the cache first, and
            // only on a miss is the source bill queried. The cache holds strings, so the cached id
            // is parsed back to a Long.
            if(StringUtils.isNotEmpty(pageCache.get("sourceperiodid"))){
                customParams.put("sourceperiodid", Long.valueOf(pageCache.get("sourceperiodid")));
            }
            else{
                // The sourcebillid must be numeric text for Long.valueOf. If it is empty, or no
                // source bill is found, no sourceperiodid is passed and nothing is cached.
                String sourcebillid = (String) model.getValue("sourcebillid");
                if(StringUtils.isNotEmpty(sourcebillid)){
                    QFilter qFilter = new QFilter("id", "=",Long.valueOf(sourcebillid));
                    DynamicObject sourceBill = QueryServiceHelper.queryOne("fr_manualtallybill","period.id", new QFilter[]{qFilter});
                    if(sourceBill != null){
                        long sourceBillPeriodId = sourceBill.getLong("period.id");
                        pageCache.put("sourceperiodid", String.valueOf(sourceBillPeriodId));
                        customParams.put("sourceperiodid", sourceBillPeriodId);
                    }
                }
            }
        }
        customParams.put("editAble", editAble);
        customParams.put("iswriteoff", iswriteoff);
        AsstactTypeUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "maincfassgrp"), customParams);
    }

    private void showVoucherPage(Long voucherId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_voucher");
        // The voucher opens by id in a new main tab.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(voucherId);
        this.getView().showForm(parameter);
    }

    private void setAsstactEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
        DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("asstactentry");
        // Clearing first makes the returned rows replace the old ones rather than append. An empty
        // result leaves no sub-entries.
        subEntries.clear();
        for (DynamicObject returnRow : returnDyns) {
            DynamicObject newRow = subEntries.addNew();
            newRow.set("fieldname_id", returnRow.getLong("fieldname_id"));
            newRow.set("isrequire", returnRow.getBoolean("isrequire"));
            String valueType = returnRow.getString("fieldname.valuetype");
            // Rows whose value type is "3" keep only txtval. Every other value type keeps value_id
            // and number instead.
            if ("3".equals(valueType)) {
                newRow.set("txtval", returnRow.getString("txtval"));
            } else {
                newRow.set("value_id", returnRow.getLong("value_id"));
                newRow.set("number", returnRow.getString("number"));
            }
        }
    }

    private void setMainAsstactEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
        DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("mainasstactentry");
        // The same replace-not-append rule applies, but values go into the "main"-prefixed fields
        // while being read from the unprefixed returned fields.
        subEntries.clear();
        for (DynamicObject returnRow : returnDyns) {
            DynamicObject newRow = subEntries.addNew();
            newRow.set("mainfieldname_id", returnRow.getLong("fieldname_id"));
            newRow.set("mainisrequire", returnRow.getBoolean("isrequire"));
            String valueType = returnRow.getString("fieldname.valuetype");
            if ("3".equals(valueType)) {
                newRow.set("maintxtval", returnRow.getString("txtval"));
            } else {
                newRow.set("mainvalue_id", returnRow.getLong("value_id"));
                newRow.set("mainnumber", returnRow.getString("number"));
            }
        }
    }

    private void clearAssgrp(int rowIndex) {
        // A negative row index is a no-op.
        if (rowIndex < 0) {
            return;
        }
        IDataModel model = this.getModel();
        model.setValue("assgrpdesc", null, rowIndex);
        // clear assgrp entry row
        model.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("asstactentry").clear();
    }

    private void clearMainAssgrp(int rowIndex, boolean isEmpty) {
        if (rowIndex < 0) {
            return;
        }
        // This runs only when isEmpty is true. Otherwise it does nothing, even for a valid row.
        if(!isEmpty){
            return;
        }
        IDataModel model = this.getModel();
        model.setValue("maincfassgrp", null, rowIndex);
        model.setValue("expiredate",null,rowIndex);
        model.setValue("maincfitem", null, rowIndex);
        model.setValue("maincfassgrp", null, rowIndex);
        model.setValue("maincfamount", null, rowIndex);
        // clear assgrp entry row
        model.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
    }

    private void autoFillAssgrp(int rowIndex, long accountId) {
        boolean isAutofill = false;
        // Autofill runs only when the parameter comes back as Boolean true. A null or any other
        // type leaves the sub-entries without values. The parameter is read for the request's org.
        Object autofillAssgrp = BaseDataHelper.getFrParam("autofillassgrp",
                RequestContext.get().getOrgId());
        if (autofillAssgrp instanceof Boolean) {
            isAutofill = ((Boolean) autofillAssgrp).booleanValue();
        }
        DynamicObjectCollection rowAssgrps = getAssgrpTypeIdsFromAccount(accountId);
        Map<Long, Map<String, Object>> autoFilledAssGrpValue = Collections.emptyMap();
        if (isAutofill) {
            autoFilledAssGrpValue = getAssgrpDefaultValue(rowIndex, rowAssgrps);
        }

        IDataModel model = this.getModel();
        DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
        DynamicObjectCollection toBuildSubEntrys = row.getDynamicObjectCollection("asstactentry");
        // Sub-entries are rebuilt from the account's assist types each time, so values picked
        // earlier are discarded.
        toBuildSubEntrys.clear();
        for (DynamicObject rowAssgrp : rowAssgrps) {
            DynamicObject assgrp = rowAssgrp.getDynamicObject("asstactitem");
            Long assgrpId = assgrp.getLong("id");
            DynamicObject newRow = toBuildSubEntrys.addNew();
            newRow.set("fieldname", assgrp);
            newRow.set("isrequire", rowAssgrp.getBoolean("isrequire"));
            if (isAutofill) {
                // An assist type with no default value keeps its new row empty.
                Map<String, Object> value = autoFilledAssGrpValue.get(assgrpId);
                if (value != null) {
                    newRow.set("txtval",value.get("txtval"));
                    newRow.set("value_id", value.get("value_id"));
                    newRow.set("number", value.get("number"));

                }
            }
        }

        // The description is generated from the rows just built, so it always matches them. With
        // no assist types it is derived from an empty collection.
        String desc = AsstactTypeUtil.getDesc(toBuildSubEntrys);
        model.setValue("assgrpdesc", desc, rowIndex);
    }

    private void expiredateVisibleAction(Object newValue) {
        // A cleared account hides the expire date at once, without scanning the other rows.
        if (newValue == null) {
            this.setExpiredateVisible(false);
            return;
        } else {
            DynamicObject account = (DynamicObject)newValue;
            boolean accheck = account.getBoolean("accheck");
            // An account with accheck always shows the expire date. One without it hides the field
            // only if no row in the model has such an account.
            if(accheck){
                this.setExpiredateVisible(true);
            }else{
                boolean result = accheckVerify(this.getModel());
                if(!result){
                    // 若所有行都没有有效期业务入账标识的科目
                    this.setExpiredateVisible(false);
                }
            }
        }
    }

    private void cashFlowVisibleAction(Object newValue) {
        // A cleared account hides the cash flow fields and clears their data without scanning the
        // rows.
        if (newValue == null) {
            this.setCashFlowVisible(false);
            clearCashFlowData();
            return;
        } else {
            DynamicObject account = (DynamicObject)newValue;
            boolean isCash = account.getBoolean("iscash");
            boolean isBank = account.getBoolean("isbank");
            boolean isCashEquivalent = account.getBoolean("iscashequivalent");
            // The cash flow fields are shown as soon as the new account qualifies. The scan below
            // can still hide them if no row in the model qualifies.
            if(isCash || isBank || isCashEquivalent){
                this.setCashFlowVisible(true);
            }
            boolean result = cashFlowVerify(this.getModel());
            if(!result){
                // 若所有行都没有现金科目、银行存款科目、现金等价物科目
                this.setCashFlowVisible(false);
                clearCashFlowData();
            }
        }
    }

    /**
     * 校验所有分录行是否有效期业务入账标识的会计科目
     */
    private boolean accheckVerify(IDataModel model){
        boolean flag = false;
        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        // Rows without an account are skipped. The scan stops at the first row whose account has
        // accheck. An empty entry gives false.
        for(DynamicObject row:tallyEntries){
            DynamicObject rowAcc = row.getDynamicObject("account");
            if(rowAcc == null){
                continue;
            }
            boolean rowAccCheck = rowAcc.getBoolean("accheck");
            if(rowAccCheck){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 现金流量校验
     */
    private boolean cashFlowVerify(IDataModel model){
        boolean flag = false;
        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        // Rows without an account are skipped. Any one of the three cash flags on any row is
        // enough. An empty entry gives false.
        for(DynamicObject row:tallyEntries){
            DynamicObject rowAcc = row.getDynamicObject("account");
            if(rowAcc == null){
                continue;
            }
            boolean isCash = rowAcc.getBoolean("iscash");
            boolean isBank = rowAcc.getBoolean("isbank");
            boolean isCashEquivalent = rowAcc.getBoolean("iscashequivalent");
            if (isCash || isBank || isCashEquivalent) {
                flag = true;
                break;
            }
        }
        return flag;
    }
    private void updatePeriod(DynamicObject period) {
        IDataModel model = this.getModel();
        // With no period for the chosen book date, the period is blanked rather than left stale,
        // and an error is shown.
        if (period == null) {
            model.setValue("period", null);
            this.getView().showErrorNotification(ResManager.loadKDString("请先维护所选记账日期的会计期间。",
                    "ManualTallyFormPlugin_30", "fi-fr-formplugin", new Object[0]));
        } else {
            model.setValue("period", period);
        }
    }
}
