package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fr.enums.PermissionItemEnum;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.PeriodUtil;

public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,
		RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {
	private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);

	/**
	 * Returns true as soon as any entry row's rate type or rate differs from the rate the system
	 * finds for the book date and target currency. Returns false when every row matches or there
	 * are no rows. The header currency must be set.
	 */
	private boolean rateverifyChange() {

		Date ratedate = (Date)this.getModel().getValue("bookdate");
		Long dstCurrency = ((DynamicObject)this.getModel().getValue("currency")).getLong("id");
		DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity("tallyentryentity");
		Map<Integer, Long> map = new HashMap<>(sourceTallyEntries.size());
		// Collects each row's account for the book date into the map, with 0 where no account is
		// found. Rows the callback never reports fall back to the header account below.
		this.onBookDateChanged(ratedate, (newAccount, hisAccount, rowIndex) -> {
			if (newAccount != null) {
				Long newAccountId = (newAccount.getLong("id"));
				map.put(rowIndex, newAccountId);
			} else {
				map.put(rowIndex, 0L);
			}
		},false);
		// Held in an AtomicBoolean because the lambdas below can only capture effectively final
		// locals. It is read after each row, so the first mismatch ends the loop.
		AtomicBoolean isNotSame = new AtomicBoolean(false);
		for (int i = 0; i < sourceTallyEntries.size(); i++) {
			DynamicObject p = (DynamicObject) sourceTallyEntries.get(i);
			RateType rateType = RateType.getRateType(p.getString("ratetype"));
			BigDecimal exrate = p.getBigDecimal("exrate");
			long exchangerateId = p.getLong("exchangerate.id");
			Long accountId = map.get(i);
			if (accountId == null) {
				accountId = (Long)this.getModel().getValue("account_id");
				// In this fallback branch the rate lookup uses the row's own cuscurrency_id rather
				// than the currency passed to the callback.
				this.setCurrencyFieldAction(accountId, i, (cuscurrencyId) -> {
					ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exchangerateId,
							p.getLong("cuscurrency_id"), dstCurrency, ratedate);
					BigDecimal sysRate = BigDecimal.ZERO;
					RateType sysRateType = RateType.DIRECT_RATE;
					// With no system rate found, the comparison is against zero and DIRECT_RATE,
					// so any non-zero row rate counts as different.
					if (null != exchangeRate && null != exchangeRate.getValue()) {
						sysRate = exchangeRate.getValue();
						sysRateType = exchangeRate.getRateType();
					}
					// compareTo ignores scale, so 1.0 and 1.00 count as equal. equals would flag
					// them as a change.
					isNotSame.set(sysRateType != rateType || exrate.compareTo(sysRate) != 0);
				});
			} else {
				this.setCurrencyFieldAction(accountId, i, (cuscurrencyId) -> {
					ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exchangerateId, cuscurrencyId,
							dstCurrency, ratedate);
					BigDecimal sysRate = BigDecimal.ZERO;
					RateType sysRateType = RateType.DIRECT_RATE;
					if (null != exchangeRate && null != exchangeRate.getValue()) {
						sysRate = exchangeRate.getValue();
						sysRateType = exchangeRate.getRateType();
					}
					isNotSame.set(sysRateType != rateType || exrate.compareTo(sysRate) != 0);
				});
			}

			if (isNotSame.get()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recomputes each row from its oriamount, and only when value is true. False leaves the rows
	 * untouched.
	 */
	private void priceBackCalAction(boolean value) {
		IDataModel model = this.getModel();
		if (value) {
			DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
			for (int i = 0; i < tallyEntry.size(); i++) {
				DynamicObject row = (DynamicObject) tallyEntry.get(i); // 分录行
				BigDecimal oriAmt = row.getBigDecimal("oriamount");
				this.priceBackCalWithOriAmountChange(oriAmt, i);
			}
		}
	}

	/**
	 * Fills the row's main dimension sub-entry from the account dimension sub-entry. When it is
	 * empty, a row is created for each cash flow item dimension type that also appears on the
	 * account. Otherwise only values on matching types are overwritten. Finally the summary text
	 * in maincfassgrp is refreshed.
	 */
	private void maincfAssgrpInitAction(Object propValue, int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex); // 手工核算体分录行
		DynamicObjectCollection asstSubEntry = row.getDynamicObjectCollection("asstactentry");
		DynamicObjectCollection mainAsstSubEntry = row.getDynamicObjectCollection("mainasstactentry");
		// A null propValue or missing sub-entry leaves the row and its summary unchanged.
		if (asstSubEntry == null || mainAsstSubEntry == null || propValue == null) {
			return;
		}
		// 复制科目核算维度子分录内容到主表核算维度
		if (mainAsstSubEntry.isEmpty()) {
			DynamicObjectCollection mainAssgrpTypes = null;
			mainAssgrpTypes = getAssgrpTypeIdsFromMainCfItem(((DynamicObject) propValue).getLong("id"));
			for (DynamicObject mainAsst : mainAssgrpTypes) {
				Long asstypeId = 0L;

				asstypeId = mainAsst.getLong("asstypeid_id");
				for (DynamicObject asstRow : asstSubEntry) {
					DynamicObject asstType = asstRow.getDynamicObject("fieldname");
					if (null == asstType) {
						log.error("科目核算维度子分录数据为空，设置主表核算维度默认值失败");
						// Returning here skips the summary refresh, so rows already added stay
						// without an updated maincfassgrp.
						return;
					}
					Long asstId = asstType.getLong("id");
					if (asstypeId.equals(asstId)) {
						DynamicObject newRow = mainAsstSubEntry.addNew();
						String valueType = mainAsst.getString("asstypeid.valuetype");
						newRow.set("mainfieldname", mainAsst.getDynamicObject("asstypeid"));
						newRow.set("mainisrequire", mainAsst.getBoolean("isrequire"));
						// Value type "3" carries only a text value. Every other type copies the id
						// and number.
						if ("3".equals(valueType)) {
							newRow.set("maintxtval", asstRow.getString("txtval"));
						} else {
							newRow.set("mainvalue_id", asstRow.getLong("value_id"));
							newRow.set("mainnumber", asstRow.getString("number"));
						}
					}
				}
			}
		} else {
			for (DynamicObject asstRow : asstSubEntry) {
				DynamicObject asstType = asstRow.getDynamicObject("fieldname");
				if (null == asstType) {
					log.error("科目核算维度子分录数据为空，设置主表核算维度默认值失败");
					return;
				}
				Long asstId = asstType.getLong("id");
				for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
					Long mianAsstId = 0L;
					mianAsstId = mainAsstSubRow.getLong("mainfieldname_id");
					String valueType = mainAsstSubRow.getString("mainfieldname.valuetype");
					if (mianAsstId.equals(asstId)) {
						// 值类型为"3"时只同步文本值
						if ("3".equals(valueType)) {
							mainAsstSubRow.set("maintxtval", asstRow.getString("txtval"));
						} else {
							mainAsstSubRow.set("mainvalue_id", asstRow.getLong("value_id"));
							mainAsstSubRow.set("mainnumber", asstRow.getString("number"));
						}
					}
				}
			}
		}
		String desc = AsstactTypeUtil.getDescMain(mainAsstSubEntry);
		model.setValue("maincfassgrp", desc, rowIndex);
	}

	// 从科目获取相关核算维度
	private DynamicObjectCollection getAssgrpTypeIdsFromAccount(final long accountId) {
		// Id 0 means no account, so an empty collection is returned without a lookup.
		if (accountId == 0) {
			return new DynamicObjectCollection();
		}

		// Cached per thread, so repeated calls for the same id within one request query only once.
		final String threadCacheKey = this.getClass().getName() + accountId;
		return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {
			final DynamicObject accountFromDb = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
					"checkitementry.asstactitem, checkitementry.isrequire",
					new QFilter("id", "=", accountId).toArray());
			final DynamicObjectCollection entries = accountFromDb.getDynamicObjectCollection("checkitementry");
			return entries;
		});
	}

	// 从主表现金流量项目获取主表核算维度
	private DynamicObjectCollection getAssgrpTypeIdsFromMainCfItem(final Long mainCfItemId) {
		final String threadCacheKey = this.getClass().getName() + mainCfItemId;
		return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {
			final DynamicObject mainCfItemFromDb = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
					"assistentry.asstypeid, assistentry.isrequire",
					new QFilter("id", "=", mainCfItemId).toArray());
			final DynamicObjectCollection entries = mainCfItemFromDb.getDynamicObjectCollection("assistentry");
			return entries;
		});
	}

	/**
	 * Sets the row's maincfamount from its standard amounts and the cash flow item direction.
	 * Cash, bank and cash-equivalent accounts are skipped and keep their current value.
	 */
	private void calMaincfAmount(int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex); // 手工核算体分录行

		DynamicObject account = row.getDynamicObject("account");
		if (null == account) {
			return;
		}
		boolean isCash = account.getBoolean("iscash");
		boolean isBank = account.getBoolean("isbank");
		boolean isCashEquivalent = account.getBoolean("iscashequivalent");
		// 现金等现金流量科目不需要计算流量项目金额
		if (isCash || isBank || isCashEquivalent) {
			return;
		}
		DynamicObject maincfItem = row.getDynamicObject("maincfitem");
		if (null == maincfItem) {
			return;
		}
		BigDecimal tallyStdAmount = row.getBigDecimal("standardamount");
		BigDecimal loanStdAmount = row.getBigDecimal("loanstanamount");
		String direction = maincfItem.getString("direction");
		BigDecimal maincfAmount = BigDecimal.ZERO;
		// standardamount takes precedence. loanstanamount is used only when standardamount is
		// zero. For example, standardamount 100 with direction "i" gives -100, and loanstanamount
		// 100 with "i" gives 100. "o" gives the opposite signs. Both amounts zero, or any other
		// direction, gives 0.
		if (tallyStdAmount.compareTo(BigDecimal.ZERO) != 0) {
			if ("i".equals(direction)) {
				maincfAmount = tallyStdAmount.negate();
			} else if ("o".equals(direction)) {
				maincfAmount = tallyStdAmount;
			}
		} else if (loanStdAmount.compareTo(BigDecimal.ZERO) != 0) {
			if ("i".equals(direction)) {
				maincfAmount = loanStdAmount;
			} else if ("o".equals(direction)) {
				maincfAmount = loanStdAmount.negate();
			}
		}

		model.setValue("maincfamount", maincfAmount, rowIndex);
	}

	/**
	 * One matching period is applied and locked. Several apply the first but leave period
	 * editable. None shows a tip and keeps the current period.
	 */
	private void setPeriodWithDateChanged(Date propValue, Date beginDate, Long periodType) {
		DynamicObject[] periods = PeriodUtil.getPeriodByDate(propValue, beginDate, "id,enddate", periodType);
		if (null == periods || periods.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("未查询到会计期间。", "ManualTallyFormPlugin_18", "fi-fr-formplugin", new Object[0]));
		} else if (periods.length == 1) {
			this.updatePeriod(periods[0]);
			this.getView().setEnable(Boolean.FALSE, new String[] { "period" });
		} else {
			this.updatePeriod(periods[0]);
			this.getView().setEnable(Boolean.TRUE, new String[] { "period" });
		}
	}

	private void setLinkedFieldWithRelatedBillChanged(int rowIndex) {
		IDataModel dataModel = this.getModel();
		// A changed related bill invalidates that row's bill number, so it is cleared.
		dataModel.setValue("relatebillno", null, rowIndex);
	}

	private void setLinkedFieldWithRelatedBillNoChanged(Object propValue) {
		IDataModel dataModel = this.getModel();
		DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntry.size(); i++) {
			DynamicObject row = (DynamicObject) tallyEntry.get(i); // 分录行
			String relateBillNo = row.getString("relatebillno");
			// Only blank rows take the header value, so numbers entered per row are kept.
			if (StringUtils.isBlank(relateBillNo)) {
				dataModel.setValue("relatebillno", propValue, i);
			}
		}
	}

	private void setLinkedFieldEnableWithAccountChanged(boolean isEnable, int rowIndex) {
		IFormView view = this.getView();
		BasedataEdit unitField = view.getControl("unit");
		unitField.setEnable(null, isEnable, rowIndex);

		DecimalEdit amountField = view.getControl("quantities");
		amountField.setEnable(null, isEnable, rowIndex);

		AmountEdit curField = view.getControl("price");
		curField.setEnable(null, isEnable, rowIndex);

		AmountEdit baseCurFiled = view.getControl("baseprice");
		baseCurFiled.setEnable(null, isEnable, rowIndex);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operation = (AbstractOperate) args.getSource();
		String operateKey = operation.getOperateKey();

		// When the usedap parameter of the root org is Boolean true, this operation is cancelled
		// and "generatevoucher" runs instead. A missing or non-Boolean value means false.
		if ("genvoucher".equals(operateKey)) {

			boolean usedap = false;

			Object usedapObject = BaseDataHelper.getFrParam("usedap", ((IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId());

			if (usedapObject instanceof Boolean) {
				usedap = (Boolean) usedapObject;
			}

			if (usedap) {
				args.setCancel(true);

				log.info("generate voucher by dap");

				this.getView().invokeOperation("generatevoucher");
			} else {
				log.info("generate voucher by code");

				return;
			}

		} else if (!(operation instanceof Save)) {
			if (operation instanceof Submit) {
				boolean ignoreqpaconsistent = false;
				// Submit expects tallycompany_id to be set. A null value fails when unboxed.
				long orgId = ((Long) getModel().getValue("tallycompany_id")).longValue();
				Object ignoreObject = BaseDataHelper.getFrParam("ignoreqpaconsistent", orgId);

				if (ignoreObject instanceof Boolean) {
					ignoreqpaconsistent = ((Boolean) ignoreObject).booleanValue();
				}

				// The balance check runs first and cancels the submit outright. The warnings below
				// can still be confirmed.
				boolean isSave = isLendEqualLoan();
				if (!isSave) {
					args.setCancel(true);
					return;
				}
				StringBuilder errorInfo = new StringBuilder();

				String verifyAmountMulInfo = verifyAmountMul();
				errorInfo.append(verifyAmountMulInfo);
				// The product check runs only when ignoreqpaconsistent is true.
				if (ignoreqpaconsistent) {
					String verifyProductInfo = verifyProduct();
					errorInfo.append(verifyProductInfo);
				}
				String errorInfoStr = errorInfo.toString();
				if (StringUtils.isNotBlank(errorInfoStr)) {
					String isSubmit = (String) getPageCache().get("is_submit");
					// Warnings block the submit with a Yes/No confirm until the page cache holds
					// is_submit = "1". After that the submit goes ahead despite them.
					if (!StringUtils.equals(isSubmit, "1")) {
						final ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
								"submit", this);
						this.getView().showConfirm(errorInfoStr, MessageBoxOptions.YesNo, confirmCallBackListener);
						args.setCancel(true);
					}
				}
			} else if (operation instanceof CopyEntryRow) {
				// Marks in the page cache that the current change comes from copying an entry row.
				getPageCache().put("copyentry", "1");
			} else {
				return;
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		IDataModel model = this.getModel();
		Long userId = ContextUtil.getUserId();
		String appId = this.getView().getFormShowParameter().getAppId();
		Long orgId = 0L;
		Long ledgerOrgId = 0L;

		if ("bar_unaudit".equals(itemKey)) {
			Object billId = model.getValue("id");
			String billstatus = (String) this.getModel().getValue("billstatus");
			// 1. 只有已审核状态的单据才可以反审核
			// 2.假如已生成凭证，不允许反审核
			if (!"D".equals(billstatus) && !"E".equals(billstatus) || AccountBookUtil.isGenerateVoucher(billId)) {
				// "只有已审核且未生成凭证的数据可进行反审核。"
				this.getView().showTipNotification(
						ResManager.loadKDString("只有已审核且未生成凭证的数据可进行反审核。", "ManualTallyFormPlugin_3", "fi-fr-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		} else if (StringUtils.equals(itemKey, "bar_save")) {
			// Save and submit both reject standard amounts with the wrong precision before the
			// operation starts.
			this.checkStdAmountPrecision(evt);
		} else if (StringUtils.equals(itemKey, "bar_submit")) {
			this.checkStdAmountPrecision(evt);
		} else if (StringUtils.equals(itemKey, "bar_submit1")) {
			this.verifyOriAmountMustInput(evt);
			this.verifyCashFlowItemIsLeafWhenSubmit(evt);
		} else if (StringUtils.equals(itemKey, "bar_tpl_import")) {
			Object orgObj = this.getModel().getValue("tallycompany_id");
			if (orgObj == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ManualTallyFormPlugin_39", "fi-fr-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// A result of 1 from checkPermission means the user may query templates for this org.
			// Anything else blocks the import.
			orgId = Long.valueOf(orgObj.toString());

			int hasQueryPermission = PermissionServiceHelper.checkPermission(userId, orgId, "fr",
					"fr_manualtally_tpl", PermissionItemEnum.QUERY.getId());
			if (hasQueryPermission != 1) {
				// 无“模式单据”的“查看”权限，请联系管理员。
				this.getView().showErrorNotification(ResManager.loadKDString("无“模式单据”的“查看”权限，请联系管理员。",
						"ManualTallyFormPlugin_42", "fi-fr-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}

			this.showManualTallyTplListPage(null);
		}
	}

	/**
	 * Opens a modal single-select lookup of templates. Only approved (status "C") and enabled ones
	 * are listed, narrowed to the current org and account book when those are set. filters may be
	 * null or empty.
	 */
	private void showManualTallyTplListPage(List<QFilter> filters) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setLookUp(true);
		parameter.setBillFormId("fr_manualtally_tpl");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_templatetreelistf7");
		parameter.setF7Style(0);
		parameter.setMultiSelect(false);
		parameter.setShowTitle(false);
		parameter.setHasRight(true);
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		parameter.getOpenStyle().setInlineStyleCss(css);

		// 加上过滤条件，只显示审核通过并且启用的模式单据列表
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("status", "=", "C"));
		qFilters.add(new QFilter("enable", "=", "1"));
		Object orgIdObj = this.getModel().getValue("tallycompany_id");
		if (orgIdObj != null) {
			Long orgId = Long.valueOf(orgIdObj.toString());
			qFilters.add(new QFilter("tallycompany.id", "=", orgId));
		}
		// 添加账簿过滤条件
		Object accountbookIdObj = this.getModel().getValue("accountbook_id");
		if (accountbookIdObj != null) {
			Long accountbookId = Long.valueOf(accountbookIdObj.toString());
			qFilters.add(new QFilter("accountbook.id", "=", accountbookId));
		}

		if (!CollectionUtils.isEmpty(filters)) {
			qFilters.addAll(filters);
		}

		parameter.getListFilterParameter().setQFilters(qFilters);
		// The action id must match the one handled when the lookup closes, or the chosen template
		// is not applied.
		parameter.setCloseCallBack(new CloseCallBack(this, "bar_tpl_import_closecallback_actionid"));
		this.getView().showForm(parameter);
	}

}
