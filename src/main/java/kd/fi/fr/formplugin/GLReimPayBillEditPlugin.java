/*
 * Drives the edit form of a reimbursement payment bill. It keeps header totals, the tallydetails
 * and paymentplan entries and the payer account fields consistent, and it shows or locks buttons
 * and panels by bill status. Create, copy, load and bind hooks seed defaults, clean up copied data
 * and format currency-signed total labels, while propertyChanged routes each edit to a handler
 * that validates it, reverts it with a tip, or recalculates dependent values. Amounts cascade: a
 * row's tallyamount feeds totalamount, which feeds totalamountloc and a lone payment plan row, and
 * approvedamount feeds the stop-payment amount and that same plan row. The page cache holds loaded
 * per-row amounts keyed by row primary key, plus an app marker that setButtonVisible reads.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algox.flink.enhance.krpc.impl.DispatcherImpl;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.fi.fr.dto.BankAccountDTO;
import kd.fi.fr.dto.CasAccountDTO;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.ParamValueEnum;
import kd.fi.fr.enums.PayerTypeEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.helper.BusinessItemServiceHelper;
import kd.fi.fr.helper.GLReimBillHelper;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;
import kd.fi.fr.listener.BeforeExpItemF7SelectListener;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.SettleTypeUtil;

/**
 * Form plug-in that is also its own click, F7-selection, entry-row-click and hyperlink listener.
 * registerListener passes this instance to the controls, so the click, beforeF7Select,
 * entryRowClick and hyperLinkClick callbacks further down receive those events.
 */
public class GLReimPayBillEditPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {

    /**
     * Caller tag that afterBindData passes to initLableValue.
     */
    private static final String Caller_BindData = "bindData";

    /**
     * 报账单据工具栏
     */
    private static final String TALLYTOOLBAR = "tallytoolbar";

    /**
     * 冲销单据工具栏
     */
    private static final String WBTOOLBAR = "writeoffbilltoolbar";

    /**
     * 关联申请单工具栏
     */
    private static final String AATOOLBAR = "assoapplytoolbar";

    /**
     * 报账单据（单据号，记账金额和币别）
     */
    private static final String TALLYDETAILS = "tallydetails";

    /**
     * 付款计划
     */
    private static final String PAYMENTPLAN = "paymentplan";

    /**
     * 关联申请单
     */
    private static final String ASSOAPPLY_ENTRY = "assoapply";

    /**
     * 记账金额
     */
    private static final String TALLYAMOUNT = "tallyamount";

    /**
     * 核定金额
     */
    private static final String APPROVEDAMOUNT = "approvedamount";

    /**
     * 暂缓支付金额
     */
    private static final String STOPPAYMENTAMOUNT = "stoppaymentamount";

    /**
     * 原始金额
     */
    private static final String ORIGINALPAYAMOUNT = "originalpayamount";

    /**
     * 付款金额
     */
    private static final String PAYAMOUNT = "payamount";

    /**
     * 已付款金额
     */
    private static final String SETTLEDAMT = "settledamt";

    /**
     * 待付款金额
     */
    private static final String UNSETTLEAMT = "unsettleamt";

    /**
     * 状态
     */
    private static final String BILLSTATUS = "billstatus";

    /**
     * 暂缓支付金额合计
     */
    private static final String TOTALSTOPPAYAMOUNT = "totalstoppayamount";

    /**
     * 待付款金额合计
     */
    private static final String TOTALUNSETTLEAMT = "totalunsettleamt";


    /**
     * 已付款金额合计
     */
    private static final String TOTALSETTLEAMT = "totalsettleamt";

    /**
     * 暂缓支付
     */
    private static final String STOPPAY = "stoppay";

    /**
     * 收款方信息
     */
    private static final String[] mutilpayeeFileds = {"ismultipayee", "mutilpayeetype", "mutilpayee", "mutilpayeeaccount", "mutilpayeebank"};

    /**
     * 支付信息字段
     */
    private static final String[] settleinfo = {"settletype", "payer", "payeraccount", "cashaccount", "payerbank",
            "payeetype", "payee", "payeeid", "payeeaccount", "payeebank", "payeeaccbank", "payee_org", "payee_supplier",
            "payee_customer", "payee_user", "receiptstatus", "receiptbillnolabel"};

    /**
     * 反审核驳回原因分隔符
     */
    private static final String UNAUDITMSG_SPLIT = "|";

    /**
     * 请款单页面标识
     */
    private static final String PAYBILL_FROMID = "fr_glreim_paybill";

    /**
     * app标识
     */
    private static final String DHC_APPID = "dhc";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Wires every event source that this plug-in handles. Toolbar items go to beforeItemClick, and
     * the tallydetails grid row click goes to entryRowClick. The payer and cash account pickers go
     * to beforeF7Select, the receipt label goes to click, and hyperlinks in both the payment plan
     * and association grids go to hyperLinkClick, which dispatches by field name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TALLYTOOLBAR);
        this.addItemClickListeners(WBTOOLBAR);
        this.addItemClickListeners(AATOOLBAR);
        // Row clicks on the tally grid only raise a tip when biztype is empty; they never block
        // the click.
        AbstractGrid abstractGrid = this.getControl(TALLYDETAILS);
        abstractGrid.addRowClickListener(this);

        // 获得实体名称：
        String entityName = this.getModel().getDataEntityType().getName();
        // 报账业务类型:
        BasedataEdit biztypeF7 = this.getControl("biztype");
        // The business type picker is filtered by a separate listener that is given this bill's
        // entity name and the accountingorg and dept field keys.
        biztypeF7.addBeforeF7SelectListener(new BeforeBusItemF7SelectListener(this.getView(), entityName, "accountingorg", "dept"));
        // 报账明细业务类型:
        BasedataEdit expenseItemF7 = this.getControl("bizdetailtype");
        // The detail type picker gets the same context plus biztype, so its choices depend on the
        // header business type.
        expenseItemF7.addBeforeF7SelectListener(new BeforeExpItemF7SelectListener(this.getView(), entityName, "accountingorg", "dept", "biztype"));
        //付款方账号F7事件
        BasedataEdit payerAccountF7 = getControl("payeraccount");
        // Both account pickers share beforeF7Select, which tells them apart by control key.
        payerAccountF7.addBeforeF7SelectListener(this);
        //现金账号F7事件
        BasedataEdit cashAccountF7 = getControl("cashaccount");
        cashAccountF7.addBeforeF7SelectListener(this);
        // 冲销单据收据领用单单据号Label:
        this.addClickListeners("receiptbillnolabel");
        EntryGrid planGrid = this.getControl(PAYMENTPLAN);
        // Hyperlinks from the payment plan grid and the association grid both land in
        // hyperLinkClick.
        planGrid.addHyperClickListener(this);
        // 关联申请单分录栏
        EntryGrid assoApplyEntry = this.getControl(ASSOAPPLY_ENTRY);
        assoApplyEntry.addHyperClickListener(this);
    }

    /**
     * Seeds a new bill in a fixed order. The default settle type is set first, then the payer is
     * derived from the accounting org, and then payerChangeAction loads accounts that match that
     * settle type. After that the request bill type passed by the caller is applied and the app
     * marker is recorded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        this.getPageCache();
        Map<String, Object> customParams = view.getFormShowParameter()
                .getCustomParams();
        // 设置默认结算方式
        Long settleTypeId = SettleTypeUtil.getDefaultSettleType();
        // The header settle type is set before payerChangeAction runs, because that method chooses
        // between a cash account and a bank account from this value.
        model.setValue("settletype", settleTypeId);
        int rowCount = model.getEntryRowCount("paymentplan");
        // Copies the same default into the settle type of every payment plan row that already
        // exists when the bill is created.
        for (int i = 0; i < rowCount; i++) {
            model.setValue("settletype_pp", settleTypeId, i);
        }
        // 设置付款方:
        DynamicObject accountingorg = (DynamicObject) model.getValue("accountingorg");
        // The payer is derived only when an accounting org is set. An org that passes the
        // IS_BANKROLL function check becomes the payer itself. Otherwise getToOrg is asked for an
        // org under codes 10 and 08, and the payer is left unset when that lookup returns null.
        if (accountingorg != null) {
            Long orgId = accountingorg.getLong("id");
            // 判断是否为资金组织:
            boolean isBankRole = OrgUnitServiceHelper.checkOrgFunction(orgId,
                    OrgViewTypeEnum.IS_BANKROLL.getViewType());
            if (isBankRole) {
                model.setValue("payer", accountingorg);
            } else {
                // 获取委托的资金组织:
                Long entrustOrgId = OrgUnitServiceHelper.getToOrg("10", "08", orgId, false);
                if (entrustOrgId != null) {
                    model.setValue("payer", entrustOrgId);
                }
            }
            // Clears any cash account, payer account and payer bank, then fills in the first
            // matching account for the new payer and settle type.
            payerChangeAction();
        }
        // 单据新增时,前台传递单据类型给后台：
        if (null != customParams.get("requestbilltype")) {
            model.setValue("requestbilltype", customParams.get("requestbilltype"));
        }
        String requestBillType = (String) model.getValue("requestbilltype");
        // On REIMPAYBILL bills the association panel starts hidden; bizTypeChanged shows it later
        // when the chosen type has KD_0002 parameter values.
        if (StringUtils.equals(RequestBillTypeEnum.REIMPAYBILL.getValue(), requestBillType)) {
            // 关联申请单面板初始时隐藏
            view.setVisible(Boolean.FALSE, "assoapplypanel");
        }
        // The marker stored here is read by setButtonVisible, which hides audit and voucher
        // buttons when it equals dhc.
        String appId = this.getView().getFormShowParameter().getAppId();
        // app端需要标记
        if (DHC_APPID.equals(appId)) {
            this.getPageCache().put("appId", DHC_APPID);
        }
    }

    /**
     * Resets a copied bill so that it starts as fresh data. It recomputes local amounts when a
     * rate-change flag is cached, clears voucher and unaudit fields, and validates the copied base
     * data. It also resets refund and re-note flags per plan row, rechecks the payer account, and
     * drops association rows.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The flag is read as text, so only the exact string "true" triggers the recalculation of
        // totalamountloc and the payment and approved labels.
        Object changedRate = getPageCache().get("copychangedrate");
        if (changedRate != null && changedRate.toString().equals("true")) {
            BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
            // 调用汇率变更触发方法
            excRateChanged(model, exchangeRate);
        }
        // 凭证信息
        model.setValue("isgenvoucher", "0");
        model.setValue("unauditmsg", null);
        // 最终校验拷贝的数据的有效性：
        this.checkCopiedData();
        // 冲销类型
        model.setValue("refundornote", "0");
        // On each payment plan row, the return flags are reset to 0, the return description is
        // emptied, and payamount is set back to originalpayamount. For example, a row whose
        // original is 500 and whose pay amount was cut to 300 is copied with 500.
        int rowCount = model.getEntryRowCount(PAYMENTPLAN);
        for (int i = 0; i < rowCount; i++) {
            // 退票
            model.setValue("renote", "0", i);
            // 退款
            model.setValue("refund", "0", i);
            model.setValue("reback", "0", i);
            model.setValue("rebackdesc", "", i);
            // 付款金额与原始金额相同
            model.setValue(PAYAMOUNT, model.getValue(ORIGINALPAYAMOUNT, i), i);
        }
        // 如果付款方存在，则查看付款方组织下的银行账号是否有效
        this.payerIsNormal();
        //清空关联申请单
        model.deleteEntryData(ASSOAPPLY_ENTRY);
        //复制后处理报账单据明细
        GLReimPaybillHelper.afterCopyTallyDetails(this.getView());
        //报账单类型
        String requestBillType = (String) model.getValue("requestbilltype");
        // Writes the bill type back into the show parameter's custom params, the same key that
        // afterCreateNewData reads.
        if (StringUtils.isNotEmpty(requestBillType)) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            formShowParameter.setCustomParam("requestbilltype", requestBillType);
        }
    }

    /**
     * Prepares the display after data is bound. It re-records the app marker, opens stop-payment
     * fields when requested, caps dates, applies status-based buttons and entry editability, fills
     * labels, the receipt number and the stoppay flag, and picks cash or bank account fields from
     * the settle type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        if (DHC_APPID.equals(appId)) {
            this.getPageCache().put("appId", DHC_APPID);
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 暂缓支付 比例同意/比例不同意 自定义参数
        Object stopreim = formShowParameter.getCustomParam("stopreim");
        // The stopreim custom parameter is compared as the string "true". When it matches,
        // stoppayinstruction, approvedamount and payamount are enabled before setButtonVisible
        // runs, which may lock panels again unless the form is fr_glreim_stop_pay.
        if (stopreim != null && "true".equals(stopreim)) {
            // 例外情况 暂缓支付  付款方指令上允许修改
            this.getView().setEnable(true, "stoppayinstruction");
            this.getView().setEnable(true, APPROVEDAMOUNT);
            this.getView().setEnable(true, PAYAMOUNT);
        }

        // 设置业务日期最大值为当前日期
        this.setDateFieldsMaxVal();
        // 根据单据状态 配置按钮是否显示
        this.setBillStatus();
        // 按钮控制显示
        this.setButtonVisible();
        // 根据"业务类型"判断报账单据列表栏的编辑性
        this.setEntryEnable(this.getView(), this.getModel(), "biztype", TALLYDETAILS);
        // 初始化金额合计标签
        this.initLableValue(Caller_BindData);
        // 交易单据状态为“已核销”时，设置收据领用单单据号Label的单据领用单的billno
        this.setReceiptBillInfo();

        // 设置暂缓支付 为 true 如果 报账单据记录 暂缓支付金额不为0
        this.setStopReimValue();
        //支付方式
        DynamicObject settletypeObj = (DynamicObject) this.getModel().getValue("settletype");
        // With no settle type, or a non-cash one, the bank account field stays visible and
        // required.
        if (settletypeObj != null) {
            Object settlementtype = settletypeObj.get("settlementtype");
            // 0 是现金
            if (settlementtype != null && "0".equals(settlementtype)) {
                Object payeraccount = this.getModel().getValue("payeraccount");
                Object billstatus = this.getModel().getValue("billstatus");
                // The condition reduces to "no payer account, or status A": in either case the
                // cash field is shown. A cash bill in another status that still carries a payer
                // account keeps the bank field instead.
                if (payeraccount == null || payeraccount != null && "A".equals(billstatus)) {
                    // 付款账号属性设置不可见，
                    this.hidePayerAccount();
                } else {
                    // 现金账号属性设置不可见，
                    this.hideCashAccount();
                }
            } else {
                // 现金账号属性设置不可见，
                this.hideCashAccount();
            }
        } else {
            // 现金账号属性设置不可见，
            this.hideCashAccount();
        }

        // 设置付款计划分录 退票金额、退款金额不可编辑
        int entryRowCount = model.getEntryRowCount(PAYMENTPLAN);
        // Applied per row because setEnable with a row index locks only that row's cells, so the
        // loop must cover every existing row.
        for (int i = 0; i < entryRowCount; i++) {
            view.setEnable(false, i, "renoteamt", "refundamt");
        }
        // 设置报账单据分录 已收款、未收款金额不可编辑
        int tallyDetailRows = model.getEntryRowCount(TALLYDETAILS);
        for (int i = 0; i < tallyDetailRows; i++) {
            view.setEnable(false, i, "receivedamt", "unreceiveamt");
        }
        // 工资、社保发放申请单单据类型，付款方式字段必填
        String requestBillType = (String) model.getValue("requestbilltype");
        // Only the salary and insurance request types make salarypaytype mandatory; other types
        // leave its must-input setting unchanged.
        if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType)
                || StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType)) {
            ComboEdit comboProp = this.getControl("salarypaytype");
            comboProp.setMustInput(true);
        }
    }

    /**
     * 付款方式为现金时，付款账号属性设置不可见，现金账号属性设置可见
     */
    private void hidePayerAccount() {
        // Also clears must-input on payeraccount and payerbank, so required-field checks follow
        // the visible account field rather than the hidden one.
        BasedataEdit cashAccountBasedataEdit = this.getControl("cashaccount");
        cashAccountBasedataEdit.setMustInput(true);
        BasedataEdit payerAccountBasedataEdit = this.getControl("payeraccount");
        payerAccountBasedataEdit.setMustInput(false);
        BasedataEdit payerBankBasedataEdit = this.getControl("payerbank");
        payerBankBasedataEdit.setMustInput(false);
        this.getView().setVisible(Boolean.FALSE, "payeraccount");
        this.getView().setVisible(Boolean.TRUE, "cashaccount");
    }

    /**
     * 付款方式非现金时，付款账号属性设置可见，现金账号属性设置不可见
     */
    private void hideCashAccount() {
        // Mirror of hidePayerAccount: the bank account and bank become required and visible, and
        // the cash account becomes optional and hidden.
        BasedataEdit cashAccountBasedataEdit = this.getControl("cashaccount");
        cashAccountBasedataEdit.setMustInput(false);
        BasedataEdit payerAccountBasedataEdit = this.getControl("payeraccount");
        payerAccountBasedataEdit.setMustInput(true);
        BasedataEdit payerBankBasedataEdit = this.getControl("payerbank");
        payerBankBasedataEdit.setMustInput(true);
        this.getView().setVisible(Boolean.TRUE, "payeraccount");
        this.getView().setVisible(Boolean.FALSE, "cashaccount");
    }

    /**
     * 设置暂缓支付 为 true 如果 报账单据记录 暂缓支付金额不为0
     */
    private void setStopReimValue() {
        // 有一个不为0则设置为true
        DynamicObjectCollection tallyDetails = this.getModel().getEntryEntity(TALLYDETAILS);
        // Stops at the first row with a non-zero stop amount, negative ones included. For example,
        // rows holding 0, 0 and 150 set stoppay to "1". When every row is zero the flag is left as
        // it was rather than cleared.
        boolean flag = false;
        if (!CollectionUtils.isEmpty(tallyDetails)) {
            for (DynamicObject detail : tallyDetails) {
                BigDecimal stoppaymentamount = detail.getBigDecimal(STOPPAYMENTAMOUNT);
                if (stoppaymentamount.compareTo(BigDecimal.ZERO) != 0) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                this.getModel().setValue(STOPPAY, "1");
            }
        }
    }

    /**
     * Only a receiptstatus of "2" with a linked receiptbill fills the label. The bill number is
     * read from fr_receipt_changebill by the receipt bill's id, and the label keeps its text if no
     * record is found.
     */
    private void setReceiptBillInfo() {
        String receiptStatus = (String) this.getModel().getValue("receiptstatus");
        if ("2".equals(receiptStatus)) {
            DynamicObject receiptBill = (DynamicObject) this.getModel().getValue("receiptbill");
            if (receiptBill != null) {
                Label label = this.getControl("receiptbillnolabel");
                DynamicObject queryInfo = QueryServiceHelper.queryOne("fr_receipt_changebill", "billno", new QFilter[]{new QFilter("id", "=", receiptBill.getLong("id"))});
                if (queryInfo != null) {
                    label.setText(queryInfo.getString("billno"));
                }
            }
        }
    }

    /**
     * Runs before bind. It decides whether the association panel is shown and snapshots each
     * loaded row's amount into the page cache. It then fills the approved, settled and unsettled
     * totals and clears the account field that does not match the settle type.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        // 控制 assoapplypanel
        this.controlBillAssoApplyFlex();
        // 报账单  记录核定金额
        DynamicObjectCollection detailEntryEntity = model.getEntryEntity(TALLYDETAILS);
        // Each tallydetails row's loaded approvedamount is cached under its primary key as text.
        // approvedAmountChanged later reads this value as the upper bound for edits.
        for (DynamicObject entry : detailEntryEntity) {
            pageCache.put(String.valueOf(entry.getPkValue()), String.valueOf(entry.getBigDecimal(APPROVEDAMOUNT)));
        }
        // 付款计划  记录付款金额
        DynamicObjectCollection planEntryEntity = model.getEntryEntity(PAYMENTPLAN);
        // Payment plan rows are cached in the same page cache, keyed by their own primary keys.
        // payAmountChanged reads this value as the cap on the stop-pay form.
        for (DynamicObject entry : planEntryEntity) {
            pageCache.put(String.valueOf(entry.getPkValue()), String.valueOf(entry.getBigDecimal(PAYAMOUNT)));
        }
        // 初始化核定金额
        this.initLbApprovedAmountValue();
        // 初始化已付款金额和待付款金额
        this.initSettleAmtAndUnsettleAmt();
        //支付方式
        DynamicObject settletypeObj = (DynamicObject) this.getModel().getValue("settletype");
        if (settletypeObj != null) {
            // Settle types whose data lacks a settlementtype property skip the account cleanup
            // entirely.
            if (settletypeObj.containsProperty("settlementtype")) {
                Object settlementtype = settletypeObj.get("settlementtype");
                // 0 是现金
                if (settlementtype != null && "0".equals(settlementtype)) {
                    Object payeraccount = this.getModel().getValue("payeraccount");
                    Object billstatus = this.getModel().getValue("billstatus");
                    // A cash bill that holds a payer account and is not in status A keeps that
                    // account and loses the cash account. Otherwise the payer account is cleared
                    // and the cash field is shown.
                    if (payeraccount != null && !"A".equals(billstatus)) {
                        this.getModel().setValue("cashaccount", null);
                    } else {
                        // 付款账号属性设置不可见，
                        this.getModel().setValue("payeraccount", null);
                        this.getView().setVisible(Boolean.FALSE, "payeraccount");
                        // 现金账号属性设置可见，
                        this.getView().setVisible(Boolean.TRUE, "cashaccount");
                    }
                } else {
                    this.getModel().setValue("cashaccount", null);
                }
            }
        } else {
            this.getModel().setValue("cashaccount", null);
        }
    }

    /**
     * 初始化已付款金额和待付款金额
     */
    private void initSettleAmtAndUnsettleAmt() {
        // Sums unsettleamt and settledamt over the payment plan rows. It uses the transaction
        // currency (currencyfield) and no exchange rate, unlike the local-currency labels. For
        // example, unsettled rows of 100.125 and 200.331 with precision 2 give the sign followed
        // by 300.46.
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        BigDecimal totalUnSettleAmt = this.getTotalAmtOfSpecificEntryProp(PAYMENTPLAN, UNSETTLEAMT);
        BigDecimal totalSettleAmt = this.getTotalAmtOfSpecificEntryProp(PAYMENTPLAN, SETTLEDAMT);
        DynamicObject currency = (DynamicObject) model.getValue("currencyfield");
        if (null != currency) {
            String sign = currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            // A precision of 0 is treated as 10 decimal places, so 12.5 shows as 12.5000000000. A
            // zero total always shows as the sign followed by 0.00, whatever the precision.
            if (0 == precision) {
                precision = 10;
            }
            //待付款金额
            String totalUnSettleAmtStr;
            //合计值初始化
            if (totalUnSettleAmt != null && BigDecimal.ZERO.compareTo(totalUnSettleAmt) != 0) {
                totalUnSettleAmt = totalUnSettleAmt.setScale(precision, RoundingMode.HALF_UP);
                totalUnSettleAmtStr = sign.concat(totalUnSettleAmt.toString());
            } else {
                totalUnSettleAmtStr = sign.concat("0.00");
            }
            // 已付款金额
            String totalSettleAmtStr;
            //合计值初始化
            if (totalSettleAmt != null && BigDecimal.ZERO.compareTo(totalSettleAmt) != 0) {
                totalSettleAmt = totalSettleAmt.setScale(precision, RoundingMode.HALF_UP);
                totalSettleAmtStr = sign.concat(totalSettleAmt.toString());
            } else {
                totalSettleAmtStr = sign.concat("0.00");
            }
            // The two summary text fields are written between beginInit and endInit on the data
            // entity.
            dataEntity.beginInit();
            model.setValue(TOTALUNSETTLEAMT, totalUnSettleAmtStr);
            model.setValue(TOTALSETTLEAMT, totalSettleAmtStr);
            dataEntity.endInit();
        }
    }

    /**
     * 设置业务日期、报账单据业务日期的最大值为当前日期
     */
    private void setDateFieldsMaxVal() {
        // The cap is the time when binding ran. It applies to the header bizdate and to the
        // bizdate_t column of the tally rows.
        Date now = new Date();
        List<String> needFields = Arrays.asList("bizdate", "bizdate_t");
        needFields.forEach(fieldKey -> {
            DateEdit dateEdit = this.getControl(fieldKey);
            dateEdit.setMaxDate(now);
        });
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        // Checks made before the operation starts: the association add button and the
        // amount-precision check on save and submit are handed to the helper together with the
        // click event.
        super.beforeItemClick(e);
        IFormView view = this.getView();
        String itemKey = e.getItemKey();
        switch (itemKey) {
            // 关联申请单：新增按钮
            case "assoapply_add":
                GLReimPaybillHelper.addAssoApplyClick(e, this, view);
                break;
            // 保存、提交前校验金额精度
            case "bar_save":
            case "bar_submit":
                GLReimPaybillHelper.checkStdAmountPrecision(e, view);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only unaudit and reversalprovision get extra pre-checks. Unaudit also receives this
        // plug-in, and data returned to the fr_unauditmsg action is handled in closedCallBack.
        super.beforeDoOperation(args);
        IFormView view = this.getView();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "unaudit":
                GLReimPaybillHelper.beforeDoUnaudit(args, this, view);
                break;
            case "reversalprovision":
                GLReimPaybillHelper.beforeDoReversalProvision(args, view);
                break;
            default:
                break;
        }
    }


    /**
     * Description: 字段值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles each field edit by name. Most handlers can revert the edit by writing the old
        // value back and showing a tip. Several of them write other amount fields whose own
        // branches in this method carry the cascade further, for example tallyamount to
        // totalamount to totalamountloc.
        super.propertyChanged(e);
        // 获取字段名
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // 只处理第一条变更记录
        int rowIndex = changeSet[0].getRowIndex();
        Object newVal = changeSet[0].getNewValue();
        Object oldVal = changeSet[0].getOldValue();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if ("biztype".equals(propName)) {
            // 初始化报账明细业务类型
            bizTypeChanged(view, model, newVal, oldVal);
        } else if (newVal != null && "bizdate".equals(propName)) {
            // 业务日期不能晚于记账日期，否则弹框提示
            bizDateChanged(view, model, newVal, oldVal, -1);
        } else if (newVal != null && "bizdate_t".equals(propName)) {
            // 报账单据业务日期不能晚于记账日期，否则弹框提示
            this.bizDateChanged(view, model, newVal, oldVal, changeSet[0].getRowIndex());
        } else if ("tallydate".equals(propName)) {
            // 汇率日期不能晚于记账日期，否则弹框提示
            this.tallyDateChanged(view, model, newVal, oldVal);
        } else if ("exratedate".equals(propName)) {
            // 汇率日期不能晚于记账日期
            this.exrateDateChanged(view, model, newVal, oldVal);
        } else if ("tallyamount".equals(propName)) {
            // 报账单据分录 申报金额 汇总并更新核定金额
            this.tallyAmountChanged(view, model, newVal, oldVal, changeSet[0].getRowIndex());
        } else if ("totalamount".equals(propName)) {
            // 核定金额合计变化 本位币金额初始化 设置付款计划 金额
            this.totalAmountChanged(view, model, newVal, oldVal);
        } else if ("exchangerate".equals(propName)) {
            //汇率变化时=核定金额合计*汇率
            this.excRateChanged(model, newVal);
        } else if ("exratetable".equals(propName)) {
            //汇率表必填，不能清除
            this.exrateTableChanged(view, model, newVal, oldVal);
        } else if ("payer".equals(propName)) {
            // 付款方变化，清空相关字段值
            this.payerChangeAction();
        } else if ("payeraccount".equals(propName)) {
            // 付款账号变化，更新付款开户行信息
            this.payerAccountChanged(model, newVal);
        } else if ("totalamountloc".equals(propName)) {
            // 核定金额合计*汇率
            this.initLbAmountValue((BigDecimal) newVal);
        } else if (PAYAMOUNT.equals(propName)) {
            // 付款金额变化, 设置原始付款金额
            this.payAmountChanged(view, model, newVal, oldVal, propName, rowIndex);
            // 计算付款计划合计值
            this.getAndInitTotalPayAmountToLabel();
        } else if (APPROVEDAMOUNT.equals(propName)) {
            // 暂缓支付流程: 核定金额的修改值不能超过修改前该值
            this.approvedAmountChanged(view, model, newVal, oldVal, propName, rowIndex);
            // 初始化核定金额
            this.initLbApprovedAmountValue();
            // 计算暂缓金额
            this.calStopPaymentAmount(model, rowIndex);
            // 更新付款计划 暂缓支付 付款金额
            BigDecimal totalAmt = this.getTotalAmtOfSpecificEntryProp(TALLYDETAILS, APPROVEDAMOUNT);
            // 设置付款计划分录
            setPaymentPlanEntry(view, model, totalAmt);
        } else if (STOPPAYMENTAMOUNT.equals(propName)) {
            // 付款计划 暂缓支付 合计更新
            this.stopPaymentAmountChanged(view, model, newVal, oldVal);
        } else if ("settletype".equals(propName)) {
            // Switching to cash (settlementtype "0") empties the payer account and bank and shows
            // the cash field. Any other type empties the cash field and shows the bank fields.
            // payerChangeAction then refills the default account for the current payer.
            DynamicObject settletypeObj = (DynamicObject) newVal;
            if (settletypeObj != null && settletypeObj.containsProperty("settlementtype")) {
                // 0 是现金
                if (settletypeObj.get("settlementtype") != null && "0".equals(settletypeObj.get("settlementtype"))) {
                    this.getModel().setValue("payeraccount", null);
                    this.getModel().setValue("payerbank", null);
                    // 付款账号属性设置不可见，
                    this.hidePayerAccount();
                } else {
                    this.getModel().setValue("cashaccount", null);
                    // 现金账号属性设置不可见，
                    this.hideCashAccount();
                }
            } else {
                this.getModel().setValue("cashaccount", null);
                // 现金账号属性设置不可见，
                this.hideCashAccount();
            }
            // 付款方配套现金账号、付款账号、账号开户行设置
            this.payerChangeAction();
        } else {
            switch (propName) {
                //工资发放类型 发生变化  清除配套收款方和配套供应商
                case "salarypaytype":
                    // A new salary pay type invalidates the customer and supplier chosen for it,
                    // so both are cleared at the changed row's index.
                    model.setValue("beprepaidcus", null, rowIndex);
                    model.setValue("prepaidsup", null, rowIndex);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 方法描述: 初始化报账明细业务类型
     *
     * @return: void
     */
    private void bizTypeChanged(IFormView view, IDataModel model, Object newVal,
                                Object oldVal) {
        //关联申请单：
        String requestBillType = (String) model.getValue("requestbilltype");
        if (StringUtils.equals(RequestBillTypeEnum.REIMPAYBILL.getValue(), requestBillType)) {
            model.deleteEntryData(ASSOAPPLY_ENTRY);
            //关联申请单
            String assoApplyPanel = "assoapplypanel";
            if (newVal != null) {
                DynamicObject bizType = (DynamicObject) newVal;
                List<String> bizTypeIds = BusinessItemServiceHelper.getParamValue(ParamValueEnum.KD_0002.getCode(),
                        bizType.getPkValue());
                if (bizTypeIds.size() > 0) {
                    view.setVisible(Boolean.TRUE, assoApplyPanel);
                } else {
                    view.setVisible(Boolean.FALSE, assoApplyPanel);
                }
            } else {
                view.setVisible(Boolean.FALSE, assoApplyPanel);
            }
        }
        // 当业务类型变更，清空所有的报账明细业务分录类型
        this.setBizTypeDetail(view, model);
        // 根据"业务类型"判断报账单据列表栏的编辑性
        this.setEntryEnable(view, model, "biztype", TALLYDETAILS);
    }

    /**
     * Writes null straight onto each row's DynamicObject instead of calling model.setValue per
     * row. That is why the tally grid is refreshed explicitly with updateView afterwards.
     */
    private void setBizTypeDetail(IFormView view, IDataModel model) {
        // 获取报账单据分录
        DynamicObjectCollection tallyEntry = model.getEntryEntity(TALLYDETAILS);
        for (DynamicObject row : tallyEntry) {
            row.set("bizdetailtype", null);
        }
        // 刷新实体数据
        view.updateView(TALLYDETAILS);
    }

    /**
     * 方法描述: 业务日期不能晚于记账日期，否则弹框提示
     *
     * @return: void
     */
    private void bizDateChanged(IFormView view, IDataModel model, Object newVal, Object oldVal, int rowIdx) {
        // A row index of -1 means the header bizdate; any other index targets that tally row's
        // bizdate_t. Because after() is strict, a date equal to the tally date is accepted. With a
        // tally date of the 10th, choosing the 12th restores the old value and shows a tip.
        Date bizDate = (Date) newVal;
        Date tallyDate = (Date) model.getValue("tallydate");
        if (bizDate.after(tallyDate)) {
            if (rowIdx > -1) {
                model.setValue("bizdate_t", oldVal, rowIdx);
            } else {
                model.setValue("bizdate", oldVal);
            }
            view.showTipNotification(ResManager.loadKDString("业务日期不能晚于记账日期。",
                    "GLReimPayBillEditPlugin_10", "fi-fr-formplugin", new Object[0]));
        }
    }

    /**
     * 方法描述: 汇率日期不能晚于记账日期，否则弹框提示
     *
     * @return: void
     */
    private void tallyDateChanged(IFormView view, IDataModel model, Object newVal, Object oldVal) {
        // Changes are checked against the exchange-rate date first, and a tally date earlier than
        // it is reverted. An accepted date then pulls later business dates back to it: moving the
        // tally date to the 15th turns a bizdate of the 18th into the 15th, while a row dated the
        // 12th stays as it is.
        if (newVal != null) {
            Date tallyDate = (Date) newVal;
            Date exrateDate = (Date) model.getValue("exratedate");
            if (exrateDate.after(tallyDate)) {
                model.setValue("tallydate", oldVal);
                view.showTipNotification(ResManager.loadKDString("汇率日期不得晚于记账日期。",
                        "GLReimPayBillEditPlugin_11", "fi-fr-formplugin", new Object[0]));
                return;
            }
            // The date adjustments are made inside beginInit and endInit, and each changed header
            // field or row cell is refreshed with updateView.
            model.beginInit();
            Date bizDate = (Date) model.getValue("bizdate");
            if (bizDate != null && bizDate.after(tallyDate)) {
                model.setValue("bizdate", tallyDate);
                view.updateView("bizdate");
            }
            DynamicObjectCollection tallyDetails = model.getEntryEntity(TALLYDETAILS);
            int size = tallyDetails.size();
            for (int i = 0; i < size; i++) {
                DynamicObject dynObj = tallyDetails.get(i);
                Date bizDate_t = dynObj.getDate("bizdate_t");
                if (bizDate_t != null && bizDate_t.after(tallyDate)) {
                    model.setValue("bizdate_t", tallyDate, i);
                    view.updateView("bizdate_t", i);
                }
            }
            model.endInit();
        } else {
            // A cleared tally date is never accepted; the previous value is restored and a tip is
            // shown.
            model.setValue("tallydate", oldVal);
            view.showTipNotification(ResManager.loadKDString("记账日期不允许清空。",
                    "GLReimPayBillEditPlugin_12", "fi-fr-formplugin", new Object[0]));
            return;
        }

    }

    /**
     * 方法描述: 汇率日期不能晚于记账日期，且不能清空
     *
     * @return: void
     */
    private void exrateDateChanged(IFormView view, IDataModel model, Object newVal, Object oldVal) {
        // The exchange-rate date must be present and no later than the tally date; a date equal to
        // the tally date passes.
        if (newVal == null) {
            model.setValue("exratedate", oldVal);
            view.showTipNotification(ResManager.loadKDString("汇率日期不能清空。",
                    "GLReimPayBillEditPlugin_13", "fi-fr-formplugin", new Object[0]));
            return;
        }
        Date exrateDate = (Date) newVal;
        Date tallyDate = (Date) model.getValue("tallydate");
        if (exrateDate.after(tallyDate)) {
            model.setValue("exratedate", oldVal);
            view.showTipNotification(ResManager.loadKDString("汇率日期不得晚于记账日期。",
                    "GLReimPayBillEditPlugin_11", "fi-fr-formplugin", new Object[0]));
            return;
        }
    }

    /**
     * 方法描述: 汇率表必填，不能清除
     *
     * @return: void
     */
    private void exrateTableChanged(IFormView view, IDataModel model, Object newVal, Object oldVal) {
        // Clearing the rate table restores the previous table; any non-null choice is accepted as
        // is.
        if (newVal == null) {
            model.setValue("exratetable", oldVal);
            view.showTipNotification(ResManager.loadKDString("汇率表不能清空。",
                    "GLReimPayBillEditPlugin_14", "fi-fr-formplugin", new Object[0]));
            return;
        }

    }

    /**
     * 方法描述: 汇总记账金额，并更新核定金额
     *
     * @return: void
     */
    private void tallyAmountChanged(IFormView view, IDataModel model, Object newVal,
                                    Object oldVal, int rowIdx) {
        // Recomputes the header total from every tally row, not incrementally. For example, rows
        // of 100 and 250 give a totalamount of 350. The edited row's approvedamount is then reset
        // to its new tally amount.
        BigDecimal totalAmt = getTotalAmtOfSpecificEntryProp("tallydetails", "tallyamount");
        // 付款单核定金额同步更新
        model.setValue("totalamount", totalAmt);
        // 当前行核定金额同步为申报金额
        model.setValue(APPROVEDAMOUNT, newVal, rowIdx);

    }

    /**
     * 核定金额
     */
    private void approvedAmountChanged(IFormView view, IDataModel model, Object newVal,
                                       Object oldVal, String propName, int rowIndex) {
        // Checks run only in statuses H and D. A pre-edit value is needed from the page cache, so
        // rows without a cached entry, such as rows added after loading, are never checked.
        String billstatus = (String) model.getValue(BILLSTATUS);
        if ("H".equals(billstatus) || "D".equals(billstatus)) {
            BigDecimal newAmount = (BigDecimal) newVal;
            IPageCache pageCache = this.getPageCache();
            DynamicObject entity = model.getEntryRowEntity(TALLYDETAILS, rowIndex);
            String amountStr = pageCache.get(String.valueOf(entity.getPkValue()));
            if (StringUtils.isEmpty(amountStr)) {
                return;
            }
            BigDecimal preAmount = new BigDecimal(amountStr);
            // If the loaded amount was negative, any edit is reset to that cached value, and
            // re-entering the same value is ignored. If the loaded amount was 500, then 600 or -1
            // is reverted to the previous value while 300 is kept.
            if (preAmount.compareTo(BigDecimal.ZERO) < 0) {
                if (preAmount.compareTo(newAmount) == 0) {
                    return;
                }
                //仅核定金额大于0时允许修改
                model.setValue(propName, preAmount, rowIndex);
                view.showTipNotification(ResManager.loadKDString("仅核定金额大于0时允许修改。",
                        "GLReimPayBillEditPlugin_21", "fi-fr-formplugin", new Object[0]));
            } else {
                if (newAmount.compareTo(preAmount) > 0 || newAmount.compareTo(BigDecimal.ZERO) < 0) {
                    this.getModel().setValue(propName, oldVal, rowIndex);
                    view.showTipNotification(ResManager.loadKDString("核定金额的修改值应大于等于0，且不能超过修改前金额。",
                            "GLReimPayBillEditPlugin_22", "fi-fr-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 计算暂缓金额
     *
     * @param model    表格模型
     * @param rowIndex 行index
     */
    private void calStopPaymentAmount(IDataModel model, int rowIndex) {
        //计算暂缓金额
        BigDecimal tallyAmount = (BigDecimal) model.getValue("tallyamount", rowIndex);
        BigDecimal approvedAmount = (BigDecimal) model.getValue(APPROVEDAMOUNT, rowIndex);
        BigDecimal amount;
        if (tallyAmount != null && approvedAmount != null) {
            amount = tallyAmount.subtract(approvedAmount);
        } else if (tallyAmount == null && approvedAmount != null) {
            amount = BigDecimal.ZERO.subtract(approvedAmount);
        } else if (tallyAmount != null && approvedAmount == null) {
            amount = tallyAmount;
        } else {
            amount = BigDecimal.ZERO;
        }
        model.setValue("stoppaymentamount", amount, rowIndex);
    }

    /**
     * Recomputes totalstoppayamount from all rows and sets stoppay to true if any row's stop
     * amount is non-zero. Unlike setStopReimValue, it also resets the flag to false when every row
     * is zero.
     */
    private void stopPaymentAmountChanged(IFormView view, IDataModel model, Object newVal,
                                          Object oldVal) {
        BigDecimal totalAmt = getTotalAmtOfSpecificEntryProp("tallydetails", "stoppaymentamount");
        model.setValue(TOTALSTOPPAYAMOUNT, totalAmt);
        boolean stoppay = false;
        DynamicObjectCollection entryEntity = model.getEntryEntity(TALLYDETAILS);
        for (int i = 0; i < entryEntity.size(); i++) {
            if (model.getValue(STOPPAYMENTAMOUNT, i) != null) {
                BigDecimal amt = (BigDecimal) model.getValue(STOPPAYMENTAMOUNT, i);
                if (BigDecimal.ZERO.compareTo(amt) != 0) {
                    stoppay = true;
                    break;
                }
            }
        }
        model.setValue(STOPPAY, stoppay);
    }


    /**
     * 获取某个分录指定字段合计值
     */
    private BigDecimal getTotalAmtOfSpecificEntryProp(String entryCode, String property) {
        // An empty or missing entry yields ZERO. Values are added at full scale, and rounding is
        // left to the label formatters.
        BigDecimal totalAmt = BigDecimal.ZERO;
        // 分录 金额
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entryCode);
        if (!CollectionUtils.isEmpty(entryRows)) {
            for (DynamicObject row : entryRows) {
                totalAmt = totalAmt.add(row.getBigDecimal(property));
            }
        }
        return totalAmt;
    }


    /**
     * 金額改变后的处理逻辑
     *
     * @param model
     */
    private void totalAmountChanged(IFormView view, IDataModel model, Object newVal,
                                    Object oldVal) {
        // Runs whenever totalamount changes. The local total is taken as totalamount times the
        // exchange rate, and a single or missing payment plan row is then set to the new total.
        BigDecimal totalAmountNew = (BigDecimal) newVal;
        BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
        // This multiplies without rounding, e.g. 100.00 × 6.5 = 650.000. Rounding to the currency
        // precision happens only when the labels are formatted.
        model.setValue("totalamountloc", totalAmountNew.multiply(exChangeRate));
        // 设置付款计划分录
        setPaymentPlanEntry(view, model, totalAmountNew);
    }

    /**
     * 汇率改变后的处理逻辑
     *
     * @param model
     */
    private void excRateChanged(IDataModel model, Object newVal) {
        // A new rate rescales totalamountloc, for example 1000 times 0.15 gives 150. The local pay
        // totals and the approved label are then refreshed, since all of them are multiplied by
        // this rate.
        BigDecimal exChangeRate = (BigDecimal) newVal;
        BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount");
        model.setValue("totalamountloc", totalAmount.multiply(exChangeRate));
        //付款金额合计
        this.getAndInitTotalPayAmountToLabel();
        // 核定金额合计*汇率
        this.initLbApprovedAmountValue();
    }

    /**
     * 方法描述: 付款方变化时改变付款账号
     *
     * @return: void
     */
    private void payerChangeAction() {
        // Always clears the cash account, payer account and payer bank first, so a null payer
        // leaves all three empty. For settlementtype "0" it loads the payer's cash account;
        // otherwise it loads a bank account and its bank. A settle type without that property
        // leaves everything cleared.
        IDataModel model = this.getModel();
        DynamicObject payer = (DynamicObject) model.getValue("payer");
        model.setValue("cashaccount", null);
        model.setValue("payeraccount", null);
        model.setValue("payerbank", null);
        if (payer != null) {
            Object settletype = this.getModel().getValue("settletype");
            if (settletype != null) {
                DynamicObject settletypeObj = (DynamicObject) settletype;
                if (settletypeObj.containsProperty("settlementtype")) {
                    Object settlementtype = settletypeObj.get("settlementtype");
                    Object payerId = payer.getPkValue();
                    // 0 是现金
                    if (settlementtype != null && "0".equals(settlementtype)) {
                        CasAccountDTO casAccountDTO = GLReimBillHelper.queryPayerAccountByOrg((Long) payerId);
                        if (casAccountDTO != null) {
                            model.setValue("cashaccount", Long.valueOf(casAccountDTO.getId()));
                        }
                    } else {
                        BankAccountDTO bankAccount = GLReimBillHelper.queryPayerAccount((Long) payerId);
                        if (bankAccount != null) {
                            model.setValue("payeraccount", Long.valueOf(bankAccount.getId()));
                            model.setValue("payerbank", Long.valueOf(bankAccount.getBank()));
                        }
                    }
                }
            } else {
                // With no settle type at all, the layout falls back to bank mode: the bank fields
                // become required and visible and the payer's bank account is loaded.
                BasedataEdit cashAccountBasedataEdit = this.getControl("cashaccount");
                cashAccountBasedataEdit.setMustInput(false);
                BasedataEdit payerAccountBasedataEdit = this.getControl("payeraccount");
                payerAccountBasedataEdit.setMustInput(true);
                BasedataEdit payerBankBasedataEdit = this.getControl("payerbank");
                payerBankBasedataEdit.setMustInput(true);
                this.getView().setVisible(Boolean.TRUE, "payeraccount");
                this.getView().setVisible(Boolean.FALSE, "cashaccount");
                Object payerId = payer.getPkValue();
                BankAccountDTO bankAccount = GLReimBillHelper.queryPayerAccount((Long) payerId);
                if (bankAccount != null) {
                    model.setValue("payeraccount", Long.valueOf(bankAccount.getId()));
                    model.setValue("payerbank", Long.valueOf(bankAccount.getBank()));
                }
            }
        }
    }

    /**
     * 如果付款方存在，则查看付款方组织下的银行账号是否有效
     */
    private void payerIsNormal() {
        // Only clears fields; it never fills an account, even when the payer has a valid one.
        IDataModel model = this.getModel();
        DynamicObject payer = (DynamicObject) model.getValue("payer");
        if (null == payer) {
            model.setValue("payeraccount", null);
            model.setValue("payerbank", null);
            return;
        }
        Object payerId = payer.getPkValue();
        BankAccountDTO bankAccount = GLReimBillHelper.queryPayerAccount((Long) payerId);
        if (null == bankAccount) {
            model.setValue("payeraccount", null);
            model.setValue("payerbank", null);
        }
    }

    /**
     * 方法描述: 付款账号变化时改变付款开户行
     *
     * @return: void
     */
    private void payerAccountChanged(IDataModel model, Object newVal) {
        // Picking an account clears the cash account and sets payerbank from the account's bank.
        // Clearing the account leaves payerbank as it was.
        if (newVal != null) {
            model.setValue("cashaccount", null);
            DynamicObject payerAccount = (DynamicObject) newVal;
            Long bankId = GLReimBillHelper
                    .queryBankPK(payerAccount.getLong("id"));
            model.setValue("payerbank", bankId);
        }
    }


    /**
     * 方法描述: 根据核定金额的合计值设置付款计划分录
     *
     * @return: void
     */
    private void setPaymentPlanEntry(IFormView view, IDataModel model,
                                     BigDecimal payAmount) {
        // Only acts when the plan has zero or one row. With none, one row is created and gets the
        // amount; with one row, its payamount is overwritten. Plans with two or more rows are left
        // unchanged.
        int rowCount = model.getEntryRowCount(PAYMENTPLAN);
        if (rowCount == 1) {
            model.setValue(PAYAMOUNT, payAmount, 0);
            view.updateView(PAYAMOUNT, 0);
        } else if (rowCount == 0) {
            model.batchCreateNewEntryRow(PAYMENTPLAN, 1);
            model.setValue(PAYAMOUNT, payAmount, 0);
            view.updateView(PAYAMOUNT, 0);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Button visibility is refreshed first from the status after the operation, before any
        // operation-specific follow-up.
        super.afterDoOperation(args);
        // 按钮控制显示
        this.setButtonVisible();
        String opKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        switch (opKey) {
            // 暂缓支付校验
            case "checkstopreim":
                // If checkstopreim fails, the form refreshes only when the operation option
                // carries refreshData set to "1"; otherwise nothing else happens.
                if (!opResult.isSuccess()) {
                    FormOperate formOperate = (FormOperate) args.getSource();
                    // 如果操作时带有刷新数据变量 刷新
                    if (formOperate.getOption().containsVariable("refreshData")
                            && "1".equals(formOperate.getOption()
                            .getVariableValue("refreshData"))) {
                        this.getView().invokeOperation("refresh");
                    }
                    break;
                }
                FormOperate formOperate = (FormOperate) args.getSource();

                boolean showInParentView = true;
                // The success message goes to the parent page if it is still open, and otherwise
                // to this form. The parent then receives this form's pending actions before the
                // data is marked unchanged and the form closes.
                IFormView view = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
                if (view == null) {
                    view = getView();
                    showInParentView = false;
                }
                view.showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "DefaultEntityOperate_5", "bos-entity-business", new Object[0]),
                        formOperate.getOperateName().toString()));

                if (showInParentView)
                    this.getView().sendFormAction(view);
                this.getModel().setDataChanged(Boolean.FALSE);
                this.getView().close();
                break;
            case "unsubmit":
            case "unaudit":
                Object billstatus = this.getModel().getValue("billstatus");
                // After a successful unsubmit or unaudit that leaves status A, the cash or bank
                // layout is re-applied for the settle type, and the field that no longer applies
                // is cleared.
                if (opResult != null && opResult.isSuccess() && "A".equals(billstatus)) {
                    //支付方式
                    DynamicObject settletypeObj = (DynamicObject) this.getModel().getValue("settletype");
                    if (settletypeObj != null) {
                        Object settlementtype = settletypeObj.get("settlementtype");
                        if (settlementtype != null && "0".equals(settlementtype)) {
                            this.getModel().setValue("payeraccount", null);
                            this.getModel().setValue("payerbank", null);
                            BasedataEdit cashAccountBasedataEdit = this.getControl("cashaccount");
                            cashAccountBasedataEdit.setMustInput(true);
                            BasedataEdit payerAccountBasedataEdit = this.getControl("payeraccount");
                            payerAccountBasedataEdit.setMustInput(false);
                            BasedataEdit payerBankBasedataEdit = this.getControl("payerbank");
                            payerBankBasedataEdit.setMustInput(false);
                            // 付款账号属性设置不可见
                            this.getView().setVisible(Boolean.FALSE, "payeraccount");
                            // 现金账号属性设置可见
                            this.getView().setVisible(Boolean.TRUE, "cashaccount");
                        } else {
                            this.getModel().setValue("cashaccount", null);
                            BasedataEdit cashAccountBasedataEdit = this.getControl("cashaccount");
                            cashAccountBasedataEdit.setMustInput(false);
                            BasedataEdit payerAccountBasedataEdit = this.getControl("payeraccount");
                            payerAccountBasedataEdit.setMustInput(true);
                            BasedataEdit payerBankBasedataEdit = this.getControl("payerbank");
                            payerBankBasedataEdit.setMustInput(true);
                            // 付款账号属性设置可见
                            this.getView().setVisible(Boolean.TRUE, "payeraccount");
                            // 现金账号属性设置不可见
                            this.getView().setVisible(Boolean.FALSE, "cashaccount");
                        }
                    }
                }
                break;
            // 冲销计提
            case "reversalprovision":
                GLReimPaybillHelper.afterReversalProvision(args, this.getView(), 1);
                break;
            // Bill status handling is refreshed only when invalidation succeeds.
            case "invalid":
                if (opResult.isSuccess()) {
                    this.setBillStatus();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Added tally rows with a non-zero tallyamount are added to the existing totalamount,
        // which is written only if something changed. For example, a total of 300 plus a new row
        // of 50 gives 350. Added plan rows copy the header settle type into settletype_pp.
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        if (TALLYDETAILS.equals(name)) {
            BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount");
            RowDataEntity[] rowEntities = e.getRowDataEntities();
            boolean flag = false;
            for (int i = 0, len = rowEntities.length; i < len; i++) {
                DynamicObject row = rowEntities[i].getDataEntity();
                BigDecimal amount = row.getBigDecimal("tallyamount");
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    totalAmount = totalAmount.add(amount);
                    flag = true;
                }
            }
            if (flag) {
                model.setValue("totalamount", totalAmount);
            }
            // 付款计划分录支付方式复制报账单支付方式
        } else if (PAYMENTPLAN.equals(name)) {
            Object settleType = model.getValue("settletype");
            RowDataEntity[] rowEntities = e.getRowDataEntities();
            for (int i = 0, len = rowEntities.length; i < len; i++) {
                model.setValue("settletype_pp", settleType, rowEntities[i].getRowIndex());
                this.getView().updateView();
            }
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After a tally row is deleted, totalamount is rebuilt from the remaining rows, followed
        // by the approved label and the stop total. After a plan row is deleted,
        // setPaymentPlanEntry refills a single remaining row with totalamount, or creates a new
        // row if none remain.
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (TALLYDETAILS.equals(name)) {
            int rowCount = model.getEntryRowCount("tallydetails");
            BigDecimal totalAmount = BigDecimal.ZERO;
            for (int i = 0; i < rowCount; i++) {
                BigDecimal amount = (BigDecimal) model.getValue("tallyamount", i);
                totalAmount = totalAmount.add(amount);
            }
            model.setValue("totalamount", totalAmount);
            //核定金额合计*汇率
            this.initLbApprovedAmountValue();
            // 删除分录行后更新合计
            BigDecimal totalAmt = getTotalAmtOfSpecificEntryProp(TALLYDETAILS, STOPPAYMENTAMOUNT);
            model.setValue(TOTALSTOPPAYAMOUNT, totalAmt);

        } else if (PAYMENTPLAN.equals(name)) {
            BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount");
            setPaymentPlanEntry(view, model, totalAmount);
        }
    }

    /**
     * 方法描述: 根据单据的单据状态设置相关的按钮是否可用
     *
     * @return: void
     */
    private void setBillStatus() {
        String status = (String) this.getModel().getValue("billstatus");
        if ("D".equals(status) || "F".equals(status)) {
            BillView view = (BillView) this.getView();
        }
    }

    /**
     * 方法描述: 根据某值判断entryKey分录是否可以编辑
     *
     * @return: void
     */
    private void setEntryEnable(IFormView view, IDataModel model, String fromField,
                                String entryKey) {
        // The entry is enabled or disabled as a whole depending on whether the source field has a
        // value.
        if (model.getValue(fromField) == null) {
            view.setEnable(Boolean.FALSE, entryKey);
        } else {
            view.setEnable(Boolean.TRUE, entryKey);
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only clicks on the tally grid are checked, and only a tip is shown; the row click itself
        // goes ahead.
        Control control = (Control) evt.getSource();
        String keyName = control.getKey();
        if (TALLYDETAILS.equals(keyName)) {
            // 如果"业务类型"字段值为空,则无法编辑报账单列表栏区面的数据
            Object biztype = this.getModel().getValue("biztype");
            if (biztype == null) {
                // 弹出提示信息
                this.getView().showTipNotification(ResManager.loadKDString("请先选择\"报账业务类型\"。",
                        "GLReimPayBillEditPlugin_3", "fi-fr-formplugin", new Object[0]));
            }
        }
    }

    /**
     * F7过滤，
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Adds list filters to the payer account and cash account pickers. A missing payer cancels
        // either picker with a tip. For the payer account, the status filter is added even after
        // cancelling; for the cash account, the filter is added only when a payer exists, because
        // it reads the payer's id.
        Object source = e.getSource();
        if (!(source instanceof BasedataEdit)) {
            return;
        }
        BasedataEdit bd = (BasedataEdit) source;
        if ("payeraccount".equals(bd.getKey())) {
            DynamicObject payer = (DynamicObject) this.getModel().getValue("payer");
            if (payer == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款方。",
                        "GLReimPayBillEditPlugin_15", "fi-fr-formplugin", new Object[0]));
                e.setCancel(true);
            }
            this.addpayerAcccountFilter(e);
        } else if ("cashaccount".equals(bd.getKey())) {
            DynamicObject payer = (DynamicObject) this.getModel().getValue("payer");
            if (payer == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款方。",
                        "GLReimPayBillEditPlugin_15", "fi-fr-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                this.addCashAccountFilter(e);
            }
        }
    }

    /**
     * 方法描述: 现金账号F7过滤
     * 付款方=payer，是否启用和关闭状态=启用未关闭
     *
     * @return: void
     */
    private void addCashAccountFilter(BeforeF7SelectEvent e) {
        // 关闭状态
        QFilter statusFilter = new QFilter("closestatus", "=", "0");
        // 是否启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The caller ensures the payer is not null. Filters are appended to the list returned by
        // the picker's filter parameter, alongside any already there.
        DynamicObject payer = (DynamicObject) this.getModel().getValue("payer");
        Object payerId = payer.getPkValue();
        // 付款方=payer，
        QFilter orgFilter = new QFilter("org", "=", payerId);
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .getQFilters();
        qFilters.add(statusFilter);
        qFilters.add(orgFilter);
        qFilters.add(enableFilter);
    }

    /**
     * 方法描述: 新增付款账号F7时添加F7过滤的条件：
     *
     * @return: void
     */
    private void addpayerAcccountFilter(BeforeF7SelectEvent e) {
        // Limits payer accounts to acctstatus normal; no org filter is added here.
        List<String> acctstatus = new ArrayList<>(4);
        // 正常
        acctstatus.add("normal");
        QFilter qFilter = new QFilter("acctstatus", "in", acctstatus);
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .getQFilters();
        qFilters.add(qFilter);
    }


    /**
     * 控制 assoapplypanel
     */
    private void controlBillAssoApplyFlex() {
        // Only hides the panel and never shows it. It applies to REIMPAYBILL bills that have a
        // business type with no KD_0002 parameter values and no association rows. A bill without a
        // business type returns without changing anything.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String requestBillType = (String) model.getValue("requestbilltype");
        if (StringUtils.equals(RequestBillTypeEnum.REIMPAYBILL.getValue(), requestBillType)) {
            DynamicObject bizType = (DynamicObject) model.getValue("biztype");
            if (bizType == null) {
                return;
            }
            List<String> bizTypeIds = BusinessItemServiceHelper.getParamValue(ParamValueEnum.KD_0002.getCode(),
                    bizType.getPkValue());
            //控制"关联申请单"面板
            if (0 == bizTypeIds.size()) {
                int rowCount = model.getEntryRowCount(ASSOAPPLY_ENTRY);
                //分录无数据时隐藏
                if (0 == rowCount) {
                    view.setVisible(Boolean.FALSE, "assoapplypanel");
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IFormView view = this.getView();
        this.getModel();
        Object returnData = e.getReturnData();
        // Returned data of null is ignored, so closing the dialog without returning anything
        // changes nothing.
        if (null != returnData) {
            switch (actionId) {
                //关联申请单：新增弹框
                case "assoapply_add":
                    GLReimPaybillHelper.selectedAssoBill(view, returnData);
                    break;
                case "fr_unauditmsg":
                    GLReimPaybillHelper.setUnauditMsg(view, returnData);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 方法描述: 初始化label的值
     *
     * @param caller 调用方
     * @return: void
     */
    private void initLableValue(String caller) {
        // Fills three labels in local currency using the same sign, precision and zero rules.
        // lbamountval shows totalamountloc, totalpaymentlabelval shows the payamount total times
        // the rate, and lbpayamountval shows the originalpayamount total times the rate. For
        // example, a pay total of 200 at rate 7.1234 shows the sign followed by 1424.68 at
        // precision 2.
        IDataModel dataModel = this.getModel();
        DynamicObject currency = (DynamicObject) dataModel.getValue("localcurrency");
        if (null != currency) {
            String sign = currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            if (0 == precision) {
                precision = 10;
            }
            // 核定金额
            BigDecimal amount = (BigDecimal) dataModel.getValue("totalamountloc");
            Label lbAmountVal = this.getControl("lbamountval");
            String val;
            //合计值初始化
            if (BigDecimal.ZERO.compareTo(amount) != 0) {
                amount = amount.setScale(precision, RoundingMode.HALF_UP);
                val = sign.concat(amount.toString());
            } else {
                val = sign.concat("0.00");
            }
            lbAmountVal.setText(val);
            //小计值初始化
            // 付款计划 付款金额 币种本位币
            BigDecimal totalPayAmt = getLocalTotalPayAmount();
            Label totalpaymentlabelval = this.getControl("totalpaymentlabelval");
            String totalPayAmtVal;
            //合计值初始化
            if (BigDecimal.ZERO.compareTo(totalPayAmt) != 0) {
                totalPayAmt = totalPayAmt.setScale(precision, RoundingMode.HALF_UP);
                totalPayAmtVal = sign.concat(totalPayAmt.toString());
            } else {
                totalPayAmtVal = sign.concat("0.00");
            }
            totalpaymentlabelval.setText(totalPayAmtVal);

            //抬头小计值初始化
            // 付款计划 原始付款金额 币种本位币
            BigDecimal totalOriginalPayAmt = this.getLocalTotalOriginalPayAmount();
            Label lbpayamountval = this.getControl("lbpayamountval");
            String totalOriginalPayAmtVal;
            //合计值初始化
            if (BigDecimal.ZERO.compareTo(totalOriginalPayAmt) != 0) {
                totalOriginalPayAmt = totalOriginalPayAmt.setScale(precision, RoundingMode.HALF_UP);
                totalOriginalPayAmtVal = sign.concat(totalOriginalPayAmt.toString());
            } else {
                totalOriginalPayAmtVal = sign.concat("0.00");
            }
            lbpayamountval.setText(totalOriginalPayAmtVal);
        }

    }

    /**
     * 方法描述: 初始化核定金额本位币合计label的值
     *
     * @param stdAmountSum 核定金额本位币合计
     * @return: void
     */
    private void initLbAmountValue(BigDecimal stdAmountSum) {
        // Formats the given local total like initLableValue; a null or zero total shows the sign
        // followed by 0.00.
        IDataModel dataModel = this.getModel();
        DynamicObject currency = (DynamicObject) dataModel.getValue("localcurrency");
        if (null != currency) {
            String sign = currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            if (0 == precision) {
                precision = 10;
            }
            Label lbAmountVal = this.getControl("lbamountval");
            //合计值初始化
            String val;
            if (stdAmountSum != null
                    && BigDecimal.ZERO.compareTo(stdAmountSum) != 0) {
                val = sign.concat(stdAmountSum.setScale(precision, RoundingMode.HALF_UP).toString());
            } else {
                val = sign.concat("0.00");
            }
            lbAmountVal.setText(val);

        }
    }

    /**
     * 方法描述: 核定金额合计*汇率
     */
    private void initLbApprovedAmountValue() {
        // Sums approvedamount and multiplies it by the exchange rate, so it can differ from
        // lbamountval, which comes from the declared totalamount. With 1000 declared, 800 approved
        // and a rate of 1.5, this label shows 1200.00 while lbamountval shows 1500.00.
        IDataModel model = this.getModel();
        // 核定金额合计
        BigDecimal totalAmt = getTotalAmtOfSpecificEntryProp(TALLYDETAILS, APPROVEDAMOUNT);
        BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
        BigDecimal totalAmtLoc = totalAmt.multiply(exChangeRate);
        DynamicObject currency = (DynamicObject) model.getValue("localcurrency");
        if (null != currency) {
            String sign = currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            if (0 == precision) {
                precision = 10;
            }
            Label lbApprovedAmountVal = this.getControl("totalapprovedamountval");
            // 核定金额本位币合计
            String totalApprovedAmtVal;
            if (totalAmtLoc != null && BigDecimal.ZERO.compareTo(totalAmtLoc) != 0) {
                totalAmtLoc = totalAmtLoc.setScale(precision, RoundingMode.HALF_UP);
                totalApprovedAmtVal = sign.concat(totalAmtLoc.toString());
            } else {
                totalApprovedAmtVal = sign.concat("0.00");
            }
            lbApprovedAmountVal.setText(totalApprovedAmtVal);
        }

    }

    /**
     * 方法描述: 按钮控制显示
     *
     * @return: void
     */
    private void setButtonVisible() {
        // Sets each status's button visibility, and for some statuses field editability: status A
        // opens fields and hyperlinks, while D, I, G, H, F and K lock them. Statuses not listed
        // keep their current state. pushrec is enabled only for the PASS and PAYED status types,
        // and the app marker hides audit and voucher buttons last, overriding the switch.
        String billStatus = (String) this.getModel().getValue("billstatus");
        IFormView view = this.getView();
        switch (billStatus) {
            case "A":
                view.setEnable(false, "bar_invalid");
                view.setVisible(Boolean.FALSE, "bar_unaudit");
                view.setVisible(Boolean.FALSE, "bar_imagereview");
                view.setVisible(Boolean.FALSE, "bar_viewflowchart");
                view.setVisible(Boolean.FALSE, "creatvoucher");
                view.setVisible(Boolean.FALSE, "bar_track");
                view.setVisible(Boolean.TRUE, "bar_save");
                view.setVisible(Boolean.TRUE, "bar_del");
                view.setVisible(Boolean.TRUE, "bar_submit");
                view.setVisible(Boolean.FALSE, "barpush");
                view.setVisible(false, "reversalprovision");
                // 设置字段可编辑
                view.setEnable(true, "contentpanelflex");
                // 业务联查
                view.setVisible(Boolean.FALSE, "businessbtn");
                // 可编辑字段超链接可用
                this.setHyperEnableOtherAble();
                break;
            case "B":
                view.setEnable(true, "bar_invalid");
                view.setEnable(false, "bar_del");
                view.setVisible(Boolean.TRUE, "bar_imagereview");
                view.setVisible(Boolean.TRUE, "bar_viewflowchart");
                view.setVisible(Boolean.FALSE, "bar_unaudit");
                view.setVisible(Boolean.FALSE, "creatvoucher");
                view.setVisible(Boolean.TRUE, "bar_del");
                // 冲销计提
                view.setVisible(Boolean.FALSE, "reversalprovision");
                // 业务联查
                view.setVisible(Boolean.FALSE, "businessbtn");
                break;
            case "C":
                view.setVisible(Boolean.FALSE, "creatvoucher");
                view.setVisible(Boolean.FALSE, "bar_unaudit");
                // 冲销计提
                view.setVisible(Boolean.FALSE, "reversalprovision");
                // 业务联查
                view.setVisible(Boolean.FALSE, "businessbtn");
                break;
            case "D":
            case "I":
            case "G":
            case "H":
                view.setEnable(true, "bar_unaudit");
                view.setVisible(Boolean.TRUE, "bar_unaudit");
                view.setVisible(Boolean.FALSE, "bar_submit");
                view.setVisible(Boolean.FALSE, "bar_save");
                view.setVisible(Boolean.FALSE, "bar_del");
                view.setVisible(Boolean.TRUE, "bar_imagereview");
                view.setVisible(Boolean.TRUE, "bar_viewflowchart");
                view.setVisible(Boolean.TRUE, "creatvoucher");
                view.setVisible(Boolean.FALSE, "bar_track1");
                // 冲销计提
                view.setVisible(Boolean.TRUE, "reversalprovision");
                // 业务联查
                view.setVisible(Boolean.TRUE, "businessbtn");
                // 可编辑字段超链接不可用
                this.setHyperEnableOtherDisable();
                break;
            case "E":
                view.setVisible(Boolean.TRUE, "bar_del");
                view.setVisible(Boolean.FALSE, "bar_unaudit");
                view.setVisible(Boolean.FALSE, "creatvoucher");
                view.setEnable(Boolean.FALSE, "bar_del");
                view.setEnable(Boolean.TRUE, "bar_invalid");
                // 冲销计提
                view.setVisible(Boolean.FALSE, "reversalprovision");
                // 业务联查
                view.setVisible(Boolean.FALSE, "businessbtn");
                break;
            case "F":
                view.setVisible(Boolean.FALSE, "bar_submit");
                view.setVisible(Boolean.FALSE, "bar_unaudit");
                view.setVisible(Boolean.FALSE, "bar_save");
                view.setVisible(Boolean.FALSE, "bar_del");
                view.setVisible(Boolean.FALSE, "creatvoucher");
                // 冲销计提
                view.setVisible(Boolean.FALSE, "reversalprovision");
                // 业务联查
                view.setVisible(Boolean.FALSE, "businessbtn");
                // 可编辑字段超链接不可用
                this.setHyperEnableOtherDisable();
                break;
            case "K":
                view.setVisible(Boolean.FALSE, "bar_unaudit");
                view.setVisible(Boolean.FALSE, "bar_submit");
                view.setVisible(Boolean.FALSE, "bar_save");
                view.setVisible(Boolean.FALSE, "bar_del");
                view.setVisible(Boolean.TRUE, "bar_imagereview");
                view.setVisible(Boolean.TRUE, "bar_viewflowchart");
                view.setVisible(Boolean.TRUE, "creatvoucher");
                view.setVisible(Boolean.FALSE, "bar_track1");
                view.setVisible(Boolean.FALSE, "barpush");
                view.setVisible(Boolean.FALSE, "reversalprovision");
                view.setVisible(Boolean.FALSE, "businessbtn");
                // 可编辑字段超链接不可用
                this.setHyperEnableOtherDisable();
                break;
            default:
                break;
        }
        //支付状态为通过，交易关闭启用按钮
        if (StringUtils.equals(BillStatusEnum.PASS_STATUS.getType(), billStatus) || StringUtils.equals(BillStatusEnum.PAYED_STATUS.getType(), billStatus)) {
            view.setEnable(Boolean.TRUE, "pushrec");
        } else {
            view.setEnable(Boolean.FALSE, "pushrec");
        }

        // app端 审核、反审核、各种凭证需要隐藏
        if (org.apache.commons.lang3.StringUtils.isNotBlank(this.getPageCache().get("appId")) && DHC_APPID.equals(this.getPageCache().get("appId"))) {
            this.getView().setVisible(Boolean.FALSE, "bar_audit", "bar_unaudit", "creatvoucher", "previewvoucher", "deletevoucher");
        }
    }

    /**
     * 可编辑的字段设置超链接可用
     */
    private void setHyperEnableOtherAble() {
        // Re-enables the panels, header fields and multi-payee fields that
        // setHyperEnableOtherDisable locks, so a bill returning to status A becomes editable
        // again.
        this.getView().setEnable(true,
                "userinfoflex1",
                "flex_deptinfo",
                "flex_billno",
                "bizhidden",
                "settleinfoflex",
                "writeoffbillpanel",
                "tallydetailpanel",
                "paymentplanpanel",
                "payplanflex",
                "assoapplypanel",
                "attachmentpanel",
                "fs_voucherinfo");
        this.getView().setEnable(true, "accountingorg", "biztype", "applydate",
                "bizdate", "tallydate", "currencyfield", "localcurrency",
                "exratetable", "exratedate", "exchangerate", "attachmentnum",
                "totalamount", "totalamountloc", "contractnum", "isgenvoucher",
                "refundornote", "description", BILLSTATUS, "imagenumber", TOTALUNSETTLEAMT);
        this.getView().setEnable(true, mutilpayeeFileds);
    }

    /**
     * 可编辑的字段设置超链接disenable
     */
    private void setHyperEnableOtherDisable() {
        // Locks panels, payment information fields and header fields. On the fr_glreim_stop_pay
        // form the tally and plan panels stay enabled, so their amounts can still be adjusted
        // there.
        IFormView view = this.getView();
        // 基本信息面板不可编辑
        this.getView().setEnable(Boolean.FALSE, "userinfoflex1", "flex_deptinfo", "flex_billno", "bizhidden", "writeoffbillpanel",
                "payplanflex", "assoapplypanel", "attachmentpanel", "fs_voucherinfo");
        // receiptbillnolabel is part of the settleinfo list, so it is locked here and must be
        // re-enabled at the end of this method to stay clickable.
        view.setEnable(false, settleinfo);
        // 暂缓支付界面保留报账单据和付款计划面板可编辑
        String formId = ((BillView) this.getView()).getFormId();
        if (!StringUtils.equals("fr_glreim_stop_pay", formId)) {
            this.getView().setEnable(false, "tallydetailpanel", "paymentplanpanel");
        }
        // 表头字段都不可编辑
        this.getView().setEnable(false, "accountingorg", "biztype", "applydate",
                "bizdate", "tallydate", "currencyfield", "localcurrency",
                "exratetable", "exratedate", "exchangerate", "attachmentnum",
                "totalamount", "totalamountloc", "contractnum", "isgenvoucher",
                "refundornote", "description", BILLSTATUS, "imagenumber", TOTALUNSETTLEAMT, TOTALSETTLEAMT, TOTALSTOPPAYAMOUNT, STOPPAY, ORIGINALPAYAMOUNT);
        this.getView().setEnable(false, mutilpayeeFileds);
        // 收据领用单单据号可点击
        this.getView().setEnable(true, "receiptbillnolabel");

    }


    /**
     * 功能描述：检查完全拷贝后的数据的有效性
     *
     */
    private void checkCopiedData() {
        // Validates a copied bill against current base data and clears any reference that is
        // disabled or missing. It checks the business type, currency, payee, cash and payer
        // accounts, settle types, payer org, and per-row detail type, department and cost center.
        // Each row's approved amount is then reset to its declared amount.
        IDataModel model = this.getModel();
        //检查报账业务类型
        this.checkBizType();
        //币种F7
        this.checkBaseData("currencyfield", "bd_currency");
        // 检查收款方信息，可能是供应商的付款人
        String payeeType = (String) model.getValue("payeetype");
        String payeeIdS = (String) model.getValue("payeeid");
        if (null != payeeIdS && !payeeIdS.isEmpty()) {
            boolean isOk = this.checkPayee(payeeType, payeeIdS);
            if (!isOk) {
                // 收款方
                model.setValue("payee", null);
                // 收款方ID
                model.setValue("payeeid", null);
                // 收款方账号
                model.setValue("payeeaccount", null);
                // 收款方开户行
                model.setValue("payeebank", null);
            }
        }

        Object cashAccount = this.getModel().getValue("cashaccount");
        // The cash account is looked up by masterid in cas_accountcash and cleared when it cannot
        // be found, when enable is "0" or when closestatus is "1".
        if (cashAccount != null) {
            DynamicObject cashAccountObject = (DynamicObject) cashAccount;
            QFilter qIdFilter = new QFilter("masterid", "=", cashAccountObject.get("masterid"));
            DynamicObject casAccountCash = BusinessDataServiceHelper.loadSingle("cas_accountcash", "enable,closestatus", new QFilter[]{qIdFilter});
            if (casAccountCash != null) {
                Object enable = casAccountCash.get("enable");
                Object closestatus = casAccountCash.get("closestatus");
                // 是否启用
                if ("0".equals(enable)
                        // 关闭状态
                        || "1".equals(closestatus)) {
                    model.setValue("cashaccount", null);
                }
            } else {
                model.setValue("cashaccount", null);
            }

        }


        Object payerAccount = this.getModel().getValue("payeraccount");
        // The payer account is looked up by masterid in bd_accountbanks and cleared when it cannot
        // be found, when enable is "0" or when acctstatus is anything other than normal.
        if (payerAccount != null) {
            DynamicObject payerAccountObject = (DynamicObject) payerAccount;
            QFilter qIdFilter = new QFilter("masterid", "=", payerAccountObject.get("masterid"));
            DynamicObject casAccountBank = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "enable,acctstatus", new QFilter[]{qIdFilter});
            if (casAccountBank != null) {
                Object enable = casAccountBank.get("enable");
                Object acctstatus = casAccountBank.get("acctstatus");
                // 是否启用
                if ("0".equals(enable)
                        // 账户状态
                        || !"normal".equals(acctstatus)) {
                    model.setValue("payeraccount", null);
                }
            } else {
                model.setValue("payeraccount", null);
            }
        }
        String payeeAccount = (String) model.getValue("payeeaccount");
        // Writes the copied payee account and bank to the DispatcherImpl logger.
        DispatcherImpl.log.info("payeeaccount:" + payeeAccount);
        Object payeeBank = model.getValue("payeebank");
        DispatcherImpl.log.info("payeebank:" + payeeBank);
        // 校验支付方式
        DynamicObject baseData = (DynamicObject) model.getValue("settletype");
        // A settle type that no longer exists or is disabled is cleared together with payerbank;
        // an empty settle type is left alone.
        boolean enable = baseData != null ? BaseDataHelper.existsEnableBaseData("bd_settlementtype", baseData.getPkValue()) : false;
        if (!enable && null != baseData) {
            model.setValue("settletype", null);
            model.setValue("payerbank", null);
        }
        int entryCurrentRow = model.getEntryRowCount(PAYMENTPLAN);
        for (int i = 0; i < entryCurrentRow; i++) {
            // 校验分录支付方式
            DynamicObject entryBaseData = (DynamicObject) model.getValue("settletype_pp", i);
            enable = entryBaseData != null ? BaseDataHelper.existsEnableBaseData("bd_settlementtype", entryBaseData
                    .getPkValue()) : false;
            if (!enable && null != entryBaseData) {
                model.setValue("settletype_pp", null, i);
            }
            // 校验分录收款方信息收款方
            String entryPayeeType = (String) model.getValue("mutilpayeetype", i);
            String entryPayeeIdS = (String) model.getValue("mutilpayeeid", i);
            if (null != entryPayeeIdS && !entryPayeeIdS.isEmpty()) {
                boolean isOk = this.checkPayee(entryPayeeType, entryPayeeIdS);
                if (!isOk) {
                    // 收款方
                    model.setValue("mutilpayee", null, i);
                    // 收款方ID
                    model.setValue("mutilpayeeid", null, i);
                    // 收款方账号
                    model.setValue("mutilpayeeaccount", null, i);
                    // 收款方开户行
                    model.setValue("mutilpayeebank", null, i);
                }
            }
        }

        // 检查付款方信息
        DynamicObject payer = (DynamicObject) model.getValue("payer");
        // The payer must be an enabled org under function code 08; otherwise the payer and cash
        // account are cleared.
        if ((null != payer) && (!BaseDataHelper.existsEnableOrgInFunc(payer.getLong("id"),
                "08"))) {
            model.setValue("payer", null);
            model.setValue("cashaccount", null);
        }

        // 对于分录需要逐条检查相关联的基础资料数据的有效状态
        DynamicObjectCollection tallyEntry = model.getEntryEntity(TALLYDETAILS);
        for (DynamicObject row : tallyEntry) {
            DynamicObject bizTypeDyo = row.getDynamicObject("bizdetailtype");
            if ((null != bizTypeDyo) && (!BaseDataHelper.existsEnableBaseData("er_expenseitemedit", bizTypeDyo
                    .getPkValue()))) {
                row.set("bizdetailtype", null);
            }
            DynamicObject deptDyo = row.getDynamicObject("dept_t");
            if ((null != deptDyo) && (!BaseDataHelper.existsEnableOrgInFunc(deptDyo.getLong("id"), "01"))) {
                row.set("dept_t", null);
            }
            // 成本中心
            DynamicObject costCenterDyo = row.getDynamicObject("costcenter");
            if ((null != costCenterDyo) && (!BaseDataHelper.existsEnableBaseData("bos_costcenter", costCenterDyo
                    .getPkValue()))) {
                row.set("costcenter", null);
            }
            // 复制: 核定金额=申报金额
            row.set(APPROVEDAMOUNT, row.get("tallyamount"));
        }
    }

    /**
     * 功能描述：检查可能为资金组织、供应商、客户或收款人的收款方
     *
     * @param payeeType
     * @param payeeIdS
     */
    private boolean checkPayee(String payeeType, String payeeIdS) {
        // The payee id must be a numeric string, because Long.valueOf throws NumberFormatException
        // otherwise. Payee types not listed here count as valid.
        Long pkId = Long.valueOf(payeeIdS);
        boolean isOk = true;
        if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            isOk = BaseDataHelper.existsEnableOrgInFunc(pkId, "08");
        } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
            isOk = BaseDataHelper.existsEnableBaseData("bd_supplier", pkId);
        } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
            isOk = BaseDataHelper.existsEnableBaseData("bd_customer", pkId);
        } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
            isOk = BaseDataHelper.existsEnableBaseData("er_payeer", pkId);
        }
        return isOk;
    }

    /**
     * 功能描述：检查基础资料是否可用，不可用则清空
     *
     * @param fieldKey
     * @param entityName
     */
    private void checkBaseData(String fieldKey, String entityName) {
        // Clears the field only when it holds a value that existsEnableBaseData rejects; an empty
        // field is left untouched.
        IDataModel model = this.getModel();
        DynamicObject baseData = (DynamicObject) model.getValue(fieldKey);
        if (null == baseData) {
            return;
        }
        boolean enable = BaseDataHelper.existsEnableBaseData(entityName, baseData.getPkValue());
        if (!enable) {
            model.setValue(fieldKey, null);
        }
    }

    /**
     * 功能描述：单据拷贝的特殊方法，检查业务类型的有效性
     */
    private void checkBizType() {
        // The business type is usable only when both dept and biztype are set and
        // checkBizTypeUsable accepts them for this entity. Otherwise biztype is cleared along with
        // every row's detail type.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String entityName = model.getDataEntityType().getName();
        Object administrativeOrg = model.getValue("dept");
        Object bizType = model.getValue("biztype");
        boolean usable;
        if (administrativeOrg != null && bizType != null) {
            Long administrativeOrgId = Long.parseLong(((DynamicObject) administrativeOrg).getPkValue().toString());
            Long bizTypeId = Long.parseLong(((DynamicObject) bizType).getPkValue().toString());
            usable = BaseDataHelper.checkBizTypeUsable(entityName, administrativeOrgId, bizTypeId);
        } else {
            usable = false;
        }
        if (!usable) {
            model.setValue("biztype", null);
            // 清空所有的业务分录类型
            this.setBizTypeDetail(view, model);
        }
    }

    /**
     * 获取付款计划 付款金额合计值
     */
    private BigDecimal getTotalPayAmount() {
        // 付款计划 付款金额 币种
        return getTotalAmtOfSpecificEntryProp(PAYMENTPLAN, PAYAMOUNT);

    }


    /**
     * 获取付款计划 付款金额合计值 币种本位币
     */
    private BigDecimal getLocalTotalPayAmount() {
        // 付款计划 付款金额 币种
        BigDecimal totalPayAmount = getTotalPayAmount();
        // 汇率
        BigDecimal exChangeRate = (BigDecimal) this.getModel().getValue("exchangerate");
        // Returns the pay total times the exchange rate without rounding, for example 200 times
        // 7.1234 gives 1424.6800.
        return totalPayAmount.multiply(exChangeRate);

    }


    /**
     * 获取付款计划 原始付款金额合计值 币种本位币
     */
    private BigDecimal getLocalTotalOriginalPayAmount() {
        // 付款计划 原始付款金额 币种
        BigDecimal totalPayAmount = getTotalAmtOfSpecificEntryProp(PAYMENTPLAN, ORIGINALPAYAMOUNT);
        // 汇率
        BigDecimal exChangeRate = (BigDecimal) this.getModel().getValue("exchangerate");
        // Same as getLocalTotalPayAmount, but based on originalpayamount.
        return totalPayAmount.multiply(exChangeRate);

    }

    /**
     * 初始化 付款金额
     */
    private void initLbPayAmountVal(BigDecimal localTotalOriginalPayAmount, BigDecimal localTotalPayAmt) {
        // Formats the pay and original-pay local totals into their two labels with the same sign,
        // precision and zero rules as initLableValue, and treats null totals as zero.
        IDataModel dataModel = this.getModel();
        DynamicObject currency = (DynamicObject) dataModel.getValue("localcurrency");
        if (null != currency) {
            String sign = currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            if (0 == precision) {
                precision = 10;
            }
            Label totalpaymentlabelval = this.getControl("totalpaymentlabelval");
            String totalPayAmtVal;
            //合计值初始化
            if (localTotalPayAmt != null && BigDecimal.ZERO.compareTo(localTotalPayAmt) != 0) {
                localTotalPayAmt = localTotalPayAmt.setScale(precision, RoundingMode.HALF_UP);
                totalPayAmtVal = sign.concat(localTotalPayAmt.toString());
            } else {
                totalPayAmtVal = sign.concat("0.00");
            }
            totalpaymentlabelval.setText(totalPayAmtVal);

            Label lbpayamountval = this.getControl("lbpayamountval");
            String totalOriginalPayAmtVal;
            //原始金额合计值初始化
            if (localTotalOriginalPayAmount != null
                    && BigDecimal.ZERO.compareTo(localTotalOriginalPayAmount) != 0) {
                localTotalOriginalPayAmount = localTotalOriginalPayAmount.setScale(precision, RoundingMode.HALF_UP);
                totalOriginalPayAmtVal = sign.concat(localTotalOriginalPayAmount.toString());
            } else {
                totalOriginalPayAmtVal = sign.concat("0.00");
            }
            lbpayamountval.setText(totalOriginalPayAmtVal);

        }

    }

    /**
     * 付款金额变化, 设置原始付款金额
     *
     * @param view
     * @param model
     * @param newVal
     * @param oldVal
     */
    private void payAmountChanged(IFormView view, IDataModel model, Object newVal, Object oldVal, String propName,
                                  int rowIndex) {
        // On the fr_glreim_stop_pay form, a new pay amount must not be less than the row's settled
        // amount and must not exceed the cached amount from load time. For example, with 1000
        // cached and 400 settled, 300 is reverted and 800 is kept. On other forms the new amount
        // is copied into originalpayamount.
        String formId = ((BillView) view).getFormId();
        BigDecimal newAmount = (BigDecimal) newVal;
        //暂缓支付流程: 付款金额的修改值不能小于已付款金额，且不能高于修改前金额
        if (StringUtils.equals("fr_glreim_stop_pay", formId)) {
            IPageCache pageCache = this.getPageCache();
            DynamicObject entity = model.getEntryRowEntity(PAYMENTPLAN, rowIndex);
            String amountStr = pageCache.get(String.valueOf(entity.getPkValue()));
            // A row with no cached pre-edit amount, such as one added after loading, is not
            // checked.
            if (StringUtils.isEmpty(amountStr)) {
                return;
            }
            BigDecimal preAmount = new BigDecimal(amountStr);
            if (preAmount.compareTo(BigDecimal.ZERO) < 0) {
                if (preAmount.compareTo(newAmount) == 0) {
                    return;
                }
                //付款金额为负时不允许修改
                this.getModel().setValue(propName, preAmount, rowIndex);
                view.showTipNotification(ResManager.loadKDString("付款金额为负时不允许修改。",
                        "GLReimPayBillEditPlugin_20", "fi-fr-formplugin", new Object[0]));
            } else {
                BigDecimal oldAmount = (BigDecimal) oldVal;
                BigDecimal settleAmt = (BigDecimal) model.getValue(SETTLEDAMT, rowIndex);
                if (newAmount.compareTo(settleAmt) < 0 || newAmount.compareTo(preAmount) > 0) {
                    this.getModel().setValue(propName, oldVal, rowIndex);
                    view.showTipNotification(ResManager.loadKDString("付款金额的修改值应大于等于已付金额，且不能超过修改前金额。",
                            "GLReimPayBillEditPlugin_19", "fi-fr-formplugin", new Object[0]));
                }
            }
        } else {
            model.setValue(ORIGINALPAYAMOUNT, newVal, rowIndex);
        }
    }

    /**
     * 获取并初始化 付款计划 付款金额合计值 币种本位币 原始付款金额合计值 币种本位币
     */
    private void getAndInitTotalPayAmountToLabel() {
        // 付款计划 付款金额合计*汇率
        BigDecimal localTotalPayAmount = this.getLocalTotalPayAmount();
        // 付款计划 原始金额合计*汇率
        BigDecimal localTotalOriginalPayAmount = this.getLocalTotalOriginalPayAmount();
        // 刷新金额合计标签
        this.initLbPayAmountVal(localTotalOriginalPayAmount, localTotalPayAmount);
    }

    @Override
    public void click(EventObject evt) {
        // Opens the receipt change bill referenced by receiptbill in view mode in a new main tab.
        // The label stays clickable even on locked statuses.
        String key = ((Control) evt.getSource()).getKey();
        // 冲销单据收据领用单单据号Label:
        if ("receiptbillnolabel".equals(key)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            Long pkId = ((DynamicObject) this.getModel().getValue("receiptbill")).getLong("id");
            billShowParameter.setPkId(pkId);
            // 收据领用单
            billShowParameter.setFormId("fr_receipt_changebill");
            // 打开新标签页显示
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }

    }

    /** 超链接事件 **/

    /**
     * 分录单据号超链接点击
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Dispatches by field name, so the same handler serves the receipt number column of the
        // payment plan grid and the association bill number column, passing the clicked row index
        // to the helper.
        IFormView view = this.getView();
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        switch (fieldName) {
            //收据领用单据号:
            case "mutilreceiptbillno":
                GLReimPaybillHelper.receiptBillnoClick(view, rowIndex);
                break;
            //关联申请单超链接
            case "assoreimbillnum":
                GLReimPaybillHelper.assoReimBillNumClick(view, rowIndex);
                break;
            default:
                break;
        }
    }

}
