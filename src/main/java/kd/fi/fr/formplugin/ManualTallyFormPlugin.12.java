package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.dto.AccountBookInfo;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.PeriodUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

public class ManualTallyFormPlugin extends AbstractBillPlugIn
		implements BeforeF7SelectListener, RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

	/***
	 * 根据科目的币别属性设置币别字段的可见性、可录入性及取值
	 *
	 */
	private void setCurrencyFieldAction(Long accountId, int rowIndex, Map<Long, DynamicObject> accountsMap, Consumer<Long> consumer) {
		IDataModel model = getModel();
		DynamicObject dyo = accountsMap.get(accountId);
		Long currentCurrencyValue = (Long) model.getValue("cuscurrency_id", rowIndex);

		if (dyo != null) {
			Object labelTmp = dyo.get("acctcurrency");
			// When "acctcurrency" is not a string, nothing is changed: no visibility, enablement
			// or consumer call.
			if (labelTmp instanceof String) {
				String label = (String) labelTmp;

				if (StringUtils.equals("allcurrency", label)) {
					this.setCurrencyFieldVisiableWithAccountChanged(true);
					this.setCurrencyFieldEnableWithAccountChanged(true, rowIndex);
					// A row currency of 0 counts as unset, and the header currency is used in its
					// place.
					consumer.accept(currentCurrencyValue != 0L ? currentCurrencyValue : (Long) model.getValue("currency_id"));
				} else if (StringUtils.equals("descurrency", label)) {
					this.setCurrencyFieldVisiableWithAccountChanged(true);
					this.setCurrencyFieldEnableWithAccountChanged(true, rowIndex);

					DynamicObjectCollection currencyEntry = dyo.getDynamicObjectCollection("currencyentry");
					// When the account lists no designated currencies, the consumer is never
					// called and the row currency is not changed.
					if (!CollectionUtils.isEmpty(currencyEntry)) {
						boolean containCurrentCurrencyValue = currencyEntry.stream().map(p ->
								p.getLong("currency_id")).anyMatch(p -> p.compareTo(currentCurrencyValue) == 0);

						// Keeps the row currency if the account allows it; otherwise the first
						// listed currency replaces it.
						if (containCurrentCurrencyValue) {
							consumer.accept(currentCurrencyValue);
						} else {

							DynamicObject currency = (DynamicObject) currencyEntry.get(0);
							Long currencyId = currency.getLong("currency_id");
							consumer.accept(currencyId);
						}
					}
				} else {
					// Visibility is only turned off here, and only if no row's account allows
					// other currencies. Enablement is applied to this row alone.
					this.hideCurrencyFieldWithAccountChanged(accountsMap);
					this.setCurrencyFieldEnableWithAccountChanged(false, rowIndex);
					consumer.accept((Long) model.getValue("currency_id"));
				}
			}
		} else {
			this.hideCurrencyFieldWithAccountChanged(accountsMap);
			this.setCurrencyFieldEnableWithAccountChanged(false, rowIndex);
			consumer.accept((Long) model.getValue("currency_id"));
		}
	}

	/**
	 * 获取科目bd_accountview的币别相关属性
	 *
	 * @param accountId 科目id
	 * @return 科目币别信息
	 */
	private DynamicObject getSupportCurrenciesInfo(Long accountId) {
		String selectField = "acctcurrency, currencyentry.currency";
		QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", accountId)};
		return BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", selectField, qFilters);
	}

	/**
	 * 如果录入界面所有的科目"支持多币别"和"指定币别"字段为false时,隐藏币别相关字段
	 */
	private void hideCurrencyFieldWithAccountChanged() {
		// 获取分录实体
		DynamicObjectCollection entrys = getModel().getEntryEntity("tallyentryentity");
		boolean hideField = true;
		// 迭代检查策略
		for (DynamicObject dyo : entrys) {
			Object account = dyo.get("account");
			if (!(account instanceof DynamicObject)) {
				continue;
			}
			long accountId = ((DynamicObject) account).getLong("id");
			// Loads each row's account through the cache, one lookup per row with an account.
			DynamicObject qryObj = getSupportCurrenciesInfo(accountId);
			if (qryObj == null) {
				continue;
			}
			Object labelTmp = qryObj.get("acctcurrency");
			if (!(labelTmp instanceof String)) {
				continue;
			}
			String label = (String) labelTmp;
			if (StringUtils.equals("allcurrency", label) || StringUtils.equals("descurrency", label)) {
				hideField = false;
				break;
			}
		}

		// This only ever hides the fields; making them visible again is left to other callers.
		if (hideField) {
			// 隐藏币别相关字段
			this.setCurrencyFieldVisiableWithAccountChanged(false);
		}

	}

	/**
	 * 如果录入界面所有的科目"支持多币别"和"指定币别"字段为false时,隐藏币别相关字段
	 */
	private void hideCurrencyFieldWithAccountChanged(Map<Long, DynamicObject> accountsMap) {
		// 获取分录实体
		DynamicObjectCollection entrys = getModel().getEntryEntity("tallyentryentity");
		boolean hideField = true;
		// 迭代检查策略
		for (DynamicObject dyo : entrys) {
			Object account = dyo.get("account");
			if (!(account instanceof DynamicObject)) {
				continue;
			}
			long accountId = ((DynamicObject) account).getLong("id");
			// Accounts missing from the map are treated as single-currency and do not keep the
			// fields visible.
			DynamicObject qryObj = accountsMap.get(accountId);
			if (qryObj == null) {
				continue;
			}
			Object labelTmp = qryObj.get("acctcurrency");
			if (!(labelTmp instanceof String)) {
				continue;
			}
			String label = (String) labelTmp;
			if (StringUtils.equals("allcurrency", label) || StringUtils.equals("descurrency", label)) {
				hideField = false;
				break;
			}
		}

		if (hideField) {
			// 隐藏币别相关字段
			this.setCurrencyFieldVisiableWithAccountChanged(false);
		}

	}

	/**
	 * 设置币别,原币金额,汇率,汇率类型,汇率日期,借贷方原币字段的可见性
	 */
	private void setCurrencyFieldVisiableWithAccountChanged(boolean isVisible) {
		IFormView view = this.getView();
		BasedataEdit cuscurrencyField = view.getControl("cuscurrency");
		cuscurrencyField.setVisible(null, isVisible);
		DecimalEdit exrateField = view.getControl("exrate");
		exrateField.setVisible(null, isVisible);
		FieldEdit rateTypeField = view.getControl("ratetype");
		rateTypeField.setVisible(null, isVisible);
		DateEdit ratedateField = view.getControl("ratedate");
		ratedateField.setVisible(null, isVisible);
		DecimalEdit tallyAmount = view.getControl("tallyamount");
		tallyAmount.setVisible(null, isVisible);
		DecimalEdit loanAmount = view.getControl("loanamount");
		loanAmount.setVisible(null, isVisible);
		AmountEdit oriAmtFiled = view.getControl("oriamount");
		oriAmtFiled.setVisible(null, isVisible);
	}

	/**
	 * 设置币别,原币金额为可录入策略
	 */
	private void setCurrencyFieldEnableWithAccountChanged(boolean isVisible, int rowIndex) {
		IFormView view = this.getView();
		BasedataEdit cusCurrencyField = view.getControl("cuscurrency");
		cusCurrencyField.setEnable(null, isVisible, rowIndex);
		DecimalEdit oriAmountField = view.getControl("oriamount");
		oriAmountField.setEnable(null, isVisible, rowIndex);
	}

	/**
	 * 校验单据数据，原币、汇率、本位币金额是否符合换算关系
	 *
	 * @return 错误信息
	 */
	private String verifyAmountMul() {
		IDataModel dataModel = this.getModel();
		StringBuilder errorInfo = new StringBuilder();
		StringBuilder count = new StringBuilder();
		boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
		Object currency = dataModel.getValue("currency_id");
		DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject dyo = (DynamicObject) entrys.get(i);
			Object cusCurrency = dyo.get("cuscurrency_id");
			boolean isCurrEqual = ObjectUtils.nullSafeEquals(cusCurrency, currency);
			// Only rows whose currency differs from the header currency are checked, and only when
			// back-calculation from the original amount is off. Rows in the header currency skip
			// the check entirely.
			if (!isCurrEqual && !oriBackCal) {
				BigDecimal tallyStdAmount = dyo.getBigDecimal("standardamount");
				BigDecimal loanStdAmount = dyo.getBigDecimal("loanstanamount");
				RateType rateType = RateType.getRateType(dyo.getString("ratetype"));
				IRateCalculator rateCalculator = rateType.getRateCalculator();
				BigDecimal exrate = dyo.getBigDecimal("exrate");
				BigDecimal oriAmount = dyo.getBigDecimal("oriamount");
				int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");
				// The debit standard amount is compared when it is non-zero; otherwise the credit
				// standard amount is used, so each row is checked against only one side.
				if (BigDecimal.ZERO.compareTo(tallyStdAmount) != 0) {
					// Rows with a zero original amount are never reported, whatever the rate and
					// standard amount hold.
					if (oriAmount.compareTo(BigDecimal.ZERO) != 0
							&& rateCalculator.calLocAmount(exrate, oriAmount, precision).compareTo(tallyStdAmount) != 0) {
						count.append(i + 1).append('，');
					}
				} else {
					if (oriAmount.compareTo(BigDecimal.ZERO) != 0
							&& rateCalculator.calLocAmount(exrate, oriAmount, precision).compareTo(loanStdAmount) != 0) {
						count.append(i + 1).append('，');
					}
				}

			}
		}
		if (StringUtils.isNotBlank(count)) {
			// Drops the trailing full-width comma, so rows 2 and 5 read "2，5".
			count.deleteCharAt(count.length() - 1);
			errorInfo.append(String.format(
					ResManager.loadKDString("第“%s”行原币金额、汇率、本位币金额不满足换算关系，请确认是否提交？", "ManualTallyFormPlugin_31", "fi-fr-formplugin",
							new Object[0]), count));
		}
		return errorInfo.toString();
	}

	// 校验记账明细 单价=实际发生额/数量
	private String verifyProduct() {
		IDataModel dataModel = this.getModel();
		StringBuilder errorInfo = new StringBuilder();
		DynamicObject dynObj = dataModel.getDataEntity();
		DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject dyo = (DynamicObject) entrys.get(i);
			boolean isQty = dyo.getBoolean("account.isqty");
			if (isQty) {
				Long accountId = dyo.getLong("account.id");
				boolean isSupport = AccountBookUtil.isSupportOtherCurrency(accountId);
				BigDecimal price, quantities = dyo.getBigDecimal("quantities");
				int amtPrecision, pricePrecision;
				// Accounts that support other currencies check the row's own price and currency
				// precisions; the rest use the base price and the header currency precisions.
				if (isSupport) {
					price = dyo.getBigDecimal("price");
					amtPrecision = dyo.getDynamicObject("cuscurrency").getInt("amtprecision");
					pricePrecision = dyo.getDynamicObject("cuscurrency").getInt("priceprecision");
				} else {
					price = dyo.getBigDecimal("baseprice");
					amtPrecision = dynObj.getDynamicObject("currency").getInt("amtprecision");
					pricePrecision = dynObj.getDynamicObject("currency").getInt("priceprecision");
				}
				// Rows with both price and quantity at zero are skipped.
				if (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(quantities) != 0) {
					BigDecimal oriAmount = dyo.getBigDecimal("oriamount");
					if (BigDecimal.ZERO.compareTo(oriAmount) != 0) {
						if (BigDecimal.ZERO.compareTo(quantities) == 0) {
							// With zero quantity the product is zero, so this first test fails for
							// any non-zero original amount. A mismatch here then rests on the
							// original amount divided by price, at scale 6.
							if (price.multiply(quantities).setScale(amtPrecision, 4).compareTo(oriAmount) != 0
									&& oriAmount.divide(price, 6, 4).compareTo(quantities) != 0) {
								errorInfo.append(String.format(
										ResManager.loadKDString("第%s行单价*数量与实际发生额不符。", "ManualTallyBillSubmitValidator_13",
												"fi-fr-opplugin", new Object[0]),
										i + 1));
								// Stops at the first mismatching row, so at most one row number is
								// reported.
								break;
							}
						} else if (price.multiply(quantities).setScale(amtPrecision, 4).compareTo(oriAmount) != 0
								&& oriAmount.divide(quantities, pricePrecision, 4).compareTo(price) != 0) {
							errorInfo.append(String.format(ResManager
											.loadKDString("第%s行单价*数量与实际发生额不符。", "ManualTallyBillSubmitValidator_13",
													"fi-fr-opplugin", new Object[0]),
									i + 1));
							break;
						}
					}
				}
			}
		}

		return errorInfo.toString();
	}

	/***
	 * 清空记账明细各行的主表现金流量项目
	 */
	private void clearCashFlowData() {
		IDataModel model = getModel();
		DynamicObjectCollection tallyEntry = (DynamicObjectCollection) model.getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntry.size(); i++) {
			// Clears the main cash flow item on every row, one model update per row.
			model.setValue("maincfitem", null, i);
		}
	}

	/**
	 * 校验记账明细-合计金额（本位币）的整数位数是否超过13位，超过给予提示。
	 *
	 * @param evt
	 */
	private void checkStdAmountPrecision(BeforeItemClickEvent evt) {
		IDataModel model = this.getModel();
		BigDecimal stdRecAmtSum = (BigDecimal) model.getValue("amount");
		if (stdRecAmtSum == null) {
			return;
		}
		// 本位币分配金额合计
		int length = stdRecAmtSum.precision() - stdRecAmtSum.scale();
		if (length > 13) {
			this.getView().showTipNotification(
					ResManager.loadKDString("记账明细-合计金额（本位币）超出限制。", "ManualTallyFormPlugin_34", "fi-fr-formplugin",
							new Object[0]));
			evt.setCancel(true);
		}
	}

	/**
	 * 校验记账明细原币金额必填
	 *
	 * @param evt
	 */
	private void verifyOriAmountMustInput(BeforeItemClickEvent evt) {
		IDataModel dataModel = this.getModel();
		StringBuilder errorInfo = new StringBuilder();
		StringBuilder count = new StringBuilder();
		DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject dyo = (DynamicObject) entrys.get(i);
			BigDecimal decimal = (BigDecimal) dyo.get("oriamount");
		}

		if (StringUtils.isNotBlank(count)) {
			count.deleteCharAt(count.length() - 1);
			errorInfo.append(String.format(
					ResManager.loadKDString("第%s行原币金额未填写", "ManualTallyFormPlugin_35", "fi-fr-formplugin",
							new Object[0]),
					count));
		}
		if (StringUtils.isNotBlank(errorInfo)) {
			this.getView().showTipNotification(errorInfo.toString());
			evt.setCancel(true);
		}
	}

	/**
	 * 获取核算维度默认值
	 *
	 * @param rowIndex   明细序号
	 * @param assgrpDyos 核算维度动态对象集合
	 * @return 核算维度默认值
	 */
	@NotNull
	private Map<Long, Map<String, Object>> getAssgrpDefaultValue(int rowIndex, DynamicObjectCollection assgrpDyos) {
		IDataModel model = this.getModel();
		// 获取核算维度集合
		if (assgrpDyos.size() < 1) {
			return Collections.emptyMap();
		}
		Long orgId = this.getBaseDataId("tallycompany");
		Long bookTypeId = this.getBaseDataId("accountbook");
		if (orgId == null || bookTypeId == null) {
			return Collections.emptyMap();
		}

		AccountBookInfo bookInfo = AsstactTypeUtil.getBookFromAccSys(orgId, bookTypeId);
		if (bookInfo == null) {
			return Collections.emptyMap();
		}

		Long accountBookId = bookInfo.getAccountTableId();

		Long userId = RequestContext.get().getCurrUserId();
		Object account = model.getValue("account", rowIndex);
		Object currencyTmp = model.getValue("cuscurrency", rowIndex);
		if (account == null || currencyTmp == null) {
			return Collections.emptyMap();
		}
		// The account's master id is passed, not the row's account id.
		Long accMasterId = ((DynamicObject) account).getLong("masterid");

		Long currencyId = ((DynamicObject) currencyTmp).getLong("id");
		Map<String, Map<String, Object>> assGrpInfoMap = this.getAssGrpInfoMap(assgrpDyos);
		return AsstactTypeUtil.getDefaultValue(orgId, accountBookId, userId,
				accMasterId, currencyId, assGrpInfoMap);
	}

	/**
	 * 获取核算维度信息
	 *
	 * @param assgrpDyos 核算维度动态对象集合
	 * @return 核算维度集合
	 */
	private Map<String, Map<String, Object>> getAssGrpInfoMap(DynamicObjectCollection assgrpDyos) {
		Map<String, Map<String, Object>> assGrpInfoMap = new HashMap<>(4);
		String entityNumber;
		// 获取核算维度集合
		for (DynamicObject item : assgrpDyos) {
			// 获取核算项
			DynamicObject assGrp = item.getDynamicObject("asstactitem");
			// Falls back to "asstypeid" when "asstactitem" is empty; items with neither are
			// skipped.
			if (assGrp == null) {
				assGrp = item.getDynamicObject("asstypeid");
			}
			if (assGrp == null) {
				continue;
			}
			String flexField = assGrp.getString("flexfield");
			Map<String, Object> itemInfo = new HashMap<>(3);
			// 核算维度id
			Long assGrpId = assGrp.getLong("id");
			// 值类型
			String valueType = assGrp.getString("valuetype");
			// Value type "1" takes the entity from the item's value source, "2" uses assistant
			// data, and any other type leaves the entity number empty.
			if ("1".equals(valueType)) {
				entityNumber = assGrp.getString("valuesource.id");
			} else if ("2".equals(valueType)) {
				entityNumber = "bos_assistantdata_detail";
			} else {
				entityNumber = "";
			}
			itemInfo.put("assgrpid", assGrpId);
			itemInfo.put("valuetype", valueType);
			itemInfo.put("entitynumber", entityNumber);
			// Keyed by flex field, so a later item with the same flex field overwrites the earlier
			// one.
			assGrpInfoMap.put(flexField, itemInfo);
		}
		return assGrpInfoMap;
	}

	/**
	 * 获取当前期间的科目表id
	 *
	 * @param orgId      组织id
	 * @param bookTypeId 核算主题
	 * @param periodId   期间id
	 * @return 科目表id
	 */
	private Long getAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
		Long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
		// A table id of 0 means no chart of accounts is configured for the period, and it is
		// reported as an error instead of being returned.
		if (accountTableId == 0) {
			throw new KDBizException(ResManager.loadKDString("请先在会计账簿配置科目表。", "ManualTallyFormPlugin_8", "fi-fr-formplugin",
					new Object[0]));
		}
		return accountTableId;
	}

	/**
	 * 根据记账日期获取所在的会计期间
	 *
	 * @param orgId      组织id
	 * @param bookTypeId 核算主题id
	 * @param bookDate   记账日期
	 * @return 会计期间
	 */
	private DynamicObject getPriod(Long orgId, Long bookTypeId, Date bookDate) {
		// Throws rather than returning null when the period type, the current period begin date,
		// or any period containing the date is missing.
		Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(orgId, bookTypeId);
		Long periodType = priodMap.get("periodType");
		if (periodType == null) {
			throw new KDBizException(ResManager.loadKDString("会计期间类型获取失败。", "ManualTallyFormPlugin_37",
					"fi-fr-formplugin", new Object[0]));
		}

		Date beginDate = this.getCurPeriodBeginDate(orgId, bookTypeId);
		if (beginDate == null) {
			throw new KDBizException(ResManager.loadKDString("未查询到会计期间。", "ManualTallyFormPlugin_18", "fi-fr-formplugin",
					new Object[0]));
		}

		DynamicObject[] periods = PeriodUtil.getPeriodByDate(bookDate, beginDate, "id,enddate", periodType);
		if (ArrayUtils.isEmpty(periods)) {
			throw new KDBizException(ResManager.loadKDString("未查询到会计期间。", "ManualTallyFormPlugin_18", "fi-fr-formplugin",
					new Object[0]));
		}
		// When several periods match, the first one returned is used.
		DynamicObject period = periods[0];
		return period;
	}

	/**
	 * 在原币字段更新完后，根据标记借贷方向更新借方原币和贷方原币字段
	 *
	 * @param rowIndex 行索引
	 */
	private void setTallyentryTallyAndLoan(int rowIndex) {
		IDataModel dataModel = this.getModel();
		BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
		BigDecimal tallyAmount = (BigDecimal) dataModel.getValue("tallyamount", rowIndex);
		BigDecimal loanAmount = (BigDecimal) dataModel.getValue("loanamount", rowIndex);
		BigDecimal loanStdAmount = (BigDecimal) dataModel.getValue("loanstanamount", rowIndex);

		// A zero original amount leaves both directional fields untouched.
		if (BigDecimal.ZERO.compareTo(oriAmount) != 0) {
			// The condition reduces to this: the credit original takes the amount only when the
			// debit original is zero and the credit original or credit standard amount is already
			// non-zero. Otherwise, including a fresh row with all zeros, the debit original takes
			// it.
			if (BigDecimal.ZERO.compareTo(tallyAmount) == 0
					&& (BigDecimal.ZERO.compareTo(tallyAmount) != 0 || BigDecimal.ZERO.compareTo(loanAmount) != 0
					|| BigDecimal.ZERO.compareTo(loanStdAmount) != 0)) {
				dataModel.setValue("loanamount", oriAmount, rowIndex);
			} else {
				dataModel.setValue("tallyamount", oriAmount, rowIndex);
			}
		}
	}
}
