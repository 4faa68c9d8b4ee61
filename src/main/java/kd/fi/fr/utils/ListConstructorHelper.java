/*
 * Builds modal, single-select lookup list parameters for choosing a bank account. Suppliers and
 * customers filter their own record by id, and organizations filter the bank account archive by
 * company. Individual payees filter the payee entity, widened to every record of the same user.
 * Each public method ends in createShowParameter; the internal and V1 variants only pass their id
 * on to getCasOrgBankInfoShowParameter.
 */
package kd.fi.fr.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fr.enums.PayerTypeEnum;

/**
 * 收付款方银行账户选择列表的构造
 */
public class ListConstructorHelper {

	/** 银行账户档案 */
	private static final String ACCOUNT_BANKS = "bd_accountbanks";

	/**
	 * 供应商的银行信息列表：按银行分录行选择，返回分录行id
	 */
	public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierId) {
		// The list target is the supplier entity named by the enum, filtered to one supplier by
		// its primary key.
		return createShowParameter(PayerTypeEnum.SUPPLIER.getType(), new QFilter("id", "=", supplierId));
	}

	/**
	 * 客户的银行信息列表：按银行分录行选择，返回分录行id
	 */
	public static ListShowParameter getCustomerBankInfoShowParameter(Object customerId) {
		return createShowParameter(PayerTypeEnum.CUSTOMER.getType(), new QFilter("id", "=", customerId));
	}

	/**
	 * 内部供应商对应组织的银行账户列表，返回账户id
	 */
	public static ListShowParameter getInternalSupplierBankInfoShowParameter(Object internalOrgId) {
		// The internal organization id is used directly as the company filter on the bank account
		// archive.
		return getCasOrgBankInfoShowParameter(internalOrgId);
	}

	/**
	 * 内部客户对应组织的银行账户列表，返回账户id
	 */
	public static ListShowParameter getInternalCustomerBankInfoShowParameter(Object internalOrgId) {
		return getCasOrgBankInfoShowParameter(internalOrgId);
	}

	/**
	 * 组织的银行账户列表，返回账户id
	 */
	public static ListShowParameter getCasOrgBankInfoShowParameter(Object orgId) {
		return createShowParameter(ACCOUNT_BANKS, new QFilter("company", "=", orgId));
	}

	/**
	 * 组织的银行账户列表（收款单付款方为内部组织），返回账户id
	 */
	public static ListShowParameter getCasOrgBankInfoShowParameterV1(Object orgId) {
		return getCasOrgBankInfoShowParameter(orgId);
	}

	/**
	 * 内部供应商对应组织的银行账户列表（收款单），返回账户id
	 */
	public static ListShowParameter getInternalSupplierBankInfoShowParameterV1(Object internalOrgId) {
		return getCasOrgBankInfoShowParameter(internalOrgId);
	}

	/**
	 * 内部客户对应组织的银行账户列表（收款单），返回账户id
	 */
	public static ListShowParameter getInternalCustomerBankInfoShowParameterV1(Object internalOrgId) {
		return getCasOrgBankInfoShowParameter(internalOrgId);
	}

	/**
	 * 个人收款人的账户列表：同一收款用户的收款人信息，返回收款人id
	 */
	public static ListShowParameter getPayerBankInfoShowParameter(Object payerId) {
		QFilter filter = new QFilter("id", "=", payerId);
		// The payee record is loaded so the filter can become id = payerId OR payer = its linked
		// user. That offers every payee record of the same user. With no record, or a payer_id of
		// 0, only the record itself is offered.
		DynamicObject payee = BusinessDataServiceHelper.loadSingle(payerId, PayerTypeEnum.PAYER.getType());
		if (payee != null && payee.getLong("payer_id") != 0L) {
			filter.or("payer", "=", payee.getLong("payer_id"));
		}
		return createShowParameter(PayerTypeEnum.PAYER.getType(), filter);
	}

	private static ListShowParameter createShowParameter(String entityId, QFilter filter) {
		ListShowParameter lsp = new ListShowParameter();
		// bos_listf7 is the generic lookup list form; setBillFormId chooses which entity it lists.
		lsp.setFormId("bos_listf7");
		lsp.setBillFormId(entityId);
		// Lookup mode returns the chosen row to the caller, and multi-select is off, so exactly
		// one row comes back.
		lsp.setLookUp(true);
		lsp.setMultiSelect(false);
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		lsp.getListFilterParameter().setFilter(filter);
		return lsp;
	}
}
