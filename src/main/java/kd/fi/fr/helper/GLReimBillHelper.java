/*
 * Looks up a payer organization's default cash account or bank account, and an account's bank,
 * returning small DTOs or null.
 */
package kd.fi.fr.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.dto.BankAccountDTO;
import kd.fi.fr.dto.CasAccountDTO;

/**
 * 报账单付款方账户查询
 */
public class GLReimBillHelper {

	/**
	 * 付款方的默认现金账户：该组织已启用、未关闭的第一个现金账户，没有时返回null
	 */
	public static CasAccountDTO queryPayerAccountByOrg(Long orgId) {
		// Only accounts that are enabled ("1") and not closed ("0") qualify. queryOne returns one
		// matching row or null.
		QFilter filter = new QFilter("org", "=", orgId).and("enable", "=", "1").and("closestatus", "=", "0");
		DynamicObject account = QueryServiceHelper.queryOne("cas_accountcash", "id", filter.toArray());
		return account == null ? null : new CasAccountDTO(account.getString("id"));
	}

	/**
	 * 付款方的默认银行账户：该组织已启用、状态正常的银行账户，优先取默认账户，没有时返回null
	 */
	public static BankAccountDTO queryPayerAccount(Long orgId) {
		QFilter filter = new QFilter("company", "=", orgId).and("enable", "=", "1").and("acctstatus", "=", "normal");
		// Sorting puts accounts flagged as default first, then orders by number. For example, with
		// no default, the lowest number wins.
		DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks", "id, bank", filter.toArray(), "isdefault desc, number");
		if (accounts.isEmpty()) {
			return null;
		}
		DynamicObject account = accounts.get(0);
		return new BankAccountDTO(account.getString("id"), account.getString("bank"));
	}

	/**
	 * 银行账户的开户银行，没有时返回null
	 */
	public static Long queryBankPK(long accountId) {
		DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "bank", new QFilter("id", "=", accountId).toArray());
		// A bank id of 0 (unset) is reported as null, the same as a missing account.
		return account == null || account.getLong("bank") == 0L ? null : account.getLong("bank");
	}
}
