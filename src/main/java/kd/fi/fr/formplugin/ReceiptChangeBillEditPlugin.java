/*
 * Backs the edit page of a receipt change bill whose rows in the changedetail entry replace a
 * payee's bank account. On create, copy and bind it fills the header from the creator (photo,
 * name, masked phone, department, company, accounting org) and locks the form when that data is
 * incomplete. Pressing the button on the new payee account field validates the current row, loads
 * the payee and opens a bank-account list chosen by payee type; closedCallBack then writes the
 * picked account and bank into that same row. The page cache keys internal_org and
 * bank_account_source carry the picker's mode from showBankInfo to closedCallBack, which clears
 * them. Source bill number hyperlinks open the source request bill read-only, and after each
 * operation the audit button's visibility is reset.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fr.enums.PayerTypeEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AccountInfo;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.ListConstructorHelper;
import kd.fi.fr.utils.ReimbursePayerAcctUtils;

public class ReceiptChangeBillEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String BOS_USER = "bos_user";
    private static final String INTERNAL_ORG_Y = "Y";
    /**
     * App id for which the audit toolbar button is hidden, checked both in initBaseInfo and in
     * setButtonVisible.
     */
    private static final String DHC_APPID = "dhc";

    /**
     * The button listener on the epayeeaccountnew field routes its button presses to click, and
     * the hyperlink listener on the changedetail grid routes link clicks to hyperLinkClick.
     */
    public void registerListener(EventObject e) {
        TextEdit payeeAccount = this.getControl("epayeeaccountnew");
        payeeAccount.addButtonClickListener(this);
        EntryGrid entryGrid = this.getControl("changedetail");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Creating and copying both pass "newData", so department, position and company are written
     * only for bills that are new.
     */
    public void afterCreateNewData(EventObject e) {
        this.initBaseInfo("newData");
    }

    public void afterCopyData(EventObject e) {
        this.initBaseInfo("newData");
    }

    /**
     * Binding passes "bindData", which refreshes the display labels and fills a missing accounting
     * org but keeps any stored department and company.
     */
    public void afterBindData(EventObject e) {
        this.initBaseInfo("bindData");
    }

    /**
     * Only the new payee account button is handled. The checks run in order: a missing source bill
     * id stops with a tip, because getPayerId needs it later; a missing payee type stops with a
     * tip; a missing payee id stops silently.
     */
    public void click(EventObject e) {
        Control control = (Control)e.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        if ("epayeeaccountnew".equals(key)) {
            int index = model.getEntryCurrentRowIndex("changedetail");
            String payeeType = (String)model.getValue("epayeetype", index);
            String esourcebillid = (String)model.getValue("esourcebillid", index);
            String payeeid = (String)model.getValue("epayeeid", index);
            // Ids are kept as strings in the entry, so "0" counts as unset just like an empty
            // value.
            if (StringUtils.isEmpty(esourcebillid) || "0".equals(esourcebillid)) {
                this.getView().showTipNotification(ResManager.loadKDString("源单id为空。", "ReceiptChangeBillEditPlugin_4", "fi-fr-formplugin", new Object[0]));
                return;
            }

            if (StringUtils.isEmpty(payeeType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写收款方类型。", "ReceiptChangeBillEditPlugin_5", "fi-fr-formplugin", new Object[0]));
                return;
            }

            if (StringUtils.isEmpty(payeeid) || "0".equals(payeeid)) {
                return;
            }

            // Each payee type maps to its own base data entity; a type that matches none of the
            // four leaves payee null, so no picker opens.
            DynamicObject payee = null;
            if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
                payee = BusinessDataServiceHelper.loadSingle(Long.valueOf(payeeid), "bos_org");
            } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
                payee = BusinessDataServiceHelper.loadSingle(Long.valueOf(payeeid), "bd_supplier");
            } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
                payee = BusinessDataServiceHelper.loadSingle(Long.valueOf(payeeid), "bd_customer");
            } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
                payee = BusinessDataServiceHelper.loadSingle(Long.valueOf(payeeid), "er_payeer");
            }

            if (payee != null) {
                this.showBankInfo(payeeType, payee, Long.valueOf(esourcebillid));
            }
        }

    }

    /**
     * Loads the creator user from cache to fill the applicant picture, name and phone labels, then
     * derives department, company and accounting org; caller decides whether stored header values
     * may be overwritten.
     */
    private void initBaseInfo(String caller) {
        IDataModel model = this.getModel();
        BillView view = (BillView)this.getView();
        OperationStatus status = view.getStatus();
        DynamicObject creator = (DynamicObject)model.getValue("creator");
        Long creatorId = (Long)creator.getPkValue();
        DynamicObject creatorUser = BusinessDataServiceHelper.loadSingleFromCache(creatorId, "bos_user");
        Image applierPic = this.getControl("applierpic");
        applierPic.setUrl(BaseDataHelper.getUserImage(creatorId));
        Label applierv = this.getControl("applierv");
        applierv.setText(creatorUser.getString("name"));
        Label telv = this.getControl("telv");
        // The phone is shown through the privacy center's desensitization for the FORM scene in
        // the current language, not as stored.
        Object val = PrivacyCenterServiceHelper.getDesensitizeValue((IDataEntityProperty)creatorUser.getDataEntityType().getProperties().get("phone"), Lang.get().toString(), "FORM", creatorUser, creatorUser.getString("phone"));
        telv.setText(String.valueOf(val));
        Long deptId = UserServiceHelper.getUserMainOrgId(creatorId);
        // A main org id of zero or less means the creator has no main position; the form is locked
        // and every remaining step, including the accounting org lookup, is skipped.
        if (deptId <= 0L) {
            view.showErrorNotification(ResManager.loadKDString("必须为提单人设置主职位，请到“系统服务云>基础服务>人员”处设置。", "ReceiptChangeBillEditPlugin_2", "fi-fr-formplugin", new Object[0]));
            this.processError(view);
        } else {
            // Both conditions are needed: a bill bound in ADDNEW status with caller "bindData"
            // keeps the department and position already on the model.
            if ("ADDNEW".equals(status.name()) && "newData".equals(caller)) {
                model.setValue("dept", deptId);
                model.setValue("applierpositionv", UserServiceHelper.getUserMainJob(creatorId.longValue()));
            }

            if ("ADDNEW".equals(status.name()) && "newData".equals(caller)) {
                // The company is taken from the "id" entry of the map returned for the creator's
                // department.
                Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
                model.setValue("company", companyInfo.get("id"));
            }

            // The accounting org is filled only when empty, on bind as well as on create; if the
            // lookup gives nothing, the form is locked and the method returns before the audit
            // button step below.
            Object accOrg = model.getValue("accountingorg");
            if (accOrg == null) {
                String appId = this.getView().getFormShowParameter().getAppId();
                String accOrgId = AccountBookUtil.getAccountingOrgWhenNew(creatorId, appId, this.getView().getEntityId());
                if (!StringUtils.isNotEmpty(accOrgId)) {
                    view.showErrorNotification(ResManager.loadKDString("查找提单人核算组织失败，请先联系管理员授权核算组织数据权限再提单", "ReceiptChangeBillEditPlugin_3", "fi-fr-formplugin", new Object[0]));
                    this.processError(view);
                    return;
                }

                model.setValue("accountingorg", Long.valueOf(accOrgId));
            }

            String appId = this.getView().getFormShowParameter().getAppId();
            if (DHC_APPID.equals(appId)) {
                this.getView().setVisible(false, new String[]{"bar_audit"});
            }

        }
    }

    // Hides the toolbar and locks the form content when the applicant's base data is incomplete
    private void processError(IFormView view) {
        view.setVisible(Boolean.FALSE, new String[]{"titlepanel"});
        view.setEnable(Boolean.FALSE, new String[]{"contentpanelflex"});
    }

    /**
     * Builds the bank-account list for the payee's type. Suppliers and customers that are not
     * linked to an internal org, and all cash orgs and payers, get their own bank list directly;
     * linked ones depend on a parameter of the source bill's payer. The list is shown only when a
     * parameter was built.
     */
    private void showBankInfo(String payeeEntityName, DynamicObject payee, Long sourcebillid) {
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payeeEntityName);
        ListShowParameter lsp = null;
        switch (payerTypeEnum) {
            case SUPPLIER:
                DynamicObject supInternalOrg = BaseDataHelper.getInternalOrg(payee);
                if (supInternalOrg == null) {
                    // A supplier with no internal org lists its own bank entry rows, so
                    // closedCallBack reads the selected entry primary key.
                    lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payee.getPkValue());
                } else {
                    // The account source comes from a parameter looked up by the payer of the
                    // source general-ledger payment request. If it is neither "bankaccount" nor
                    // "bankmessage" (or unset), lsp stays null and no picker opens. getPayerId throws if the
                    // source bill is not found.
                    String bankAccountSource = (String)BaseDataHelper.getFrParam("bankaccountsource", this.getPayerId(sourcebillid));
                    if ("bankaccount".equals(bankAccountSource)) {
                        lsp = ListConstructorHelper.getInternalSupplierBankInfoShowParameter(supInternalOrg.getPkValue());
                        // These cache entries tell closedCallBack that the rows came from an
                        // internal-org payee and which list was shown; "bankaccount" lists the
                        // internal org's accounts.
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", "bankaccount");
                    } else if ("bankmessage".equals(bankAccountSource)) {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payee.getPkValue());
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", "bankmessage");
                    }
                }
                break;
            case CUSTOMER:
                DynamicObject cusInternalOrg = BaseDataHelper.getInternalOrg(payee);
                if (cusInternalOrg == null) {
                    lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payee.getPkValue());
                } else {
                    // Same rule as the supplier branch: the parameter from the source bill's payer
                    // picks the internal org's accounts or the customer's own bank rows, and any
                    // other value opens nothing.
                    String bankAccountSource = (String)BaseDataHelper.getFrParam("bankaccountsource", this.getPayerId(sourcebillid));
                    if ("bankaccount".equals(bankAccountSource)) {
                        lsp = ListConstructorHelper.getInternalCustomerBankInfoShowParameter(cusInternalOrg.getPkValue());
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", "bankaccount");
                    } else if ("bankmessage".equals(bankAccountSource)) {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payee.getPkValue());
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", "bankmessage");
                    }
                }
                break;
            case CASORG:
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payee.getPkValue());
                break;
            case PAYER:
                lsp = ListConstructorHelper.getPayerBankInfoShowParameter(payee.getPkValue());
        }

        if (lsp != null) {
            // The action id equals the field key, which is how closedCallBack recognises this
            // picker's result.
            CloseCallBack closeCallBack = new CloseCallBack(this, "epayeeaccountnew");
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }

    }

    /**
     * Reads only the payer of the general-ledger payment request whose id is the source bill id,
     * and throws a business exception with a message when no such bill exists.
     */
    private long getPayerId(long sourcebillid) {
        QFilter qFilter = new QFilter("id", "=", sourcebillid);
        DynamicObject frGlreimPaybill = QueryServiceHelper.queryOne("fr_glreim_paybill", "id, billno, payer.id", qFilter.toArray());
        if (frGlreimPaybill == null) {
            throw new KDBizException(ResManager.loadKDString("未查询到总账付款申请单。", "ReceiptChangeBillEditPlugin_7", "fi-fr-formplugin", new Object[0]));
        } else {
            return frGlreimPaybill.getLong("payer.id");
        }
    }

    /**
     * Reads the current row index again at close time, so the account is written to whichever
     * changedetail row is current then.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IDataModel model = this.getModel();
        if ("epayeeaccountnew".equals(actionId)) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                int index = model.getEntryCurrentRowIndex("changedetail");
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection)returnData;
                String payeeType = (String)model.getValue("epayeetype", index);
                // Set only by showBankInfo for suppliers and customers linked to an internal org;
                // otherwise absent and read as false.
                boolean internal_org = "Y".equals(this.getPageCache().get("internal_org"));
                AccountInfo accountInfo;
                // A cash org payee's list returns header keys, read as cash org accounts.
                if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
                    Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                    accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), (Long)entryKey);
                } else if (!internal_org || !PayerTypeEnum.CUSTOMER.getType().equals(payeeType) && (!internal_org || !PayerTypeEnum.SUPPLIER.getType().equals(payeeType))) {
                    // Payer lists return header keys; external suppliers and customers return bank
                    // entry keys.
                    if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
                        Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                        accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long)entryKey);
                    } else {
                        Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                        accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long)entryKey);
                    }
                } else if ("bankaccount".equals(this.getPageCache().get("bank_account_source"))) {
                    Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                    accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), (Long)entryKey);
                } else {
                    Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long)entryKey);
                }

                // If no account info is found for the key, the row keeps its previous account and
                // bank.
                if (accountInfo != null) {
                    this.getModel().setValue("epayeeaccountnew", accountInfo.getAccount(), index);
                    this.getModel().setValue("epayeebanknew", accountInfo.getBeBank(), index);
                }
            }

            // Cleared even when the picker closed without a selection, so the next picker for a
            // cash org or payer does not inherit an internal-org mode.
            this.getPageCache().remove("internal_org");
            this.getPageCache().remove("bank_account_source");
        }

    }

    /**
     * Visibility is reset after every operation, since operations such as audit change billstatus.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        this.setButtonVisible();
    }

    private void setButtonVisible() {
        String billStatus = (String)this.getModel().getValue("billstatus");
        IFormView view = this.getView();
        // Status "F" hides the audit button and disables the invalid button; any other status
        // leaves both as they are.
        switch (billStatus) {
            case "F":
                view.setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                view.setEnable(Boolean.FALSE, new String[]{"invalid"});
                break;
            default:
                break;
        }

        String appId = this.getView().getFormShowParameter().getAppId();
        if (DHC_APPID.equals(appId)) {
            this.getView().setVisible(false, new String[]{"bar_audit"});
        }

    }

    /**
     * Only the source bill number link is handled; it opens the source bill of the current
     * changedetail row.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        IDataModel model = this.getModel();
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("esourcebillno".equals(fieldName)) {
            int index = model.getEntryCurrentRowIndex("changedetail");
            String esourcebillid = (String)model.getValue("esourcebillid", index);
            if (StringUtils.isEmpty(esourcebillid) || "0".equals(esourcebillid)) {
                this.getView().showTipNotification(ResManager.loadKDString("源单id为空。", "ReceiptChangeBillEditPlugin_4", "fi-fr-formplugin", new Object[0]));
                return;
            }

            String sourceRequestBillType = (String)model.getValue("sourcerequestbilltype", index);
            // The default target is the general-ledger payment request. Salary and insurance
            // request types open the salary payment request form, tax payment opens the tax
            // payment request form, and an empty or other type keeps the default.
            String formId = "fr_glreim_paybill";
            if (StringUtils.isNotEmpty(sourceRequestBillType)) {
                if (!StringUtils.equals(sourceRequestBillType, RequestBillTypeEnum.SALARYREQUEST.getValue()) && !StringUtils.equals(sourceRequestBillType, RequestBillTypeEnum.INSURANCEREQUEST.getValue())) {
                    if (StringUtils.equals(sourceRequestBillType, RequestBillTypeEnum.TAXPAY.getValue())) {
                        formId = "fr_taxpay_requestbill";
                    }
                } else {
                    formId = "fr_salarypay_requestbill";
                }
            }

            // The source bill opens read-only in a new main tab, keyed by the row's source bill
            // id.
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(Long.valueOf(esourcebillid));
            billShowParameter.setFormId(formId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }

    }
}
