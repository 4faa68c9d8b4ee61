package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;
import kd.fi.fr.listener.BeforeExpItemF7SelectListener;
import kd.fi.fr.utils.AccountBookUtil;

/**
 * Form plugin of the manual tally bill.
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,
		RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

	private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);

	private static final String PASS_STATUS = "D";

	private static final String UNPASS_STATUS = "E";

	private static final String CALLBACKID_ACCOUNT_CHANGED = "accountChanged";

	private static final String CALLBACKID_ACCOUNT_SUBMIT = "submit";

	private static final String UNSUBMIT = "unsubmit";// 未提交状态

	private static final String APP_NUMBER = "fr";

	private static final String ValueType_1 = "1";

	private static final String ValueType_2 = "2";

	private static final String ValueType_3 = "3";

	private static final String Caller_BindData = "bindData";

	private static final String Caller_CreateNew = "createNew";

	private static final String CALLBACKID_ABSTRACT_CHANGED = "property_changed_abstract";

	private static final String ENTRY_ASSTACT = "asstactentry";

	private static final String ENTRY_MAINASSTACT = "mainasstactentry";

	private static final String ENTRY_TALLY = "tallyentryentity";// 关联核销分录

	private static final String KEY_ASSGRPDESC = "assgrpdesc";

	private static final String KEY_MAINASSGRPDESC = "maincfassgrp";

	private static final String KEY_CHANGEAPPLIER = "changeapplier";

	private static final String FLAG_TALLYENTRY_COPY = "copyentry";

	// 关联核销分录新增行或者插入行
	private static final String FLAG_TALLYENTRY_ADDROW_OR_INSERTROW = "tallyentry_addrow_or_insertrow";

	// 关联核销分录自动录入借方/贷方--原币金额
	private static final String FLAG_TALLYENTRY_AUTOFILL_DEBITORCREDIT = "flag_tallyentry_autofill_debitorcredit";

	// 关联核销分录自动录入本位币--原币金额
	private static final String FLAG_TALLYENTRY_AUTOFILL_ISCURRENCY = "flag_tallyentry_autofill_iscurrency";

	private static final String CACHE_BOOKTYPE_ID = "cache_booktype_id";

	private static final String CACHE_MANUAL_TALLY_TPL_ID = "cache_manual_tally_tpl_id";

	private static final String BOOKTYPE_RESET_FLAG = "booktype_reset_flag";

	private static final String KEY_ABSTRACT = "abstract";

	private static final String OP_GENVOUCHER = "genvoucher";// 生成凭证

	private static final String OP_DELVOUCHER = "deletevoucher";// 删除凭证

	private static final String IMPORTTAG_Y = "1";// 导入标志-是

	private static final String VERIFYTAG_N = "N";// 核销标志-否

	private static final String CACHE_IS_SUBMIT = "is_submit";// 是否已提交

	private int oriamountChangeCount = 0;// 原币金额事件触发次数

	private int standardLoanstanamountChangeCount = 0;// 折算金额事件触发次数

	private int priceChangeCount = 0;// 单价事件触发次数

	private int rateChangeCount = 0;// 汇率事件触发次数

	private static final String SUBMIT_FLAG = "1";

	private static final String OP_ASSGRPDEFVAL = "assgrpdefval";

	private static final String CALLBACKID_RATEVERIFYTAG_CHANGED_COPY = "CALLBACKID_RATEVERIFYTAG_CHANGED_COPY";

	private static final String CALLBACKID_RATEVERIFYTAG_CHANGED = "CALLBACKID_RATEVERIFYTAG_CHANGED";

	private static final String BAR_SETTINGS = "bar_settings";

	private static final String BAR_TPL_IMPORT = "bar_tpl_import";

	private static final String BAR_TPL_EXPORT = "bar_tpl_export";

	private static final String OP_TPL_IMPORT = "tpl_import";

	private static final String OP_TPL_EXPORT = "tpl_export";

	private static final String OP_SETTINGS = "settings";

	private static final String BAR_TPL_IMPORT_CLOSECALLBACK_ACTIONID = "bar_tpl_import_closecallback_actionid";

	private static final String BAR_TPL_EXPORT_CLOSECALLBACK_ACTIONID = "bar_tpl_export_closecallback_actionid";

	private static String[] DATE_PARSE_PATTERNS = { "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM", "yyyy/MM/dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM", "yyyy.MM.dd",
			"yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm", "yyyy.MM" };

	private static final String KEY_STANDARDAMOUNT = "standardamount";

	private static final String KEY_LOANSTANAMOUNT = "loanstanamount";

	@Override
	public void registerListener(EventObject evt) {
		addClickListeners(new String[] { KEY_ASSGRPDESC, KEY_MAINASSGRPDESC, KEY_CHANGEAPPLIER, KEY_ABSTRACT });
		addItemClickListeners(new String[] { "createvoucher", BAR_SETTINGS, BAR_TPL_IMPORT, BAR_TPL_EXPORT });
		BasedataEdit maincf = (BasedataEdit) this.getView().getControl("maincfitem");
		maincf.addBeforeF7SelectListener(this);

		String writeoff = (String) this.getModel().getValue("writeoff");
		// Row click handling on the tally entry is registered only when the bill is not a
		// write-off bill ("2").
		if (!"2".equals(writeoff)) {
			EntryGrid entryGrid = this.getView().getControl(ENTRY_TALLY);
			entryGrid.addRowClickListener(this);
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// 核算组织F7
		BasedataEdit tallycompany = (BasedataEdit) getControl("tallycompany");
		tallycompany.addBeforeF7SelectListener(this);
		// 账簿F7
		BasedataEdit biztype = (BasedataEdit) getControl("accountbook");
		biztype.addBeforeF7SelectListener(this);
		// 币别F7
		BasedataEdit currency = (BasedataEdit) getControl("cuscurrency");
		currency.addBeforeF7SelectListener(this);
		// 科目
		BasedataEdit account = (BasedataEdit) getControl("account");
		account.addBeforeF7SelectListener(this);
		// 关联核销分录--setrowdata
		EntryGrid entryGrid = this.getView().getControl(ENTRY_TALLY);
		entryGrid.addSetRowDataListener(this);
		// 关联核销分录--databind
		entryGrid.addDataBindListener(this);
		// 获取实体名，传递给F7过滤监听器使用
		String entityName = this.getModel().getDataEntityType().getName();
		// 业务类型(带核算组织过滤的业务项目F7)
		BasedataEdit biztypeF7 = (BasedataEdit) getControl("biztype");
		// The business type F7 is filtered by the tally organisation, passed as the listener's org
		// field.
		biztypeF7.addBeforeF7SelectListener(
				new BeforeBusItemF7SelectListener(this.getView(), entityName, "tallycompany", "org"));
		// 费用项目(带核算组织、业务类型过滤的费用项目F7)
		BasedataEdit expenseItemF7 = (BasedataEdit) getControl("bizdetailtype");
		expenseItemF7.addBeforeF7SelectListener(
				new BeforeExpItemF7SelectListener(this.getView(), entityName, "tallycompany", "org", "biztype"));
		// 工具栏按钮的点击事件
		this.addItemClickListeners("tbmain", "advcontoolbarap");
		// 期间
		BasedataEdit periodF7 = (BasedataEdit) getControl("period");
		periodF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		iniBillInfo();
		// A new bill has no account yet, so account-linked and currency fields start hidden. The
		// expense item, expiry date and cash flow fields start disabled or hidden too.
		setLinkedFieldVisiableWithAccountChanged(false, null);
		setCurrencyFieldVisiableWithAccountChanged(false);
		setBizProjectEnable(false);
		setExpiredateVisible(false);
		setCashFlowVisible(false);
		extracted();
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity();

		String sourcebillid = (String) model.getValue("sourcebillid");
		String writeoff = (String) model.getValue("writeoff");

		// Only a write-off bill ("2") with no recorded source looks up its source bill through the
		// conversion tracker. The first tracked row's source bill id is stored; any further rows
		// are ignored.
		if (StringUtils.isEmpty(sourcebillid) && StringUtils.equals(writeoff, "2")) {

			Long id = dataEntity.getLong("id");
			Map<Long, List<BFRow>> sourceBills = BFTrackerServiceHelper.findDirtSourceBills("fr_manualtallybill",
					new Long[] { id });

			if (sourceBills.containsKey(id)) {
				List<BFRow> bfRows = sourceBills.get(id);
				if (!bfRows.isEmpty()) {
					BFRow bfRow = bfRows.get(0);
					BFRowId sId = bfRow.getSId();
					Long billId = sId.getBillId();
					// The write is wrapped in beginInit/endInit so it counts as part of loading,
					// not as a user edit of sourcebillid.
					dataEntity.beginInit();
					model.setValue("sourcebillid", String.valueOf(billId));
					dataEntity.endInit();
				}
			}
		}
	}

	/**
	 * 设置费用项目是否可编辑
	 */
	private void setBizProjectEnable(boolean enable) {
		this.getView().setEnable(enable, new String[] { "bizdetailtype" });
	}

	/**
	 * 设置到期日期是否可见
	 */
	private void setExpiredateVisible(boolean visible) {
		this.getView().setVisible(visible, new String[] { "expiredate" });
	}

	/**
	 * 设置现金流量字段是否可见
	 */
	private void setCashFlowVisible(boolean visible) {
		this.getView().setVisible(visible, new String[] { "maincfitem" });
		this.getView().setVisible(visible, new String[] { "maincfassgrp" });
		this.getView().setVisible(visible, new String[] { "maincfamount" });
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// A copy starts unsubmitted, so the submitted flag cached for the source page is dropped.
		this.getPageCache().remove(CACHE_IS_SUBMIT);
		// 标记为复制
		this.getView().getPageCache().put("iscopy", "1");
		IDataModel model = this.getModel();
		// 重新初始化申请人信息
		this.initApplierBaseInfo(Caller_CreateNew);
		// 重置核销标识
		model.setValue("writeoff", "1");
		// 是否生成凭证-未生成
		model.setValue("isgenvoucher", "0");
		// The pk id in the show parameter is used as the source bill whose entries are reloaded
		// into the copy.
		Long sourceId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
		this.rebuildSubEntryData(sourceId, model); // 重载分录

		DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
		if (biztype != null) {
			// The expense item is editable only once a business type is chosen, since its F7
			// filters by business type.
			setBizProjectEnable(true);
		} else {
			setBizProjectEnable(false);
		}

		DynamicObject accountBook = (DynamicObject) model.getValue("accountbook");
		DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
		if (accountBook != null && tallyCompany != null) {
			long bookTypeId = accountBook.getLong("id");
			long orgId = tallyCompany.getLong("id");
			Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(orgId, bookTypeId);
			Long periodType = priodMap.get("periodType");
			// A missing or zero period type skips the whole re-resolution below. Accounts, cash
			// flow items and rates then stay as copied.
			if (periodType != null && !periodType.equals(0L)) {
				Date beginDate = this.getCurPeriodBeginDate(orgId, bookTypeId);
				// With no current period begin date the period is left as copied, and the rows are
				// still resolved against it.
				if (beginDate != null) {
					setPeriodWithDateChanged(new Date(), beginDate, periodType);
				}


				DynamicObject period = (DynamicObject) model.getValue("period");
				if (period != null) {
					Long periodId = period.getLong("id");
					Date periodEndDate = period.getDate("enddate");

					Long accountTableId = getAccountTableId(orgId, bookTypeId, periodId);


					DynamicObjectCollection currTallyEntries = model.getEntryEntity(ENTRY_TALLY);

					// 科目
					Set<String> accountNums = currTallyEntries.stream()
							.map(row -> row.getDynamicObject("account"))
							.filter(Objects::nonNull)
							.map(accountRowObj -> accountRowObj.getString("number"))
							.collect(Collectors.toSet());

					// Rows without a cash flow item are filtered out before the cast, so the set
					// holds only real item numbers.
					Set<String> maincfitemNums = currTallyEntries.stream().filter(r -> r.get("maincfitem")!=null)
							.map(obj -> (DynamicObject) obj.get("maincfitem"))
							.map(cfItem -> (String) cfItem.get("number"))
							.collect(Collectors.toSet());

					// The lookup only runs when some row has a cash flow item. Otherwise the empty
					// map is never read, because no row reaches the lookup.
					Map<String, CashFlowItemVO> cashFlowCashMap = new HashMap<>(maincfitemNums.size());
					if (!maincfitemNums.isEmpty()) {
						cashFlowCashMap = CashFlowItemHelper.loadForVersion(maincfitemNums.toArray(new String[0]), orgId,period.getLong("id"));
					}


					Map<String, Long> acctID = getAcctID(accountTableId, accountNums, orgId, periodEndDate);

					for (int i = 0; i < currTallyEntries.size(); i++) {

						DynamicObject tallyRow = (DynamicObject) currTallyEntries.get(i);

						DynamicObject accountObj = tallyRow.getDynamicObject("account");
						if (accountObj != null) {
							String accountNum = accountObj.getString("number");
							Long acctId = acctID.get(accountNum);
							model.setValue("account", acctId, i);

							// An account number not found for this organisation, or not a detail
							// account, raises an error and clears the row's account. Only resolved
							// rows get their rate date reset to the book date.
							if (!acctID.containsKey(accountNum)) {

								String msg = String.format(ResManager.loadKDString("该组织下未找到编码为：%s的科目数据，或该科目不是明细科目。", "ManualTallyFormPlugin_23", "fi-fr-formplugin", new Object[0]), accountNum);

								this.getView().showErrorNotification(msg);
								clearProperty("account", 0L, i);
							} else {
								model.setValue("ratedate", this.getModel().getValue("bookdate"), i);
								DynamicObject maincfitem = (DynamicObject) tallyRow.getDynamicObject("maincfitem");
								if (maincfitem != null) {
									String maincfitemNumber = (String) maincfitem.get("number");
									// 取当前行模型中的现金流量项目编码
									DynamicObject newMaincfitem = (DynamicObject) model.getValue("maincfitem", i);
									if (newMaincfitem != null) {

										maincfitemNumber = newMaincfitem.getString("number");

										// The item is re-bound to the id of the version loaded for
										// this organisation and period. An item missing from that
										// version is cleared with the same message as a non-leaf
										// item.
										CashFlowItemVO cashFlowItemVO = cashFlowCashMap.get(maincfitemNumber);
										if (cashFlowItemVO != null) {
											model.setValue("maincfitem", cashFlowItemVO.getId(), i);
											// 是否末级
											Boolean leaf = cashFlowItemVO.getLeaf();
											if (!leaf) {
												// 不是末级 清空值
												this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0]), i + 1));
												this.getModel().setValue("maincfitem", null, i);
											}
										} else {
											// 未找到对应版本的项目 清空值
											this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0]), i + 1));
											this.getModel().setValue("maincfitem", null, i);
										}
									}
								}
							}
						}
					}
					// Assistant groups are rebuilt only after the accounts above are re-resolved,
					// and rates are checked last.
					rebuildSubEntryAssgrp(sourceId, model);

					rebuildRateTypeAndRate(true);
				}
			}
		}

		// 如果费用项目未启用则清空
		DynamicObject bizDetailType = (DynamicObject) model.getValue("bizdetailtype");
		if (bizDetailType != null) {
			// Expense items and business types copied from the source are kept only while their
			// enable value is "1".
			if (!"1".equals(bizDetailType.get("enable"))) {
				model.setValue("bizdetailtype", null);
			}
		}

		// 如果业务类型未启用则清空
		DynamicObject bizType = (DynamicObject) model.getValue("biztype");
		if (bizType != null) {
			if (!"1".equals(bizType.get("enable"))) {
				model.setValue("biztype", null);
			}
		}

		// 重载表单布局
		this.getView().updateView("flexpanelap");
	}

	/**
	 * With isShowConfirm true, each tally row's rate type and rate are compared with the system
	 * rate. Any mismatch asks the user through CALLBACKID_RATEVERIFYTAG_CHANGED_COPY. With false,
	 * every row's rate is recalculated from its rate date without asking.
	 */
	private void rebuildRateTypeAndRate(boolean isShowConfirm) {

		DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity(ENTRY_TALLY);
		if (isShowConfirm) {

			// The header currency must be set here; it is the target currency for every row's rate
			// lookup.
			Long dstCurrency = ((DynamicObject) this.getModel().getValue("currency")).getLong("id");

			boolean isNotSame = sourceTallyEntries.stream().anyMatch((entryRow) -> {
				RateType rateType = RateType.getRateType(entryRow.getString("ratetype"));
				BigDecimal exrate = entryRow.getBigDecimal("exrate");
				long exchangerateId = entryRow.getLong("exchangerate.id");
				long cuscurrencyId = entryRow.getLong("cuscurrency.id");
				Date ratedate = entryRow.getDate("ratedate");
				ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(
                        exchangerateId,
                        cuscurrencyId,
                        dstCurrency, ratedate);
				BigDecimal sysRate = BigDecimal.ZERO;
				RateType sysRateType = RateType.DIRECT_RATE;

				if (exchangeRate != null && exchangeRate.getValue() != null) {
					sysRate = exchangeRate.getValue();
					sysRateType = exchangeRate.getRateType();
				}
				// compareTo ignores scale, so a row rate of 7.10 matches a system rate of 7.1000,
				// which equals would reject. A row with no system rate is compared against zero as
				// a direct rate, so any non-zero row rate counts as a mismatch.
				return sysRateType != rateType || exrate.compareTo(sysRate) != 0;
			});

			if (isNotSame) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
						CALLBACKID_RATEVERIFYTAG_CHANGED_COPY, this);

				this.getView().showConfirm(ResManager.loadKDString("当前汇率值与系统汇率值不一致，是否更新为系统汇率值？",
                        "ManualTallyFormPlugin_50", "fi-fr-formplugin", new Object[0]), MessageBoxOptions.YesNo,
						confirmCallBacks);
			} else {
				if ((boolean) this.getModel().getValue("rateverifytag")) {
					this.getModel().setValue("rateverifytag", false);
					// Clearing the tag is reset as unchanged, so a copy whose rates already match
					// is not reported as edited.
					this.getModel().setDataChanged(false);
				}
			}
		} else {
			for (int i = 0; i < sourceTallyEntries.size(); i++) {
				setExRateWithRateDateChanged(i);
			}
		}
	}

	/**
	 * The item is looked up by number in gl_cashflowitem, and the first selected field is isleaf.
	 * A non-leaf item is cleared from the given row with a tip naming the 1-based row number.
	 */
	private void verifyCashFlowItemIsLeafWhenCopy(int rowIndex, String maincfitemNumber) {
		// 主表项目末级节点判断
		QFilter filter = new QFilter("number", "=", maincfitemNumber);
		DynamicObject isLeaf = QueryServiceHelper.queryOne("gl_cashflowitem", "isleaf", new QFilter[]{filter});
		Boolean isLeafResult = (Boolean)isLeaf.get(0);
		if (!isLeafResult) {
			// 不是末级 清空值
			this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0]), rowIndex + 1));
			this.getModel().setValue("maincfitem", null, rowIndex);
		}
	}

}
