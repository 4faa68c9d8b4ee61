package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.BaseDataHelper;

/**
 * 手工记账模板插件
 */
public class ManualTallyTplFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * 设置辅助核算子分录值
     *
     * @param rowEntity
     * @param returnDyns
     */
    private void setAsstactEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
        // Existing sub-entry rows are dropped first, so an empty returnDyns leaves the sub-entry
        // empty.
        DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("asstactentry");
        subEntries.clear();
        // 根据返回的数据创建子分录的值
        for (DynamicObject returnRow : returnDyns) {
            DynamicObject newRow = subEntries.addNew();

            newRow.set("fieldname_id", returnRow.getLong("fieldname_id"));
            newRow.set("isrequire", returnRow.getBoolean("isrequire"));

            String valueType = returnRow.getString("fieldname.valuetype");
            // Rows whose valuetype is "3" keep only txtval. All other rows keep the value id, and
            // the number read from "number" is stored as valuenumber.
            if ("3".equals(valueType)) {
                newRow.set("txtval", returnRow.getString("txtval"));
            } else {
                newRow.set("value_id", returnRow.getLong("value_id"));
                newRow.set("valuenumber", returnRow.getString("number"));
            }

        }
    }

    private void setMainAsstactEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
        // This mirrors setAsstactEntryData but writes to the main* fields. Existing rows are
        // cleared first.
        DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("mainasstactentry");
        subEntries.clear();
        // 根据返回的数据创建主表辅助核算子分录的值
        for (DynamicObject returnRow : returnDyns) {
            DynamicObject newRow = subEntries.addNew();

            newRow.set("mainfieldname_id", returnRow.getLong("fieldname_id"));
            newRow.set("mainisrequire", returnRow.getBoolean("isrequire"));

            String valueType = returnRow.getString("fieldname.valuetype");
            // As for the detail sub-entry, a valuetype of "3" stores only the text value.
            if ("3".equals(valueType)) {
                newRow.set("maintxtval", returnRow.getString("txtval"));
            } else {
                newRow.set("mainvalue_id", returnRow.getLong("value_id"));
                newRow.set("mainnumber", returnRow.getString("number"));
            }

        }
    }

    /**
     * 清除辅助核算分组、到期日及现金流量相关字段
     */
    private void clearAssgrp(int rowIndex) {
        // A negative index means no row is selected, so nothing is cleared.
        if (rowIndex < 0) {
            return;
        }
        IDataModel model = this.getModel();
        model.setValue("assgrpdesc", null, rowIndex);
        model.setValue("maincfassgrp", null, rowIndex);
        model.setValue("expiredate", null, rowIndex);

        model.setValue("maincfitem", null, rowIndex);
        model.setValue("maincfassgrp", null, rowIndex);
        model.setValue("maincfamount", null, rowIndex);

        // Both sub-entries are emptied so that no values from the old account remain on the row.
        model.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("asstactentry").clear();
        model.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
    }

    /**
     * 自动填充辅助核算分组
     *
     * @param rowIndex  行
     * @param hisValue  历史值
     * @param propValue 更新后的值
     */
    private void autoFillAssgrp(int rowIndex, Object hisValue, Object propValue) {

        if (propValue == null) {
            return;
        }
        Long accountId = ((DynamicObject) propValue).getLong("id");
        DynamicObjectCollection rowAssgrps = getAssgrpTypeIdsFromAccount(accountId);  // 获取科目上的辅助核算分组

        // Autofill only applies from the second row on, and only when the account was empty before
        // this change. For example, choosing an account on row 2 for the first time copies
        // matching values from row 1, while changing an existing account copies nothing.
        boolean isAutoFillEffect = rowIndex >= 1 && hisValue == null;// 是否触发了自动填充
        Map<Long, Map<String, Object>> defaultAssGrp = null;
        Map<Long, Map<String, Object>> autoFilledAssGrpValue = null; // 可自动填充的值
        boolean isAutofill = false;

        if (isAutoFillEffect) {
            // The switch is read for the organisation of the current request. Only a Boolean true
            // turns it on; any other type leaves it off.
            Object autofillAssgrp = BaseDataHelper.getFrParam("autofillassgrp", RequestContext.get().getOrgId());
            if (autofillAssgrp instanceof Boolean) {
                isAutofill = (Boolean) autofillAssgrp;
            }
        }

        if (isAutofill) {
            IDataModel model = this.getModel();

            // 上笔填充
            int preRowIndex = rowIndex - 1;
            DynamicObject preRow = model.getEntryRowEntity("tallyentryentity", preRowIndex);
            DynamicObjectCollection preRowAssgrps = preRow.getDynamicObjectCollection("asstactentry");

            // 自动填充
            if (!CollectionUtils.isEmpty(preRowAssgrps)) {
                autoFilledAssGrpValue = this.getFilledAssValueMap(preRowAssgrps);
            }
        }

        // Values copied from the previous row take precedence. Defaults only fill keys that the
        // previous row did not supply.
        if (autoFilledAssGrpValue == null || autoFilledAssGrpValue.isEmpty()) {
            autoFilledAssGrpValue = defaultAssGrp;
        } else {
            if (defaultAssGrp != null) {
                for (Map.Entry<Long, Map<String, Object>> item : defaultAssGrp.entrySet()) {
                    if (!autoFilledAssGrpValue.containsKey(item.getKey())) {
                        autoFilledAssGrpValue.put(item.getKey(), item.getValue());
                    }
                }
            }
        }

        boolean needAutoFill = autoFilledAssGrpValue != null;

        IDataModel model = this.getModel();
        DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
        DynamicObjectCollection toBuildSubEntrys = row.getDynamicObjectCollection("asstactentry");  // 待构建的辅助核算分组实体
        // The sub-entry is rebuilt from the account's groups, so any earlier values on this row
        // are discarded, even when nothing is autofilled.
        toBuildSubEntrys.clear();

        boolean opFlag = false;
        for (DynamicObject rowAssgrp : rowAssgrps) {
            DynamicObject assgrp = rowAssgrp.getDynamicObject("asstactitem");
            if (assgrp != null) {
                Long assgrpId = assgrp.getLong("id");
                assgrp.getString("valuetype");

                DynamicObject newRow = toBuildSubEntrys.addNew();
                newRow.set("fieldname", assgrp);
                newRow.set("isrequire", rowAssgrp.getBoolean("isrequire"));

                // 自动填充
                if (needAutoFill) {
                    // Matching is by the asstactitem id. A group that the previous row lacks stays
                    // empty.
                    Map<String, Object> value = autoFilledAssGrpValue.get(assgrpId);
                    if (value != null) {
                        newRow.set("txtval", value.get("txtval"));
                        newRow.set("value_id", value.get("value_id"));
                        newRow.set("valuenumber", value.get("valuenumber"));
                        opFlag = true;
                    }
                }
            }
        }

        // The description is refreshed only when at least one value was filled. Otherwise the
        // existing assgrpdesc is left untouched.
        if (opFlag) {
            String desc = AsstactTypeUtil.getDesc(toBuildSubEntrys);
            model.setValue("assgrpdesc", desc, rowIndex);
        }
    }


    /**
     * 根据科目设置到期日是否可见
     *
     * @param newValue
     */
    private void expiredateVisibleAction(Object newValue) {

        // newValue must be a non-null account DynamicObject, because the cast and getBoolean are
        // applied directly.
        DynamicObject account = (DynamicObject) newValue;
        boolean accheck = account.getBoolean("accheck");
        // Showing the due date happens at once. Hiding it happens only when no row in the entry
        // has an accheck account.
        if (accheck) {
            setExpiredateVisible(true); // 设置是否可见
        } else {
            boolean result = accheckVerify(this.getModel());
            if (!result) {
                setExpiredateVisible(false); // 设置是否可见
            }
        }
    }

    /**
     * 根据科目设置现金流量是否可见
     *
     * @param newValue
     */
    private void cashFlowVisibleAction(Object newValue) {

        DynamicObject account = (DynamicObject) newValue;
        boolean isCash = account.getBoolean("iscash");
        boolean isBank = account.getBoolean("isbank");
        boolean isCashEquivalent = account.getBoolean("iscashequivalent");
        // The column is shown as soon as this account is cash, bank or cash-equivalent. It is
        // hidden and cleared only after a full scan finds no such account on any row.
        if (isCash || isBank || isCashEquivalent) {
            setCashFlowVisible(true); // 设置是否可见
        }
        // 所有分录的科目都不是现金类科目时，隐藏并清空现金流量
        boolean result = cashFlowVerify(this.getModel());
        if (!result) {
            setCashFlowVisible(false); // 设置是否可见
            clearCashFlowData();
        }
    }

    /**
     * 校验分录中是否存在启用 accheck 的科目
     *
     * @return
     */
    private boolean accheckVerify(IDataModel model) {
        boolean flag = false;
        // Rows without an account are ignored. An empty entry returns false.
        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        for (DynamicObject row : tallyEntries) {
            DynamicObject rowAcc = row.getDynamicObject("account");
            if (rowAcc == null) {
                continue;
            }
            boolean rowAccCheck = rowAcc.getBoolean("accheck");
            if (rowAccCheck) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 现金流量可见校验
     *
     * @return
     */
    private boolean cashFlowVerify(IDataModel model) {
        boolean flag = false;
        // Rows without an account are ignored. An empty entry returns false, which hides the cash
        // flow column.
        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        for (DynamicObject row : tallyEntries) {
            DynamicObject rowAcc = row.getDynamicObject("account");
            if (rowAcc == null) {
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

    /**
     * 更新会计期间值，并做校验
     *
     * @param period
     */
    private void updatePeriod(DynamicObject period) {
        IDataModel model = this.getModel();
        // A missing period clears the field and shows an error, but does not stop the caller.
        if (period == null) {
            model.setValue("period", null);
            this.getView().showErrorNotification(ResManager.loadKDString("请先维护所选记账日期的会计期间。",
                    "ManualTallyTplFormPlugin_19",
                    "fi-fr-formplugin",
                    new Object[0]));
        } else {
            model.setValue("period", period);
        }
    }

    /**
     * 重建子体实体数据
     *
     * @param sourceId
     * @param model
     */
    private void rebuildSubEntryData(Long sourceId, IDataModel model) {
        // The source is reloaded from storage as the same entity type as this form, so values come
        // from the saved bill rather than from what is on screen.
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceId, this.getModel().getDataEntityType().getName());
        DynamicObjectCollection sourceTallyEntries = sourceBill.getDynamicObjectCollection("tallyentryentity");

        // Keys are row and sub-entry positions as decimal strings, for example "0" then "1".
        // Values are paired purely by position: saved row 0, sub-entry 1 feeds current row 0,
        // sub-entry 1. The current rows must keep the saved order for the values to land
        // correctly.
        Map<String, Map<String, Long>> assTypeValueIdMap = new HashMap<>(16);  // 行 列 值id
        Map<String, Map<String, String>> assTypeValueNumberMap = new HashMap<>(16);  // 行 列 值Number
        Map<String, Map<String, Long>> mainAssTypeValueIdMap = new HashMap<>(16);
        Map<String, Map<String, String>> mainAssTypeValueNumberMap = new HashMap<>(16);

        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            Map<String, Long> valueIds = new HashMap<>(8);
            Map<String, Long> mainValueIds = new HashMap<>(8);
            Map<String, String> valueNumbers = new HashMap<>(8);
            Map<String, String> mainValueNumbers = new HashMap<>(8);

            DynamicObject tallyRow = (DynamicObject) sourceTallyEntries.get(i);
            DynamicObjectCollection subEntries = tallyRow.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection mainSubEntries = tallyRow.getDynamicObjectCollection("mainasstactentry");
            if (subEntries != null && !subEntries.isEmpty()) {
                for (int valueIdx = 0; valueIdx < subEntries.size(); valueIdx++) {
                    DynamicObject row = (DynamicObject) subEntries.get(valueIdx);
                    valueIds.put(valueIdx + "", row.getLong("value_id"));
                    valueNumbers.put(valueIdx + "", row.getString("valuenumber"));
                }
            }

            if (mainSubEntries != null && !mainSubEntries.isEmpty()) {
                for (int mainValueIdx = 0; mainValueIdx < mainSubEntries.size(); mainValueIdx++) {
                    DynamicObject row = (DynamicObject) mainSubEntries.get(mainValueIdx);
                    mainValueIds.put(mainValueIdx + "", row.getLong("mainvalue_id"));
                    mainValueNumbers.put(mainValueIdx + "", row.getString("mainnumber"));
                }
            }

            assTypeValueIdMap.put(i + "", valueIds);
            mainAssTypeValueIdMap.put(i + "", mainValueIds);
            assTypeValueNumberMap.put(i + "", valueNumbers);
            mainAssTypeValueNumberMap.put(i + "", mainValueNumbers);
        }

        // Only positions are restored here. The sub-entry rows themselves, with their field names,
        // are expected to have been rebuilt already.
        DynamicObjectCollection currTallyEntries = model.getEntryEntity("tallyentryentity");
        for (int i = 0; i < currTallyEntries.size(); i++) {
            Map<String, Long> valueIds = assTypeValueIdMap.get(i + "");
            Map<String, Long> mainValueIds = mainAssTypeValueIdMap.get(i + "");
            Map<String, String> valueNumbers = assTypeValueNumberMap.get(i + "");
            Map<String, String> mainValueNumbers = mainAssTypeValueNumberMap.get(i + "");

            DynamicObject tallyRow = (DynamicObject) currTallyEntries.get(i);
            DynamicObjectCollection subEntries = tallyRow.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection mainSubEntries = tallyRow.getDynamicObjectCollection("mainasstactentry");
            if (subEntries != null && !subEntries.isEmpty()) {
                for (int valueIdx = 0; valueIdx < subEntries.size(); valueIdx++) {
                    DynamicObject row = (DynamicObject) subEntries.get(valueIdx);
                    row.set("value_id", valueIds.get(valueIdx + ""));
                    row.set("valuenumber", valueNumbers.get(valueIdx + ""));
                }
            }

            if (mainSubEntries != null && !mainSubEntries.isEmpty()) {
                for (int mainValueIdx = 0; mainValueIdx < mainSubEntries.size(); mainValueIdx++) {
                    DynamicObject row = (DynamicObject) mainSubEntries.get(mainValueIdx);
                    row.set("mainvalue_id", mainValueIds.get(mainValueIdx + ""));
                    row.set("mainnumber", mainValueNumbers.get(mainValueIdx + ""));
                }
            }
        }
    }


    /**
     * 当切换会计科目之后，本位币、汇率、原币金额等字段的可见及可编辑性
     *
     * @param accountId
     */
    private void setCurrencyFieldAction(Long accountId, String caller, int rowIndex) {
        IDataModel model = getModel();
        DynamicObjectCollection qryObj = getSupportCurrenciesInfo(accountId);
        if (qryObj != null && !qryObj.isEmpty()) {
            // Only the first returned row is read. When the account has several designated
            // currencies, the first row's currency is the one used.
            DynamicObject dyo = (DynamicObject) qryObj.get(0);

            Object labelTmp = dyo.get("acctcurrency");

            if (labelTmp instanceof String) {
                String label = (String) labelTmp;
                if (StringUtils.equals("allcurrency", label)) {
                    /* 全部币种 */
                    setCurrencyFieldVisiableWithAccountChanged(true);
                    setCurrencyFieldEnableWithAccountChanged(true, rowIndex);

                    // The row currency is reset only when the account was just changed. Other
                    // callers only adjust visibility and editability.
                    if ("propertyChanged".equals(caller)) {
                        model.setValue("cuscurrency", model.getValue("currency"), rowIndex);
                    }

                } else if (StringUtils.equals("descurrency", label)) {
                    /* 指定币种 */
                    setCurrencyFieldVisiableWithAccountChanged(true);
                    setCurrencyFieldEnableWithAccountChanged(true, rowIndex);

                    if ("propertyChanged".equals(caller)) {
                        Object currencyTmp = dyo.get("currencyentry.currency");
                        // The designated currency is applied only when the query returns it as a
                        // Long. Otherwise the row currency keeps its value.
                        if (currencyTmp instanceof Long) {
                            Long currencyId = (Long) currencyTmp;
                            model.setValue("cuscurrency", currencyId, rowIndex);
                        }
                    }

                } else {
                    /* 其他币种设置 */
                    hideCurrencyFieldWithAccountChanged();
                    setCurrencyFieldEnableWithAccountChanged(false, rowIndex);
                    if ("propertyChanged".equals(caller)) {
                        model.setValue("cuscurrency", model.getValue("currency"), rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 获取科目支持的币种信息
     */
    private DynamicObjectCollection getSupportCurrenciesInfo(Long accountId) {
        String selectField = "acctcurrency, currencyentry.currency";
        QFilter[] qFilters = new QFilter[1];
        // The account is looked up by id. An unknown id yields an empty collection, which callers
        // treat as "no change".
        qFilters[0] = new QFilter("id", "=", accountId);
        return QueryServiceHelper.query("bd_accountview", selectField, qFilters);
    }

    /**
     * 隐藏相关的币种字段
     */
    private void hideCurrencyFieldWithAccountChanged() {
        // This runs one account query per row that has an account. The columns stay visible as
        // soon as one account allows all or designated currencies.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("tallyentryentity");
        boolean hideField = true;
        for (DynamicObject dyo : entrys) {
            Object account = dyo.get("account");

            if (!(account instanceof DynamicObject)) {
                continue;
            }

            long accountId = ((DynamicObject)account).getLong("id");
            DynamicObjectCollection qryObj = this.getSupportCurrenciesInfo(accountId);
            if (qryObj == null || qryObj.isEmpty()) {
                continue;
            }
            Object labelTmp = ((DynamicObject)qryObj.get(0)).get("acctcurrency");
            if (!(labelTmp instanceof String)) {
                continue;
            }

            String label = (String) labelTmp;
            if (StringUtils.equals("allcurrency", label) || StringUtils.equals("descurrency", label)) {
                hideField = false;
                break;
            }
        }

        if (hideField) {
            setCurrencyFieldVisiableWithAccountChanged(false);
        }
    }

    /**
     * 设置金额表格体中币种相关字段的可见性
     *
     * @param isVisible
     */
    private void setCurrencyFieldVisiableWithAccountChanged(boolean isVisible) {
        IFormView view = this.getView();

        // These calls take no row index, so they change the whole column. By contrast, the enable
        // calls below act on a single row.
        BasedataEdit cuscurrencyField = view.getControl("cuscurrency");
        cuscurrencyField.setVisible(null, isVisible);
        DecimalEdit exrateField = view.getControl("exrate");
        exrateField.setVisible(null, isVisible);
        FieldEdit rateTypeField = view.getControl("ratetype");
        rateTypeField.setVisible(null, isVisible);
        DateEdit ratedateField = view.getControl("ratedate");
        ratedateField.setVisible(null, isVisible);
        DecimalEdit tallyAmount = view.getControl("tallyamount");
        tallyAmount.setVisible(null, isVisible);
        DecimalEdit loanAmount = view.getControl("loanamount");
        loanAmount.setVisible(null, isVisible);
        AmountEdit oriAmtFiled = view.getControl("oriamount");
        oriAmtFiled.setVisible(null, isVisible);
    }

    /**
     * 设置币种和原币金额的可编辑性
     *
     * @param isVisible
     */
    private void setCurrencyFieldEnableWithAccountChanged(boolean isVisible, int rowIndex) {
        // Editability is set per row, so other rows keep their own state.
        IFormView view = this.getView();

        BasedataEdit cusCurrencyField = view.getControl("cuscurrency");
        cusCurrencyField.setEnable(null, isVisible, rowIndex);

        DecimalEdit oriAmountField = view.getControl("oriamount");
        oriAmountField.setEnable(null, isVisible, rowIndex);
    }

    /**
     * 原币和金额存在折算倍数关系的尾差校验
     *
     * @return 错误信息
     */
    private String verifyAmountMul() {
        IDataModel dataModel = this.getModel();
        StringBuilder errorInfo = new StringBuilder(), count = new StringBuilder();

        Object currency = dataModel.getValue("currency_id");
        DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");

        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dyo = entrys.get(i);
            Object cusCurrency = dyo.get("cuscurrency_id");

            // Rows in the main currency need no conversion check. nullSafeEquals also treats two
            // nulls as equal, so those rows are skipped too.
            boolean isCurrEqual = ObjectUtils.nullSafeEquals(cusCurrency, currency);

            if (isCurrEqual) {
                continue;
            }
            BigDecimal tallyStdAmount = dyo.getBigDecimal("standardamount");
            BigDecimal loanStdAmount = dyo.getBigDecimal("loanstanamount");

            RateType rateType = RateType.getRateType(dyo.getString("ratetype"));
            IRateCalculator rateCalculator = rateType.getRateCalculator();
            BigDecimal exrate = dyo.getBigDecimal("exrate");
            BigDecimal oriAmount = dyo.getBigDecimal("oriamount");
            int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");

            if (BigDecimal.ZERO.compareTo(tallyStdAmount) != 0) {
                // calLocAmount is computed with the main currency's amount precision. The debit
                // standard amount is checked when it is non-zero; otherwise the credit standard
                // amount is checked. BigDecimal.compareTo ignores scale, so 10.0 and 10.00 count
                // as equal.
                if (rateCalculator.calLocAmount(exrate, oriAmount, precision).compareTo(tallyStdAmount) != 0) {
                    // Mismatching rows are recorded as 1-based numbers separated by a full-width
                    // comma, for example "2，5，".
                    count.append(i + 1).append('，');
                }
            } else {
                if (rateCalculator.calLocAmount(exrate, oriAmount, precision).compareTo(loanStdAmount) != 0) {
                    count.append(i + 1).append('，');
                }
            }
        }
        return errorInfo.toString();
    }

    /**
     * 清空现金流量信息数据
     */
    private void clearCashFlowData() {
        IDataModel model = this.getModel();
        DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
        // Only maincfitem is cleared on each row. The cash flow group and amount are left as they
        // are.
        for (int i = 0; i < tallyEntry.size(); i++) {
            model.setValue("maincfitem", null, i);
        }
    }

    /**
     * 校验合计金额(本位币)整数位数
     * @param evt
     */
    private void checkStdAmountPrecision(BeforeItemClickEvent evt) {
        IDataModel model = this.getModel();
        BigDecimal stdRecAmtSum = (BigDecimal) model.getValue("amount");
        if (stdRecAmtSum != null) {
            // precision minus scale gives the number of integer digits. For 12345678901234.56,
            // precision 16 minus scale 2 gives 14, which exceeds 13 and cancels the click. A value
            // below 1, such as 0.005, gives -2 and passes.
            int length = stdRecAmtSum.precision() - stdRecAmtSum.scale();
            if (length > 13) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("记账明细-合计金额（本位币）超出限制。",
                                "ManualTallyTplFormPlugin_21",
                                "fi-fr-formplugin",
                                new Object[0]));
                // Cancelling the event stops the toolbar action from going ahead.
                evt.setCancel(true);
            }
        }
    }
}
