/*
 * Keeps a bill form's payee fields consistent: the payee type, a free-text payee name, four
 * base-data payee fields (organisation, supplier, customer, user) and the payee bank account. On
 * load and copy, setPayee rebuilds the matching base-data field from the stored payeeid string.
 * Clicking the payee button opens the F7 of the base-data field for the current type. Clicking the
 * account button opens a bank list for the chosen payee; closedCallBack receives the picked row,
 * and two page-cache keys carry the internal-organisation choice between those two steps.
 * propertyChanged handles edits: picking a base-data payee sets the type, clears the other payee
 * fields, fills the name and default bank, while typing a different name switches the type to
 * OTHER.
 */
package kd.fi.fr.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.fr.enums.PayerTypeEnum;
import kd.fi.fr.utils.AccountInfo;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.ListConstructorHelper;
import kd.fi.fr.utils.ReimbursePayerAcctUtils;
import kd.sdk.fi.fr.extpoint.IBankInfoF7Service;

/**
 * @Description GLReimBillPayeeInfoPlugin 收款方信息
 */
public class GLReimBillPayeeInfoPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Used only to log the class names of the bank F7 extension plugins found in showBankInfo.
     */
    private static final Log log = LogFactory.getLog(GLReimBillPayeeInfoPlugin.class);

    // 字段-收款方类型
    private static final String PAYEETYPE = "payeetype";
    // 字段-收款方
    private static final String PAYEE = "payee";

    // 基础资料标识
    // 字段-组织
    private static final String PAYEE_ORG = "payee_org";
    // 字段-供应商
    private static final String PAYEE_SUPPLIER = "payee_supplier";
    // 字段-客户
    private static final String PAYEE_CUSTOMER = "payee_customer";
    // 字段-人员
    private static final String PAYEE_USER = "payee_user";

    // 字段-收款方账户
    private static final String PAYEEACCOUNT = "payeeaccount";

    // 字段-收款银行
    private static final String PAYEEBANK = "payeebank";

    // 内部组织启用标识
    private static final String INTERNAL_ORG_Y = "Y";

    /**
     * The four payee types that each own a base-data field; OTHER is not listed, so
     * clearOtherPayer only ever iterates these four.
     */
    private static final String[] payeeTypeArray = new String[]{PayerTypeEnum.PAYER.getType(), PayerTypeEnum.CASORG.getType(),
            PayerTypeEnum.CUSTOMER.getType(), PayerTypeEnum.SUPPLIER.getType()};

    /**
     * Routes button clicks on the payee and payee-account text fields to click(), and adds the
     * current-user filter to the payee_user F7 through beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 收款方
        TextEdit payee = this.getControl(PAYEE);
        payee.addButtonClickListener(this);
        // 收款方账户
        TextEdit payeeAccount = this.getControl(PAYEEACCOUNT);
        payeeAccount.addButtonClickListener(this);
        // 收款方人员F7过滤
        BasedataEdit payeeUser = this.getControl(PAYEE_USER);
        payeeUser.addBeforeF7SelectListener(this);
    }

    /**
     * The restored base-data value is set between beginInit and endInit, so it is applied as
     * initialisation rather than as an edit; setDataChanged(false) keeps a plain load from marking
     * the bill as modified.
     */
    @Override
    public void afterLoadData(EventObject e) {
        // 给收款方赋值
        getModel().beginInit();
        setPayee();
        getModel().endInit();
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The base class runs first; after that, the account field is disabled if no payee name is
        // present.
        super.afterBindData(e);
        // 设置界面控件是否可编辑
        setFieldEnable();
    }

    /**
     * Same restore as afterLoadData for a copied bill, but the dirty flag is left as the copy set
     * it.
     */
    @Override
    public void afterCopyData(EventObject e) {
        getModel().beginInit();
        setPayee();
        getModel().endInit();
    }

    /**
     * Only disables the account field when the payee name is null or empty; nothing in this method
     * re-enables it.
     */
    private void setFieldEnable() {
        String payee = (String) this.getModel().getValue(PAYEE);
        if (StringUtils.isEmpty(payee)) {
            this.getView().setEnable(Boolean.FALSE, PAYEEACCOUNT);
        }
    }

    /**
     * Dispatches by control key: the payee button opens a payee picker and the account button
     * opens a bank account list; other keys are ignored here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (PAYEE.equals(key)) {
            selectPayee();
        } else if (PAYEEACCOUNT.equals(key)) {
            selectAccountByPayee();
        }
    }

    /**
     * Reads the current payee type; an unrecognised value yields null from PayerTypeEnum.getValue
     * and nothing happens, and OTHER also returns because it has no base-data field.
     */
    private void selectPayee() {
        IDataModel model = this.getModel();
        String payeeType = (String) model.getValue(PAYEETYPE);
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payeeType);
        if (payerTypeEnum != null) {
            BasedataEdit basedataEdit = null;
            switch (payerTypeEnum) {
                case SUPPLIER:
                    basedataEdit = this.getControl(PAYEE_SUPPLIER);
                    break;
                case CUSTOMER:
                    basedataEdit = this.getControl(PAYEE_CUSTOMER);
                    break;
                case CASORG:
                    basedataEdit = this.getControl(PAYEE_ORG);
                    break;
                case PAYER:
                    basedataEdit = this.getControl(PAYEE_USER);
                    break;
                case OTHER:
                    return;
                default:
                    break;
            }
            if (basedataEdit != null) {
                // Programmatically clicks the base-data field for the type, which opens its F7;
                // the selection then arrives in propertyChanged under that field's key.
                basedataEdit.click();
            }
        }
    }

    /**
     * payer stays null when the type is OTHER, is unknown, or its base-data field is still empty,
     * and in those cases no account list is opened.
     */
    private void selectAccountByPayee() {
        IDataModel model = this.getModel();
        String payeeType = (String) model.getValue(PAYEETYPE);
        DynamicObject payer = null;
        if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            payer = (DynamicObject) model.getValue(PAYEE_ORG);
        } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
            payer = (DynamicObject) model.getValue(PAYEE_SUPPLIER);
        } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
            payer = (DynamicObject) model.getValue(PAYEE_CUSTOMER);
        } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
            payer = (DynamicObject) model.getValue(PAYEE_USER);
        }
        // Because payer is only non-null for one of the four types, showBankInfo always receives
        // one of SUPPLIER, CUSTOMER, CASORG or PAYER.
        if (payer != null) {
            showBankInfo(payeeType, payer);
        }
    }

    /**
     * Builds the list parameters for the bank records of the chosen payee, lets extension plugins
     * replace them, and opens the list with a callback keyed PAYEEACCOUNT.
     */
    private void showBankInfo(String payeeType, DynamicObject payer) {
        IDataModel model = this.getModel();
        // 根据收款方类型打开对应的收款方银行档案列表
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payeeType);
        ListShowParameter lsp = null;
        switch (payerTypeEnum) {
            case SUPPLIER:
                // A supplier linked to an internal organisation takes its accounts from a source
                // chosen by a parameter; without a link, the supplier's own bank list is shown.
                DynamicObject supInternalOrg = BaseDataHelper.getInternalOrg(payer);
                //判断是否内部组织
                if (supInternalOrg == null) {
                    //非内部组织按原逻辑处理
                    lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue());
                } else {
                    // The lookup key is the bill's own payer field, not the payee; its primary key
                    // is cast to Long to read the bank account source parameter.
                    DynamicObject realPayer = (DynamicObject) model.getValue("payer");
                    //获取内部交易参数-账户来源
                    String bankAccountSource = (String) BaseDataHelper.getFrParam("bankaccountsource", (Long) realPayer.getPkValue());
                    // With bankaccount, the internal organisation's bank list is shown; with
                    // bankmessage, the supplier's own list. Both set the page-cache flags that
                    // closedCallBack reads to decide how to resolve the picked row. Any other
                    // value leaves lsp null, so no list opens.
                    if ("bankaccount".equals(bankAccountSource)) { //单据账户取 已维护银行账号
                        lsp = ListConstructorHelper.getInternalSupplierBankInfoShowParameter(supInternalOrg.getPkValue());
                        getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        getPageCache().put("bank_account_source", "bankaccount");
                    } else if ("bankmessage".equals(bankAccountSource)) { //单据账户取 内部交易供应商的银行账号
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue());
                        getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        getPageCache().put("bank_account_source", "bankmessage");
                    }
                }
                break;
            case CUSTOMER:
                // Same internal-organisation handling as the supplier case, applied to the
                // customer's linked organisation.
                DynamicObject cusInternalOrg = BaseDataHelper.getInternalOrg(payer);
                //判断是否内部组织
                if (cusInternalOrg == null) {
                    //非内部组织按原逻辑处理
                    lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue());
                } else {
                    DynamicObject realPayer = (DynamicObject) model.getValue("payer");
                    //获取内部交易参数-账户来源
                    String bankAccountSource = (String) BaseDataHelper.getFrParam("bankaccountsource", (Long) realPayer.getPkValue());
                    if ("bankaccount".equals(bankAccountSource)) { //单据账户取 已维护银行账号
                        lsp = ListConstructorHelper.getInternalCustomerBankInfoShowParameter(cusInternalOrg.getPkValue());
                        getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        getPageCache().put("bank_account_source", "bankaccount");
                    } else if ("bankmessage".equals(bankAccountSource)) { //单据账户取 内部交易客户的银行账号
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue());
                        getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        getPageCache().put("bank_account_source", "bankmessage");
                    }
                }
                break;
            // Organisation and user payees always use their own bank lists and set no page-cache
            // flags, so closedCallBack treats their rows as non-internal.
            case CASORG:
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payer.getPkValue());
                break;
            case PAYER:
                lsp = ListConstructorHelper.getPayerBankInfoShowParameter(payer.getPkValue());
                break;
            default:
                break;
        }
        if (lsp != null) {
            // The action id PAYEEACCOUNT is what closedCallBack matches to handle the selection
            // made in this list.
            CloseCallBack closeCallBack = new CloseCallBack(this, PAYEEACCOUNT);
            lsp.setCloseCallBack(closeCallBack);
            // Loads every IBankInfoF7Service extension registered under this key; the loop only
            // logs their class names.
            PluginProxy<IBankInfoF7Service> pluginProxy = PluginProxy.create(IBankInfoF7Service.class, "FI_FR_ADDF7_FILTER");
            List<IBankInfoF7Service> plugins = pluginProxy.getPlugins();
            for (IBankInfoF7Service plugin : plugins) {
                Class<? extends IBankInfoF7Service> aClass = plugin.getClass();
                String name = aClass.getName();
                log.info("pluginExtName：{}", name);
            }
            String extArgs = this.getPageCache().get("extF7Param");
            ListShowParameter finalLsp = lsp;
            // Each plugin gets the built parameters plus whatever string the page cache holds
            // under extF7Param, which may be null. If any plugin returns a result, the first one
            // replaces lsp; with no plugins, the original lsp is shown.
            List<ListShowParameter> listShowParameters = pluginProxy.callReplace(bankPlugin -> bankPlugin.setBankF7Filter(finalLsp, extArgs));
            if (listShowParameters.size() != 0) {
                lsp = listShowParameters.get(0);
            }
            this.getView().showForm(lsp);
        }
    }

    /**
     * Only the first entry of the change set is read, so the handling assumes a single-row change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newVal = changeSet[0].getNewValue();
        Object oldVal = changeSet[0].getOldValue();
        IFormView view = this.getView();
        IDataModel model = getModel();

        // 收款方
        List<String> payeeProperties = Arrays.asList(PAYEETYPE, PAYEE, PAYEE_ORG, PAYEE_SUPPLIER, PAYEE_CUSTOMER, PAYEE_USER);
        // All six payee-related keys run through this branch; only the four base-data keys also
        // load default bank information.
        if (payeeProperties.contains(propName)) {
            if (PAYEE.equals(propName)) {
                // A typed name runs first; it may switch the type to OTHER and clear the base-data
                // fields before the name-empty cleanup runs.
                payeeNameChangeAction((String)newVal);
                if (StringUtils.isEmpty((String)newVal)) {
                    payeeNameEmptyChangeAction();
                }
            }
            // The payee type is read again here, so setPayeeProperty sees any switch to OTHER made
            // just above.
            ReimbursePayerAcctUtils.setPayeeProperty(view, model, propName, (String) model.getValue(PAYEETYPE));
            // 收款方基础资料变化后带出默认银行账户信息
            if (PAYEE_ORG.equals(propName) || PAYEE_SUPPLIER.equals(propName)
                    || PAYEE_CUSTOMER.equals(propName) || PAYEE_USER.equals(propName)) {
                // For example, picking a supplier sets the type to SUPPLIER, clears the other
                // payee fields, copies the supplier's name into payee and fills its default bank
                // account.
                setAccountInfoByPayer(propName);
            }
        } else if (PAYEEACCOUNT.equals(propName)) {
            // A new account number invalidates the previously shown opening bank.
            payeeAccountChanged(model);
        }
    }

    private void payeeAccountChanged(IDataModel model) {
        // 收款账号变更后清空开户银行
        model.setValue("payeeaccbank", null);
    }


    /**
     * Handles the bank list opened by showBankInfo. The row key is resolved differently per payee
     * type and per internal-organisation flag, and the result is written through fillBankInfoV1.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (PAYEEACCOUNT.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                String payeeType = (String) model.getValue(PAYEETYPE);
                // The flag is only present when showBankInfo took an internal-organisation branch
                // for a supplier or customer.
                boolean internal_org = INTERNAL_ORG_Y.equals(this.getPageCache().get("internal_org"));
                // Organisation rows are identified by the row's primary key.
                if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
                    Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                    AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), (Long) entryKey);
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType());
                } else if ((internal_org && PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) || (internal_org && PayerTypeEnum.SUPPLIER.getType().equals(payeeType))) {
                    //对手信息为客户或供应商且使用内部组织银行账号
                    AccountInfo accountInfo;
                    // With bankaccount, the list holds the internal organisation's accounts, so
                    // the row's primary key is looked up as an organisation account. Otherwise,
                    // the entry key of the supplier or customer bank row is used with the real
                    // payee type.
                    if ("bankaccount".equals(this.getPageCache().get("bank_account_source"))) {
                        Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                        accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), (Long) entryKey);
                    } else {
                        Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                        accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long) entryKey);
                    }
                    // Both internal cases fill the fields as an organisation account, whichever
                    // list the row came from.
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType());
                } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
                    // User rows are also identified by the primary key, not the entry key.
                    Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                    AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long) entryKey);
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, payeeType);
                } else {
                    // A non-internal supplier or customer is identified by the entry key of its
                    // bank row.
                    Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long) entryKey);
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, payeeType);
                }
            }
            // The flags are removed after every return on this action, including a cancelled list
            // with null return data, so they cannot leak into the next selection.
            getPageCache().remove("internal_org");
            getPageCache().remove("bank_account_source");
        }
    }

    /**
     * Keeps the base-data payee only when the typed name matches its name. The comparison ignores
     * case, and only the base-data side is trimmed. Example: for a supplier named "Acme ", typing
     * "acme" keeps it, while typing "Acme Ltd" or clearing the field switches the type to OTHER
     * and empties all four base-data fields.
     */
    private void payeeNameChangeAction(String payeeName) {
        // 改变收款方类型
        IDataModel model = this.getModel();

        String payeeType = (String) model.getValue(PAYEETYPE);
        PayerTypeEnum payeeTypeEnum = PayerTypeEnum.getValue(payeeType);
        if (payeeTypeEnum != null) {
            DynamicObject payee = null;
            switch (payeeTypeEnum) {
                case SUPPLIER:
                    // Reads the field through getValueDIY with -1, the same argument this plugin
                    // passes to setValueDIY.
                    payee = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_SUPPLIER,-1);
                    break;
                case CUSTOMER:
                    payee = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_CUSTOMER,-1);
                    break;
                case CASORG:
                    payee = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_ORG,-1);
                    break;
                case PAYER:
                    payee = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_USER,-1);
                    break;
                case OTHER:
                    return;
                default:
                    break;
            }
            boolean isOther = false;
            // An empty base-data field for the current type also counts as a free-text payee.
            if (payee == null) {
                isOther = true;
            }
            if (payee != null) {
                String payeeStr = payee.getLocaleString("name").toString().trim();
                if (!payeeStr.equalsIgnoreCase(payeeName)) {
                    isOther = true;
                }
            }
            if (isOther) {
                IDataModel thisModel = this.getModel();
                // The type change is written before the init block, while the base-data clearing
                // below happens inside it.
                ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEETYPE, PayerTypeEnum.OTHER.getType(),-1);

                thisModel.beginInit();
                // Each field is cleared only if the model defines it, so forms lacking any of the
                // four fields are not touched for that field.
                IDataEntityProperty property = thisModel.getProperty(PAYEE_SUPPLIER);
                if (property != null)
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_SUPPLIER, null,-1);

                property = thisModel.getProperty(PAYEE_CUSTOMER);
                if (property != null)
                    ReimbursePayerAcctUtils.setValueDIY(thisModel,  PAYEE_CUSTOMER, null,-1);

                property = thisModel.getProperty(PAYEE_ORG);
                if (property != null)
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_ORG, null,-1);

                property = thisModel.getProperty(PAYEE_USER);
                if (property != null)
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_USER, null,-1);

                thisModel.endInit();
            }
        }
    }

    /**
     * With no payee name, the account, opening bank and stored payee id no longer refer to anyone,
     * so all three are cleared.
     */
    private void payeeNameEmptyChangeAction() {
        IDataModel thisModel = this.getModel();
        IFormView view = this.getView();
        thisModel.beginInit();

        // 收款方账号
        ReimbursePayerAcctUtils.setValueDIY(thisModel,  "payeeaccount", null,-1);

        // 收款方开户行
        ReimbursePayerAcctUtils.setValueDIY(thisModel, "payeebank", null,-1);

        // 收款方ID
        ReimbursePayerAcctUtils.setValueDIY(thisModel, "payeeid", null,-1);

        thisModel.endInit();
        // The values were written during init, so each field is refreshed explicitly to show the
        // cleared state.
        view.updateView("payeeaccount");
        view.updateView("payeebank");
        view.updateView("payeeid");
    }

    /**
     * Maps the changed base-data key to its payee type, then sets the type, clears the other payee
     * fields, copies the name and loads a default bank account.
     */
    private void setAccountInfoByPayer(String payerKindName) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        String payeeType = null;
        switch (payerKindName) {
            case PAYEE_SUPPLIER:
                payeeType = PayerTypeEnum.SUPPLIER.getType();
                break;
            case PAYEE_CUSTOMER:
                payeeType = PayerTypeEnum.CUSTOMER.getType();
                break;
            case PAYEE_ORG:
                payeeType = PayerTypeEnum.CASORG.getType();
                break;
            case PAYEE_USER:
                payeeType = PayerTypeEnum.PAYER.getType();
                break;
            default:
                break;
        }
        // Only reached for a key outside the four base-data fields; propertyChanged never passes
        // such a key.
        if (payeeType == null) {
            view.showErrorNotification(ResManager.loadKDString("请填写收款方类型。", "GLReimBillPayeeInfoPlugin_0", "fi-fr-formplugin", new Object[0]));
            return;
        }
        // The type and the clearing of sibling fields happen in init mode, which keeps these
        // writes as initialisation rather than edits.
        model.beginInit();
        model.setValue(PAYEETYPE, payeeType);
        view.updateView(PAYEETYPE);
        // 清除其他收款方类型字段
        clearOtherPayer(payeeType);
        model.endInit();

        // A cleared base-data field stops here with a notification, so the name and bank fields
        // keep their previous values.
        DynamicObject payee = (DynamicObject) model.getValue(payerKindName);
        if (payee == null) {
            view.showErrorNotification(ResManager.loadKDString("请选择收款方。", "GLReimBillPayeeInfoPlugin_1", "fi-fr-formplugin", new Object[0]));
            return;
        }
        //选择之后要把名称填入收款方的名称字段
        String payeeName = (((DynamicObject)model.getValue(payerKindName)).getLocaleString("name")).toString().trim();
        // A base-data record with a blank name produces a notification, and the payee name is then
        // set to null rather than an empty string.
        if (org.apache.commons.lang3.StringUtils.isEmpty(payeeName)) {
            view.showErrorNotification(ResManager.loadKDString("请联系管理员检查收款方信息是否正确。", "GLReimBillPayeeInfoPlugin_2", "fi-fr-formplugin", new Object[0]));
            payeeName = null;
        }
        ReimbursePayerAcctUtils.setValueDIY(this.getModel(), PAYEE, payeeName, -1);

        if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            // 带出出纳组织默认银行信息
            AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(PayerTypeEnum.CASORG.getType(), (Long) payee.getPkValue());
            ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, payeeType);
        } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType) || PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
            // For a supplier or customer linked to an internal organisation, the default account
            // source follows the payer's bankaccountsource parameter, as in showBankInfo.
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(payee);
            if (internalOrg == null) {
                //非内部组织按原逻辑处理
                AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long) payee.getPkValue());
                ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, payeeType);
            } else {
                //内部组织
                DynamicObject realPayer = (DynamicObject) model.getValue("payer");
                //获取内部交易参数-账户来源
                String bankAccountSource = (String) BaseDataHelper.getFrParam("bankaccountsource", (Long) realPayer.getPkValue());
                AccountInfo accountInfo;
                // Unlike showBankInfo, any value other than bankaccount, including null, falls
                // back to the payee's own default account.
                if ("bankaccount".equals(bankAccountSource)) {
                    accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(PayerTypeEnum.CASORG.getType(), (Long) internalOrg.getPkValue());
                } else {
                    accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long) payee.getPkValue());
                }
                // The internal case always fills the fields as an organisation account, even when
                // the account came from the supplier or customer.
                ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, PayerTypeEnum.CASORG.getType());
            }
        } else {
            // Reached only for PAYER, the one type left after the checks above.
            AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long) payee.getPkValue());
            ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, payeeType);
        }
    }

    /**
     * Collects every type from payeeTypeArray except the given one, ignoring case; for SUPPLIER,
     * this clears the organisation, customer and user fields and leaves the supplier field.
     */
    private void clearOtherPayer(String payeeType) {
        IDataModel model = this.getModel();
        List<String> payerTypeList = new ArrayList<>();
        for (String payerTypeTemp : payeeTypeArray) {
            if (!org.apache.commons.lang3.StringUtils.equalsIgnoreCase(payeeType, payerTypeTemp)) {
                payerTypeList.add(payerTypeTemp);
            }
        }

        IDataEntityProperty property;
        // These setValue calls run inside the caller's beginInit block, and each field is skipped
        // if the model lacks it.
        for (String payerTypeTemp : payerTypeList) {
            PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerTypeTemp);
            property = null;
            switch (payerTypeEnum) {
                case SUPPLIER:
                    property = model.getProperty(PAYEE_SUPPLIER);
                    if (property != null)
                        model.setValue(PAYEE_SUPPLIER, null);
                    break;
                case CUSTOMER:
                    property = model.getProperty(PAYEE_CUSTOMER);
                    if (property != null)
                        model.setValue(PAYEE_CUSTOMER, null);
                    break;
                case CASORG:
                    property = model.getProperty(PAYEE_ORG);
                    if (property != null)
                        model.setValue(PAYEE_ORG, null);
                    break;
                case PAYER:
                    property = model.getProperty(PAYEE_USER);
                    if (property != null)
                        model.setValue(PAYEE_USER, null);
                    break;
                // OTHER never appears here because payeeTypeArray does not contain it.
                case OTHER:
                    return;
                default:
                    break;
            }
        }
    }


    /**
     * Adds a filter only for the payee_user F7; other base-data F7s keep the default filters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Object source = e.getSource();
        if (!(source instanceof BasedataEdit)) return;
        BasedataEdit bd = (BasedataEdit) source;
        String key = bd.getKey();

        List<QFilter> qFilters = e.getCustomQFilters();

        // 收款方-人员
        if (PAYEE_USER.equals(key)) {
            QFilter filter = getPayeeInfoF7QFilter();
            qFilters.add(filter);
        }
    }

    /**
     * 收款方[人员]F7加过滤界面条件
     */
    private QFilter getPayeeInfoF7QFilter() {
        // 制单人、报销人或关联用户为当前用户
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // Restricts users to rows where the current user is the creator, the payer, or one of the
        // userid entries, joined with OR. The id from the request context is parsed as a long.
        QFilter filter = new QFilter("creator", "=", userId);
        filter = filter.or("payer", "=", userId);
        filter = filter.or("userid.fbasedataid","=", userId);
        return filter;
    }

    /**
     * 给收款方赋值
     */
    private void setPayee() {
        // payeeid is stored as a string; a null or empty value leaves all four base-data fields
        // untouched.
        IDataModel model = this.getModel();
        String payeeType = (String) model.getValue(PAYEETYPE);
        String payeeIdS = (String) model.getValue("payeeid");
        if (payeeIdS == null || payeeIdS.isEmpty())
            return;
        // A non-numeric payeeid makes Long.parseLong throw NumberFormatException.
        long payeeId = Long.parseLong(payeeIdS);
        // Only the field matching the stored type is filled; OTHER or an unknown type fills none.
        if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            model.setValue(PAYEE_ORG, payeeId);
        } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
            model.setValue(PAYEE_SUPPLIER, payeeId);
        } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
            model.setValue(PAYEE_CUSTOMER, payeeId);
        } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
            model.setValue(PAYEE_USER, payeeId);
        }
    }
}
