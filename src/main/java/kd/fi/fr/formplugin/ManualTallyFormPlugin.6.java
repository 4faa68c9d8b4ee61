package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AsstactTypeUtil;

public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

    /*
     * 原币金额change事件重复触发标记
     */
     private int oriamountChangeCount = 0;
     /**
      * 标准金额/本币金额字段change事件重复触发标标记
      */
     private int standardLoanstanamountChangeCount = 0;

    /**
     * 分录数据填充前校验
     * 单据体新增行前校验，以免填入不必要的数据。
     * @param e
     */
    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e) {
        IDataModel dataModel = this.getModel();
        Object org = dataModel.getValue("tallycompany");
        // Rows cannot be added until an org is chosen. The method only notifies; it does not
        // cancel the event.
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织。",
                    "ManualTallyFormPlugin_0", "fi-fr-formplugin",
                    new Object[0]));
            return;
        }
        Object acountBookType = dataModel.getValue("accountbook");
        if (acountBookType == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择账簿类型。",
                    "ManualTallyFormPlugin_7", "fi-fr-formplugin",
                    new Object[0]));
            return;
        }
    }

    /**
     * 单据体新增行后引入特殊业务分录属性数据，如核算项目。
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String proName = e.getEntryProp().getName();
        //新增/插入分录标志
        getPageCache().put("isAddEntry", "1");
        // Only the main entry gets auto-fill and copy handling. Adds to other entries only set and
        // clear "isAddEntry".
        if ("tallyentryentity".equals(proName)) {
            IDataModel dataModel = this.getModel();
            // A negative insert index means the rows were appended, so the last row is taken. For
            // example, 5 rows after an append gives index 4. Only this one index gets the settings
            // further down.
            int addRowIndex = e.getInsertRow() >= 0 ? e.getInsertRow() : dataModel.getEntryRowCount("tallyentryentity") - 1;
            //处理自动填充需求
            DynamicObject autoFillObj = this.getAutoFillObj();
            if (autoFillObj == null) {
                return;
            }
            Map<String, Boolean> autoFillConfigMap = new LinkedHashMap<>();
            //取出单据体自动填充字段
            DynamicObjectCollection autoFillConfigEntry
                    = autoFillObj.getDynamicObjectCollection("autofillconfigentry");
            for (DynamicObject autoFillConfig : autoFillConfigEntry) {
                autoFillConfigMap.put(autoFillConfig.getString("field.number"),
                        autoFillConfig.getBoolean("takelastrow"));
            }
            //复制分录标志
            String copyFlag = this.getPageCache().get("copyentry");
            //处理复制分录的标志需要进行的核算项目处理
            if ("1".equals(copyFlag)) {
                //取所选源分录行
                EntryGrid control = this.getControl("tallyentryentity");
                // The n-th added row takes its sub-entries from the n-th selected row. There must
                // be at least as many selected rows as added rows.
                int[] selectRows = control.getSelectRows();
                int index = 0;
                RowDataEntity[] rowEntity = e.getRowDataEntities();
                for (RowDataEntity rowDataEntity : rowEntity) {
                    // 新增分录行
                    int toIndex = rowDataEntity.getRowIndex();
                    DynamicObject toRow = dataModel.getEntryRowEntity("tallyentryentity", toIndex);
                    //核算项目、主表核算项目
                    DynamicObjectCollection toRowSub = toRow.getDynamicObjectCollection("asstactentry");
                    DynamicObjectCollection toRowMainSub = toRow.getDynamicObjectCollection("mainasstactentry");
                    //先清空 复制行分录的核算项目及分组值
                    toRowSub.clear();
                    toRowMainSub.clear();
                    //获取主表核算组织id、核算期间id
                    long orgId = 0L;
                    DynamicObject org = (DynamicObject) dataModel.getValue("tallycompany");
                    if (org != null) {
                        orgId = org.getLong("id");
                    }
                    long periodId = 0L;
                    DynamicObject period = (DynamicObject) dataModel.getValue("period");
                    if (period != null) {
                        periodId = period.getLong("id");
                    }
                    // 主表项目：按核算组织、期间取对应版本，非末级或不存在时清空并提示
                    DynamicObject maincfitem = toRow.getDynamicObject("maincfitem");
                    if (maincfitem != null) {
                        String maincfitemNumber = (String) maincfitem.get("number");
                        // The cash flow item is looked up again by number for the header's org and
                        // period. An id of 0 is used when either is empty.
                        Optional<CashFlowItemVO> cashFlowItemVO =
                                CashFlowItemHelper.loadSingleForVersion(maincfitemNumber, orgId, periodId);
                        if (cashFlowItemVO.isPresent()) {
                            CashFlowItemVO cashFlowItem = cashFlowItemVO.get();
                            if (cashFlowItem.getLeaf()) {
                                Long id = cashFlowItem.getId();
                                dataModel.setValue("maincfitem", id, toIndex);
                            } else {
                                this.getView().showTipNotification(String.format(ResManager
                                                .loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0])
                                        , toIndex + 1));
                                this.getModel().setValue("maincfitem", null, toIndex);
                            }
                        } else {
                            // An item with no version for this org and period is cleared with the
                            // same message as a non-leaf item.
                            this.getView().showTipNotification(String.format(ResManager
                                            .loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0])
                                    , toIndex + 1));
                            this.getModel().setValue("maincfitem", null, toIndex);
                        }
                    }

                    //源分录
                    DynamicObject fromRow = dataModel.getEntryRowEntity("tallyentryentity", selectRows[index++]);
                    //复制分录核算项目
                    DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
                    for (DynamicObject asstSubRow : asstSubEntry) {
                        DynamicObject newRow = toRowSub.addNew();
                        DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                        for (IDataEntityProperty property : properties) {
                            // The id is skipped so each new sub-entry row keeps its own key
                            // instead of sharing the source row's.
                            if (!"id".equals(property.getName())) {
                                newRow.set(property.getName(), asstSubRow.get(property.getName()));
                            }
                        }
                    }
                    //复制分录主表项目
                    DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");
                    for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
                        DynamicObject newRow = toRowMainSub.addNew();
                        DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                        for (IDataEntityProperty property : properties) {
                            if (!"id".equals(property.getName())) {
                                newRow.set(property.getName(), mainAsstSubRow.get(property.getName()));
                            }
                        }
                    }
                    toRow.set("asstactentry", toRowSub);
                    toRow.set("mainasstactentry", toRowMainSub);
                }
                // The copy flag applies to one add only. Removing it makes the next add fall into
                // the new-row branch.
                this.getPageCache().remove("copyentry");
            } else {
                //设置新增分录标记
                this.getPageCache().put("tallyentry_addrow_or_insertrow", "1");
                //因复制分录标记已排除，所以 此时为分录的 新增行、插入行
                RowDataEntity[] rowEntity = e.getRowDataEntities();
                for (RowDataEntity rowDataEntity : rowEntity) {
                    //新增/插入分录行（因复制的已排除）
                    int toIndex = rowDataEntity.getRowIndex();
                    // Row 0 has no previous row to fill from, so it gets none of the auto-fill.
                    if (toIndex != 0) {
                        //指定原币汇率类型为空
                        dataModel.setValue("ratetype", "", toIndex);
                        int fromIndex = toIndex - 1;
                        //源分录
                        DynamicObject fromRow = dataModel.getEntryRowEntity("tallyentryentity", fromIndex);
                        //引入核算项目；
                        DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
                        DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");
                        //获取自动填充开关
                        Boolean isCusCurrencyAutoFill = autoFillConfigMap.get("cuscurrency") == null ? Boolean.FALSE : autoFillConfigMap.get("cuscurrency");
                        if (isCusCurrencyAutoFill) {
                            // The flag is set only when the previous row's currency differs from
                            // the header currency. It lives just for this add and is removed at
                            // the end of this branch.
                            boolean isCurrency = isCusCurrencyEqualsCurrency(fromIndex);
                            if (!isCurrency) {
                                this.getPageCache().put("flag_tallyentry_autofill_iscurrency", "0");
                            }
                        }
                        DynamicObject toRow = dataModel.getEntryRowEntity("tallyentryentity", toIndex);
                        //循环核对自动填充项目，其中核算项目需进一步处理；
                        autoFillConfigMap.forEach((key, value) -> {
                            //id不填充
                            //配置的字段可能已不存在于分录中所以判断
                            if (!"id".equals(key) && value && toRow.containsProperty(key)) {
                                dataModel.setValue(key, fromRow.get(key), toIndex);
                                // Price and baseprice always travel together.
                                if (key.equals("price")) {
                                    dataModel.setValue("baseprice", fromRow.get("baseprice"), toIndex);
                                }
                            }
                        });
                        //新增行
                        DynamicObject toRowNew = dataModel.getEntryRowEntity("tallyentryentity", toIndex);
                        //核算项目
                        DynamicObjectCollection toRowSub = toRowNew.getDynamicObjectCollection("asstactentry");
                        //主表核算项目
                        DynamicObjectCollection toRowMainSub = toRowNew.getDynamicObjectCollection("mainasstactentry");
                        //获取核算项目自动填充开关
                        Boolean isAutoFillAssgrp = autoFillConfigMap.get("assgrpdesc") == null ? Boolean.FALSE : autoFillConfigMap.get("assgrpdesc");
                        // Sub-entries are rebuilt from the previous row only when "assgrpdesc" is
                        // auto-filled.
                        if (isAutoFillAssgrp) {
                            //先清空，以免重复
                            toRowSub.clear();
                            toRowMainSub.clear();
                            for (DynamicObject asstSubRow : asstSubEntry) {
                                DynamicObject newRow = toRowSub.addNew();
                                DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                                for (IDataEntityProperty property : properties) {
                                    if (!"id".equals(property.getName())) {
                                        newRow.set(property.getName(), asstSubRow.get(property.getName()));
                                    }
                                }
                            }
                            toRow.set("asstactentry", toRowSub);
                        }
                        //更新核算项目分组值
                        String desc = AsstactTypeUtil.getDesc(toRowSub);
                        // The group description is recomputed in every case, from whatever
                        // sub-entries the new row now holds.
                        dataModel.setValue("assgrpdesc", desc, toIndex);
                        //获取主表项目自动填充开关
                        Boolean isAutoFillMaincfAssgrp = autoFillConfigMap.get("maincfassgrp") == null ? Boolean.FALSE : autoFillConfigMap.get("maincfassgrp");
                        if (isAutoFillMaincfAssgrp) {
                            for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
                                DynamicObject newRow = toRowMainSub.addNew();
                                DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                                for (IDataEntityProperty property : properties) {
                                    if (!"id".equals(property.getName())) {
                                        newRow.set(property.getName(), mainAsstSubRow.get(property.getName()));
                                    }
                                }
                            }
                            toRow.set("mainasstactentry", toRowMainSub);
                        }
                    }
                }
                // Only addRowIndex gets the header abstract, even when several rows were added at
                // once.
                Boolean isAbstractTakeBaseInfo = autoFillObj.getBoolean("takebaseinfo");
                if (isAbstractTakeBaseInfo) {
                    dataModel.setValue("tallyabstract", dataModel.getValue("abstract"), addRowIndex);
                }
                // These flags are meaningful only during afterAddRow, so they are dropped before
                // it returns.
                this.getPageCache().remove("tallyentry_addrow_or_insertrow");
                this.getPageCache().remove("flag_tallyentry_autofill_iscurrency");
            }

            //新增/复制/粘贴行后控制币种、原币、业务分录字段编辑状态
            Object account = dataModel.getValue("account", addRowIndex);
            // Edit state follows the account. Currency and oriamount are editable only for
            // accounts that allow other currencies, and the unit fields only for quantity
            // accounts.
            if(account != null){
                long accountId = ((DynamicObject) account).getLong("id");
                boolean supportOtherCurrency = isSupportOtherCurrency(accountId);
                BasedataEdit curField = this.getView().getControl("cuscurrency");
                DecimalEdit oriAmountField = (DecimalEdit) this.getView().getControl("oriamount");
                if (!supportOtherCurrency) {
                    curField.setEnable(null, false, addRowIndex);
                    oriAmountField.setEnable(null, false, addRowIndex);
                } else {
                    curField.setEnable(null, true, addRowIndex);
                    oriAmountField.setEnable(null, true, addRowIndex);
                }
                //数量核算科目时启用数量单位相关字段
                boolean isQty = AccountBookUtil.isAmountAccountSubject(accountId);
                if(isQty){
                    setLinkedFieldEnableWithAccountChanged(true, addRowIndex);
                }else{
                    setLinkedFieldEnableWithAccountChanged(false, addRowIndex);
                }
            }else{
                // 科目为空时清空核算项目
                IDataModel model = this.getModel();
                // Without an account the row keeps no sub-entries, and the group description is
                // blanked to match.
                DynamicObject row = model.getEntryRowEntity("tallyentryentity", addRowIndex);
                DynamicObjectCollection toBuildSubEntrys = row.getDynamicObjectCollection("asstactentry");
                // 清空核算项目
                toBuildSubEntrys.clear();
                // 回写分组值
                dataModel.setValue("assgrpdesc", "", addRowIndex);
            }
            //标准金额/本币金额字段合计
            this.setSumBaseAmountWithAmountChanged();
            //隐藏对应行数量单位字段
            this.hideLinkedFieldWithAccountChanged();
            //复制关联单据信息
            copyRelateBillInfoAfterAddRow(dataModel, addRowIndex);
            //移除新增/插入分录标志
            this.getPageCache().remove("isAddEntry");
        }
    }

    /**
     * 复制关联单据编号
     * @param dataModel
     * @param addRowIndex
     */
    private void copyRelateBillInfoAfterAddRow(IDataModel dataModel, int addRowIndex) {
        // 获取当前行关联单据
        Object relateBill = dataModel.getValue("relatedbill", addRowIndex);
        // 获取当前行关联单号
        Object relateBillNo = dataModel.getValue("relatebillno", addRowIndex);
        // 如果关联单据和关联单号均为空时，取上一行的值
        if (relateBill == null && StringUtils.isBlank(relateBillNo) && addRowIndex >= 1) {
            // Both the bill and its number are copied from the previous row, and only when both
            // are empty on this row and it is not the first row.
            Object oldBill = dataModel.getValue("relatedbill", addRowIndex - 1);
            dataModel.setValue("relatedbill", oldBill, addRowIndex);
            Object oldBillNo = dataModel.getValue("relatebillno", addRowIndex - 1);
            dataModel.setValue("relatebillno", oldBillNo, addRowIndex);
        }
    }

    /**
     * 科目变更时更新数量单位字段
     *
     * @param accountId
     */
    private void setUnitWithAccountChanged(Long accountId, int rowIndex, boolean isEmpty) {
        Long unitId = AccountBookUtil.getUnitIdBasedAccountSubject(accountId);
        // A null or 0 unit id means the account has no unit.
        if (unitId == null || unitId.equals(0L)) {
            Object value = getModel().getValue("unit", rowIndex);
            // When a unit is set, only the unit is cleared. Quantity, price and baseprice are
            // cleared only when no unit was set and no add is in progress, that is, when
            // "isAddEntry" is absent.
            if (value != null && isEmpty) {
                getModel().setValue("unit", null, rowIndex);
            } else if (getPageCache().get("isAddEntry") == null && isEmpty) {
                getModel().setValue("quantities", null, rowIndex);
                getModel().setValue("price", null, rowIndex);
                getModel().setValue("baseprice", null, rowIndex);
            }
        } else {
            getModel().setValue("unit", unitId, rowIndex);
        }
    }
    /**
     * 判断指定行的币别是否与本位币一致
     *
     * @param rowIndex
     */
    private boolean isCusCurrencyEqualsCurrency(int rowIndex) {
        IDataModel dataModel = this.getModel();
        Object cusCurrency = dataModel.getValue("cuscurrency_id", rowIndex);
        Object currency = dataModel.getValue("currency_id");
        // Two nulls compare as equal.
        return ObjectUtils.nullSafeEquals(cusCurrency, currency);
    }

    /**
     * 标准金额/本币金额变化，核算金额合计值处理
     */
    private void setSumBaseAmountWithAmountChanged() {
        //标准金额/本币金额合计
        this.setSumAmountField();
    }


    /**
     * 标准金额/本币金额变化时带变化原币金额
     *
     * @param amount
     * @param rowIndex
     */
    private void changedAmount(BigDecimal amount, int rowIndex) {
        IDataModel dataModel = this.getModel();
        BigDecimal rate = (BigDecimal) dataModel.getValue("exrate", rowIndex);
        // A zero rate leaves oriamount unchanged.
        if (BigDecimal.ZERO.compareTo(rate) != 0) {
            RateType ratetype = RateType.getRateType((String) dataModel.getValue("ratetype", rowIndex));
            IRateCalculator rateCalculator = ratetype.getRateCalculator();
            // The result is rounded to the precision of the row's own currency, cuscurrency.
            int precision = ((DynamicObject) dataModel.getValue("cuscurrency", rowIndex)).getInt("amtprecision");
            dataModel.setValue("oriamount",rateCalculator.calOriAmount(rate, amount, precision),rowIndex);
        }
    }

    /**
     * 单价变化时带出金额
     *
     * @param price
     * @param rowIndex
     */
    private void setAmountWithPriceChanged(BigDecimal price, int rowIndex) {
        IDataModel dataModel = this.getModel();
        BigDecimal quantity = (BigDecimal) dataModel.getValue("quantities", rowIndex);
        // A zero quantity leaves the amount unchanged.
        if (BigDecimal.ZERO.compareTo(quantity) != 0) {
            setAmount(price, quantity, dataModel, rowIndex);
        }
    }

    /**
     * 数量变化时带出金额
     *
     * @param quantity
     * @param rowIndex
     */
    private void setAmountWithQuantityChanged(BigDecimal quantity, int rowIndex) {
        IDataModel dataModel = this.getModel();
        BigDecimal price;
        Object account = dataModel.getValue("account", rowIndex);
        if (account == null) {
            return;
        }
        Long accountId = ((DynamicObject) account).getLong("id");
        // Accounts with other currencies multiply by the original-currency price, and the others
        // by baseprice.
        boolean isSupport = isSupportOtherCurrency(accountId);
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

    /**
     * 数量与单价相乘设置原币金额
     *
     * @param price
     * @param quantity
     * @param dataModel
     * @param rowIndex
     */
    private void setAmount(BigDecimal price, BigDecimal quantity, IDataModel dataModel, int rowIndex) {
        // The product is not rounded, and its scale is the sum of the two scales. For example,
        // 2.50 × 3 = 7.50.
        dataModel.setValue("oriamount", price.multiply(quantity), rowIndex);
    }


    /**
     * 标准金额/本币金额更新原币金额 / 更新 标准金额/本币金额
     *
     * @param rate
     * @param rowIndex
     */
    private void setStandardAmountWithRateChanged(BigDecimal rate, int rowIndex) {
        // A zero rate leaves every amount unchanged.
        if (BigDecimal.ZERO.compareTo(rate) == 0) {
            return;
        }
        IDataModel dataModel = this.getModel();
        BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
        BigDecimal tallyAmount = (BigDecimal) dataModel.getValue("tallyamount", rowIndex);
        BigDecimal loanAmount = (BigDecimal) dataModel.getValue("loanamount", rowIndex);
        BigDecimal loanStdAmount = (BigDecimal) dataModel.getValue("loanstanamount", rowIndex);
        BigDecimal standardamount = (BigDecimal) dataModel.getValue("standardamount", rowIndex);
        String rateTypeStr = (String) dataModel.getValue("ratetype", rowIndex);
        RateType rateType = RateType.getRateType(rateTypeStr);
        IRateCalculator rateCalculator = rateType.getRateCalculator();
        boolean oribackcal = (Boolean) dataModel.getValue("oribackcal");
        // 核算金额不为零或三个金额全为零时取"标准金额"，否则取"本币金额"
        boolean isStandArdAmount =
                (BigDecimal.ZERO.compareTo(tallyAmount) != 0 || (BigDecimal.ZERO.compareTo(tallyAmount)) == 0
                        && BigDecimal.ZERO.compareTo(loanAmount) == 0
                        && BigDecimal.ZERO.compareTo(loanStdAmount) == 0);
        // With oribackcal on, the original amount is recomputed from the local amount. Otherwise
        // the local amount is recomputed from oriamount, and only when oriamount is nonzero.
        if (oribackcal) {
            // The precision comes from cuscurrency, read without a row index, while the loop below
            // writes to rowIndex.
            int precision = ((DynamicObject) dataModel.getValue("cuscurrency")).getInt("amtprecision");
            BigDecimal newOriAmount;
            if (isStandArdAmount) {
                newOriAmount = rateCalculator.calOriAmount(rate, standardamount, precision);
            } else {
                newOriAmount = rateCalculator.calOriAmount(rate, loanStdAmount, precision);
            }
            // The counter is raised only while oriamount is being written from here, and lowered
            // straight after. A nonzero value marks that oriamount change as coming from the
            // standard/local amount, not from the user.
            this.standardLoanstanamountChangeCount++;
            dataModel.setValue("oriamount", newOriAmount, rowIndex);
            this.standardLoanstanamountChangeCount--;
        } else if (BigDecimal.ZERO.compareTo(oriAmount) != 0) {
            // This is the mirror case: while the count is nonzero, the local amount is being
            // written as a result of an oriamount or rate change.
            oriamountChangeCount++;
            // The local amount is rounded to the precision of the base currency, not to that of
            // the row's own currency.
            int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");
            BigDecimal bigDecimal = rateCalculator.calLocAmount(rate, oriAmount, precision);
            if (isStandArdAmount) {
                dataModel.setValue("standardamount", bigDecimal, rowIndex);
            } else {
                dataModel.setValue("loanstanamount", bigDecimal, rowIndex);
            }
            oriamountChangeCount--;
        }
    }


    /**
     * 汇率日期发生改变
     *
     * @param rowIndex
     */
    private void setExRateWithRateDateChanged(int rowIndex) {
        // A negative row index means no row applies.
        if (rowIndex < 0) {
            return;
        }
        IDataModel dataModel = this.getModel();
        Object rateTableTmp = dataModel.getValue("exchangerate", rowIndex);
        if (rateTableTmp == null) {
            return;
        }
        Long rateTableId = ((DynamicObject) rateTableTmp).getLong("id");

        Object currencyTmp = dataModel.getValue("cuscurrency", rowIndex);
        if (currencyTmp == null) {
            return;
        }
        Long currencyId = ((DynamicObject) currencyTmp).getLong("id");
        Object rateDateTmp = dataModel.getValue("ratedate", rowIndex);
        if (rateDateTmp == null) {
            return;
        }
        Date rateDate = (Date) rateDateTmp;
        // The rate table, the row currency and the rate date must all be set. If any is empty, the
        // method returns before this call.
        setExRateForLink(rateTableId, currencyId, rateDate, rowIndex);
    }
}
