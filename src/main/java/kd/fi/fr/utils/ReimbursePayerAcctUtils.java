/*
 * Resolves bank account data for payees and payers and writes it to a form model. getBankInfo
 * turns a key picked from an account list into an AccountInfo, and getPayerDefaultInfo chooses a
 * default account. Both build the result through three private converters, and the V1 and other
 * getters only delegate to them. Writes go through getValueDIY/setValueDIY, where a negative row
 * targets the header and any other row targets that entry row. fillBankInfoV1 and setPayeeProperty
 * add the mutil prefix to keys through key(), while fillBankInfo and clearOldPayer use their keys
 * unchanged.
 */
package kd.fi.fr.utils;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fr.enums.PayerTypeEnum;

/**
 * 收付款方账户工具：读取收付款方的银行账户，并填入单据头或分录行
 *
 * 分录行的字段标识为单据头字段标识加前缀 mutil（如 payeeaccount 对应 mutilpayeeaccount），行号小于0表示单据头
 */
public class ReimbursePayerAcctUtils {

	/** 分录行字段标识的前缀 */
	private static final String ENTRY_PREFIX = "mutil";
	/** 收款方基础资料字段 */
	private static final List<String> PAYEE_FIELDS = Arrays.asList("payee_org", "payee_supplier", "payee_customer", "payee_user");
	/** 银行账户档案 */
	private static final String ACCOUNT_BANKS = "bd_accountbanks";
	/** 客户、供应商的银行分录 */
	private static final String ENTRY_BANK = "entry_bank";
	/** 收款单付款信息行的付款方与账户字段 */
	private static final List<String> PAYER_FIELDS = Arrays.asList("supplier", "customer", "casorg", "payer", "payeraccount", "payerbank",
			"payeraccountid");

	/**
	 * 按账户列表返回的主键取账户信息：内部组织取银行账户档案，个人取收款人，客户、供应商取银行分录行
	 */
	public static AccountInfo getBankInfo(String payeeType, Long pk) {
		// An unknown type string or a null key returns null before any load.
		PayerTypeEnum type = PayerTypeEnum.getValue(payeeType);
		if (type == null || pk == null) {
			return null;
		}
		switch (type) {
			case CASORG:
				// For organizations the key is the bank account archive id itself.
				return toAccountInfo(BusinessDataServiceHelper.loadSingle(pk, ACCOUNT_BANKS));
			case PAYER:
				// For individuals the key is the payee record, whose own account fields become the
				// result.
				return toPayeeAccountInfo(BusinessDataServiceHelper.loadSingle(pk, payeeType));
			case SUPPLIER:
			case CUSTOMER:
				// Loads the supplier or customer that owns the bank entry row with this id,
				// selecting only the bank entry.
				DynamicObject partner = BusinessDataServiceHelper.loadSingle(payeeType, ENTRY_BANK,
						new QFilter[] {new QFilter(ENTRY_BANK + ".id", "=", pk)});
				if (partner != null) {
					for (DynamicObject bank : partner.getDynamicObjectCollection(ENTRY_BANK)) {
						// The partner can own several bank rows, so the picked one is found by
						// comparing primary keys. If none matches, the loop falls through to null.
						if (pk.equals(bank.getPkValue())) {
							return toBankEntryInfo(bank);
						}
					}
				}
				return null;
			default:
				return null;
		}
	}

	/**
	 * 收款方的默认账户：内部组织取默认银行账户（没有默认时取第一个），客户、供应商取默认银行分录行（没有默认时取第一行），个人取收款人本身的账户
	 */
	public static AccountInfo getPayerDefaultInfo(String payeeType, Long payeeId) {
		PayerTypeEnum type = PayerTypeEnum.getValue(payeeType);
		if (type == null || payeeId == null) {
			return null;
		}
		switch (type) {
			case CASORG:
				// Loads every bank account of the organization. Example: with rows [A,
				// B(isdefault)], B is chosen; with no default, A is chosen; with none, the result
				// is null.
				DynamicObject[] accounts = BusinessDataServiceHelper.load(ACCOUNT_BANKS, "id, number, bank, isdefault",
						new QFilter[] {new QFilter("company", "=", payeeId)});
				DynamicObject account = accounts.length == 0 ? null : accounts[0];
				for (DynamicObject row : accounts) {
					if (row.getBoolean("isdefault")) {
						account = row;
						break;
					}
				}
				return toAccountInfo(account);
			case PAYER:
				// Individuals have a single account, so their default is the payee record itself.
				return toPayeeAccountInfo(BusinessDataServiceHelper.loadSingle(payeeId, payeeType));
			case SUPPLIER:
			case CUSTOMER:
				DynamicObject partner = BusinessDataServiceHelper.loadSingle(payeeId, payeeType);
				// A partner that is missing or has no bank rows returns null, which the fill
				// methods turn into cleared fields.
				if (partner == null || partner.getDynamicObjectCollection(ENTRY_BANK).isEmpty()) {
					return null;
				}
				// The first bank row is the fallback; the loop replaces it with the first row
				// flagged isdefault_bank.
				DynamicObject bank = partner.getDynamicObjectCollection(ENTRY_BANK).get(0);
				for (DynamicObject row : partner.getDynamicObjectCollection(ENTRY_BANK)) {
					if (row.getBoolean("isdefault_bank")) {
						bank = row;
						break;
					}
				}
				return toBankEntryInfo(bank);
			default:
				return null;
		}
	}

	/**
	 * 把账户信息填入单据头的收款账号、收款银行；没有账户时清空
	 */
	public static void fillBankInfoV1(IDataModel model, IFormView view, AccountInfo accountInfo, String payeeType) {
		// Row -1 routes every key and write to the header fields.
		fillBankInfoV1(model, view, accountInfo, payeeType, -1);
	}

	/**
	 * 把账户信息填入付款计划行的收款账号、收款银行；行号小于0时填入单据头
	 */
	public static void fillBankInfoV1(IDataModel model, IFormView view, AccountInfo accountInfo, String payeeType, int row) {
		// 先写账号再写银行：账号变化会清空开户行
		setValueDIY(model, key("payeeaccount", row), accountInfo == null ? null : accountInfo.getAccount(), row);
		// The bank is written after the account, in the same null-or-value form, so a null
		// accountInfo clears both.
		setValueDIY(model, key("payeebank", row), accountInfo == null ? null : accountInfo.getBeBank(), row);
	}

	/**
	 * 收款方信息变化后：记下所选收款方的id（其他类型时清空），有收款方时才可选收款账号
	 */
	public static void setPayeeProperty(IFormView view, IDataModel model, String changedProp, String payeeType) {
		setPayeeProperty(view, model, changedProp, payeeType, -1);
	}

	/**
	 * 付款计划行收款方信息变化后：记下所选收款方的id（其他类型时清空），有收款方时才可选收款账号
	 */
	public static void setPayeeProperty(IFormView view, IDataModel model, String changedProp, String payeeType, int row) {
		// Entry keys carry the mutil prefix, so for rows it is stripped before the lookup:
		// mutilpayee_supplier becomes payee_supplier. Callers must therefore pass the prefixed key
		// when row >= 0.
		String prop = row < 0 ? changedProp : changedProp.substring(ENTRY_PREFIX.length());
		if (PAYEE_FIELDS.contains(prop)) {
			// The changed field is one of the four payee basic-data fields, so its value is a
			// DynamicObject whose key is stored as text in payeeid.
			DynamicObject payee = (DynamicObject) getValueDIY(model, changedProp, row);
			setValueDIY(model, key("payeeid", row), payee == null ? null : String.valueOf(payee.getPkValue()), row);
		} else if (PayerTypeEnum.OTHER.getType().equals(payeeType)) {
			setValueDIY(model, key("payeeid", row), null, row);
		}
		Object payeeName = getValueDIY(model, key("payee", row), row);
		// A name made only of spaces counts as no payee and disables the account field.
		boolean hasPayee = payeeName != null && !payeeName.toString().trim().isEmpty();
		if (row < 0) {
			// Header and entry fields need different setEnable overloads; the entry one takes the
			// row index.
			view.setEnable(hasPayee, key("payeeaccount", row));
		} else {
			view.setEnable(hasPayee, row, key("payeeaccount", row));
		}
	}

	/**
	 * 取值：行号小于0取单据头字段，否则取该行
	 */
	public static Object getValueDIY(IDataModel model, String key, int row) {
		// Header and entry values use different getValue overloads; the row decides which is
		// called.
		return row < 0 ? model.getValue(key) : model.getValue(key, row);
	}

	/**
	 * 赋值：行号小于0给单据头字段赋值，否则给该行赋值
	 */
	public static void setValueDIY(IDataModel model, String key, Object value, int row) {
		// Any negative row, not only -1, is treated as the header.
		if (row < 0) {
			model.setValue(key, value);
		} else {
			model.setValue(key, value, row);
		}
	}

	/**
	 * 付款方的默认账户（收款单付款信息）
	 */
	public static AccountInfo getPayerDefaultInfoV1(String payerType, Long payerId) {
		// Payers use the same default-account rules as payees.
		return getPayerDefaultInfo(payerType, payerId);
	}

	/**
	 * 收款方的默认账户（收款单收款人为内部组织）
	 */
	public static AccountInfo getPayeeDefaultInfo(String payeeType, Long payeeId) {
		return getPayerDefaultInfo(payeeType, payeeId);
	}

	/**
	 * 按付款方账户列表返回的主键取账户信息
	 */
	public static AccountInfo getBankInfoV1(String payerType, Long pk) {
		return getBankInfo(payerType, pk);
	}

	/**
	 * 按收款方账户列表返回的账户id取账户信息
	 */
	public static AccountInfo getPayeeBankInfo(String payeeType, Long accountId) {
		return getBankInfo(payeeType, accountId);
	}

	/**
	 * 把账户信息填入收款单付款信息行的付款账号、付款银行、账户id；没有账户时清空
	 */
	public static void fillBankInfo(IDataModel model, IFormView view, AccountInfo accountInfo, String payerType, int row) {
		// 先写账号再写账户id：账号变化会清空账户id
		setValueDIY(model, "payeraccount", accountInfo == null ? null : accountInfo.getAccount(), row);
		// The bank goes between the account and the account id, so it is set before the id.
		setValueDIY(model, "payerbank", accountInfo == null ? null : accountInfo.getBeBank(), row);
		setValueDIY(model, "payeraccountid", accountInfo == null ? null : accountInfo.getId(), row);
		// The view is refreshed for payeraccount only, on the same row.
		updateViewDIY(view, "payeraccount", row);
	}

	/**
	 * 把收款账户填入收款单的收款账号、收款银行、账户id；没有账户信息时（手工录入账号）按账号取收款人的账户，取不到时清空银行与账户id
	 */
	public static void fillReceipterFinBankInfo(IDataModel model, IFormView view, AccountInfo accountInfo) {
		AccountInfo info = accountInfo;
		if (info == null) {
			// With no picked account, the number typed into receipteraccount is matched against
			// the receipter organization's bank accounts.
			Object account = model.getValue("receipteraccount");
			DynamicObject receipter = (DynamicObject) model.getValue("receipter");
			// The lookup needs both a non-empty account number and a receipter; otherwise info
			// stays null and bank and id are cleared.
			if (account != null && !account.toString().isEmpty() && receipter != null) {
				info = toAccountInfo(BusinessDataServiceHelper.loadSingle(ACCOUNT_BANKS, "id, number, bank",
						new QFilter[] {new QFilter("company", "=", receipter.getPkValue()), new QFilter("number", "=", account)}));
			}
		} else {
			// A picked account overwrites the typed number. In the lookup branch the typed number
			// is kept as it is.
			model.setValue("receipteraccount", info.getAccount());
		}
		model.setValue("receipterbank", info == null ? null : info.getBeBank());
		// The same bank id is written to both the bank field and the financial-institution field.
		model.setValue("receipterfinbank", info == null ? null : info.getBeBank());
		model.setValue("receipteraccountid", info == null ? null : info.getId());
		view.updateView("receipteraccount");
	}

	/**
	 * 收款单付款方类型变化：不触发值变化地清空该行原来的付款方与账户信息（付款方名称保留）
	 */
	public static void clearOldPayer(IFormView view, int rowIndex, String newPayerType) {
		IDataModel model = view.getModel();
		// beginInit/endInit suppress change events, so clearing these fields does not set off the
		// usual account lookups.
		model.beginInit();
		for (String key : PAYER_FIELDS) {
			// Fields missing from this form's model are skipped, so one key list serves forms that
			// lack some of them.
			if (model.getProperty(key) != null) {
				setValueDIY(model, key, null, rowIndex);
			}
		}
		model.endInit();
		// The whole settleentry row is refreshed, because several of its fields changed without
		// events.
		updateViewDIY(view, "settleentry", rowIndex);
	}

	/**
	 * 刷新界面：行号小于0刷新单据头字段，否则刷新该行
	 */
	public static void updateViewDIY(IFormView view, String key, int row) {
		if (row < 0) {
			view.updateView(key);
		} else {
			view.updateView(key, row);
		}
	}

	private static String key(String headKey, int row) {
		// Example: payeeaccount stays payeeaccount for row -1 and becomes mutilpayeeaccount for
		// row 0.
		return row < 0 ? headKey : ENTRY_PREFIX + headKey;
	}

	private static AccountInfo toAccountInfo(DynamicObject account) {
		// For an archive account: id, account number, and bank id.
		return account == null ? null : new AccountInfo((Long) account.getPkValue(), account.getString("number"), nullIfZero(account.getLong("bank_id")));
	}

	private static AccountInfo toPayeeAccountInfo(DynamicObject payee) {
		// For a payee record the account fields are payeraccount and payerbank.
		return payee == null ? null : new AccountInfo((Long) payee.getPkValue(), payee.getString("payeraccount"), nullIfZero(payee.getLong("payerbank_id")));
	}

	private static AccountInfo toBankEntryInfo(DynamicObject bank) {
		// Unlike the other converters, this one is not null-guarded; callers pass a row they have
		// already found.
		return new AccountInfo((Long) bank.getPkValue(), bank.getString("bankaccount"), nullIfZero(bank.getLong("bank_id")));
	}

	private static Long nullIfZero(long id) {
		// A reference id of 0 means the bank field is empty, so it is passed on as null.
		return id == 0L ? null : id;
	}
}
