package kd.fi.fr.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fr.dto.AccountBookInfo;
import kd.fi.fr.enums.PermissionItemEnum;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.FormOperateUtil;

public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {
    private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);

    /**
     * 导入模板后校验分录“现金流量分类”是否都是末级节点，不是的清空
     */
    private void verifyCashFlowItemIsLeafWhenImport(){
        DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity("tallyentryentity");
        StringBuffer errorBuf = new StringBuffer();
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            DynamicObject tallyRow = (DynamicObject)sourceTallyEntries.get(i);
            DynamicObject accountObj = tallyRow.getDynamicObject("account");
            if(accountObj != null){
                DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
                if(maincfitem != null){
                    boolean isLeafResult = maincfitem.getBoolean("isleaf");
                    if (!isLeafResult){
                        errorBuf.append(i+1).append(",");
                        // Only the field is cleared and no row is removed, so the loop index and
                        // the reported row numbers stay aligned.
                        this.getModel().setValue("maincfitem",null,i);
                    }
                }
            }
        }
        if(!StringUtils.isEmpty(errorBuf)){
            String errorLine = errorBuf.toString();
            // This branch runs only when at least one row number has been added, so the buffer
            // always ends with a comma. Row numbers are 1-based, so "2,5," is trimmed to "2,5".
            errorLine = errorLine.substring(0,errorLine.length()-1);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0]), errorLine));
        }
    }
    /**
     * 在提交按钮点击事件中校验现金流量分类是否都是末级节点
     */
    private void verifyCashFlowItemIsLeafWhenSubmit(BeforeItemClickEvent evt){
        DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity("tallyentryentity");
        StringBuffer errorBuf = new StringBuffer();
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            DynamicObject tallyRow = (DynamicObject)sourceTallyEntries.get(i);
            DynamicObject accountObj = tallyRow.getDynamicObject("account");
            if(accountObj != null){
                DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
                if(maincfitem != null){
                    boolean isleaf = maincfitem.getBoolean("isleaf");
                    if (!isleaf){
                        errorBuf.append(i+1).append(",");
                    }
                }
            }
        }
        if(!StringUtils.isEmpty(errorBuf)){
            String errorBuffer = errorBuf.toString();
            errorBuffer = errorBuffer.substring(0,errorBuffer.length()-1);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行主表项目必须是末级节点，才可提交。", "ManualTallyFormPlugin_53", "fi-fr-formplugin", new Object[0]), errorBuffer));
            // Cancelling the click stops the submit whenever any row with an account has a
            // non-leaf main item. Rows without an account are not checked.
            evt.setCancel(true);
        }

    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.dateControl();
        this.setButtonVisible();
        this.fieldEditControl();
        // Page cache values are filled on every data bind, before the applier and label
        // initialisation that follow.
        this.putCache();
        this.initApplierBaseInfo("bindData");
        FormOperateUtil.setSwitchButtonVisible(this.getModel(), this.getView(), "changeapplier");
        this.initLableValue("bindData");
        DynamicObject biztype = (DynamicObject)this.getModel().getValue("biztype");
        // The business project field is editable only while a business type is selected.
        if (biztype != null) {
            this.setBizProjectEnable(true);
        } else {
            this.setBizProjectEnable(false);
        }

        this.setTallyEntryView();
    }

    /**
     * writeoff 为 2 时锁定各分录行的主表项目
     */
    private void setTallyEntryView() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int entryRowCount = model.getEntryRowCount("tallyentryentity");
        String writeoff = (String) model.getValue("writeoff");
        if (StringUtils.equals(writeoff,"2")) {
            for(int i = 0; i < entryRowCount; ++i) {
                view.setEnable(Boolean.valueOf(false), i, new String[]{"maincfitem"});
            }
        }

    }

    public void entryGridBindData(EntryGridBindDataEvent e) {
        log.info("【==性能检查==】 开始执行entryGridBindData___" + System.currentTimeMillis());
        EntryGridBindDataListener.super.entryGridBindData(e);
        IDataModel model = this.getModel();

        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        Set<Long> accountIds = new HashSet();

        for(int i = 0; i < tallyEntries.size(); ++i) {
            DynamicObject row = (DynamicObject)tallyEntries.get(i);
            DynamicObject account = row.getDynamicObject("account");
            if (account != null) {
                Long accountId = account.getLong("id");
                accountIds.add(accountId);
            }
        }

        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", accountIds)};
        String selectField = "id, isqty, acctcurrency, currencyentry.currency";
        Map<Object, DynamicObject> actsMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", selectField, qFilters);
        // The cache result is re-keyed by the Long account id, so the row loop can look accounts
        // up with account.getLong("id").
        Map<Long, DynamicObject> accountsMap = new HashMap(actsMap.size());
        Iterator accountMain = actsMap.values().iterator();

        while(accountMain.hasNext()) {
            DynamicObject account = (DynamicObject)accountMain.next();
            accountsMap.put(account.getLong("id"), account);
        }
        log.info("【==性能检查==】 遍历分录查询会计科目结束___" + System.currentTimeMillis());
        // This stays true only if no row's account is a quantity account. In that case the linked
        // fields are hidden once for the whole grid.
        boolean hideField = true;

        for(int i = 0; i < tallyEntries.size(); ++i) {
            DynamicObject row = (DynamicObject)tallyEntries.get(i);
            DynamicObject account = row.getDynamicObject("account");
            if (account != null) {
                Long accountId = account.getLong("id");
                this.setCurrencyFieldAction(accountId, i, accountsMap);
                // Accounts missing from the cached lookup still get the currency handling, but
                // their linked fields are neither enabled nor disabled.
                if (accountsMap.get(accountId) != null) {
                    if (((DynamicObject)accountsMap.get(accountId)).getBoolean("isqty")) {
                        //数量核算科目需显示并启用关联字段
                        this.setLinkedFieldVisiableWithAccountChanged(true, accountId);
                        this.setLinkedFieldEnableWithAccountChanged(true, i);
                        hideField = false;
                    } else {
                        this.setLinkedFieldEnableWithAccountChanged(false, i);
                    }
                }
            }
        }
        log.info("【==性能检查==】 遍历分录判断字段锁定行性结束___" + System.currentTimeMillis());
        if(hideField) {
            this.setLinkedFieldVisiableWithAccountChanged(false, (Long)null);
        }
        // Expiry-date and cash-flow columns are shown or hidden from checks over the whole model,
        // not per row.
        boolean result = accheckVerify(this.getModel());
        if(!result) {
            this.setExpiredateVisible(false);
        } else {
            this.setExpiredateVisible(true);
        }
        boolean cResult = cashFlowVerify(this.getModel());
        if(!cResult){
            this.setCashFlowVisible(false);
        }else {
            this.setCashFlowVisible(true);
        }
        log.info("【==性能检查==】 结束执行entryGridBindData___" + System.currentTimeMillis());
    }

    private void rebuildRateTypeAndRate() {
        DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity("tallyentryentity");
        for(int i = 0; i < sourceTallyEntries.size(); ++i) {
            this.setExRateWithRateDateChanged(i);
        }
        return;
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("assgrpdesc".equals(key)) {
            this.showAssgrpEdit();
        } else if ("maincfassgrp".equals(key)) {
            this.showMainAssgrpEdit();
        } else if ("changeapplier".equals(key)) {
            //校验是否申请人变更
            FormOperateUtil.clickSwitchButton(evt, this.getModel(), this.getView(), this, "changeapplier");
        }

    }

    public void entryRowDoubleClick(RowClickEvent evt) {
        String status = (String)this.getModel().getValue("billstatus");
        // The debit/credit swap is offered only while billstatus is "A".
        if (status.equals("A")) {
            EntryGrid entryGrid = (EntryGrid)this.getControl("tallyentryentity");
            String nameField = entryGrid.getEntryState().getFocusField();
            if (nameField.equals("standardamount")) {
                this.exchangeAmt("standardamount", "loanstanamount", evt.getRow());
            } else if (nameField.equals("loanstanamount")) {
                this.exchangeAmt("loanstanamount", "standardamount", evt.getRow());
            }
        }

    }

    private void exchangeAmt(String source, String tar, int row) {
        EntryGrid entryGrid = (EntryGrid)this.getControl("tallyentryentity");
        BigDecimal s = (BigDecimal)entryGrid.getModel().getValue(source, row);
        BigDecimal t = (BigDecimal)entryGrid.getModel().getValue(tar, row);
        // Values swap only when the double-clicked column is empty or zero and the other column
        // holds a non-zero amount. With standardamount 0 and loanstanamount 100, the result is
        // standardamount 100 and loanstanamount 0. A null source moves null into the other column.
        if ((s == null || s.signum() == 0) && t != null && t.signum() != 0) {
            entryGrid.getModel().setValue(tar, s, row);
            entryGrid.getModel().setValue(source, t, row);
        }

    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        IDataModel dataModel = this.getModel();
        if (StringUtils.equals("accountChanged", e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                Object bookType = dataModel.getValue("accountbook");
                if (bookType instanceof DynamicObject) {
                    Long bookTypeId = ((DynamicObject)bookType).getLong("id");
                    Object org = dataModel.getValue("tallycompany");
                    if (org == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]));
                        return;
                    }
                    // The organisation is checked before the rate table is reset. If it is empty,
                    // the method returns before the entry rows are deleted.
                    Long orgId = ((DynamicObject)org).getLong("id");
                    //按组织和账簿类型重设汇率表和本位币
                    this.setExRateTableAndBaseCurrencyForLink(orgId, bookTypeId);
                }
                int entryCount = dataModel.getEntryRowCount("tallyentryentity");
                int[] rowIndex = new int[entryCount];

                // The loop starts at 1 because the array's first element already defaults to 0. So
                // every row index ends up in the array, and all rows are deleted; three rows give
                // [0, 1, 2].
                for(int i = 1; i < entryCount; ++i) {
                    rowIndex[i] = i;
                }
                //选择账簿类型清空分录
                dataModel.deleteEntryRows("tallyentryentity", rowIndex);
            } else {
                Long hisBookTypeId = (Long)SerializationUtils.fromJsonString((String)this.getPageCache().get("cache_booktype_id"), Long.class);
                // The flag is put before setValue, so it is already in the cache when accountbook
                // changes back to the previous value.
                this.getPageCache().put("booktype_reset_flag", "1");
                dataModel.setValue("accountbook", hisBookTypeId);
            }

            // The cached previous book type is removed after either answer, so it is used at most
            // once.
            this.getPageCache().remove("cache_booktype_id");
        } else if (StringUtils.equals("submit", e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // The flag is put before the submit operation is invoked, so it is present while
                // that operation runs.
                this.getPageCache().put("is_submit", "1");
                this.getView().invokeOperation("submit");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("提交失败。", "ManualTallyFormPlugin_68", "fi-fr-formplugin", new Object[0]));
            }
        } else if (StringUtils.equals("property_changed_abstract", e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // The template ids were cached as a Base64-serialised list under
                // cache_manual_tally_tpl_id.
                List<Long> tplIds = (List)SerializationUtils.deSerializeFromBase64((String)this.getPageCache().get("cache_manual_tally_tpl_id"));
                List<QFilter> qFilters = new ArrayList(2);
                qFilters.add(new QFilter("id", "in", tplIds));
                this.showManualTallyTplListPage(qFilters);
            }
        } else {
            Object result;
            if (StringUtils.equals("CALLBACKID_RATEVERIFYTAG_CHANGED_COPY", e.getCallBackId())) {
                if (e.getResult() == MessageBoxResult.Yes) {
                    this.rebuildRateTypeAndRate(false);
                    //原币反算时按借方或贷方本位币金额重新计算各分录行
                    result = dataModel.getValue("oribackcal");
                    boolean oriBackCal = (boolean)result;
                    if(oriBackCal){
                        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("tallyentryentity");
                        for (int i = 0; i < entryEntity.size(); i++) {
                            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
                            BigDecimal tallyAmount = dynamicObject.getBigDecimal("tallyamount");
                            BigDecimal loanamount = dynamicObject.getBigDecimal("loanamount");
                            BigDecimal standardamount = dynamicObject.getBigDecimal("standardamount");
                            BigDecimal loanstanamount = dynamicObject.getBigDecimal("loanstanamount");
                            // Debit is used when tallyamount is non-zero, or when tallyamount,
                            // loanamount and loanstanamount are all zero. For example, tallyamount
                            // 0 with loanamount 50 recalculates from loanstanamount.
                            boolean isStandArdAmount = (BigDecimal.ZERO.compareTo(tallyAmount) != 0) || (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && BigDecimal.ZERO.compareTo(loanamount) == 0 && BigDecimal.ZERO.compareTo(loanstanamount) == 0);
                            if(isStandArdAmount){
                                changedAmount(standardamount,i);
                            }else {
                                changedAmount(loanstanamount,i);
                            }
                        }
                    }
                }
                // This runs whether or not the user confirmed, and the iscopy flag is always
                // dropped afterwards.
                this.priceBackCalAction(true);
                this.getView().getPageCache().remove("iscopy");
            } else if (StringUtils.equals("CALLBACKID_RATEVERIFYTAG_CHANGED", e.getCallBackId())) {
                if (e.getResult() == MessageBoxResult.Yes) {
                    // The rate verify tag is reset and the model marked unchanged before the
                    // book-date handling runs again with the current date.
                    this.getModel().setValue("rateverifytag", Boolean.valueOf(false));
                    this.getModel().setDataChanged(false);
                    this.onBookDateChanged(this.getModel().getValue("bookdate"));
                } else {
                    result = this.getPageCache().get("BOOKDATE");
                    // The previous bookdate is read back from the JSON string cached under
                    // BOOKDATE.
                    Date date = (Date)JSON.parseObject((String)result, Date.class);
                    // The restore is wrapped in beginInit/endInit so it is applied as
                    // initialisation rather than as a user edit. updateView is then needed to show
                    // the restored date.
                    dataModel.beginInit();
                    dataModel.setValue("bookdate", date);
                    dataModel.endInit();
                    this.getView().updateView("bookdate");
                }
            }
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IDataModel model = this.getModel();
        this.setButtonVisible();
        this.fieldEditControl();
        FormOperateUtil.setSwitchButtonVisible(this.getModel(), this.getView(), "changeapplier");
        if ((e.getSource() instanceof Save || e.getSource() instanceof Submit) && e.getOperationResult().isSuccess()) {
            // After a successful save or submit, the accounting organisation can no longer be
            // changed on this form.
            this.getView().setEnable(Boolean.FALSE, new String[]{"tallycompany"});
        }

        if ("genvoucher".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            QFilter filter = new QFilter("sourcebillid", "=", model.getValue("id"));
            // The voucher is found through the tracker record whose sourcebillid is this bill's
            // id. If no record exists, no page is opened.
            DynamicObject dapTracker = QueryServiceHelper.queryOne("ai_daptracker", "voucherid", new QFilter[]{filter});
            if (dapTracker != null) {
                this.showVoucherPage(dapTracker.getLong("voucherid"));
            }
        }

        if ("assgrpdefval".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            Long orgId = this.getBaseDataId("tallycompany");
            Long bookTypeId = this.getBaseDataId("accountbook");
            if (orgId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]));
                return;
            }

            if (bookTypeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择账簿类型。", "ManualTallyFormPlugin_7", "fi-fr-formplugin", new Object[0]));
                return;
            }

            AccountBookInfo bookInfo = AsstactTypeUtil.getBookFromAccSys(orgId, bookTypeId);
            if (bookInfo == null) {
                return;
            }

            Long bookId = bookInfo.getId();
            Long accountTableId = bookInfo.getAccountTableId();
            AsstactTypeUtil.showAssgrpDefVal(this.getView(), orgId, bookId, accountTableId);
        }

        if ("deletevoucher".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            this.isGenVoucher(successPkIds, "0");
        }

        Object orgObj;
        Object bookTypeObj;
        Long orgId;
        if ("settings".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            orgObj = this.getModel().getValue("tallycompany_id");
            bookTypeObj = this.getModel().getValue("accountbook_id");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ManualTallyFormPlugin_39", "fi-fr-formplugin", new Object[0]));
                return;
            }

            if (bookTypeObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("账簿不能为空。", "ManualTallyFormPlugin_40", "fi-fr-formplugin", new Object[0]));
                return;
            }

            // The ids are read as generic values and converted through their string form.
            orgId = Long.valueOf(orgObj.toString());
            Long bookTypeId = Long.valueOf(bookTypeObj.toString());
            this.showSettingsBill(orgId, bookTypeId);
        }

        if ("tpl_export".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            Long userId = ContextUtil.getUserId();
            // An organisation id of 0 is handled the same as a missing one, and so is a book type
            // id of 0.
            orgId = 0L;
            orgObj = this.getModel().getValue("tallycompany_id");
            if (orgObj != null && !orgObj.equals(0L)) {
                orgId = Long.valueOf(orgObj.toString());
                bookTypeObj = this.getModel().getValue("accountbook_id");
                if (bookTypeObj != null && !bookTypeObj.equals(0L)) {
                    // Only a result of exactly 1 counts as having the add permission on the
                    // template bill.
                    int hasAddPermission = PermissionServiceHelper.checkPermission(userId, orgId, "fr", "fr_manualtally_tpl", PermissionItemEnum.ADD.getId());
                    if (hasAddPermission != 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“模式单据”的“新增”权限，请联系管理员。", "ManualTallyFormPlugin_43", "fi-fr-formplugin", new Object[0]));
                        return;
                    }

                    this.showManualTallyTplExportPage();
                    // The submit flag is cleared once the export page has been requested. It is
                    // also cleared after a successful unsubmit.
                    this.getPageCache().remove("is_submit");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前核算组织的账簿类型为空，请联系管理员设置。", "ManualTallyFormPlugin_47", "fi-fr-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ManualTallyFormPlugin_39", "fi-fr-formplugin", new Object[0]));
            }
        }

        if ("unsubmit".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            this.getPageCache().remove("is_submit");
        }

    }

}
