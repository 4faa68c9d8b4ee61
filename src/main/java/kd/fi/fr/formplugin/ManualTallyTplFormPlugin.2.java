package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.FormOperateUtil;

public class ManualTallyTplFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
	
	private static final Log log = LogFactory.getLog(ManualTallyTplFormPlugin.class);
	
	// 原币金额联动计算进行中的层数
	private int oriamountChangeCount = 0;
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		IDataModel model = this.getModel();
		
		this.fieldEditControl();
		FormOperateUtil.setBaseDataSwitchButtonVisible(model, getView(), "changeapplier");
		
		// Once a save or submit succeeds, tallycompany is locked. Failed operations leave it
		// editable.
		if (e.getSource() instanceof Save) {
			if (e.getOperationResult().isSuccess()) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"tallycompany"});
			}
		} else if (e.getSource() instanceof Submit) {
			if (e.getOperationResult().isSuccess()) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"tallycompany"});
			}
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit edit = (BasedataEdit) e.getSource();
		String fieldName = edit.getKey();
		
		if (StringUtils.equals(fieldName, "accountbook")) {// 账簿类型
			this.addBookTypeFilter(e);
			
		} else if (StringUtils.equals(fieldName, "cuscurrency")) {// 币种
			this.addCurrencyFilter(e);
			
		} else if (StringUtils.equals(fieldName, "account")) {// 科目
			this.addAccountFilter(e);
			
		} else if (StringUtils.equals(fieldName, "period")) {// 期间
			this.addPeriodFilter(e);
		} 
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel dataModel = this.getModel();
		
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change in the set is handled, and its row index is used for every lookup
		// below.
		Object propValue = valueSet[0].getNewValue();
		Object hisValue = valueSet[0].getOldValue();
		int rowIndex = valueSet[0].getRowIndex();
		
		// 汇率类型
		String rateTypeStr = (String) dataModel.getValue("ratetype", rowIndex);
		RateType rateType = RateType.getRateType(rateTypeStr);
		IRateCalculator rateCalculator = rateType.getRateCalculator();
		
		// A null value is handled entirely by clearProperty, and no linked calculation runs.
		if (propValue == null) {
			this.clearProperty(propName, hisValue, rowIndex);
			return;
		}
		
		// An empty description clears the matching dimension sub-entry so it doesn't keep stale
		// values.
		if ("".equals(propValue)) {
			if (StringUtils.equals(propName, "assgrpdesc")) {
				DynamicObject tallyEntryRow = (DynamicObject) dataModel.getEntryRowEntity("tallyentryentity", rowIndex);
				DynamicObjectCollection asstSubEntry = tallyEntryRow.getDynamicObjectCollection("asstactentry");
				asstSubEntry.clear();
			} else if (StringUtils.equals(propName, "maincfassgrp")) {
				DynamicObject tallyEntryRow = (DynamicObject) dataModel.getEntryRowEntity("tallyentryentity", rowIndex);
				DynamicObjectCollection assistSubEntry = tallyEntryRow.getDynamicObjectCollection("mainasstactentry");
				assistSubEntry.clear();
			}
			return;
		}
		
		if (StringUtils.equals(propName, "tallycompany")) {
			Long orgId = ((DynamicObject) propValue).getLong("id");
			this.setAccountBookTypeForLink(orgId);
			
		} else if (StringUtils.equals(propName, "accountbook")) {
			// When the flag is "1" the confirmation is skipped. The flag is removed either way, so
			// it suppresses only one change.
			if (!"1".equals(this.getPageCache().get("booktype_reset_flag"))) {
				Long bookTypeId = 0L;
				if (hisValue != null) {
					bookTypeId = ((DynamicObject) hisValue).getLong("id");
				}
				// The previous book type id, or 0 when there was none, is kept for the
				// accountChanged confirm callback.
				this.getPageCache().put("cache_booktype_id", SerializationUtils.toJsonString(bookTypeId));
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("accountChanged", this);
				
				// 会计账簿类型切换将清除单据分录信息，请确认是否切换？
				String confirmTip = ResManager.loadKDString("会计账簿类型切换将清除单据分录信息，请确认是否切换？",
						"ManualTallyTplFormPlugin_3", "fi-fr-formplugin", new Object[0]);
				this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
						confirmCallBacks);
			}
			this.getPageCache().remove("booktype_reset_flag");
			
		} else if (StringUtils.equals(propName, "currency")) {
			this.setExRateWithRateDateChanged(rowIndex);
			
		} else if (StringUtils.equals(propName, "cuscurrency")) {
			this.setExRateWithRateDateChanged(rowIndex);
		}  else if (StringUtils.equals(propName, "exchangerate")) {
			this.setExRateWithRateDateChanged(rowIndex);
			
		} else if (StringUtils.equals(propName, "ratedate")) {
			this.setExRateWithRateDateChanged(rowIndex);
			
		} else if (StringUtils.equals(propName, "exrate")) {
			BigDecimal rate = (BigDecimal) propValue;
			// A zero rate leaves the standard amounts unchanged.
			if (BigDecimal.ZERO.compareTo(rate) != 0) {
				this.setStandardAmountWithRateChanged(rate, rowIndex);
			}
		} else if (StringUtils.equals(propName, "quantities")) {
			BigDecimal quantity = (BigDecimal) propValue;
			if (BigDecimal.ZERO.compareTo(quantity) != 0) {
				this.setAmountWithQuantityChanged(quantity, rowIndex);
			}
		} else if (StringUtils.equals(propName, "price") || StringUtils.equals(propName, "baseprice")) {
			BigDecimal price = (BigDecimal) propValue;
			// Skipped during an oriamount cascade so that a back-calculated price doesn't trigger
			// a second amount calculation.
			if (BigDecimal.ZERO.compareTo(price) != 0 && oriamountChangeCount == 0) {
				//单位*单价（原币）
				this.setAmountWithPriceChanged(price, rowIndex);
			}
		
		} else if (StringUtils.equals(propName, "oriamount")) { // 原币金额
			// Marks an oriamount cascade as running. The price, standardamount and loanstanamount
			// handlers check for zero here so the amounts written below don't recompute the price
			// or oriamount again. Every exit must decrement it, or those handlers stay off for the
			// rest of the page.
			oriamountChangeCount++;
			String isCopy = this.getView().getPageCache().get("iscopy");
			BigDecimal amount = (BigDecimal) propValue;
			BigDecimal tallyAmount = (BigDecimal) dataModel.getValue("tallyamount", rowIndex);
			BigDecimal loanAmount = (BigDecimal) dataModel.getValue("loanamount", rowIndex);
			BigDecimal loanStdAmount = (BigDecimal) dataModel.getValue("loanstanamount", rowIndex);
			BigDecimal stdAmount = (BigDecimal) dataModel.getValue("standardamount", rowIndex);
			BigDecimal exrate = (BigDecimal) dataModel.getValue("exrate", rowIndex);
			boolean exrateBackCal = (boolean) dataModel.getValue("exratebackcal");
			String isAddEntry = this.getPageCache().get("isAddEntry");
			boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
			if (exrateBackCal && oriBackCal) {
				// Restore the counter before throwing, because the exception skips the decrement
				// at the end of this branch.
				oriamountChangeCount--;
				String msg = ResManager.loadKDString("反算汇率和反算原币金额不能同时开启。", "ManualTallyTplFormPlugin_4", "fi-fr-formplugin", new Object[0]);
				throw new KDBizException(msg);
			}
			// The rate is back-calculated only for rows the user edits directly: not while an
			// entry is being added, not on a copied page, and not when the row currency equals the
			// header currency.
			if (exrateBackCal && StringUtils.isEmpty(isAddEntry) && StringUtils.isBlank(isCopy)
					&& !this.isCusCurrencyEqualsCurrency(rowIndex)) {
				if (BigDecimal.ZERO.compareTo(amount) != 0
						&& (loanStdAmount.compareTo(BigDecimal.ZERO) > 0 || stdAmount.compareTo(BigDecimal.ZERO) > 0)) {
					// A positive loanstanamount takes priority over standardamount as the base for
					// the back-calculated rate.
					if (loanStdAmount.compareTo(BigDecimal.ZERO) > 0) {
						this.exrateBackCalWithAmountChanged(loanStdAmount, amount, rowIndex);
					} else {
						this.exrateBackCalWithAmountChanged(stdAmount, amount, rowIndex);
					}
				}
			} else {
				// 1. 联动计算 [本位币金额 = 原币金额 * 汇率]
				if (BigDecimal.ZERO.compareTo(exrate) != 0 && BigDecimal.ZERO.compareTo(amount) != 0) {
					// Rounding uses the header currency's amtprecision, not the row's cuscurrency,
					// so the header currency must be set before oriamount is entered.
					DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
					int precision = currency.getInt("amtprecision");
					// For a rate type that multiplies, oriamount 100 at exrate 7.1 with precision
					// 2 gives 710.00.
					BigDecimal bigDecimal = rateCalculator.calLocAmount(exrate, amount, precision);
					// The inner tallyAmount check can never be true once the outer one holds. So
					// loanstanamount is written only when tallyamount is zero and loanamount or
					// loanstanamount is nonzero; otherwise standardamount is written.
					if (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && (BigDecimal.ZERO.compareTo(tallyAmount) != 0
							|| BigDecimal.ZERO.compareTo(loanAmount) != 0 || BigDecimal.ZERO.compareTo(loanStdAmount) != 0)) {
						dataModel.setValue("loanstanamount", bigDecimal, rowIndex);
					} else {
						dataModel.setValue("standardamount", bigDecimal, rowIndex);
					}
				}
				// 2. 返填 当地金额 = 原币金额
				if (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && (BigDecimal.ZERO.compareTo(tallyAmount) != 0
						|| BigDecimal.ZERO.compareTo(loanAmount) != 0 || BigDecimal.ZERO.compareTo(loanStdAmount) != 0)) {
					dataModel.setValue("loanamount", amount, rowIndex);
				} else {
					dataModel.setValue("tallyamount", amount, rowIndex);
				}
			}
			
			boolean priceBackCal = (boolean) dataModel.getValue("pricebackcal");
			// A copied page always back-calculates the price, whatever pricebackcal says.
			if (priceBackCal || StringUtils.isNotBlank(isCopy)) {
				this.priceBackCalWithOriAmountChange(amount, rowIndex);
			}
			oriamountChangeCount--;
			
		} else if (StringUtils.equals(propName, "standardamount")) {
			BigDecimal amount = (BigDecimal) propValue;
			if (BigDecimal.ZERO.compareTo(amount) != 0) {
				// Setting the loan side to zero re-enters this method for those fields. Their own
				// nonzero checks stop them from clearing this side in turn.
				dataModel.setValue("loanstanamount", BigDecimal.ZERO, rowIndex);
				dataModel.setValue("loanamount", BigDecimal.ZERO, rowIndex);
			}
			boolean exrateBackCal = (boolean) dataModel.getValue("exratebackcal");
			if (exrateBackCal) {
				if (BigDecimal.ZERO.compareTo(amount) != 0) {
					BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
					if (BigDecimal.ZERO.compareTo(oriAmount) != 0 && !this.isCusCurrencyEqualsCurrency(rowIndex)) {
						this.exrateBackCalWithAmountChanged(amount, oriAmount, rowIndex);
					}
				}
			} else {
				//存在编辑状态公式联动
				boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
				// && binds tighter than ||. changedAmount runs when oribackcal is on and no
				// oriamount cascade is active, or always when the row currency equals the header
				// currency.
				if (oriBackCal && oriamountChangeCount == 0 || this.isCusCurrencyEqualsCurrency(rowIndex)) {
					this.changedAmount(amount, rowIndex);
				}
			}
			this.setSumBaseAmountWithAmountChanged();
			this.calMaincfAmount(rowIndex);
			
		} else if (StringUtils.equals(propName, "loanstanamount")) {
			BigDecimal amount = (BigDecimal) propValue;
			if (BigDecimal.ZERO.compareTo(amount) != 0) {
				// Mirror of the standardamount branch. A nonzero amount on one side zeroes the
				// other side.
				dataModel.setValue("standardamount", BigDecimal.ZERO, rowIndex);
				dataModel.setValue("tallyamount", BigDecimal.ZERO, rowIndex);
			}
			boolean exrateBackCal = (boolean) dataModel.getValue("exratebackcal");
			if (exrateBackCal) {
				if (BigDecimal.ZERO.compareTo(amount) != 0) {
					BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
					if (BigDecimal.ZERO.compareTo(oriAmount) != 0 && !this.isCusCurrencyEqualsCurrency(rowIndex)) {
						this.exrateBackCalWithAmountChanged(amount, oriAmount, rowIndex);
					}
				}
			}else {
				//存在编辑状态公式联动
				boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
				if (oriBackCal && oriamountChangeCount == 0 || this.isCusCurrencyEqualsCurrency(rowIndex)) {
					this.changedAmount(amount, rowIndex);
				}
			}
			this.setSumBaseAmountWithAmountChanged();
			this.calMaincfAmount(rowIndex);
			
		} else if (StringUtils.equals(propName, "account")) {
			Long accountId = ((DynamicObject) propValue).getLong("id");
			this.setUnitWithAccountChanged(accountId, rowIndex);// 单位初始化
			
			if (AccountBookUtil.isAmountAccountSubject(accountId)) {
				this.setLinkedFieldVisiableWithAccountChanged(true, accountId);
				this.setLinkedFieldEnableWithAccountChanged(true, rowIndex);
			} else {
				this.hideLinkedFieldWithAccountChanged();
				this.setLinkedFieldEnableWithAccountChanged(false, rowIndex);
			}
			
			this.setCurrencyFieldAction(accountId, "propertyChanged", rowIndex);
			this.clearAssgrp(rowIndex);
			this.autoFillAssgrp(rowIndex, hisValue, propValue);
			this.expiredateVisibleAction(propValue);
			this.cashFlowVisibleAction(propValue);
			
		} else if (StringUtils.equals(propName, "relatedbill")) {
			this.setLinkedFieldWithRelatedBillChanged(rowIndex);
			
		} else if (StringUtils.equals(propName, "relatebillno")) {
			this.setLinkedFieldWithRelatedBillNoChanged(propValue);
			
		} else if (StringUtils.equals(propName, "biztype")) {
			dataModel.setValue("bizdetailtype", null);
			this.setBizProjectEnable(true);
			
		} else if (StringUtils.equals(propName, "bookdate")) {
			DynamicObject tallyCompany = (DynamicObject) dataModel.getValue("tallycompany");
			DynamicObject accountBook = (DynamicObject) dataModel.getValue("accountbook");
			// The period is left unchanged when company, book, period type or the current period
			// start is missing.
			if(tallyCompany == null || accountBook == null) return;
			long companyId = tallyCompany.getLong("id");
			long bookTypeId = accountBook.getLong("id");
			Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
			Long periodType = priodMap.get("periodType");
			Date beginDate = this.getCurPeriodBeginDate(companyId, bookTypeId);
			if (periodType == null || beginDate == null) return;
			this.setPeriodWithDateChanged((Date) propValue, beginDate, periodType);
			
		} else if (StringUtils.equals(propName, "maincfitem")) {// 主营现金流量项目发生变化
			this.calMaincfAmount(rowIndex);
			// Setting maincfassgrp to null re-enters this method through clearProperty before the
			// sub-entry is cleared and rebuilt from the account dimensions.
			dataModel.setValue("maincfassgrp", null, rowIndex);
			DynamicObject tallyEntryRow = (DynamicObject) dataModel.getEntryRowEntity("tallyentryentity", rowIndex);
			DynamicObjectCollection assistSubEntry = tallyEntryRow.getDynamicObjectCollection("mainasstactentry");
			assistSubEntry.clear();
			maincfAssgrpInitAction(propValue, rowIndex);
			
		} else if (StringUtils.equals(propName, "abstract")) {
			DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
			if (tallyEntry != null) {
				// The header abstract overwrites every row's tallyabstract, including ones edited
				// by hand.
				for (int i = 0; i < tallyEntry.size(); i++) {
					dataModel.setValue("tallyabstract", propValue, i);
				}
			}
		} else if (StringUtils.equals(propName, "amount")) {
			this.initLableValue(null);
		} else if (StringUtils.equals(propName, "pricebackcal")) {
			this.priceBackCalAction((boolean) propValue);
		} else if (StringUtils.equals(propName, "oribackcal")) {
			this.onOriBackCalChanged((boolean) propValue);
		}
	}
	
	/**
	 * 开启反算原币时，按各分录的本位币金额重算原币金额
	 */
	private void onOriBackCalChanged(boolean isChanged) {
		// Acts only when the switch is turned on. Rows whose currency equals the header currency,
		// or whose two standard amounts are both zero, are left alone. A nonzero loanstanamount
		// wins over standardamount.
		IDataModel model = this.getModel();
		if (isChanged) {
			DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
			for (int i = 0; i < tallyEntry.size(); i++) {
				if(!this.isCusCurrencyEqualsCurrency(i)) {
					DynamicObject row = tallyEntry.get(i);
					BigDecimal loanStdAmount = row.getBigDecimal("loanstanamount");
					BigDecimal stdAmount = row.getBigDecimal("standardamount");
					if (BigDecimal.ZERO.compareTo(loanStdAmount) != 0) {
						this.changedAmount(loanStdAmount, i);
					} else if(BigDecimal.ZERO.compareTo(stdAmount) != 0) {
						this.changedAmount(stdAmount, i);
					}
				}
			}
		}
	}

	/**
	 * Every row is recalculated, including rows whose oriamount is zero.
	 */
	private void priceBackCalAction(boolean value) {
		IDataModel model = this.getModel();
		if (value) {
			DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
			for (int i = 0; i < tallyEntry.size(); i++) {
				DynamicObject row = tallyEntry.get(i);
				BigDecimal oriAmt = row.getBigDecimal("oriamount");
				this.priceBackCalWithOriAmountChange(oriAmt, i);
			}
		}
	}
	
	/**
	 * 主营现金流量项目表头 -> 主营现金流量辅助核算维度子分录字段赋默认值
	 */
	private void maincfAssgrpInitAction(Object propValue, int rowIndex) {
		// Does nothing if propValue or either sub-entry is null. The maincfassgrp description is
		// rebuilt from whatever the sub-entry holds afterwards.
		IDataModel model = this.getModel();
		DynamicObject tallyEntryRow = (DynamicObject) model.getEntryRowEntity("tallyentryentity", rowIndex);
		DynamicObjectCollection asstSubEntry = tallyEntryRow.getDynamicObjectCollection("asstactentry");// 科目核算维度
		DynamicObjectCollection mainAsstSubEntry = tallyEntryRow.getDynamicObjectCollection("mainasstactentry");// 主营现金流量辅助核算子单据
		if (asstSubEntry == null || mainAsstSubEntry == null || propValue == null)
			return;
		// 如果要设置的主营现金流量辅助核算子单据值为空，那么根据条件回填
		if (mainAsstSubEntry.isEmpty()) {
			// Empty sub-entry: add one row for each dimension type of the cash-flow item that also
			// appears in the account dimensions. A type repeated in the account dimensions adds
			// one row per match.
			DynamicObjectCollection mainAssgrpTypes = null;
			Long mainCfItemId = ((DynamicObject) propValue).getLong("id");
			mainAssgrpTypes = this.getAssgrpTypeIdsFromMainCfItem(mainCfItemId);
			for (DynamicObject mainAsst : mainAssgrpTypes) {
				Long asstypeId = 0L;
				asstypeId = mainAsst.getLong("asstypeid_id");
				for (DynamicObject asstRow : asstSubEntry) {
					DynamicObject asstType = (DynamicObject) asstRow.getDynamicObject("fieldname");
					if (asstType == null) {
						// A single account dimension row without fieldname aborts the whole
						// method, so maincfassgrp is not refreshed and any rows already added
						// stay.
						log.error("科目核算维度子分录数据为空，设置主表核算维度默认值失败");
						return;
					}
					Long asstId = asstType.getLong("id");
					
					if (asstypeId.equals(asstId)) {// 核算维度类型一致
						DynamicObject newRow = mainAsstSubEntry.addNew();
						
						String valueType = mainAsst.getString("asstypeid.valuetype");// 核算维度值类型
						newRow.set("mainfieldname", mainAsst.getDynamicObject("asstypeid"));
						newRow.set("mainisrequire", mainAsst.getBoolean("isrequire"));
						// Value type "3" takes the text value; every other type takes the base
						// data id and number.
						if ("3".equals(valueType)) {// 字符串
							newRow.set("maintxtval", asstRow.getString("txtval"));
						} else {
							newRow.set("mainvalue_id", asstRow.getLong("value_id"));
							newRow.set("mainnumber", asstRow.getString("valuenumber"));
						}
					}
				}
			}
		} else {
			// Sub-entry already filled: only values of matching dimension types are overwritten.
			// Rows are neither added nor removed.
			for (DynamicObject asstRow : asstSubEntry) {
				DynamicObject asstType = (DynamicObject) asstRow.getDynamicObject("fieldname");
				if (asstType == null) {
					log.error("科目核算维度子分录数据为空，设置主表核算维度默认值失败");
					return;
				}
				Long asstId = asstType.getLong("id");
				for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
					Long mianAsstId = 0L;
					mianAsstId = mainAsstSubRow.getLong("mainfieldname_id");
					String valueType = mainAsstSubRow.getString("mainfieldname.valuetype");
					if (mianAsstId.equals(asstId)) {
						if ("3".equals(valueType)) {// 字符串
							mainAsstSubRow.set("maintxtval", asstRow.getString("txtval"));
						} else {
							mainAsstSubRow.set("mainvalue_id", asstRow.getLong("value_id"));
							mainAsstSubRow.set("mainnumber", asstRow.getString("valuenumber"));
						}
					}
				}
			}
		}
		
		// The description reflects the sub-entry after filling, so it must run last.
		String desc = AsstactTypeUtil.getDescMain(mainAsstSubEntry);
		model.setValue("maincfassgrp", desc, rowIndex);
	}
}
