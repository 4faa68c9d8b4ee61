/*
 * Manages the payee details on each row of the "paymentplan" entry of a bill with several payees.
 * Each row holds a payee type, four base-data fields (org, supplier, customer, user) of which one
 * is used per type, a typed payee name, a stored payee id, an account and a bank. Clicking the
 * name opens the picker that matches the row's type, and picking a payee flows through
 * propertyChanged into setAccountInfoByPayer, which fixes the type, clears the other fields and
 * fills default bank data. Clicking the account opens a bank list built in showBankInfo, which
 * stores the type and row in the page cache for closedCallBack to read and remove. On load and
 * copy, setPayee rebuilds the base-data fields from the stored id.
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
 * <p>
 * 费用报销单卡片插件，各个相关收款方信息的介绍，
 * </p >
 *
 * @see AbstractBillPlugIn
 */
public class GLReimEntryPayeeInfoPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(GLReimEntryPayeeInfoPlugin.class);
    // ------------------------------------------付款信息分录界面 标识---------------------------------------------------
    private static final String PAYEETYPE = "mutilpayeetype";
    private static final String PAYEE = "mutilpayee";
    /**
     * Holds the payee id as a string; setPayee parses it with Long.parseLong to refill the
     * matching base-data field.
     */
    private static final String PAYEE_ID = "mutilpayeeid";
    private static final String PAYEE_ORG = "mutilpayee_org";
    private static final String PAYEE_SUPPLIER = "mutilpayee_supplier";
    private static final String PAYEE_CUSTOMER = "mutilpayee_customer";
    private static final String PAYEE_USER = "mutilpayee_user";
    /**
     * Clicking this field opens the bank list, and any change to it clears "mutilpayeeaccbank"
     * through payeeAccountChanged.
     */
    private static final String PAYEEACCOUNT = "mutilpayeeaccount";
    private static final String PAYEEBANK = "mutilpayeebank";
    /**
     * Written under the "internal_org" page-cache key when a supplier or customer has an internal
     * org; closedCallBack compares against it to pick its branch.
     */
    private static final String INTERNAL_ORG_Y = "Y";
    /**
     * Every row index used in this class is a row of this entry.
     */
    private static final String PAYPLAN_ENTRY = "paymentplan";
    /**
     * setPayee does nothing unless this checkbox is true.
     */
    private static final String ISMUTILPAYEE = "ismultipayee";
    /**
     * The four types that own a base-data field; OTHER is left out, so clearOtherPayer always ends
     * up with the three types other than the chosen one.
     */
    private final static String[] payeeTypeArray =
            {PayerTypeEnum.PAYER.getType(), PayerTypeEnum.CASORG.getType(), PayerTypeEnum.CUSTOMER.getType(),
                    PayerTypeEnum.SUPPLIER.getType()};

    /**
     * The name and account text fields get button listeners so their clicks reach click(); only
     * the user picker gets beforeF7Select, so only it is filtered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit payee = this.getControl(PAYEE);
        payee.addButtonClickListener(this);
        TextEdit payeeAccount = this.getControl(PAYEEACCOUNT);
        payeeAccount.addButtonClickListener(this);
        BasedataEdit payeeUser = this.getControl(PAYEE_USER);
        payeeUser.addBeforeF7SelectListener(this);
    }

    /**
     * setPayee runs between beginInit and endInit so its values are set as initial data rather
     * than user edits, and the changed flag is reset so opening the bill does not mark it
     * modified.
     */
    @Override
    public void afterLoadData(EventObject e) {
        this.getModel().beginInit();
        this.setPayee();
        this.getModel().endInit();
        this.getModel().setDataChanged(false);
    }

    /**
     * Same rebuild as afterLoadData, but the data-changed flag is left as the copy set it.
     */
    @Override
    public void afterCopyData(EventObject e) {
        this.getModel().beginInit();
        this.setPayee();
        this.getModel().endInit();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (PAYEE.equals(key)) {
            // The button click carries no row, so the entry's current row stands for the clicked
            // row.
            int clickRow = this.getModel().getEntryCurrentRowIndex(PAYPLAN_ENTRY);
            // 选择收款方信息
            this.selectPayee(clickRow);
        } else if (PAYEEACCOUNT.equals(key)) {
            // 获取点击的那行行号
            int clickRow = this.getModel().getEntryCurrentRowIndex(PAYPLAN_ENTRY);
            // 收款方
            this.selectAccountByPayee(clickRow);
        }
    }

    /**
     * <p>选择收款方信息</p >
     */
    private void selectPayee(int row) {
        // Opens the picker for the row's type by calling click() on that control; the chosen value
        // then arrives through propertyChanged. OTHER returns at once, and a null enum opens
        // nothing.
        String payeeType = (String) this.getModel().getValue(PAYEETYPE, row);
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
                // 展开下拉框
                basedataEdit.click();
            }
        }
    }

    /**
     * <p>selectAccount，获取payee 对象</p >
     *
     * @param row
     */
    private void selectAccountByPayee(int row) {
        // 收款方类型
        IDataModel model = this.getModel();
        // Only the four typed fields are read; for OTHER or an unknown type payer stays null.
        String payeeType = (String) this.getModel().getValue(PAYEETYPE, row);
        DynamicObject payer = null;
        // 收款信息
        if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            payer = (DynamicObject) model.getValue(PAYEE_ORG, row);
        } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
            payer = (DynamicObject) model.getValue(PAYEE_SUPPLIER, row);
        } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
            payer = (DynamicObject) model.getValue(PAYEE_CUSTOMER, row);
        } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
            payer = (DynamicObject) model.getValue(PAYEE_USER, row);
        }
        // No list opens when the row's base-data field is empty.
        if (payer != null) {
            this.showBankInfo(payeeType, payer, row);
        }
    }

    /**
     * <p>显示银行信息</p >
     *
     * @param payeeType
     * @param payer
     * @param row             点击的那一行
     */
    private void showBankInfo(String payeeType, DynamicObject payer, int row) {
        // Builds the bank list parameters for the payee, lets extensions replace them, and shows
        // the list.
        IDataModel model = this.getModel();
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payeeType);
        ListShowParameter lsp = null;
        // closedCallBack runs after the list closes and reads the type and row back from these
        // keys.
        this.getPageCache().put("payee_type", payeeType);
        // 将行号存到缓存中
        this.getPageCache().put("payee_row", String.valueOf(row));
        switch (payerTypeEnum) {
            case SUPPLIER:
                // 供应商无内部组织不属于内部收款方；
                DynamicObject supInternalOrg = BaseDataHelper.getInternalOrg(payer);
                // A supplier without an internal org lists its own bank info; "internal_org" stays
                // unset, so closedCallBack takes its final branch and reads entry keys.
                if (supInternalOrg == null) {
                    lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue());
                } else {
                    // For an internal supplier the bill's "payer" id selects the
                    // "bankaccountsource" parameter: "bankaccount" lists the internal org's
                    // accounts, "bankmessage" the supplier's bank info, and any other value leaves
                    // lsp null so no list opens.
                    DynamicObject realPayer = (DynamicObject) model.getValue("payer");
                    String bankAccountSource =
                            (String) BaseDataHelper.getFrParam("bankaccountsource", (Long) realPayer.getPkValue());
                    // 银行账号
                    if ("bankaccount".equals(bankAccountSource)) {
                        lsp = ListConstructorHelper.getInternalSupplierBankInfoShowParameter(supInternalOrg.getPkValue());
                        this.getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        this.getPageCache().put("bank_account_source", "bankaccount");
                    } else if ("bankmessage".equals(bankAccountSource)) {
                        // 银行信息
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue());
                        this.getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        this.getPageCache().put("bank_account_source", "bankmessage");
                    }
                }
                break;
            case CUSTOMER:
                // 客户无内部组织不属于内部收款方；
                DynamicObject cusInternalOrg = BaseDataHelper.getInternalOrg(payer);
                // Same rules as the supplier case, applied to customers.
                if (cusInternalOrg == null) {
                    lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue());
                } else {
                    DynamicObject realPayer = (DynamicObject) model.getValue("payer");
                    String bankAccountSource =
                            (String) BaseDataHelper.getFrParam("bankaccountsource", (Long) realPayer.getPkValue());
                    // 银行账号
                    if ("bankaccount".equals(bankAccountSource)) {
                        lsp =
                                ListConstructorHelper.getInternalCustomerBankInfoShowParameter(cusInternalOrg.getPkValue());
                        this.getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        this.getPageCache().put("bank_account_source", "bankaccount");
                    } else if ("bankmessage".equals(bankAccountSource)) {
                        // 银行信息
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue());
                        this.getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        this.getPageCache().put("bank_account_source", "bankmessage");
                    }
                }
                break;
            case CASORG:
                // Organisations and users list their own bank data by primary key, with no cache
                // flags set.
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payer.getPkValue());
                break;
            case PAYER:
                lsp = ListConstructorHelper.getPayerBankInfoShowParameter(payer.getPkValue());
                break;
            default:
                break;
        }

        if (lsp != null) {
            // The action id must match the one tested in closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, "mutil_payeeaccount");
            lsp.setCloseCallBack(closeCallBack);
            //插件扩展
            PluginProxy<IBankInfoF7Service> pluginProxy =
                    PluginProxy.create(IBankInfoF7Service.class, "FI_FR_ADDF7_FILTER");
            // Extension plugin class names are logged only for tracing.
            List<IBankInfoF7Service> plugins = pluginProxy.getPlugins();
            for (IBankInfoF7Service plugin : plugins) {
                Class<? extends IBankInfoF7Service> aClass = plugin.getClass();
                String name = aClass.getName();
                log.info("pluginExtName：{}", name);
            }
            //添加参数
            String extArgs = this.getPageCache().get("extF7Param");
            // A final copy is needed because the lambda cannot capture lsp, which is reassigned.
            ListShowParameter finalLsp = lsp;
            // Extensions may replace the parameters using the cached "extF7Param"; only the first
            // returned value is used, and with none the original is shown.
            List<ListShowParameter> listShowParameters =
                    pluginProxy.callReplace(service -> service.setBankF7Filter(finalLsp, extArgs));
            if (listShowParameters.size() != 0) {
                lsp = listShowParameters.get(0);
            }
            this.getView().showForm(lsp);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is used, so its row stands for the whole event.
        super.propertyChanged(e);
        // 当前属性的标识
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // 获取修改后新值
        Object newVal = changeSet[0].getNewValue();
        // 获取点击的那行行号
        int clickRow = changeSet[0].getRowIndex();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        List<String> payeeProperties = Arrays.asList(PAYEETYPE, PAYEE, PAYEE_ORG, PAYEE_SUPPLIER, PAYEE_CUSTOMER,
                PAYEE_USER);
        if (payeeProperties.contains(propName)) {
            // A typed name is checked first so that setPayeeProperty sees the type after it may
            // have become OTHER; an empty name also clears the account, bank and id.
            if (PAYEE.equals(propName)) {
                this.payeeNameChangeAction((String) newVal, clickRow);
                if (StringUtils.isEmpty((String) newVal)) {
                    this.payeeNameEmptyChangeAction(clickRow);
                }
            }
            ReimbursePayerAcctUtils.setPayeeProperty(view, model, propName, (String) model.getValue(PAYEETYPE, clickRow),
                    clickRow);
            // A picked base-data payee sets the type and fills default bank data.
            if (PAYEE_ORG.equals(propName) || PAYEE_SUPPLIER.equals(propName) || PAYEE_CUSTOMER.equals(propName)
                    || PAYEE_USER.equals(propName)) {
                this.setAccountInfoByPayer(propName, clickRow);
            }
        } else if (PAYEEACCOUNT.equals(propName)) {
            this.payeeAccountChanged(model, clickRow);
        }
    }

    /**
     * <p>收款方名称输入变更</p >
     */
    private void payeeNameChangeAction(String payeeName, int row) {
        // Reads the row's chosen payee and compares its trimmed localized name with the typed
        // name, ignoring case. With no chosen payee, or a different name, the row's type becomes
        // OTHER and all four base-data fields are cleared. Example: supplier "Acme Ltd" chosen,
        // typed "acme ltd" leaves the row unchanged; typed "Acme" makes it OTHER.
        IDataModel model = this.getModel();
        String payeeType = (String) model.getValue(PAYEETYPE, row);
        PayerTypeEnum payeeTypeEnum = PayerTypeEnum.getValue(payeeType);
        if (payeeTypeEnum != null) {
            DynamicObject payee = null;
            switch (payeeTypeEnum) {
                case SUPPLIER:
                    payee = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_SUPPLIER, row);
                    break;
                case CUSTOMER:
                    payee = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_CUSTOMER, row);
                    break;
                case CASORG:
                    payee = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_ORG, row);
                    break;
                case PAYER:
                    payee = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_USER, row);
                    break;
                case OTHER:
                    return;
                default:
                    break;
            }
            boolean isOther = false;
            // 未选择收款方，填写的值默认为第三方
            if (payee == null) {
                isOther = true;
            }
            if (payee != null) {
                String payeeStr = payee.getLocaleString("name").toString();
                payeeStr = payeeStr.trim();
                if (!payeeStr.equalsIgnoreCase(payeeName)) {
                    isOther = true;
                }
            }
            IDataModel thisModel = this.getModel();
            IFormView view = this.getView();
            if (isOther) {
                // 如果清空了收款方，则表示实付收款方为 第三方，而不是清空
                ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEETYPE, PayerTypeEnum.OTHER.getType(), row);
                thisModel.beginInit();
                // A field missing from the model returns a null property and is skipped.
                IDataEntityProperty property = thisModel.getProperty(PAYEE_SUPPLIER);
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_SUPPLIER, null, row);
                }
                property = thisModel.getProperty(PAYEE_CUSTOMER);
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_CUSTOMER, null, row);
                }
                property = thisModel.getProperty(PAYEE_ORG);
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_ORG, null, row);
                }
                property = thisModel.getProperty(PAYEE_USER);
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_USER, null, row);
                }
                thisModel.endInit();
            }
        }
    }

    /**
     * <p>清空实付收款方</p >
     */
    private void payeeNameEmptyChangeAction(int row) {
        // Clears account, bank and id inside an init block, then refreshes each of the three cells
        // explicitly.
        IDataModel thisModel = this.getModel();
        IFormView view = this.getView();
        thisModel.beginInit();
        ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEEACCOUNT, null, row);
        ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEEBANK, null, row);
        ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_ID, null, row);
        thisModel.endInit();
        view.updateView(PAYEEACCOUNT, row);
        view.updateView(PAYEEBANK, row);
        view.updateView(PAYEE_ID, row);
    }

    /**
     * <p>设置收款方账户信息</p >
     *
     * @param payerKindName 收款方字段标识
     */
    private void setAccountInfoByPayer(String payerKindName, int row) {
        // Maps the changed field key to its type, writes the type, clears the other payee fields
        // and fills the name and default bank data from the chosen payee.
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
        // Only reached for a key outside the four payee fields.
        if (payeeType == null) {
            view.showErrorNotification(ResManager.loadKDString("请填写收款方类型。", "GLReimBillPayeeInfoPlugin_0", "fi-fr-formplugin",
                    new Object[0]));
            return;
        }

        // The type write and the clears of the other fields happen inside an init block so they
        // are applied as initial data rather than as fresh user edits.
        model.beginInit();
        model.setValue(PAYEETYPE, payeeType, row);
        view.updateView(PAYEETYPE, row);
        // 清空其他收款类型
        this.clearOtherPayer(payeeType, row);
        model.endInit();

        // 获取实际收款方
        DynamicObject payee = (DynamicObject) model.getValue(payerKindName, row);
        // A cleared picker leaves name and bank as they were and only shows the message.
        if (payee == null) {
            view.showErrorNotification(ResManager.loadKDString("请选择收款方。", "GLReimBillPayeeInfoPlugin_1",
                    "fi-fr-formplugin", new Object[0]));
            return;
        }
        // 获取实际收款方名称并显示
        String payeeName = ((DynamicObject) model.getValue(payerKindName, row)).getLocaleString("name").toString();
        payeeName = payeeName.trim();
        // An empty trimmed name shows an error, and the name field is then set to null rather than
        // to a blank.
        if (org.apache.commons.lang3.StringUtils.isEmpty(payeeName)) {
            view.showErrorNotification(ResManager.loadKDString("请联系管理员检查收款方信息是否正确。",
                    "GLReimBillPayeeInfoPlugin_2", "fi-fr-formplugin", new Object[0]));
            payeeName = null;
        }
        ReimbursePayerAcctUtils.setValueDIY(this.getModel(), PAYEE, payeeName, row);
        // 判断银行账号是否为报销组织的银行账号
        if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            // An organisation gets its default account, keyed by its own id.
            AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(PayerTypeEnum.CASORG.getType(),
                    (Long) payee.getPkValue());
            ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, payeeType, row);
        }
        //客户与供应商
        else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)
                || PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
            //是否内部单位
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(payee);
            // A non-internal partner gets its own default account with its own type.
            if (internalOrg == null) {
                AccountInfo accountInfo =
                        ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long) payee.getPkValue());
                ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, payeeType, row);
            } else {
                // For an internal partner, "bankaccount" takes the internal org's default account;
                // any other setting, null included, takes the partner's own. Either way
                // fillBankInfoV1 receives the organisation type.
                DynamicObject realPayer = (DynamicObject) model.getValue("payer");
                String bankAccountSource =
                        (String) BaseDataHelper.getFrParam("bankaccountsource", (Long) realPayer.getPkValue());
                AccountInfo accountInfo;
                if ("bankaccount".equals(bankAccountSource)) {
                    accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(PayerTypeEnum.CASORG.getType(),
                            (Long) internalOrg.getPkValue());
                } else {
                    accountInfo =
                            ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long) payee.getPkValue());
                }
                //银行账号来源设置银行账号，将收款类型更改为内部收款方，并填充银行信息
                ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo,
                        PayerTypeEnum.CASORG.getType(), row);
            }
        } else {
            AccountInfo accountInfo =
                    ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long) payee.getPkValue());
            ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, payeeType, row);
        }
    }

    /**
     * <p>收款方账号变更</p >
     * <p>逻辑：将银行字段清空</p >
     *
     * @param model
     * @param row
     */
    private void payeeAccountChanged(IDataModel model, int row) {
        // A new account invalidates the previously chosen account bank, so it is cleared.
        model.setValue("mutilpayeeaccbank", null, row);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles only the bank list's close. The first selected row is read: organisations, users
        // and internal "bankaccount" picks use the primary key, while non-internal partners and
        // internal "bankmessage" picks use the entry primary key.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("mutil_payeeaccount".equals(actionId)) {
            Object returnData = e.getReturnData();
            // A list closed without a selection returns null, and only the cache cleanup runs.
            if (returnData != null) {
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                String payeeType = this.getPageCache().get("payee_type");
                // The row comes from the cache written in showBankInfo.
                int row = Integer.parseInt(this.getPageCache().get("payee_row"));
                boolean internal_org = INTERNAL_ORG_Y.equals(this.getPageCache().get("internal_org"));
                //收款方为报销组织
                if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
                    Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                    AccountInfo accountInfo =
                            ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), (Long) entryKey);
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo,
                            PayerTypeEnum.CASORG.getType(), row);
                }
                //内部单位与供应商客户的重新处理收款类型与收款方
                else if ((internal_org && PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) || (
                        internal_org && PayerTypeEnum.SUPPLIER.getType().equals(payeeType))) {
                    AccountInfo accountInfo;
                    //银行账号
                    if ("bankaccount".equals(this.getPageCache().get("bank_account_source"))) {
                        Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                        accountInfo =
                                ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), (Long) entryKey);
                    }
                    //银行信息
                    else {
                        Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                        accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long) entryKey);
                    }
                    //银行账号来源设置银行账号，将收款类型更改为内部收款方，并填充银行信息
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo,
                            PayerTypeEnum.CASORG.getType(), row);
                }
                //个人
                else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
                    Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                    AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long) entryKey);
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, payeeType,
                            row);
                }
                //剩余全部
                else {
                    Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long) entryKey);
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, payeeType,
                            row);
                }
            }
            // Cleared after every close so a later list for a non-internal partner does not see
            // stale internal flags.
            this.getPageCache().remove("internal_org");
            this.getPageCache().remove("bank_account_source");
            this.getPageCache().remove("payee_type");
            this.getPageCache().remove("payee_row");
        }
    }

    /**
     * <p>清空其他收款方信息</p >
     */
    private void clearOtherPayer(String payeeType, int row) {
        // Nulls the base-data fields of every type in payeeTypeArray except payeeType; for example
        // SUPPLIER clears the user, org and customer fields and keeps the supplier.
        IDataModel model = this.getModel();
        List<String> payerTypeList = new ArrayList<>();
        for (String payerTypeTemp : payeeTypeArray) {
            if (!org.apache.commons.lang3.StringUtils.equalsIgnoreCase(payeeType, payerTypeTemp)) {
                payerTypeList.add(payerTypeTemp);
            }
        }
        for (String payerTypeTemp : payerTypeList) {
            PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerTypeTemp);
            IDataEntityProperty property = null;
            switch (payerTypeEnum) {
                case SUPPLIER:
                    property = model.getProperty(PAYEE_SUPPLIER);
                    // Fields absent from the model are skipped.
                    if (property != null) {
                        model.setValue(PAYEE_SUPPLIER, null, row);
                    }
                    break;
                case CUSTOMER:
                    property = model.getProperty(PAYEE_CUSTOMER);
                    if (property != null) {
                        model.setValue(PAYEE_CUSTOMER, null, row);
                    }
                    break;
                case CASORG:
                    property = model.getProperty(PAYEE_ORG);
                    if (property != null) {
                        model.setValue(PAYEE_ORG, null, row);
                    }
                    break;
                case PAYER:
                    property = model.getProperty(PAYEE_USER);
                    if (property != null) {
                        model.setValue(PAYEE_USER, null, row);
                    }
                    break;
                case OTHER:
                    return;
                default:
                    break;
            }
        }
    }

    @Override
    // 过滤收款方信息
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Adds the current-user filter only when the user picker opens; other pickers keep their
        // filters.
        Object source = e.getSource();
        if (!(source instanceof BasedataEdit)) {
            return;
        }
        BasedataEdit bd = (BasedataEdit) source;
        String key = bd.getKey();
        List<QFilter> qFilters = e.getCustomQFilters();
        if (PAYEE_USER.equals(key)) {
            // 创建人、付款人或关联用户为登录人就能过滤
            QFilter filter = this.getPayeeInfoF7QFilter();
            qFilters.add(filter);
        }
    }

    /**
     * <p>收款人F7过滤：创建人、付款人或关联用户为当前登录人</p >
     */
    private QFilter getPayeeInfoF7QFilter() {
        // Builds a filter that keeps records whose creator, payer or "userid.fbasedataid" equals
        // the logged-in user id, which is parsed from its string form.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter filter = new QFilter("creator", "=", userId);
        filter = filter.or("payer", "=", userId);
        filter = filter.or("userid.fbasedataid", "=", userId);
        return filter;
    }

    private void setPayee() {
        IDataModel model = this.getModel();
        // Restores the base-data fields from the stored id only on bills whose multi-payee flag is
        // set.
        Boolean isMutil = (Boolean) model.getValue(ISMUTILPAYEE);
        if (!isMutil) {
            return;
        }
        // This holds the row count, so the loop visits every row.
        int entryCurrentRow = model.getEntryRowCount(PAYPLAN_ENTRY);
        for (int i = 0; i < entryCurrentRow; i++) {
            String payeeType = (String) model.getValue(PAYEETYPE, i);
            String payeeIdS = (String) model.getValue(PAYEE_ID, i);
            // Rows without a stored id keep whatever the fields already hold.
            if (payeeIdS == null || payeeIdS.isEmpty()) {
                continue;
            }
            // An id string such as "42" becomes 42L and goes into the field that matches the row's
            // type; OTHER and unknown types set nothing.
            long payeeId = Long.parseLong(payeeIdS);
            if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
                model.setValue(PAYEE_ORG, payeeId, i);
            } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
                model.setValue(PAYEE_SUPPLIER, payeeId, i);
            } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
                model.setValue(PAYEE_CUSTOMER, payeeId, i);
            } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
                model.setValue(PAYEE_USER, payeeId, i);
            }
        }
    }
}
