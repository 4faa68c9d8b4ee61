package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.DynamicObjectUtils;
import kd.fi.fr.utils.FormOperateUtil;
import kd.fi.fr.utils.PeriodUtil;

/**
 * 手工记账模板
 *
 */
public class ManualTallyTplFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
        RowClickEventListener {
    private DynamicObjectCollection getAssgrpTypeIdsFromAccount(Long accountId) {
        // The cache is per thread and keyed by class name plus id, so repeated lookups for the
        // same account within one request load it only once.
        String threadCacheKey = getClass().getName() + accountId;
        return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {
            DynamicObject accountFromDb = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
                    "checkitementry.asstactitem, checkitementry.isrequire", new QFilter("id", "=",   accountId).toArray());
            return accountFromDb.getDynamicObjectCollection("checkitementry");
        });
    }

    private DynamicObjectCollection getAssgrpTypeIdsFromMainCfItem(Long mainCfItemId) {
        // This uses the same key prefix as the account lookup, with the cash flow item id
        // appended.
        String threadCacheKey = getClass().getName() + mainCfItemId;
        return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {
            DynamicObject mainCfItemFromDb = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
                    "assistentry.asstypeid, assistentry.isrequire", new QFilter("id", "=", mainCfItemId).toArray());
            return mainCfItemFromDb.getDynamicObjectCollection("assistentry");
        });
    }

    /**
     * 计算分录主表金额：以分录标准金额/标准贷方金额为基础, 根据主表现金流量项目的方向，赋对应的正负号
     *
     * @param rowIndex
     */
    private void calMaincfAmount(int rowIndex) {
        IDataModel model = getModel();
        DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
        DynamicObject account = (DynamicObject) row.getDynamicObject("account");
        if (account == null) {
            return;
        }

        boolean isCash = account.getBoolean("iscash");
        boolean isBank = account.getBoolean("isbank");
        boolean isCashEquivalent = account.getBoolean("iscashequivalent");
        // Cash, bank and cash-equivalent accounts return before any write, so their main cash flow
        // amount keeps whatever value it already had.
        if (isCash || isBank || isCashEquivalent) {
            return;
        }

        DynamicObject maincfItem = (DynamicObject) row.getDynamicObject("maincfitem");
        if (maincfItem == null)
            return;

        BigDecimal tallyStdAmount = (BigDecimal) row.getBigDecimal("standardamount");
        BigDecimal loanStdAmount = (BigDecimal) row.getBigDecimal("loanstanamount");
        String direction = (String) maincfItem.getString("direction");
        BigDecimal maincfAmount = BigDecimal.ZERO;
        // Debit wins: a non-zero standard debit amount is used even when a credit amount is also
        // present. Inflow "i" negates a debit and keeps a credit, outflow "o" does the opposite.
        // For example, debit 100 with "i" gives -100 and with "o" gives 100, while debit 0 and
        // credit 100 with "i" gives 100. Any other direction, or both amounts zero, writes 0.
        if (tallyStdAmount.compareTo(BigDecimal.ZERO) != 0) { //如果借方金额不为0, 以借方金额为基础；否则以贷方金额为基础
            if ("i".equals(direction)) {
                maincfAmount = tallyStdAmount.negate(); //反负
            } else if ("o".equals(direction)) {
                maincfAmount = tallyStdAmount;
            }
        } else if (loanStdAmount.compareTo(BigDecimal.ZERO) != 0) {
            if ("i".equals(direction)) {
                maincfAmount = loanStdAmount;
            } else if ("o".equals(direction)) {
                maincfAmount = loanStdAmount.negate(); //反负
            }
        }

        model.setValue("maincfamount", maincfAmount, rowIndex);
    }

    private void setPeriodWithDateChanged(Date propValue, Date beginDate, Long periodType) {
        DynamicObject[] periods = PeriodUtil.getPeriodByDate(propValue, beginDate, "id", periodType);
        if (periods == null || periods.length == 0) {
            return;
        } else if (periods.length == 1) {
            updatePeriod(periods[0]);
            this.getView().setEnable(false, new String[]{"period"});
        } else {
            updatePeriod(periods[0]);
            this.getView().setEnable(true, new String[]{"period"});
        }
    }

    private void setLinkedFieldWithRelatedBillChanged(int rowIndex) {
        IDataModel dataModel = this.getModel();
        // A new related bill makes the row's old bill number stale, so it is cleared.
        dataModel.setValue("relatebillno", null, rowIndex);
    }

    private void setLinkedFieldWithRelatedBillNoChanged(Object propValue) {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");

        for (int i = 0; i < tallyEntry.size(); i++) {
            DynamicObject row = (DynamicObject) tallyEntry.get(i);
            String relateBillNo = row.getString("relatebillno");
            // Only rows with a blank bill number take the header value, so numbers typed per row
            // are kept.
            if (StringUtils.isBlank(relateBillNo))
                dataModel.setValue("relatebillno", propValue, i);
        }
    }

    private void setLinkedFieldEnableWithAccountChanged(boolean isEnable, int rowIndex) {
        IFormView view = this.getView();
        BasedataEdit unitField = (BasedataEdit) view.getControl("unit");
        // Passing a null key with a row index changes the enabled state of that row only.
        unitField.setEnable(null, isEnable, rowIndex);
        DecimalEdit amountField = (DecimalEdit) view.getControl("quantities");
        amountField.setEnable(null, isEnable, rowIndex);
        AmountEdit curField = (AmountEdit) view.getControl("price");
        curField.setEnable(null, isEnable, rowIndex);
        AmountEdit baseCurFiled = (AmountEdit) view.getControl("baseprice");
        baseCurFiled.setEnable(null, isEnable, rowIndex);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel dataModel = this.getModel();
        DynamicObject tplObj = (DynamicObject) dataModel.getDataEntity();
        Long groupId = tplObj.getLong("group_id");
        Object operation = args.getSource();
        if (operation instanceof Save) {
            if (isNullOrZero(groupId) || !DynamicObjectUtils.isEntityExist("fr_manualtally_tpl_group", groupId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("模式单据类别已删除。", "ManualTallyTplFormPlugin_5", "fi-fr-formplugin"));
                args.setCancel(true);
            }
        } else if (operation instanceof Submit) {
            String errorInfo = this.verifyAmountMul();
            if (StringUtils.isNotBlank(errorInfo)) {
                // A "1" in is_submit means the user has already answered the amount confirmation,
                // so the flag is removed and submit goes on once without asking again. Without the
                // flag, the question is shown and this submit is cancelled.
                String isSubmit = this.getPageCache().get("is_submit");
                if (!StringUtils.equals(isSubmit, "1")) {
                    this.getView().showConfirm(errorInfo, MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("submit", this));
                    args.setCancel(true);
                } else {
                    this.getPageCache().remove("is_submit");
                }
            }
            // The group check runs even after a confirmed submit, so a deleted or empty group
            // still cancels it.
            if (isNullOrZero(groupId) || !DynamicObjectUtils.isEntityExist("fr_manualtally_tpl_group", groupId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("模式单据类别已删除。", "ManualTallyTplFormPlugin_5", "fi-fr-formplugin"));
                args.setCancel(true);
            }
        } else if (operation instanceof CopyEntryRow) {
            // This flag tells afterAddRow that the rows about to be added are copies; afterAddRow
            // removes it when it is done.
            this.getPageCache().put("copyentry", "1");
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        getModel();

        if (StringUtils.equals(itemKey, "bar_save")) {
            checkStdAmountPrecision(evt);
        } else if (StringUtils.equals(itemKey, "bar_submit")) {
            checkStdAmountPrecision(evt);
            verifyCashFlowItemIsLeafWhenSubmit(evt);
        }
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        IDataModel model = getModel();
        String proName = e.getEntryProp().getName();
        if ("tallyentryentity".equals(proName)) {
            // Sums and linked-field visibility are recomputed because the deleted row may have
            // been the last one that needed them.
            this.setSumBaseAmountWithAmountChanged();
            this.hideLinkedFieldWithAccountChanged();
            this.hideCurrencyFieldWithAccountChanged();

            // If the remaining rows no longer pass the cash flow check, the cash flow section is
            // hidden and its data is cleared.
            boolean cResult = cashFlowVerify(model);
            if (!cResult) {
                setCashFlowVisible(false);
                clearCashFlowData();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A dialog closed without data changes nothing. This check also guards the map casts
        // below.
        if (returnData == null) {
            return;
        }

        if ("assgrpdesc".equals(actionId)) {
            Map<String, Object> returnParams = (Map<String, Object>) returnData;
            Object rowIndexObj = returnParams.get("index");
            if (rowIndexObj == null) {
                return;
            }
            int rowIndex = Integer.parseInt(rowIndexObj.toString());
            Object jsonVal = returnParams.get("json");
            if (StringUtils.isNotBlank(jsonVal)) {
                // The dialog returns the assist rows as a Base64-serialized collection.
                DynamicObjectCollection returnDyns = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(jsonVal.toString());

                DynamicObject rowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
                // The display text is set on the row entity before the view refresh, so updateView
                // shows the new value.
                rowEntity.set("assgrpdesc", returnParams.get("express"));
                setAsstactEntryData(rowEntity, returnDyns);
                view.updateView("assgrpdesc", rowIndex);
                EntryGrid grid = (EntryGrid) view.getControl("tallyentryentity");
                grid.selectRows(rowIndex);
            }

            // 选择辅助核算后，重新初始化主表项目的辅助核算
            maincfAssgrpInitAction(model.getValue("maincfitem", rowIndex), rowIndex);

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
                DynamicObject rowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
                rowEntity.set("maincfassgrp", returnParams.get("express"));
                setMainAsstactEntryData(rowEntity, returnDyns);
                view.updateView("maincfassgrp", rowIndex);
                EntryGrid grid = (EntryGrid) view.getControl("tallyentryentity");
                grid.selectRows(rowIndex);
            }
        } else if ("changeapplierclose".equals(actionId)) {
            FormOperateUtil.switchButtonclosedCallBack(e, getModel(), getView(), "company", "org", "applierposition", "biztype");
        }
    }

    /**
     * 科目是否支持多币别
     *
     * @param accountId
     * @return
     */
    private boolean isSupportOtherCurrency(Long accountId) {
        String selectField = "acctcurrency";
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", accountId)};
        DynamicObject qryObj = QueryServiceHelper.queryOne("bd_accountview", selectField, qFilters);
        Object labelTmp = qryObj.get(selectField);
        // An empty currency setting counts as single-currency, the same as "nocurrency".
        if (labelTmp == null)
            return false;

        String label = labelTmp.toString();
        return !StringUtils.equals(label, "nocurrency");
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        String proName = e.getEntryProp().getName();
        // This flag stays set while the row is being filled and is removed at the end for tally
        // entry rows.
        this.getPageCache().put("isAddEntry", "1");
        if ("tallyentryentity".equals(proName)) {
            IDataModel dataModel = this.getModel();
            int addRowIndex = e.getRowDataEntities()[0].getRowIndex();
            String rateTable = this.getPageCache().get("exRateTable");

            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowData : rowDataEntities) {
                int rowIndex = rowData.getRowIndex();
                // The cached rate table fills only rows whose exchangerate is still empty, so a
                // value already present is kept.
                if (StringUtils.isNotBlank(rateTable) && dataModel.getValue("exchangerate", rowIndex) == null) {
                    dataModel.setValue("exchangerate", rateTable, rowIndex);
                }
            }

            // Currency, quantity and rate editability are set for the first added row only.
            Object account = dataModel.getValue("account", addRowIndex);
            if (account != null) {
                long  accountId = ((DynamicObject) account).getLong("id");
                boolean supportOtherCurrency = this.isSupportOtherCurrency(accountId);
                BasedataEdit curField = (BasedataEdit) this.getView().getControl("cuscurrency");
                DecimalEdit oriAmountField = (DecimalEdit) this.getView().getControl("oriamount");
                if (!supportOtherCurrency) {
                    curField.setEnable(null, false, addRowIndex);
                    oriAmountField.setEnable(null, false, addRowIndex);
                } else {
                    curField.setEnable(null, true, addRowIndex);
                    oriAmountField.setEnable(null, true, addRowIndex);
                }
                boolean isQty = AccountBookUtil.isAmountAccountSubject(accountId);
                if (isQty) {
                    this.setLinkedFieldEnableWithAccountChanged(true, addRowIndex);
                } else {
                    this.setLinkedFieldEnableWithAccountChanged(false, addRowIndex);
                }
                DecimalEdit exrateField = (DecimalEdit) this.getView().getControl("exrate");
                if (this.isCusCurrencyEqualsCurrency(addRowIndex)) {
                    exrateField.setEnable(null, false, addRowIndex);
                } else {
                    exrateField.setEnable(null, true, addRowIndex);
                }
            }

            this.setSumBaseAmountWithAmountChanged();
            this.hideLinkedFieldWithAccountChanged();

            copyRelateBillInfoAfterAddRow(dataModel, addRowIndex);
            String copyFlag = this.getPageCache().get("copyentry");
            if ("1".equals(copyFlag)) {
                // The copy source is the entry's current row, so that row must still be selected
                // when the copied rows arrive.
                int fromIndex = dataModel.getEntryCurrentRowIndex("tallyentryentity");
                DynamicObject fromRow = dataModel.getEntryRowEntity("tallyentryentity", fromIndex);
                DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
                DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");
                RowDataEntity[] rowEntity = e.getRowDataEntities();
                //复制选中行，包含辅助核算信息            
                for (RowDataEntity rowDataEntity : rowEntity) {
                    int toIndex = rowDataEntity.getRowIndex();
                    DynamicObject toRow = dataModel.getEntryRowEntity("tallyentryentity", toIndex);

                    DynamicObjectCollection toRowSub = toRow.getDynamicObjectCollection("asstactentry");
                    DynamicObjectCollection toRowMainSub = toRow.getDynamicObjectCollection("mainasstactentry");
                    // The copied rows' sub-entries are emptied first so the source's assist rows
                    // are not added twice.
                    toRowSub.clear();
                    toRowMainSub.clear();

                    DynamicObject maincfitem = toRow.getDynamicObject("maincfitem");
                    if (maincfitem != null) {
                        boolean isLeafResult = maincfitem.getBoolean("isleaf");
                        if (!isLeafResult) {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyTplFormPlugin_0",
                                            "fi-fr-formplugin"), dataModel.getEntryRowCount("tallyentryentity"))
                            );
                            this.getModel().setValue("maincfitem", null, dataModel.getEntryRowCount("tallyentryentity") - 1);
                        }
                    }

                    for (DynamicObject asstSubRow : asstSubEntry) {
                        DynamicObject newRow = toRowSub.addNew();
                        DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                        for (IDataEntityProperty property : properties) {
                            // The id is skipped so each copied sub-row keeps the id it was given
                            // by addNew and shares none with the source row.
                            if (!"id".equals(property.getName()))
                                newRow.set(property.getName(), asstSubRow.get(property.getName()));
                        }
                    }

                    for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
                        DynamicObject newRow = toRowMainSub.addNew();
                        DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                        for (IDataEntityProperty property : properties) {
                            if (!"id".equals(property.getName()))
                                newRow.set(property.getName(), mainAsstSubRow.get(property.getName()));
                        }
                    }

                    toRow.set("asstactentry", toRowSub);
                    toRow.set("mainasstactentry", toRowMainSub);
                }

                // Removing the flag here keeps later ordinary row adds from being treated as
                // copies.
                this.getPageCache().remove("copyentry");
            } else {
                // Only newly added rows that are not copies take the header abstract as their
                // default.
                dataModel.setValue("tallyabstract", dataModel.getValue("abstract"), addRowIndex);
            }
            this.getPageCache().remove("isAddEntry");
        }
    }


    private void copyRelateBillInfoAfterAddRow(IDataModel dataModel, int addRowIndex) {
        Object relateBill = dataModel.getValue("relatedbill", addRowIndex);
        Object relateBillNo = dataModel.getValue("relatebillno", addRowIndex);
        // A new row with neither a related bill nor a bill number inherits both from the row
        // above. The first row never inherits.
        if (relateBill == null && StringUtils.isBlank(relateBillNo) && addRowIndex >= 1) {
            Object oldBill = dataModel.getValue("relatedbill", addRowIndex - 1);
            dataModel.setValue("relatedbill", oldBill, addRowIndex);
            Object oldBillNo = dataModel.getValue("relatebillno", addRowIndex - 1);
            dataModel.setValue("relatebillno", oldBillNo, addRowIndex);
        }
    }

    private void setUnitWithAccountChanged(Long accountId, int rowIndex) {
        Long unitId =  AccountBookUtil.getUnitIdBasedAccountSubject(accountId);
        // An id of 0 is treated the same as no unit and clears the field.
        if (unitId == null || unitId.equals(0L)) {
            this.getModel().setValue("unit", null, rowIndex);
        } else {
            this.getModel().setValue("unit", unitId, rowIndex);
        }

    }

    private boolean isCusCurrencyEqualsCurrency(int rowIndex) {
        IDataModel dataModel = getModel();
        Object cusCurrency = dataModel.getValue("cuscurrency_id", rowIndex);
        Object currency = this.getModel().getValue("currency_id");
        // The row currency is compared with the header currency. Two nulls count as equal, which
        // disables the rate field.
        return ObjectUtils.nullSafeEquals(cusCurrency, currency);
    }

    private void setSumBaseAmountWithAmountChanged() {
        this.setSumAmountField();
    }

    private void changedAmount(BigDecimal amount, int rowIndex) {
        IDataModel dataModel = this.getModel();
        BigDecimal rate = (BigDecimal) dataModel.getValue("exrate", rowIndex);
        // A zero rate leaves oriamount untouched. The rounding precision is taken from the row's
        // own currency.
        if (BigDecimal.ZERO.compareTo(rate) != 0) {
            RateType ratetype = RateType.getRateType((String) dataModel.getValue("ratetype", rowIndex));
            IRateCalculator rateCalculator = ratetype.getRateCalculator();
            int precision = ((DynamicObject) dataModel.getValue("cuscurrency", rowIndex)).getInt("amtprecision");
            dataModel.setValue("oriamount", rateCalculator.calOriAmount(rate, amount, precision), rowIndex);
        }
    }

    private void setAmountWithPriceChanged(BigDecimal price, int rowIndex){
        IDataModel dataModel = this.getModel();
        BigDecimal quantity = (BigDecimal) dataModel.getValue("quantities", rowIndex);
        // A zero quantity leaves the amount unchanged.
        if (BigDecimal.ZERO.compareTo(quantity) != 0) {
            setAmount(price, quantity, dataModel, rowIndex);
        }
    }

    private void setAmountWithQuantityChanged(BigDecimal quantity, int rowIndex){
        IDataModel dataModel = this.getModel();
        Object account = dataModel.getValue("account",rowIndex);
        if (account == null) {
            return;
        }else {
            Long accountId = ((DynamicObject) account).getLong("id");
            boolean isSupport = this.isSupportOtherCurrency(accountId);
            BigDecimal price;
            // Accounts that allow other currencies price in the row currency; all other accounts
            // use the base price.
            if (isSupport) {
                price = (BigDecimal) dataModel.getValue("price", rowIndex);
            } else {
                price = (BigDecimal) dataModel.getValue("baseprice", rowIndex);
            }
            // A zero price leaves the amount unchanged.
            if (BigDecimal.ZERO.compareTo(price) != 0) {
                setAmount(price, quantity, dataModel, rowIndex);
            }
        }
    }

}
