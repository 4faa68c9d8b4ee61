package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.PeriodUtil;

/**
 * Form plugin for manual tally templates.
 */
public class ManualTallyTplFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
		RowClickEventListener {

	/**
	 * Above zero only while a rate change is writing the local amount (standardamount or
	 * loanstanamount). It is a counter rather than a flag, so nested writes stay marked until the
	 * outermost one finishes.
	 */
	private int oriamountChangeCount = 0;

	/**
	 * 根据单价和数量计算金额
	 */
	private void setAmount(BigDecimal price, BigDecimal quantity, IDataModel dataModel, int rowIndex) {
		// 金额=单价*数量
		dataModel.setValue("oriamount", price.multiply(quantity), rowIndex);
	}

	/**
	 * 汇率发生改变联动记账金额，或倒算原币金额
	 */
	private void setStandardAmountWithRateChanged(BigDecimal rate, int rowIndex) {
		IDataModel dataModel = this.getModel();
		BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
		BigDecimal tallyAmount = (BigDecimal) dataModel.getValue("tallyamount", rowIndex);
		BigDecimal loanAmount = (BigDecimal) dataModel.getValue("loanamount", rowIndex);
		BigDecimal loanStdAmount = (BigDecimal) dataModel.getValue("loanstanamount", rowIndex);
		BigDecimal standardamount = (BigDecimal) dataModel.getValue("standardamount", rowIndex);
		String rateTypeStr = (String) dataModel.getValue("ratetype", rowIndex);
		RateType rateType = RateType.getRateType(rateTypeStr);
		IRateCalculator rateCalculator = rateType.getRateCalculator();
		boolean oriBackCal = (Boolean) dataModel.getValue("oribackcal");
		// This picks which pair of columns the rate drives. It is true when tallyamount is
		// nonzero, or when tallyamount, loanamount and loanstanamount are all zero. Otherwise the
		// loan columns are used. Example: tallyamount 0 and loanamount 100 gives false, so
		// loanstanamount is the target.
		boolean isStandArdAmount = (BigDecimal.ZERO.compareTo(tallyAmount) != 0)
				|| (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && BigDecimal.ZERO.compareTo(loanAmount) == 0
						&& BigDecimal.ZERO.compareTo(loanStdAmount) == 0);
		// The header flag oribackcal sets the direction. When it is set, the original amount is
		// recomputed from the local amount. When it is not set, the local amount is recomputed
		// from the original amount.
		if (oriBackCal) {
			// 金额精度
			int precision = ((DynamicObject) dataModel.getValue("cuscurrency", rowIndex)).getInt("amtprecision");
			BigDecimal newOriAmount;
			if (isStandArdAmount) {
				newOriAmount = rateCalculator.calOriAmount(rate, standardamount, precision);
			} else {
				newOriAmount = rateCalculator.calOriAmount(rate, loanStdAmount, precision);
			}
			dataModel.setValue("oriamount", newOriAmount, rowIndex);
		} else if (BigDecimal.ZERO.compareTo(oriAmount) != 0) {
			// 倒算标识加1
			oriamountChangeCount++;
			// 金额精度
			int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");
			BigDecimal bigDecimal = rateCalculator.calLocAmount(rate, oriAmount, precision);
			if (isStandArdAmount) {
				// 记账金额
				dataModel.setValue("standardamount", bigDecimal, rowIndex);
			} else {
				// 往来记账金额
				dataModel.setValue("loanstanamount", bigDecimal, rowIndex);
			}
			// 倒算标识减1
			oriamountChangeCount--;
		}
	}

	/**
	 * 根据汇率表、币别、日期获取汇率并设置
	 */
	private void setExRateWithRateDateChanged(int rowIndex) {
		// A negative index means no entry row is selected.
		if (rowIndex < 0) {
			return;
		}
		IDataModel dataModel = this.getModel();
		Object rateTableTmp = dataModel.getValue("exchangerate", rowIndex);
		// The exchange rate table, row currency and rate date are all required. If any of them is
		// missing, the row's rate is left unchanged.
		if (rateTableTmp == null) {
			return;
		}
		Long rateTableId = ((DynamicObject) rateTableTmp).getLong("id");

		Object currencyTmp = dataModel.getValue("cuscurrency", rowIndex);
		if (currencyTmp == null) {
			return;
		}
		Long currencyId = ((DynamicObject) currencyTmp).getLong("id");

		Object rateDateTmp = dataModel.getValue("ratedate", rowIndex);
		if (rateDateTmp == null) {
			return;
		}
		Date rateDate = (Date) rateDateTmp;
		setExRateForLink(rateTableId, currencyId, rateDate, rowIndex);
	}

	/**
	 * 根据原币金额和记账金额倒算汇率
	 */
	private void exrateBackCalWithAmountChanged(BigDecimal amount, BigDecimal oriAmount, int rowIndex) {
		IDataModel dataModel = this.getModel();
		RateType ratetype = RateType.getRateType((String) dataModel.getValue("ratetype", rowIndex));
		IRateCalculator rateCalculator = ratetype.getRateCalculator();
		// Init mode keeps this write from firing the exrate change linkage again. updateView is
		// needed afterwards because the UI is not refreshed while in init mode.
		dataModel.beginInit();
		// The rate is computed to 10 decimal places, independent of currency precision.
		BigDecimal rate = rateCalculator.calRate(oriAmount, amount, 10);
		dataModel.setValue("exrate", rate, rowIndex);
		dataModel.endInit();
		this.getView().updateView("exrate", rowIndex);
	}

	/**
	 * 原币金额发生改变联动单价 - 倒算
	 */
	private void priceBackCalWithOriAmountChange(BigDecimal oriAmount, int rowIndex) {
		IDataModel model = this.getModel();
		Object account = model.getValue("account", rowIndex);
		if (account == null) {
			return;
		}
		Long accountId = ((DynamicObject) account).getLong("id");
		// Price back-calculation applies only to accounts that carry quantities.
		if (!AccountBookUtil.isAmountAccountSubject(accountId)) {
			return;
		}
		boolean isSupport = isSupportOtherCurrency(accountId); // 判断科目是否支持外币
		BigDecimal quantities = (BigDecimal) model.getValue("quantities", rowIndex);
		// Zero quantity is skipped; dividing by it would throw ArithmeticException.
		if (BigDecimal.ZERO.compareTo(quantities) != 0) {
			// Foreign-currency accounts get the row price in the row currency's price precision.
			// Other accounts get baseprice in the base currency's price precision. Example: 100 /
			// 3 at precision 2 gives 33.33.
			if (isSupport) {
				model.beginInit();
				// 单价精度
				int precision = ((DynamicObject) model.getValue("cuscurrency", rowIndex)).getInt("priceprecision");
				model.setValue("price", oriAmount.divide(quantities, precision, RoundingMode.HALF_UP), rowIndex);
				model.endInit();
				this.getView().updateView("price", rowIndex);
			} else {
				model.beginInit();
				// 单价精度
				int precision = ((DynamicObject) model.getValue("currency", rowIndex)).getInt("priceprecision");
				model.setValue("baseprice", oriAmount.divide(quantities, precision, RoundingMode.HALF_UP), rowIndex);
				model.endInit();
				this.getView().updateView("baseprice", rowIndex);
			}
		}
	}

	/**
	 * 添加期间过滤
	 */
	private void addPeriodFilter(BeforeF7SelectEvent e) {
		IDataModel dataModel = getModel();
		// 核算组织 账簿类型
		DynamicObject tallyCompany = (DynamicObject) dataModel.getValue("tallycompany");
		DynamicObject accountBook = (DynamicObject) dataModel.getValue("accountbook");
		// Without an organization or book type, the period selector opens without the period
		// filter.
		if (tallyCompany == null) {
			return; // 这两个信息没有 直接退出
		}
		if (accountBook == null) {
			return; // 这两个信息没有 直接退出
		}
		long companyId = ((DynamicObject) tallyCompany).getLong("id");
		long bookTypeId = ((DynamicObject) accountBook).getLong("id");
		// 用于获取当前核算组织当前账簿类型开始期间
		Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
		Long periodType = (Long) priodMap.get("periodType");
		Object bookDateTmp = dataModel.getValue("bookdate");
		Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);
		// A book date is required. Without one the selector is cancelled and a tip is shown.
		if (bookDateTmp != null) {
			if (periodType != null && beginDate != null) {
				DynamicObject[] periods = PeriodUtil.getPeriodByDate((Date) bookDateTmp, beginDate, "id", periodType);
				if (periods != null && periods.length > 0) {
					List<Long> periodIds = new ArrayList<>(2);
					for (DynamicObject period : periods) {
						periodIds.add((Long) period.getPkValue());
					}
					List<QFilter> qFilterList = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
							.getQFilters();
					// This limits the selector to the periods that contain the book date.
					qFilterList.add(new QFilter("id", QCP.in, periodIds));
				}
			}
		} else {
			e.setCancel(true);
			this.getView().showTipNotification(
					ResManager.loadKDString("请先填写记账日期。", "ManualTallyTplFormPlugin_6", "fi-fr-formplugin", new Object[0]));
		}
	}

	/**
	 * 会计科目弹窗过滤
	 */
	private void addAccountFilter(BeforeF7SelectEvent e) {
		IDataModel dataModel = getModel();
		long orgId = 0L;
		long bookId = 0L;
		long periodId = 0L;
		Object orgTmp = dataModel.getValue("tallycompany");
		Object bookTmp = dataModel.getValue("accountbook");
		if (orgTmp == null) {
			e.setCancel(true);
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择核算组织。", "ManualTallyTplFormPlugin_2", "fi-fr-formplugin", new Object[0]));
			return;
		}
		orgId = ((DynamicObject) orgTmp).getLong("id");

		if (bookTmp == null) {
			e.setCancel(true);
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择账簿类型。", "ManualTallyTplFormPlugin_7", "fi-fr-formplugin", new Object[0]));
			return;
		}
		bookId = ((DynamicObject) bookTmp).getLong("id");
		
		Date bookDate = (Date) dataModel.getValue("bookdate");
		
		long accountTableId = AccountRefUtils.getCurDateAccountTableId(orgId, bookId, bookDate);
		// Zero means no account table applies to this organization and book type on the book date.
		if (accountTableId == 0) {
			e.setCancel(true);
			this.getView().showTipNotification(
					ResManager.loadKDString("请先在会计账簿配置科目表。", "ManualTallyTplFormPlugin_8", "fi-fr-formplugin", new Object[0]));
			return;
		}
		QFilter addFiler1 = new QFilter("accounttable", QCP.equals, accountTableId);
		List<QFilter> qFilterList = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
				.getQFilters();
		qFilterList.add(addFiler1);
	}

	/**
	 * 币别弹窗过滤
	 */
	private void addCurrencyFilter(BeforeF7SelectEvent e) {
		List<Long> currencyIdList = new ArrayList<>(10);
		IDataModel dataModel = this.getModel();
		// The account is read from the currently focused tally entry row.
		int curRowIndex = dataModel.getEntryCurrentRowIndex("tallyentryentity");
		Object accountTmp = dataModel.getValue("account", curRowIndex);
		if (accountTmp == null) {
			e.setCancel(true);
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择科目", "ManualTallyTplFormPlugin_9", "fi-fr-formplugin", new Object[0]));
			return;
		}
		Long accountId = ((DynamicObject) accountTmp).getLong("id");

		DynamicObjectCollection qryObj = getSupportCurrenciesInfo(accountId);
		if (qryObj == null || qryObj.isEmpty()) {
			return;
		}
		// The first row's acctcurrency decides the mode. Each row of the query result carries one
		// currencyentry.currency.
		Object labelTmp = ((DynamicObject) qryObj.get(0)).get("acctcurrency");
		if (labelTmp instanceof String) {
			String label = (String) labelTmp;
			// With all currencies allowed, no filter is added.
			if (StringUtils.equals("allcurrency", label)) {
				return; // 全部币别 不过滤
			} else if (StringUtils.equals("descurrency", label)) {
				for (DynamicObject dyo : qryObj) {
					Object currencyTmp = dyo.get("currencyentry.currency");
					if (currencyTmp instanceof Long) {
						// 指定币别信息
						Long currencyId = (Long) currencyTmp;
						currencyIdList.add(currencyId);
					}
				}
				// 追加本位币
				DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
				if (currency != null) {
					currencyIdList.add((Long) currency.getLong("id"));
				}
			}
		}
		QFilter addFiler = new QFilter("id", QCP.in, currencyIdList);
		List<QFilter> qFilterList = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
				.getQFilters();
		qFilterList.add(addFiler);
	}

	/**
	 * 账簿类型弹窗过滤
	 */
	private void addBookTypeFilter(BeforeF7SelectEvent e) {
		// 核算组织
		Long orgId = getBaseDataId("tallycompany");
		// The selector is not cancelled here; it opens without the book type filter.
		if (orgId == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择核算组织。", "ManualTallyTplFormPlugin_2", "fi-fr-formplugin", new Object[0]));
			return;
		}
		List<Long> allBookType = AccountBookUtil.getAllAccountBookType(orgId);
		QFilter addFiler = new QFilter("id", QCP.in, allBookType);
		List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
		qFilters.add(addFiler);
	}

	/**
	 * 单据初始化信息
	 */
	private void iniBillInfo() {
		boolean iniSuccess = initApplierBaseInfo("createNew");
		// On failure, save and submit are already hidden and the content panel is disabled.
		if (!iniSuccess) { // 初始化提单人信息失败
			return;
		}
		Long orgId = getBaseDataId("tallycompany");
		// This sets accountbook, which the period lookup below reads, so it must run first.
		updateBillWithOrgChange(orgId);
		// 从页面缓存获取本位币和汇率表
		String currencyTmp = this.getPageCache().get("baseCurrency");
		String rateTableTmp = this.getPageCache().get("exRateTable");
		if (StringUtils.isNotBlank(currencyTmp) && StringUtils.isNotBlank(rateTableTmp)) {
			Long currency = Long.valueOf(currencyTmp);
			Long rateTable = Long.valueOf(rateTableTmp);
			iniBillForCurrencyAndExRateEntry(currency, rateTable);
		}
		// 记账期间
		DynamicObject accountBook = (DynamicObject) this.getModel().getValue("accountbook");
		if (accountBook != null) {
			long bookTypeId = ((DynamicObject) accountBook).getLong("id");

			Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(orgId, bookTypeId);
			Long periodType = (Long) priodMap.get("periodType");
			Date beginDate = getCurPeriodBeginDate(orgId, bookTypeId);
			if (periodType != null && beginDate != null) {
				// The current date stands in as the book date when choosing the default period.
				this.setPeriodWithDateChanged(new Date(), beginDate, periodType);
			}
		}
	}

	private Long getBaseDataId(String prop) {
		DynamicObject value = (DynamicObject) this.getModel().getValue(prop);
		Long id = null;
		if (value != null) {
			id = value.getLong("id");
		}
		return id;
	}

	/**
	 * 核算组织 字段发生改变
	 * 
	 * @param orgId
	 */
	private void updateBillWithOrgChange(Long orgId) {
		// A null id is stored as the text "null" by String.valueOf.
		this.getPageCache().put("orgId", String.valueOf(orgId));
		// 账簿类型赋值 主账簿类型
		boolean updateSuccess = setAccountBookTypeForLink(orgId);
		if (!updateSuccess) {
			return;
		}
		Long bookType = getBaseDataId("accountbook");
		updateBillWithBookTypeChange(orgId, bookType);
	}

	/**
	 * 账簿类型 发生改变
	 * @param orgId
	 * @param bookType
	 */
	private void updateBillWithBookTypeChange(Long orgId, Long bookType) {
		this.getPageCache().put("bookType", String.valueOf(bookType));
		// 本位币/汇率表 赋值
		setExRateTableAndBaseCurrencyForLink(orgId, bookType);
	}

	/**
	 * 初始化单据本位币 汇率表 赋值
	 * @param currency
	 * @param rateTable
	 */
	private void iniBillForCurrencyAndExRateEntry(Long currency, Long rateTable) {
		IDataModel dataModel = this.getModel();
		int entryCount = dataModel.getEntryRowCount("tallyentryentity");
		for (int i = 0; i < entryCount; i++) {
			dataModel.setValue("cuscurrency", currency, i);
			dataModel.setValue("exchangerate", rateTable, i);
			// Every existing row starts with the base currency at a rate of 1.
			dataModel.setValue("exrate", 1, i);
		}
	}

	/**
	 * 给表单标题上赋值
	 */
	private boolean initApplierBaseInfo(String caller) {
		IFormView view = this.getView();
		IDataModel dataModel = this.getModel();
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		// A creator must be present on the model.
		long userId = creator.getLong("id");
		DynamicObject userObject = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		String position = UserServiceHelper.getUserMainJob(userId);
		// 获取用户主职所在部门
		long departmentid = UserServiceHelper.getUserMainOrgId(userId);
		// A department id of zero or less means the user has no main job. The error is shown only
		// for a new bill, but the controls are disabled in every case.
		if (departmentid <= 0) {
			if ("createNew".equals(caller)) {
				view.showErrorNotification(
						ResManager.loadKDString("必须为提单人设置主职位，请到“系统服务云>基础服务>人员”处设置。", "ManualTallyTplFormPlugin_10", "fi-fr-formplugin", new Object[0]));
			}
			// 禁用保存、提交及内容面板
			view.setVisible(Boolean.FALSE, new String[] { "bar_save", "bar_submit" });
			view.setEnable(Boolean.FALSE, new String[] { "contentpanel" });
			return false;
		}
		getNameByIdOfDepartment(departmentid);

		Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(departmentid);
		Object companyid = companyInfo.get("id");
		
		Object tallyOrg = this.getModel().getValue("tallycompany");
		String orgId;
		// When no accounting organization is set, it is derived from the user for the
		// fr_manualtallybill form.
		if (tallyOrg == null) { // 核算组织为空时 获取提单人核算组织
			String appId = this.getView().getFormShowParameter().getAppId();
			orgId = AccountBookUtil.getAccountingOrgWhenNew(userId, appId, "fr_manualtallybill");
			if (StringUtils.isBlank(orgId)) {
				getView().showErrorNotification(ResManager.loadKDString("查找提单人所属核算组织失败，请设置所在部门或者上级部门为核算组织。",
						"ManualTallyTplFormPlugin_11", "fi-fr-formplugin", new Object[0]));
				view.setVisible(Boolean.FALSE, new String[] { "bar_save", "bar_submit" });
				view.setEnable(Boolean.FALSE, new String[] { "contentpanel" });
				return false;
			}
		} else {
			orgId = (String) ((DynamicObject) tallyOrg).getString("id");
		}
		Label applierv = this.getControl("applierv");
		Label telv = this.getControl("telv");
		Image applierpic = this.getControl("applierpic");
		applierv.setText(userObject.getString("name"));
		// The phone number is shown masked according to privacy rules for the current language and
		// the FORM scene.
		Object val = PrivacyCenterServiceHelper.getDesensitizeValue(
				(IDataEntityProperty) userObject.getDataEntityType().getProperties().get("phone"), Lang.get().toString(), "FORM", userObject,
				userObject.getString("phone"));
		telv.setText(String.valueOf(val));
		applierpic.setUrl(BaseDataHelper.getUserImage(userId));
		// 赋值
		dataModel.setValue("applier", userObject);
		dataModel.setValue("tallycompany", orgId);
		// Company, department and position are filled only when creating a new bill.
		if ("createNew".equals(caller)) {
			dataModel.setValue("company", companyid);
			dataModel.setValue("org", departmentid);
			dataModel.setValue("applierposition", position);
		}

		Object companyObj = dataModel.getValue("tallycompany");
		// 公司：切换不同组织时会进行赋值
		if (companyObj instanceof DynamicObject) {
			this.getPageCache().put("companyid", ((DynamicObject) companyObj).getPkValue() + "");
		}
		return true;
	}

	private void initLableValue(String caller) {
		IDataModel dataModel = this.getModel();
		// 金额
		DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
		if (currency != null) {
			String sign = currency.getString("sign");// 币别符号
			int precision = currency.getInt("amtprecision");// 精度
			// A currency precision of 0 is displayed with 10 decimals. Example: 12.5 shows as
			// 12.5000000000.
			if (precision == 0) {
				precision = 10;
			}
			BigDecimal amount = (BigDecimal) dataModel.getValue("amount");
			Label lbAmountVal = this.getControl("lbamountval");
			String val;
			if (BigDecimal.ZERO.compareTo(amount) != 0) {
				// 四舍五入 指定精度
				amount = amount.setScale(precision, RoundingMode.HALF_UP);
				val = sign.concat(amount.toString());
			} else {
				// Zero is always shown as "0.00", whatever the precision.
				val = sign.concat("0.00");
			}
			lbAmountVal.setText(val);
		}
	}

	/**
	 * 赋值主账簿类型
	 * 
	 * @param orgId
	 *            核算组织
	 */
	private boolean setAccountBookTypeForLink(Long orgId) {
		// 获取核算组织 主账簿类型
		Long mainBook = AccountBookUtil.getAccountBookType(orgId);
		// Null or 0 both mean the organization has no main book type.
		if (mainBook == null || mainBook.equals(0L)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先设置当前核算组织的主账簿。", "ManualTallyTplFormPlugin_12", "fi-fr-formplugin", new Object[0]));
			return false;
		}
		this.getModel().setValue("accountbook", mainBook);
		getPageCache().put("bookType", String.valueOf(mainBook));
		return true;
	}

	/**
	 * 单据模板选择了 会带入模板组
	 */
	private void setTplGroupFromCache() {
		String tplGroupIdCache = (String) this.getPageCache().get("cache_tpl_group_id");
		if (StringUtils.isNotBlank(tplGroupIdCache)) {
			// The cached group id must be numeric, or parseLong throws.
			this.getModel().setValue("group", Long.parseLong(tplGroupIdCache));
		}
	}
}
