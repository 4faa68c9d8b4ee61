/*
 * Reads account books, base currencies, exchange rates and account settings through query and load
 * services, holding no state between calls. Rate lookups share getExRateRecord, which picks the
 * latest rate effective on the rate date for one currency pair; the public rate methods try the
 * given pair first and then the reversed pair. Main-book methods look up the org's book flagged as
 * main, while getBook finds the enabled book of a given type. Maps come back empty rather than
 * null when no book matches.
 */
package kd.fi.fr.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateType;

/**
 * 账簿、本位币、汇率与凭证工具
 */
public class AccountBookUtil {

	/** 账簿 */
	private static final String ACCOUNT_BOOK = "gl_accountbook";
	/** 汇率 */
	private static final String EXRATE = "bd_exrate_tree";
	/** 核算职能 */
	private static final String ACCOUNTING_VIEW = "10";

	/**
	 * 单据是否已生成凭证：凭证跟踪中有以该单据为来源的记录
	 */
	public static boolean isGenerateVoucher(Object billId) {
		// A null id means no bill, so no query runs; a non-numeric id makes Long.valueOf throw
		// NumberFormatException.
		if (billId == null) {
			return false;
		}
		return QueryServiceHelper.exists("ai_daptracker",
				new QFilter[] { new QFilter("sourcebillid", "=", Long.valueOf(billId.toString())) });
	}

	/**
	 * 原币到目标币的汇率（目标币金额 = 原币金额 × 汇率），取汇率日期当天有效的汇率；同一币别为1，没有汇率时返回null
	 */
	public static BigDecimal getExchangeRate(Long exRateTableId, Long fromCurrencyId, Long orgCurrencyId, Date date) {
		// Same currency short-circuits to 1 without reading the table, even when the table id is
		// null.
		if (fromCurrencyId != null && fromCurrencyId.equals(orgCurrencyId)) {
			return BigDecimal.ONE;
		}
		// 直接汇率：目标币为本位币的记录
		DynamicObject rate = getExRateRecord(exRateTableId, fromCurrencyId, orgCurrencyId, date);
		if (rate != null) {
			return rate.getBigDecimal("excval");
		}
		// 反向币别对的记录取其间接汇率
		rate = getExRateRecord(exRateTableId, orgCurrencyId, fromCurrencyId, date);
		// Null when neither direction has a record, including when any id argument is null.
		return rate == null ? null : rate.getBigDecimal("indirectexrate");
	}

	/**
	 * 汇率的小数位精度，取不到时为0
	 */
	public static int getExRatePrecision(Long exRateTableId, Long fromCurId, Long orgCurId, Date date) {
		// Precision comes from whichever record the rate lookup would use: direct pair first, then
		// the reversed pair.
		DynamicObject rate = getExRateRecord(exRateTableId, fromCurId, orgCurId, date);
		if (rate == null) {
			rate = getExRateRecord(exRateTableId, orgCurId, fromCurId, date);
		}
		return rate == null ? 0 : rate.getInt("precision");
	}

	/**
	 * 汇率表中原币到目标币、生效日期不晚于汇率日期的最新一条汇率
	 */
	private static DynamicObject getExRateRecord(Long exRateTableId, Long fromCurId, Long toCurId, Date date) {
		// Any null id returns no record without querying, so callers see the same result as a
		// missing rate.
		if (exRateTableId == null || fromCurId == null || toCurId == null) {
			return null;
		}
		QFilter filter = new QFilter("exctable", "=", exRateTableId);
		filter.and(new QFilter("cur", "=", fromCurId));
		filter.and(new QFilter("orgcur", "=", toCurId));
		// A null rate date means the current time, so the rate effective now is used.
		filter.and(new QFilter("effectdate", "<=", date == null ? new Date() : date));
		DynamicObject[] rates = BusinessDataServiceHelper.load(EXRATE, "excval,indirectexrate,precision,effectdate",
				filter.toArray(), "effectdate desc");
		return rates.length == 0 ? null : rates[0];
	}

	/**
	 * 组织的主账簿
	 */
	private static DynamicObject getMainAccountBook(Long orgId) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("ismainbook", "=", Boolean.TRUE));
		return BusinessDataServiceHelper.loadSingle(ACCOUNT_BOOK, "bookstype,basecurrency,exratetable", filter.toArray());
	}

	/**
	 * 组织主账簿的账簿类型，没有主账簿时为0
	 */
	public static Long getMainAccountBookType(Long orgId) {
		DynamicObject book = orgId == null ? null : getMainAccountBook(orgId);
		// A missing org or main book yields 0 rather than null, so callers can compare with 0L.
		return book == null ? 0L : book.getLong("bookstype.id");
	}

	/**
	 * 组织该账簿类型账簿的当前期间：currentPeriod
	 */
	public static Map<String, Long> getCurPriodWithBook(Long orgId, Long bookTypeId) {
		Map<String, Long> result = new HashMap<>(2);
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("bookstype", "=", bookTypeId));
		// Unlike getBook, this lookup does not require the book to be enabled.
		DynamicObject book = BusinessDataServiceHelper.loadSingle(ACCOUNT_BOOK, "curperiod", filter.toArray());
		// The map stays empty when no book matches or the book has no current period.
		if (book != null && book.getDynamicObject("curperiod") != null) {
			result.put("currentPeriod", book.getLong("curperiod.id"));
		}
		return result;
	}

	/**
	 * 新单的默认核算组织：提单人主职部门或其最近的上级核算组织，找不到时为null
	 */
	public static String getAccountingOrgWhenNew(Long userId, String appId, String entityNumber) {
		// A user without a main org gives 0, which skips loading and returns null.
		long deptId = UserServiceHelper.getUserMainOrgId(userId);
		DynamicObject org = deptId == 0L ? null : BusinessDataServiceHelper.loadSingle(deptId, "bos_org");
		// Walks up the parent chain from the department and returns the first org with the
		// accounting function; the limit of 50 levels ends the walk on a very deep or looping
		// chain.
		for (int depth = 0; org != null && depth < 50; depth++) {
			if (OrgUnitServiceHelper.checkOrgFunction(org.getLong("id"), ACCOUNTING_VIEW)) {
				return String.valueOf(org.getPkValue());
			}
			org = org.getDynamicObject("parent");
		}
		return null;
	}

	/**
	 * 组织主账簿的本位币（baseCurrency）和汇率表（exratetable），没有主账簿时为空
	 */
	public static Map<String, Long> getCurrencyAndExRateTabByOrg(Long orgId) {
		Map<String, Long> result = new HashMap<>(2);
		DynamicObject book = orgId == null ? null : getMainAccountBook(orgId);
		// A book without a base currency is treated like no book: neither key is set.
		if (book == null || book.getDynamicObject("basecurrency") == null) {
			return result;
		}
		result.put("baseCurrency", book.getLong("basecurrency.id"));
		result.put("exratetable", book.getLong("exratetable.id"));
		return result;
	}

	/**
	 * 核算组织该账簿类型的启用账簿
	 */
	private static DynamicObject getBook(Long orgId, Long bookTypeId) {
		if (orgId == null || bookTypeId == null) {
			return null;
		}
		// Only enabled books of the given type match; the row is read with getLong, so the base
		// data fields come back as ids.
		QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("bookstype", "=", bookTypeId))
				.and(new QFilter("enable", "=", "1"));
		return QueryServiceHelper.queryOne(ACCOUNT_BOOK, "periodtype, basecurrency, exratetable", filter.toArray());
	}

	/**
	 * 账簿的期间类型：periodType，没有账簿时为空
	 */
	public static Map<String, Long> getPriodWithBook(Long orgId, Long bookTypeId) {
		Map<String, Long> result = new HashMap<>(2);
		DynamicObject book = getBook(orgId, bookTypeId);
		if (book != null) {
			result.put("periodType", book.getLong("periodtype"));
		}
		return result;
	}

	/**
	 * 账簿的本位币（baseCurrency）和汇率表（exratetable），没有账簿时为空，未设置的不放入
	 */
	public static Map<String, Long> getBaseCurrencyAndExRateTableWithBook(Long orgId, Long bookTypeId) {
		Map<String, Long> result = new HashMap<>(2);
		DynamicObject book = getBook(orgId, bookTypeId);
		if (book == null) {
			return result;
		}
		// An id of 0 means the field is unset, so the key is left out instead of holding 0.
		if (book.getLong("basecurrency") != 0L) {
			result.put("baseCurrency", book.getLong("basecurrency"));
		}
		if (book.getLong("exratetable") != 0L) {
			result.put("exratetable", book.getLong("exratetable"));
		}
		return result;
	}

	/**
	 * 组织主账簿的账簿类型，没有主账簿时为0
	 */
	public static long getAccountBookType(Long orgId) {
		return getMainAccountBookType(orgId);
	}

	/**
	 * 有启用账簿的核算组织
	 */
	public static List<Long> getAllOrgId() {
		List<Long> orgIds = new ArrayList<>();
		// Each enabled book gives one row; the list keeps first-seen order and drops repeated
		// orgs.
		for (DynamicObject book : QueryServiceHelper.query(ACCOUNT_BOOK, "org", new QFilter("enable", "=", "1").toArray())) {
			if (!orgIds.contains(book.getLong("org"))) {
				orgIds.add(book.getLong("org"));
			}
		}
		return orgIds;
	}

	/**
	 * 核算组织启用账簿的账簿类型
	 */
	public static List<Long> getAllAccountBookType(Long orgId) {
		List<Long> bookTypes = new ArrayList<>();
		QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("enable", "=", "1"));
		// No duplicates are removed, so two enabled books of one type list that type twice.
		for (DynamicObject book : QueryServiceHelper.query(ACCOUNT_BOOK, "bookstype", filter.toArray())) {
			bookTypes.add(book.getLong("bookstype"));
		}
		return bookTypes;
	}

	/**
	 * 汇率表中原币到目标币在汇率日期有效的汇率：有原币到目标币的记录时为其直接汇率，
	 * 否则为反向记录的汇率、按间接汇率折算；同一币别为1，没有汇率时为null
	 */
	public static ExchangeRate getExchangeRateFromBd(Long rateTableId, Long srcCurrencyId, Long dstCurrencyId, Date rateDate) {
		if (srcCurrencyId != null && srcCurrencyId.equals(dstCurrencyId)) {
			return new ExchangeRate(BigDecimal.ONE, RateType.DIRECT_RATE);
		}
		DynamicObject rate = getExRateRecord(rateTableId, srcCurrencyId, dstCurrencyId, rateDate);
		if (rate != null) {
			return new ExchangeRate(rate.getBigDecimal("excval"), RateType.DIRECT_RATE);
		}
		rate = getExRateRecord(rateTableId, dstCurrencyId, srcCurrencyId, rateDate);
		// When only the reversed pair has a record, its excval is returned with the indirect rate
		// type; null when neither direction exists.
		return rate == null ? null : new ExchangeRate(rate.getBigDecimal("excval"), RateType.INDIRECT_RATE);
	}

	/**
	 * 科目的计量单位，没有时为null
	 */
	public static Long getUnitIdBasedAccountSubject(Long accountId) {
		DynamicObject account = getAccount(accountId, "measureunit");
		return account == null || account.getLong("measureunit") == 0L ? null : account.getLong("measureunit");
	}

	/**
	 * 科目是否数量核算
	 */
	public static boolean isAmountAccountSubject(Long accountId) {
		DynamicObject account = getAccount(accountId, "isqty");
		return account != null && account.getBoolean("isqty");
	}

	/**
	 * 科目是否支持外币核算（外币核算不为 nocurrency）
	 */
	public static boolean isSupportOtherCurrency(Long accountId) {
		DynamicObject account = getAccount(accountId, "acctcurrency");
		// A missing account counts as not supporting foreign currency; any value other than
		// nocurrency counts as support.
		return account != null && !"nocurrency".equals(account.getString("acctcurrency"));
	}

	private static DynamicObject getAccount(Long accountId, String fields) {
		// Null or 0 ids return null without a query, so every account check treats them as a
		// missing account.
		if (accountId == null || accountId == 0L) {
			return null;
		}
		return QueryServiceHelper.queryOne("bd_accountview", fields, new QFilter("id", "=", accountId).toArray());
	}
}
