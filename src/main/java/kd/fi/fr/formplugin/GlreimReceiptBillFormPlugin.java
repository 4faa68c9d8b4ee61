/*
 * Drives the edit form of a receipt bill on which payers pay a receipter, and keeps its header
 * totals, local-currency amounts and toolbar state in step with the data. Field edits arrive in
 * propertyChanged, which dispatches to helpers. These recompute row amounts from the exchange
 * rate, re-sum the tally rows into the header, and fill payer or receipter bank details through
 * ReimbursePayerAcctUtils. Bank accounts and pay-bill lines to write off are picked in popup
 * lists; closedCallBack reads the chosen keys by action id. The page cache carries state between
 * steps: "payertype" goes from setAccountInfoByPayer to payerNameChangeAction, and "internal_org"
 * and "bank_account_source" go from showBankInfo to closedCallBack. beforeItemClick runs the
 * checks that can cancel save, submit or unaudit.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fr.business.helper.GLRecBillHelper;
import kd.fi.fr.constant.EntityField;
import kd.fi.fr.enums.PayerTypeEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;
import kd.fi.fr.listener.BeforeExpItemF7SelectListener;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AccountInfo;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.LayoutUtil;
import kd.fi.fr.utils.ListConstructorHelper;
import kd.fi.fr.utils.OpenFormUtils;
import kd.fi.fr.utils.ReimbursePayerAcctUtils;

import org.apache.commons.lang3.ArrayUtils;

public class GlreimReceiptBillFormPlugin extends AbstractBillPlugIn implements RowClickEventListener, ClickListener, BeforeF7SelectListener {
    /**
     * The four payer types that each have their own base-data field; clearOtherPayer walks this
     * array to blank the field of every type except the one just chosen. OTHER is not in it.
     */
    private static String[] payerTypeArray = { PayerTypeEnum.PAYER.getType(), PayerTypeEnum.CASORG.getType(), PayerTypeEnum.CUSTOMER.getType(),
            PayerTypeEnum.SUPPLIER.getType() };

    private static final String Caller_BindData = "bindData";
    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_SUBMIT = "bar_submit";
    private static final String BAR_UNAUDIT = "bar_unaudit";
    private static final String BAR_ADDROW2 = "addrow2";

    private static final String TOOLBAR_ADVCON = "advcontoolbarap";
    private static final String TOOLBAR_ADVCON1 = "advcontoolbarap1";
    private static final String TOOLBAR_ADVCON2 = "advcontoolbarap2";

    private static final String ENTRY_SETTLE = "settleentry";
    private static final String ENTRY_TALLY = "tallyentry";
    private static final String ENTRY_CAV = "caventry";
    private static final String ENTRY_CASWRITEBACK = "caswritebackentry";

    /**
     * Action ids handed to CloseCallBack when a popup opens; closedCallBack compares the returned
     * action id against them to decide how to read the selection.
     */
    private static final String CALL_BACK_PAGE_PAYBILL_SELC = "callback_page_paybill_selc";
    private static final String CALL_BACK_PAGE_PAYERACCOUNTBANK = "callback_page_payeraccountbank";
    private static final String CALL_BACK_PAGE_RECEIPTERACCOUNTBANK = "callback_page_receipteraccountbank";
    /**
     * Marker stored under the "internal_org" page-cache key by showBankInfo when the payer is a
     * customer or supplier linked to an internal org; closedCallBack compares the cached value
     * against it.
     */
    private static final String INTERNAL_ORG_Y = "Y";

    public static final String BAR_TRACKDOWNRB = "bar_trackdownrb";

    /**
     * CAS收款单-业务对象
     */
    private static final String CAS_REC_BILL = "cas_recbill";
    /**
     * Plugin class attached to the downstream receipt list opened by initRecListShowParameter when
     * a bill has several downstream numbers.
     */
    public static final String CAS_REC_BILL_CUSTOM_LIST_PLUGIN = "kd.bos.ext.fr.plugin.CASRecBillCustomListPlugin";

    /**
     * 分隔符号
     */
    private static final char SPLIT_COMMA = ',';
    private static final String BOS_LIST_FORM_ID = "bos_list";

    /**
     * Field read from each bd_businessitembill row to get the business item key in
     * getRelatedBusItemsByBillType.
     */
    private static final String businessItemKey = "businessitem";

    /**
     * Selects the business items that no department-relation row refers to;
     * getNoRelatedBusItemsByDept runs it, so that such items count as usable for any department.
     */
    private static final String SQL_QUERY_NORELATION_ITEM = "SELECT fid FROM t_bd_businessitem A WHERE NOT EXISTS (SELECT 1 FROM t_bd_businessitemreldept B WHERE A.fid = B.fbusinesstypeid)";
    /**
     * App id that, once cached under "appId", makes setButtonVisible hide the audit and voucher
     * buttons.
     */
    private static final String DHC_APPID = "dhc";
    /**
     * Key of the label that shows the source pay bill number; a click on it opens that bill using
     * the id in the model field resourcebillid.
     */
    private static final String RESOURCEBILLNO_LABLE = "resourcebillnolab";
    private static final String RESOURCEBILLID_LABLE = "resourcebillid";



    /**
     * Wires the controls to this plugin. Button clicks on payername, payeraccount and
     * receipteraccount reach click(). Row clicks on the tally grid reach entryRowClick. The payer
     * and customer F7 selectors reach beforeF7Select, where their filters are added. The biztype
     * and tbiztypedetail selectors get their own listeners, given the accounting org and
     * user-department field keys; the detail listener also gets the biztype key, because detail
     * choices depend on the chosen business type.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit payerName = this.getControl("payername");
        TextEdit payerAccount = this.getControl("payeraccount");
        TextEdit receipteraccount = this.getControl("receipteraccount");
        TextEdit cavpayamount = this.getControl("cavpayamount");
        BasedataEdit payer = this.getControl("payer");
        BasedataEdit customer = this.getControl("customer");
        AbstractGrid tallyentry = this.getControl(ENTRY_TALLY);

        payerName.addButtonClickListener(this);
        payerAccount.addButtonClickListener(this);
        receipteraccount.addButtonClickListener(this);
        cavpayamount.addButtonClickListener(this);
        tallyentry.addRowClickListener(this);
        customer.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[] {BAR_SAVE });
        this.addClickListeners(new String[] {BAR_SUBMIT });
        this.addItemClickListeners(new String[] {TOOLBAR_ADVCON });
        this.addItemClickListeners(new String[] {TOOLBAR_ADVCON1 });
        this.addItemClickListeners(new String[] {TOOLBAR_ADVCON2 });
        this.addClickListeners(new String[] {ENTRY_TALLY });
        this.addClickListeners(new String[] {RESOURCEBILLNO_LABLE });

        payer.addBeforeF7SelectListener(this);
        // The entity name tells the shared business-item listeners which bill form they are
        // filtering for.
        String entityName = getModel().getDataEntityType().getName();
        BasedataEdit biztypeF7 = this.getControl("biztype");
        biztypeF7.addBeforeF7SelectListener(new BeforeBusItemF7SelectListener(this.getView(), entityName, "accountingorg", "userdept"));
        BasedataEdit expenseItemF7 = this.getControl("tbiztypedetail");
        expenseItemF7.addBeforeF7SelectListener(new BeforeExpItemF7SelectListener(this.getView(), entityName, "accountingorg", "userdept", "biztype"));
    }

    /**
     * Runs once for a new bill, and only when an accounting org is already set. If that org has
     * the bankroll function it becomes the receipter itself. Otherwise the org returned by
     * getToOrg for the two fixed view codes becomes the receipter, and if none is returned the
     * receipter is left empty. The receipter's default bank account is then filled, userdept is
     * seeded from dept, and the app id is cached for setButtonVisible.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        DynamicObject accountingorg = (DynamicObject) model.getValue("accountingorg");
        if (accountingorg != null) {
            Long orgId = accountingorg.getLong("id");
            boolean isBankRole = OrgUnitServiceHelper.checkOrgFunction(orgId, OrgViewTypeEnum.IS_BANKROLL.getViewType());
            if (isBankRole) {
                model.setValue("receipter", accountingorg);
            } else {
                Long entrustOrgId = OrgUnitServiceHelper.getToOrg("10", "08", orgId, false);
                if (entrustOrgId != null) {
                    // The receipter base-data field is set by primary key here, while the bankroll
                    // branch passes the org object.
                    model.setValue("receipter", entrustOrgId);
                }
            }
            // Runs even when no receipter was found; receipterChangeAction then just clears the
            // three receipter account fields.
            receipterChangeAction();
        }
        //初始化报账经办人部门，带出经办人部门
        model.setValue("userdept", model.getValue("dept"));

        // Cached here and again in afterBindData because setButtonVisible reads the app id from
        // the page cache, not from the show parameter.
        String appId = getView().getFormShowParameter().getAppId();
        if (DHC_APPID.equals(appId)) {
            getPageCache().put("appId", DHC_APPID);
        }
    }

    /**
     * Runs each time data is bound. It refreshes the toolbar for the current status, writes the
     * amount and receipter labels, hides the receipter bank field when empty, and shows the source
     * pay bill number in its clickable label. That value is read with toString(), so
     * resourcebillno must be non-null here.
     */
    @Override
    public void afterBindData(EventObject e) {
        String appId = getView().getFormShowParameter().getAppId();
        if (DHC_APPID.equals(appId)) {
            getPageCache().put("appId", DHC_APPID);
        }
        setButtonVisible();
        initLableValue(Caller_BindData);
        setReceipterBankVisible();
        Label label = this.getControl(RESOURCEBILLNO_LABLE);
        label.setText(getModel().getValue("resourcebillno").toString());

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // An operation such as submit or audit can change billstatus, so the buttons are
        // re-evaluated after every operation.
        setButtonVisible();
    }

    /**
     * Prepares a copied bill. Write-off rows, write-back rows and the cas and claim amounts are
     * cleared. requestbilltype is carried into the show parameter. Local amounts are recomputed
     * when the copy flag is set. The voucher flag is reset to "0". The business type is then kept
     * only if it is still usable for the copied user department.
     */
    @Override
    public void afterCopyData(EventObject e) {
        clearDataWhenCopy();
        IDataModel model = getModel();
        String requestBillType = (String) model.getValue("requestbilltype");
        if (StringUtils.isNotEmpty(requestBillType)) {
            getView().getFormShowParameter().setCustomParam("requestbilltype", requestBillType);
        }
        // The copychangedrate page-cache flag is read here but not written anywhere in this class;
        // only the exact string "true" triggers the recompute.
        Object changedRate = getPageCache().get("copychangedrate");
        if (changedRate != null && changedRate.toString().equals("true")) {
            BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
            // Order matters: setStdAmount first rewrites every row's local amount from the rate,
            // and setRecStdAmountSum then sums those new row values into the header.
            setStdAmount(exchangeRate);
            setRecStdAmountSum();
        }
        model.setValue("isgenvoucher", "0");
        model.setValue("userdept", model.getValue("dept"));
        //复制时检查业务类型是否可用，不可用则清空
        Object deptDt = model.getValue("userdept");
        Object biztypeDt = model.getValue("biztype");
        // With no business type there is nothing to validate, so the copy keeps its state.
        if (null == biztypeDt) {
            return;
        }
        // Usability is judged per department, so a business type with no department to check
        // against is cleared.
        if (null == deptDt) {
            getModel().setValue("biztype", null);
            return;
        }
        Long deptId = Long.parseLong(((DynamicObject) deptDt).getPkValue().toString());
        Long biztypeId = Long.parseLong(((DynamicObject) biztypeDt).getPkValue().toString());

        // For example, a copy whose biztype id is not among the leaf, enabled items allowed for
        // this bill type and department gets an empty biztype and must be chosen again.
        if (!isBiztypeUseable(deptId, biztypeId)) {
            getModel().setValue("biztype", null);
        }
    }

    /**
     * Dispatches each field change to its handler. Only the first entry of the change set is used,
     * and its row index is passed on for entry fields. Fields not listed fall through to the
     * default and are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        String fieldKey = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (fieldKey) {
            case "payername":
                String payerName = (String) changeData.getNewValue();
                this.payerNameChangeAction(payerName, rowIndex);
                break;
            case "payertype":
                // Changing the payer type hands the row to clearOldPayer together with the new
                // type, so that payer fields of the old type do not linger.
                ReimbursePayerAcctUtils.clearOldPayer(getView(), rowIndex, (String) changeData.getNewValue());
                break;
            case "payer":
            case "customer":
            case "supplier":
            case "casorg":
                // All four payer fields share one handler; the field name doubles as the payer
                // kind that setAccountInfoByPayer maps to a payer type.
                this.setAccountInfoByPayer(fieldKey, rowIndex);
                break;
            case "receipter":
                receipterChangeAction();
                // Besides refilling the receipter account, the header label is set to the new
                // receipter's name, or blanked when it is cleared.
                initLbReceipterValue((DynamicObject) changeData.getNewValue());
                break;
            case "recamountsum":
                setCasToRecAmount((BigDecimal) changeData.getNewValue());
                break;
            case "standardrecamountsum":
                initLbAmountValue((BigDecimal) changeData.getNewValue());
                break;
            case "exchangerate":
                // The rate is read back from the model rather than from the change data, and both
                // entry grids and the local header total follow it.
                this.setStdAmount((BigDecimal) model.getValue("exchangerate"));
                this.setRecStdAmountSum();
                break;
            case "tallyamount":
                // A tally row's amount change sets that row's local amount, then re-sums
                // recamountsum over all tally rows.
                BigDecimal tallyamount = (BigDecimal) changeData.getNewValue();
                this.setStdTallyAmount(tallyamount, rowIndex);
                setRecAmountSum();
                break;
            case "standardtallyamount":
                // Changing a row's local amount re-sums standardrecamountsum from every tally row.
                setRecStdAmountSum();
                break;
            case "cavpayamount":
                BigDecimal cavpayamount = (BigDecimal) changeData.getNewValue();
                this.checkCavpayamountScope(cavpayamount, changeData);
                break;
            case "exratedate":
                this.checkExrateDate(changeData.getNewValue(), changeData.getOldValue());
                break;
            case "exratetable":
                this.checkExrateTable(changeData.getNewValue(), changeData.getOldValue());
                break;
            case "recamount":
                this.setStandardRecAmount((BigDecimal) changeData.getNewValue(), rowIndex);
                break;
            case "receipteraccount":
                // A hand-edited receipter account refreshes the receipter financial bank info;
                // null is passed where an AccountInfo would otherwise be given.
                ReimbursePayerAcctUtils.fillReceipterFinBankInfo(model, this.getView(), null);
                break;
            case "payeraccount":
                // Editing the payer account by hand breaks its link to a stored account record, so
                // the row's payeraccountid is cleared.
                setPayerAccountId(rowIndex);
                break;
            case "biztype":
                // Tally-row detail types depend on the header business type, so all of them are
                // cleared when it changes.
                setBizTypeDetail();
                break;
            case "dept":
                Object newVal = changeData.getNewValue();
                getModel().setValue("userdept", newVal);
                break;
            case "currencyfield":
                // Write-off rows are chosen for one currency (showPagePaybillSelc passes it to the
                // selector), so all of them are dropped when the currency changes.
                model.deleteEntryData(ENTRY_CAV);
                break;
            default:
                break;
        }
    }

    /**
     * A click on a tally row before a business type exists only shows a tip; the click itself is
     * not blocked.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String keyName = control.getKey();
        if (ENTRY_TALLY.equals(keyName)) {
            Object biztype = getModel().getValue("biztype");
            if (biztype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择\"报账业务类型\"。", "GlreimReceiptBillFormPlugin_22", "fi-fr-formplugin"));
            }
        }
    }

    /**
     * Runs the checks tied to each toolbar item, any of which may cancel the click. Save runs the
     * write-off and precision checks. Submit also first checks that the settlement and tally
     * totals agree. The checks run in sequence even after one has cancelled, so on submit
     * checkCavEntryAmount can still refresh write-off rows. addrow2 opens the pay-bill selector,
     * unaudit is guarded, and the track-down item opens downstream receipt bills.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (org.apache.commons.lang3.StringUtils.equals(key, BAR_SAVE)) {
            checkCavEntryAmount(evt);
            checkStdAmountPrecision(evt);
        } else if (org.apache.commons.lang3.StringUtils.equals(key, BAR_ADDROW2)) {
            // The selector is given the bill currency, so it cannot be opened until a currency is
            // chosen.
            if (getModel().getValue("currencyfield") != null) {
                //打开交易单据与核销金额明细关联列表页面
                showPagePaybillSelc();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“币种”。", "GLReimPayBillEditPlugin_4", "fi-fr-formplugin"));
            }
        } else if (org.apache.commons.lang3.StringUtils.equals(key, BAR_SUBMIT)) {
            checkEntryAmount(evt);
            checkCavEntryAmount(evt);
            checkStdAmountPrecision(evt);
        } else if (BAR_UNAUDIT.equals(key)) {
            // Unaudit is blocked if a voucher exists. checkCasOpsStatus then runs as well, so two
            // tips may appear.
            Object billId = this.getModel().getValue("id");
            if (AccountBookUtil.isGenerateVoucher(billId)) {
                this.getView().showTipNotification(ResManager.loadKDString("已生成凭证的单据不能反审核。", "GlreimReceiptBillFormPlugin_2", "fi-fr-formplugin"));
                evt.setCancel(true);
            }
            this.checkCasOpsStatus(evt);
        } else if (org.apache.commons.lang3.StringUtils.equals(key, BAR_TRACKDOWNRB)) {
            showRecBillPage(evt);
        }
    }

    /**
     * Handles button and label clicks. The payer-name button opens the F7 of the current payer
     * type. The account buttons open bank-account lists. The source-number label opens the source
     * pay bill read-only in a new main tab, titled with the layout name for that bill's request
     * type.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String keyName = control.getKey();
        switch (keyName) {
            case "payername":
                selectPayer();
                break;
            case "payeraccount":
                selectAccountByPayer();
                break;
            case "receipteraccount":
                selectReceipterAccountByReceipter();
                break;
            case "resourcebillnolab":
                // RESOURCEBILLID_LABLE names the model field holding the source pay bill id, not a
                // control; its value must be non-null and parse as a long.
                Long pkId = Long.valueOf(this.getModel().getValue(RESOURCEBILLID_LABLE).toString());
                BillShowParameter billShowParameter = OpenFormUtils.openBillNewPage("fr_glreim_paybill", pkId, ShowType.MainNewTabPage,
                        OperationStatus.VIEW);
                QFilter qFilter = new QFilter("id", "=", pkId);
                // A second lookup fetches only requestbilltype, which decides the caption shown on
                // the opened pay bill tab.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("fr_glreim_paybill", "requestbilltype",
                        new QFilter[] { qFilter });
                String layoutName = LayoutUtil.getLayoutName(dynamicObject.getString("requestbilltype"), "fr_glreim_paybill");
                billShowParameter.setCaption(layoutName);
                this.getView().showForm(billShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Adds filters to payer and customer selectors. The payer list is narrowed to records tied to
     * the current user. For bills whose request type is salary or insurance provision, customers
     * are restricted to those with a nonzero internal_company_id. Other sources and keys pass
     * through untouched.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Object source = e.getSource();
        IDataModel model = getModel();
        if (!(source instanceof BasedataEdit)) {
            return;
        }
        BasedataEdit bd = (BasedataEdit) source;
        String key = bd.getKey();
        // The event's own custom filter list is appended to, so the filters added below take
        // effect in the selector that opens.
        List<QFilter> qFilters = e.getCustomQFilters();
        switch (key) {
            case "payer":
                QFilter filter = this.getPayerInfoF7QFilter();
                // 只能选择与当前用户相关的付款人
                qFilters.add(filter);
                break;
            case "customer":
                String requestBillType = (String) model.getValue("requestbilltype");
                // 薪资计提、社保计提类单据只能选择内部公司客户
                if (org.apache.commons.lang3.StringUtils.equals(requestBillType, RequestBillTypeEnum.SALARYPROVISION.getValue())
                        || org.apache.commons.lang3.StringUtils.equals(requestBillType, RequestBillTypeEnum.INSURANCEPROVISION.getValue())) {
                    qFilters.add(new QFilter("internal_company_id", "!=", 0L));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the selection from each popup by action id. Bank-account lists fill the focused
     * settlement row or the receipter bank fields. The pay-bill selector appends write-off rows.
     * Only the first selected row of an account list is used, and a null return, as when the popup
     * is closed without choosing, changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = getModel();
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CALL_BACK_PAGE_PAYERACCOUNTBANK.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                // The focused settlement row receives the chosen account; -1 is passed on when the
                // grid control is not found.
                EntryGrid entry = this.getControl(ENTRY_SETTLE);
                int rowIndex;
                if (entry != null) {
                    rowIndex = entry.getEntryState().getFocusRow();
                } else {
                    rowIndex = -1;
                }
                Object entryKey;
                AccountInfo accountInfo;
                String payerType = this.getPayerType();
                boolean internal_org = INTERNAL_ORG_Y.equals(this.getPageCache().get("internal_org"));
                // A cas org's account list returns account records, so the row's primary key is
                // the account key.
                if (PayerTypeEnum.CASORG.getType().equals(payerType)) {
                    entryKey = rowInfo.getPrimaryKeyValues()[0];
                    accountInfo = ReimbursePayerAcctUtils.getBankInfoV1(PayerTypeEnum.CASORG.getType(), (Long) entryKey);
                    ReimbursePayerAcctUtils.fillBankInfo(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType(), rowIndex);

                } else if (internal_org && PayerTypeEnum.CUSTOMER.getType().equals(payerType) || internal_org && PayerTypeEnum.SUPPLIER.getType()
                        .equals(payerType)) {
                    // With bankaccount as the source the list showed the internal org's accounts,
                    // so the primary key is read as a cas org account. Otherwise it showed the
                    // partner's own bank entries, and the entry key is read with the partner's
                    // type. Either way the row is filled as a cas org.
                    if ("bankaccount".equals(this.getPageCache().get("bank_account_source"))) {
                        entryKey = rowInfo.getPrimaryKeyValues()[0];
                        accountInfo = ReimbursePayerAcctUtils.getBankInfoV1(PayerTypeEnum.CASORG.getType(), (Long) entryKey);
                    } else {
                        entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                        accountInfo = ReimbursePayerAcctUtils.getBankInfoV1(payerType, (Long) entryKey);
                    }

                    ReimbursePayerAcctUtils.fillBankInfo(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType(), rowIndex);

                } else if (PayerTypeEnum.PAYER.getType().equals(payerType)) {
                    entryKey = rowInfo.getPrimaryKeyValues()[0];
                    accountInfo = ReimbursePayerAcctUtils.getBankInfoV1(payerType, (Long) entryKey);
                    ReimbursePayerAcctUtils.fillBankInfo(this.getModel(), this.getView(), accountInfo, this.getPayerType(), rowIndex);

                } else {
                    // Non-internal customers and suppliers keep bank details in entry rows of
                    // their base data, so the entry key identifies the chosen account.
                    entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    accountInfo = ReimbursePayerAcctUtils.getBankInfoV1(payerType, (Long) entryKey);
                    ReimbursePayerAcctUtils.fillBankInfo(this.getModel(), this.getView(), accountInfo, this.getPayerType(), rowIndex);
                }
            }
            // Both flags are removed whether or not anything was chosen, so a later account pick
            // starts without stale internal-org state.
            this.getPageCache().remove("internal_org");
            this.getPageCache().remove("bank_account_source");
        } else if (CALL_BACK_PAGE_RECEIPTERACCOUNTBANK.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                Object key = rowInfo.getPrimaryKeyValues()[0];
                AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayeeBankInfo(PayerTypeEnum.CASORG.getType(), (Long) key);
                // The receipter bank fields are emptied first so that no value from the previous
                // account survives if the new info lacks one.
                this.getModel().setValue("receipterbank", null);
                this.getModel().setValue("receipterfinbank", null);
                ReimbursePayerAcctUtils.fillReceipterFinBankInfo(this.getModel(), this.getView(), accountInfo);
            }
        } else if (CALL_BACK_PAGE_PAYBILL_SELC.equals(actionId)) {
            Map<String, ListSelectedRowCollection> returnData = (Map<String, ListSelectedRowCollection>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The selector returns a map keyed by entity name; only its fr_glreim_paybill
                // selection is used to add write-off rows.
                this.setCaventry(returnData.get("fr_glreim_paybill"), model);
            }
        }
    }



    /**
     * Runs after a payer field changes on a settlement row. It maps the field to a payer type,
     * writes that type to the row and clears the other payer fields in init mode. It then copies
     * the payer's trimmed name into payername and fills the row's bank info from the payer's
     * default account. For customers and suppliers linked to an internal org, the receipter's
     * bankaccountsource parameter picks between the org's accounts and the partner's own.
     */
    private void setAccountInfoByPayer(String payerKindName, Integer rowIndex) {
        IDataModel thismodel = this.getModel();
        String payerType = null;
        switch (payerKindName) {
            case "supplier":
                payerType = PayerTypeEnum.SUPPLIER.getType();
                break;
            case "customer":
                payerType = PayerTypeEnum.CUSTOMER.getType();
                break;
            case "casorg":
                payerType = PayerTypeEnum.CASORG.getType();
                break;
            case "payer":
                payerType = PayerTypeEnum.PAYER.getType();
                break;
            default:
                break;
        }
        // Unreachable from propertyChanged, which passes only the four known names; the message
        // shows a one-based row, so row index 0 appears as row 1.
        if (payerType == null) {
            this.getView()
                    .showErrorNotification(String.format(ResManager.loadKDString("请填写付款信息第“%s”行：“付款方类型”。", "GlreimReceiptBillFormPlugin_5", "fi-fr-formplugin"),
                            rowIndex = rowIndex + 1));
            return;
        }

        IPageCache thisPageCache = this.getPageCache();
        // Cached so that the payername change made below is matched against this type, not against
        // whatever the focused row holds.
        thisPageCache.put("payertype", payerType);
        // The type write, view refresh and clearing of other payers happen inside the model's init
        // mode, so they are not handled as user edits by this plugin's change handling.
        thismodel.beginInit();
        ReimbursePayerAcctUtils.setValueDIY(thismodel, "payertype", payerType, rowIndex);
        ReimbursePayerAcctUtils.updateViewDIY(this.getView(), "payertype", rowIndex);
        this.clearOtherPayer(payerType, rowIndex);
        thismodel.endInit();

        // 通过当前模型提取付款方
        DynamicObject payer = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(thismodel, payerKindName, rowIndex);
        if (payer == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择付款方。", "GlreimReceiptBillFormPlugin_3", "fi-fr-formplugin"));
            return;
        }
        String payerName = "";
        // A payer whose localized name is missing, or is blank after trimming, gets a tip and a
        // null payer name rather than an empty string.
        if (payer.getLocaleString("name") != null && (payer.getLocaleString("name")).toString() != null) {
            payerName = (payer.getLocaleString("name")).toString().trim();
        }
        if (org.apache.commons.lang3.StringUtils.isEmpty(payerName)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请联系管理员检查付款方信息是否维护正确。", "GlreimReceiptBillFormPlugin_4", "fi-fr-formplugin"));
            payerName = null;
        }
        // Written outside init mode, so the payername change handling runs. It reads the type
        // cached above and keeps the payer because the name matches.
        ReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", payerName, rowIndex);

        AccountInfo accountInfo;
        if (PayerTypeEnum.CASORG.getType().equals(payerType)) {
            accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfoV1(PayerTypeEnum.CASORG.getType(), (Long) payer.getPkValue());
            ReimbursePayerAcctUtils.fillBankInfo(thismodel, this.getView(), accountInfo, payerType, rowIndex);

        } else if (!PayerTypeEnum.CUSTOMER.getType().equals(payerType) && !PayerTypeEnum.SUPPLIER.getType().equals(payerType)) {
            accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfoV1(payerType, (Long) payer.getPkValue());
            ReimbursePayerAcctUtils.fillBankInfo(thismodel, this.getView(), accountInfo, payerType, rowIndex);

        } else {
            // Customers and suppliers are split on whether they map to an internal org; those that
            // do not are handled like any other payer type.
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(payer);
            if (internalOrg == null) {
                accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfoV1(payerType, (Long) payer.getPkValue());
                ReimbursePayerAcctUtils.fillBankInfo(thismodel, this.getView(), accountInfo, payerType, rowIndex);

            } else {
                DynamicObject receipter = (DynamicObject) thismodel.getValue("receipter");
                // For an internal partner, the bankaccountsource parameter of the receipter org
                // decides which account is used. With "bankaccount", the internal org's settlement
                // accounts are used. Otherwise, an unset parameter included, the partner's own bank
                // info is used. This throws if there is no receipter.
                String bankAccountSource = (String) BaseDataHelper.getFrParam("bankaccountsource", ((Long) receipter.getPkValue()));
                if ("bankaccount".equals(bankAccountSource)) {
                    accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfoV1(PayerTypeEnum.CASORG.getType(), (Long) internalOrg.getPkValue());
                } else {
                    accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfoV1(payerType, (Long) payer.getPkValue());
                }

                // For internal partners the row is filled as a cas org even when the account came
                // from the partner's own bank details.
                ReimbursePayerAcctUtils.fillBankInfo(thismodel, this.getView(), accountInfo, PayerTypeEnum.CASORG.getType(), rowIndex);
            }
        }

    }

    /**
     * 将其他付款方和付款方ID的等于不同付款方类型的值清空
     */
    private void clearOtherPayer(String payerType, int rowIndex) {
        List<String> payerTypeList = new ArrayList<>();
        for (String payerTypeTemp : payerTypeArray) {
            if (!org.apache.commons.lang3.StringUtils.equalsIgnoreCase(payerType, payerTypeTemp)) {
                payerTypeList.add(payerTypeTemp);
            }
        }

        for (String payerTypeTemp : payerTypeList) {
            PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerTypeTemp);
            IDataEntityProperty property = null;
            switch (payerTypeEnum) {
                case SUPPLIER:
                    property = this.getModel().getProperty("supplier");
                    if (property != null) {
                        ReimbursePayerAcctUtils.setValueDIY(this.getModel(), "supplier", null, rowIndex);
                    }
                    break;
                case CUSTOMER:
                    property = this.getModel().getProperty("customer");
                    if (property != null) {
                        ReimbursePayerAcctUtils.setValueDIY(this.getModel(), "customer", null, rowIndex);
                    }
                    break;
                case CASORG:
                    property = this.getModel().getProperty("casorg");
                    if (property != null) {
                        ReimbursePayerAcctUtils.setValueDIY(this.getModel(), "casorg", null, rowIndex);
                    }
                    break;
                case PAYER:
                    property = this.getModel().getProperty("payer");
                    if (property != null) {
                        ReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payer", null, rowIndex);
                    }
                    break;
                case OTHER:
                    return;
                default:
                    break;
            }
        }

        ReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payeraccountid", null, rowIndex);
    }

    /**
     * 付款方名称变更
     *
     * @param payerName 付款方名称
     */
    private void payerNameChangeAction(String payerName, int rowIndex) {
        // Decides whether a typed payer name still matches the selected payer. The type comes from
        // the one-shot page-cache value, which is consumed and cleared here, or failing that from
        // the focused row. If the type's payer field is empty, or its trimmed name differs
        // ignoring case from the typed name, the row becomes OTHER and all four payer fields are
        // cleared. For example, payer "Acme" with typed "acme" is kept, but "Acme Ltd" turns the
        // row into OTHER.
        String payerType = (String) this.getPageCache().get("payertype");
        this.getPageCache().put("payertype", null);
        if (payerType == null) {
            payerType = this.getPayerType();
        }

        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        if (payerTypeEnum != null) {
            DynamicObject payer = null;
            switch (payerTypeEnum) {
                case SUPPLIER:
                    payer = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), "supplier", rowIndex);
                    break;
                case CUSTOMER:
                    payer = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), "customer", rowIndex);
                    break;
                case CASORG:
                    payer = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), "casorg", rowIndex);
                    break;
                case PAYER:
                    payer = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), "payer", rowIndex);
                    break;
                case OTHER:
                    return;
                default:
                    break;
            }

            boolean isOther = false;
            if (payer == null) {
                isOther = true;
            }
            if (payer != null) {
                String payerStr = (payer.getLocaleString("name")).toString().trim();
                if (!payerStr.equalsIgnoreCase(payerName)) {
                    isOther = true;
                }
            }

            if (isOther) {
                IDataModel thisModel = this.getModel();
                // The OTHER type is written outside init mode; the four payer fields are then
                // cleared inside it, so those clears are not handled as payer changes.
                ReimbursePayerAcctUtils.setValueDIY(thisModel, "payertype", PayerTypeEnum.OTHER.getType(), rowIndex);

                thisModel.beginInit();
                IDataEntityProperty property = thisModel.getProperty("supplier");
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, "supplier", null, rowIndex);
                }

                property = thisModel.getProperty("customer");
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, "customer", null, rowIndex);
                }

                property = thisModel.getProperty("casorg");
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, "casorg", null, rowIndex);
                }

                property = thisModel.getProperty("payer");
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, "payer", null, rowIndex);
                }

                thisModel.endInit();
            }
        }
    }

    /**
     * 收款方变更
     */
    private void receipterChangeAction() {
        // Clears the receipter account, bank and account id, then, if a receipter is set, fills
        // its default payee account as a cas org. Clearing first keeps the old account from
        // staying beside a receipter that has no default.
        IDataModel model = this.getModel();
        DynamicObject receipter = (DynamicObject) model.getValue("receipter");
        model.setValue("receipteraccount", null);
        model.setValue("receipterbank", null);
        model.setValue("receipteraccountid", null);
        if (receipter != null) {
            Object receipterId = receipter.getPkValue();
            AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayeeDefaultInfo(PayerTypeEnum.CASORG.getType(), (Long) receipterId);
            ReimbursePayerAcctUtils.fillReceipterFinBankInfo(model, this.getView(), accountInfo);
        }
    }

    /**
     * 获取付款方类型
     *
     * @return 付款方类型
     */
    private String getPayerType() {
        // The payer type belongs to a settlement row, so it is read from the row that has focus in
        // the settlement grid.
        EntryGrid entry = this.getControl(ENTRY_SETTLE);
        int rowIndex = entry.getEntryState().getFocusRow();
        String payerType = (String) this.getModel().getValue("payertype", rowIndex);
        return payerType;
    }

    /**
     * 选中付款方按钮
     */
    private void selectPayer() {
        // Opens the selector of the payer field matching the focused row's type by clicking that
        // field. The payer and customer selectors thus get the filters from beforeF7Select. OTHER
        // has no selector, so nothing opens for it.
        String payerType = this.getPayerType();
        if (org.apache.commons.lang3.StringUtils.isBlank(payerType)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择付款方类型。", "GlreimReceiptBillFormPlugin_7", "fi-fr-formplugin"));
            return;
        }

        // 根据付款方类型打开对应的选择付款方页面
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        if (payerTypeEnum != null) {
            BasedataEdit basedataEdit = null;
            switch (payerTypeEnum) {
                case SUPPLIER:
                    basedataEdit = this.getControl("supplier");
                    break;
                case CUSTOMER:
                    basedataEdit = this.getControl("customer");
                    break;
                case CASORG:
                    basedataEdit = this.getControl("casorg");
                    break;
                case PAYER:
                    basedataEdit = this.getControl("payer");
                    break;
                case OTHER:
                    return;
                default:
                    break;
            }

            if (basedataEdit != null) {
                basedataEdit.click();
            }

        }
    }

    /**
     * 通过付款方按钮选中银行账号
     */
    private void selectAccountByPayer() {
        // Finds the payer for the focused row's type and opens its bank-account list. A blank
        // type, OTHER, or an empty payer field stops with a tip or no action, so showBankInfo is
        // only reached with a known type and a non-null payer.
        IDataModel model = this.getModel();
        String payerType = this.getPayerType();
        if (org.apache.commons.lang3.StringUtils.isBlank(payerType)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择付款方类型。", "GlreimReceiptBillFormPlugin_7", "fi-fr-formplugin"));
            return;
        }

        // 通过付款方类型选择支付账号和支付银行
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        if (payerTypeEnum != null) {
            DynamicObject payer = null;
            switch (payerTypeEnum) {
                case SUPPLIER:
                    payer = (DynamicObject) model.getValue("supplier");
                    break;
                case CUSTOMER:
                    payer = (DynamicObject) model.getValue("customer");
                    break;
                case CASORG:
                    payer = (DynamicObject) model.getValue("casorg");
                    break;
                case PAYER:
                    payer = (DynamicObject) model.getValue("payer");
                    break;
                case OTHER:
                    return;
                default:
                    break;
            }
            if (payer == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择付款方。", "GlreimReceiptBillFormPlugin_3", "fi-fr-formplugin"));
                return;
            }

            // 弹出账户管理对应支付方的账号列表
            if (payer != null) {
                this.showBankInfo(payerType, payer);
            }

        }
    }

    /**
     * 通过收款方按钮选中银行账号
     */
    private void selectReceipterAccountByReceipter() {
        // Opens the cas org account list of the current receipter. The choice comes back through
        // closedCallBack under the receipter action id.
        DynamicObject receipter = (DynamicObject) this.getModel().getValue("receipter");
        if (receipter == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择收款方。", "GlreimReceiptBillFormPlugin_8", "fi-fr-formplugin"));
            return;
        }

        // 弹出账户管理-收款方下的账号列表
        ListShowParameter lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(receipter.getPkValue());
        if (lsp != null) {
            CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_PAGE_RECEIPTERACCOUNTBANK);
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    /**
     * 弹出指定付款方的银行信息列表
     *
     * @param payerEntityType 付款方类型
     * @param payer 付款方
     */
    private void showBankInfo(String payerEntityType, DynamicObject payer) {
        // Chooses the account list for the payer type. Customers and suppliers linked to an
        // internal org need a receipter, whose bankaccountsource parameter picks the org's
        // accounts or the partner's own bank info, with page-cache flags set for closedCallBack.
        // Cas orgs and payers open their own lists directly. The type must map to an enum value,
        // since a null switch subject would throw.
        IDataModel thismodel = this.getModel();
        ListShowParameter lsp = null;
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerEntityType);
        DynamicObject supInternalOrg;
        String bankAccountSource;
        DynamicObject cusInternalOrg;
        DynamicObject receipter;
        switch (payerTypeEnum) {
            case SUPPLIER:
                supInternalOrg = BaseDataHelper.getInternalOrg(payer);
                if (supInternalOrg == null) {
                    lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue());
                } else {
                    receipter = (DynamicObject) thismodel.getValue("receipter");
                    bankAccountSource = (String) BaseDataHelper.getFrParam("bankaccountsource", ((Long) receipter.getPkValue()));
                    if ("bankaccount".equals(bankAccountSource)) {
                        lsp = ListConstructorHelper.getInternalSupplierBankInfoShowParameterV1(supInternalOrg.getPkValue());
                        // These cache entries tell closedCallBack how to read the returned key. If
                        // bankaccountsource is neither value (or unset), no list opens.
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", "bankaccount");
                    } else if ("bankmessage".equals(bankAccountSource)) {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue());
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", "bankmessage");
                    }
                }
                break;
            case CUSTOMER:
                cusInternalOrg = BaseDataHelper.getInternalOrg(payer);
                if (cusInternalOrg == null) {
                    lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue());
                } else {
                    receipter = (DynamicObject) thismodel.getValue("receipter");
                    bankAccountSource = (String) BaseDataHelper.getFrParam("bankaccountsource", ((Long) receipter.getPkValue()));
                    if ("bankaccount".equals(bankAccountSource)) {
                        lsp = ListConstructorHelper.getInternalCustomerBankInfoShowParameterV1(cusInternalOrg.getPkValue());
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", "bankaccount");
                    } else if ("bankmessage".equals(bankAccountSource)) {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue());
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", "bankmessage");
                    }
                }
                break;
            case CASORG:
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameterV1(payer.getPkValue());
                break;
            case PAYER:
                lsp = ListConstructorHelper.getPayerBankInfoShowParameter(payer.getPkValue());
                break;
            default:
                break;
        }

        // No list is opened when none was chosen, as for an internal partner whose receipter has
        // neither source value.
        if (lsp != null) {
            CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_PAGE_PAYERACCOUNTBANK);
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    /**
     * 设置结算信息本位币收款金额
     *
     * @param recAmount 收款金额
     */
    private void setStandardRecAmount(BigDecimal recAmount, int rowIndex) {
        // 获取汇率计算本位币金额
        BigDecimal exchangerate = (BigDecimal) this.getModel().getValue("exchangerate");
        // Local amount is recamount times the rate, unrounded: 100 at 6.5 gives 650.0. With no
        // rate the row's local amount is left as it was.
        if (exchangerate != null) {
            this.getModel().setValue("standardrecamount", recAmount.multiply(exchangerate), rowIndex);
            this.getView().updateView("settleentry.standardrecamount");
        }

    }

    /**
     * 将收款金额合计同步到 castorecamount 字段
     *
     * @param recAmountSum 单据头收款金额合计
     */
    private void setCasToRecAmount(BigDecimal recAmountSum) {
        // castorecamount mirrors the header receipt total; the copy path also resets it to
        // recamountsum.
        this.getModel().setValue("castorecamount", recAmountSum);

    }

    /**
     * 设置本位币收款金额
     *
     * @param tallyAmount 收款金额
     * @param rowIndex 行索引
     */
    private void setStdTallyAmount(BigDecimal tallyAmount, int rowIndex) {
        // Same rule for a tally row: tallyamount times rate, unrounded, and only when a rate is
        // set; only the changed row is refreshed.
        BigDecimal exchangerate = (BigDecimal) this.getModel().getValue("exchangerate");
        if (exchangerate != null) {
            this.getModel().setValue("standardtallyamount", tallyAmount.multiply(exchangerate), rowIndex);
            this.getView().updateView("standardtallyamount", rowIndex);
        }

    }

    /**
     * 校验：结算信息与记账明细中的收款金额总额相等
     *
     * @param evt 单击工具栏事件
     */
    private void checkEntryAmount(BeforeItemClickEvent evt) {
        // Compares the settlement receipt total with the tally total, and only when settlement
        // rows exist. compareTo ignores scale, so 100 and 100.00 match, while 100 against 99.99
        // cancels the submit.
        DynamicObjectCollection settleentry = this.getModel().getEntryEntity(ENTRY_SETTLE);
        DynamicObjectCollection tallyentry = this.getModel().getEntryEntity(ENTRY_TALLY);

        if (settleentry.size() > 0) {
            BigDecimal recAmountSum = new BigDecimal(0);
            for (DynamicObject dyo : settleentry) {
                recAmountSum = recAmountSum.add(dyo.getBigDecimal("recamount"));
            }

            BigDecimal tallyAmountSum = new BigDecimal(0);
            for (DynamicObject dyo : tallyentry) {
                tallyAmountSum = tallyAmountSum.add(dyo.getBigDecimal("tallyamount"));
            }

            if (recAmountSum.compareTo(tallyAmountSum) != 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("结算信息与记账明细中的收款金额总额不相等，请检查。", "GlreimReceiptBillFormPlugin_9", "fi-fr-formplugin"));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * 校验：核销付款金额是否发生变动，变动时刷新核销金额并取消操作
     *
     * @param evt
     */
    private void checkCavEntryAmount(BeforeItemClickEvent evt) {
        // Re-reads what other bills have written off against each row's source entry. If either
        // the audited or in-progress total differs from the stored one, the row gets the new
        // totals and a recomputed open amount. The row's current write-off is reset to zero, the
        // grid is refreshed and the click is cancelled.
        DynamicObjectCollection cavDatas = getModel().getEntryEntity(ENTRY_CAV);
        boolean changedFlag = false;
        for (DynamicObject cavData : cavDatas) {
            String sourceBillNo = cavData.getString("sourcebillno");
            Long entryId = cavData.getLong("sourceentryid");
            BigDecimal payAmount = cavData.getBigDecimal("payamount");
            BigDecimal cavAmount = cavData.getBigDecimal("ccavamount");
            BigDecimal cavRouteAmount = cavData.getBigDecimal("ccavrouteamount");
            Map<String, BigDecimal> result = calCavEntryAmount(sourceBillNo, entryId);
            BigDecimal cavAmountSum = result.get("cavAmountSum");
            BigDecimal cavRouteAmountSum = result.get("cavRouteAmountSum");
            // For example, payamount 1000 with 300 audited, 200 in progress and 0 stopped leaves
            // cavunpayamount 500.
            if (cavAmountSum.compareTo(cavAmount) != 0 || cavRouteAmountSum.compareTo(cavRouteAmount) != 0) {
                cavData.set("ccavamount", cavAmountSum);
                cavData.set("ccavrouteamount", cavRouteAmountSum);
                // This recomputes the open amount, less the stopped amount, as setCaventry does. It
                // keeps the row in step with the changed totals, and the user must then re-enter
                // cavpayamount, which is reset to zero.
                cavData.set("cavunpayamount", payAmount.subtract(cavAmountSum).subtract(cavRouteAmountSum).subtract(cavData.getBigDecimal("stoppaymentamount")));
                cavData.set("cavpayamount", BigDecimal.ZERO);
                changedFlag = true;
            }
        }
        if (changedFlag) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("核销付款金额存在变动，请重新填写本次核销金额。", "GlreimReceiptBillFormPlugin_10", "fi-fr-formplugin"));
            this.getView().updateView(ENTRY_CAV);
            evt.setCancel(true);
        }
    }

    /**
     * 设置收款金额合计
     */
    private void setRecAmountSum() {
        // Rebuilt from every tally row rather than adjusted by the change, so the header always
        // equals the current sum of tallyamount.
        DynamicObjectCollection tallyentry = this.getModel().getEntryEntity(ENTRY_TALLY);
        BigDecimal tallyAmountSum = new BigDecimal(0);
        for (DynamicObject dyo : tallyentry) {
            tallyAmountSum = tallyAmountSum.add(dyo.getBigDecimal("tallyamount"));
        }
        this.getModel().setValue("recamountsum", tallyAmountSum);
        this.getView().updateView("recamountsum");
    }

    /**
     * 设置本位币收款合计
     */
    private void setRecStdAmountSum() {
        // Same full re-sum for the local-currency total, taken from each tally row's
        // standardtallyamount.
        DynamicObjectCollection tallyentry = this.getModel().getEntryEntity(ENTRY_TALLY);
        BigDecimal stdTallyAmountSum = new BigDecimal(0);
        for (DynamicObject dyo : tallyentry) {
            stdTallyAmountSum = stdTallyAmountSum.add(dyo.getBigDecimal("standardtallyamount"));
        }
        this.getModel().setValue("standardrecamountsum", stdTallyAmountSum);
        this.getView().updateView("standardrecamountsum");
    }

    /**
     * 打开交易单据与核销金额明细关联列表页面
     */
    private void showPagePaybillSelc() {
        // Opens the pay-bill selector as a modal. It is given the source entry ids already on the
        // write-off grid, this bill's number, the accounting org id, the request type and the
        // currency id. The result comes back through closedCallBack under the pay-bill action id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fr_paybill_selc");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_PAGE_PAYBILL_SELC));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Long> entryIds = new ArrayList<>();
        DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_CAV);
        for (DynamicObject dyo : collection) {
            entryIds.add(dyo.getLong("sourceentryid"));
        }
        String billNo = (String) getModel().getValue("billno");
        Object accountingOrg = getModel().getValue("accountingorg_id");
        Map<String, Object> map = new HashMap<>(4);
        map.put("entryIds", entryIds);
        map.put("billNo", billNo);
        map.put("accountingOrg", accountingOrg);
        map.put("requestbilltype", getModel().getValue("requestbilltype"));
        map.put("currencyfield",getModel().getValue("currencyfield_id"));
        formShowParameter.setCustomParams(map);
        getView().showForm(formShowParameter);
    }

    /**
     * 构造并设置待冲销挂账单
     *
     * @param listSelectedRows 交易单据与核销金额明细关联列表页面返回的数据
     * @param model 数据模型
     */
    private void setCaventry(ListSelectedRowCollection listSelectedRows, IDataModel model) {
        // Appends one write-off row per selected pay-bill line after the rows already present.
        // Each selection loads its pay bill, fills the row from the bill and from the tally detail
        // with the selected entry id, and computes the open amount. If a selection throws, its row
        // is deleted and rowIndex is not advanced. For example, with 2 existing rows and 3
        // selections filling rows 2 to 4, a failure on the second deletes row 3, and the third
        // selection fills the row that shifted into index 3.
        int rowIndex = model.getEntryEntity(ENTRY_CAV).size();
        model.batchCreateNewEntryRow(ENTRY_CAV, listSelectedRows.size());
        for (ListSelectedRow listSelectedRow : listSelectedRows) {
            try {
                Long id = (Long) listSelectedRow.getPrimaryKeyValue();
                DynamicObject payDyo = BusinessDataServiceHelper.loadSingle(id, "fr_glreim_paybill");
                String sourceBillNo = payDyo.getString("billno");//交易单号
                model.setValue("sourcebillno", sourceBillNo, rowIndex);

                String desc = payDyo.getString("description");
                // Descriptions are cut to at most 500 characters before being stored.
                model.setValue("cdescription", desc.substring(0, desc.length() > 500 ? 500 : desc.length()), rowIndex);

                DynamicObject currencyfield = (DynamicObject) payDyo.get("currencyfield");
                model.setValue("sourcecurrency", currencyfield.getPkValue(), rowIndex);

                DynamicObject localcurrency = (DynamicObject) payDyo.get("localcurrency");
                model.setValue("sourcelocalcurrency", localcurrency.getPkValue(), rowIndex);

                BigDecimal exchangerate = payDyo.getBigDecimal("exchangerate");
                DynamicObjectCollection tallyDetails = payDyo.getDynamicObjectCollection("tallydetails");
                for (DynamicObject tallyDetail : tallyDetails) {
                    Long entryId = tallyDetail.getLong("id");//交易单据核销金额明细id
                    // Only the tally detail whose id equals the selected entry key fills the row;
                    // the loop stops at the first match.
                    if (!entryId.equals(listSelectedRow.getEntryPrimaryKeyValue())) {
                        continue;
                    }
                    model.setValue("sourceentryid", entryId, rowIndex);
                    model.setValue("cbiztypedetail", tallyDetail.get("bizdetailtype"), rowIndex);
                    model.setValue("cbusinessdate", tallyDetail.getDate("bizdate_t"), rowIndex);

                    BigDecimal tallyamount = tallyDetail.getBigDecimal("tallyamount");
                    model.setValue("payamount", tallyamount, rowIndex);
                    if (exchangerate != null && tallyamount != null) {
                        // The local pay amount is set only when both the bill's rate and the
                        // detail amount are present.
                        model.setValue("standardpayamount", tallyamount.multiply(exchangerate), rowIndex);
                    }

                    Map<String, BigDecimal> result = calCavEntryAmount(sourceBillNo, entryId);
                    model.setValue("ccavamount", result.get("cavAmountSum"), rowIndex);
                    model.setValue("ccavrouteamount", result.get("cavRouteAmountSum"), rowIndex);

                    BigDecimal tallyAmountSum = tallyDetail.getBigDecimal("tallyamount");
                    BigDecimal stopPaymentAmount = tallyDetail.getBigDecimal("stoppaymentamount");
                    model.setValue("stoppaymentamount", stopPaymentAmount, rowIndex);
                    // For example, tally amount 800 with 100 audited, 50 in progress and 20
                    // stopped leaves 630 open.
                    model.setValue("cavunpayamount",
                            tallyAmountSum.subtract(result.get("cavAmountSum")).subtract(result.get("cavRouteAmountSum")).subtract(stopPaymentAmount),
                            rowIndex);
                    break;
                }
                rowIndex++;
            } catch (Exception e) {
                model.deleteEntryRow(ENTRY_CAV, rowIndex);
                this.getView().showTipNotification(
                        ResManager.loadKDString("待核销单据存在数据异常，请联系管理员查看日志。其它单据已正常导入。", "GlreimReceiptBillFormPlugin_11", "fi-fr-formplugin"));
            }

        }
    }

    /**
     * 汇总其他收款单对指定明细的已核销金额及在途核销金额
     *
     * @return
     */
    private Map<String, BigDecimal> calCavEntryAmount(String sourceBillNo, Long entryId) {
        // Totals what other receipt bills have written off against one source entry. Bills in
        // status D add to the audited sum. Statuses A, B, C and E add to the in-progress sum. Any
        // other status, F included, is ignored. For example, one D bill writing off 100 and one B
        // bill writing off 40 give 100 and 40.
        Map<String, BigDecimal> result = new HashMap<String, BigDecimal>(8);

        QFilter qFilter1 = new QFilter("caventry.sourcebillno", "=", sourceBillNo);
        // 排除本单
        String billNo = (String) getModel().getValue("billno");
        // This bill is excluded by number, so its own write-off amounts never count against the
        // lines it is writing off.
        QFilter qFilter2 = new QFilter("billno", "!=", billNo);
        DynamicObjectCollection recDyos = QueryServiceHelper.query("fr_glreim_recbill",
                "billstatus, caventry.sourceentryid, caventry.cavpayamount", new QFilter[] { qFilter1, qFilter2 });

        BigDecimal cavAmountSum = new BigDecimal(0);
        BigDecimal cavRouteAmountSum = new BigDecimal(0);
        if (recDyos.size() > 0) {
            for (DynamicObject recDyo : recDyos) {
                // The query matches only the source bill number, so rows for other entries of the
                // same source bill are skipped here.
                if (!entryId.equals(recDyo.getLong("caventry.sourceentryid"))) {
                    continue;
                }
                String billStatus = recDyo.getString("billstatus");
                BigDecimal cavPayAmount = recDyo.getBigDecimal("caventry.cavpayamount");
                if ("D".equals(billStatus)) {
                    cavAmountSum = cavAmountSum.add(cavPayAmount);
                } else if ("A".equals(billStatus) || "B".equals(billStatus) || "C".equals(billStatus) || "E".equals(billStatus)) {
                    cavRouteAmountSum = cavRouteAmountSum.add(cavPayAmount);
                }
            }
        }
        result.put("cavAmountSum", cavAmountSum);
        result.put("cavRouteAmountSum", cavRouteAmountSum);
        return result;
    }

    /**
     * 校验：汇率日期不能清空且不能晚于记账日期
     *
     * @param newVal 新汇率日期
     * @param oldVal 原汇率日期
     */
    private void checkExrateDate(Object newVal, Object oldVal) {
        // A cleared rate date is put back to its old value. A date after the tally date is also
        // put back; the same day is allowed because after() is strict. Without a tally date only
        // the empty check applies.
        if (newVal == null) {
            this.getModel().setValue("exratedate", oldVal);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("汇率日期不能清空。", "GlreimReceiptBillFormPlugin_12", "fi-fr-formplugin"));
            return;
        }
        Date exrateDate = (Date) newVal;
        Date tallyDate = (Date) getModel().getValue("tallydate");
        if (tallyDate == null) {
            return;
        }
        if (exrateDate.after(tallyDate)) {
            this.getModel().setValue("exratedate", oldVal);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("汇率日期不得晚于记账日期。", "GlreimReceiptBillFormPlugin_13", "fi-fr-formplugin"));
        }

    }

    /**
     * 校验：汇率表不能为空
     *
     * @param newVal 新汇率表
     * @param oldVal 原汇率表
     */
    private void checkExrateTable(Object newVal, Object oldVal) {
        // Clearing the rate table puts the old table back; any non-null value is accepted.
        if (newVal == null) {
            this.getModel().setValue("exratetable", oldVal);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("汇率表不能清空。", "GlreimReceiptBillFormPlugin_14", "fi-fr-formplugin"));
            return;
        }

    }

    /**
     * 校验：核销金额不允许大于可核销金额
     *
     * @param cavpayamount 本次核销金额
     * @param changeData
     */
    private void checkCavpayamountScope(BigDecimal cavpayamount, ChangeData changeData) {
        // Enforces that a row's current write-off does not exceed its open amount. Amounts up to
        // the open amount are kept. Above a non-negative open amount, the old value is restored.
        // With a negative open amount, the old value is restored only when old or new is null, or
        // when a nonzero amount replaces zero. For example, open -50: 0 to 10 is restored, while
        // 20 to 30 is kept.
        int rowIndex = changeData.getRowIndex();
        DynamicObject dyo = this.getModel().getEntryRowEntity(ENTRY_CAV, rowIndex);
        BigDecimal cavunpayamount = dyo.getBigDecimal("cavunpayamount");
        if (cavpayamount.compareTo(cavunpayamount) > 0) {
            if (cavunpayamount.compareTo(BigDecimal.ZERO) < 0) {
                Object oldValue = changeData.getOldValue();
                Object newValue = changeData.getNewValue();
                if (oldValue == null || newValue == null) {
                    this.getModel().setValue("cavpayamount", changeData.getOldValue(), rowIndex);
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("本次核销金额不可大于可核销金额", "GlreimReceiptBillFormPlugin_15", "fi-fr-formplugin"));
                    return;
                }
                BigDecimal oldDecimal = new BigDecimal(oldValue.toString());
                BigDecimal newDecimal = new BigDecimal(newValue.toString());
                if (((newDecimal.compareTo(BigDecimal.ZERO) != 0) && (newDecimal.compareTo(BigDecimal.ZERO) != 0))
                        && (oldDecimal.compareTo(BigDecimal.ZERO) == 0)) {
                    this.getModel().setValue("cavpayamount", changeData.getOldValue(), rowIndex);
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("本次核销金额不可大于可核销金额", "GlreimReceiptBillFormPlugin_15", "fi-fr-formplugin"));
                }
            } else {
                this.getModel().setValue("cavpayamount", changeData.getOldValue(), rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("本次核销金额不可大于可核销金额", "GlreimReceiptBillFormPlugin_15", "fi-fr-formplugin"));
            }
        }

    }

    /**
     * 校验：已被认领或收款的单据不允许反审核
     *
     * @param evt 工具栏点击事件
     */
    private void checkCasOpsStatus(BeforeItemClickEvent evt) {
        // Reads the saved bill's cas receipt and claim amounts from the database, not from the
        // form; any positive sum, say 0 plus 30, blocks the unaudit. The bill must exist in
        // storage, as queryOne's result is used directly.
        QFilter qFilter = new QFilter("id", "=", this.getModel().getValue("id"));
        DynamicObject recDyo = QueryServiceHelper.queryOne("fr_glreim_recbill",
                EntityField.buildSelectField(new String[] { "casrecamount", "claimamount" }), new QFilter[] { qFilter });
        // 收款金额
        BigDecimal casRecAmount = recDyo.getBigDecimal("casrecamount");
        // 认领金额
        BigDecimal claimAmount = recDyo.getBigDecimal("claimamount");
        BigDecimal sum = casRecAmount.add(claimAmount);
        if (sum.compareTo(BigDecimal.ZERO) > 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("已被认领或收款的单据无法反审核。", "GlreimReceiptBillFormPlugin_16", "fi-fr-formplugin"));
            evt.setCancel(true);
        }

    }

    /**
     * 单据复制时清空核销及回写数据
     */
    private void clearDataWhenCopy() {
        // A copy must not inherit write-offs, write-backs or cas receipt and claim amounts, and
        // castorecamount restarts from the copied receipt total.
        getModel().deleteEntryData(ENTRY_CAV);
        getModel().deleteEntryData(ENTRY_CASWRITEBACK);
        getModel().setValue("casrecamount", null);
        getModel().setValue("claimamount", null);
        getModel().setValue("castorecamount", getModel().getValue("recamountsum"));
    }

    /**
     * 修改汇率时自动联动修改本位币金额
     *
     * @param newValue 新汇率值
     */
    private void setStdAmount(BigDecimal newValue) {
        // Rewrites every settlement and tally row's local amount as its amount times the new rate.
        // The entity objects are set directly, so no per-row change events fire and the grids need
        // the explicit updateView. newValue must be non-null, since it is multiplied.
        DynamicObjectCollection settleEntry = getModel().getEntryEntity(ENTRY_SETTLE);
        for (DynamicObject settle : settleEntry) {
            settle.set("standardrecamount", settle.getBigDecimal("recamount").multiply(newValue));
        }
        getView().updateView(ENTRY_SETTLE);
        DynamicObjectCollection tallyEntry = getModel().getEntryEntity(ENTRY_TALLY);
        for (DynamicObject tally : tallyEntry) {
            tally.set("standardtallyamount", tally.getBigDecimal("tallyamount").multiply(newValue));
        }
        getView().updateView(ENTRY_TALLY);

    }

    /**
     * 校验本位币大小及长度
     *
     * @param evt
     */
    private void checkStdAmountPrecision(BeforeItemClickEvent evt) {
        // Counts integer digits as precision minus scale and cancels when more than 13. For
        // example, 12345678901234.5 has precision 15 and scale 1, giving 14, so it is rejected. A
        // small value such as 0.005 gives -2. The header local total is checked first, then each
        // settlement row's local amount; the first failure stops the check.
        IDataModel model = getModel();
        BigDecimal stdRecAmtSum = (BigDecimal)model.getValue("standardrecamountsum");
        if (stdRecAmtSum!=null) {
            int length = stdRecAmtSum.precision() - stdRecAmtSum.scale();
            if (length > 13) {//校验记账合计金额（本位币）、记账明细-收款金额（本位币）
                getView().showTipNotification(ResManager.loadKDString("记账合计金额（本位币）、记账明细-收款金额（本位币）超出限制。","GlreimReceiptBillFormPlugin_17","fi-fr-formplugin"));
                evt.setCancel(true);
                return;
            }
        }
        // Each settlement row's local-currency amount is checked.
        for (DynamicObject settle : model.getEntryEntity(ENTRY_SETTLE)) {
            BigDecimal stdTallyAmt = settle.getBigDecimal("standardrecamount");
            int length = stdTallyAmt.precision() - stdTallyAmt.scale();
            if (length > 13) {//校验结算信息-收款金额（本位币）
                getView().showTipNotification(ResManager.loadKDString("结算信息-收款金额（本位币）大小超出限制。","GlreimReceiptBillFormPlugin_18","fi-fr-formplugin"));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Clears the stored account id of one settlement row after its account text was edited.
     */
    private void setPayerAccountId(int rowIndex) {
        IDataModel model = getModel();
        model.setValue("payeraccountid", null, rowIndex);
    }

    /**
     * Detail types are cleared on the row objects directly, so the tally grid must be refreshed to
     * show the change.
     */
    private void setBizTypeDetail() {
        IDataModel model = getModel();
        DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentry");
        for (DynamicObject row : tallyEntry) {
            row.set("tbiztypedetail", null);
        }
        this.getView().updateView("tallyentry");
    }

    /**
     * Fills the header labels on bind. The local total is prefixed with the local currency sign
     * and rounded half-up to the currency's amount precision, with 10 places when that precision
     * is 0. For example, precision 2 and 1234.5 show as sign plus 1234.50. A zero total shows as
     * sign plus 0.00. The receipter label gets the receipter's name when one is set.
     */
    private void initLableValue(String caller) {
        IDataModel dataModel = getModel();
        DynamicObject currency = ((DynamicObject) dataModel.getValue("localcurrency"));
        if (currency != null) {
            String sign = currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            if (precision == 0) {
                precision = 10;
            }
            BigDecimal amount = (BigDecimal) dataModel.getValue("standardrecamountsum");// 收款金额（本位币）合计
            Label lbAmountVal = this.getControl("lbamountval");
            String val = null;
            if (BigDecimal.ZERO.compareTo(amount) != 0) {
                amount = amount.setScale(precision, RoundingMode.HALF_UP);
                val = sign.concat(amount.toString());
            } else {
                val = sign.concat("0.00");
            }
            lbAmountVal.setText(val);
        }

        DynamicObject receipter = (DynamicObject) dataModel.getValue("receipter");
        if (receipter != null) {
            Label lbReceipterVal = this.getControl("lbreceipterval");
            lbReceipterVal.setText(receipter.getString("name"));
        }
    }

    /**
     * Unlike initLableValue, the new total is not rounded, so the label shows whatever scale the
     * sum carries; zero still shows as sign plus 0.00.
     */
    private void initLbAmountValue(BigDecimal stdAmountSum) {
        IDataModel dataModel = getModel();
        DynamicObject currency = ((DynamicObject) dataModel.getValue("localcurrency"));
        if (currency != null) {
            String sign = currency.getString("sign");
            Label lbAmountVal = this.getControl("lbamountval");
            String val = null;
            if (BigDecimal.ZERO.compareTo(stdAmountSum) != 0) {
                val = sign.concat(stdAmountSum.toString());
            } else {
                val = sign.concat("0.00");
            }
            lbAmountVal.setText(val);
        }
    }

    private void initLbReceipterValue(DynamicObject receipter) {
        Label lbReceipterVal = this.getControl("lbreceipterval");
        if (receipter != null) {
            lbReceipterVal.setText(receipter.getString("name"));
        } else {
            lbReceipterVal.setText(null);
        }
    }

    /**
     * The receipter bank field is shown only when it holds a value; null as the first argument
     * targets the control itself.
     */
    private void setReceipterBankVisible() {
        IDataModel model = this.getModel();
        DynamicObject receipterBank = (DynamicObject) model.getValue("receipterbank");
        BasedataEdit receipterBankField = this.getView().getControl("receipterbank");
        if (receipterBank == null) {
            receipterBankField.setVisible(null, false);
        } else {
            receipterBankField.setVisible(null, true);
        }
    }

    /**
     * Matches records the current user created, or whose payer field is the user, or whose userid
     * multi-value field contains the user; the three conditions are joined with OR.
     */
    private QFilter getPayerInfoF7QFilter() {
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // 只能选择创建人是自己的
        QFilter filter = new QFilter("creator", "=", userId);
        // 或者付款方是自己的
        filter = filter.or("payer", "=", userId);
        // 或者人员信息是自己的
        filter = filter.or("userid.fbasedataid", "=", userId);

        return filter;
    }

    /**
     * Sets the toolbar and panel state for billstatus, then hides the audit and voucher buttons
     * when the cached app id is the DHC one. billstatus must be non-null, because a switch on a
     * null string throws.
     */
    private void setButtonVisible() {
        // 单据状态
        String billStatus = (String) getModel().getValue("billstatus");
        IFormView view = this.getView();

        // A unlocks the header panels and shows save and submit. D and F lock the panels and hide
        // save and delete. B, C and E only toggle buttons and the source-number label and leave
        // panel enablement as it was.
        switch (billStatus) {
            case "A":// 暂存（保存）
                view.setEnable(Boolean.FALSE, new String[] { "bar_invalid" });// 作废
                view.setEnable(Boolean.TRUE, new String[] { "bar_del" });// 删除
                view.setVisible(Boolean.FALSE, new String[] { "bar_audit" });// 审核
                view.setVisible(Boolean.FALSE, new String[] { "viewimage" });// 查看影像
                view.setVisible(Boolean.FALSE, new String[] { "viewflow" });// 查看流程图
                view.setVisible(Boolean.FALSE, new String[] { "creatvoucher" });// 凭证及路由
                view.setVisible(false, new String[] { "bar_track" });// 单据追踪
                view.setVisible(Boolean.TRUE, new String[] { "bar_save" });// 保存
                view.setVisible(Boolean.TRUE, new String[] { "bar_del" });// 删除
                view.setVisible(Boolean.TRUE, new String[] { "bar_submit" });// 提交功能键

                // 表头字段是否只读
                view.setEnable(Boolean.TRUE, new String[] { "contentpanelflex" });
                view.setEnable(Boolean.TRUE,
                        new String[] { "userinfoflex1", "flex_deptinfo", "flex_billno", "bizhidden", "flex_billno11", "bizinfo" });
                view.setEnable(Boolean.TRUE, new String[] { "advconap3", "advconap31", "caswritebackentry", "advconap311", "attachmentpanel",
                        "fs_voucherinfo" });
                break;
            case "B":// 审核中（提交）
                view.setEnable(Boolean.TRUE, new String[] { "bar_audit" });// 审核
                view.setEnable(Boolean.FALSE, new String[] { "bar_unaudit" });// 反审核
                view.setEnable(Boolean.TRUE, new String[] { "bar_invalid" });// 作废
                view.setEnable(Boolean.FALSE, new String[] { "bar_del" });// 删除
                view.setVisible(Boolean.TRUE, new String[] { "viewimage" });// 查看影像
                view.setVisible(Boolean.TRUE, new String[] { "viewflow" });// 查看流程图
                view.setVisible(Boolean.TRUE, new String[] { "bar_audit" });// 审核
                view.setVisible(Boolean.FALSE, new String[] { "creatvoucher" });// 凭证及路由
                view.setVisible(false, new String[] { "bar_track" });// 单据追踪
                view.setVisible(Boolean.TRUE, new String[] { "bar_del" });// 删除
                view.setEnable(Boolean.TRUE, new String[] { RESOURCEBILLNO_LABLE });
                break;
            case "C":// 已提交
                view.setVisible(Boolean.FALSE, new String[] { "creatvoucher" });// 凭证及路由
                view.setVisible(Boolean.FALSE, new String[] { "bar_audit" });// 审核
                view.setVisible(false, new String[] { "bar_track" });// 单据追踪
                view.setEnable(Boolean.TRUE, new String[] { RESOURCEBILLNO_LABLE });
                break;
            case "D":// 已审核
                view.setEnable(Boolean.FALSE, new String[] { "bar_audit" });// 审核
                view.setEnable(Boolean.TRUE, new String[] { "bar_unaudit" });// 反审核
                view.setVisible(Boolean.FALSE, new String[] { "bar_submit" });// 提交
                view.setVisible(Boolean.FALSE, new String[] { "bar_save" });// 保存
                view.setVisible(Boolean.FALSE, new String[] { "bar_del" });// 删除
                view.setVisible(Boolean.TRUE, new String[] { "viewimage" });// 查看影像
                view.setVisible(Boolean.TRUE, new String[] { "viewflow" });// 查看流程图
                view.setVisible(Boolean.TRUE, new String[] { "creatvoucher" });// 凭证及路由
                view.setVisible(false, new String[] { "bar_track1" });// 单据追踪
                // 表头字段是否只读
                view.setEnable(Boolean.FALSE, new String[] { "advconap3", "advconap31", "caswritebackentry", "advconap311", "attachmentpanel",
                        "fs_voucherinfo" });
                view.setEnable(Boolean.FALSE,
                        new String[] { "userinfoflex1", "flex_deptinfo", "flex_billno", "bizhidden", "flex_billno11", "bizinfo" });
                view.setEnable(Boolean.TRUE, new String[] { "resourcebillnolab" });

                break;
            case "E":// 已驳回
                view.setVisible(Boolean.TRUE, new String[] { "bar_del" });// 删除
                view.setVisible(Boolean.FALSE, new String[] { "bar_audit" });// 审核
                view.setVisible(Boolean.FALSE, new String[] { "creatvoucher" });// 凭证及路由
                view.setVisible(false, new String[] { "bar_track" });// 单据追踪
                view.setEnable(Boolean.FALSE, new String[] { "bar_del" });// 删除
                view.setEnable(Boolean.TRUE, new String[] { "bar_invalid" });// 作废
                view.setEnable(Boolean.TRUE, new String[] { RESOURCEBILLNO_LABLE });
                break;
            case "F":// 已作废
                view.setVisible(Boolean.FALSE, new String[] { "bar_submit" });// 提交
                view.setVisible(Boolean.FALSE, new String[] { "bar_audit" });// 审核
                view.setVisible(Boolean.FALSE, new String[] { "bar_save" });// 保存
                view.setVisible(Boolean.FALSE, new String[] { "bar_del" });// 删除
                view.setVisible(Boolean.FALSE, new String[] { "creatvoucher" });// 凭证及路由
                view.setVisible(false, new String[] { "bar_track" });// 单据追踪
                // 表头字段是否只读
                view.setEnable(Boolean.FALSE, new String[] { "advconap3", "advconap31", "caswritebackentry", "advconap311", "attachmentpanel",
                        "fs_voucherinfo" });
                view.setEnable(Boolean.FALSE,
                        new String[] { "userinfoflex1", "flex_deptinfo", "flex_billno", "bizhidden", "flex_billno11", "bizinfo" });
                view.setEnable(Boolean.TRUE, new String[] { RESOURCEBILLNO_LABLE });
                break;
            default:
                break;
        }

        // DHC应用下隐藏审核及凭证相关按钮
        if (org.apache.commons.lang3.StringUtils.isNotBlank(getPageCache().get("appId"))) {
            if (DHC_APPID.equals(getPageCache().get("appId"))) {
                this.getView().setVisible(Boolean.FALSE,
                        new String[] { "bar_audit", "bar_unaudit", "creatvoucher", "previewvoucher", "deletevoucher" });
            }
        }
    }

    /**
     * 显示下游收款处理单
     *
     * @param evt
     */
    private void showRecBillPage(BeforeItemClickEvent evt) {
        // Opens the downstream receipt bills listed in recbillno. The permission check runs first,
        // then the empty check. A single number opens that bill's view page, or cancels with a tip
        // if no bill has that number. Several numbers open a filtered list. The click is cancelled
        // only on the failure paths.
        String recBillNOs = (String) getModel().getValue("recbillno");
        // 校验是否有下查收款处理的权限
        boolean checkPerm = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), "fr", "fr_glreim_recbill",
                "2T15P15SLIWS");
        if (!checkPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“下查收款处理”的权限，请联系管理员。", "GlreimReceiptBillFormPlugin_21", "fi-fr-formplugin"));
            evt.setCancel(true);
            return;
        }
        // 校验单据号是否为空
        if (org.apache.commons.lang3.StringUtils.isBlank(recBillNOs)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无下游收款处理单。", "GlreimReceiptBillFormPlugin_19", "fi-fr-formplugin"));
            evt.setCancel(true);
            return;
        }

        // The stored numbers are comma-separated; for example "R1,R2" yields two entries and opens
        // the list rather than a single bill.
        List<String> recBillNOList = GLRecBillHelper.splitStringByComma(recBillNOs);
        int recBillNOSize = recBillNOList.size();
        if (recBillNOSize == 1) {// 只有一个下游收款处理单
            DynamicObject[] recBillArray = GLRecBillHelper.queryRecBillByNOs(recBillNOList);
            // 为空的，提示信息
            if (ArrayUtils.isEmpty(recBillArray)) {
                this.getView().showTipNotification(ResManager.loadKDString("下游收款处理不存在或单据号有误，请手动更新下游收款处理单据号。如仍有误，请联系管理员。",
                        "GlreimReceiptBillFormPlugin_20", "fi-fr-formplugin"));
                evt.setCancel(true);
                return;
            }
            // 否则，显示收款处理单据。
            Long pkId = recBillArray[0].getLong("id");
            this.showRecBill(pkId);
        } else if (recBillNOSize > 1) {
            // 显示收款处理单列表
            this.showRecList(recBillNOList);
        }
    }

    /**
     * 显示收款处理单据，收款单的查看页面
     *
     * @param pkId 主键
     */
    private void showRecBill(Long pkId) {
        // The single downstream bill opens read-only in a new main tab.
        BillShowParameter billShowParameter = new BillShowParameter();
        this.initRecBillShowParameter(billShowParameter, pkId);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 显示收款处理单列表
     *
     * @param recBillNOList 收款处理单号
     */
    private void showRecList(List<String> recBillNOList) {
        ListShowParameter listShowParameter = new ListShowParameter();
        this.initRecListShowParameter(listShowParameter, recBillNOList);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 初始化收款单展示参数
     *
     * @param billShowParameter 收款参数封装类
     * @param pkId 主键
     */
    private void initRecBillShowParameter(BillShowParameter billShowParameter, Long pkId) {
        billShowParameter.setFormId(CAS_REC_BILL);
        billShowParameter.setPkId(pkId);
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    }

    /**
     * 初始化收款单展示参数，下游列表
     *
     * @param listShowParameter 列表参数封装类
     * @param recBillNOList 收款处理单单号
     */
    private void initRecListShowParameter(ListShowParameter listShowParameter, List<String> recBillNOList) {
        // The list is opened on the generic list form with the downstream bill form id, filtered
        // to the given numbers, with the custom list plugin attached.
        listShowParameter.setFormId(BOS_LIST_FORM_ID);
        listShowParameter.setBillFormId(CAS_REC_BILL);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 条件过滤
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(GLRecBillHelper.assembleRecBillQFilter(recBillNOList));
        listShowParameter.setListFilterParameter(filterParameter);
        // 列表插件
        listShowParameter.addCustPlugin(CAS_REC_BILL_CUSTOM_LIST_PLUGIN);
    }


    /**
     * Adds newly inserted tally rows to the header totals instead of re-summing all rows. Only
     * nonzero amounts count, and a total is written only if something was added, so blank rows
     * leave it untouched. For example, a total of 100 plus new rows of 0 and 25 becomes 125. Both
     * header totals must be non-null here, since they are added to.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        // 记账明细行添加之后，重新汇总记账合计金额及记账合计金额（本位币）
        if (ENTRY_TALLY.equals(name)) {
            BigDecimal totalAmount = (BigDecimal) model.getValue("recamountsum");
            BigDecimal standardRecAmountSum = (BigDecimal) model.getValue("standardrecamountsum");
            RowDataEntity[] rowEntities = e.getRowDataEntities();
            boolean recAmountFlag = false;
            boolean standardRecAmountFlag = false;
            int len = rowEntities.length;
            for (int i = 0; i < len; i++) {
                DynamicObject row = rowEntities[i].getDataEntity();
                // 记账金额
                BigDecimal amount = row.getBigDecimal("tallyamount");
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    totalAmount = totalAmount.add(amount);
                    recAmountFlag = true;
                }
                // 本位币金额
                BigDecimal standardTallyAmount = row.getBigDecimal("standardtallyamount");
                if (standardTallyAmount.compareTo(BigDecimal.ZERO) != 0) {
                    standardRecAmountSum = standardRecAmountSum.add(standardTallyAmount);
                    standardRecAmountFlag = true;
                }
            }
            if (recAmountFlag) {
                model.setValue("recamountsum", totalAmount);
            }
            if (standardRecAmountFlag) {
                model.setValue("standardrecamountsum", standardRecAmountSum);
            }
        }
    }

    /**
     * After tally rows are removed, both header totals are rebuilt from the remaining rows. For
     * example, rows 40, 60 and 25 with the 60 deleted give 65. With no rows left both become zero.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        // 记账明细删除之后，需要重新汇总记账合计金额及记账合计金额（本位币）
        if (ENTRY_TALLY.equals(name)) {
            int rowCount = model.getEntryRowCount(ENTRY_TALLY);
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal standardRecAmountSum = BigDecimal.ZERO;
            for (int i = 0; i < rowCount; i++) {
                // 记账金额
                BigDecimal amount = (BigDecimal) model.getValue("tallyamount", i);
                totalAmount = totalAmount.add(amount);
                // 本位币金额
                BigDecimal standardTallyAmount = (BigDecimal) model.getValue("standardtallyamount", i);
                standardRecAmountSum = standardRecAmountSum.add(standardTallyAmount);
            }
            model.setValue("recamountsum", totalAmount);
            model.setValue("standardrecamountsum", standardRecAmountSum);
        }
    }

    /**
     * 判断该业务类型在部门下是否可用
     * @param deptId 部门ID
     * @param biztypeId 业务类型ID
     * @return
     */
    private boolean isBiztypeUseable (Long deptId,Long biztypeId){
        // Loads every business item the filter allows and checks whether the given id is among
        // them.
        boolean flag = false;
        QFilter biztypeFilterByID = getUseableBiztypeQFilter(deptId);
        DynamicObject[] useableBiztypes = BusinessDataServiceHelper.load("bd_businessitem","id,number",new QFilter[]{biztypeFilterByID});
        List<Long> useableBiztypeId = new ArrayList<>(10);
        for (DynamicObject useableBiztype:useableBiztypes){
            useableBiztypeId.add(Long.parseLong(useableBiztype.getPkValue().toString()));
        }
        if (useableBiztypeId.contains(biztypeId)){
            flag = true;
        }
        return flag;
    }

    /**
     * A usable item is tied to this bill type, and is either related to the department or its
     * admin org relations, or has no department relation at all. It must also be enabled and a
     * leaf.
     */
    private QFilter getUseableBiztypeQFilter(Long deptId){
        Set<Long> relatedBusItemPks = this.getRelatedBusItemsByBillType();
        QFilter treeFilter = new QFilter("id", "in", relatedBusItemPks);
        treeFilter.and(new QFilter("id", "in", GlreimReceiptBillFormPlugin.getRelatedBusItemsByDept(deptId))
                .or(new QFilter("id", "in", GlreimReceiptBillFormPlugin.getNoRelatedBusItemsByDept())));
        treeFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        treeFilter.and(new QFilter("isleaf", "=", Boolean.TRUE));
        return treeFilter;
    }

    /**
     * 获取关联单据类型范围的业务类型
     *
     * @return
     */
    public Set<Long> getRelatedBusItemsByBillType() {
        // Only the first er_billtype whose number is fr_glreim_recbill is used. If none exists, or
        // no business items are linked to it, the set stays empty.
        Set<Long> relatedBusItemPks = new HashSet<>();
        QFilter filter = new QFilter("number", "=", "fr_glreim_recbill");
        DynamicObject[] billTypes = BusinessDataServiceHelper.load("er_billtype", "id,number", new QFilter[] { filter });
        List<Long> billTypeId = new ArrayList<>(10);
        Long billtypeid;
        for (DynamicObject billType : billTypes) {
            billtypeid = Long.parseLong(billType.getPkValue() + "");
            billTypeId.add(billtypeid);
        }
        if(billTypeId.size() > 0) {
            QFilter typeFilter = new QFilter("billtype", "=", billTypeId.get(0));
            DynamicObject[] relatedBusItems = BusinessDataServiceHelper.load("bd_businessitembill", "businessitem",
                    new QFilter[] { typeFilter });
            if (relatedBusItems != null && relatedBusItems.length > 0) {
                relatedBusItemPks = Stream.of(relatedBusItems)
                        .map(v -> Long.parseLong(v.getDynamicObject(businessItemKey).getPkValue().toString()))
                        .collect(Collectors.toSet());
            }
        }
        return relatedBusItemPks;
    }

    /**
     * 获取已关联部门的业务类型
     *
     * @param deptId 部门id
     * @return
     */
    private static List<Long> getRelatedBusItemsByDept(Long deptId) {
        // The department is added to the orgs returned for it, so items related directly to the
        // department also count.
        List<Long> relBusItemPks = new ArrayList<>(10);
        List<Long> allOrgs = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(deptId), true);
        allOrgs.add(deptId);

        DynamicObject[] reldepts = BusinessDataServiceHelper.load("bd_busitemreldept", "businessitem, relorg",
                new QFilter[] { new QFilter("relorg", "in", allOrgs) });
        for (DynamicObject item : reldepts) {
            DynamicObject busItem = (DynamicObject) item.get("businessitem");
            relBusItemPks.add(Long.parseLong((busItem.getPkValue() + "")));
        }

        return relBusItemPks;
    }

    /**
     * 获取未关联部门的业务类型
     *
     * @return
     */
    private static List<Object> getNoRelatedBusItemsByDept() {
        // The query runs on the "ssc" route and its handler fills the list with each returned fid.
        List<Object> ids = new ArrayList<>(16);
        DB.query(DBRoute.of("ssc"), SQL_QUERY_NORELATION_ITEM, rs -> {
            while (rs.next()) {
                ids.add(rs.getLong("fid"));
            }
            return ids;
        });
        return ids;
    }
}
