/*
 * Drives the tally application bill form. It fills the applier, organisation, base currency and
 * exchange-rate-table defaults when a bill is created, copied or shown, and keeps each entry row's
 * rate, base-currency amount and the bill total in step as fields change. Default currency and
 * rate-table ids are worked out once and kept in the page cache under "currencyid" and
 * "exratetableid", where new rows, the expense-item handler and the by-currency switch read them
 * back. propertyChanged links field changes in a chain: currency, rate table or rate date give a
 * rate; rate and tally amount give the row's base amount; row amounts give tallyamounttotal; that
 * total is shown in a label with the base currency's sign and precision. beforeItemClick cancels
 * reversal, unaudit, save and submit when the bill's status, voucher state or total size does not
 * allow them.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;
import kd.fi.fr.listener.BeforeExpItemF7SelectListener;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.FormOperateUtil;
import kd.fi.fr.utils.PeriodUtil;

/**
 * One instance serves one open bill: it is registered as picker and row-click listener in
 * initialize, and its page cache entries hold the defaults shared between the handlers below.
 */
public class TallyApplyBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {
    // 记账申请单表单ID
    public static final String VIEWID = "47150e89000000ac";

    // 单据基础状态
    public static final String NORMAL_RATE = "1";
    public static final String DRAFT_STATUS = "A";// 暂存
    public static final String COMITTED_STATUS = "B";// 提交
    public static final String INREVIEW_STATUS = "C";// 审核中
    public static final String PASS_STATUS = "D";// 审核通过
    public static final String UNPASS_STATUS = "E";// 驳回
    public static final String DISCARD_STATUS = "F";// 作废

    /**
     * Caller tag that afterBindData passes to initLableValue.
     */
    private static final String Caller_BindData = "bindData";
    private static final Log log = LogFactory.getLog(TallyApplyBillPlugin.class);
    /**
     * App id that turns on the extra toolbar hiding in setButtonVisible; afterBindData and
     * afterCreateNewData copy it into the page cache key "appId" when the form was opened under
     * it, and setButtonVisible reads that key.
     */
    private static final String DHC_APPID = "dhc";

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit tallycompany = getControl("tallycompany");
        BasedataEdit bizdetailtype = getControl("bizdetailtype");
        BasedataEdit mainbiztype = getControl("mainbiztype");
        AbstractGrid tallyentry = getControl("tallyentryentity");

        // 设置业务活动类型高级过滤条件
        String entityName = this.getModel().getDataEntityType().getName();
        // The business-activity picker is filtered by the listener using the bill's entity name
        // and the current tallycompany and dept values, so those fields should be filled before it
        // is opened.
        mainbiztype.addBeforeF7SelectListener(new BeforeBusItemF7SelectListener(this.getView(), entityName, "tallycompany", "dept"));

        BasedataEdit expenseItemF7 = getControl("bizdetailtype");
        // The expense-item picker also takes mainbiztype, so expense items depend on the chosen
        // business activity; propertyChanged clears every row's bizdetailtype when mainbiztype
        // changes, which keeps rows consistent with this filter.
        expenseItemF7.addBeforeF7SelectListener(
                new BeforeExpItemF7SelectListener(this.getView(), entityName, "tallycompany", "dept", "mainbiztype"));

        tallycompany.addBeforeF7SelectListener(this);
        bizdetailtype.addBeforeF7SelectListener(this);

        // 查看凭证影像
        addItemClickListeners("viewphoto");
        // 组件注册行点击事件监听
        tallyentry.addRowClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on advcontoolbarap items reach itemClick, while clicks on the changeapplier
        // control reach click.
        addItemClickListeners("advcontoolbarap");
        this.addClickListeners("changeapplier");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IDataModel model = this.getModel();
        String key = evt.getItemKey();
        // Only addloancheck writes defaults; copyentry and deleteloancheck both recompute the
        // total, because copying or removing rows changes which standardtallyamount values exist.
        if (key.equals("addloancheck")) {
            // 新增行默认带出本位币和对应的汇率表
            int selectedrow = model.getEntryCurrentRowIndex("tallyentryentity");
            // The values come from the page cache that initApplierBaseInfo fills; if that cache
            // was never filled for this page they are null.
            model.setValue("entrycurrency", this.getPageCache().get("currencyid"), selectedrow);
            model.setValue("exratetable", this.getPageCache().get("exratetableid"), selectedrow);
        } else if (key.equals("copyentry")) {
            // 重新计算记账金额合计（本位币）
            int entryRowCount = model.getEntryRowCount("tallyentryentity");
            // Starts at 0.00 and skips rows with no base amount, e.g. rows of 100.00, empty and
            // 50.50 give 150.50; the tallyamounttotal branch of propertyChanged handles the
            // written total by refreshing the label.
            BigDecimal tallyamounttotal = new BigDecimal("0.00");
            for (int i = 0; i < entryRowCount; i++) {
                if (model.getValue("standardtallyamount", i) != null) {
                    tallyamounttotal = tallyamounttotal.add((BigDecimal) model.getValue("standardtallyamount", i));
                }
            }
            model.setValue("tallyamounttotal", tallyamounttotal);
        } else if ("deleteloancheck".equals(key)) {
            // Same summation as for copyentry, over the rows present when this click is handled.
            int entryRowCount = model.getEntryRowCount("tallyentryentity");
            BigDecimal tallyamounttotal = new BigDecimal("0.00");
            for (int i = 0; i < entryRowCount; i++) {
                if (model.getValue("standardtallyamount", i) != null) {
                    tallyamounttotal = tallyamounttotal.add((BigDecimal) model.getValue("standardtallyamount", i));
                }
            }
            model.setValue("tallyamounttotal", tallyamounttotal);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Hands the applier switch button to FormOperateUtil, passing this plugin; closedCallBack
        // later gives the closed-dialog result back to the same helper.
        FormOperateUtil.clickSwitchButton(evt, this.getModel(), getView(), this, "changeapplier");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Passes the closed-dialog event with the field keys company, dept, position, mainbiztype
        // and tallycompany to the helper.
        FormOperateUtil.switchButtonclosedCallBack(e, this.getModel(), getView(), "company", "dept", "position",
                "mainbiztype", "tallycompany");
    }

    /**
     * Vets toolbar clicks before they run: reversal and unaudit depend on status and voucher
     * state, and both save and submit go through the same check on the size of the total; a failed
     * check only shows a tip and cancels, it never changes data.
     */
    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        // billstatus holds one of the single-letter codes declared above; billId is used to ask
        // AccountBookUtil whether a voucher has been generated for this bill.
        Object billstatus = model.getValue("billstatus");
        Object billId = model.getValue("id");
        if ("reversal".equals(itemKey)) { // 单据冲销
            // Reversal needs both conditions, status D and a generated voucher; failing either one
            // shows the tip, with the bill title from getTitle in its placeholder, and cancels the
            // click.
            if (!PASS_STATUS.equals(billstatus) || !AccountBookUtil.isGenerateVoucher(billId)) {
                Object type = model.getValue("requestbilltype");
                this.getView().showTipNotification(ResManager.loadKDString("已审核且已生成凭证的%1$s才可以冲销。",
                        "TallyApplyBillPlugin_1", "fi-fr-formplugin", getTitle()));
                evt.setCancel(true); // 阻止事件的传播
            }
        } else if ("antiaudit".equals(itemKey)) {
            // Unaudit is blocked by voucher existence alone, whatever the status.
            if (AccountBookUtil.isGenerateVoucher(billId)) { // 已生成凭证的不能反审核
                this.getView().showTipNotification(ResManager.loadKDString("已生成凭证的单据不能反审核。",
                        "TallyApplyBillPlugin_2", "fi-fr-formplugin", new Object[0]));
                evt.setCancel(true); // 阻止事件的传播
            }
        } else if (StringUtils.equals(itemKey, "bar_save")) {
            // 校验记账金额合计(本位币)不能超过合理范围
            checkStdAmountPrecision(evt);
        } else if (StringUtils.equals(itemKey, "bar_submit")) {
            // 校验记账金额合计(本位币)不能超过合理范围
            checkStdAmountPrecision(evt);
        }
    }

    /**
     * Starts from the generic bill title and switches to the salary- or tax-provision title when
     * the form was opened with a matching requestbilltype custom parameter; salary provision is
     * tested first, so a list holding both types gives the salary title.
     */
    private String getTitle() {
        // 根据打开参数中的单据类型确定单据标题
        ArrayList<String> requestbilltypes = null;
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.get("requestbilltype") != null) {
            String requestbilltypestr = (String) customParams.get("requestbilltype");
            try {
                // The parameter is a JSON array string; a parse failure is logged and leaves the
                // list null, so the generic title is kept.
                requestbilltypes = SerializationUtils.fromJsonString(requestbilltypestr, ArrayList.class);
            } catch (Exception exception) {
                log.info("TallyApplyBillListPlugin setFilter requestbilltype exception={}", exception);
            }
        }
        String title = ResManager.loadKDString("记账申请单", "TallyApplyBillPlugin_10",
                "fi-fr-formplugin", new Object[0]);

        if (requestbilltypes != null) {
            if (requestbilltypes.contains(RequestBillTypeEnum.SALARYPROVISION.getValue())) {
                title = ResManager.loadKDString("薪酬计提报账单", "TallyApplyBillPlugin_11",
                        "fi-fr-formplugin", new Object[0]);
            } else if (requestbilltypes.contains(RequestBillTypeEnum.TAXPROVISION.getValue())) {
                title = ResManager.loadKDString("税金计提报账单", "TallyApplyBillPlugin_12",
                        "fi-fr-formplugin", new Object[0]);
            }
        }

        return title;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only the tally entry grid is handled; the tip appears on every row click while
        // mainbiztype is empty, but the click is not blocked, so the row can still be edited.
        Control control = (Control) evt.getSource();
        String keyName = control.getKey();
        // 记账明细行点击事件
        if ("tallyentryentity".equals(keyName)) {
            // 未选择报账业务类型时提示
            Object mainBiztype = getModel().getValue("mainbiztype");
            if (mainBiztype == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择\"报账业务类型\"。",
                    "TallyApplyBillPlugin_3", "fi-fr-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        // Only the first entry of the change set is read, so for a batch change only the first
        // row's index and new value drive the handling below.
        String propName = e.getProperty().getName();// 属性名
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue(); // 字段的新值
        int rowIndex = valueSet[0].getRowIndex();// 选择的行
        if (propName.equals("entrycurrency")) {
            // 得到本位币
            DynamicObject orgcurrencyDyn = (DynamicObject) model.getValue("orgcurrency");
            // Without a base currency no rate can be derived, so the row is left as it is.
            if (orgcurrencyDyn == null) { // 本位币
                return;
            }
            Long orgcurrency = orgcurrencyDyn.getLong("id");
            if (propValue == null) {
                return;
            }
            //得到新选择的币别
            Long changeCurrency = ((DynamicObject) propValue).getLong("id");
            //如果币别是本位币 不需要选择汇率表 默认选本位币与汇率表对应的汇率1.
            if (changeCurrency.equals(orgcurrency)) {
                // A row in the base currency gets a rate of one and no table lookup takes place,
                // even when the row has no rate table.
                model.setValue("exchangerate", NORMAL_RATE, rowIndex);
                return;
            }

            // An empty rate date falls back to now, so today's rate is looked up.
            Date exratedate = (model.getValue("exratedate", rowIndex) == null) ? new Date() // 没有汇率日期则取当前日期
                    : (Date) model.getValue("exratedate", rowIndex);
            DynamicObject exratetable = (DynamicObject) model.getValue("exratetable", rowIndex);
            // With no rate table on the row the old rate stays until a table is chosen, which runs
            // the lookup again through the exratetable branch.
            if (exratetable == null) {
                return;
            }
            Long companyExratetable = exratetable.getLong("id");
            // Looks up the rate from the new currency to the base currency in the row's table on
            // that date; null means the table holds no such rate.
            BigDecimal indirectexrate = AccountBookUtil.getExchangeRate(companyExratetable, changeCurrency,
                    orgcurrency, exratedate);
            // On null the error is shown and the null is still written, which clears the row's
            // rate.
            if (indirectexrate == null) {
                // 汇率表无汇率时清空
                this.getView().showErrorNotification(ResManager.loadKDString("汇率表无对应的转换汇率，请联系管理员配置。",
                        "TallyApplyBillPlugin_4", "fi-fr-formplugin", new Object[0]));
                model.setValue("exchangerate", indirectexrate, rowIndex);
            } else {
                model.setValue("exchangerate", indirectexrate, rowIndex);
            }
            // 汇率表
        } else if ("exratetable".equals(propName)) {
            // 得到本位币--判空
            DynamicObject orgcurrency = (DynamicObject) model.getValue("orgcurrency");
            // 得到行上的借款币别--申请币别
            DynamicObject currentCurrency = (DynamicObject) model.getValue("entrycurrency", rowIndex);
            // Without both currencies nothing can be converted, so a table change is ignored.
            if (currentCurrency == null || orgcurrency == null) {
                // 得到不到币别直接返回值
                return;
            }
            // Clearing the table clears the rate.
            if (propValue == null) {
                model.setValue("exchangerate", null, rowIndex);
                return;
            }
            //如果币别是本位币
            if (currentCurrency.getLong("id") == orgcurrency.getLong("id")) {
                // Base-currency rows keep a rate of one whatever table is picked.
                model.setValue("exchangerate", NORMAL_RATE, rowIndex);
                return;
            }
            Long currentExratetable = ((DynamicObject) propValue).getLong("id");
            Date exratedate = (model.getValue("exratedate", rowIndex) == null) ? new Date()
                    : (Date) model.getValue("exratedate", rowIndex);
            // Same lookup as in the currency branch, but with the newly selected table id instead
            // of the one stored on the row.
            BigDecimal exchangeRate = AccountBookUtil.getExchangeRate(currentExratetable, currentCurrency.getLong("id"),
                    orgcurrency.getLong("id"), exratedate);
            if (exchangeRate == null) {
                // 汇率表无汇率时清空
                this.getView().showErrorNotification(ResManager.loadKDString("汇率表无对应的转换汇率，请联系管理员配置。",
                                "TallyApplyBillPlugin_4", "fi-fr-formplugin", new Object[0]));
                model.setValue("exchangerate", exchangeRate, rowIndex);
            } else {
                model.setValue("exchangerate", exchangeRate, rowIndex);
            }
            // 汇率日期
        } else if (propName.equals("exratedate")) {
            // An emptied date clears the rate and the base amount, then falls through to the guard
            // below, which returns because propValue is null.
            if (propValue == null) {
                model.setValue("exchangerate", null, rowIndex);
                // 本位币金额同时清空
                model.setValue("standardtallyamount", null, rowIndex);
            }
            Date exchangerateDate = (Date) propValue;
            // 得到本位币
            DynamicObject orgcurrency = (DynamicObject) model.getValue("orgcurrency");
            // 得到当前行币别
            DynamicObject currentCurrency = (DynamicObject) model.getValue("entrycurrency", rowIndex);
            // 得到当前行汇率表
            DynamicObject exratetable = (DynamicObject) model.getValue("exratetable", rowIndex);
            // 币别 汇率表 日期都有才设置 或者算汇率
            if (propValue == null || currentCurrency == null || orgcurrency == null || exratetable == null) {
                return;
            }
            // The new date from the change set is used directly rather than read back from the
            // model.
            BigDecimal exchangeRate = AccountBookUtil.getExchangeRate(exratetable.getLong("id"),
                    currentCurrency.getLong("id"), orgcurrency.getLong("id"), exchangerateDate);
            if (exchangeRate == null) {
                // 汇率表无汇率时清空
                this.getView().showErrorNotification(ResManager.loadKDString("汇率表无对应的转换汇率，请联系管理员配置。",
                        "TallyApplyBillPlugin_4", "fi-fr-formplugin", new Object[0]));
                model.setValue("exchangerate", exchangeRate, rowIndex);
            } else {
                model.setValue("exchangerate", exchangeRate, rowIndex);
            }

            // 汇率 列表金额跟随汇率变化
        } else if (propName.equals("exchangerate")) {
            // Base amount equals rate times tally amount with no rounding here, e.g. rate 7.1234
            // and amount 100 give 712.3400; the row's tallyamount and exchangerate must both be
            // set, since their string forms are parsed.
            Object value1 = model.getValue("tallyamount", rowIndex);
            BigDecimal tallyamount = new BigDecimal(value1.toString());
            BigDecimal exchangerate = new BigDecimal(model.getValue("exchangerate", rowIndex).toString());
            String standardtallyamount = exchangerate.multiply(tallyamount).toString();
            model.setValue("standardtallyamount", standardtallyamount, rowIndex);
            // 申请金额 列表金额跟随变化
        } else if (propName.equals("tallyamount")) {
            // A tally amount edit recomputes the same product, so the row stays equal to rate
            // times amount.
            Object value = model.getValue("tallyamount", rowIndex);
            BigDecimal tallyamount = new BigDecimal(value.toString());
            BigDecimal exchangerate = new BigDecimal(model.getValue("exchangerate", rowIndex).toString());
            String standardtallyamount = exchangerate.multiply(tallyamount).toString();
            model.setValue("standardtallyamount", standardtallyamount, rowIndex);
            // 监听记账本位币金额 计算合计金额
        } else if (propName.equals("standardtallyamount")) {
            // Re-sums every row instead of adjusting by the change, so any mix of edits gives a
            // consistent total; rows with no base amount are skipped.
            int entryRowCount = model.getEntryRowCount("tallyentryentity");
            BigDecimal tallyamounttotal = new BigDecimal("0.00");
            if (entryRowCount > 0) {
                for (int i = 0; i < entryRowCount; i++) {
                    if (model.getValue("standardtallyamount", i) != null) {
                        tallyamounttotal = tallyamounttotal
                                .add((BigDecimal) model.getValue("standardtallyamount", i));
                    }
                }
            }
            model.setValue("tallyamounttotal", tallyamounttotal);
            // 选择按币别申请监听标志状态
        } else if (propName.equals("iscurrency")) {
            // Switching the by-currency flag off resets every row's currency to the cached base
            // currency, so all rows are base-currency rows again; switching it on leaves the rows
            // as they are.
            if (!(boolean) propValue) {
                int entryRowCount = model.getEntryRowCount("tallyentryentity");
                String currencyid = this.getPageCache().get("currencyid");
                if (entryRowCount > 0) {
                    for (int i = 0; i < entryRowCount; i++) {
                        model.setValue("entrycurrency", currencyid, i);
                    }
                }
            }
            // 费用项目监听,调整币别和汇率表默认为本位币和对应的汇率表
        } else if ("bizdetailtype".equals(propName)) {
            // Picking an expense item fills currency and rate table only when the row has no
            // currency yet, so a currency chosen earlier is kept.
            Object entrycurrency = model.getValue("entrycurrency", rowIndex);
            if (entrycurrency == null) {
                // 币别为空时默认带出本位币和对应的汇率表
                model.setValue("entrycurrency", this.getPageCache().get("currencyid"), rowIndex);
                model.setValue("exratetable", this.getPageCache().get("exratetableid"), rowIndex);
            }
            // 当选择变更“业务活动”时，需要清空明细“费用项目”
        } else if ("mainbiztype".equals(propName)) {
            // A new business activity clears every row's expense item, since the expense-item
            // picker is filtered by it.
            setBizTypeDetail();
            // 合计金额修改时修改对应汇总（本位币）显示值
        }else if("tallyamounttotal".equals(propName)){
            // Refreshes the amount label whenever the total changes, so it always matches
            // tallyamounttotal.
            initLableValue(null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e); 
        // 设置dhc appId
        String appId = this.getView().getFormShowParameter().getAppId();
        // The app id has to be in the page cache before setButtonVisible runs below, because that
        // method reads it only from the cache.
        if (DHC_APPID.equals(appId)){
            this.getPageCache().put("appId", DHC_APPID);
        }

        // 设置申请人基本信息
        initApplierBaseInfo(false);

        // 汇率日期不能晚于当前日期
        DateEdit exratedate = this.getControl("exratedate");
        exratedate.setMaxDate(new Date());
        // Toolbar state follows the loaded bill's status.
        setButtonVisible();
        this.getModel().getValue("billstatus");
        FormOperateUtil.setSwitchButtonVisible(this.getModel(), this.getView(), "changeapplier");

        // 不能选择以前的日期
        canNotSetPastDate();
        // The label is built last, after orgcurrency and tallyamounttotal have been bound.
        initLableValue(Caller_BindData);
    }

    /**
     * Sets the earliest allowed tallydate to the start of the organisation's current accounting
     * period; when no period start is found the date has no lower bound.
     */
    private void canNotSetPastDate() {

        Date beginDate = getCurPeriodBeginDate();

        if (beginDate != null) {

            DateEdit bizDate = this.getControl("tallydate");

            bizDate.setMinDate(beginDate);

        }

    }

    /**
     * Returns null when tallycompany is empty or when no main account book type is found, with a
     * book type id of zero meaning none.
     */
    private Date getCurPeriodBeginDate() {

        IDataModel dataModel = this.getModel();

        Object orgTmp = dataModel.getValue("tallycompany");

        if (orgTmp instanceof DynamicObject) {

            Long orgId = ((DynamicObject) orgTmp).getLong("id");

            Long bookTypeId = AccountBookUtil.getMainAccountBookType(orgId);

            if (bookTypeId != 0L) {

                return getCurPeriodBeginDate(orgId, bookTypeId);


            }

        }

        return null;

    }

    /**
     * Asks AccountBookUtil for the organisation's current period under the given book and turns
     * its id into the period's begin date; a map without currentPeriod gives null.
     */
    private Date getCurPeriodBeginDate(Long orgId, Long bookId) {

        // 获取当前期间

        Map<String, Long> periodMap = AccountBookUtil.getCurPriodWithBook(orgId, bookId);

        Long curPeriodId = periodMap.get("currentPeriod");

        Date beginDate = null;

        if (curPeriodId != null) {

            beginDate = PeriodUtil.getPeriodBeginDate(curPeriodId);

        }

        return beginDate;

    }

    /**
     * With isNew, derives department, company and position from the creator's main organisation
     * and fills tallycompany when it is empty; in both modes it then caches the organisation's
     * default currency and rate-table ids and shows the applier's name, masked phone and picture.
     * The creator field must be set. Each failure in the isNew path shows an error, disables part
     * of the form and returns before the cache and labels are filled.
     */
    private void initApplierBaseInfo(boolean isNew) {
        BillView view = (BillView) getView();
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
        Long userId  = creator.getLong("id");
        IDataModel model = this.getModel();
        DynamicObject userObject = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObject tallycompany = (DynamicObject)model.getValue("tallycompany");
        if (isNew){
            Long departmentid = UserServiceHelper.getUserMainOrgId(userId);
            // Null and zero both mean the user has no main position; the whole content panel is
            // disabled so the bill cannot be filled in.
            if (departmentid == null || departmentid == 0L){
                this.getView().showErrorNotification(ResManager.loadKDString("必须为提单人设置主职位，请到“系统服务云>基础服务>人员”处设置。",
                    "TallyApplyBillPlugin_5", "fi-fr-formplugin", new Object[0]));
                this.getView().setEnable(Boolean.FALSE, "contentpanelflex");
                return;
            }
            // The company is resolved from the department id, and position from the user's main
            // job.
            Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(departmentid);
            String position = UserServiceHelper.getUserMainJob(userId);
            model.setValue("position", position);
            model.setValue("company", companyInfo.get("id"));
            model.setValue("dept", departmentid);   
            // A tallycompany that is already set, as on a copied bill, is kept; only an empty one
            // is looked up.
            if (tallycompany == null){
                String appId = this.getView().getFormShowParameter().getAppId();
                // Resolves the accounting organisation for this user, app and bill entity; the id
                // string it returns is written straight into the base-data field.
                String accountingOrgOnNew = AccountBookUtil.getAccountingOrgWhenNew(userId, appId, "ssc_tallyapplybill");
                if (accountingOrgOnNew == null){
                    this.getView().showErrorNotification(ResManager.loadKDString("查找提单人所属核算组织失败，请设置所在部门或者上级部门为核算组织。",
                        "TallyApplyBillPlugin_6", "fi-fr-formplugin", new Object[0]));
                    this.getView().setEnable(Boolean.FALSE, "advconap3");
                    return;
                }
                model.setValue("tallycompany",accountingOrgOnNew);
                // Read back so the loaded base-data object, not the id string, is used for the
                // currency lookup below.
                tallycompany =(DynamicObject) model.getValue("tallycompany");
            }
        }
        // 没有核算组织时（提单人没有主职位，或找不到核算组织）不再带出币别和申请人信息
        if (tallycompany == null) {
            return;
        }
        String companyid = tallycompany.getString("id");
        
        // getCurrencyByOrg shows an error and hides save and submit when the organisation has no
        // currency setup.
        Map<String, String> currencyByOrg = getCurrencyByOrg(companyid);
        if (currencyByOrg == null) {
            return;
        }
        String exratetableid = currencyByOrg.get("exratetable");
        String currencyid = currencyByOrg.get("currency");
        // These two cache entries supply the row defaults used elsewhere in this plugin.
        this.getPageCache().put("currencyid", currencyid);
        this.getPageCache().put("exratetableid", exratetableid);
        Label applierv = this.getControl("applierv");
        Label telv = this.getControl("telv");
        Image applierpic = this.getControl("applierpic");
        applierv.setText(userObject.getString("name"));
        // 手机号按隐私规则脱敏后显示
        Object val = PrivacyCenterServiceHelper.getDesensitizeValue(
		        (IDataEntityProperty) userObject.getDataEntityType().getProperties().get("phone"),
		        Lang.get().toString(), "FORM", userObject,
		        userObject.getString("phone"));
        // The phone is masked by the privacy service for the current language and the form scene
        // before it is shown.
        telv.setText(String.valueOf(val));
        applierpic.setUrl(BaseDataHelper.getUserImage(userId));
 
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // initializeBillData runs first; it does not read the appId cached below.
        super.afterCreateNewData(e);
        // 初始化费用数据
        initializeBillData();
        // A new bill cannot be discarded, so the discard item is hidden.
        this.getView().setVisible(Boolean.FALSE, "discard");
        // 设置dhc appId
        String appId = this.getView().getFormShowParameter().getAppId();
        if (DHC_APPID.equals(appId)){
            this.getPageCache().put("appId", DHC_APPID);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Refreshes toolbar state after every operation, because operations such as save, submit
        // or audit change billstatus.
        setButtonVisible();
        FormOperateUtil.setSwitchButtonVisible(this.getModel(), this.getView(), "changeapplier");
        if ((afterDoOperationEventArgs.getSource() instanceof Save)
                || (afterDoOperationEventArgs.getSource() instanceof Submit)) {
            // After a successful save or submit the accounting organisation is locked, because the
            // currency, rate table and date limits are derived from it.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().setEnable(Boolean.FALSE, new String[] { "tallycompany" });
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // Order matters: initApplierBaseInfo refills dept, tallycompany and the cache;
        // updateExchangerate then needs tallycompany to be set; checkBizType needs the new dept to
        // test the copied business activity.
        initApplierBaseInfo(true);  
        updateExchangerate();
        checkBizType();
        // 设置记账申请单单据转换生成凭证值为否
        IDataModel model = this.getModel();
        model.setValue("isgenvoucher", "0");
        // The copy starts with nothing offset against it.
        initReversal();
        // 保存复制单据的单据编号和单据类型，以便在预备数据里默认添加
        String billno = (String) this.getModel().getValue("billno");
        String requestbilltype = (String) this.getModel().getValue("requestbilltype");
        // initializeBillData reads these keys back for the new bill.
        this.getPageCache().put("billno", billno);
        this.getPageCache().put("requestbilltype", requestbilltype);
    }

    /**
     * Marks the copy with reversalmark 1 and makes each row fully unoffset, so unoffsetamount
     * equals its tallyamount and offsetamount is zero; the row objects are set directly.
     */
    private void initReversal() {
        IDataModel model = this.getModel();
        model.setValue("reversalmark", "1");
        DynamicObjectCollection tallyentryentity = model.getEntryEntity("tallyentryentity");
        if (!tallyentryentity.isEmpty()) {
            for (DynamicObject dynamicObject : tallyentryentity) {
                BigDecimal tallyamount = dynamicObject.getBigDecimal("tallyamount");
                dynamicObject.set("unoffsetamount", tallyamount);
                dynamicObject.set("offsetamount", BigDecimal.ZERO);
            }
        }
    }

    /**
     * Keeps the copied business activity only when dept and mainbiztype are both set and
     * BaseDataHelper reports the pair usable for this entity; otherwise it clears mainbiztype and
     * every row's expense item.
     */
    private void checkBizType() {
        IDataModel model = this.getModel();
        String entityName = model.getDataEntityType().getName();

        Object administrativeOrg = model.getValue("dept");
        Object bizType = model.getValue("mainbiztype");

        boolean usable = false;

        if (administrativeOrg != null && bizType != null) {
            Long administrativeOrgId = Long.parseLong(((DynamicObject) administrativeOrg).getPkValue().toString());
            Long bizTypeId = Long.parseLong(((DynamicObject) bizType).getPkValue().toString());

            usable = BaseDataHelper.checkBizTypeUsable(entityName, administrativeOrgId, bizTypeId);
        }

        if (!usable) {
            model.setValue("mainbiztype", null);
            setBizTypeDetail();
        }
    }

    /**
     * Sets toolbar visibility and enablement per status code; a status outside the six codes
     * changes nothing here. The rule for the dhc app id runs after the status rules, so it hides
     * audit and voucher items even when a status made them visible.
     */
    private void setButtonVisible() {
        Object billstatus = this.getModel().getValue("billstatus");
        // Rejected: voucher items and reversal are hidden, and delete is shown but disabled.
        if (UNPASS_STATUS.equals(billstatus)) {
            this.getView().setVisible(Boolean.FALSE,
                    new String[] { "downlook", "viewvoucher", "previewvoucher", "deletevoucher", "genvoucher",
                            "reversal" });

            this.getView().setVisible(Boolean.TRUE, new String[] { "viewphoto", "bar_del", "viewflowchart" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "bar_del" });
            this.getView().setEnable(Boolean.TRUE, new String[] { "discard1", "viewflow" });
        } else if (PASS_STATUS.equals(billstatus)) {
            this.getView().setVisible(Boolean.FALSE,
                    new String[] { "bar_del", "bar_save", "bar_submit", "unsubmit", "audit" });

            this.getView().setVisible(Boolean.TRUE, new String[] { "antiaudit", "viewphoto", "downlook", "viewvoucher",
                    "genvoucher", "previewvoucher", "deletevoucher", "reversal", "viewflow" });
        } else if (DRAFT_STATUS.equals(billstatus)) {
            // Draft: voucher, review and reversal items are hidden, submit is shown, discard is
            // disabled and delete is enabled.
            this.getView().setVisible(Boolean.FALSE,
                    new String[] { "viewvoucher", "downlook", "viewphoto", "viewflow", "previewvoucher",
                            "deletevoucher", "genvoucher", "reversal", "antiaudit", "imagereview" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "bar_submit" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "discard1" });
            this.getView().setEnable(Boolean.TRUE, new String[] { "bar_del" });
        } else if (DISCARD_STATUS.equals(billstatus)) {
            // Discarded: nearly all actions are hidden, and the content panel and main fields are
            // disabled.
            this.getView().setVisible(Boolean.FALSE,
                    new String[] { "downlook", "viewvoucher", "bar_submit", "bar_del", "previewvoucher",
                            "deletevoucher", "genvoucher", "reversal", "bar_save", "unsubmit", "audit" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "viewphoto", "viewflow", "viewflowchart" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "contentpanelflex", "deleteloancheck" });
            this.getView().setEnable(Boolean.FALSE,
                    new String[] { "description", "attachmentacount", "tallydate", "tallyamount" });
        } else if (INREVIEW_STATUS.equals(billstatus)) {
            // In review: voucher items, submit and reversal are hidden and only the flow view is
            // added.
            this.getView().setVisible(Boolean.FALSE,
                    new String[] { "downlook", "viewvoucher", "bar_submit", "previewvoucher", "deletevoucher",
                            "genvoucher", "reversal" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "viewflow" });
        } else if (COMITTED_STATUS.equals(billstatus)) {
            // Submitted: unsubmit and audit are shown, delete is shown but disabled, and discard
            // is enabled.
            this.getView().setVisible(Boolean.FALSE,
                    new String[] { "bar_submit", "downlook", "viewvoucher", "previewvoucher", "deletevoucher",
                            "genvoucher", "reversal", "antiaudit" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "unsubmit", "viewphoto", "viewflow", "audit", "bar_del" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "bar_del" });
            this.getView().setEnable(Boolean.TRUE, new String[] { "discard1" });
        }
        // DHC不见审核、撤销审核、生成凭证、 预览凭证、删除凭证
        if (StringUtils.isNotBlank(this.getPageCache().get("appId"))&&DHC_APPID.equals(this.getPageCache().get("appId"))){
            // Applies only when the cached appId equals the dhc app id.
            this.getView().setVisible(Boolean.FALSE,
                new String[] { "audit", "antiaudit", "genvoucher", "previewvoucher", "deletevoucher" });

        }
    }

    /**
     * Prepares a new bill: organisation, base currency, row defaults, requestbilltype and the
     * values cached by a copy. The cache reads below depend on initApplierBaseInfo having run
     * first.
     */
    private void initializeBillData() {
        IDataModel model = this.getModel();
        initApplierBaseInfo(true);
        DynamicObject companyid = (DynamicObject) model.getValue("tallycompany");
        if (companyid == null){ // 组织为空不去初始化接下来的其它数据
            return;
        }
        
        // Business date is limited to today at the latest.
        DateEdit bizDate = this.getControl("bizdate");
        bizDate.setMaxDate(new Date());

        // 默认申请币别
        String currencyid = this.getPageCache().get("currencyid");
        // Read from the cache that initApplierBaseInfo has just filled.
        String exratetableid = this.getPageCache().get("exratetableid");
        // 默认本位币
        Map<String, String> currencyByOrg = getCurrencyByOrg(companyid.getString("id"));  
        if (currencyByOrg == null) {
            return;
        }
        String orgcurrency = currencyByOrg.get("currency");
        // orgcurrency is the bill's base currency, used by the rate lookups and the total label.
        model.setValue("orgcurrency", orgcurrency);

        // 提单申请中的按钮显示
        Object billstatus = this.getModel().getValue("billstatus");
        // Draft and rejected bills re-enable advconap3, which initApplierBaseInfo disables when no
        // accounting organisation is found.
        if (DRAFT_STATUS.equals(billstatus) || UNPASS_STATUS.equals(billstatus)) {
            this.getView().setEnable(Boolean.TRUE, "advconap3");
        }
        // 默认将币别和汇率表带出
        int entryRowCount = model.getEntryRowCount("tallyentryentity");
        // Every row already present gets the default currency and rate table and a zero offset
        // amount.
        for (int i = 0; i < entryRowCount; i++) {
            model.setValue("entrycurrency", currencyid, i);
            model.setValue("exratetable", exratetableid, i);
            // 已回冲金额默认为零
            model.setValue("offsetamount", BigDecimal.ZERO, i);
        }
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        if (customParams.get("requestbilltype") != null) {
            String requestbilltypestr = (String) customParams.get("requestbilltype");
            try {
                // The first type in the opening parameter becomes the bill's requestbilltype; an
                // empty list leaves the field as it is, and a parse failure is logged.
                List<String> requestbilltypes = SerializationUtils.fromJsonString(requestbilltypestr, ArrayList.class);
                if (CollectionUtils.isNotEmpty(requestbilltypes)) {
                    this.getModel().setValue("requestbilltype",
                            requestbilltypes.get(0));
                }
            } catch (Exception exception) {
                log.info("TallyApplyBillPlugin initializeBillData requestbilltype exception={}", exception);
            }
        }

        // 复制单据时带出缓存的单据编号和单据类型
        String billno = this.getPageCache().get("billno");
        // When afterCopyData has cached them, these values override the type from the parameter
        // and set the bill number, so the new bill takes the copied number and type.
        String requestbilltype = this.getPageCache().get("requestbilltype");
        if (StringUtils.isNotBlank(requestbilltype)) {
            this.getModel()
                    .setValue("requestbilltype",
                            requestbilltype);
        }
        if (StringUtils.isNotBlank(billno)) {
            this.getModel().setValue("billno", billno);
        }

    }

    /**
     * Prefers the main account book's base currency and rate table and falls back to the
     * accounting system setup; if both are empty it shows an error, hides save and submit, and
     * returns an empty map whose lookups give null. Both sources are queried up front, even when
     * the first one is enough. Save and submit are made visible again on success, undoing a hide
     * from an earlier call.
     */
    private Map<String, String> getCurrencyByOrg(Object companyid) {
        // 优先取主账簿的本位币和汇率表，没有时取会计核算体系中的设置
        Long companyId = Long.valueOf(companyid.toString());
        Map<String, String> map = new HashMap<>();
        Map<String, Long> mainCurrencyAndExRateTab = AccountBookUtil.getCurrencyAndExRateTabByOrg(companyId);
        Map<String, Long> baseCurrencyAndExRateTableWithBook = getCurrencyAndExratetab(companyId);
        log.info("baseCurrencyAndExRateTableWithBook:" + baseCurrencyAndExRateTableWithBook);
        log.info("mainCurrencyAndExRateTab:" + mainCurrencyAndExRateTab);
        IFormView view = this.getView();
        if (mainCurrencyAndExRateTab.size() <= 0) {
            if ( baseCurrencyAndExRateTableWithBook.size()<=0){
                view.showErrorNotification(ResManager.loadKDString("当前核算组织未设定主账簿且本位币为空，请联系管理员设置。",
                        "TallyApplyBillPlugin_7", "fi-fr-formplugin", new Object[0]));
                this.getView().setVisible(Boolean.FALSE, new String[] { "bar_save", "bar_submit" });
                return map;
            }
            Long baseCurrency = baseCurrencyAndExRateTableWithBook.get("baseCurrency");
            Long exratetable = baseCurrencyAndExRateTableWithBook.get("exratetable");
            map.put("currency", baseCurrency.toString());
            map.put("exratetable", exratetable.toString());
            this.getView().setVisible(Boolean.TRUE, new String[] { "bar_save", "bar_submit" });
            return map;
        }
        Long baseCurrency = mainCurrencyAndExRateTab.get("baseCurrency");
        Long exratetable = mainCurrencyAndExRateTab.get("exratetable");
        map.put("currency", baseCurrency.toString());
        map.put("exratetable", exratetable.toString());
        this.getView().setVisible(Boolean.TRUE, new String[] { "bar_save", "bar_submit" });
        return map;
    }

    /**
     * Reads basecurrrency and exratetable from the accounting system record whose baseacctorg is
     * the bill's tallycompany and returns them under baseCurrency and exratetable, or an empty map
     * when no record matches; tallycompany must be set.
     */
    public Map<String, Long> getCurrencyAndExratetab(Long orgId) {
        IDataModel model = this.getModel();
        // 核算组织
        DynamicObject accountOrg = (DynamicObject) model.getValue("tallycompany");
        // 定义返回对象
        Map<String, Long> currencyAndExRateInfo = new HashMap<>(2);
        // 过滤条件
        QFilter[] qFilters = { new QFilter("baseacctorg", "=", accountOrg.getLong("id")) };

        String selectField = "basecurrrency,exratetable";
        DynamicObject bookInfoObj = QueryServiceHelper.queryOne("bd_accountingsys_base", selectField, qFilters);
        if (bookInfoObj == null) {
            return currencyAndExRateInfo;
        }
        // 币别
        currencyAndExRateInfo.put("baseCurrency", bookInfoObj.getLong("basecurrrency"));
        // 汇率表
        currencyAndExRateInfo.put("exratetable", bookInfoObj.getLong("exratetable"));
        return currencyAndExRateInfo;
    }

    private String getIndirectexrateByCur(String orgcur, String cur, String exctable) {
        QFilter filter1 = new QFilter("orgcur.id", "=", orgcur);
        QFilter filter2 = new QFilter("cur.id", "=", cur);
        QFilter filter3 = new QFilter("exctable.id", "=", exctable);
        DynamicObject excval = QueryServiceHelper.queryOne("bd_exrate_tree", "excval",
                new QFilter[] { filter1, filter2, filter3 });
        if (excval != null) {
            return excval.getString("excval");
        } else {
            filter1 = new QFilter("orgcur.id", "=", cur);
            filter2 = new QFilter("cur.id", "=", orgcur);

            DynamicObject indirectexrate = QueryServiceHelper.queryOne("bd_exrate_tree", "indirectexrate",
                    new QFilter[] { filter1, filter2, filter3 });
            if (indirectexrate != null) {
                return indirectexrate.getString("indirectexrate");
            }
        }
        this.getView().showErrorNotification(ResManager.loadKDString("汇率表无对应的转换汇率，请联系管理员配置。",
                "TallyApplyBillPlugin_4", "fi-fr-formplugin", new Object[0]));
        return "";
    }

    /**
     * 按本位币符号和精度显示记账金额合计。
     *
     * @param caller
     */
    private void initLableValue(String caller) {
        IDataModel dataModel = getModel();
        DynamicObject currency = (DynamicObject) dataModel.getValue("orgcurrency");

        if (currency != null) {
            String sign = currency.getString("sign");
            BigDecimal amount = (BigDecimal)dataModel.getValue("tallyamounttotal");
            int precision = currency.getInt("amtprecision");
            //本位币未设置精度时默认10位
            if(precision == 0){
                // Zero precision counts as unset and is widened to 10 places.
                precision = 10;
            }
            Label lbAmountVal = this.getControl("lbamountval");
            String val;
            // A non-zero total is rounded half up to the currency precision, e.g. 1234.5 at
            // precision 2 with sign "$" shows $1234.50; a zero total always shows the sign plus
            // 0.00, whatever the precision.
            if (BigDecimal.ZERO.compareTo(amount) != 0) {
                amount = amount.setScale(precision, RoundingMode.HALF_UP);
                val = sign.concat(amount.toString());
            } else {
                val = sign.concat("0.00");
            }
            lbAmountVal.setText(val);
        }
    }

    /**
     * Clears bizdetailtype on the row objects themselves rather than through setValue, so
     * updateView is what pushes the cleared values to the grid.
     */
    private void setBizTypeDetail() {
        IDataModel model = this.getModel();
        DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
        for (DynamicObject row : tallyEntry) {
            row.set("bizdetailtype", null);
        }
        this.getView().updateView("tallyentryentity");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    // 校验记账金额合计(本位币)不能超过合理范围
    private void checkStdAmountPrecision(BeforeItemClickEvent evt) {
        IDataModel model = this.getModel();
        // 记账金额合计（本位币）
        BigDecimal stdRecAmtSum = (BigDecimal) model.getValue("tallyamounttotal");
        // 整数部分不能超过13位
        if (stdRecAmtSum != null) {
            // precision minus scale counts the integer digits, e.g. 12345678901234.50 has
            // precision 16 and scale 2, giving 14, which is over 13 and cancels the click; a null
            // total passes.
            int length = stdRecAmtSum.precision() - stdRecAmtSum.scale();
            if (length > 13) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("记账金额合计（本位币）、记账明细-合计金额（本位币）大小超出限制。",
                                "TallyApplyBillPlugin_0", "fi-fr-formplugin", new Object[0]));
                evt.setCancel(true);
            }

        }
    }

    /**
     * 更新合计金额汇率，处理汇率的小数位精度
     */
    private void updateExchangerate() {
        IDataModel dataModel = getModel();
        // 更新本位币币别
        DynamicObject companyid = (DynamicObject) dataModel.getValue("tallycompany");
        // tallycompany must be set here; afterCopyData calls this only after initApplierBaseInfo
        // has filled it.
        Map<String, String> currencyByOrg = getCurrencyByOrg(companyid.getString("id"));
        if (currencyByOrg == null) {
            return;
        }
        String orgcurrency = currencyByOrg.get("currency");
        dataModel.setValue("orgcurrency", orgcurrency);
        
        // 金额合计（本位币）
        Long orgCurrencyId = ((DynamicObject) dataModel.getValue("orgcurrency")).getLong("id");
        // Rates and base amounts are rebuilt for every row, and the total is summed from the
        // values computed here.
        int entryRowCount = dataModel.getEntryRowCount("tallyentryentity");
        BigDecimal tallyAmountTotal = new BigDecimal("0.00");
        for (int i = 0; i < entryRowCount; i++) {
            //汇率表和币别
            DynamicObject exRateTable = (DynamicObject) dataModel.getValue("exratetable", i);
            // A missing table is passed to the rate lookup as null instead of skipping the row.
            Long exRateTableId = exRateTable == null? null:exRateTable.getLong("id");
            DynamicObject currentCurrency = (DynamicObject) dataModel.getValue("entrycurrency", i);
            //汇率日期
            Date exRateDate = (dataModel.getValue("exratedate", i) == null) ? new Date() // 没有汇率日期则取当前日期
                    : (Date) dataModel.getValue("exratedate", i);
            //标准金额
            BigDecimal standardTallyAmount = new BigDecimal("0.00");
            Long currentCurrencyId = null;
            BigDecimal indirectExRate  = null;
            // Rows without a currency get no rate, so they are cleared and add 0.00 to the total.
            if(null != currentCurrency){
                currentCurrencyId = currentCurrency.getLong("id");
                indirectExRate = AccountBookUtil.getExchangeRate(exRateTableId, currentCurrencyId, orgCurrencyId, exRateDate);
            }
            
            if (indirectExRate == null) {
                // 汇率表无汇率时清空
                dataModel.setValue("exchangerate", null, i);
                dataModel.setValue("standardtallyamount", standardTallyAmount, i);
            } else {
                //取汇率的精度
                int precision = AccountBookUtil.getExRatePrecision(exRateTableId,currentCurrencyId, orgCurrencyId, exRateDate);
                //未取到精度时默认8位
                if(precision == 0){
                    // A precision of zero means none was found for this row's table, currencies
                    // and date, so 8 places are used.
                    precision = 8;
                }
                // The stored rate is truncated, while the base amount below uses the full rate,
                // e.g. a rate of 7.123456789 at precision 4 stores 7.1234, but 100 times
                // 7.123456789 gives 712.3456789.
                dataModel.setValue("exchangerate", indirectExRate.setScale(precision, RoundingMode.DOWN), i);
                Object value  = dataModel.getValue("tallyamount", i);
                BigDecimal tallyAmount = new BigDecimal(value.toString());
                standardTallyAmount  = indirectExRate.multiply(tallyAmount);
                dataModel.setValue("standardtallyamount", standardTallyAmount, i);
                
            }
            
            // The total is built up here and written once after the loop.
            tallyAmountTotal = tallyAmountTotal.add(standardTallyAmount);
        }
        dataModel.setValue("tallyamounttotal", tallyAmountTotal);
    }
    private void getSystemArgs(){
        long orgId = RequestContext.get().getOrgId(); 
        AppParam param = new AppParam("83bfebc8000017ac", orgId);
        Object textfield = SystemParamServiceHelper.loadAppParameterFromCache(param);
        System.out.println(textfield);
    }

}
