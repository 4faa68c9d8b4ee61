package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.PeriodUtil;

/**
 * @description 手工登记表单插件
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

    /**
    * 通过基础资料的汇率表，自动填充汇率
    * @param exRateTable 汇率表id
    * @param currency 分录币别id
    * @param rateDate 汇率日期
    * @param rowIndex 分录行号
    * @return 是否成功设置汇率
    */
    private boolean setExRateForLink(Long exRateTable, Long currency, Date rateDate, int rowIndex) {
        IDataModel dataModel = this.getModel();
        // The header currency is the target of the conversion, so it must be filled before a row
        // rate is set.
        Long dstCurrency = ((DynamicObject)dataModel.getValue("currency")).getLong("id");
        // 分录币别与本位币相同时，汇率为1，不用查询汇率表
        if (Objects.equals(currency, dstCurrency)) {
            dataModel.setValue("exrate", BigDecimal.ONE, rowIndex);
            // A same-currency row is always stored as a direct rate of 1, so the rate type matches
            // a rate that was never looked up.
            dataModel.setValue("ratetype", RateType.DIRECT_RATE.getStrValue(), rowIndex);
            return true;
        } else {
            ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exRateTable, currency, dstCurrency, rateDate);
            // A rate found without a value counts as missing.
            if (exchangeRate != null && exchangeRate.getValue() != null) {
                dataModel.setValue("ratetype", exchangeRate.getRateType().getStrValue(), rowIndex);
                dataModel.setValue("exrate", exchangeRate.getValue(), rowIndex);
                return true;
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("汇率表无对应的转换汇率，请联系管理员配置。", "ManualTallyFormPlugin_15", "fi-fr-formplugin", new Object[0]));
                // Both rate fields are cleared on failure. This stops a rate from an earlier
                // currency or date staying on the row, and the false return lets the caller stop.
                dataModel.setValue("ratetype", null, rowIndex);
                dataModel.setValue("exrate", null, rowIndex);
                return false;
            }
        }
    }

    /**
     * 不能填写未来日期
     * 不能设置过去日期
     */
    private void dateControl() {
        // The bookdate bound comes from the current company and account book. It is out of date
        // after either changes until this runs again.
        this.canNotPutFutureDate("applydate");
        this.canNotSetPastDate("bookdate");
    }

    private Date getCurPeriodBeginDate() {
        IDataModel dataModel = this.getModel();
        Object orgTmp = dataModel.getValue("tallycompany");
        Object bookTmp = dataModel.getValue("accountbook");
        if (orgTmp != null && bookTmp != null) {
            Long orgId = ((DynamicObject)orgTmp).getLong("id");
            Long bookId = ((DynamicObject)bookTmp).getLong("id");
            return this.getCurPeriodBeginDate(orgId, bookId);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the book has no current period. Callers treat null as no lower bound.
     */
    private Date getCurPeriodBeginDate(Long orgId, Long bookId) {
        Map<String, Long> periodMap = AccountBookUtil.getCurPriodWithBook(orgId, bookId);
        Long curPeriodId = (Long)periodMap.get("currentPeriod");
        Date beginDate = null;
        if (curPeriodId != null) {
            beginDate = PeriodUtil.getPeriodBeginDate(curPeriodId);
        }

        return beginDate;
    }

    private void canNotSetPastDate(String dataField) {
        Date beginDate = this.getCurPeriodBeginDate();
        // With no company, book or current period, no minimum is set and any past date can be
        // chosen.
        if (beginDate != null) {
            DateEdit bizDate = (DateEdit)this.getControl(dataField);
            bizDate.setMinDate(beginDate);
        }

    }

    private void canNotPutFutureDate(String dataField) {
        DateEdit bizDate = (DateEdit)this.getControl(dataField);
        // The maximum is fixed to the clock time when this runs, not when the user picks the date.
        bizDate.setMaxDate(new Date());
    }

    /**
     * Only the standardamount total is written to the amount field. Both totals go to the page
     * cache as strings. For example, rows of 100.00 and 50.50 give an amount of 150.50. An empty
     * entry writes 0 and caches "0".
     */
    private void setSumAmountField() {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("tallyentryentity");
        BigDecimal lendAmountTotal = BigDecimal.ZERO;
        BigDecimal loanAmountTotal = BigDecimal.ZERO;
        if (entryRowCount > 0) {
            for(int i = 0; i < entryRowCount; ++i) {
                Object lendAmountTmp = model.getValue("standardamount", i);
                Object loanAmountTmp = model.getValue("loanstanamount", i);
                lendAmountTotal = lendAmountTotal.add((BigDecimal)lendAmountTmp);
                loanAmountTotal = loanAmountTotal.add((BigDecimal)loanAmountTmp);
            }
        }

        model.setValue("amount", lendAmountTotal);
        this.getPageCache().put("lendAmountTotal", lendAmountTotal.toString());
        this.getPageCache().put("loanAmountTotal", loanAmountTotal.toString());
    }

    /**
     * 设置按钮显隐
     */
    private void setButtonVisible() {
        String billStatus = (String)this.getModel().getValue("billstatus");
        IFormView view = this.getView();
        // Each status sets only the buttons it names. Any button it leaves out keeps the state the
        // last status gave it, so a new button needs a decision in every branch. An unknown status
        // changes nothing.
        switch(billStatus) {
            case "A":
                view.setVisible(Boolean.TRUE, new String[]{"bar_save"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_del"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_submit1"});
                view.setVisible(Boolean.TRUE, new String[]{"copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_print"});
                view.setVisible(Boolean.TRUE, new String[]{"track"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_genvoucher"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_writeoff"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_import"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_export"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_settings"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_submit1"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_del"});
                view.setEnable(Boolean.FALSE, new String[]{"invalid"});
                break;
            case "B":
                view.setVisible(Boolean.TRUE, new String[]{"bar_audit"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_audit"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_unaudit"});
                view.setVisible(Boolean.TRUE, new String[]{"copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_print"});
                view.setVisible(Boolean.TRUE, new String[]{"track"});
                view.setVisible(Boolean.TRUE, new String[]{"viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"viewflow"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_genvoucher"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_writeoff"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_tpl_import"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_export"});
                view.setEnable(Boolean.TRUE, new String[]{"invalid"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_del"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_settings"});
                break;
            case "C":
                view.setVisible(Boolean.TRUE, new String[]{"copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_print"});
                view.setVisible(Boolean.TRUE, new String[]{"track"});
                view.setVisible(Boolean.TRUE, new String[]{"viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"viewflow"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_genvoucher"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_writeoff"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_save"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_submit1"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_del"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_tpl_import"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_export"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_settings"});
                break;
            case "D":
                view.setVisible(Boolean.TRUE, new String[]{"copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_print"});
                view.setVisible(Boolean.TRUE, new String[]{"viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"viewflow"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_audit"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_genvoucher"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_writeoff"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_save"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_submit1"});
                view.setVisible(Boolean.FALSE, new String[]{"track"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_unaudit"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_audit"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_del"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_tpl_import"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_export"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_settings"});
                break;
            case "E":
                view.setVisible(Boolean.TRUE, new String[]{"copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_print"});
                view.setVisible(Boolean.TRUE, new String[]{"viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"viewflow"});
                view.setVisible(Boolean.TRUE, new String[]{"track"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_save"});
                view.setVisible(Boolean.TRUE, new String[]{"invalid"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_submit1"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_genvoucher"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_writeoff"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_del"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_import"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_export"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_unaudit"});
                view.setEnable(Boolean.TRUE, new String[]{"invalid"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_submit1"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_del"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_settings"});
                break;
            case "F":
                view.setVisible(Boolean.TRUE, new String[]{"copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_print"});
                view.setVisible(Boolean.TRUE, new String[]{"viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"viewflow"});
                view.setVisible(Boolean.TRUE, new String[]{"track"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_save"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_submit1"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_genvoucher"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_writeoff"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_tpl_import"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_export"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_settings"});
                break;
            default:
                break;
        }

    }

    private void fieldEditControl() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        String billStatus = (String)model.getValue("billstatus");
        String writeoff = (String)model.getValue("writeoff");
        //不处于草稿和审核不通过状态
        if (!BillStatusEnum.DRAFT_STATUS.getType().equals(billStatus) && !BillStatusEnum.UNPASS_STATUS.getType().equals(billStatus)) {
            //不处于提交和正在审核状态
            if (!BillStatusEnum.COMITTED_STATUS.getType().equals(billStatus) && !BillStatusEnum.INREVIEW_STATUS.getType().equals(billStatus)) {
                //处于审核通过和作废状态
                if (BillStatusEnum.PASS_STATUS.getType().equals(billStatus) || BillStatusEnum.DISCARD_STATUS.getType().equals(billStatus)) {
                    ((IBillView)view).setBillStatus(BillOperationStatus.AUDIT);
                    // Locked and submitted bills lock the same two entry columns, assgrpdesc and
                    // maincfassgrp. The draft branch below is the only one that unlocks them.
                    proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"assgrpdesc", "sx", false});
                    proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"maincfassgrp", "sx", false});
                }
            } else {
                ((IBillView)view).setBillStatus(BillOperationStatus.SUBMIT);
                proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"assgrpdesc", "sx", false});
                proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"maincfassgrp", "sx", false});
            }
        } else {
            view.setEnable(Boolean.TRUE, new String[]{"contentpanel"});
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"assgrpdesc", "sx", true});
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"maincfassgrp", "sx", true});
        }
        // A writeoff value of "2" locks the two columns whatever the status is. This check has to
        // stay after the status branches, or it would not override the unlock done for draft and
        // unpassed bills.
        if ("2".equals(writeoff)) {
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"assgrpdesc", "sx", false});
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"maincfassgrp", "sx", false});
        }
    }

    /**
     * Each key is filled only while it is blank. A later change of company, book or currency does
     * not refresh a cached id unless the key is cleared first.
     */
    private void putCache() {
        IDataModel dataModel = this.getModel();
        IPageCache cache = this.getPageCache();
        String orgCache = (String)cache.get("companyid");
        if (StringUtils.isBlank(orgCache)) {
            Object org = dataModel.getValue("tallycompany");
            if (org instanceof DynamicObject) {
                Long orgId = ((DynamicObject)org).getLong("id");
                cache.put("companyid", String.valueOf(orgId));
            }
        }

        String accountTypeCache = (String)cache.get("bookType");
        if (StringUtils.isBlank(accountTypeCache)) {
            Object accountType = dataModel.getValue("accountbook");
            if (accountType instanceof DynamicObject) {
                Long accountTypeId = ((DynamicObject)accountType).getLong("id");
                cache.put("bookType", String.valueOf(accountTypeId));
            }
        }

        String baseCurrencyCache = (String)cache.get("baseCurrency");
        if (StringUtils.isBlank(baseCurrencyCache)) {
            Object baseCurrency = dataModel.getValue("currency");
            if (baseCurrency instanceof DynamicObject) {
                Long accountTypeId = ((DynamicObject)baseCurrency).getLong("id");
                cache.put("baseCurrency", String.valueOf(accountTypeId));
            }
        }

        String exrateTable = (String)cache.get("exchangerate");
        if (StringUtils.isBlank(exrateTable)) {
            Object org = dataModel.getValue("tallycompany");
            Object accountType = dataModel.getValue("accountbook");
            if (accountType instanceof DynamicObject && org instanceof DynamicObject) {
                Long orgId = ((DynamicObject)org).getLong("id");
                Long accountTypeId = ((DynamicObject)accountType).getLong("id");
                Map<String, Long> bookInfo = AccountBookUtil.getBaseCurrencyAndExRateTableWithBook(orgId, accountTypeId);
                // An empty map means the book has no currency or rate table data, and the rate
                // table key is left unset.
                if (!bookInfo.isEmpty()) {
                    Long exRateTable = (Long)bookInfo.get("exratetable");
                    cache.put("exRateTable", String.valueOf(exRateTable));
                }

            }
        }
    }

    /**
     * 科目变化时，修改单位、数量和价格字段的显隐
     * @param visiable 是否显示
     * @param accountId 科目id，用于判断显示原币单价还是本位币单价
     */
    private void setLinkedFieldVisiableWithAccountChanged(boolean visiable, Long accountId) {
        IFormView view = this.getView();
        BasedataEdit unitField = (BasedataEdit)view.getControl("unit");
        unitField.setVisible((Boolean)null, visiable);
        DecimalEdit quantitiesField = (DecimalEdit)view.getControl("quantities");
        quantitiesField.setVisible((Boolean)null, visiable);
        AmountEdit priceField = (AmountEdit)view.getControl("price");
        AmountEdit basePriceField = (AmountEdit)view.getControl("baseprice");

        // With no account, or an id of 0, both price fields are hidden whatever visiable says.
        // Unit and quantity still follow visiable.
        if (accountId == null || accountId.equals(0L)) {
            priceField.setVisible((Boolean)null, false);
            basePriceField.setVisible((Boolean)null, false);
            return ;
        }

        // The two price fields are always set to opposite visibility. The account decides which
        // one follows visiable.
        if (this.isSupportOtherCurrency(accountId)) {
            priceField.setVisible((Boolean)null, visiable);
            basePriceField.setVisible((Boolean)null, !visiable);
        } else {
            priceField.setVisible((Boolean)null, !visiable);
            basePriceField.setVisible((Boolean)null, visiable);
        }
    }

    /**
     * 如果分录中没有科目满足 AccountBookUtil.isAmountAccountSubject，则隐藏分录中单位、数量和价格字段
     */
    private void hideLinkedFieldWithAccountChanged() {
        // Rows without an account are skipped. The loop stops at the first account that passes
        // isAmountAccountSubject.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("tallyentryentity");
        boolean hideField = true;
        for (DynamicObject dyo : entrys) {
            Object account = dyo.get("account");
            if (!(account instanceof DynamicObject)) {
                continue;
            }
            long accountId = ((DynamicObject) account).getLong("id");
            if (AccountBookUtil.isAmountAccountSubject(accountId)) {
                hideField = false;
                break;
            }
        }
        // This method only hides fields and never shows them. An empty entry also hides them, and
        // the null account hides both price fields as well.
        if (hideField) {
            setLinkedFieldVisiableWithAccountChanged(false, null);
        }
    }
}
