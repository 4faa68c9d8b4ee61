package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.PeriodUtil;

/**
 * Bill form plugin for manual tally entries. It restricts F7 lookups (organisation, book type,
 * period, account, currency), back-calculates the rate and unit price from row amounts, and fills
 * the header and entry defaults.
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
        EntryGridSetRowDataListener, EntryGridBindDataListener {
    /** 汇率反算改变次数*/
    private int rateChangeCount = 0;

    /** 业务金额调整时，汇率反算*/
    private void exrateBackCalWithAmountChanged(BigDecimal amount, BigDecimal oriAmount, int rowIndex){
        // Back-calculation runs only while rateChangeCount is zero, so raising the count elsewhere
        // suppresses it.
        if (rateChangeCount == 0){
            IDataModel dataModel = this.getModel();

            // The rate type is read per row, so each row can use its own calculator when deriving
            // the rate from the two amounts.
            RateType ratetype = RateType.getRateType(((String) dataModel.getValue("ratetype", rowIndex)));
            IRateCalculator rateCalculator = ratetype.getRateCalculator();

            // The write happens inside beginInit/endInit so it does not fire the exrate change
            // handlers, which could recompute the amounts and call back here. Because of that, the
            // view is refreshed by hand afterwards.
            dataModel.beginInit();
            // The rate is derived to scale 10 from the original and the local amount.
            BigDecimal rate = rateCalculator.calRate(oriAmount, amount, 10);
            dataModel.setValue("exrate", rate, rowIndex);
            dataModel.endInit();
            this.getView().updateView("exrate", rowIndex);
        }
    }

    /** 调整原币金额时，单价反算*/
    private void priceBackCalWithOriAmountChange(BigDecimal oriAmount, int rowIndex){
        // 调整金额为0，不操作
        if (oriAmount.compareTo(BigDecimal.ZERO) == 0){
            // A zero amount leaves the current price untouched.
            return;
        }

        //科目为金额式时，反算单价
        IDataModel model = this.getModel();
        Object account = model.getValue("account",rowIndex);
        // The price is only derived for amount-type accounts on rows that already have an account.
        if (account == null){
            return;
        }
        Long accountId = ((DynamicObject)account).getLong("id");
        boolean isFiAcc = AccountBookUtil.isAmountAccountSubject(accountId);
        if (!isFiAcc){
            return;
        }

        boolean isSupport = this.isSupportOtherCurrency(accountId);
        BigDecimal quantities = (BigDecimal) model.getValue("quantities",rowIndex);

        // A zero quantity is skipped because dividing by it would throw.
        if (BigDecimal.ZERO.compareTo(quantities) != 0){

            // Accounts that allow other currencies keep the price in the row currency
            // (cuscurrency). Other accounts keep it as baseprice in the base currency. Either way
            // the result uses that currency's price precision, e.g. 100 / 3 at precision 2 gives
            // 33.33.
            if (isSupport){
                model.beginInit();

                int precision = ((DynamicObject) model.getValue("cuscurrency",rowIndex)).getInt("priceprecision");
                model.setValue("price", oriAmount.divide(quantities, precision, RoundingMode.HALF_UP), rowIndex);

                model.endInit();
                this.getView().updateView("price", rowIndex);
            } else{
                model.beginInit();
                int precision = ((DynamicObject) model.getValue("currency",rowIndex)).getInt("priceprecision");
                model.setValue("baseprice", oriAmount.divide(quantities, precision, RoundingMode.HALF_UP), rowIndex);

                model.endInit();
                this.getView().updateView("baseprice", rowIndex);
            }
        }

    }

    /**
     * Limits the period F7 to the periods that contain the book date, counted from the book's
     * current period start. The selection is cancelled with a tip if the organisation, book type
     * or book date is missing.
     */
    private void addPeriodFilter(BeforeF7SelectEvent e) {
        IDataModel dataModel = this.getModel();
        DynamicObject tallyCompany = (DynamicObject) dataModel.getValue("tallycompany");
        DynamicObject accountBook = (DynamicObject) dataModel.getValue("accountbook");

        if (tallyCompany == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]));
            return;
        }
        if (accountBook == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择账簿类型。", "ManualTallyFormPlugin_7", "fi-fr-formplugin", new Object[0]));
            return;
        }

        long companyId = tallyCompany.getLong("id");
        long bookTypeId = accountBook.getLong("id");

        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
        Long periodType = priodMap.get("periodType");

        Object bookDateTmp = dataModel.getValue("bookdate");
        if (bookDateTmp == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先填写记账日期。", "ManualTallyFormPlugin_17", "fi-fr-formplugin", new Object[0]));
            return;
        }

        Date beginDate = this.getCurPeriodBeginDate(Long.valueOf(companyId), Long.valueOf(bookTypeId));

        // If there is no period type, no current-period start date, or no matching period, the
        // selection is cancelled without a tip.
        if (periodType != null && beginDate != null) {
            DynamicObject[] periods = PeriodUtil.getPeriodByDate((Date) bookDateTmp, beginDate, "id", periodType);
            if (periods != null && periods.length > 0) {
                List<Long> periodIds = new ArrayList<>(2);
                for (DynamicObject period : periods) {
                    periodIds.add((Long) period.getPkValue());
                }

                List<QFilter> qFilterList = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
                qFilterList.add(new QFilter("id", "in", periodIds));

                return;
            }
        }

        e.setCancel(true);
    }

    /**
     * Returns the tip text when the selection is cancelled, and null when the account-table filter
     * was added. Showing the text is left to the caller.
     */
    private String addAccountFilter(BeforeF7SelectEvent e){
        IDataModel dataModel = this.getModel();

        Object orgTmp = dataModel.getValue("tallycompany");
        Object bookTmp = dataModel.getValue("accountbook");
        Object period = dataModel.getValue("period");
        if(orgTmp == null){
            e.setCancel(true);
            return ResManager.loadKDString(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]), "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]);
        }
        if(bookTmp == null){
            e.setCancel(true);
            return ResManager.loadKDString(ResManager.loadKDString("请先选择账簿类型。", "ManualTallyFormPlugin_7", "fi-fr-formplugin", new Object[0]), "ManualTallyFormPlugin_7", "fi-fr-formplugin", new Object[0]);
        }
        if (period == null) {
            e.setCancel(true);
            return ResManager.loadKDString(ResManager.loadKDString("请先选择记账期间。", "ManualTallyFormPlugin_36", "fi-fr-formplugin", new Object[0]), "ManualTallyFormPlugin_36", "fi-fr-formplugin", new Object[0]);
        }

        long orgId = ((DynamicObject) orgTmp).getLong("id");
        long bookId = ((DynamicObject) bookTmp).getLong("id");
        long periodId = ((DynamicObject) period).getLong("id");

        // 获取当期账簿&期间对应科目表
        long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId,bookId,periodId);
        // An id of 0 means no account table is set for this organisation, book and period.
        if (accountTableId == 0){
            e.setCancel(true);
            return ResManager.loadKDString(ResManager.loadKDString("请先在会计账簿配置科目表。", "ManualTallyFormPlugin_8", "fi-fr-formplugin", new Object[0]), "ManualTallyFormPlugin_8", "fi-fr-formplugin", new Object[0]);
        }
        QFilter addFiler1 = new QFilter("accounttable", "=", accountTableId);
        List<QFilter> qFilterList = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilterList.add(addFiler1);
        return null;
    }

    /** 添加货币、币别的过滤*/
    private void addCurrencyFilter(BeforeF7SelectEvent e){

        List<Long> currencyIdList = new ArrayList<>(10);
        IDataModel dataModel = this.getModel();

        int curRowIndex = dataModel.getEntryCurrentRowIndex("tallyentryentity");

        Object accountTmp = dataModel.getValue("account", curRowIndex);
        if (accountTmp == null){
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择科目", "ManualTallyFormPlugin_9", "fi-fr-formplugin", new Object[0]));
            return;
        }

        Long accountId = ((DynamicObject)accountTmp).getLong("id");

        // If there is no account currency info, no filter is added.
        DynamicObject qryObj =  this.getSupportCurrenciesInfo(accountId);

        if (qryObj != null){

            Object labelTmp = qryObj.get("acctcurrency");
            if (labelTmp instanceof String){

                String label = (String)labelTmp;
                // "allcurrency" adds no filter, so every currency stays selectable.
                if (StringUtils.equals("allcurrency", label)){
                    return;
                }

                // "descurrency" allows the listed currencies plus the header base currency. For
                // any other label the list stays empty, yet the filter is still added.
                if (StringUtils.equals("descurrency", label)){
                    DynamicObjectCollection currencyEntry = qryObj.getDynamicObjectCollection("currencyentry");
                    if (!CollectionUtils.isEmpty(currencyEntry)){
                        for (DynamicObject entry: currencyEntry){
                            Long currencyId = entry.getLong("currency_id");
                            currencyIdList.add(currencyId);
                        }
                    }

                    // 加入本币
                    DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
                    if (currency != null){
                        currencyIdList.add(currency.getLong("id"));
                    }

                }
            }

            QFilter addFiler = new QFilter("id", "in", currencyIdList);
            List<QFilter> qFilterList = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
            qFilterList.add(addFiler);
        }


    }

    /** 添加核算组织的过滤范围*/
    private void addTallyCompanyFilter(BeforeF7SelectEvent e){
        List<Long> allOrgId = AccountBookUtil.getAllOrgId();

        QFilter addFiler = new QFilter("id", "in", allOrgId);
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilters.add(addFiler);
    }

    /** 添加账簿类型的过滤范围*/
    private void addBookTypeFilter(BeforeF7SelectEvent e){
        // Without an organisation only a tip is shown. The selection is not cancelled and the list
        // opens unfiltered.
        Long orgId = this.getBaseDataId("tallycompany");
        if (orgId == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]));
            return;
        }
        List<Long> allBookType = AccountBookUtil.getAllAccountBookType(orgId);

        QFilter addFiler = new QFilter("id", "in", allBookType);
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilters.add(addFiler);
    }

    /** 初始化业务单*/
    private void iniBillInfo(){
        // Order matters: applier info sets tallycompany, the organisation change then sets the
        // book type, base currency and rate table, and caches the last two. The entry rows read
        // those cached values last.
        boolean iniSuccess = this.initApplierBaseInfo("createNew");
        if (!iniSuccess){
            return;
        }

        Long orgId = this.getBaseDataId("tallycompany");

        this.updateBillWithOrgChange(orgId);

        String currencyTmp = this.getPageCache().get("baseCurrency");
        String rateTableTmp = this.getPageCache().get("exRateTable");
        // Both cache entries exist only when the book had a base currency and a rate table.
        if (StringUtils.isNotBlank(currencyTmp) && StringUtils.isNotBlank(rateTableTmp)){
            Long currency = Long.valueOf(currencyTmp);
            Long rateTable = Long.valueOf(rateTableTmp);
            this.iniBillForCurrencyAndExRateEntry(currency, rateTable);
        }
    }

    /** 根据记账日期和账簿设置期间*/
    private void extracted() {
        //记账日期
        Date bookDate = (Date) this.getModel().getValue("bookdate");

        // 核算组织
        Long orgId = this.getBaseDataId("tallycompany");

        DynamicObject accountBook = (DynamicObject) this.getModel().getValue("accountbook");
        if (accountBook != null) {
            long bookTypeId = accountBook.getLong("id");

            Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(orgId, bookTypeId);
            Long periodType = priodMap.get("periodType");

            Date beginDate = this.getCurPeriodBeginDate(orgId, Long.valueOf(bookTypeId));

            // The period is set only when the book yields both a period type and a current-period
            // start date.
            if (periodType != null && beginDate != null){
                this.setPeriodWithDateChanged(bookDate, beginDate, periodType);
            }

        }
    }

    /**根据基础资料字段的prop，获取对应的id。
     * @return  可能为null
     * */
    private Long getBaseDataId(String prop){
        DynamicObject value = (DynamicObject) this.getModel().getValue(prop);
        Long id = null;
        if (value != null){
            id = value.getLong("id");
        }
        return id;
    }

    /** 核算组织发生变更,更新账簿类型、汇率表和本位币。*/
    private void updateBillWithOrgChange(Long orgId){
        // A null id is cached as the text "null", because String.valueOf prints null that way.
        this.getPageCache().put("orgId", String.valueOf(orgId));
        // 账簿类型设置
        boolean updateSuccess =  this.setAccountBookTypeForLink(orgId);
        // If there is no main book, the rate table and base currency are left unset.
        if (!updateSuccess){
            return;
        }
        // 设置汇率表和本位币
        Long bookType = this.getBaseDataId("accountbook");
        this.updateBillWithBookTypeChange(orgId, bookType);
    }

    /** 账簿类型发生变更，更新汇率表和本位币。*/
    private void updateBillWithBookTypeChange(Long orgId, Long bookType){
        this.getPageCache().put("bookType", String.valueOf(bookType));

        // 设置汇率表和本位币
        this.setExRateTableAndBaseCurrencyForLink(orgId, bookType);

    }

    /** 初始化分录的币别、汇率表和汇率。*/
    private void iniBillForCurrencyAndExRateEntry(Long currency, Long rateTable){
        IDataModel dataModel = this.getModel();
        // Every existing row starts in the base currency, so its rate is 1.
        int entryCount = dataModel.getEntryRowCount("tallyentryentity");
        for (int i = 0; i < entryCount; i++ ){
            dataModel.setValue("cuscurrency", currency, i);
            dataModel.setValue("exchangerate", rateTable, i);
            dataModel.setValue("exrate", 1, i);
        }
    }

    /**
     * 初始化头部的申请人等信息
     * @param caller 调用者标记
     * @return  true, 正常; false, 不正常
     * */
    private boolean initApplierBaseInfo(String caller) {

        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();

        // A creator is expected to be present on the bill.
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");

        long userId = creator.getLong("id");
        DynamicObject userObject = (DynamicObject) BusinessDataServiceHelper.loadSingle(userId,
                "bos_user");
        String position = UserServiceHelper.getUserMainJob(userId);
        long departmentid = UserServiceHelper.getUserMainOrgId(userId);
        // A main organisation id of 0 or below means the user has no main position. The form is
        // then locked by hiding save and submit and disabling the content panel. The error tip is
        // shown only when creating a new bill.
        if (departmentid <= 0L) {
            if ("createNew".equals(caller)) {
                view.showErrorNotification(ResManager.loadKDString("必须为提单人设置主职位，请到“系统服务云> 基础服务>人员”处设置。", "ManualTallyFormPlugin_10", "fi-fr-formplugin", new Object[0]));
            }
            view.setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit1"});
            view.setEnable(Boolean.FALSE, new String[]{"contentpanel"});

            return false;
        }

        // 公司
        Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(Long.valueOf(departmentid));
        Object companyid = companyInfo.get("id");

        Object tallyOrg = this.getModel().getValue("tallycompany");
        String orgId;
        // When no organisation is set yet, it is derived from the user and the app. A blank result
        // locks the form in the same way.
        if (tallyOrg == null){
            String appId = this.getView().getFormShowParameter().getAppId();
            orgId = AccountBookUtil.getAccountingOrgWhenNew(Long.valueOf(userId), appId, "fr_manualtallybill");
            if(StringUtils.isBlank(orgId)){
                this.getView().showErrorNotification(ResManager.loadKDString("查找提单人所属核算组织失败，请设置所在部门或者上级部门为核算组织。", "ManualTallyFormPlugin_11", "fi-fr-formplugin", new Object[0]));

                // 界面锁定编辑
                view.setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit1"});
                view.setEnable(Boolean.FALSE, new String[]{"contentpanel"});

                return false;
            }

        }else{
            orgId = ((DynamicObject) tallyOrg).getString("id");
        }

        // 申请人信息
        Label applierv = this.getControl("applierv");

        Label telv = this.getControl("telv");
        Image applierpic = this.getControl("applierpic");
        applierv.setText(userObject.getString("name"));

        // 脱敏
        Object val = PrivacyCenterServiceHelper.getDesensitizeValue(
                (IDataEntityProperty) userObject.getDataEntityType().getProperties().get(
                        "phone"), Lang.get().toString(), "FORM", userObject,
                userObject.getString("phone"));
        telv.setText(String.valueOf(val));

        applierpic.setUrl(BaseDataHelper.getUserImage(Long.valueOf(userId)));

        dataModel.setValue("applier", userObject);
        dataModel.setValue("tallycompany", orgId);

        // Company, department and position are filled only for a new bill, so other callers keep
        // the stored values.
        if ("createNew".equals(caller)) {
            dataModel.setValue("company", companyid);
            dataModel.setValue("org", Long.valueOf(departmentid));
            dataModel.setValue("applierposition", position);
        }

        // The organisation is read back after being set by id so that its primary key can be
        // cached.
        Object companyObj = dataModel.getValue("tallycompany");
        if (companyObj instanceof DynamicObject) {
            this.getPageCache().put("companyid", ((DynamicObject) companyObj).getPkValue() + "");
        }

        return true;
    }

    /**
     * 初始化lbl显示内容
     * @param caller 调用者标识
     * */
    private void initLableValue(String caller) {
        // 默认本位币
        IDataModel dataModel = this.getModel();

        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        if (currency != null) {

            String sign = currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            // A precision of 0 is treated as 10, so an amount of 12.5 would show ten decimals.
            if (precision == 0){
                precision = 10;
            }
            BigDecimal amount = (BigDecimal) dataModel.getValue("amount");
            Label lbAmountVal = this.getControl("lbamountval");
            String val ;
            // A zero amount always shows as "0.00" whatever the precision. Otherwise the amount is
            // rounded half up to the precision, e.g. 12.345 at precision 2 gives 12.35.
            if (BigDecimal.ZERO.compareTo(amount) != 0){
                amount = amount.setScale(precision, RoundingMode.HALF_UP);
                val = sign.concat(amount.toString());
            }else{
                val = sign.concat("0.00");
            }

            lbAmountVal.setText( val);
        }
    }

    /** 为链单赋值，账簿类型*/
    private boolean setAccountBookTypeForLink(Long orgId){
        long mainBook = AccountBookUtil.getAccountBookType(orgId);

        // A value of 0 means the organisation has no main book. The caller then stops.
        if (mainBook == 0){
            this.getView().showErrorNotification(ResManager.loadKDString("请先设置当前核算组织的主账簿。", "ManualTallyFormPlugin_55", "fi-fr-formplugin", new Object[0]));
            return false;
        }
        this.getModel().setValue("accountbook", Long.valueOf(mainBook));

        this.getPageCache().put("bookType", String.valueOf(mainBook));
        return true;
    }

    /** 为链单赋值，汇率表和本位币。*/
    private boolean setExRateTableAndBaseCurrencyForLink(Long orgId, Long bookType){

        boolean isSetValue = false;
        Map<String, Long> bookInfo = AccountBookUtil.getBaseCurrencyAndExRateTableWithBook(orgId, bookType);

        Long baseCurrency =  bookInfo.get("baseCurrency");

        Long exRateTable = bookInfo.get("exratetable");

        // The base currency is checked before the rate table, so only one tip appears. Nothing is
        // written unless both are present.
        if (baseCurrency == null){
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前核算组织所选会计账簿未配置本位币字段。", "ManualTallyFormPlugin_13", "fi-fr-formplugin", new Object[0])
            );
        }else if (exRateTable == null){
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前核算组织所选会计账簿未配置汇率表。", "ManualTallyFormPlugin_14", "fi-fr-formplugin", new Object[0])
            );
        }else {

            IDataModel dataModel = this.getModel();
            dataModel.setValue("currency", baseCurrency);

            this.getPageCache().put("baseCurrency", String.valueOf(baseCurrency));
            this.getPageCache().put("exRateTable",  String.valueOf(exRateTable));

            isSetValue = true;
        }

        return isSetValue;
    }

}
