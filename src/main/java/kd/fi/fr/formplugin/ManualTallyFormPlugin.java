/*
 * Runs the manual tally bill form. On create, load, copy, import and template import it fills the
 * header: applier, accounting org, account book, base currency, exchange-rate table and period. As
 * fields change, it keeps each tally entry row's oriamount, rate, debit and credit standard
 * amounts, quantity and price in step. Nested model writes re-enter propertyChanged, so four int
 * counters mark which recalculation is running and stop the others from writing back. Page-cache
 * keys carry state between events, and dialog answers return through confirmCallBack and
 * closedCallBack by callback id.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fr.dto.AccountBookInfo;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.PermissionItemEnum;
import kd.fi.fr.helper.ManualTallyBillHelper;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;
import kd.fi.fr.listener.BeforeExpItemF7SelectListener;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.DynamicObjectUtils;
import kd.fi.fr.utils.FormOperateUtil;
import kd.fi.fr.utils.PeriodUtil;
import com.alibaba.fastjson.JSON;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.client.utils.DateUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Form plugin of the manual tally bill.
 */
public class ManualTallyFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,
		RowClickEventListener, EntryGridSetRowDataListener, EntryGridBindDataListener {

	/**
	 * Records the timing markers written by entryGridBindData and the errors met while mapping
	 * accounting dimensions and import data.
	 */
	private static final Log log = LogFactory.getLog(ManualTallyFormPlugin.class);

	private static final String PASS_STATUS = "D";

	private static final String UNPASS_STATUS = "E";

	/**
	 * Same string as the callback id that confirmCallBack matches for the account-book switch
	 * confirm raised in propertyChanged.
	 */
	private static final String CALLBACKID_ACCOUNT_CHANGED = "accountChanged";

	/**
	 * Same string as the callback id of the confirm that beforeDoOperation shows when submit
	 * validation collects warnings.
	 */
	private static final String CALLBACKID_ACCOUNT_SUBMIT = "submit";

	private static final String UNSUBMIT = "unsubmit";// 未提交状态

	private static final String APP_NUMBER = "fr";

	private static final String ValueType_1 = "1";

	private static final String ValueType_2 = "2";

	private static final String ValueType_3 = "3";

	private static final String Caller_BindData = "bindData";

	private static final String Caller_CreateNew = "createNew";

	/**
	 * Same string as the callback id of the "import matching template" confirm raised when the
	 * header abstract changes.
	 */
	private static final String CALLBACKID_ABSTRACT_CHANGED = "property_changed_abstract";

	private static final String ENTRY_ASSTACT = "asstactentry";

	private static final String ENTRY_MAINASSTACT = "mainasstactentry";

	private static final String ENTRY_TALLY = "tallyentryentity";// 关联核销分录

	private static final String KEY_ASSGRPDESC = "assgrpdesc";

	private static final String KEY_MAINASSGRPDESC = "maincfassgrp";

	private static final String KEY_CHANGEAPPLIER = "changeapplier";

	/**
	 * Same string as the page-cache flag that beforeDoOperation sets for CopyEntryRow and
	 * afterAddRow reads and removes.
	 */
	private static final String FLAG_TALLYENTRY_COPY = "copyentry";

	// 关联核销分录新增行或者插入行
	private static final String FLAG_TALLYENTRY_ADDROW_OR_INSERTROW = "tallyentry_addrow_or_insertrow";

	// 关联核销分录自动录入借方/贷方--原币金额
	private static final String FLAG_TALLYENTRY_AUTOFILL_DEBITORCREDIT = "flag_tallyentry_autofill_debitorcredit";

	// 关联核销分录自动录入本位币--原币金额
	private static final String FLAG_TALLYENTRY_AUTOFILL_ISCURRENCY = "flag_tallyentry_autofill_iscurrency";

	/**
	 * Same string as the page-cache key that holds the previous account book id while the
	 * book-switch confirm is open.
	 */
	private static final String CACHE_BOOKTYPE_ID = "cache_booktype_id";

	private static final String CACHE_MANUAL_TALLY_TPL_ID = "cache_manual_tally_tpl_id";

	/**
	 * Same string as the flag that tells propertyChanged that an account-book write is a restore
	 * after a "no" answer, so it must not prompt again.
	 */
	private static final String BOOKTYPE_RESET_FLAG = "booktype_reset_flag";

	private static final String KEY_ABSTRACT = "abstract";

	private static final String OP_GENVOUCHER = "genvoucher";// 生成凭证

	private static final String OP_DELVOUCHER = "deletevoucher";// 删除凭证

	private static final String IMPORTTAG_Y = "1";// 导入标志-是

	private static final String VERIFYTAG_N = "N";// 核销标志-否

	/**
	 * Same string as the page-cache key that holds "1" once the user has agreed to submit despite
	 * warnings; beforeDoOperation then skips the confirm.
	 */
	private static final String CACHE_IS_SUBMIT = "is_submit";// 是否已提交

	/**
	 * Raised around oriamount handling and around the standard-amount writes in
	 * setStandardAmountWithRateChanged. While it is above zero, a price change does not recompute
	 * oriamount, and amoutchange does not back-compute oriamount from a standard amount.
	 */
	private int oriamountChangeCount = 0;// 原币金额事件触发次数

	/**
	 * Raised by amoutchange and by the oribackcal branch of setStandardAmountWithRateChanged.
	 * While it is above zero, the oriamount handler does not convert oriamount back into
	 * standardamount or loanstanamount, which stops a ping-pong between the two.
	 */
	private int standardLoanstanamountChangeCount = 0;// 折算金额事件触发次数

	/**
	 * Raised while quantities or price is being handled. While it is above zero, the oriamount
	 * handler skips the unit-price back-calculation, so a price the user typed is not overwritten
	 * by one derived from the amount it just produced.
	 */
	private int priceChangeCount = 0;// 单价事件触发次数

	/**
	 * Raised while exrate is being handled. While it is above zero, exrateBackCalWithAmountChanged
	 * does nothing, so the standard amount that a rate change produces cannot re-derive the rate.
	 */
	private int rateChangeCount = 0;// 汇率事件触发次数

	private static final String SUBMIT_FLAG = "1";

	private static final String OP_ASSGRPDEFVAL = "assgrpdefval";

	/**
	 * Same string as the callback id of the rate-mismatch confirm shown after a copy;
	 * confirmCallBack removes the "iscopy" flag when it returns.
	 */
	private static final String CALLBACKID_RATEVERIFYTAG_CHANGED_COPY = "CALLBACKID_RATEVERIFYTAG_CHANGED_COPY";

	/**
	 * Same string as the callback id of the rate-mismatch confirm shown when bookdate changes on a
	 * bill with rateverifytag set.
	 */
	private static final String CALLBACKID_RATEVERIFYTAG_CHANGED = "CALLBACKID_RATEVERIFYTAG_CHANGED";

	private static final String BAR_SETTINGS = "bar_settings";

	private static final String BAR_TPL_IMPORT = "bar_tpl_import";

	private static final String BAR_TPL_EXPORT = "bar_tpl_export";

	private static final String OP_TPL_IMPORT = "tpl_import";

	private static final String OP_TPL_EXPORT = "tpl_export";

	private static final String OP_SETTINGS = "settings";

	private static final String BAR_TPL_IMPORT_CLOSECALLBACK_ACTIONID = "bar_tpl_import_closecallback_actionid";

	private static final String BAR_TPL_EXPORT_CLOSECALLBACK_ACTIONID = "bar_tpl_export_closecallback_actionid";

	/**
	 * Accepted formats for an imported bookdate string, tried in order by DateUtils.parseDate in
	 * beforeImportData and queryImportBasedata; dash, slash and dot separators are accepted, with
	 * or without a time.
	 */
	private static String[] DATE_PARSE_PATTERNS = { "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM", "yyyy/MM/dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM", "yyyy.MM.dd",
			"yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm", "yyyy.MM" };

	private static final String KEY_STANDARDAMOUNT = "standardamount";

	private static final String KEY_LOANSTANAMOUNT = "loanstanamount";

	/**
	 * Registers the click handlers of the two dimension description cells, the change-applier
	 * switch and the abstract field, and the item handlers of the voucher, settings and template
	 * toolbar buttons. It also adds this plugin as F7 filter for the main cash flow item.
	 */
	@Override
	public void registerListener(EventObject evt) {
		addClickListeners(new String[] { KEY_ASSGRPDESC, KEY_MAINASSGRPDESC, KEY_CHANGEAPPLIER, KEY_ABSTRACT });
		addItemClickListeners(new String[] { "createvoucher", BAR_SETTINGS, BAR_TPL_IMPORT, BAR_TPL_EXPORT });
		BasedataEdit maincf = this.getView().getControl("maincfitem");
		maincf.addBeforeF7SelectListener(this);

		// A bill whose writeoff is "2" gets no row-click listener on the tally grid, so the
		// double-click amount swap in entryRowDoubleClick is not offered for it.
		String writeoff = (String) this.getModel().getValue("writeoff");
		if (!"2".equals(writeoff)) {
			EntryGrid entryGrid = this.getView().getControl(ENTRY_TALLY);
			entryGrid.addRowClickListener(this);
		}
	}

	/**
	 * Adds the F7 filters. Org, book, row currency, account and period go through beforeF7Select
	 * here. Business type and expense item get dedicated listeners that filter by the selected
	 * tallycompany, and by biztype for the expense item.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// 核算组织F7
		BasedataEdit tallycompany = getControl("tallycompany");
		tallycompany.addBeforeF7SelectListener(this);
		// 账簿F7
		BasedataEdit accountBook = getControl("accountbook");
		accountBook.addBeforeF7SelectListener(this);
		// 币别F7
		BasedataEdit currency = getControl("cuscurrency");
		currency.addBeforeF7SelectListener(this);
		// 科目
		BasedataEdit account = getControl("account");
		account.addBeforeF7SelectListener(this);
		// 关联核销分录--setrowdata
		EntryGrid entryGrid = this.getView().getControl(ENTRY_TALLY);
		entryGrid.addSetRowDataListener(this);
		// 关联核销分录--databind
		entryGrid.addDataBindListener(this);
		// 获取实体名，传递给F7过滤监听器使用
		String entityName = this.getModel().getDataEntityType().getName();
		// 业务类型(带核算组织过滤的业务项目F7)
		BasedataEdit biztypeF7 = getControl("biztype");
		// The listener receives the entity name and the field keys "tallycompany" and "org" so
		// that it can read the org that limits the business items.
		biztypeF7.addBeforeF7SelectListener(
				new BeforeBusItemF7SelectListener(this.getView(), entityName, "tallycompany", "org"));
		// 费用项目(带核算组织、业务类型过滤的费用项目F7)
		BasedataEdit expenseItemF7 = getControl("bizdetailtype");
		expenseItemF7.addBeforeF7SelectListener(
				new BeforeExpItemF7SelectListener(this.getView(), entityName, "tallycompany", "org", "biztype"));
		// 工具栏按钮的点击事件
		this.addItemClickListeners("tbmain", "advcontoolbarap");
		// 期间
		BasedataEdit periodF7 = getControl("period");
		periodF7.addBeforeF7SelectListener(this);
	}

	/**
	 * Order matters: iniBillInfo first sets applier, org, main book, base currency and rate table.
	 * The quantity, price, currency, expire-date and cash flow columns then start hidden, the
	 * expense item starts locked, and the period is derived last because it needs the org and book
	 * set above.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		iniBillInfo();
		setLinkedFieldVisiableWithAccountChanged(false, null);
		setCurrencyFieldVisiableWithAccountChanged(false);
		setBizProjectEnable(false);
		setExpiredateVisible(false);
		setCashFlowVisible(false);
		setPeriodWithBookDate();
	}

	/**
	 * For a writeoff bill ("2") that has no sourcebillid yet, looks up the bill it was pushed from
	 * through the business-flow tracker and stores that bill's id as a string.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity();

		String sourcebillid = (String) model.getValue("sourcebillid");
		String writeoff = (String) model.getValue("writeoff");

		if (StringUtils.isEmpty(sourcebillid) && StringUtils.equals(writeoff, "2")) {

			Long id = dataEntity.getLong("id");
			// The result is keyed by target bill id; only the first source row found is used.
			Map<Long, List<BFRow>> sourceBills = BFTrackerServiceHelper.findDirtSourceBills("fr_manualtallybill",
					new Long[] { id });

			if (sourceBills.containsKey(id)) {
				List<BFRow> bfRows = sourceBills.get(id);
				if (!bfRows.isEmpty()) {
					BFRow bfRow = bfRows.get(0);
					BFRowId sId = bfRow.getSId();
					Long billId = sId.getBillId();
					// The write is bracketed by beginInit/endInit, the same init-mode bracket the
					// plugin uses elsewhere to set a value without running its change handling.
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
		// Only the expense item field is toggled; afterBindData, afterCopyData and the biztype
		// handling call it with biztype non-null as the switch.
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
		// The item, its dimension description and its amount are shown or hidden together so the
		// three columns never appear partly.
		this.getView().setVisible(visible, new String[] { "maincfitem" });
		this.getView().setVisible(visible, new String[] { "maincfassgrp" });
		this.getView().setVisible(visible, new String[] { "maincfamount" });
	}

	@Override
	public void afterCopyData(EventObject e) {
		// Resets state carried from the bill being copied, then copies the accounting-dimension
		// values, then re-resolves accounts, cash flow items and rates against the period the copy
		// lands in.
		super.afterCopyData(e);
		// A copy must start without the "agreed to submit despite warnings" flag, or its first
		// submit would skip the warning confirm.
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
		// The show parameter still carries the id of the bill being copied; rebuildSubEntryData
		// and rebuildSubEntryAssgrp load that bill again to read its dimension values.
		Long sourceId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
		// Copies dimension values by position: row i, sub-row j of the source fills row i, sub-row
		// j here.
		this.rebuildSubEntryData(sourceId, model); // 重载分录

		DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
		if (biztype != null) {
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
			// A period type of null or 0 skips the whole remap, so the copied accounts and items
			// stay as they were.
			if (periodType != null && !periodType.equals(0L)) {
				Date beginDate = this.getCurPeriodBeginDate(orgId, bookTypeId);
				if (beginDate != null) {
					// The period is chosen for the current date, not for the bookdate carried over
					// from the copied bill.
					setPeriodWithDateChanged(new Date(), beginDate, periodType);
				}


				DynamicObject period = (DynamicObject) model.getValue("period");
				if (period != null) {
					Long periodId = period.getLong("id");
					Date periodEndDate = period.getDate("enddate");

					// Throws KDBizException when the book has no account table for this period,
					// which stops the copy handling here.
					Long accountTableId = getAccountTableId(orgId, bookTypeId, periodId);


					DynamicObjectCollection currTallyEntries = model.getEntryEntity(ENTRY_TALLY);

					// 科目
					Set<String> accountNums = currTallyEntries.stream()
							.map(row -> row.getDynamicObject("account"))
							.filter(Objects::nonNull)
							.map(accountRowObj -> accountRowObj.getString("number"))
							.collect(Collectors.toSet());

					Set<String> maincfitemNums = currTallyEntries.stream().filter(r -> r.get("maincfitem")!=null)
							.map(obj -> (DynamicObject) obj.get("maincfitem"))
							.map(cfItem -> (String) cfItem.get("number"))
							.collect(Collectors.toSet());

					Map<String, CashFlowItemVO> cashFlowCashMap = new HashMap<>(maincfitemNums.size());
					if (!maincfitemNums.isEmpty()) {
						// Maps each item number to the item version valid for this org and period;
						// an empty number set skips the query and leaves the map empty.
						cashFlowCashMap = CashFlowItemHelper.loadForVersion(maincfitemNums.toArray(new String[0]), orgId,period.getLong("id"));
					}


					// Maps number to id, only for enabled leaf accounts of this table whose
					// validity covers the period end date.
					Map<String, Long> acctID = getAcctID(accountTableId, accountNums, orgId, periodEndDate);

					for (int i = 0; i < currTallyEntries.size(); i++) {

						DynamicObject tallyRow = currTallyEntries.get(i);

						DynamicObject accountObj = tallyRow.getDynamicObject("account");
						if (accountObj != null) {
							String accountNum = accountObj.getString("number");
							Long acctId = acctID.get(accountNum);
							// When the number is not in the map, acctId is null, so this write
							// clears the row's account before the error below is shown.
							model.setValue("account", acctId, i);

							if (!acctID.containsKey(accountNum)) {

								String msg = String.format(ResManager.loadKDString("该组织下未找到编码为：%s的科目数据，或该科目不是明细科目。", "ManualTallyFormPlugin_23", "fi-fr-formplugin", new Object[0]), accountNum);

								this.getView().showErrorNotification(msg);
								// Clears the related fields for that row; the 0L stands as the
								// previous value, which the "account" branch of clearProperty does
								// not read.
								clearProperty("account", 0L, i);
							} else {
								// Rows whose account resolved take the bookdate as their rate
								// date, ready for rebuildRateTypeAndRate below.
								model.setValue("ratedate", this.getModel().getValue("bookdate"), i);
								DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
								if (maincfitem != null) {
									String maincfitemNumber = (String) maincfitem.get("number");
									// 取当前行模型中的现金流量项目编码
									DynamicObject newMaincfitem = (DynamicObject) model.getValue("maincfitem", i);
									if (newMaincfitem != null) {

										maincfitemNumber = newMaincfitem.getString("number");

										CashFlowItemVO cashFlowItemVO = cashFlowCashMap.get(maincfitemNumber);
										if (cashFlowItemVO != null) {
											// Replaces the copied item with the version valid for
											// this period, looked up by number.
											model.setValue("maincfitem", cashFlowItemVO.getId(), i);
											// 是否末级
											Boolean leaf = cashFlowItemVO.getLeaf();
											// A non-leaf version cannot be booked, so it is
											// cleared with a tip naming the 1-based row; for
											// example index 2 is reported as row 3.
											if (!leaf) {
												// 不是末级 清空值
												this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0]), i + 1));
												this.getModel().setValue("maincfitem", null, i);
											}
										} else {
											// 未找到对应版本的项目 清空值
											this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0]), i + 1));
											// No version for this period was found; the item is
											// cleared and the same row message is shown.
											this.getModel().setValue("maincfitem", null, i);
										}
									}
								}
							}
						}
					}
					// Rebuilds each row's dimension lines from the current account and item
					// definitions, taking values from the source bill by dimension number.
					rebuildSubEntryAssgrp(sourceId, model);

					// Passing true compares the stored rates with the system rates and may raise
					// the copy confirm instead of overwriting them directly.
					rebuildRateTypeAndRate(true);
				}
			}
		}

		// 如果费用项目未启用则清空
		DynamicObject bizDetailType = (DynamicObject) model.getValue("bizdetailtype");
		if (bizDetailType != null) {
			// Only "1" counts as enabled; any other value clears the field, and the biztype
			// handling then locks the expense item.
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
	 * With isShowConfirm true it only checks: if any row's ratetype or exrate differs from the
	 * rate table value for its currency and rate date, it asks the user with the copy callback.
	 * Otherwise it clears rateverifytag and ends the copy. With false it fetches the system rate
	 * for every row at once.
	 */
	private void rebuildRateTypeAndRate(boolean isShowConfirm) {

		DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity(ENTRY_TALLY);
		if (isShowConfirm) {

			// The header currency is the target currency of every conversion.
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
				// When the table has no rate, the defaults are 0 and DIRECT_RATE. For example, a
				// row holding exrate 1 then counts as different from 0 and raises the confirm.
				BigDecimal sysRate = BigDecimal.ZERO;
				RateType sysRateType = RateType.DIRECT_RATE;

				if (exchangeRate != null && exchangeRate.getValue() != null) {
					sysRate = exchangeRate.getValue();
					sysRateType = exchangeRate.getRateType();
				}
				// Either a different rate type or a numerically different rate counts; compareTo
				// ignores scale, so 7.00 and 7.0000 match.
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
					// Clearing the flag is not a user edit, so the bill is marked unchanged again
					// and no save prompt follows.
					this.getModel().setDataChanged(false);
				}
				// No confirm follows, so the copy ends here and its flag is dropped.
				this.getView().getPageCache().remove("iscopy");
			}
		} else {
			for (int i = 0; i < sourceTallyEntries.size(); i++) {
				setExRateWithRateDateChanged(i);
			}
		}
	}

	/**
	 * Clears a row's main cash flow item with a tip when the item found by its number is not a
	 * leaf. The lookup filters by number only and takes the first field of the single row
	 * returned.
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

    /**
     * 导入模板后校验分录“现金流量分类”是否都是末级节点，不是的清空
     */
    private void verifyCashFlowItemIsLeafWhenImport(){
        // After a template import, clears every non-leaf main cash flow item on rows that have an
        // account and shows one tip listing their 1-based row numbers.
        DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity("tallyentryentity");
        StringBuffer errorBuf = new StringBuffer();
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            DynamicObject tallyRow = sourceTallyEntries.get(i);
            DynamicObject accountObj = tallyRow.getDynamicObject("account");
            if(accountObj != null){
                DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
                if(maincfitem != null){
                    boolean isLeafResult = maincfitem.getBoolean("isleaf");
                    if (!isLeafResult){
                        // Builds "2,5," and the trailing comma is cut below, giving "2,5" in the
                        // message.
                        errorBuf.append(i+1).append(",");
                        this.getModel().setValue("maincfitem",null,i);
                    }
                }
            }
        }
        if(!StringUtils.isEmpty(errorBuf)){
            String errorLine = errorBuf.toString();
            errorLine = errorLine.substring(0,errorLine.length()-1);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0]), errorLine));
        }
    }
    /**
     * 在提交按钮点击事件中校验现金流量分类是否都是末级节点
     */
    private void verifyCashFlowItemIsLeafWhenSubmit(BeforeItemClickEvent evt){
        // Runs on bar_submit1 clicks. It collects the same non-leaf rows as the import check but
        // keeps the values and cancels the click instead of clearing them.
        DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity("tallyentryentity");
        StringBuffer errorBuf = new StringBuffer();
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            DynamicObject tallyRow = sourceTallyEntries.get(i);
            DynamicObject accountObj = tallyRow.getDynamicObject("account");
            if(accountObj != null){
                DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
                if(maincfitem != null){
                    boolean isleaf = maincfitem.getBoolean("isleaf");
                    if (!isleaf){
                        errorBuf.append(i+1).append(",");
                    }
                }
            }
        }
        if(!StringUtils.isEmpty(errorBuf)){
            String errorBuffer = errorBuf.toString();
            errorBuffer = errorBuffer.substring(0,errorBuffer.length()-1);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行主表项目必须是末级节点，才可提交。", "ManualTallyFormPlugin_53", "fi-fr-formplugin", new Object[0]), errorBuffer));
            // Cancelling the item click stops the submit before any operation plugin runs.
            evt.setCancel(true);
        }

    }

    /**
     * Runs after each bind. It sets the date limits, the toolbar state for the bill status, the
     * field locks and the page-cache defaults; refreshes applier labels without overwriting
     * company, department or position ("bindData"); then updates the switch button, the amount
     * label and the expense-item lock.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.dateControl();
        this.setButtonVisible();
        this.fieldEditControl();
        this.putCache();
        this.initApplierBaseInfo("bindData");
        FormOperateUtil.setSwitchButtonVisible(this.getModel(), this.getView(), "changeapplier");
        this.initLableValue("bindData");
        DynamicObject biztype = (DynamicObject)this.getModel().getValue("biztype");
        if (biztype != null) {
            this.setBizProjectEnable(true);
        } else {
            this.setBizProjectEnable(false);
        }

        // Must come last so that the per-row locks of writeoff bills are applied after
        // fieldEditControl.
        this.setTallyEntryView();
    }

    /**
     * writeoff 为 2 时锁定各分录行的主表项目
     */
    private void setTallyEntryView() {
        // Locks the main cash flow item cell of every row when writeoff is "2"; propertyChanged
        // unlocks a row's cell again when its item is cleared.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int entryRowCount = model.getEntryRowCount("tallyentryentity");
        String writeoff = (String) model.getValue("writeoff");
        if (StringUtils.equals(writeoff,"2")) {
            for(int i = 0; i < entryRowCount; ++i) {
                view.setEnable(Boolean.valueOf(false), i, new String[]{"maincfitem"});
            }
        }

    }

    /**
     * Rebinding the grid sets, for every row, the currency and quantity column state that the
     * row's account demands. Accounts are loaded in one cached query into a Long-keyed map so that
     * rows do not each query them.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        log.info("【==性能检查==】 开始执行entryGridBindData___" + System.currentTimeMillis());
        EntryGridBindDataListener.super.entryGridBindData(e);
        IDataModel model = this.getModel();

        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        Set<Long> accountIds = new HashSet();

        for(int i = 0; i < tallyEntries.size(); ++i) {
            DynamicObject row = tallyEntries.get(i);
            DynamicObject account = row.getDynamicObject("account");
            if (account != null) {
                Long accountId = account.getLong("id");
                accountIds.add(accountId);
            }
        }

        // The id set has no duplicates, so accounts shared by several rows are loaded once.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", accountIds)};
        String selectField = "id, isqty, acctcurrency, currencyentry.currency";
        Map<Object, DynamicObject> actsMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", selectField, qFilters);
        // loadFromCache returns a map with Object keys; it is rebuilt keyed by getLong("id") so
        // that lookups with the rows' Long ids match.
        Map<Long, DynamicObject> accountsMap = new HashMap(actsMap.size());
        Iterator accountMain = actsMap.values().iterator();

        while(accountMain.hasNext()) {
            DynamicObject account = (DynamicObject)accountMain.next();
            accountsMap.put(account.getLong("id"), account);
        }
        log.info("【==性能检查==】 遍历分录查询会计科目结束___" + System.currentTimeMillis());
        // Stays true until some row has a quantity account; only then are unit, quantity and price
        // columns left visible.
        boolean hideField = true;

        for(int i = 0; i < tallyEntries.size(); ++i) {
            DynamicObject row = tallyEntries.get(i);
            DynamicObject account = row.getDynamicObject("account");
            if (account != null) {
                Long accountId = account.getLong("id");
                // Uses the preloaded map, so this call runs no query per row.
                this.setCurrencyFieldAction(accountId, i, accountsMap);
                if (accountsMap.get(accountId) != null) {
                    if (accountsMap.get(accountId).getBoolean("isqty")) {
                        //数量核算科目需显示并启用关联字段
                        this.setLinkedFieldVisiableWithAccountChanged(true, accountId);
                        // Quantity accounts show and unlock the unit, quantity and price cells of
                        // that row; other accounts lock them.
                        this.setLinkedFieldEnableWithAccountChanged(true, i);
                        hideField = false;
                    } else {
                        this.setLinkedFieldEnableWithAccountChanged(false, i);
                    }
                }
            }
        }
        log.info("【==性能检查==】 遍历分录判断字段锁定行性结束___" + System.currentTimeMillis());
        if(hideField) {
            this.setLinkedFieldVisiableWithAccountChanged(false, null);
        }
        // The expire-date column is shown when any row's account has accheck set, hidden
        // otherwise.
        boolean result = accheckVerify(this.getModel());
        if(!result) {
            this.setExpiredateVisible(false);
        } else {
            this.setExpiredateVisible(true);
        }
        // The cash flow columns are shown when any row has a cash, bank or cash-equivalent
        // account; unlike the delete handling, no data is cleared here.
        boolean cResult = cashFlowVerify(this.getModel());
        if(!cResult){
            this.setCashFlowVisible(false);
        }else {
            this.setCashFlowVisible(true);
        }
        log.info("【==性能检查==】 结束执行entryGridBindData___" + System.currentTimeMillis());
    }

    /**
     * Re-fetches the system rate for every row from its rate table, row currency and rate date;
     * rows lacking any of the three are skipped by setExRateWithRateDateChanged.
     */
    private void rebuildRateTypeAndRate() {
        DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity("tallyentryentity");
        for(int i = 0; i < sourceTallyEntries.size(); ++i) {
            this.setExRateWithRateDateChanged(i);
        }
        return;
    }

    /**
     * Routes clicks: the two description cells open their dimension editors for the current row,
     * and the change-applier switch goes to FormOperateUtil.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("assgrpdesc".equals(key)) {
            this.showAssgrpEdit();
        } else if ("maincfassgrp".equals(key)) {
            this.showMainAssgrpEdit();
        } else if ("changeapplier".equals(key)) {
            //校验是否申请人变更
            FormOperateUtil.clickSwitchButton(evt, this.getModel(), this.getView(), this, "changeapplier");
        }

    }

    /**
     * Only a bill with status "A" reacts. Double-clicking an empty debit or credit standard-amount
     * cell moves the opposite side's amount into it.
     */
    public void entryRowDoubleClick(RowClickEvent evt) {
        String status = (String)this.getModel().getValue("billstatus");
        if (status.equals("A")) {
            EntryGrid entryGrid = this.getControl("tallyentryentity");
            String nameField = entryGrid.getEntryState().getFocusField();
            // The focused column decides the direction; a double-click on any other column does
            // nothing.
            if (nameField.equals("standardamount")) {
                this.exchangeAmt("standardamount", "loanstanamount", evt.getRow());
            } else if (nameField.equals("loanstanamount")) {
                this.exchangeAmt("loanstanamount", "standardamount", evt.getRow());
            }
        }

    }

    /**
     * Swaps only when the clicked side is null or zero and the other side is non-zero. For example
     * standardamount 0 and loanstanamount 100: the target is set to 0 first, then the source to
     * 100, and the source's handler zeroes the credit side.
     */
    private void exchangeAmt(String source, String tar, int row) {
        EntryGrid entryGrid = this.getControl("tallyentryentity");
        BigDecimal s = (BigDecimal)entryGrid.getModel().getValue(source, row);
        BigDecimal t = (BigDecimal)entryGrid.getModel().getValue(tar, row);
        if ((s == null || s.signum() == 0) && t != null && t.signum() != 0) {
            entryGrid.getModel().setValue(tar, s, row);
            entryGrid.getModel().setValue(source, t, row);
        }

    }

    /**
     * Each branch matches one confirm raised elsewhere by its callback id, so the work the confirm
     * deferred runs only after the user answers.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        IDataModel dataModel = this.getModel();
        // Book switch: "yes" reloads the base currency and rate table for the new book and deletes
        // every entry row; "no" restores the previous book.
        if (StringUtils.equals("accountChanged", e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                Object bookType = dataModel.getValue("accountbook");
                if (bookType instanceof DynamicObject) {
                    Long bookTypeId = ((DynamicObject)bookType).getLong("id");
                    Object org = dataModel.getValue("tallycompany");
                    if (org == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]));
                        return;
                    }
                    Long orgId = ((DynamicObject)org).getLong("id");
                    //按组织和账簿类型重设汇率表和本位币
                    this.setExRateTableAndBaseCurrencyForLink(orgId, bookTypeId);
                }
                int entryCount = dataModel.getEntryRowCount("tallyentryentity");
                // Slot 0 keeps its default value 0 and the loop fills the rest, so the array lists
                // every row: with 3 rows it is 0, 1, 2.
                int[] rowIndex = new int[entryCount];

                for(int i = 1; i < entryCount; ++i) {
                    rowIndex[i] = i;
                }
                //选择账簿类型清空分录
                dataModel.deleteEntryRows("tallyentryentity", rowIndex);
            } else {
                // The cached value is JSON of the previous book id, 0 when the bill had none.
                Long hisBookTypeId = SerializationUtils.fromJsonString(this.getPageCache().get("cache_booktype_id"), Long.class);
                // Set before the write so that the accountbook handler in propertyChanged does not
                // raise the confirm again for this restore.
                this.getPageCache().put("booktype_reset_flag", "1");
                dataModel.setValue("accountbook", hisBookTypeId);
            }

            // Removed for both answers so that the next switch caches a fresh previous id.
            this.getPageCache().remove("cache_booktype_id");
        } else if (StringUtils.equals("submit", e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // With the flag set, beforeDoOperation lets the re-invoked submit through without
                // asking again.
                this.getPageCache().put("is_submit", "1");
                this.getView().invokeOperation("submit");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("提交失败。", "ManualTallyFormPlugin_68", "fi-fr-formplugin", new Object[0]));
            }
        } else if (StringUtils.equals("property_changed_abstract", e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // Reads back the template ids cached by the abstract handler; the list page is
                // then limited to those templates.
                List<Long> tplIds = (List)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cache_manual_tally_tpl_id"));
                List<QFilter> qFilters = new ArrayList(2);
                qFilters.add(new QFilter("id", "in", tplIds));
                this.showManualTallyTplListPage(qFilters);
            }
        } else {
            if (StringUtils.equals("CALLBACKID_RATEVERIFYTAG_CHANGED_COPY", e.getCallBackId())) {
                if (e.getResult() == MessageBoxResult.Yes) {
                    // Replaces every row's rate with the system rate before any amount is
                    // recomputed.
                    this.rebuildRateTypeAndRate(false);
                    //原币反算时按借方或贷方本位币金额重新计算各分录行
                    boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
                    if(oriBackCal){
                        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("tallyentryentity");
                        for (int i = 0; i < entryEntity.size(); i++) {
                            DynamicObject dynamicObject = entryEntity.get(i);
                            BigDecimal tallyAmount = dynamicObject.getBigDecimal("tallyamount");
                            BigDecimal loanamount = dynamicObject.getBigDecimal("loanamount");
                            BigDecimal standardamount = dynamicObject.getBigDecimal("standardamount");
                            BigDecimal loanstanamount = dynamicObject.getBigDecimal("loanstanamount");
                            // A row counts as debit when tallyamount is non-zero or all three
                            // checked amounts are zero. For example tallyamount 0, loanamount 50,
                            // loanstanamount 350 is credit, so oriamount is rebuilt from
                            // loanstanamount.
                            boolean isStandArdAmount = (BigDecimal.ZERO.compareTo(tallyAmount) != 0) || (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && BigDecimal.ZERO.compareTo(loanamount) == 0 && BigDecimal.ZERO.compareTo(loanstanamount) == 0);
                            if(isStandArdAmount){
                                changedAmount(standardamount,i);
                            }else {
                                changedAmount(loanstanamount,i);
                            }
                        }
                    }
                }
                // Runs for both answers: unit prices are recomputed from the amounts, and the copy
                // flag is dropped so later oriamount edits may back-compute rates again.
                this.priceBackCalAction(true);
                this.getView().getPageCache().remove("iscopy");
            } else if (StringUtils.equals("CALLBACKID_RATEVERIFYTAG_CHANGED", e.getCallBackId())) {
                if (e.getResult() == MessageBoxResult.Yes) {
                    // Clearing the flag lets onBookDateChanged update the period as well, because
                    // that update runs only while rateverifytag is false.
                    this.getModel().setValue("rateverifytag", Boolean.valueOf(false));
                    this.getModel().setDataChanged(false);
                    this.onBookDateChanged(this.getModel().getValue("bookdate"));
                } else {
                    // "No" restores the bookdate cached as JSON before the confirm, inside init
                    // mode, and redraws the field.
                    Date date = JSON.parseObject(this.getPageCache().get("BOOKDATE"), Date.class);
                    dataModel.beginInit();
                    dataModel.setValue("bookdate", date);
                    dataModel.endInit();
                    this.getView().updateView("bookdate");
                }
            }
        }

    }

    /**
     * After every operation the toolbar, field locks and switch button are re-applied for the new
     * status, then the branches below react to particular operation keys that succeeded.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IDataModel model = this.getModel();
        this.setButtonVisible();
        this.fieldEditControl();
        FormOperateUtil.setSwitchButtonVisible(this.getModel(), this.getView(), "changeapplier");
        // Once a save or submit succeeds, the accounting org can no longer be changed.
        if ((e.getSource() instanceof Save || e.getSource() instanceof Submit) && e.getOperationResult().isSuccess()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"tallycompany"});
        }

        if ("genvoucher".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            // The voucher is found through the tracker row whose sourcebillid is this bill's id;
            // with none found, no page opens.
            QFilter filter = new QFilter("sourcebillid", "=", model.getValue("id"));
            DynamicObject dapTracker = QueryServiceHelper.queryOne("ai_daptracker", "voucherid", new QFilter[]{filter});
            if (dapTracker != null) {
                this.showVoucherPage(dapTracker.getLong("voucherid"));
            }
        }

        // Opens the default-value page for accounting dimensions of the book that matches the
        // selected org and book type.
        if ("assgrpdefval".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            Long orgId = this.getBaseDataId("tallycompany");
            Long bookTypeId = this.getBaseDataId("accountbook");
            if (orgId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]));
                return;
            }

            if (bookTypeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择账簿类型。", "ManualTallyFormPlugin_7", "fi-fr-formplugin", new Object[0]));
                return;
            }

            AccountBookInfo bookInfo = AsstactTypeUtil.getBookFromAccSys(orgId, bookTypeId);
            if (bookInfo == null) {
                // No book in the accounting system matches; nothing is opened and no tip is shown.
                return;
            }

            Long bookId = bookInfo.getId();
            Long accountTableId = bookInfo.getAccountTableId();
            AsstactTypeUtil.showAssgrpDefVal(this.getView(), orgId, bookId, accountTableId);
        }

        if ("deletevoucher".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            // Marks the bills whose vouchers were deleted as having none ("0") and saves them.
            this.isGenVoucher(successPkIds, "0");
        }

        // Shared by the settings and template-export branches below.
        Object orgObj;
        Object bookTypeObj;
        Long orgId;
        if ("settings".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            orgObj = this.getModel().getValue("tallycompany_id");
            bookTypeObj = this.getModel().getValue("accountbook_id");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ManualTallyFormPlugin_39", "fi-fr-formplugin", new Object[0]));
                return;
            }

            if (bookTypeObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("账簿不能为空。", "ManualTallyFormPlugin_40", "fi-fr-formplugin", new Object[0]));
                return;
            }

            orgId = Long.valueOf(orgObj.toString());
            Long bookTypeId = Long.valueOf(bookTypeObj.toString());
            this.showSettingsBill(orgId, bookTypeId);
        }

        if ("tpl_export".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            Long userId = ContextUtil.getUserId();
            orgId = 0L;
            orgObj = this.getModel().getValue("tallycompany_id");
            // Both null and 0 count as no org selected.
            if (orgObj != null && !orgObj.equals(0L)) {
                orgId = Long.valueOf(orgObj.toString());
                bookTypeObj = this.getModel().getValue("accountbook_id");
                if (bookTypeObj != null && !bookTypeObj.equals(0L)) {
                    // checkPermission returns 1 when the user may add templates for this org; any
                    // other value stops the export.
                    int hasAddPermission = PermissionServiceHelper.checkPermission(userId, orgId, "fr", "fr_manualtally_tpl", PermissionItemEnum.ADD.getId());
                    if (hasAddPermission != 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“模式单据”的“新增”权限，请联系管理员。", "ManualTallyFormPlugin_43", "fi-fr-formplugin", new Object[0]));
                        return;
                    }

                    this.showManualTallyTplExportPage();
                    // Clears the "agreed to submit" flag after opening the export page.
                    this.getPageCache().remove("is_submit");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前核算组织的账簿类型为空，请联系管理员设置。", "ManualTallyFormPlugin_47", "fi-fr-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ManualTallyFormPlugin_39", "fi-fr-formplugin", new Object[0]));
            }
        }

        // After unsubmit the next submit must ask about warnings again.
        if ("unsubmit".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            this.getPageCache().remove("is_submit");
        }

    }

	/**
	 * Each F7 field gets its own filter: org list, books of the org, currencies allowed by the
	 * row's account, accounts of the period's table, periods for the bookdate, and valid cash flow
	 * items.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		BasedataEdit edit = (BasedataEdit)e.getSource();
		String fieldName = edit.getKey();
		if (StringUtils.equals(fieldName, "tallycompany")) {
			this.addTallyCompanyFilter(e);
		} else if (StringUtils.equals(fieldName, "accountbook")) {
			this.addBookTypeFilter(e);
		} else if (StringUtils.equals(fieldName, "cuscurrency")) {
			this.addCurrencyFilter(e);
		} else if (StringUtils.equals(fieldName, "account")) {
			String msg = this.addAccountFilter(e);
			if (msg != null) {
				this.getView().showTipNotification(msg);
			}
		} else if (StringUtils.equals(fieldName, "period")) {
			this.addPeriodFilter(e);
		} else if (StringUtils.equals(fieldName, "maincfitem")) {
			// 只能选择最末级且在所选期间有效的现金流量项目
			e.getCustomQFilters().add(new QFilter("isleaf", "=", "1"));
			e.getCustomQFilters().add(new QFilter("isprefit", "=", false));
			e.getCustomQFilters().add(new QFilter("direction", "!=", "b"));
			DynamicObject period = ((DynamicObject) model.getValue("period"));
			if (period != null) {
				Object enddate = period.get("enddate");
				// The item must have started by the period end date and end strictly after it, so
				// an item whose enddate equals the period end is not offered.
				e.getCustomQFilters().add(new QFilter("startdate", "<=", enddate));
				e.getCustomQFilters().add(new QFilter("enddate", ">", enddate));
			}
		}
	}

    /**
     * Central change handler. Writeoff bills ("2") only react to bookdate, cash flow item and org
     * or book changes; all other bills dispatch by property name to the recalculations below.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        Boolean ignoreReloadDataModel = (Boolean) this.getModel().getContextVariable("IGNORE_RELOADDATAMODEL");
        // A caller that sets IGNORE_RELOADDATAMODEL in the model context suppresses all handling,
        // including the base class.
        if (ignoreReloadDataModel != null && ignoreReloadDataModel) {
            return;
        }
        super.propertyChanged(e);
        IDataModel dataModel = this.getModel();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is read, so a batch change is handled as if only its
        // first row changed.
        Object propValue = valueSet[0].getNewValue();
        Object hisValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        String propName = e.getProperty().getName();
        String writeoff = (String) this.getModel().getValue("writeoff");
        if ("2".equals(writeoff)) {
            if (!"tallycompany".equals(propName) && !"accountbook".equals(propName)) {
                if ("bookdate".equals(propName)) {
                    // Snapshots the dimension values before accounts are replaced; the snapshot is
                    // written only when none exists, so repeated date changes keep restoring the
                    // values first seen.
                    this.cacheAsstactentry();
                    this.setPeriodWithBookDate();
                    Date newBookDate = (Date) this.getModel().getValue("bookdate");
                    // For writeoff bills the account write does not reach onAccountChanged through
                    // this method, so it is called directly with isEmpty false, which keeps unit,
                    // quantity, price and cash flow data.
                    ManualTallyFormPlugin.BookDateChangeHandler bookDateChangeHandler = (newAccount, hisAccount, entryIndex) -> {
                        this.getModel().setValue("account", newAccount, entryIndex);
                        this.onAccountChanged(newAccount, entryIndex, false);
                    };
                    this.onBookDateChanged(newBookDate, bookDateChangeHandler, false);
                    // onAccountChanged rebuilt the dimension lines from the new accounts; this
                    // puts back the snapshot values by row and dimension id.
                    this.fillAssgrp();
                } else if ("maincfitem".equals(propName) && (hisValue != null && propValue == null)) {
                    // setTallyEntryView locks the cell on writeoff bills; once its item is cleared
                    // the row must be able to pick a new one.
                    view.setEnable(true, rowIndex, new String[]{"maincfitem"});
                }
            } else {
                // For writeoff bills an org or book change only re-derives the period.
                this.setPeriodWithBookDate();
            }
        } else {
            // The rate type is read for the changed row and used only by the oriamount branch.
            String rateTypeStr = (String) dataModel.getValue("ratetype", rowIndex);
            RateType rateType = RateType.getRateType(rateTypeStr);
            IRateCalculator rateCalculator = rateType.getRateCalculator();
            if (propValue == null) {
                // Any field set to null goes to clearProperty, which restores or clears the fields
                // that depend on it.
                this.clearProperty(propName, hisValue, rowIndex);
            } else if ("".equals(propValue)) {
                // An empty description string means the user cleared it, so the sub-entry it
                // summarised is emptied too.
                if (StringUtils.equals(propName, "assgrpdesc")) {
                    dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("asstactentry").clear();
                } else if (StringUtils.equals(propName, "maincfassgrp")) {
                    dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
                }
            } else if (StringUtils.equals(propName, "tallycompany")) {
                Long orgId = ((DynamicObject) propValue).getLong("id");
                // Sets the org's main book, which runs the accountbook handling with its confirm;
                // the method ends here either way.
                if (this.setAccountBookTypeForLink(orgId)) {
                    return;
                }
            } else if (StringUtils.equals(propName, "accountbook")) {
                // A restore after a "no" answer arrives with the flag set and is let through
                // without a new confirm.
                if (!"1".equals(this.getPageCache().get("booktype_reset_flag"))) {
                    Long bookTypeId = 0L;
                    if (hisValue != null) {
                        bookTypeId = ((DynamicObject) hisValue).getLong("id");
                    }

                    this.getPageCache().put("cache_booktype_id", SerializationUtils.toJsonString(bookTypeId));
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("accountChanged", this);
                    String confirmTip = ResManager.loadKDString("会计账簿类型切换将清除单据分录信息，请确认是否切换？", "ManualTallyFormPlugin_1", "fi-fr-formplugin", new Object[0]);
                    // Deleting rows waits for the answer; confirmCallBack does it under the
                    // callback id given here.
                    view.showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }

                this.getPageCache().remove("booktype_reset_flag");
            } else if (StringUtils.equals(propName, "currency")) {
                // A new base currency changes the target of the conversion, so the rate of the
                // changed row is fetched again.
                this.setExRateWithRateDateChanged(rowIndex);
            } else if (StringUtils.equals(propName, "cuscurrency")) {
                String rateTable = this.getPageCache().get("exRateTable");
                // A new row currency takes the book's rate table from the page cache when the row
                // has none yet.
                if (StringUtils.isNotBlank(rateTable) && dataModel.getValue("exchangerate", rowIndex) == null) {
                    dataModel.setValue("exchangerate", rateTable, rowIndex);
                }

                Object bookdate = dataModel.getValue("bookdate");
                if (bookdate != null) {
                    // The rate date follows the bookdate, then the system rate is fetched for the
                    // new currency.
                    dataModel.setValue("ratedate", bookdate, rowIndex);
                }

                this.setExRateWithRateDateChanged(rowIndex);
            } else if (StringUtils.equals(propName, "exchangerate")) {
                this.setExRateWithRateDateChanged(rowIndex);
            } else if (StringUtils.equals(propName, "ratedate")) {
                this.setExRateWithRateDateChanged(rowIndex);
            } else if (StringUtils.equals(propName, "exrate")) {
                ++this.rateChangeCount;
                BigDecimal rate = (BigDecimal) propValue;
                // A zero rate changes no amounts.
                if (BigDecimal.ZERO.compareTo(rate) != 0) {
                    this.setStandardAmountWithRateChanged(rate, rowIndex);
                }

                --this.rateChangeCount;
            } else if (StringUtils.equals(propName, "quantities")) {
                ++this.priceChangeCount;
                BigDecimal hisQuantity = (BigDecimal) hisValue;
                BigDecimal quantity = (BigDecimal) propValue;
                if (BigDecimal.ZERO.compareTo(quantity) != 0) {
                    this.setAmountWithQuantityChanged(quantity, rowIndex);
                    // A first quantity (previously null or zero) with pricebackcal on re-derives
                    // the unit price of every row from its amount.
                    if (hisQuantity == null || BigDecimal.ZERO.compareTo(hisQuantity) == 0) {
                        boolean priceBackCal = (Boolean) dataModel.getValue("pricebackcal");
                        this.priceBackCalAction(priceBackCal);
                    }
                }

                --this.priceChangeCount;
            } else if (StringUtils.equals(propName, "baseprice")) {
                // The base price is mirrored into price, whose branch then recomputes the amount.
                dataModel.setValue("price", propValue, rowIndex);
            } else if (StringUtils.equals(propName, "price")) {
                ++this.priceChangeCount;
                BigDecimal price = (BigDecimal) propValue;
                // Writes baseprice back in init mode so the mirror above does not loop between the
                // two fields.
                dataModel.beginInit();
                dataModel.setValue("baseprice", propValue, rowIndex);
                dataModel.endInit();
                // Skipped while oriamount is being handled, since the amount there is the source
                // and must not be recomputed from price. For example price 2.5 and quantity 4 give
                // oriamount 10.
                if (BigDecimal.ZERO.compareTo(price) != 0 && this.oriamountChangeCount == 0) {
                    this.setAmountWithPriceChanged(price, rowIndex);
                }

                --this.priceChangeCount;
            } else if (StringUtils.equals(propName, "oriamount")) {
                ++this.oriamountChangeCount;
                String isCopy = this.getView().getPageCache().get("iscopy");
                BigDecimal amount = (BigDecimal) propValue;
                BigDecimal tallyAmount = (BigDecimal) dataModel.getValue("tallyamount", rowIndex);
                BigDecimal loanAmount = (BigDecimal) dataModel.getValue("loanamount", rowIndex);
                BigDecimal loanStdAmount = (BigDecimal) dataModel.getValue("loanstanamount", rowIndex);
                BigDecimal standardamount = (BigDecimal) dataModel.getValue("standardamount", rowIndex);
                BigDecimal exrate = (BigDecimal) dataModel.getValue("exrate", rowIndex);
                boolean exrateBackCal = (Boolean) dataModel.getValue("exratebackcal");
                boolean oriBackCal = (Boolean) dataModel.getValue("oribackcal");
                String isAddEntry = this.getPageCache().get("isAddEntry");
                // The two back-calculations contradict each other, so having both switched on
                // stops the edit with an error.
                if (exrateBackCal && oriBackCal) {
                    String msg = ResManager.loadKDString("反算汇率和反算原币金额不能同时开启。", "ManualTallyFormPlugin_49", "fi-fr-formplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
				/*
				 * 主币种与折本位币相同时按正常折算
				 */
                if (exrateBackCal && StringUtils.isEmpty(isAddEntry) && StringUtils.isBlank(isCopy)
						&& !isCusCurrencyEqualsCurrency(rowIndex)) {
                    // Rate back-calculation needs a non-zero oriamount and a positive standard
                    // amount; a positive credit amount takes precedence over the debit one.
                    if (BigDecimal.ZERO.compareTo(amount) != 0 && (loanStdAmount.compareTo(BigDecimal.ZERO) > 0
                            || standardamount.compareTo(BigDecimal.ZERO) > 0)) {
                        if (loanStdAmount.compareTo(BigDecimal.ZERO) > 0) {
                            this.exrateBackCalWithAmountChanged(loanStdAmount, amount, rowIndex);
                        } else {
                            this.exrateBackCalWithAmountChanged(standardamount, amount, rowIndex);
                        }
                    }
                } else {
                    // Otherwise converts oriamount into a standard amount at the base currency's
                    // amount precision, unless the change came from a standard-amount edit.
                    if (BigDecimal.ZERO.compareTo(exrate) != 0 && BigDecimal.ZERO.compareTo(amount) != 0
                            && this.standardLoanstanamountChangeCount == 0) {
                        int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");
                        BigDecimal bigDecimal = rateCalculator.calLocAmount(exrate, amount, precision);
                        // The row counts as credit when tallyamount is zero and loanamount or
                        // loanstanamount is not; otherwise it is debit. A fresh row with all zeros
                        // therefore fills the debit side.
                        if (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && (BigDecimal.ZERO.compareTo(tallyAmount) != 0
                                || BigDecimal.ZERO.compareTo(loanAmount) != 0
                                || BigDecimal.ZERO.compareTo(loanStdAmount) != 0)) {
                            dataModel.setValue("loanstanamount", bigDecimal, rowIndex);
                        } else {
                            dataModel.setValue("standardamount", bigDecimal, rowIndex);
                        }
                    }

                    if (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && (BigDecimal.ZERO.compareTo(tallyAmount) != 0
                            || BigDecimal.ZERO.compareTo(loanAmount) != 0 || BigDecimal.ZERO.compareTo(loanStdAmount) != 0)) {
                        // The same side rule places oriamount into loanamount or tallyamount, so a
                        // row carries its foreign amount on one side only.
                        dataModel.setValue("loanamount", amount, rowIndex);
                    } else {
                        dataModel.setValue("tallyamount", amount, rowIndex);
                    }
                }

                boolean priceBackCal = (Boolean) dataModel.getValue("pricebackcal");
                // Unit price is re-derived from the new amount unless the amount itself came from
                // a price or quantity change.
                if (priceBackCal && this.priceChangeCount == 0) {
                    this.priceBackCalWithOriAmountChange(amount, rowIndex);
                }

                --this.oriamountChangeCount;
            } else if (StringUtils.equals(propName, "standardamount")) {
                // A non-zero debit amount zeroes the credit side; then the shared standard-amount
                // logic runs.
                this.amoutchange((BigDecimal) propValue, rowIndex, value -> {
                    dataModel.setValue("loanstanamount", BigDecimal.ZERO, rowIndex);
                    dataModel.setValue("loanamount", BigDecimal.ZERO, rowIndex);
                });
            } else if (StringUtils.equals(propName, "loanstanamount")) {
                // Mirror image: a non-zero credit amount zeroes the debit side.
                this.amoutchange((BigDecimal) propValue, rowIndex, value -> {
                    dataModel.setValue("standardamount", BigDecimal.ZERO, rowIndex);
                    dataModel.setValue("tallyamount", BigDecimal.ZERO, rowIndex);
                });
            } else if (StringUtils.equals(propName, "account")) {
                // isEmpty true lets the account change clear unit, quantity, price and cash flow
                // data that no longer fit.
                this.onAccountChanged((DynamicObject) propValue, rowIndex, true);
            } else if (StringUtils.equals(propName, "relatedbill")) {
                this.setLinkedFieldWithRelatedBillChanged(rowIndex);
            } else if (StringUtils.equals(propName, "relatebillno")) {
                // Fills relatebillno into every row where it is blank, so one entry spreads to the
                // empty rows.
                this.setLinkedFieldWithRelatedBillNoChanged(propValue);
            } else if (StringUtils.equals(propName, "biztype")) {
                dataModel.setValue("bizdetailtype", null);
                this.setBizProjectEnable(true);
            } else if (StringUtils.equals(propName, "bookdate")) {
                // With rateverifytag set and some row's rate no longer matching the system rate at
                // the new date, the user decides; the old date is cached as JSON for a "no"
                // answer.
                if ((Boolean) this.getModel().getValue("rateverifytag") && rateverifyChange()) {
                    getPageCache().put("BOOKDATE", JSON.toJSONString(hisValue));

                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("CALLBACKID_RATEVERIFYTAG_CHANGED", this);
                    this.getView().showConfirm(ResManager.loadKDString("当前汇率值与系统汇率值不一致，是否更新为系统汇率值？", "ManualTallyFormPlugin_50", "fi-fr-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
                } else {
                    if ((Boolean) this.getModel().getValue("rateverifytag")) {
                        // No mismatch, so the tag has served its purpose; it is cleared without
                        // marking the bill changed and the date change proceeds.
                        this.getModel().setValue("rateverifytag", false);
                        this.getModel().setDataChanged(false);
                    }
                    this.onBookDateChanged(propValue);
                }
            } else if (StringUtils.equals(propName, "maincfitem")) {
                // A new cash flow item recomputes its signed amount, then discards the main
                // dimension lines and seeds them from the row's account dimensions.
                this.calMaincfAmount(rowIndex);
                dataModel.setValue("maincfassgrp", null, rowIndex);
                dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
                this.maincfAssgrpInitAction(propValue, rowIndex);
            } else if (StringUtils.equals(propName, "abstract")) {
                DynamicObject autoFillObj = this.getAutoFillObj();
                if (autoFillObj != null) {
                    Boolean isAbstractSyncAfterModify = autoFillObj.getBoolean("syncaftermodify");
                    // When the autofill settings say so, the header abstract is copied into every
                    // row's abstract.
                    if (isAbstractSyncAfterModify) {
                        DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
                        if (tallyEntry != null) {
                            for (int i = 0; i < tallyEntry.size(); ++i) {
                                dataModel.setValue("tallyabstract", propValue, i);
                            }
                        }
                    }
                }

                Object orgIdObj = this.getModel().getValue("tallycompany_id");
                if (orgIdObj == null) {
                    return;
                }

                Long orgId = Long.valueOf(orgIdObj.toString());
                Object accountbookIdObj = this.getModel().getValue("accountbook_id");
                if (accountbookIdObj == null) {
                    return;
                }

                Long accountbookId = Long.valueOf(accountbookIdObj.toString());
                // Looks for approved ("C"), enabled templates whose abstract equals the new one
                // for the same org and book.
                QFilter qFilter = new QFilter("status", "=", "C");
                qFilter.and(new QFilter("enable", "=", "1"));
                qFilter.and(new QFilter("abstract", "=", propValue.toString()));
                qFilter.and(new QFilter("tallycompany.id", "=", orgId));
                qFilter.and(new QFilter("accountbook.id", "=", accountbookId));
                DynamicObjectCollection dynObjCols = QueryServiceHelper.query("fr_manualtally_tpl", "id", new QFilter[]{qFilter});
                if (!dynObjCols.isEmpty()) {
                    List<Long> tplIds = new ArrayList<>();
                    for (DynamicObject tpl : dynObjCols) {
                        tplIds.add(tpl.getLong("id"));
                    }

                    // The ids are cached Base64-serialised because the list page opens only after
                    // the confirm returns.
                    this.getPageCache().put("cache_manual_tally_tpl_id", SerializationUtils.serializeToBase64(tplIds));
                    view.showConfirm(ResManager.loadKDString("检索到相同摘要的模式单据，是否导入？", "ManualTallyFormPlugin_45", "fi-fr-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("property_changed_abstract", this));
                }
            } else if (StringUtils.equals(propName, "amount")) {
                this.initLableValue(null);
            } else if (StringUtils.equals(propName, "pricebackcal")) {
                // Turning pricebackcal on recomputes every row's price at once; turning it off
                // changes nothing.
                this.priceBackCalAction((Boolean) propValue);
            } else if (StringUtils.equals(propName, "oribackcal")) {
                this.onOriBackCalChanged((Boolean) propValue);
            }
        }

    }

	/**
	 * Shared handling of a debit or credit standard-amount change. It zeroes the other side, then
	 * either back-computes the rate from oriamount or back-computes oriamount from the rate, and
	 * finally refreshes the totals and the row's cash flow amount.
	 */
	private void amoutchange(BigDecimal amount,int rowIndex,Consumer<BigDecimal> otherAction) {
		IDataModel dataModel = this.getModel();
		// Marks a standard-amount change so the nested oriamount handler does not convert the
		// amount back.
		++this.standardLoanstanamountChangeCount;
		if (BigDecimal.ZERO.compareTo(amount) != 0) {
			otherAction.accept(BigDecimal.ZERO);
		}

		boolean exrateBackCal = (Boolean) dataModel.getValue("exratebackcal");
		boolean oriBackCal = (Boolean) dataModel.getValue("oribackcal");
		// With exratebackcal the rate follows the amounts; with oribackcal the amount drives
		// oriamount instead.
		if (exrateBackCal) {
			if (BigDecimal.ZERO.compareTo(amount) != 0) {
				BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
				// Same-currency rows keep their rate; only a foreign row with a non-zero oriamount
				// gets a new rate.
				if (BigDecimal.ZERO.compareTo(oriAmount) != 0 && !this.isCusCurrencyEqualsCurrency(rowIndex)) {
					this.exrateBackCalWithAmountChanged(amount, oriAmount, rowIndex);
				}
			}
		} else if ((oriBackCal && oriamountChangeCount == 0) || isCusCurrencyEqualsCurrency(rowIndex)) {
			this.changedAmount(amount, rowIndex);
		}
		this.setSumBaseAmountWithAmountChanged();
		// The cash flow amount depends on the debit or credit standard amount, so it is recomputed
		// after every change.
		this.calMaincfAmount(rowIndex);
		--this.standardLoanstanamountChangeCount;
	}

	/**
	 * Turning oribackcal on recomputes oriamount of every foreign row from its credit standard
	 * amount, or from its debit amount when the credit one is zero. Rows with both zero and
	 * same-currency rows are left alone.
	 */
	private void onOriBackCalChanged(boolean isChanged) {
		IDataModel model = getModel();
		if ( isChanged ) {
			DynamicObjectCollection tallyEntry = model.getEntryEntity( "tallyentryentity" );
			for ( int i = 0; i < tallyEntry.size(); i++ ) {
				if (!isCusCurrencyEqualsCurrency(i)) {
					DynamicObject row = tallyEntry.get( i );
					BigDecimal loanStdAmount = row.getBigDecimal( "loanstanamount" );
					BigDecimal stdAmount = row.getBigDecimal( "standardamount" );
					if ( BigDecimal.ZERO.compareTo( loanStdAmount ) != 0 ) {
						changedAmount(loanStdAmount, i);
					} else if ( BigDecimal.ZERO.compareTo( stdAmount ) != 0 ) {
						changedAmount(stdAmount, i);
					}
				}
			}
		}
	}

	/**
	 * Returns true as soon as one row's ratetype or exrate differs from the system rate at the
	 * header bookdate. Called only when rateverifytag is true, so the nested onBookDateChanged
	 * does not update the period, though it still checks each row's cash flow item.
	 */
	private boolean rateverifyChange() {

		Date ratedate = (Date)this.getModel().getValue("bookdate");
		Long dstCurrency = ((DynamicObject)this.getModel().getValue("currency")).getLong("id");
		DynamicObjectCollection sourceTallyEntries = this.getModel().getEntryEntity("tallyentryentity");
		Map<Integer, Long> map = new HashMap<>(sourceTallyEntries.size());
		// Collects each row's account for the book date into the map, with 0 where no account is
		// found. Rows the callback never reports fall back to their own account below.
		this.onBookDateChanged(ratedate, (newAccount, hisAccount, rowIndex) -> {
			if (newAccount != null) {
				Long newAccountId = (newAccount.getLong("id"));
				map.put(rowIndex, newAccountId);
			} else {
				map.put(rowIndex, 0L);
			}
		},false);
		// AtomicBoolean lets the lambdas below report their result; each row overwrites it and the
		// loop returns on the first mismatch.
		AtomicBoolean isNotSame = new AtomicBoolean(false);
		for (int i = 0; i < sourceTallyEntries.size(); i++) {
			DynamicObject p = sourceTallyEntries.get(i);
			RateType rateType = RateType.getRateType(p.getString("ratetype"));
			BigDecimal exrate = p.getBigDecimal("exrate");
			long exchangerateId = p.getLong("exchangerate.id");
			Long accountId = map.get(i);
			if (accountId == null) {
				// Rows with no new account use their current one; the row's own cuscurrency is
				// compared rather than the currency the account would assign.
				accountId = (Long)this.getModel().getValue("account_id", i);
				this.setCurrencyFieldAction(accountId, i, (cuscurrencyId) -> {
					ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exchangerateId,
							p.getLong("cuscurrency_id"), dstCurrency, ratedate);
					BigDecimal sysRate = BigDecimal.ZERO;
					RateType sysRateType = RateType.DIRECT_RATE;
					if (null != exchangeRate && null != exchangeRate.getValue()) {
						sysRate = exchangeRate.getValue();
						sysRateType = exchangeRate.getRateType();
					}
					isNotSame.set(sysRateType != rateType || exrate.compareTo(sysRate) != 0);
				});
			} else {
				// The consumer receives the currency the new account would give the row, and the
				// system rate is looked up for that currency.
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
	 * With value true, re-derives the unit price of every row from its oriamount; with false
	 * nothing happens.
	 */
	private void priceBackCalAction(boolean value) {
		IDataModel model = this.getModel();
		if (value) {
			DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
			for (int i = 0; i < tallyEntry.size(); i++) {
				DynamicObject row = tallyEntry.get(i); // 分录行
				BigDecimal oriAmt = row.getBigDecimal("oriamount");
				this.priceBackCalWithOriAmountChange(oriAmt, i);
			}
		}
	}

	/**
	 * Seeds the row's main cash flow dimensions from its account dimensions. An empty main set
	 * gets one line per item dimension that the account also has, with its value; an existing set
	 * has matching values overwritten. The description is rebuilt last.
	 */
	private void maincfAssgrpInitAction(Object propValue, int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex); // 手工核算体分录行
		DynamicObjectCollection asstSubEntry = row.getDynamicObjectCollection("asstactentry");
		DynamicObjectCollection mainAsstSubEntry = row.getDynamicObjectCollection("mainasstactentry");
		// Nothing to copy or no item: the row is left as it is.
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
					// Ends at the first account line without a dimension; lines added so far stay
					// and the description is not refreshed.
					if (null == asstType) {
						log.error("科目核算维度子分录数据为空，设置主表核算维度默认值失败");
						return;
					}
					Long asstId = asstType.getLong("id");
					if (asstypeId.equals(asstId)) {
						DynamicObject newRow = mainAsstSubEntry.addNew();
						String valueType = mainAsst.getString("asstypeid.valuetype");
						newRow.set("mainfieldname", mainAsst.getDynamicObject("asstypeid"));
						newRow.set("mainisrequire", mainAsst.getBoolean("isrequire"));
						// Value type "3" carries free text; other types carry an id and a number.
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
					// Only lines for the same dimension id are updated; item dimensions the
					// account lacks keep their values.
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
		// Id 0 means no account; an empty collection gives the caller no dimension lines to build.
		if (accountId == 0) {
			return new DynamicObjectCollection();
		}

		// The definition is cached per thread under the class name plus the id, so repeated rows
		// with the same account load it once.
		final String threadCacheKey = this.getClass().getName() + accountId;
		return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {
			final DynamicObject accountFromDb = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
					"checkitementry.asstactitem, checkitementry.isrequire",
					new QFilter("id", "=", accountId).toArray());
			return accountFromDb.getDynamicObjectCollection("checkitementry");
		});
	}

	// 从主表现金流量项目获取主表核算维度
	private DynamicObjectCollection getAssgrpTypeIdsFromMainCfItem(final Long mainCfItemId) {
		// Same thread-cache scheme as for accounts, keyed by class name plus item id.
		final String threadCacheKey = this.getClass().getName() + mainCfItemId;
		return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {
			final DynamicObject mainCfItemFromDb = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
					"assistentry.asstypeid, assistentry.isrequire",
					new QFilter("id", "=", mainCfItemId).toArray());
			return mainCfItemFromDb.getDynamicObjectCollection("assistentry");
		});
	}

	/**
	 * Sets the row's main cash flow amount from its standard amount and the item direction: debit
	 * 100 gives -100 for "i" and 100 for "o"; credit 100 gives 100 for "i" and -100 for "o"; any
	 * other direction gives 0.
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
		// A non-zero debit amount wins; the credit amount is used only when the debit one is zero.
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
	 * Derives the period for a date. No period gives a tip and leaves the field; exactly one is
	 * set and locked; several set the first and unlock the field so the user can pick another.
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
		// Changing the related bill type makes the old bill number meaningless, so it is cleared.
		dataModel.setValue("relatebillno", null, rowIndex);
	}

	private void setLinkedFieldWithRelatedBillNoChanged(Object propValue) {
		IDataModel dataModel = this.getModel();
		DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntry.size(); i++) {
			DynamicObject row = tallyEntry.get(i); // 分录行
			String relateBillNo = row.getString("relatebillno");
			if (StringUtils.isBlank(relateBillNo)) {
				dataModel.setValue("relatebillno", propValue, i);
			}
		}
	}

	/**
	 * Locks or unlocks unit, quantity, price and base price for one row only; column visibility is
	 * handled separately.
	 */
	private void setLinkedFieldEnableWithAccountChanged(boolean isEnable, int rowIndex) {
		IFormView view = this.getView();
		BasedataEdit unitField = view.getControl("unit");
		unitField.setEnable(null, isEnable, rowIndex);

		DecimalEdit quantitiesField = view.getControl("quantities");
		quantitiesField.setEnable(null, isEnable, rowIndex);

		AmountEdit priceField = view.getControl("price");
		priceField.setEnable(null, isEnable, rowIndex);

		AmountEdit basePriceField = view.getControl("baseprice");
		basePriceField.setEnable(null, isEnable, rowIndex);
	}

	/**
	 * Voucher generation goes through the "generatevoucher" operation when the usedap parameter of
	 * the root org is true. Submit runs the checks below, and copying rows sets the flag
	 * afterAddRow needs.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operation = (AbstractOperate) args.getSource();
		String operateKey = operation.getOperateKey();

		if ("genvoucher".equals(operateKey)) {

			boolean usedap = false;

			// The parameter is read for the root org of the parameter service, so the choice
			// applies to every org.
			Object usedapObject = BaseDataHelper.getFrParam("usedap", ((IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId());

			if (usedapObject instanceof Boolean) {
				usedap = (Boolean) usedapObject;
			}

			if (usedap) {
				// The requested operation is cancelled and replaced, so its own plugins do not
				// run.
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
				// Org-level parameter; only an explicit Boolean true skips the product check.
				long orgId = ((Long) getModel().getValue("tallycompany_id")).longValue();
				Object ignoreObject = BaseDataHelper.getFrParam("ignoreqpaconsistent", orgId);

				if (ignoreObject instanceof Boolean) {
					ignoreqpaconsistent = ((Boolean) ignoreObject).booleanValue();
				}

				// An unbalanced bill is stopped outright, without the option to submit anyway.
				boolean isSave = isLendEqualLoan();
				if (!isSave) {
					args.setCancel(true);
					return;
				}
				StringBuilder errorInfo = new StringBuilder();

				String verifyAmountMulInfo = verifyAmountMul();
				errorInfo.append(verifyAmountMulInfo);
				// The product check runs unless ignoreqpaconsistent is true.
				if (!ignoreqpaconsistent) {
					String verifyProductInfo = verifyProduct();
					errorInfo.append(verifyProductInfo);
				}
				String errorInfoStr = errorInfo.toString();
				// Warnings do not block: the first submit shows them in a yes/no confirm and
				// cancels; a "yes" sets is_submit and submits again, which passes here.
				if (StringUtils.isNotBlank(errorInfoStr)) {
					String isSubmit = getPageCache().get("is_submit");
					if (!StringUtils.equals(isSubmit, "1")) {
						final ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
								"submit", this);
						this.getView().showConfirm(errorInfoStr, MessageBoxOptions.YesNo, confirmCallBackListener);
						args.setCancel(true);
					}
				}
			} else if (operation instanceof CopyEntryRow) {
				// afterAddRow reads this flag to copy dimension lines from the selected rows
				// instead of auto-filling from the previous row.
				getPageCache().put("copyentry", "1");
			} else {
				return;
			}
		}
	}

	/**
	 * Guards toolbar clicks before any operation starts: unaudit rules, the total-amount size
	 * check, the submit checks and the template import permission.
	 */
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
			// Save and bar_submit check that the header total fits 13 integer digits.
			this.checkStdAmountPrecision(evt);
		} else if (StringUtils.equals(itemKey, "bar_submit")) {
			this.checkStdAmountPrecision(evt);
		} else if (StringUtils.equals(itemKey, "bar_submit1")) {
			this.verifyOriAmountMustInput(evt);
			// bar_submit1 runs the oriamount check and the leaf check of the main cash flow items;
			// either can cancel the click.
			this.verifyCashFlowItemIsLeafWhenSubmit(evt);
		} else if (StringUtils.equals(itemKey, "bar_tpl_import")) {
			Object orgObj = this.getModel().getValue("tallycompany_id");
			if (orgObj == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("核算组织不能为空。", "ManualTallyFormPlugin_39", "fi-fr-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			orgId = Long.valueOf(orgObj.toString());

			// checkPermission returns 1 when the user may view templates of this org; anything
			// else stops the import.
			int hasQueryPermission = PermissionServiceHelper.checkPermission(userId, orgId, "fr",
					"fr_manualtally_tpl", PermissionItemEnum.QUERY.getId());
			if (hasQueryPermission != 1) {
				// 无“模式单据”的“查看”权限，请联系管理员。
				this.getView().showErrorNotification(ResManager.loadKDString("无“模式单据”的“查看”权限，请联系管理员。",
						"ManualTallyFormPlugin_42", "fi-fr-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}

			// With null only the default filters apply: approved, enabled, and the current org and
			// book.
			this.showManualTallyTplListPage(null);
		}
	}

	/**
	 * Opens the template list as a modal single-select lookup; the chosen row comes back through
	 * closedCallBack under the import action id.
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
		// Only approved ("C") and enabled templates are offered, narrowed to the bill's org and
		// book when set.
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

		// Extra filters, such as the id list from the abstract match, are added to the defaults.
		if (!CollectionUtils.isEmpty(filters)) {
			qFilters.addAll(filters);
		}

		parameter.getListFilterParameter().setQFilters(qFilters);
		parameter.setCloseCallBack(new CloseCallBack(this, "bar_tpl_import_closecallback_actionid"));
		this.getView().showForm(parameter);
	}

    /**
     * 显示手工记账模板导出页面
     */
    private void showManualTallyTplExportPage() {
        // The export page returns through closedCallBack under the export action id;
        // closedCallBack has no branch for it.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fr_manualtally_tplexport");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "bar_tpl_export_closecallback_actionid"));
        this.getView().showForm(parameter);
    }

    /**
     * 准备并展示分录设置页面
     *
     * @param orgId      核算组织的ID
     * @param bookTypeId 账簿类型的ID
     */
    private void showSettingsBill(Long orgId, Long bookTypeId) {
        // The settings page is modal and receives the org and book type ids as custom parameters.
        FormShowParameter formShowParameter = new FormShowParameter();

        // 初始化参数
        initSettingsFormShowParameter(formShowParameter, orgId, bookTypeId);

        // 展开页面
        this.getView().showForm(formShowParameter);
    }

    /**
     * 初始化设置页面所需要的参数
     *
     * @param formShowParameter 设置页面的属性
     * @param orgId             核算组织ID
     * @param bookTypeId        账簿类型ID
     */
    private void initSettingsFormShowParameter(FormShowParameter formShowParameter, Long orgId, Long bookTypeId) {

        // 设置基础属性
        formShowParameter.setFormId("fr_manualtally_settings");
        // Modal, so the user returns to the bill once the settings are closed.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 注入参数
        formShowParameter.setCustomParam("orgId", orgId);
        formShowParameter.setCustomParam("bookTypeId", bookTypeId);
    }

    /**
     * 手工记账单导入数据前
     *
     * @param e
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {

        // Prepares each imported row before the importer resolves base data. It finds org, book
        // type and period from the import data or the current bill, then swaps account and cash
        // flow item numbers for the ids valid in that period and marks them to be matched by id.
        Map<String, Object> data = e.getSourceData();
        log.info("ManualTallyFormPlugin beforeImportData data:" + JSON.toJSONString(data));
        //核算组织ID
        Map<String, Object> orgData = (Map<String, Object>) data.get("tallycompany");
        Long orgId = 0L;
        Long bookTypeId = 0L;
        Long accountTableId = 0L;
        // Without an org in the import data, the current bill's org and book are used when the
        // bill has an id; otherwise both stay 0.
        if (null == orgData) {
            if (this.getModel().getValue("id") != null) {
                Object orgObj = this.getModel().getValue("tallycompany_id");
                Object bookTypeObj = this.getModel().getValue("accountbook_id");
                if(orgObj != null) {
                    orgId = Long.valueOf(orgObj.toString());
                }
                if(bookTypeObj != null) {
                    bookTypeId = Long.valueOf(bookTypeObj.toString());
                }
            }
        } else {
            String orgNumber = (String) orgData.get("number");
            // 参数校验
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
            if (null == orgObj) {
                // An unknown org number stops the import with an error naming that number.
                throw new KDBizException(String.format(ResManager.loadKDString("编码为“%s”的核算组织不存在。","ManualTallyFormPlugin_25","fi-fr-formplugin",new Object[0]), orgNumber));
            }
            orgId = orgObj.getLong("id");
            AccountBookInfo bookInfo = null;
            if (data.get("accountbook") == null) {
                throw new KDBizException(ResManager.loadKDString("该核算组织对应的账簿数据未找到。","ManualTallyFormPlugin_26","fi-fr-formplugin",new Object[0]));
            }
            Map<String, Object> bookType = (Map<String, Object>) data.get("accountbook");
            String bookTypeNum = (String) bookType.get("number");
            bookInfo = new AccountBookInfo(orgNumber, bookTypeNum);

            // A book with id 0 or enable "0" counts as not found.
            if (null == bookInfo||bookInfo.getId() == 0L||"0".equals(bookInfo.getEnable())) {
                throw new KDBizException(ResManager.loadKDString("该核算组织对应的账簿数据未找到。","ManualTallyFormPlugin_26","fi-fr-formplugin",new Object[0]));
            }
            bookTypeId = bookInfo.getBookTypeId();
        }
        Date bookDate = (Date) this.getModel().getValue("bookdate");
        Object bookDateObj = data.get("bookdate");
        if (bookDateObj instanceof String) {
            String bookDateStr = (String) bookDateObj;
            // A text date is parsed with DATE_PARSE_PATTERNS; a Date is used as it is; any other
            // value keeps the bill's bookdate.
            bookDate = DateUtils.parseDate(bookDateStr, DATE_PARSE_PATTERNS);
        } else if (bookDateObj instanceof Date) {
            bookDate = (Date) bookDateObj;
        }

        // Throws when the period type, the current period or a period for the date cannot be
        // found.
        DynamicObject period = getPriod(orgId, bookTypeId, bookDate);
        Long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");
        accountTableId = getAccountTableId(orgId, bookTypeId, periodId);

        List<Map<String, Object>> entries = (List<Map<String, Object>>) data.getOrDefault("tallyentryentity", Collections.emptyList());

        Set<String> accountNums = entries.stream()
                .map(entry -> {
                    Map<String, Object> accountObj = (Map<String, Object>) entry.get("account");
                    return (String) accountObj.get("number");
                }).collect(Collectors.toSet());

        // Accounts are resolved in one query for all rows of the import.
        Map<String, Long> acctID = getAcctID(accountTableId, accountNums, orgId, periodEndDate);

        Set<String> maincfitemNums = entries.stream()
                .filter(row -> row.get("maincfitem") != null)
                .map(entry -> {
                    Map<String, Object> maincfitemObj = (Map<String, Object>) entry.get("maincfitem");
                    return (String) maincfitemObj.get("number");
                }).collect(Collectors.toSet());

        Map<String, CashFlowItemVO> cashFlowCashMap = new HashMap<>(maincfitemNums.size());

        if (!maincfitemNums.isEmpty()) {
            cashFlowCashMap = CashFlowItemHelper.loadForVersion(maincfitemNums.toArray(new String[0]), orgId, Long.valueOf(period.getLong("id")));
        }
        //校验核算组织是否含此科目
        for (Map<String, Object> obj : entries) {
            Map<String, Object> account = (Map<String, Object>) obj.get("account");
            String accountNum = (String) account.get("number");
            // Unlike cash flow items, an account unknown in this period stops the whole import.
            if (!acctID.containsKey(accountNum)) {
                throw new KDBizException(String.format(ResManager.loadKDString("该组织下未找到编码为：%s的科目数据，或该科目不是明细科目。","ManualTallyFormPlugin_23","fi-fr-formplugin",new Object[0]), accountNum));
            }

            account.put("id", acctID.get(accountNum));
            // "importprop" set to "id" makes the importer match the value by the id written above
            // instead of by number.
            account.put("importprop", "id");

            Map<String, Object> maincfitem = (Map<String, Object>) obj.get("maincfitem");
            if (maincfitem != null) {
                String maincfitemNum = (String) maincfitem.get("number");
                if (!cashFlowCashMap.containsKey(maincfitemNum)) {
                    // An item with no version in this period keeps its number and is resolved by
                    // the importer as usual.
                    continue;
                }
                maincfitem.put("id", cashFlowCashMap.get(maincfitemNum).getId());
                maincfitem.put("importprop", "id");
            }
        }
    }

    /**
     * 手工记账单导入数据后
     *
     * @param e
     */
    public void afterImportData(ImportDataEventArgs e) {

        // Finishes an imported bill: dimension values are resolved from their numbers, and the
        // bill is set to draft status.
        IDataModel model = getModel();
        // 处理辅助核算
        initAsstTypeSubEntryAction(e);

        model.setValue("billstatus", BillStatusEnum.DRAFT_STATUS.getType());

        // Imported rates are kept until a bookdate change finds them different from the system
        // rate and the user agrees to replace them.
        model.setValue("rateverifytag", true);
        model.setValue("importtag", "1");
        model.setValue("verifytag", "N");


    }


    /**
     * 手工记账单表体分录行删除后
     *
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After rows are deleted the debit and credit totals are recomputed, and columns no
        // remaining account needs are hidden.
        IDataModel model = getModel();
        String proName = e.getEntryProp().getName();

        if ("tallyentryentity".equals(proName)) {
            //小助手的汇总金额，借贷方合计
            setSumBaseAmountWithAmountChanged();

            //隐藏辅助项链接字段
            hideLinkedFieldWithAccountChanged();
            hideCurrencyFieldWithAccountChanged();

            // With no cash, bank or cash-equivalent account left, every row's cash flow item is
            // also cleared.
            boolean cResult = this.cashFlowVerify(model);
            if (!cResult) {
                setCashFlowVisible(false);
                clearCashFlowData();
            }
        }
    }


    // 弹窗关闭后回调处理
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles the dimension editors, the applier switch and the template list. A null result
        // means the dialog was closed without a value and nothing changes.
        super.closedCallBack(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("assgrpdesc".equals(actionId)) {
            Map<String, Object> returnParams = (Map<String, Object>) returnData;
            Object rowIndexObj = returnParams.get("index");
            if (rowIndexObj == null) {
                return;
            }
            // The row index was passed to the editor as "index" and comes back the same way.
            int rowIndex = Integer.parseInt(rowIndexObj.toString());
            Object jsonVal = returnParams.get("json");
            // Returned lines replace the row's dimension sub-entry and the returned expression
            // becomes the description.
            if (StringUtils.isNotBlank(jsonVal)) {
                DynamicObjectCollection returnDyns = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(jsonVal.toString());
                DynamicObject rowEntity = model.getEntryRowEntity("tallyentryentity",rowIndex);
                this.setAsstactEntryData(rowEntity, returnDyns);
                model.setValue("assgrpdesc", returnParams.get("express"), rowIndex);
                view.updateView("assgrpdesc", rowIndex);
                EntryGrid grid = view.getControl("tallyentryentity");
                grid.selectRows(rowIndex);
            }
            // 根据现金流量项目初始化现金流量辅助核算
            Object maincfitem = this.getModel().getValue("maincfitem", rowIndex);
            // Runs even when nothing was returned, seeding the main cash flow dimensions from the
            // account values.
            maincfAssgrpInitAction(maincfitem, rowIndex);
        } else if ("maincfassgrp".equals(actionId)) {
            Map<String, Object> returnParams = (Map<String, Object>) returnData;
            Object rowIndexObj = returnParams.get("index");
            if (rowIndexObj == null) {
                return;
            }
            int rowIndex = Integer.parseInt(rowIndexObj.toString());
            Object jsonVal = returnParams.get("json");
            if (StringUtils.isNotBlank(jsonVal)) {
                DynamicObjectCollection returnDyns = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(jsonVal.toString());
                DynamicObject rowEntity = model.getEntryRowEntity("tallyentryentity",rowIndex);
                // The description is set on the entity, not through the model, so no change
                // handling runs for it.
                rowEntity.set("maincfassgrp", returnParams.get("express"));
                this.setMainAsstactEntryData(rowEntity, returnDyns);
                view.updateView("maincfassgrp", rowIndex);
                EntryGrid grid = view.getControl("tallyentryentity");
                grid.selectRows(rowIndex);
            }
        } else if ("changeapplierclose".equals(actionId)) {
            FormOperateUtil.switchButtonclosedCallBack(e, this.getModel(), this.getView(), "company", "org", "applierposition", "biztype");
        }
        else if("bar_tpl_import_closecallback_actionid".equals(actionId)){
             onTplImport(returnData);
        }
    }

    /**
     * Replaces the bill's header settings and all rows with the chosen template. It then re-runs
     * period and account mapping, rates, leaf checks, amounts, prices and totals.
     */
    private void onTplImport(Object returnData) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
        // Closing the list without a choice imports nothing.
        if(selectedRows.isEmpty()) return;
        ListSelectedRow selectedRow = selectedRows.get(0);
        Long pkId = (Long)selectedRow.getPrimaryKeyValue();
        DynamicObject manualTallyTpl = BusinessDataServiceHelper.loadSingle(pkId ,"fr_manualtally_tpl");
        IDataModel dataModel = this.getModel();
        // The head fields and rows are written on the data entity, not through the model, so none
        // of the change handlers run during the copy.
        DynamicObject curObject = dataModel.getDataEntity(true);
        // 单据头数据
        copyBillHeadDataFromTpl(curObject,manualTallyTpl);
        // 单据体数据
        dataModel.deleteEntryData("tallyentryentity");
        DynamicObjectCollection tplTallyEntry = manualTallyTpl.getDynamicObjectCollection("tallyentryentity");
        DynamicObjectCollection tallyEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tallyentryentity");
        if(!CollectionUtils.isEmpty(tplTallyEntry)) {
            for (DynamicObject tplRow : tplTallyEntry) {
                copyTallyEntryRowFromTpl(tplRow,tallyEntry);
            }
        }
        // 执行一次记账日期加载期间逻辑
        Date bookDate = curObject.getDate("bookdate");
        // The entity was changed directly, so the model cache and the view are refreshed before
        // the handlers below read them.
        this.getModel().updateCache();
        this.getView().updateView();
        // Sets each row's rate date to the bookdate and maps accounts and items to the period.
        this.onBookDateChanged(bookDate);
        // false fetches system rates straight away, without the mismatch confirm.
        this.rebuildRateTypeAndRate(false);

        // 依次校验分录中的数据是否符合业务规则
        this.verifyCashFlowItemIsLeafWhenImport();

        // 重新设置项目字段是否可用
        DynamicObject biztype = curObject.getDynamicObject("biztype");
        if (biztype!=null) {
            setBizProjectEnable(true);
        } else {
            setBizProjectEnable(false);
        }

       // 还原折本金额
        for(int i=0;i<tallyEntry.size();i++) {
            BigDecimal value = (BigDecimal) this.getModel().getValue("exrate",i);
            this.setStandardAmountWithRateChanged(value, i);
        }

       // 还原价税联动
        this.priceBackCalAction(true);
        // 按导入的分录汇总金额及借贷方合计
        this.setSumBaseAmountWithAmountChanged();
        // Refreshes the amount label after the totals changed.
        this.initLableValue(null);
    }

    // 从 ActionId = "bar_tpl_import_closecallback_actionid" 回调中拷贝 手工记账模板的单据头信息
    private void copyBillHeadDataFromTpl(DynamicObject tallyObject, DynamicObject tplObject){
        // Thirteen header fields are taken from the template, including the three back-calculation
        // switches; org, book, dates and applier stay as they are.
        tallyObject.set("vouchertype",tplObject.get("vouchertype"));
        tallyObject.set("biztype",tplObject.get("biztype"));
        tallyObject.set("bizdetailtype",tplObject.get("bizdetailtype"));
        tallyObject.set("hrelatebill",tplObject.get("hrelatebill"));
        tallyObject.set("hrelatebillno",tplObject.get("hrelatebillno"));
        tallyObject.set("currency",tplObject.get("currency"));
        tallyObject.set("ismulticurrency",tplObject.get("ismulticurrency"));
        tallyObject.set("amount",tplObject.get("amount"));
        tallyObject.set("abstract",tplObject.get("abstract"));
        tallyObject.set("description",tplObject.get("description"));
        tallyObject.set("pricebackcal",tplObject.get("pricebackcal"));
        tallyObject.set("exratebackcal",tplObject.get("exratebackcal"));
        tallyObject.set("oribackcal",tplObject.get("oribackcal"));
    }

    // 从 ActionId= "bar_tpl_import_closecallback_actionid" 回调中追加 手工记账模板的单据体信息
    private void copyTallyEntryRowFromTpl(DynamicObject fromRow, DynamicObjectCollection tallyEntry){
       // 不直接复制的字段
        Set<String> ignoreKeys = new HashSet<>();
        // The two dimension sub-entries get field-by-field copies below, and ratedate is left out
        // because onBookDateChanged sets it from the bookdate.
        ignoreKeys.add("mainasstactentry");
        ignoreKeys.add("asstactentry");
        ignoreKeys.add("ratedate");
        // 分录行数据
        DynamicObject toRow = tallyEntry.addNew();
        DynamicObjectUtils.copyProperties(toRow,fromRow,ignoreKeys,null,false);

        // 辅助核算
        copyAsstactEntryFromTpl(toRow,fromRow);

        // 快速填辅助核算
        copyMainAsstactEntryFromTpl(toRow,fromRow);
    }

    /**
     * The template stores the dimension value number as "valuenumber"; the bill row stores it as
     * "number".
     */
    private void copyAsstactEntryFromTpl(DynamicObject toRow,DynamicObject fromRow){
        DynamicObjectCollection toRowSub = toRow.getDynamicObjectCollection("asstactentry");
        DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
        for(DynamicObject asstSubRow :asstSubEntry){
            DynamicObject newRow = toRowSub.addNew();
            newRow.set("fieldname_id",asstSubRow.get("fieldname_id"));
            newRow.set("value_id",asstSubRow.get("value_id"));
            newRow.set("number",asstSubRow.get("valuenumber"));
            newRow.set("txtval",asstSubRow.get("txtval"));
            newRow.set("valuesstr",asstSubRow.get("valuesstr"));
            newRow.set("isrequire",asstSubRow.get("isrequire"));
        }
        toRow.set("asstactentry",toRowSub);
    }

    /**
     * Same copy for the main cash flow dimensions, whose field names match on both sides.
     */
    private void copyMainAsstactEntryFromTpl(DynamicObject toRow,DynamicObject fromRow){
        DynamicObjectCollection toRowMainSub = toRow.getDynamicObjectCollection("mainasstactentry");
        DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");
        for(DynamicObject mainAsstSubRow :mainAsstSubEntry){
            DynamicObject newRow = toRowMainSub.addNew();
            newRow.set("mainfieldname_id",mainAsstSubRow.get("mainfieldname_id"));
            newRow.set("mainvalue_id",mainAsstSubRow.get("mainvalue_id"));
            newRow.set("mainnumber",mainAsstSubRow.get("mainnumber"));
            newRow.set("maintxtval",mainAsstSubRow.get("maintxtval"));
            newRow.set("mainvaluesstr",mainAsstSubRow.get("mainvaluesstr"));
            newRow.set("mainisrequire",mainAsstSubRow.get("mainisrequire"));
        }
        toRow.set("mainasstactentry",toRowMainSub);
    }

    /**
     * 提交前合法性校验
     */
    private boolean dataVerification() {
        // Only the debit/credit balance is checked here.
        boolean isLegal = isLendEqualLoan();
        if (!isLegal) {
            return false;
        }
        return true;
    }

    /**
     * 借方金额是否等于贷方金额
     */
    private boolean isLendEqualLoan() {
        // Compares the totals that setSumAmountField caches as strings. No totals at all passes;
        // one present without the other fails. compareTo ignores scale, so "100.00" and "100"
        // balance.
        IPageCache cache = this.getPageCache();
        String lendAmount = cache.get("lendAmountTotal");
        String loanAmount = cache.get("loanAmountTotal");
        if (lendAmount == null && loanAmount == null) {
            return true;
        }
        if (lendAmount != null && loanAmount != null) {
            BigDecimal lendAmountNumebr = new BigDecimal(lendAmount);
            BigDecimal loanAmountNumebr = new BigDecimal(loanAmount);
            if (lendAmountNumebr.compareTo(loanAmountNumebr) != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("借方金额合计不等于贷方金额合计，请核查。","ManualTallyFormPlugin_6","fi-fr-formplugin",new Object[0]));
                return false;
            } else {
                return true;
            }
        }

        this.getView().showTipNotification(ResManager.loadKDString("借方金额合计不等于贷方金额合计，请核查。","ManualTallyFormPlugin_6","fi-fr-formplugin",new Object[0]));
        return false;
    }


    /**
     * 判断会计科目是否支持多币种
     * @param accountId
     * @return
     */
    private boolean isSupportOtherCurrency(Long accountId) {
        // Only an account whose acctcurrency is set and is not "nocurrency" supports foreign
        // currencies.
        String selectField = "acctcurrency";
        QFilter[] qFilters = { new QFilter("id", "=", accountId)};
        DynamicObject qryObj = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", selectField, qFilters);

        Object labelTmp = qryObj.get(selectField);

        if (labelTmp == null) {
            return false;
        }
        String label = labelTmp.toString();
        // 科目币种为 nocurrency 时不支持外币核算
        return !StringUtils.equals(label,"nocurrency");
    }

    /**
     * 查询默认的自动填充条件
     * @return
     */
    private DynamicObject getAutoFillObj() {
        // Finds the user's autofill settings for the bill's org and book; without org or book it
        // shows a tip and returns null.
        IDataModel dataModel = this.getModel();
        Object org = dataModel.getValue("tallycompany");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。","ManualTallyFormPlugin_0","fi-fr-formplugin",new Object[0]));
            return null;
        }
        Object acountBookType = dataModel.getValue("accountbook");
        if (acountBookType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择账簿类型。","ManualTallyFormPlugin_7","fi-fr-formplugin",new Object[0]));
            return null;
        }
        // 获取自动填充数据
        Long orgId = ((DynamicObject) org).getLong("id");
        Long actBookTypeId = ((DynamicObject) acountBookType).getLong("id");
        Long userId = ContextUtil.getUserId();
        return ManualTallyBillHelper.queryDefaultIfNotExistAutoFill(orgId, actBookTypeId, userId);
    }

    /**
     * 分录数据填充前校验
     * 单据体新增行前校验，以免填入不必要的数据。
     * @param e
     */
    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e) {
        // Shows an error notification when org or book is not chosen.
        IDataModel dataModel = this.getModel();
        Object org = dataModel.getValue("tallycompany");
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织。",
                    "ManualTallyFormPlugin_0", "fi-fr-formplugin",
                    new Object[0]));
            return;
        }
        Object acountBookType = dataModel.getValue("accountbook");
        if (acountBookType == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择账簿类型。",
                    "ManualTallyFormPlugin_7", "fi-fr-formplugin",
                    new Object[0]));
            return;
        }
    }

    /**
     * 单据体新增行后引入特殊业务分录属性数据，如核算项目。
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Completes new rows. Copied rows take dimension lines from the selected source rows;
        // added or inserted rows take configured fields from the row above. Every path then sets
        // currency and quantity locks, totals and related bill data.
        String proName = e.getEntryProp().getName();
        //新增/插入分录标志
        getPageCache().put("isAddEntry", "1");
        if ("tallyentryentity".equals(proName)) {
            IDataModel dataModel = this.getModel();
            // An append reports no insert position, so the last row is used; after appending to
            // two rows the index is 2.
            int addRowIndex = e.getInsertRow() >= 0 ? e.getInsertRow() : dataModel.getEntryRowCount("tallyentryentity") - 1;
            //处理自动填充需求
            DynamicObject autoFillObj = this.getAutoFillObj();
            if (autoFillObj == null) {
                return;
            }
            Map<String, Boolean> autoFillConfigMap = new LinkedHashMap<>();
            //取出单据体自动填充字段
            DynamicObjectCollection autoFillConfigEntry
                    = autoFillObj.getDynamicObjectCollection("autofillconfigentry");
            // Maps each autofill field number to its "take from last row" switch, in configured
            // order.
            for (DynamicObject autoFillConfig : autoFillConfigEntry) {
                autoFillConfigMap.put(autoFillConfig.getString("field.number"),
                        autoFillConfig.getBoolean("takelastrow"));
            }
            //复制分录标志
            String copyFlag = this.getPageCache().get("copyentry");
            //处理复制分录的标志需要进行的核算项目处理
            if ("1".equals(copyFlag)) {
                //取所选源分录行
                EntryGrid control = this.getControl("tallyentryentity");
                // Source rows are the grid selection; the n-th new row pairs with the n-th
                // selected row.
                int[] selectRows = control.getSelectRows();
                int index = 0;
                RowDataEntity[] rowEntity = e.getRowDataEntities();
                for (RowDataEntity rowDataEntity : rowEntity) {
                    // 新增分录行
                    int toIndex = rowDataEntity.getRowIndex();
                    DynamicObject toRow = dataModel.getEntryRowEntity("tallyentryentity", toIndex);
                    //核算项目、主表核算项目
                    DynamicObjectCollection toRowSub = toRow.getDynamicObjectCollection("asstactentry");
                    DynamicObjectCollection toRowMainSub = toRow.getDynamicObjectCollection("mainasstactentry");
                    //先清空 复制行分录的核算项目及分组值
                    toRowSub.clear();
                    toRowMainSub.clear();
                    //获取主表核算组织id、核算期间id
                    long orgId = 0L;
                    DynamicObject org = (DynamicObject) dataModel.getValue("tallycompany");
                    if (org != null) {
                        orgId = org.getLong("id");
                    }
                    long periodId = 0L;
                    DynamicObject period = (DynamicObject) dataModel.getValue("period");
                    if (period != null) {
                        periodId = period.getLong("id");
                    }
                    // 主表项目：按核算组织、期间取对应版本，非末级或不存在时清空并提示
                    DynamicObject maincfitem = toRow.getDynamicObject("maincfitem");
                    if (maincfitem != null) {
                        String maincfitemNumber = (String) maincfitem.get("number");
                        Optional<CashFlowItemVO> cashFlowItemVO =
                                CashFlowItemHelper.loadSingleForVersion(maincfitemNumber, orgId, periodId);
                        if (cashFlowItemVO.isPresent()) {
                            CashFlowItemVO cashFlowItem = cashFlowItemVO.get();
                            if (cashFlowItem.getLeaf()) {
                                Long id = cashFlowItem.getId();
                                dataModel.setValue("maincfitem", id, toIndex);
                            } else {
                                this.getView().showTipNotification(String.format(ResManager
                                                .loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0])
                                        , toIndex + 1));
                                this.getModel().setValue("maincfitem", null, toIndex);
                            }
                        } else {
                            this.getView().showTipNotification(String.format(ResManager
                                            .loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0])
                                    , toIndex + 1));
                            this.getModel().setValue("maincfitem", null, toIndex);
                        }
                    }

                    //源分录
                    DynamicObject fromRow = dataModel.getEntryRowEntity("tallyentryentity", selectRows[index++]);
                    //复制分录核算项目
                    DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
                    for (DynamicObject asstSubRow : asstSubEntry) {
                        DynamicObject newRow = toRowSub.addNew();
                        DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                        for (IDataEntityProperty property : properties) {
                            // Every property except id is copied, so the new line does not share
                            // the source line's id.
                            if (!"id".equals(property.getName())) {
                                newRow.set(property.getName(), asstSubRow.get(property.getName()));
                            }
                        }
                    }
                    //复制分录主表项目
                    DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");
                    for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
                        DynamicObject newRow = toRowMainSub.addNew();
                        DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                        for (IDataEntityProperty property : properties) {
                            if (!"id".equals(property.getName())) {
                                newRow.set(property.getName(), mainAsstSubRow.get(property.getName()));
                            }
                        }
                    }
                    toRow.set("asstactentry", toRowSub);
                    toRow.set("mainasstactentry", toRowMainSub);
                }
                this.getPageCache().remove("copyentry");
            } else {
                //设置新增分录标记
                this.getPageCache().put("tallyentry_addrow_or_insertrow", "1");
                //因复制分录标记已排除，所以 此时为分录的 新增行、插入行
                RowDataEntity[] rowEntity = e.getRowDataEntities();
                for (RowDataEntity rowDataEntity : rowEntity) {
                    //新增/插入分录行（因复制的已排除）
                    int toIndex = rowDataEntity.getRowIndex();
                    // Row 0 has no row above to take values from.
                    if (toIndex != 0) {
                        //指定原币汇率类型为空
                        dataModel.setValue("ratetype", "", toIndex);
                        int fromIndex = toIndex - 1;
                        //源分录
                        DynamicObject fromRow = dataModel.getEntryRowEntity("tallyentryentity", fromIndex);
                        //引入核算项目；
                        DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
                        DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");
                        //获取自动填充开关
                        Boolean isCusCurrencyAutoFill = autoFillConfigMap.get("cuscurrency") == null ? Boolean.FALSE : autoFillConfigMap.get("cuscurrency");
                        if (isCusCurrencyAutoFill) {
                            boolean isCurrency = isCusCurrencyEqualsCurrency(fromIndex);
                            if (!isCurrency) {
                                // Marks a foreign-currency row above; the flag is removed again at
                                // the end of this branch.
                                this.getPageCache().put("flag_tallyentry_autofill_iscurrency", "0");
                            }
                        }
                        DynamicObject toRow = dataModel.getEntryRowEntity("tallyentryentity", toIndex);
                        //循环核对自动填充项目，其中核算项目需进一步处理；
                        autoFillConfigMap.forEach((key, value) -> {
                            //id不填充
                            //配置的字段可能已不存在于分录中所以判断
                            if (!"id".equals(key) && value && toRow.containsProperty(key)) {
                                dataModel.setValue(key, fromRow.get(key), toIndex);
                                if (key.equals("price")) {
                                    dataModel.setValue("baseprice", fromRow.get("baseprice"), toIndex);
                                }
                            }
                        });
                        //新增行
                        DynamicObject toRowNew = dataModel.getEntryRowEntity("tallyentryentity", toIndex);
                        //核算项目
                        DynamicObjectCollection toRowSub = toRowNew.getDynamicObjectCollection("asstactentry");
                        //主表核算项目
                        DynamicObjectCollection toRowMainSub = toRowNew.getDynamicObjectCollection("mainasstactentry");
                        //获取核算项目自动填充开关
                        Boolean isAutoFillAssgrp = autoFillConfigMap.get("assgrpdesc") == null ? Boolean.FALSE : autoFillConfigMap.get("assgrpdesc");
                        if (isAutoFillAssgrp) {
                            //先清空，以免重复
                            toRowSub.clear();
                            toRowMainSub.clear();
                            for (DynamicObject asstSubRow : asstSubEntry) {
                                DynamicObject newRow = toRowSub.addNew();
                                DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                                for (IDataEntityProperty property : properties) {
                                    if (!"id".equals(property.getName())) {
                                        newRow.set(property.getName(), asstSubRow.get(property.getName()));
                                    }
                                }
                            }
                            toRow.set("asstactentry", toRowSub);
                        }
                        //更新核算项目分组值
                        String desc = AsstactTypeUtil.getDesc(toRowSub);
                        // The description is refreshed even when no lines were copied, giving an
                        // empty description.
                        dataModel.setValue("assgrpdesc", desc, toIndex);
                        //获取主表项目自动填充开关
                        Boolean isAutoFillMaincfAssgrp = autoFillConfigMap.get("maincfassgrp") == null ? Boolean.FALSE : autoFillConfigMap.get("maincfassgrp");
                        if (isAutoFillMaincfAssgrp) {
                            for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
                                DynamicObject newRow = toRowMainSub.addNew();
                                DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                                for (IDataEntityProperty property : properties) {
                                    if (!"id".equals(property.getName())) {
                                        newRow.set(property.getName(), mainAsstSubRow.get(property.getName()));
                                    }
                                }
                            }
                            toRow.set("mainasstactentry", toRowMainSub);
                        }
                    }
                }
                Boolean isAbstractTakeBaseInfo = autoFillObj.getBoolean("takebaseinfo");
                if (isAbstractTakeBaseInfo) {
                    // Only the row at addRowIndex receives the header abstract, even when several
                    // rows were added.
                    dataModel.setValue("tallyabstract", dataModel.getValue("abstract"), addRowIndex);
                }
                this.getPageCache().remove("tallyentry_addrow_or_insertrow");
                this.getPageCache().remove("flag_tallyentry_autofill_iscurrency");
            }

            //新增/复制/粘贴行后控制币种、原币、业务分录字段编辑状态
            Object account = dataModel.getValue("account", addRowIndex);
            if(account != null){
                long accountId = ((DynamicObject) account).getLong("id");
                boolean supportOtherCurrency = isSupportOtherCurrency(accountId);
                BasedataEdit curField = this.getView().getControl("cuscurrency");
                DecimalEdit oriAmountField = this.getView().getControl("oriamount");
                // An account without foreign currencies locks the row's currency and oriamount
                // cells.
                if (!supportOtherCurrency) {
                    curField.setEnable(null, false, addRowIndex);
                    oriAmountField.setEnable(null, false, addRowIndex);
                } else {
                    curField.setEnable(null, true, addRowIndex);
                    oriAmountField.setEnable(null, true, addRowIndex);
                }
                //数量核算科目时启用数量单位相关字段
                boolean isQty = AccountBookUtil.isAmountAccountSubject(accountId);
                // Quantity accounts unlock unit, quantity and price for this row.
                if(isQty){
                    setLinkedFieldEnableWithAccountChanged(true, addRowIndex);
                }else{
                    setLinkedFieldEnableWithAccountChanged(false, addRowIndex);
                }
            }else{
                // 科目为空时清空核算项目
                IDataModel model = this.getModel();
                DynamicObject row = model.getEntryRowEntity("tallyentryentity", addRowIndex);
                DynamicObjectCollection toBuildSubEntrys = row.getDynamicObjectCollection("asstactentry");
                // 清空核算项目
                toBuildSubEntrys.clear();
                // 回写分组值
                dataModel.setValue("assgrpdesc", "", addRowIndex);
            }
            //标准金额/本币金额字段合计
            this.setSumBaseAmountWithAmountChanged();
            //隐藏对应行数量单位字段
            this.hideLinkedFieldWithAccountChanged();
            //复制关联单据信息
            copyRelateBillInfoAfterAddRow(dataModel, addRowIndex);
            //移除新增/插入分录标志
            this.getPageCache().remove("isAddEntry");
        }
    }

    /**
     * 复制关联单据编号
     * @param dataModel
     * @param addRowIndex
     */
    private void copyRelateBillInfoAfterAddRow(IDataModel dataModel, int addRowIndex) {
        // 获取当前行关联单据
        Object relateBill = dataModel.getValue("relatedbill", addRowIndex);
        // 获取当前行关联单号
        Object relateBillNo = dataModel.getValue("relatebillno", addRowIndex);
        // 如果关联单据和关联单号均为空时，取上一行的值
        if (relateBill == null && StringUtils.isBlank(relateBillNo) && addRowIndex >= 1) {
            // A new row whose related bill and number are both empty takes them from the row
            // above; for example row 3 copies row 2.
            Object oldBill = dataModel.getValue("relatedbill", addRowIndex - 1);
            dataModel.setValue("relatedbill", oldBill, addRowIndex);
            Object oldBillNo = dataModel.getValue("relatebillno", addRowIndex - 1);
            dataModel.setValue("relatebillno", oldBillNo, addRowIndex);
        }
    }

    /**
     * 科目变更时更新数量单位字段
     *
     * @param accountId
     */
    private void setUnitWithAccountChanged(Long accountId, int rowIndex, boolean isEmpty) {
        // Sets the unit the account prescribes. When the account has none and isEmpty is set, an
        // existing unit is cleared, which in turn clears price and quantity through clearProperty;
        // with no unit, quantity and prices are cleared directly unless a row is being added.
        Long unitId = AccountBookUtil.getUnitIdBasedAccountSubject(accountId);
        if (unitId == null || unitId.equals(0L)) {
            Object value = getModel().getValue("unit", rowIndex);
            if (value != null && isEmpty) {
                getModel().setValue("unit", null, rowIndex);
            } else if (getPageCache().get("isAddEntry") == null && isEmpty) {
                getModel().setValue("quantities", null, rowIndex);
                getModel().setValue("price", null, rowIndex);
                getModel().setValue("baseprice", null, rowIndex);
            }
        } else {
            getModel().setValue("unit", unitId, rowIndex);
        }
    }
    /**
     * 判断指定行的币别是否与本位币一致
     *
     * @param rowIndex
     */
    private boolean isCusCurrencyEqualsCurrency(int rowIndex) {
        // Both sides null also count as equal.
        IDataModel dataModel = this.getModel();
        Object cusCurrency = dataModel.getValue("cuscurrency_id", rowIndex);
        Object currency = dataModel.getValue("currency_id");
        return ObjectUtils.nullSafeEquals(cusCurrency, currency);
    }

    /**
     * 标准金额/本币金额变化，核算金额合计值处理
     */
    private void setSumBaseAmountWithAmountChanged() {
        //标准金额/本币金额合计
        this.setSumAmountField();
    }


    /**
     * 标准金额/本币金额变化时带变化原币金额
     *
     * @param amount
     * @param rowIndex
     */
    private void changedAmount(BigDecimal amount, int rowIndex) {
        // Derives oriamount from a standard amount with the row's rate and rate type, at the row
        // currency's amount precision. A zero rate leaves oriamount as it is.
        IDataModel dataModel = this.getModel();
        BigDecimal rate = (BigDecimal) dataModel.getValue("exrate", rowIndex);
        if (BigDecimal.ZERO.compareTo(rate) != 0) {
            RateType ratetype = RateType.getRateType((String) dataModel.getValue("ratetype", rowIndex));
            IRateCalculator rateCalculator = ratetype.getRateCalculator();
            int precision = ((DynamicObject) dataModel.getValue("cuscurrency", rowIndex)).getInt("amtprecision");
            dataModel.setValue("oriamount",rateCalculator.calOriAmount(rate, amount, precision),rowIndex);
        }
    }

    /**
     * 单价变化时带出金额
     *
     * @param price
     * @param rowIndex
     */
    private void setAmountWithPriceChanged(BigDecimal price, int rowIndex) {
        // A zero quantity leaves oriamount as it is.
        IDataModel dataModel = this.getModel();
        BigDecimal quantity = (BigDecimal) dataModel.getValue("quantities", rowIndex);
        if (BigDecimal.ZERO.compareTo(quantity) != 0) {
            setAmount(price, quantity, dataModel, rowIndex);
        }
    }

    /**
     * 数量变化时带出金额
     *
     * @param quantity
     * @param rowIndex
     */
    private void setAmountWithQuantityChanged(BigDecimal quantity, int rowIndex) {
        // Accounts with foreign currencies use price, others baseprice; a zero price changes
        // nothing.
        IDataModel dataModel = this.getModel();
        BigDecimal price;
        Object account = dataModel.getValue("account", rowIndex);
        if (account == null) {
            return;
        }
        Long accountId = ((DynamicObject) account).getLong("id");
        boolean isSupport = isSupportOtherCurrency(accountId);
        if (isSupport) {
            price = (BigDecimal) dataModel.getValue("price", rowIndex);

        } else {
            price = (BigDecimal) dataModel.getValue("baseprice", rowIndex);
        }
        if (BigDecimal.ZERO.compareTo(price) != 0) {
            setAmount(price, quantity, dataModel, rowIndex);
        }
    }

    /**
     * 数量与单价相乘设置原币金额
     *
     * @param price
     * @param quantity
     * @param dataModel
     * @param rowIndex
     */
    private void setAmount(BigDecimal price, BigDecimal quantity, IDataModel dataModel, int rowIndex) {
        // The product is not rounded here; 2.50 × 3.000 gives 7.50000.
        dataModel.setValue("oriamount", price.multiply(quantity), rowIndex);
    }


    /**
     * 标准金额/本币金额更新原币金额 / 更新 标准金额/本币金额
     *
     * @param rate
     * @param rowIndex
     */
    private void setStandardAmountWithRateChanged(BigDecimal rate, int rowIndex) {
        // Re-applies a rate to a row. With oribackcal, oriamount is rebuilt from the debit or
        // credit standard amount; otherwise a non-zero oriamount is converted into that standard
        // amount at the base currency's precision.
        if (BigDecimal.ZERO.compareTo(rate) == 0) {
            return;
        }
        IDataModel dataModel = this.getModel();
        BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
        BigDecimal tallyAmount = (BigDecimal) dataModel.getValue("tallyamount", rowIndex);
        BigDecimal loanAmount = (BigDecimal) dataModel.getValue("loanamount", rowIndex);
        BigDecimal loanStdAmount = (BigDecimal) dataModel.getValue("loanstanamount", rowIndex);
        BigDecimal standardamount = (BigDecimal) dataModel.getValue("standardamount", rowIndex);
        String rateTypeStr = (String) dataModel.getValue("ratetype", rowIndex);
        RateType rateType = RateType.getRateType(rateTypeStr);
        IRateCalculator rateCalculator = rateType.getRateCalculator();
        boolean oribackcal = (Boolean) dataModel.getValue("oribackcal");
        // 核算金额不为零或三个金额全为零时取"标准金额"，否则取"本币金额"
        boolean isStandArdAmount =
                (BigDecimal.ZERO.compareTo(tallyAmount) != 0 || (BigDecimal.ZERO.compareTo(tallyAmount)) == 0
                        && BigDecimal.ZERO.compareTo(loanAmount) == 0
                        && BigDecimal.ZERO.compareTo(loanStdAmount) == 0);
        if (oribackcal) {
            int precision = ((DynamicObject) dataModel.getValue("cuscurrency", rowIndex)).getInt("amtprecision");
            BigDecimal newOriAmount;
            if (isStandArdAmount) {
                newOriAmount = rateCalculator.calOriAmount(rate, standardamount, precision);
            } else {
                newOriAmount = rateCalculator.calOriAmount(rate, loanStdAmount, precision);
            }
            // Tells the oriamount handler not to convert the new amount back into a standard
            // amount.
            this.standardLoanstanamountChangeCount++;
            dataModel.setValue("oriamount", newOriAmount, rowIndex);
            this.standardLoanstanamountChangeCount--;
        } else if (BigDecimal.ZERO.compareTo(oriAmount) != 0) {
            // Tells amoutchange and the price handler not to rebuild oriamount from the standard
            // amount being written.
            oriamountChangeCount++;
            int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");
            BigDecimal bigDecimal = rateCalculator.calLocAmount(rate, oriAmount, precision);
            if (isStandArdAmount) {
                dataModel.setValue("standardamount", bigDecimal, rowIndex);
            } else {
                dataModel.setValue("loanstanamount", bigDecimal, rowIndex);
            }
            oriamountChangeCount--;
        }
    }


    /**
     * 汇率日期发生改变
     *
     * @param rowIndex
     */
    private void setExRateWithRateDateChanged(int rowIndex) {
        // Needs a row index, a rate table, a row currency and a rate date; without any of them the
        // rate is left unchanged.
        if (rowIndex < 0) {
            return;
        }
        IDataModel dataModel = this.getModel();
        Object rateTableTmp = dataModel.getValue("exchangerate", rowIndex);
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

    /** 业务金额调整时，汇率反算*/
    private void exrateBackCalWithAmountChanged(BigDecimal amount, BigDecimal oriAmount, int rowIndex){
        // Derives exrate from oriamount and the standard amount at scale 10; skipped while an
        // exrate change is in progress.
        if (rateChangeCount == 0){
            IDataModel dataModel = this.getModel();

            RateType ratetype = RateType.getRateType(((String) dataModel.getValue("ratetype", rowIndex)));
            IRateCalculator rateCalculator = ratetype.getRateCalculator();

            // Written in init mode so that the exrate handler does not convert the amounts again;
            // the cell is redrawn afterwards.
            dataModel.beginInit();
            BigDecimal rate = rateCalculator.calRate(oriAmount, amount, 10);
            dataModel.setValue("exrate", rate, rowIndex);
            dataModel.endInit();
            this.getView().updateView("exrate", rowIndex);
        }
    }

    /** 调整原币金额时，单价反算*/
    private void priceBackCalWithOriAmountChange(BigDecimal oriAmount, int rowIndex){
        // 调整金额为0，不操作
        if (oriAmount.compareTo(BigDecimal.ZERO) == 0){
            return;
        }

        //科目为金额式时，反算单价
        IDataModel model = this.getModel();
        // Re-derives the unit price only for quantity accounts with a non-zero quantity.
        // Foreign-currency accounts write price at the row currency's price precision, others
        // baseprice at the base currency's; 10 / 3 at precision 2 gives 3.33.
        Object account = model.getValue("account",rowIndex);
        if (account == null){
            return;
        }
        Long accountId = ((DynamicObject)account).getLong("id");
        boolean isFiAcc = AccountBookUtil.isAmountAccountSubject(accountId);
        if (!isFiAcc){
            return;
        }

        boolean isSupport = this.isSupportOtherCurrency(accountId);
        BigDecimal quantities = (BigDecimal) model.getValue("quantities",rowIndex);

        if (BigDecimal.ZERO.compareTo(quantities) != 0){

            if (isSupport){
                // Init mode keeps the price handler from recomputing oriamount from the rounded
                // price.
                model.beginInit();

                int precision = ((DynamicObject) model.getValue("cuscurrency",rowIndex)).getInt("priceprecision");
                model.setValue("price", oriAmount.divide(quantities, precision, RoundingMode.HALF_UP), rowIndex);

                model.endInit();
                this.getView().updateView("price", rowIndex);
            } else{
                model.beginInit();
                int precision = ((DynamicObject) model.getValue("currency",rowIndex)).getInt("priceprecision");
                model.setValue("baseprice", oriAmount.divide(quantities, precision, RoundingMode.HALF_UP), rowIndex);

                model.endInit();
                this.getView().updateView("baseprice", rowIndex);
            }
        }

    }

    /**
     * Limits the period F7 to the periods that contain the bookdate for this org and book; the F7
     * is cancelled when org, book or bookdate is absent, or no period is found.
     */
    private void addPeriodFilter(BeforeF7SelectEvent e) {
        IDataModel dataModel = this.getModel();
        DynamicObject tallyCompany = (DynamicObject) dataModel.getValue("tallycompany");
        DynamicObject accountBook = (DynamicObject) dataModel.getValue("accountbook");

        if (tallyCompany == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]));
            return;
        }
        if (accountBook == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择账簿类型。", "ManualTallyFormPlugin_7", "fi-fr-formplugin", new Object[0]));
            return;
        }

        long companyId = tallyCompany.getLong("id");
        long bookTypeId = accountBook.getLong("id");

        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
        Long periodType = priodMap.get("periodType");

        Object bookDateTmp = dataModel.getValue("bookdate");
        if (bookDateTmp == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先填写记账日期。", "ManualTallyFormPlugin_17", "fi-fr-formplugin", new Object[0]));
            return;
        }

        Date beginDate = this.getCurPeriodBeginDate(Long.valueOf(companyId), Long.valueOf(bookTypeId));

        if (periodType != null && beginDate != null) {
            DynamicObject[] periods = PeriodUtil.getPeriodByDate((Date) bookDateTmp, beginDate, "id", periodType);
            if (periods != null && periods.length > 0) {
                List<Long> periodIds = new ArrayList<>(2);
                for (DynamicObject period : periods) {
                    periodIds.add((Long) period.getPkValue());
                }

                // The ids are added to the list page's filters, so only those periods are offered.
                List<QFilter> qFilterList = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
                qFilterList.add(new QFilter("id", "in", periodIds));

                return;
            }
        }

        e.setCancel(true);
    }

    /**
     * Limits account selection to the account table of the book in the chosen period. Returns a
     * message instead of showing it: beforeF7Select shows it as a tip and entryGridSetRowData
     * throws it.
     */
    private String addAccountFilter(BeforeF7SelectEvent e){
        IDataModel dataModel = this.getModel();

        Object orgTmp = dataModel.getValue("tallycompany");
        Object bookTmp = dataModel.getValue("accountbook");
        Object period = dataModel.getValue("period");
        if(orgTmp == null){
            e.setCancel(true);
            return ResManager.loadKDString(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]), "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]);
        }
        if(bookTmp == null){
            e.setCancel(true);
            return ResManager.loadKDString(ResManager.loadKDString("请先选择账簿类型。", "ManualTallyFormPlugin_7", "fi-fr-formplugin", new Object[0]), "ManualTallyFormPlugin_7", "fi-fr-formplugin", new Object[0]);
        }
        if (period == null) {
            e.setCancel(true);
            return ResManager.loadKDString(ResManager.loadKDString("请先选择记账期间。", "ManualTallyFormPlugin_36", "fi-fr-formplugin", new Object[0]), "ManualTallyFormPlugin_36", "fi-fr-formplugin", new Object[0]);
        }

        long orgId = ((DynamicObject) orgTmp).getLong("id");
        long bookId = ((DynamicObject) bookTmp).getLong("id");
        long periodId = ((DynamicObject) period).getLong("id");

        // 获取当期账簿&期间对应科目表
        long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId,bookId,periodId);
        if (accountTableId == 0){
            e.setCancel(true);
            return ResManager.loadKDString(ResManager.loadKDString("请先在会计账簿配置科目表。", "ManualTallyFormPlugin_8", "fi-fr-formplugin", new Object[0]), "ManualTallyFormPlugin_8", "fi-fr-formplugin", new Object[0]);
        }
        QFilter addFiler1 = new QFilter("accounttable", "=", accountTableId);
        List<QFilter> qFilterList = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilterList.add(addFiler1);
        return null;
    }

    /** 添加货币、币别的过滤*/
    private void addCurrencyFilter(BeforeF7SelectEvent e){

        // Limits the row currency to those the row's account allows. "allcurrency" adds no filter;
        // "descurrency" allows the account's listed currencies plus the base currency; any other
        // label leaves the list empty.
        List<Long> currencyIdList = new ArrayList<>(10);
        IDataModel dataModel = this.getModel();

        // The current row of the tally grid is the one whose currency cell opened the F7.
        int curRowIndex = dataModel.getEntryCurrentRowIndex("tallyentryentity");

        Object accountTmp = dataModel.getValue("account", curRowIndex);
        if (accountTmp == null){
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择科目", "ManualTallyFormPlugin_9", "fi-fr-formplugin", new Object[0]));
            return;
        }

        Long accountId = ((DynamicObject)accountTmp).getLong("id");

        DynamicObject qryObj =  this.getSupportCurrenciesInfo(accountId);

        if (qryObj != null){

            Object labelTmp = qryObj.get("acctcurrency");
            if (labelTmp instanceof String){

                String label = (String)labelTmp;
                if (StringUtils.equals("allcurrency", label)){
                    return;
                }

                if (StringUtils.equals("descurrency", label)){
                    DynamicObjectCollection currencyEntry = qryObj.getDynamicObjectCollection("currencyentry");
                    if (!CollectionUtils.isEmpty(currencyEntry)){
                        for (DynamicObject entry: currencyEntry){
                            Long currencyId = entry.getLong("currency_id");
                            currencyIdList.add(currencyId);
                        }
                    }

                    // 加入本币
                    DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
                    if (currency != null){
                        currencyIdList.add(currency.getLong("id"));
                    }

                }
            }

            QFilter addFiler = new QFilter("id", "in", currencyIdList);
            List<QFilter> qFilterList = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
            qFilterList.add(addFiler);
        }


    }

    /** 添加核算组织的过滤范围*/
    private void addTallyCompanyFilter(BeforeF7SelectEvent e){
        // Offers only the orgs AccountBookUtil returns as accounting orgs.
        List<Long> allOrgId = AccountBookUtil.getAllOrgId();

        QFilter addFiler = new QFilter("id", "in", allOrgId);
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilters.add(addFiler);
    }

    /** 添加账簿类型的过滤范围*/
    private void addBookTypeFilter(BeforeF7SelectEvent e){
        // Offers the book types the org has; without an org only a tip is shown and no filter is
        // added.
        Long orgId = this.getBaseDataId("tallycompany");
        if (orgId == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]));
            return;
        }
        List<Long> allBookType = AccountBookUtil.getAllAccountBookType(orgId);

        QFilter addFiler = new QFilter("id", "in", allBookType);
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilters.add(addFiler);
    }

    /** 初始化业务单*/
    private void iniBillInfo(){
        // For a new bill: fills applier and org, then book, base currency and rate table; finally
        // rows present from the start get the base currency, the rate table and rate 1.
        boolean iniSuccess = this.initApplierBaseInfo("createNew");
        // Applier lookup failed; the form is already locked by initApplierBaseInfo.
        if (!iniSuccess){
            return;
        }

        Long orgId = this.getBaseDataId("tallycompany");

        this.updateBillWithOrgChange(orgId);

        String currencyTmp = this.getPageCache().get("baseCurrency");
        String rateTableTmp = this.getPageCache().get("exRateTable");
        if (StringUtils.isNotBlank(currencyTmp) && StringUtils.isNotBlank(rateTableTmp)){
            Long currency = Long.valueOf(currencyTmp);
            Long rateTable = Long.valueOf(rateTableTmp);
            this.iniBillForCurrencyAndExRateEntry(currency, rateTable);
        }
    }

    /** 根据记账日期和账簿设置期间*/
    private void setPeriodWithBookDate() {
        //记账日期
        Date bookDate = (Date) this.getModel().getValue("bookdate");

        // 核算组织
        Long orgId = this.getBaseDataId("tallycompany");

        // The period is set only when a book is chosen and both period type and current period
        // begin date are known.
        DynamicObject accountBook = (DynamicObject) this.getModel().getValue("accountbook");
        if (accountBook != null) {
            long bookTypeId = accountBook.getLong("id");

            Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(orgId, bookTypeId);
            Long periodType = priodMap.get("periodType");

            Date beginDate = this.getCurPeriodBeginDate(orgId, Long.valueOf(bookTypeId));

            if (periodType != null && beginDate != null){
                this.setPeriodWithDateChanged(bookDate, beginDate, periodType);
            }

        }
    }

    /**根据基础资料字段的prop，获取对应的id。
     * @return  可能为null
     * */
    private Long getBaseDataId(String prop){
        // Returns null when the field is empty, so callers must check before unboxing.
        DynamicObject value = (DynamicObject) this.getModel().getValue(prop);
        Long id = null;
        if (value != null){
            id = value.getLong("id");
        }
        return id;
    }

    /** 核算组织发生变更,更新账簿类型、汇率表和本位币。*/
    private void updateBillWithOrgChange(Long orgId){
        // Caches the org id, sets the org's main book, then base currency and rate table for that
        // book.
        this.getPageCache().put("orgId", String.valueOf(orgId));
        // 账簿类型设置
        boolean updateSuccess =  this.setAccountBookTypeForLink(orgId);
        if (!updateSuccess){
            return;
        }
        // 设置汇率表和本位币
        Long bookType = this.getBaseDataId("accountbook");
        this.updateBillWithBookTypeChange(orgId, bookType);
    }

    /** 账簿类型发生变更，更新汇率表和本位币。*/
    private void updateBillWithBookTypeChange(Long orgId, Long bookType){
        // The book type id is cached as a string, "null" when absent.
        this.getPageCache().put("bookType", String.valueOf(bookType));

        // 设置汇率表和本位币
        this.setExRateTableAndBaseCurrencyForLink(orgId, bookType);

    }

    /** 初始化分录的币别、汇率表和汇率。*/
    private void iniBillForCurrencyAndExRateEntry(Long currency, Long rateTable){
        // Rows present at creation get the base currency, the book's rate table and rate 1.
        IDataModel dataModel = this.getModel();
        int entryCount = dataModel.getEntryRowCount("tallyentryentity");
        for (int i = 0; i < entryCount; i++ ){
            dataModel.setValue("cuscurrency", currency, i);
            dataModel.setValue("exchangerate", rateTable, i);
            dataModel.setValue("exrate", 1, i);
        }
    }

    /**
     * 初始化头部的申请人等信息
     * @param caller 调用者标记
     * @return  true, 正常; false, 不正常
     * */
    private boolean initApplierBaseInfo(String caller) {

        // Fills the applier block from the bill's creator. A creator without a main department, or
        // with no accounting org found, locks the form: save and submit are hidden and the content
        // panel disabled.
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();

        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");

        long userId = creator.getLong("id");
        DynamicObject userObject = BusinessDataServiceHelper.loadSingle(userId,
                "bos_user");
        String position = UserServiceHelper.getUserMainJob(userId);
        long departmentid = UserServiceHelper.getUserMainOrgId(userId);
        // The error is shown only for a new bill, but the lock is applied for every caller.
        if (departmentid <= 0L) {
            if ("createNew".equals(caller)) {
                view.showErrorNotification(ResManager.loadKDString("必须为提单人设置主职位，请到“系统服务云> 基础服务>人员”处设置。", "ManualTallyFormPlugin_10", "fi-fr-formplugin", new Object[0]));
            }
            // Hiding save and submit and disabling the panel stop editing a bill that has no valid
            // org.
            view.setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit1"});
            view.setEnable(Boolean.FALSE, new String[]{"contentpanel"});

            return false;
        }

        // 公司
        Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(Long.valueOf(departmentid));
        Object companyid = companyInfo.get("id");

        Object tallyOrg = this.getModel().getValue("tallycompany");
        String orgId;
        if (tallyOrg == null){
            String appId = this.getView().getFormShowParameter().getAppId();
            // When no org is set, the default accounting org for this user and app is used; blank
            // means none.
            orgId = AccountBookUtil.getAccountingOrgWhenNew(Long.valueOf(userId), appId, "fr_manualtallybill");
            if(StringUtils.isBlank(orgId)){
                this.getView().showErrorNotification(ResManager.loadKDString("查找提单人所属核算组织失败，请设置所在部门或者上级部门为核算组织。", "ManualTallyFormPlugin_11", "fi-fr-formplugin", new Object[0]));

                // 界面锁定编辑
                view.setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit1"});
                view.setEnable(Boolean.FALSE, new String[]{"contentpanel"});

                return false;
            }

        }else{
            orgId = ((DynamicObject) tallyOrg).getString("id");
        }

        // 申请人信息
        Label applierv = this.getControl("applierv");

        Label telv = this.getControl("telv");
        Image applierpic = this.getControl("applierpic");
        applierv.setText(userObject.getString("name"));

        // 脱敏
        Object val = PrivacyCenterServiceHelper.getDesensitizeValue(
                (IDataEntityProperty) userObject.getDataEntityType().getProperties().get(
                        "phone"), Lang.get().toString(), "FORM", userObject,
                userObject.getString("phone"));
        telv.setText(String.valueOf(val));

        applierpic.setUrl(BaseDataHelper.getUserImage(Long.valueOf(userId)));

        dataModel.setValue("applier", userObject);
        // The org is written every time, also on bind; company, department and position only for a
        // new bill.
        dataModel.setValue("tallycompany", orgId);

        if ("createNew".equals(caller)) {
            dataModel.setValue("company", companyid);
            dataModel.setValue("org", Long.valueOf(departmentid));
            dataModel.setValue("applierposition", position);
        }

        Object companyObj = dataModel.getValue("tallycompany");
        if (companyObj instanceof DynamicObject) {
            this.getPageCache().put("companyid", ((DynamicObject) companyObj).getPkValue() + "");
        }

        return true;
    }

    /**
     * 初始化lbl显示内容
     * @param caller 调用者标识
     * */
    private void initLableValue(String caller) {
        // 默认本位币
        IDataModel dataModel = this.getModel();

        // Shows the header total with the base currency sign, rounded half up to the currency's
        // amount precision; precision 0 is treated as 10. Precision 2 and amount 1234.5 show sign
        // plus "1234.50"; a zero total always shows "0.00".
        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        if (currency != null) {

            String sign = currency.getString("sign");
            int precision = currency.getInt("amtprecision");
            if (precision == 0){
                precision = 10;
            }
            BigDecimal amount = (BigDecimal) dataModel.getValue("amount");
            Label lbAmountVal = this.getControl("lbamountval");
            String val ;
            if (BigDecimal.ZERO.compareTo(amount) != 0){
                amount = amount.setScale(precision, RoundingMode.HALF_UP);
                val = sign.concat(amount.toString());
            }else{
                val = sign.concat("0.00");
            }

            lbAmountVal.setText( val);
        }
    }

    /** 为链单赋值，账簿类型*/
    private boolean setAccountBookTypeForLink(Long orgId){
        // Sets the org's main book; an org without a main book gets an error and false.
        long mainBook = AccountBookUtil.getAccountBookType(orgId);

        if (mainBook == 0){
            this.getView().showErrorNotification(ResManager.loadKDString("请先设置当前核算组织的主账簿。", "ManualTallyFormPlugin_55", "fi-fr-formplugin", new Object[0]));
            return false;
        }
        this.getModel().setValue("accountbook", Long.valueOf(mainBook));

        this.getPageCache().put("bookType", String.valueOf(mainBook));
        return true;
    }

    /** 为链单赋值，汇率表和本位币。*/
    private boolean setExRateTableAndBaseCurrencyForLink(Long orgId, Long bookType){

        // Sets the header currency and caches the base currency and rate table; when either is not
        // configured for the book a tip names it and false is returned.
        boolean isSetValue = false;
        Map<String, Long> bookInfo = AccountBookUtil.getBaseCurrencyAndExRateTableWithBook(orgId, bookType);

        Long baseCurrency =  bookInfo.get("baseCurrency");

        Long exRateTable = bookInfo.get("exratetable");

        if (baseCurrency == null){
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前核算组织所选会计账簿未配置本位币字段。", "ManualTallyFormPlugin_13", "fi-fr-formplugin", new Object[0])
            );
        }else if (exRateTable == null){
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前核算组织所选会计账簿未配置汇率表。", "ManualTallyFormPlugin_14", "fi-fr-formplugin", new Object[0])
            );
        }else {

            IDataModel dataModel = this.getModel();
            dataModel.setValue("currency", baseCurrency);

            this.getPageCache().put("baseCurrency", String.valueOf(baseCurrency));
            this.getPageCache().put("exRateTable",  String.valueOf(exRateTable));

            isSetValue = true;
        }

        return isSetValue;
    }

    /**
    * 通过基础资料的汇率表，自动填充汇率
    * @param exRateTable 汇率表id
    * @param currency 分录币别id
    * @param rateDate 汇率日期
    * @param rowIndex 分录行号
    * @return 是否成功设置汇率
    */
    private boolean setExRateForLink(Long exRateTable, Long currency, Date rateDate, int rowIndex) {
        // Same currency as the base currency: rate 1, direct, no lookup. Otherwise the table rate
        // and its type are set, or both fields are cleared with an error when the table has none.
        IDataModel dataModel = this.getModel();
        Long dstCurrency = ((DynamicObject)dataModel.getValue("currency")).getLong("id");
        // 分录币别与本位币相同时，汇率为1，不用查询汇率表
        if (Objects.equals(currency, dstCurrency)) {
            dataModel.setValue("exrate", BigDecimal.ONE, rowIndex);
            dataModel.setValue("ratetype", RateType.DIRECT_RATE.getStrValue(), rowIndex);
            return true;
        } else {
            ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exRateTable, currency, dstCurrency, rateDate);
            if (exchangeRate != null && exchangeRate.getValue() != null) {
                dataModel.setValue("ratetype", exchangeRate.getRateType().getStrValue(), rowIndex);
                dataModel.setValue("exrate", exchangeRate.getValue(), rowIndex);
                return true;
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("汇率表无对应的转换汇率，请联系管理员配置。", "ManualTallyFormPlugin_15", "fi-fr-formplugin", new Object[0]));
                dataModel.setValue("ratetype", null, rowIndex);
                dataModel.setValue("exrate", null, rowIndex);
                return false;
            }
        }
    }

    /**
     * 不能填写未来日期
     * 不能设置过去日期
     */
    private void dateControl() {
        // The apply date cannot lie after today, and the bookdate cannot lie before the current
        // period begins.
        this.canNotPutFutureDate("applydate");
        this.canNotSetPastDate("bookdate");
    }

    /**
     * Needs both org and book; otherwise returns null.
     */
    private Date getCurPeriodBeginDate() {
        IDataModel dataModel = this.getModel();
        Object orgTmp = dataModel.getValue("tallycompany");
        Object bookTmp = dataModel.getValue("accountbook");
        if (orgTmp != null && bookTmp != null) {
            Long orgId = ((DynamicObject)orgTmp).getLong("id");
            Long bookId = ((DynamicObject)bookTmp).getLong("id");
            return this.getCurPeriodBeginDate(orgId, bookId);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the book has no current period.
     */
    private Date getCurPeriodBeginDate(Long orgId, Long bookId) {
        Map<String, Long> periodMap = AccountBookUtil.getCurPriodWithBook(orgId, bookId);
        Long curPeriodId = periodMap.get("currentPeriod");
        Date beginDate = null;
        if (curPeriodId != null) {
            beginDate = PeriodUtil.getPeriodBeginDate(curPeriodId);
        }

        return beginDate;
    }

    private void canNotSetPastDate(String dataField) {
        // Without a current period no minimum date is set.
        Date beginDate = this.getCurPeriodBeginDate();
        if (beginDate != null) {
            DateEdit bizDate = this.getControl(dataField);
            bizDate.setMinDate(beginDate);
        }

    }

    private void canNotPutFutureDate(String dataField) {
        DateEdit bizDate = this.getControl(dataField);
        // The limit is the moment the form is bound, not re-evaluated later.
        bizDate.setMaxDate(new Date());
    }

    /**
     * Sums debit and credit standard amounts over all rows. The header amount takes the debit
     * total, and both totals are cached as strings for isLendEqualLoan; rows 100/0, 0/60 and 0/40
     * give 100 and 100.
     */
    private void setSumAmountField() {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("tallyentryentity");
        BigDecimal lendAmountTotal = BigDecimal.ZERO;
        BigDecimal loanAmountTotal = BigDecimal.ZERO;
        if (entryRowCount > 0) {
            for(int i = 0; i < entryRowCount; ++i) {
                Object lendAmountTmp = model.getValue("standardamount", i);
                Object loanAmountTmp = model.getValue("loanstanamount", i);
                lendAmountTotal = lendAmountTotal.add((BigDecimal)lendAmountTmp);
                loanAmountTotal = loanAmountTotal.add((BigDecimal)loanAmountTmp);
            }
        }

        model.setValue("amount", lendAmountTotal);
        this.getPageCache().put("lendAmountTotal", lendAmountTotal.toString());
        this.getPageCache().put("loanAmountTotal", loanAmountTotal.toString());
    }

    /**
     * 设置按钮显隐
     */
    private void setButtonVisible() {
        // Sets toolbar buttons per status letter "A" to "F"; buttons a case does not name keep
        // their previous state, and any other status changes nothing.
        String billStatus = (String)this.getModel().getValue("billstatus");
        IFormView view = this.getView();
        switch(billStatus) {
            // Status "A": editing and deleting allowed, template import and export shown, audit,
            // voucher and writeoff hidden.
            case "A":
                view.setVisible(Boolean.TRUE, new String[]{"bar_save"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_del"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_submit1"});
                view.setVisible(Boolean.TRUE, new String[]{"copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_print"});
                view.setVisible(Boolean.TRUE, new String[]{"track"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_genvoucher"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_writeoff"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_import"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_export"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_settings"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_submit1"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_del"});
                view.setEnable(Boolean.FALSE, new String[]{"invalid"});
                break;
            // Status "B": audit shown and enabled, unaudit disabled, delete and settings disabled,
            // template import hidden.
            case "B":
                view.setVisible(Boolean.TRUE, new String[]{"bar_audit"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_audit"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_unaudit"});
                view.setVisible(Boolean.TRUE, new String[]{"copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_print"});
                view.setVisible(Boolean.TRUE, new String[]{"track"});
                view.setVisible(Boolean.TRUE, new String[]{"viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"viewflow"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_genvoucher"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_writeoff"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_tpl_import"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_export"});
                view.setEnable(Boolean.TRUE, new String[]{"invalid"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_del"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_settings"});
                break;
            // Status "C": save, submit, delete and template import hidden; voucher and writeoff
            // hidden.
            case "C":
                view.setVisible(Boolean.TRUE, new String[]{"copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_print"});
                view.setVisible(Boolean.TRUE, new String[]{"track"});
                view.setVisible(Boolean.TRUE, new String[]{"viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"viewflow"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_genvoucher"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_writeoff"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_save"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_submit1"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_del"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_tpl_import"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_export"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_settings"});
                break;
            // Status "D": voucher and writeoff shown, unaudit enabled, audit disabled, editing
            // buttons hidden.
            case "D":
                view.setVisible(Boolean.TRUE, new String[]{"copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_print"});
                view.setVisible(Boolean.TRUE, new String[]{"viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"viewflow"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_audit"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_genvoucher"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_writeoff"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_save"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_submit1"});
                view.setVisible(Boolean.FALSE, new String[]{"track"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_unaudit"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_audit"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_del"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_tpl_import"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_export"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_settings"});
                break;
            // Status "E": editing, submit, unaudit and settings enabled, but delete disabled
            // although visible.
            case "E":
                view.setVisible(Boolean.TRUE, new String[]{"copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_print"});
                view.setVisible(Boolean.TRUE, new String[]{"viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"viewflow"});
                view.setVisible(Boolean.TRUE, new String[]{"track"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_save"});
                view.setVisible(Boolean.TRUE, new String[]{"invalid"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_submit1"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_genvoucher"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_writeoff"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_del"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_import"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_export"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_unaudit"});
                view.setEnable(Boolean.TRUE, new String[]{"invalid"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_submit1"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_del"});
                view.setEnable(Boolean.TRUE, new String[]{"bar_settings"});
                break;
            // Status "F": only viewing, printing and template export remain.
            case "F":
                view.setVisible(Boolean.TRUE, new String[]{"copy"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_print"});
                view.setVisible(Boolean.TRUE, new String[]{"viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"viewflow"});
                view.setVisible(Boolean.TRUE, new String[]{"track"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_save"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_submit1"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_genvoucher"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_writeoff"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_tpl_import"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_tpl_export"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_settings"});
                break;
            default:
                break;
        }

    }

    /**
     * Sets the form's operation status and whether the two dimension description cells open their
     * editor ("sx" property) from the bill status. Draft and unpassed bills stay editable; a
     * writeoff bill always has both cells locked.
     */
    private void fieldEditControl() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        String billStatus = (String)model.getValue("billstatus");
        String writeoff = (String)model.getValue("writeoff");
        //不处于草稿和审核不通过状态
        if (!BillStatusEnum.DRAFT_STATUS.getType().equals(billStatus) && !BillStatusEnum.UNPASS_STATUS.getType().equals(billStatus)) {
            //不处于提交和正在审核状态
            if (!BillStatusEnum.COMITTED_STATUS.getType().equals(billStatus) && !BillStatusEnum.INREVIEW_STATUS.getType().equals(billStatus)) {
                //处于审核通过和作废状态
                if (BillStatusEnum.PASS_STATUS.getType().equals(billStatus) || BillStatusEnum.DISCARD_STATUS.getType().equals(billStatus)) {
                    ((IBillView)view).setBillStatus(BillOperationStatus.AUDIT);
                    // Passed and discarded bills are shown as audited and their dimension cells
                    // locked.
                    proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"assgrpdesc", "sx", false});
                    proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"maincfassgrp", "sx", false});
                }
            } else {
                ((IBillView)view).setBillStatus(BillOperationStatus.SUBMIT);
                proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"assgrpdesc", "sx", false});
                proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"maincfassgrp", "sx", false});
            }
        } else {
            view.setEnable(Boolean.TRUE, new String[]{"contentpanel"});
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"assgrpdesc", "sx", true});
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"maincfassgrp", "sx", true});
        }
        if ("2".equals(writeoff)) {
            // Applied after the status branches so it overrides the editable state of a draft
            // writeoff bill.
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"assgrpdesc", "sx", false});
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp", new Object[]{"maincfassgrp", "sx", false});
        }
    }

    /**
     * Fills page-cache entries still blank from the bill: org id, book type id, base currency and
     * the book's rate table.
     */
    private void putCache() {
        IDataModel dataModel = this.getModel();
        IPageCache cache = this.getPageCache();
        String orgCache = cache.get("companyid");
        if (StringUtils.isBlank(orgCache)) {
            Object org = dataModel.getValue("tallycompany");
            if (org instanceof DynamicObject) {
                Long orgId = ((DynamicObject)org).getLong("id");
                cache.put("companyid", String.valueOf(orgId));
            }
        }

        String accountTypeCache = cache.get("bookType");
        if (StringUtils.isBlank(accountTypeCache)) {
            Object accountType = dataModel.getValue("accountbook");
            if (accountType instanceof DynamicObject) {
                Long accountTypeId = ((DynamicObject)accountType).getLong("id");
                cache.put("bookType", String.valueOf(accountTypeId));
            }
        }

        String baseCurrencyCache = cache.get("baseCurrency");
        if (StringUtils.isBlank(baseCurrencyCache)) {
            Object baseCurrency = dataModel.getValue("currency");
            if (baseCurrency instanceof DynamicObject) {
                Long accountTypeId = ((DynamicObject)baseCurrency).getLong("id");
                cache.put("baseCurrency", String.valueOf(accountTypeId));
            }
        }

        String exrateTable = cache.get("exchangerate");
        if (StringUtils.isBlank(exrateTable)) {
            Object org = dataModel.getValue("tallycompany");
            Object accountType = dataModel.getValue("accountbook");
            if (accountType instanceof DynamicObject && org instanceof DynamicObject) {
                Long orgId = ((DynamicObject)org).getLong("id");
                Long accountTypeId = ((DynamicObject)accountType).getLong("id");
                Map<String, Long> bookInfo = AccountBookUtil.getBaseCurrencyAndExRateTableWithBook(orgId, accountTypeId);
                // An empty book info map writes nothing.
                if (!bookInfo.isEmpty()) {
                    Long exRateTable = bookInfo.get("exratetable");
                    cache.put("exRateTable", String.valueOf(exRateTable));
                }

            }
        }
    }

    /**
     * 科目变化时，修改单位、数量和价格字段的显隐
     * @param visiable 是否显示
     * @param accountId 科目id，用于判断显示原币单价还是本位币单价
     */
    private void setLinkedFieldVisiableWithAccountChanged(boolean visiable, Long accountId) {
        // Unit and quantity columns follow visiable. Without an account both price columns are
        // hidden. Otherwise a foreign-currency account shows price and hides baseprice, and a
        // base-only account does the reverse.
        IFormView view = this.getView();
        BasedataEdit unitField = view.getControl("unit");
        unitField.setVisible((Boolean)null, visiable);
        DecimalEdit quantitiesField = view.getControl("quantities");
        quantitiesField.setVisible((Boolean)null, visiable);
        AmountEdit priceField = view.getControl("price");
        AmountEdit basePriceField = view.getControl("baseprice");

        if (accountId == null || accountId.equals(0L)) {
            priceField.setVisible((Boolean)null, false);
            basePriceField.setVisible((Boolean)null, false);
            return ;
        }

        if (this.isSupportOtherCurrency(accountId)) {
            priceField.setVisible((Boolean)null, visiable);
            basePriceField.setVisible((Boolean)null, !visiable);
        } else {
            priceField.setVisible((Boolean)null, !visiable);
            basePriceField.setVisible((Boolean)null, visiable);
        }
    }

    /**
     * 如果分录中没有科目满足 AccountBookUtil.isAmountAccountSubject，则隐藏分录中单位、数量和价格字段
     */
    private void hideLinkedFieldWithAccountChanged() {
        // Hides unit, quantity and prices only when no row has a quantity account; stops at the
        // first one found.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("tallyentryentity");
        boolean hideField = true;
        for (DynamicObject dyo : entrys) {
            Object account = dyo.get("account");
            if (!(account instanceof DynamicObject)) {
                continue;
            }
            long accountId = ((DynamicObject) account).getLong("id");
            if (AccountBookUtil.isAmountAccountSubject(accountId)) {
                hideField = false;
                break;
            }
        }
        if (hideField) {
            setLinkedFieldVisiableWithAccountChanged(false, null);
        }
    }

    /**
     * Undoes or clears what depends on a field that was set to null.
     */
    private void clearProperty(String propName, Object hisValue, int rowIndex) {
        IDataModel dataModel = this.getModel();
        if (StringUtils.equals(propName, "account")) {
            // Columns are hidden only if no other row still needs them; then the row's unit and
            // dimension lines are cleared.
            this.hideLinkedFieldWithAccountChanged();
            this.hideCurrencyFieldWithAccountChanged();
            dataModel.setValue("unit", null, rowIndex);
            clearAssgrp(rowIndex);
            boolean result = accheckVerify(dataModel);
            if (!result) {
                // 若所有行都没有有效期业务入账标识的科目
                this.setExpiredateVisible(false);
            }
            boolean cResult = cashFlowVerify(dataModel);
            if (!cResult) {
                // 若所有行都没有现金科目、银行存款科目、现金等价物科目
                this.setCashFlowVisible(false);
                clearCashFlowData();
            }
        } else if (StringUtils.equals(propName, "unit")) {
            // 单位清空，清空价格和数量
            dataModel.setValue("price", null, rowIndex);
            dataModel.setValue("baseprice", null, rowIndex);
            dataModel.setValue("quantities", null, rowIndex);
        } else if (StringUtils.equals(propName, "accountbook")) {
            dataModel.beginInit();
            // 账簿类型不允许清空，恢复原值
            dataModel.setValue("accountbook", hisValue);
            dataModel.endInit();
            this.getView().showTipNotification(
                    ResManager.loadKDString("账簿类型不允许清空。", "ManualTallyFormPlugin_33",
                            "fi-fr-formplugin", new Object[0]));
        } else if (StringUtils.equals(propName, "biztype")) {
            dataModel.setValue("bizdetailtype", null);
            setBizProjectEnable(false);
        } else if (StringUtils.equals(propName, "relatedbill")) {
            dataModel.setValue("relatebillno", null, rowIndex);
        } else if (StringUtils.equals(propName, "bookdate")) {
            // Without a bookdate there is no period.
            dataModel.setValue("period", null);
        } else if (StringUtils.equals(propName, "assgrpdesc")) {
            dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("asstactentry").clear();
        } else if (StringUtils.equals(propName, "maincfitem")) {
            //清空现金流量项目时删除现金流量相关分录组值
            dataModel.setValue("maincfamount", 0, rowIndex);
            dataModel.setValue("maincfassgrp", null, rowIndex);
            dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
        } else if (StringUtils.equals(propName, "maincfassgrp")) {
            //清空维度描述时删除现金流量相关分录组值
            dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
        } else if (StringUtils.equals(propName, "abstract")) {
            DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
            if (tallyEntry != null) {
                for (int i = 0; i < tallyEntry.size(); i++) {
                    dataModel.setValue("tallyabstract", null, i);
                }
            }
        } else if(StringUtils.equals(propName, "cuscurrency")){
            // The row currency cannot be empty; the old value is set back and a tip shown.
            dataModel.setValue("cuscurrency", hisValue, rowIndex);
            this.getView().showTipNotification(
                    ResManager.loadKDString("币种不可为空", "ManualTallyFormPlugin_28",
                            "fi-fr-formplugin", new Object[0]));
        }
    }
    // 打开会计科目的辅助核算编辑界面
    private void showAssgrpEdit() {
        // Opens the account dimension editor for the current row when its account has isassist
        // set. Existing lines go as Base64 "json" and the result returns under action
        // "assgrpdesc".
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("tallyentryentity");
        if (rowIndex < 0) {
            return;
        }
        DynamicObject entryRowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
        if (entryRowEntity == null) {
            return;
        }
        DynamicObject accountDyn = entryRowEntity.getDynamicObject("account");
        if (accountDyn == null || !accountDyn.getBoolean("isassist")) {
            return;
        }
        String jsonVal = null;
        DynamicObjectCollection assgrpEntryVals = entryRowEntity.getDynamicObjectCollection("asstactentry");
        if (assgrpEntryVals != null && !assgrpEntryVals.isEmpty()) {
            jsonVal = SerializationUtils.serializeToBase64(assgrpEntryVals);
        }
        Map<String, Object> customParams = new HashMap<String, Object>();
        if (StringUtils.isNotBlank(jsonVal)) {
            customParams.put("json", jsonVal);
        }
        customParams.put("index", rowIndex);
        DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
        Object orgId = tallyCompany == null ? null : tallyCompany.getPkValue();
        DynamicObject bookType = (DynamicObject) model.getValue("accountbook");
        Object booksTypeId = bookType == null ? null : bookType.getPkValue();
        DynamicObject currency = entryRowEntity.getDynamicObject("cuscurrency");
        Object currencyId = currency == null ? null : currency.getPkValue();
        customParams.put("currencyId", currencyId);
        customParams.put("bookstypeId", booksTypeId);
        customParams.put("orgId", orgId);
        customParams.put("accountId", accountDyn.getPkValue());
        customParams.put("donotquery", Boolean.TRUE);
        customParams.put("source", "assgrpdesc");
        boolean editAble = false;
        boolean iswriteoff = false;
        String billStatus = (String) model.getValue("billstatus");
        // Editable for draft and unpassed bills, and for every writeoff bill.
        if(BillStatusEnum.DRAFT_STATUS.getType().equals(billStatus) || // 暂存
                BillStatusEnum.UNPASS_STATUS.getType().equals(billStatus)){ // 未通过
            editAble = true;
        }
        Object writeoff = this.getModel().getValue("writeoff");
        customParams.put("billStatus", billStatus);
        if("2".equals(writeoff)){
            editAble = true;
            iswriteoff = true;
            // Writeoff bills also send the dimension snapshot so the editor can offer the values
            // from before.
            cacheAsstactentry();
            customParams.put("asstactentry", this.getPageCache().get("asstactentry"));
        }
        customParams.put("editAble", editAble);
        customParams.put("iswriteoff", iswriteoff);
        AsstactTypeUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "assgrpdesc"), customParams);
    }
    // 打开现金流量项目的辅助核算编辑界面
    private void showMainAssgrpEdit() {
        // Opens the cash flow dimension editor for the current row when its item has isassist set;
        // period, item id and number are passed along.
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        int rowIndex = model.getEntryCurrentRowIndex("tallyentryentity");
        if (rowIndex < 0) {
            return;
        }
        DynamicObject entryRowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
        if (entryRowEntity == null) {
            return;
        }
        DynamicObject mainCfItemDyn = entryRowEntity.getDynamicObject("maincfitem");
        if (mainCfItemDyn == null || !mainCfItemDyn.getBoolean("isassist")) {
            return;
        }
        String jsonVal = null;
        DynamicObjectCollection mainAssgrpEntryVals = entryRowEntity.getDynamicObjectCollection("mainasstactentry");
        if (mainAssgrpEntryVals != null && !mainAssgrpEntryVals.isEmpty()) {
            jsonVal = SerializationUtils.serializeToBase64(mainAssgrpEntryVals);
        }
        Map<String, Object> customParams = new HashMap<String, Object>();
        if (StringUtils.isNotBlank(jsonVal)) {
            customParams.put("json", jsonVal);
        }
        customParams.put("index", rowIndex);
        DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
        Long orgId = tallyCompany == null ? null : Long.valueOf(tallyCompany.getLong("id"));
        DynamicObject bookType = (DynamicObject) model.getValue("accountbook");
        Long booksTypeId = bookType == null ? null : Long.valueOf(bookType.getLong("id"));
        DynamicObject period = (DynamicObject) model.getValue("period");
        Long periodId = period == null ? null : Long.valueOf(period.getLong("id"));
        DynamicObject currency = entryRowEntity.getDynamicObject("cuscurrency");
        Object currencyId = currency == null ? null : currency.getPkValue();
        customParams.put("currencyId", currencyId);
        customParams.put("bookstypeId", booksTypeId);
        customParams.put("periodId", periodId);
        customParams.put("orgId", orgId);
        customParams.put("mainCfItemId", mainCfItemDyn.getPkValue());
        customParams.put("mainCfItemNumber",mainCfItemDyn.getString("number"));
        customParams.put("donotquery", Boolean.TRUE);
        customParams.put("source", "maincfassgrp");
        boolean editAble = false;
        String billStatus = (String) model.getValue("billstatus");
        if(BillStatusEnum.DRAFT_STATUS.getType().equals(billStatus) || // 暂存
                BillStatusEnum.UNPASS_STATUS.getType().equals(billStatus)){ // 未通过
            editAble = true;
        }
        customParams.put("billStatus", billStatus);
        //核销单据可编辑，并传入源单的期间
        String writeoff = (String)model.getValue("writeoff");
        boolean iswriteoff = false;
        if(StringUtils.equals(writeoff, "2")){
            editAble = true;
            iswriteoff = true;
            // Writeoff bills pass the source bill's period; it is looked up once and kept in the
            // page cache as "sourceperiodid".
            if(StringUtils.isNotEmpty(pageCache.get("sourceperiodid"))){
                customParams.put("sourceperiodid", Long.valueOf(pageCache.get("sourceperiodid")));
            }
            else{
                String sourcebillid = (String) model.getValue("sourcebillid");
                if(StringUtils.isNotEmpty(sourcebillid)){
                    QFilter qFilter = new QFilter("id", "=",Long.valueOf(sourcebillid));
                    DynamicObject sourceBill = QueryServiceHelper.queryOne("fr_manualtallybill","period.id", new QFilter[]{qFilter});
                    if(sourceBill != null){
                        long sourceBillPeriodId = sourceBill.getLong("period.id");
                        pageCache.put("sourceperiodid", String.valueOf(sourceBillPeriodId));
                        customParams.put("sourceperiodid", sourceBillPeriodId);
                    }
                }
            }
        }
        customParams.put("editAble", editAble);
        customParams.put("iswriteoff", iswriteoff);
        AsstactTypeUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "maincfassgrp"), customParams);
    }

    private void showVoucherPage(Long voucherId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_voucher");
        // The voucher opens in a new main tab.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(voucherId);
        this.getView().showForm(parameter);
    }

    private void setAsstactEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
        // Replaces the row's account dimension lines with the editor result; type "3" keeps text,
        // others id and number.
        DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("asstactentry");
        subEntries.clear();
        for (DynamicObject returnRow : returnDyns) {
            DynamicObject newRow = subEntries.addNew();
            newRow.set("fieldname_id", returnRow.getLong("fieldname_id"));
            newRow.set("isrequire", returnRow.getBoolean("isrequire"));
            String valueType = returnRow.getString("fieldname.valuetype");
            if ("3".equals(valueType)) {
                newRow.set("txtval", returnRow.getString("txtval"));
            } else {
                newRow.set("value_id", returnRow.getLong("value_id"));
                newRow.set("number", returnRow.getString("number"));
            }
        }
    }

    private void setMainAsstactEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
        // Same rebuild for the main cash flow lines; the editor returns unprefixed field names
        // mapped here to the main fields.
        DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("mainasstactentry");
        subEntries.clear();
        for (DynamicObject returnRow : returnDyns) {
            DynamicObject newRow = subEntries.addNew();
            newRow.set("mainfieldname_id", returnRow.getLong("fieldname_id"));
            newRow.set("mainisrequire", returnRow.getBoolean("isrequire"));
            String valueType = returnRow.getString("fieldname.valuetype");
            if ("3".equals(valueType)) {
                newRow.set("maintxtval", returnRow.getString("txtval"));
            } else {
                newRow.set("mainvalue_id", returnRow.getLong("value_id"));
                newRow.set("mainnumber", returnRow.getString("number"));
            }
        }
    }

    private void clearAssgrp(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        IDataModel model = this.getModel();
        // Clears the description and the lines it summarised.
        model.setValue("assgrpdesc", null, rowIndex);
        // clear assgrp entry row
        model.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("asstactentry").clear();
    }

    private void clearMainAssgrp(int rowIndex, boolean isEmpty) {
        if (rowIndex < 0) {
            return;
        }
        // Only a change with isEmpty set clears the cash flow data; writeoff bills pass false and
        // keep it.
        if(!isEmpty){
            return;
        }
        IDataModel model = this.getModel();
        model.setValue("maincfassgrp", null, rowIndex);
        model.setValue("expiredate",null,rowIndex);
        model.setValue("maincfitem", null, rowIndex);
        model.setValue("maincfassgrp", null, rowIndex);
        model.setValue("maincfamount", null, rowIndex);
        // clear assgrp entry row
        model.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
    }

    /**
     * Builds the row's account dimension lines from the account definition, filling default values
     * when the autofillassgrp parameter of the request org is true.
     */
    private void autoFillAssgrp(int rowIndex, long accountId) {
        boolean isAutofill = false;
        Object autofillAssgrp = BaseDataHelper.getFrParam("autofillassgrp",
                RequestContext.get().getOrgId());
        if (autofillAssgrp instanceof Boolean) {
            isAutofill = ((Boolean) autofillAssgrp).booleanValue();
        }
        DynamicObjectCollection rowAssgrps = getAssgrpTypeIdsFromAccount(accountId);
        Map<Long, Map<String, Object>> autoFilledAssGrpValue = Collections.emptyMap();
        if (isAutofill) {
            autoFilledAssGrpValue = getAssgrpDefaultValue(rowIndex, rowAssgrps);
        }

        IDataModel model = this.getModel();
        DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
        DynamicObjectCollection toBuildSubEntrys = row.getDynamicObjectCollection("asstactentry");
        // Lines are rebuilt from the definition, so values of the previous account do not survive.
        toBuildSubEntrys.clear();
        for (DynamicObject rowAssgrp : rowAssgrps) {
            DynamicObject assgrp = rowAssgrp.getDynamicObject("asstactitem");
            Long assgrpId = assgrp.getLong("id");
            DynamicObject newRow = toBuildSubEntrys.addNew();
            newRow.set("fieldname", assgrp);
            newRow.set("isrequire", rowAssgrp.getBoolean("isrequire"));
            if (isAutofill) {
                Map<String, Object> value = autoFilledAssGrpValue.get(assgrpId);
                if (value != null) {
                    newRow.set("txtval",value.get("txtval"));
                    newRow.set("value_id", value.get("value_id"));
                    newRow.set("number", value.get("number"));

                }
            }
        }

        // The description is rebuilt from the new lines, empty values included.
        String desc = AsstactTypeUtil.getDesc(toBuildSubEntrys);
        model.setValue("assgrpdesc", desc, rowIndex);
    }

    private void expiredateVisibleAction(Object newValue) {
        // A cleared account keeps the expire date only while another row's account needs it.
        if (newValue == null) {
            this.setExpiredateVisible(accheckVerify(this.getModel()));
            return;
        } else {
            // An account with accheck shows the column; one without it hides the column only when
            // no row needs it.
            DynamicObject account = (DynamicObject)newValue;
            boolean accheck = account.getBoolean("accheck");
            if(accheck){
                this.setExpiredateVisible(true);
            }else{
                boolean result = accheckVerify(this.getModel());
                if(!result){
                    // 若所有行都没有有效期业务入账标识的科目
                    this.setExpiredateVisible(false);
                }
            }
        }
    }

    private void cashFlowVisibleAction(Object newValue) {
        // A cleared account hides the cash flow fields and clears their data only when no row has
        // a cash, bank or cash-equivalent account.
        if (newValue == null) {
            if (!cashFlowVerify(this.getModel())) {
                this.setCashFlowVisible(false);
                clearCashFlowData();
            }
            return;
        } else {
            DynamicObject account = (DynamicObject)newValue;
            boolean isCash = account.getBoolean("iscash");
            boolean isBank = account.getBoolean("isbank");
            boolean isCashEquivalent = account.getBoolean("iscashequivalent");
            // Any such account shows the columns, even when the check below finds none.
            if(isCash || isBank || isCashEquivalent){
                this.setCashFlowVisible(true);
            }
            // Hidden and cleared when no row holds such an account.
            boolean result = cashFlowVerify(this.getModel());
            if(!result){
                // 若所有行都没有现金科目、银行存款科目、现金等价物科目
                this.setCashFlowVisible(false);
                clearCashFlowData();
            }
        }
    }

    /**
     * 校验所有分录行是否有效期业务入账标识的会计科目
     */
    private boolean accheckVerify(IDataModel model){
        // True when at least one row's account has accheck set; rows without account are skipped.
        boolean flag = false;
        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        for(DynamicObject row:tallyEntries){
            DynamicObject rowAcc = row.getDynamicObject("account");
            if(rowAcc == null){
                continue;
            }
            boolean rowAccCheck = rowAcc.getBoolean("accheck");
            if(rowAccCheck){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 现金流量校验
     */
    private boolean cashFlowVerify(IDataModel model){
        // True when at least one row's account is cash, bank or cash-equivalent.
        boolean flag = false;
        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        for(DynamicObject row:tallyEntries){
            DynamicObject rowAcc = row.getDynamicObject("account");
            if(rowAcc == null){
                continue;
            }
            boolean isCash = rowAcc.getBoolean("iscash");
            boolean isBank = rowAcc.getBoolean("isbank");
            boolean isCashEquivalent = rowAcc.getBoolean("iscashequivalent");
            if (isCash || isBank || isCashEquivalent) {
                flag = true;
                break;
            }
        }
        return flag;
    }
    private void updatePeriod(DynamicObject period) {
        IDataModel model = this.getModel();
        // A null period clears the field and asks the user to maintain the period.
        if (period == null) {
            model.setValue("period", null);
            this.getView().showErrorNotification(ResManager.loadKDString("请先维护所选记账日期的会计期间。",
                    "ManualTallyFormPlugin_30", "fi-fr-formplugin", new Object[0]));
        } else {
            model.setValue("period", period);
        }
    }

    /**
     * 调整到指定的核算维度值
     *
     * @param sourceId 要调整到的凭证id
     * @param model    当前单据的model
     */
    private void rebuildSubEntryData(Long sourceId, IDataModel model) {
        // Loads the copied bill and, by position, writes its dimension values into this bill's
        // existing lines.
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceId,
                getModel().getDataEntityType().getName());

        // 要复制的分录行
        DynamicObjectCollection sourceTallyEntries = sourceBill.getDynamicObjectCollection("tallyentryentity");

        // 核算维度值
        Map<String, Map<String, Long>> assTypeValueIdMap = new HashMap<>(16);
        // Outer keys are row positions as strings ("0", "1"), inner keys sub-line positions.
        Map<String, Map<String, String>> assTypeValueNumberMap = new HashMap<>(16);
        Map<String, Map<String, Long>> mainAssTypeValueIdMap = new HashMap<>(16);
        Map<String, Map<String, String>> mainAssTypeValueNumberMap = new HashMap<>(16);

        // 存储需要复制的子分录数据
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            Map<String, Long> subIdMap = new HashMap<>(8);
            Map<String, Long> mainSubIdMap = new HashMap<>(8);
            Map<String, String> subNumberMap = new HashMap<>(8);
            Map<String, String> mainSubNumberMap = new HashMap<>(8);
            DynamicObject tallyRow = sourceTallyEntries.get(i);
            DynamicObjectCollection subEntry = tallyRow.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection mainSubEntry = tallyRow.getDynamicObjectCollection("mainasstactentry");
            if (subEntry != null && !subEntry.isEmpty()) {
                for (int j = 0; j < subEntry.size(); j++) {
                    DynamicObject row = subEntry.get(j);
                    subIdMap.put(j + "", row.getLong("value_id"));
                    subNumberMap.put(j + "", row.getString("number"));
                }
            }
            if (mainSubEntry != null && !mainSubEntry.isEmpty()) {
                for (int k = 0; k < mainSubEntry.size(); k++) {
                    DynamicObject row = mainSubEntry.get(k);
                    mainSubIdMap.put(k + "", row.getLong("mainvalue_id"));
                    mainSubNumberMap.put(k + "", row.getString("mainnumber"));
                }
            }
            assTypeValueIdMap.put(i + "", subIdMap);
            mainAssTypeValueIdMap.put(i + "", mainSubIdMap);
            assTypeValueNumberMap.put(i + "", subNumberMap);
            mainAssTypeValueNumberMap.put(i + "", mainSubNumberMap);
        }

        // 当前单据分录行
        DynamicObjectCollection currTallyEntries = model.getEntryEntity("tallyentryentity");
        // Current row i takes the values of source row i, and sub-row j takes those of source
        // sub-row j. A sub-row position the source row lacks is set to null, and a row the source
        // lacks keeps its values.
        for (int i = 0; i < currTallyEntries.size() && i < sourceTallyEntries.size(); i++) {
            Map<String, Long> subIdMap = assTypeValueIdMap.get(i + "");
            Map<String, Long> mainSubIdMap = mainAssTypeValueIdMap.get(i + "");
            Map<String, String> subNumberMap = assTypeValueNumberMap.get(i + "");
            Map<String, String> mainSubNumberMap = mainAssTypeValueNumberMap.get(i + "");
            DynamicObject tallyRow = currTallyEntries.get(i);
            DynamicObjectCollection subEntry = tallyRow.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection mainSubEntry = tallyRow.getDynamicObjectCollection("mainasstactentry");
            if (subEntry != null && !subEntry.isEmpty()) {
                for (int j = 0; j < subEntry.size(); j++) {
                    DynamicObject row = subEntry.get(j);
                    row.set("value_id", subIdMap.get(j + ""));
                    row.set("number", subNumberMap.get(j + ""));
                }
            }
            if (mainSubEntry != null && !mainSubEntry.isEmpty()) {
                for (int k = 0; k < mainSubEntry.size(); k++) {
                    DynamicObject row = mainSubEntry.get(k);
                    row.set("mainvalue_id", mainSubIdMap.get(k + ""));
                    row.set("mainnumber", mainSubNumberMap.get(k + ""));
                }
            }
        }
    }


    /**
     * 调整到指定的核算维度
     *
     * @param sourceId 要调整到的凭证id
     * @param model    当前单据的model
     */
    private void rebuildSubEntryAssgrp(Long sourceId, IDataModel model) {
        // Rebuilds dimension lines from the current account and item definitions, taking values
        // from the copied bill by dimension number. Dimensions the copied row lacked get null
        // values.
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceId,
                getModel().getDataEntityType().getName());
        // 要复制的分录行
        DynamicObjectCollection sourceTallyEntries = sourceBill.getDynamicObjectCollection("tallyentryentity");

        // 核算维度值
        Map<String, Map<String, Long>> assTypeValueIdMap = new HashMap<>(16);
        Map<String, Map<String, String>> assTypeValueNumberMap = new HashMap<>(16);
        Map<String, Map<String, String>> assTypeTxtValMap = new HashMap<>(16);

        Map<String, Map<String, Long>> mainAssTypeValueIdMap = new HashMap<>(16);
        Map<String, Map<String, String>> mainAssTypeValueNumberMap = new HashMap<>(16);
        Map<String, Map<String, String>> mainAssTypeTxtValMap = new HashMap<>(16);

        // 存储需要复制的子分录数据
        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            Map<String, Long> valueIdMap = new HashMap<>(8);
            Map<String, String> valueNumberMap = new HashMap<>(8);
            Map<String, String> txtValMap = new HashMap<>(8);
            Map<String, Long> mainValueIdMap = new HashMap<>(8);
            Map<String, String> mainValueNumberMap = new HashMap<>(8);
            Map<String, String> mainTxtValMap = new HashMap<>(8);
            DynamicObject tallyRow = sourceTallyEntries.get(i);
            DynamicObjectCollection subEntry = tallyRow.getDynamicObjectCollection("asstactentry");
            if (subEntry != null && !subEntry.isEmpty()) {
                for (int j = 0; j < subEntry.size(); j++) {
                    DynamicObject row = subEntry.get(j);
                    String assgrpNumber = row.getString("fieldname.number");
                    valueIdMap.put(assgrpNumber, row.getLong("value_id"));
                    valueNumberMap.put(assgrpNumber, row.getString("number"));
                    txtValMap.put(assgrpNumber, row.getString("txtval"));
                }
            }
            assTypeValueIdMap.put(i + "", valueIdMap);
            assTypeValueNumberMap.put(i + "", valueNumberMap);
            assTypeTxtValMap.put(i + "", txtValMap);

            DynamicObjectCollection mainSubEntry = tallyRow.getDynamicObjectCollection("mainasstactentry");
            if (mainSubEntry != null && !mainSubEntry.isEmpty()) {
                for (int j = 0; j < mainSubEntry.size(); j++) {
                    DynamicObject row = mainSubEntry.get(j);
                    String assgrpNumber = row.getString("mainfieldname.number");
                    mainValueIdMap.put(assgrpNumber, row.getLong("mainvalue_id"));
                    mainValueNumberMap.put(assgrpNumber, row.getString("mainnumber"));
                    mainTxtValMap.put(assgrpNumber, row.getString("maintxtval"));
                }
            }
            mainAssTypeValueIdMap.put(i + "", mainValueIdMap);
            mainAssTypeValueNumberMap.put(i + "", mainValueNumberMap);
            mainAssTypeTxtValMap.put(i + "", mainTxtValMap);
        }

        // 当前单据分录行
        DynamicObjectCollection currTallyEntries = model.getEntryEntity("tallyentryentity");
        // The loop runs over the rows both bills have, and current row i pairs with source row i.
        for (int i = 0; i < sourceTallyEntries.size() && i < currTallyEntries.size(); i++) {
            Map<String, Long> valueIdMap = assTypeValueIdMap.get(i + "");
            Map<String, String> valueNumberMap = assTypeValueNumberMap.get(i + "");
            Map<String, String> txtValMap = assTypeTxtValMap.get(i + "");
            // The description is cleared first, so a row without account ends with none.
            model.setValue("assgrpdesc", null, i);
            DynamicObject tallyRow = currTallyEntries.get(i);
            DynamicObject accountObj = tallyRow.getDynamicObject("account");
            if (accountObj != null) {
                long accountId = accountObj.getLong("id");
                DynamicObjectCollection rowAssgrps = getAssgrpTypeIdsFromAccount(accountId);
                DynamicObjectCollection subEntries = tallyRow.getDynamicObjectCollection("asstactentry");
                subEntries.clear();
                for (DynamicObject rowAssgrp : rowAssgrps) {
                    DynamicObject newRow = subEntries.addNew();
                    DynamicObject assgrp = rowAssgrp.getDynamicObject("asstactitem");
                    // A definition line without dimension stays as an empty line.
                    if (assgrp != null) {
                        String assgrpNumber = assgrp.getString("number");
                        String valueType = assgrp.getString("valuetype");
                        newRow.set("fieldname", assgrp);
                        newRow.set("isrequire", rowAssgrp.getBoolean("isrequire"));
                        if ("3".equals(valueType)) {
                            // valuetype 为文本类型时
                            newRow.set("txtval", txtValMap.get(assgrpNumber));
                        } else {
                            newRow.set("value_id", valueIdMap.get(assgrpNumber));
                            newRow.set("number", valueNumberMap.get(assgrpNumber));
                        }
                    }
                }
                // 刷新描述内容
                String desc = AsstactTypeUtil.getDesc(subEntries);
                model.setValue("assgrpdesc", desc, i);
            }

            // The cash flow side follows the same rebuild with the main fields.
            Map<String, Long> mainValueIdMap = mainAssTypeValueIdMap.get(i + "");
            Map<String, String> mainValueNumberMap = mainAssTypeValueNumberMap.get(i + "");
            Map<String, String> mainTxtValMap = mainAssTypeTxtValMap.get(i + "");
            model.setValue("maincfassgrp", null, i);
            DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
            if (maincfitem != null) {
                long maincfitemId = maincfitem.getLong("id");
                DynamicObjectCollection rowMainCfs = getAssgrpTypeIdsFromMainCfItem(maincfitemId);
                DynamicObjectCollection subEntries = tallyRow.getDynamicObjectCollection("mainasstactentry");
                subEntries.clear();
                for (DynamicObject rowMainCf : rowMainCfs) {
                    DynamicObject newRow = subEntries.addNew();
                    DynamicObject asstypeid = rowMainCf.getDynamicObject("asstypeid");
                    if (asstypeid != null) {
                        String assgrpNumber = asstypeid.getString("number");
                        String valueType = asstypeid.getString("valuetype");
                        newRow.set("mainfieldname", asstypeid);
                        newRow.set("mainisrequire", rowMainCf.getBoolean("isrequire"));
                        if ("3".equals(valueType)) {
                            // valuetype 为文本类型时
                            newRow.set("maintxtval", mainTxtValMap.get(assgrpNumber));
                        } else {
                            newRow.set("mainvalue_id", mainValueIdMap.get(assgrpNumber));
                            newRow.set("mainnumber", mainValueNumberMap.get(assgrpNumber));
                        }
                    }
                }
                // 刷新描述内容
                String desc = AsstactTypeUtil.getDescMain(subEntries);
                model.setValue("maincfassgrp", desc, i);
            }
        }
    }

    /**
     * Resolves imported dimension value numbers to ids. Target rows are new rows (id 0) and rows
     * whose id appears in the import data, paired by position with the imported rows.
     */
    private void initAsstTypeSubEntryAction(ImportDataEventArgs e) {
        IDataModel model = getModel();
        DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
        Map<String, Object> sourceData = e.getSourceData();
        List<?> entryTallyJsonArray = (List<?>) sourceData.get("tallyentryentity");
        if (entryTallyJsonArray == null || entryTallyJsonArray.isEmpty())
            return;
        // Cancel messages fall back to this row number when a sub-line carries none.
        int rowNum = (int) sourceData.getOrDefault("rowNum", 0);
        Set<Long> updataSet = new HashSet<>(entryTallyJsonArray.size());
        for (int i = 0; i < entryTallyJsonArray.size(); i++) {
            Object o = entryTallyJsonArray.get(i);
            if (o instanceof Map) {
                Map<?, ?> jsonObject = (Map<?, ?>) o;
                Object id = jsonObject.get("id");
                if (id != null && StringUtils.isNumeric(id.toString())) {
                    updataSet.add(Long.parseLong(id.toString()));
                }
            }
        }
        List<DynamicObject> tallyEntries = model.getEntryEntity("tallyentryentity").stream()
                .filter(p -> p.getLong("id") == 0L || updataSet.contains(p.getLong("id")))
                .collect(Collectors.toList());
        // Assumes these rows are in the same order as the imported rows.
        for (int i = 0; i < tallyEntries.size(); i++) {
            Object entryTally = entryTallyJsonArray.get(i);
            if (entryTally instanceof Map) {
                Map<?, ?> entryTallyJsonObject = (Map<?, ?>) entryTally;
                DynamicObject tallyRow = tallyEntries.get(i);
                Object subEntryObject = entryTallyJsonObject.get("asstactentry");
                List<?> subEntryJsonArray = subEntryObject instanceof List ? (List<?>) subEntryObject : Collections.emptyList();
                Set<Long> subEntryUpdataSet = new HashSet<>(subEntryJsonArray.size());
                for (int i1 = 0; i1 < subEntryJsonArray.size(); i1++) {
                    Object o = subEntryJsonArray.get(i1);
                    if (o instanceof Map) {
                        Map<?, ?> jsonObject = (Map<?, ?>) o;
                        Object id = jsonObject.get("id");
                        if (id != null && StringUtils.isNumeric(id.toString())) {
                            subEntryUpdataSet.add(Long.parseLong(id.toString()));
                        }
                    }
                }
                List<DynamicObject> subEntry = tallyRow.getDynamicObjectCollection("asstactentry").stream()
                        .filter(p -> p.getLong("id") == 0L || subEntryUpdataSet.contains(p.getLong("id")))
                        .collect(Collectors.toList());
                for (int i1 = 0; i1 < subEntry.size(); i1++) {
                    DynamicObject row = subEntry.get(i1);
                    Object o = subEntryJsonArray.get(i1);
                    if (o instanceof Map) {
                        Map<String, Object> subEntryJsonObject = (Map<String, Object>) o;
                        int subIndex = (int) subEntryJsonObject.getOrDefault("rowNum", rowNum);
                        String valueType = row.getString("fieldname.valuetype");
                        String asstTypeNumber = row.getString("fieldname.number");
                        String number = row.getString("number");
                        if (!StringUtils.isEmpty(number)) {
                            // Type "1" values are looked up in the dimension's base data entity by
                            // its number property, limited to the org when one is set.
                            if ("1".equals(valueType)) {
                                String valueSource = row.getString("fieldname.valuesource.number");
                                BasedataEntityType refMainType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource);
                                String numberProperty = refMainType.getNumberProperty();
                                Long orgId = 0L;
                                QFilter baseDataFilter = null;
                                if (tallyCompany != null) {
                                    orgId = tallyCompany.getLong("id");
                                    baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource, orgId);
                                }
                                QFilter qFilter = new QFilter(numberProperty, "=", number);
                                if (baseDataFilter != null) {
                                    qFilter.and(baseDataFilter);
                                }
                                DynamicObject[] asstTypes = BusinessDataServiceHelper.load(valueSource, "id", new QFilter[] { qFilter });
                                // Exactly one match is required; none or several add a message for
                                // that row and cancel the import.
                                if (asstTypes.length == 1) {
                                    row.set("value_id", (asstTypes[0]).getLong("id"));
                                } else {
                                    String message;
                                    if (asstTypes.length > 1) {
                                        message = String.format(
                                                ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]),
                                                asstTypeNumber, number, asstTypes.length);
                                    } else {
                                        message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                    }
                                    addCancelMessage(e, subIndex, message);
                                    e.setCancel(true);
                                }
                            } else if ("2".equals(valueType)) {
                                Long asstTypeId = row.getLong("fieldname.id");
                                DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype.id", new QFilter[] { new QFilter("id", "=", asstTypeId) });
                                Long groupId = asstType.getLong("assistanttype.id");
                                Long orgId = 0L;
                                QFilter assistantDataFilter = null;
                                if (tallyCompany != null) {
                                    orgId = tallyCompany.getLong("id");
                                    assistantDataFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, orgId);
                                }
                                QFilter qFilter = new QFilter("number", "=", number);
                                qFilter.and(new QFilter("group.id", "=", groupId));
                                if (assistantDataFilter != null) {
                                    qFilter.and(assistantDataFilter);
                                }
                                DynamicObject[] asstTypes = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id", new QFilter[] { qFilter });
                                if (asstTypes.length == 1) {
                                    row.set("value_id", ((asstTypes[0]).getLong("id")));
                                } else {
                                    String message;
                                    if (asstTypes.length > 1) {
                                        message = String.format(
                                                ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]),
                                                asstTypeNumber, number, asstTypes.length);
                                    } else {
                                        message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                    }
                                    addCancelMessage(e, subIndex, message);
                                    e.setCancel(true);
                                }
                            }
                        }
                    }
                }
                // The main cash flow lines are resolved the same way with the main fields.
                Object mainSubEntryObject = entryTallyJsonObject.get("mainasstactentry");
                List<?> mainSubEntryJsonArray = mainSubEntryObject instanceof List ? (List<?>) mainSubEntryObject : Collections.emptyList();
                Set<Long> mainSubEntryUpdataSet = new HashSet<>(mainSubEntryJsonArray.size());
                for (int i2 = 0; i2 < mainSubEntryJsonArray.size(); i2++) {
                    Object o = mainSubEntryJsonArray.get(i2);
                    if (o instanceof Map) {
                        Map<?, ?> jsonObject = (Map<?, ?>) o;
                        Object id = jsonObject.get("id");
                        if (id != null && StringUtils.isNumeric(id.toString())) {
                            mainSubEntryUpdataSet.add(Long.parseLong(id.toString()));
                        }
                    }
                }
                List<DynamicObject> mainSubEntry = tallyRow.getDynamicObjectCollection("mainasstactentry").stream()
                        .filter(p -> p.getLong("id") == 0L || mainSubEntryUpdataSet.contains(p.getLong("id")))
                        .collect(Collectors.toList());
                for (int i1 = 0; i1 < mainSubEntry.size(); i1++) {
                    DynamicObject row = mainSubEntry.get(i1);
                    Object o = mainSubEntryJsonArray.get(i1);
                    if (o instanceof Map) {
                        Map<String, Object> mainSubEntryJsonObject = (Map<String, Object>) o;
                        int subIndex = (int) mainSubEntryJsonObject.getOrDefault("rowNum", rowNum);
                        String valueType = row.getString("mainfieldname.valuetype");
                        String asstTypeNumber = row.getString("mainfieldname.number");
                        String number = row.getString("mainnumber");
                        if (!StringUtils.isEmpty(number)) {
                            if ("1".equals(valueType)) {
                                String valueSource = row.getString("mainfieldname.valuesource.number");
                                BasedataEntityType refMainType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource);
                                String numberProperty = refMainType.getNumberProperty();
                                Long orgId = 0L;
                                QFilter baseDataFilter = null;
                                if (tallyCompany != null) {
                                    orgId = tallyCompany.getLong("id");
                                    baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource, orgId);
                                }
                                QFilter qFilter = new QFilter(numberProperty, "=", number);
                                if (baseDataFilter != null) {
                                    qFilter.and(baseDataFilter);
                                }
                                DynamicObject[] mainAsstTypes = BusinessDataServiceHelper.load(valueSource, "id", new QFilter[] { qFilter });
                                if (mainAsstTypes.length == 1) {
                                    row.set("mainvalue_id", ((mainAsstTypes[0]).getLong("id")));
                                } else {
                                    String message;
                                    if (mainAsstTypes.length > 1) {
                                        message = String.format(
                                                ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]),
                                                asstTypeNumber, number, mainAsstTypes.length);
                                    } else {
                                        message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                    }
                                    addCancelMessage(e, subIndex, message);
                                    e.setCancel(true);
                                }
                            } else if ("2".equals(valueType)) {
                                Long asstTypeId = row.getLong("mainfieldname.id");
                                DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype.id", new QFilter[] { new QFilter("id", "=", asstTypeId) });
                                Long groupId = asstType.getLong("assistanttype.id");
                                Long orgId = 0L;
                                QFilter assistantDataFilter = null;
                                if (tallyCompany != null) {
                                    orgId = tallyCompany.getLong("id");
                                    assistantDataFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, orgId);
                                }
                                QFilter qFilter = new QFilter("number", "=", number);
                                qFilter.and(new QFilter("group.id", "=", groupId));
                                if (assistantDataFilter != null) {
                                    qFilter.and(assistantDataFilter);
                                }
                                DynamicObject[] asstTypes = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id", new QFilter[] { qFilter });
                                if (asstTypes.length == 1) {
                                    row.set("mainvalue_id", ((asstTypes[0]).getLong("id")));
                                } else {
                                    String message;
                                    if (asstTypes.length > 1) {
                                        message = String.format(
                                                ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]),
                                                asstTypeNumber, number, asstTypes.length);
                                    } else {
                                        message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                    }
                                    addCancelMessage(e, subIndex, message);
                                    e.setCancel(true);
                                }
                            }
                        }
                    }
                }
                String desc = AsstactTypeUtil.getDesc(subEntry);
                String mainDesc = AsstactTypeUtil.getDescMain(mainSubEntry);
                // Descriptions are rebuilt from the resolved lines and set on the entity directly.
                tallyRow.set("assgrpdesc", desc);
                tallyRow.set("maincfassgrp", mainDesc);
            }
        }
    }

    /**
     * Appends a message to the row's list, creating the list on first use.
     */
    private void addCancelMessage(@NotNull final ImportDataEventArgs e, final int index, @NotNull final String message) {
        Map<Integer, List<String>> cancelMessages = e.getCancelMessages();
        List<String> rowMessages = cancelMessages.getOrDefault(index, new ArrayList<>(1));
        rowMessages.add(message);
        cancelMessages.put(index, rowMessages);
    }

    /**
     * Maps number to id for enabled leaf accounts of the given table whose validity covers the
     * period end; a number matching several ids keeps the last one read.
     */
    private Map<String,Long> getAcctID(Long accountTableId, Collection<String> acct_nums, Long orgId, Date periodEndDate) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter filter1=new QFilter("enable","=","1");
        QFilter filter2=new QFilter("number","in",acct_nums);

        QFilter dateFilter = new QFilter("startdate", "<=",
                periodEndDate);

        dateFilter.and(new QFilter("enddate", ">=",
                periodEndDate));

        QFilter[] filters = {new QFilter("accounttable", "=", accountTableId),filter,filter1,filter2,new QFilter("isleaf", "=", "1"), dateFilter};
        Map<String, Long> acct = new HashMap<>();
        // try-with-resources closes the DataSet even when reading fails.
        try(DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData", "bd_accountview", "id, number", filters, null);) {
            for (Row row : ds) {
                acct.put(row.getString("number"), row.getLong("id"));
            }
        }

        return acct;
    }

    private void setCurrencyFieldAction(Long accountId, int rowIndex) {
        // Defaults the consumer to writing the result into the row's currency.
        setCurrencyFieldAction(accountId, rowIndex, value -> getModel().setValue("cuscurrency", value, rowIndex));
    }

    private void setCurrencyFieldAction(Long accountId, int rowIndex, Map<Long, DynamicObject> accountsMap) {
        // Same default, using the preloaded account map.
        setCurrencyFieldAction(accountId, rowIndex, accountsMap, value -> getModel().setValue("cuscurrency", value, rowIndex));
    }

    /**
     * Sets currency columns and the row currency from the account's acctcurrency. "allcurrency"
     * keeps a non-zero current currency, else the base one; "descurrency" keeps the current one
     * when listed, else the first listed; others hide the columns, lock the row and set the base
     * currency.
     */
    private void setCurrencyFieldAction(Long accountId, int rowIndex, Consumer<Long> consumer) {
        IDataModel model = getModel();
        DynamicObject dyo = getSupportCurrenciesInfo(accountId);
        Long currentCurrencyValue = (Long) model.getValue("cuscurrency_id", rowIndex);
        if ( dyo != null ){
            Object labelTmp = dyo.get("acctcurrency");
            if( labelTmp instanceof String ) {
                String label = (String)labelTmp;
                if( StringUtils.equals("allcurrency",label)) {
                    //可多币
                    //本币可见
                    setCurrencyFieldVisiableWithAccountChanged(true);
                    setCurrencyFieldEnableWithAccountChanged(true,rowIndex);
                    //设置默认值，如果外币值不为空，则维持原有币别
                    consumer.accept(currentCurrencyValue != 0L?currentCurrencyValue:(Long)model.getValue("currency_id") );
                } else if( StringUtils.equals("descurrency",label)) {
                    //可设币
                    setCurrencyFieldVisiableWithAccountChanged(true);
                    setCurrencyFieldEnableWithAccountChanged(true,rowIndex);
                    DynamicObjectCollection currencyEntry = dyo.getDynamicObjectCollection("currencyentry");
                    // An empty currency list leaves the row's currency unchanged.
                    if ( !CollectionUtils.isEmpty(currencyEntry) ) {
                        //外币值不为空并且账户下拥有当前币别，则维持原有币别；否则取用第一个币别
                        boolean containCurrentCurrencyValue = currencyEntry.stream()
                                .map(p -> p.getLong("currency_id"))
                                .anyMatch(p -> p.compareTo(currentCurrencyValue) == 0);
                        if (containCurrentCurrencyValue) {
                            consumer.accept(currentCurrencyValue);
                        } else {
                            DynamicObject currency = currencyEntry.get(0);
                            Long currencyId = currency.getLong("currency_id");
                            consumer.accept(currencyId);
                        }
                    }
                } else { //无外币，本币-不可见不可编辑
                    //不可多币
                    hideCurrencyFieldWithAccountChanged();
                    setCurrencyFieldEnableWithAccountChanged(false,rowIndex);
                    //设置默认值
                    consumer.accept( (Long)model.getValue("currency_id") );
                }
            }
        } else {//无外币，本币-不可见不可编辑
            //不可多币
            hideCurrencyFieldWithAccountChanged();
            setCurrencyFieldEnableWithAccountChanged(false,rowIndex);
            //设置默认值
            consumer.accept( (Long)model.getValue("currency_id") );
        }
    }

	/***
	 * 根据科目的币别属性设置币别字段的可见性、可录入性及取值
	 *
	 */
	private void setCurrencyFieldAction(Long accountId, int rowIndex, Map<Long, DynamicObject> accountsMap, Consumer<Long> consumer) {
		// Same rules as the query-based version, but reading the account from accountsMap; an
		// account absent from the map is treated as having no foreign currency.
		IDataModel model = getModel();
		DynamicObject dyo = accountsMap.get(accountId);
		Long currentCurrencyValue = (Long) model.getValue("cuscurrency_id", rowIndex);

		if (dyo != null) {
			Object labelTmp = dyo.get("acctcurrency");
			if (labelTmp instanceof String) {
				String label = (String) labelTmp;

				if (StringUtils.equals("allcurrency", label)) {
					this.setCurrencyFieldVisiableWithAccountChanged(true);
					this.setCurrencyFieldEnableWithAccountChanged(true, rowIndex);
					consumer.accept(currentCurrencyValue != 0L ? currentCurrencyValue : (Long) model.getValue("currency_id"));
				} else if (StringUtils.equals("descurrency", label)) {
					this.setCurrencyFieldVisiableWithAccountChanged(true);
					this.setCurrencyFieldEnableWithAccountChanged(true, rowIndex);

					DynamicObjectCollection currencyEntry = dyo.getDynamicObjectCollection("currencyentry");
					if (!CollectionUtils.isEmpty(currencyEntry)) {
						boolean containCurrentCurrencyValue = currencyEntry.stream().map(p ->
								p.getLong("currency_id")).anyMatch(p -> p.compareTo(currentCurrencyValue) == 0);

						if (containCurrentCurrencyValue) {
							consumer.accept(currentCurrencyValue);
						} else {

							DynamicObject currency = currencyEntry.get(0);
							Long currencyId = currency.getLong("currency_id");
							consumer.accept(currencyId);
						}
					}
				} else {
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
		// Loads acctcurrency and the currency list through the cache.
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
		// Hides the currency columns only when no row's account allows foreign currencies; stops
		// at the first that does.
		boolean hideField = true;
		// 迭代检查策略
		for (DynamicObject dyo : entrys) {
			Object account = dyo.get("account");
			if (!(account instanceof DynamicObject)) {
				continue;
			}
			long accountId = ((DynamicObject) account).getLong("id");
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
		// Same check, reading accounts from the preloaded map instead of querying each one.
		boolean hideField = true;
		// 迭代检查策略
		for (DynamicObject dyo : entrys) {
			Object account = dyo.get("account");
			if (!(account instanceof DynamicObject)) {
				continue;
			}
			long accountId = ((DynamicObject) account).getLong("id");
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
		// Seven columns go together: row currency, rate, rate type, rate date, the two foreign
		// side amounts and oriamount.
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
	private void setCurrencyFieldEnableWithAccountChanged(boolean isEnable, int rowIndex) {
		// Only the row currency and oriamount cells are locked or unlocked.
		IFormView view = this.getView();
		BasedataEdit cusCurrencyField = view.getControl("cuscurrency");
		cusCurrencyField.setEnable(null, isEnable, rowIndex);
		DecimalEdit oriAmountField = view.getControl("oriamount");
		oriAmountField.setEnable(null, isEnable, rowIndex);
	}

	/**
	 * 校验单据数据，原币、汇率、本位币金额是否符合换算关系
	 *
	 * @return 错误信息
	 */
	private String verifyAmountMul() {
		// Lists foreign rows whose oriamount, converted with the row rate at base precision,
		// differs from the standard amount (debit when non-zero, else credit). Skipped when
		// oribackcal is on; rows 1 and 3 give a message with "1，3".
		IDataModel dataModel = this.getModel();
		StringBuilder errorInfo = new StringBuilder();
		StringBuilder count = new StringBuilder();
		boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
		Object currency = dataModel.getValue("currency_id");
		DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject dyo = entrys.get(i);
			Object cusCurrency = dyo.get("cuscurrency_id");
			boolean isCurrEqual = ObjectUtils.nullSafeEquals(cusCurrency, currency);
			if (!isCurrEqual && !oriBackCal) {
				BigDecimal tallyStdAmount = dyo.getBigDecimal("standardamount");
				BigDecimal loanStdAmount = dyo.getBigDecimal("loanstanamount");
				RateType rateType = RateType.getRateType(dyo.getString("ratetype"));
				IRateCalculator rateCalculator = rateType.getRateCalculator();
				BigDecimal exrate = dyo.getBigDecimal("exrate");
				BigDecimal oriAmount = dyo.getBigDecimal("oriamount");
				int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");
				if (BigDecimal.ZERO.compareTo(tallyStdAmount) != 0) {
					if (oriAmount.compareTo(BigDecimal.ZERO) != 0
							&& rateCalculator.calLocAmount(exrate, oriAmount, precision).compareTo(tallyStdAmount) != 0) {
						count.append(i + 1).append('，');
					}
				} else {
					// A zero oriamount is not checked.
					if (oriAmount.compareTo(BigDecimal.ZERO) != 0
							&& rateCalculator.calLocAmount(exrate, oriAmount, precision).compareTo(loanStdAmount) != 0) {
						count.append(i + 1).append('，');
					}
				}

			}
		}
		if (StringUtils.isNotBlank(count)) {
			count.deleteCharAt(count.length() - 1);
			errorInfo.append(String.format(
					ResManager.loadKDString("第“%s”行原币金额、汇率、本位币金额不满足换算关系，请确认是否提交？", "ManualTallyFormPlugin_31", "fi-fr-formplugin",
							new Object[0]), count));
		}
		return errorInfo.toString();
	}

	// 校验记账明细 单价=实际发生额/数量
	private String verifyProduct() {
		// Checks quantity accounts: unit price × quantity must match oriamount. A row fails only
		// if the rounded product differs and the derived price (or quantity) differs too; it stops
		// at the first failing row.
		IDataModel dataModel = this.getModel();
		StringBuilder errorInfo = new StringBuilder();
		DynamicObject dynObj = dataModel.getDataEntity();
		DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject dyo = entrys.get(i);
			boolean isQty = dyo.getBoolean("account.isqty");
			if (isQty) {
				Long accountId = dyo.getLong("account.id");
				boolean isSupport = AccountBookUtil.isSupportOtherCurrency(accountId);
				BigDecimal price, quantities = dyo.getBigDecimal("quantities");
				int amtPrecision, pricePrecision;
				if (isSupport) {
					price = dyo.getBigDecimal("price");
					amtPrecision = dyo.getDynamicObject("cuscurrency").getInt("amtprecision");
					pricePrecision = dyo.getDynamicObject("cuscurrency").getInt("priceprecision");
				} else {
					price = dyo.getBigDecimal("baseprice");
					amtPrecision = dynObj.getDynamicObject("currency").getInt("amtprecision");
					pricePrecision = dynObj.getDynamicObject("currency").getInt("priceprecision");
				}
				if (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(quantities) != 0) {
					BigDecimal oriAmount = dyo.getBigDecimal("oriamount");
					if (BigDecimal.ZERO.compareTo(oriAmount) != 0) {
						// Here the quantity is zero, so price is non-zero and the quantity is
						// derived from oriamount / price at scale 6.
						if (BigDecimal.ZERO.compareTo(quantities) == 0) {
							if (price.multiply(quantities).setScale(amtPrecision, RoundingMode.HALF_UP).compareTo(oriAmount) != 0
									&& oriAmount.divide(price, 6, RoundingMode.HALF_UP).compareTo(quantities) != 0) {
								errorInfo.append(String.format(
										ResManager.loadKDString("第%s行单价*数量与实际发生额不符。", "ManualTallyBillSubmitValidator_13",
												"fi-fr-opplugin", new Object[0]),
										i + 1));
								break;
							}
						} else if (price.multiply(quantities).setScale(amtPrecision, RoundingMode.HALF_UP).compareTo(oriAmount) != 0
								&& oriAmount.divide(quantities, pricePrecision, RoundingMode.HALF_UP).compareTo(price) != 0) {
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
		// Clears every row's cash flow item; each clear goes through clearProperty, which also
		// clears the amount, description and lines.
		IDataModel model = getModel();
		DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
		for (int i = 0; i < tallyEntry.size(); i++) {
			model.setValue("maincfitem", null, i);
		}
	}

	/**
	 * 校验记账明细-合计金额（本位币）的整数位数是否超过13位，超过给予提示。
	 *
	 * @param evt
	 */
	private void checkStdAmountPrecision(BeforeItemClickEvent evt) {
		// The integer digit count is precision minus scale: 12345678901234.56 has 16 − 2 = 14
		// digits, which exceeds 13 and cancels the click.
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
			DynamicObject dyo = entrys.get(i);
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
		// Returns the default dimension values for a row, keyed by dimension id. Without
		// dimensions, org, book, matching book, account or row currency the result is an empty
		// map.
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

		Long accountTableId = bookInfo.getAccountTableId();

		Long userId = RequestContext.get().getCurrUserId();
		Object account = model.getValue("account", rowIndex);
		Object currencyTmp = model.getValue("cuscurrency", rowIndex);
		if (account == null || currencyTmp == null) {
			return Collections.emptyMap();
		}
		// The account's masterid is used so that defaults apply across account versions.
		Long accMasterId = ((DynamicObject) account).getLong("masterid");

		Long currencyId = ((DynamicObject) currencyTmp).getLong("id");
		Map<String, Map<String, Object>> assGrpInfoMap = this.getAssGrpInfoMap(assgrpDyos);
		return AsstactTypeUtil.getDefaultValue(orgId, accountTableId, userId,
				accMasterId, currencyId, assGrpInfoMap);
	}

	/**
	 * 获取核算维度信息
	 *
	 * @param assgrpDyos 核算维度动态对象集合
	 * @return 核算维度集合
	 */
	private Map<String, Map<String, Object>> getAssGrpInfoMap(DynamicObjectCollection assgrpDyos) {
		// Keys by the dimension's flexfield; for each dimension keeps id, value type and value
		// entity: the valuesource id for type "1", assistant data for "2", empty for others.
		Map<String, Map<String, Object>> assGrpInfoMap = new HashMap<>(4);
		String entityNumber;
		// 获取核算维度集合
		for (DynamicObject item : assgrpDyos) {
			// 获取核算项
			DynamicObject assGrp = item.getDynamicObject("asstactitem");
			// Account definitions carry asstactitem, cash flow item definitions asstypeid; either
			// is accepted.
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
		// A book without an account table for the period stops the caller with an error.
		Long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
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
		// Throws when period type, current period or a period for the date cannot be found;
		// otherwise returns the first period.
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
		return periods[0];
	}

	/**
	 * 在原币字段更新完后，根据标记借贷方向更新借方原币和贷方原币字段
	 *
	 * @param rowIndex 行索引
	 */
	private void setTallyentryTallyAndLoan(int rowIndex) {
		// Places a non-zero oriamount on the debit or credit foreign amount with the same side
		// rule as the oriamount handler.
		IDataModel dataModel = this.getModel();
		BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
		BigDecimal tallyAmount = (BigDecimal) dataModel.getValue("tallyamount", rowIndex);
		BigDecimal loanAmount = (BigDecimal) dataModel.getValue("loanamount", rowIndex);
		BigDecimal loanStdAmount = (BigDecimal) dataModel.getValue("loanstanamount", rowIndex);

		if (BigDecimal.ZERO.compareTo(oriAmount) != 0) {
			if (BigDecimal.ZERO.compareTo(tallyAmount) == 0
					&& (BigDecimal.ZERO.compareTo(tallyAmount) != 0 || BigDecimal.ZERO.compareTo(loanAmount) != 0
					|| BigDecimal.ZERO.compareTo(loanStdAmount) != 0)) {
				dataModel.setValue("loanamount", oriAmount, rowIndex);
			} else {
				dataModel.setValue("tallyamount", oriAmount, rowIndex);
			}
		}
	}

    /**
     * Handler for changing the account of an entry row after the book date changed
     */
    @FunctionalInterface
    private interface BookDateChangeHandler {

        /**
         * Replaces the account of an entry row
         *
         * @param newAccount the account found for the new period, may be null
         * @param hisAccount the account currently on the entry row
         * @param rowIndex   entry row index
         */
        void changeAccount(DynamicObject newAccount, DynamicObject hisAccount, int rowIndex);
    }

    /**
     * 未勾选 oribackcal 时，若 amount 与原币金额均不为0，则 [tallyamount]=[原币金额]
     *
     * @param amount   值
     * @param rowIndex 修改的行号
     */
    private void setOriAmountToTallyAmountWhenStandardAmountChanged(BigDecimal amount, int rowIndex) {
        // Copies oriamount into tallyamount when both values are non-zero and oribackcal is off.
        IDataModel dataModel = getModel();
        boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
        if (!oriBackCal) {
            BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
            if (BigDecimal.ZERO.compareTo(amount) != 0 && BigDecimal.ZERO.compareTo(oriAmount) != 0) {
                dataModel.setValue("tallyamount", oriAmount, rowIndex);
            }
        }
    }

    /**
     * 未勾选 oribackcal 时，若 amount 与原币金额均不为0，则 [loanamount]=[原币金额]
     *
     * @param amount   值
     * @param rowIndex 修改的行号
     */
    private void setOriAmountToLoanAmountWhenLoanStanAmountChanged(BigDecimal amount, int rowIndex) {
        // Credit-side counterpart, writing loanamount.
        IDataModel dataModel = getModel();
        boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
        if (!oriBackCal) {
            BigDecimal oriAmount = (BigDecimal) dataModel.getValue("oriamount", rowIndex);
            if (BigDecimal.ZERO.compareTo(amount) != 0 && BigDecimal.ZERO.compareTo(oriAmount) != 0) {
                dataModel.setValue("loanamount", oriAmount, rowIndex);
            }
        }
    }


    /**
     * 将指定单据的 isgenvoucher 更新为 value 并保存
     *
     * @param pkIds 单据主键
     * @param value isgenvoucher 的新值
     */
    private void isGenVoucher(List<Object> pkIds, String value) {
        // Loads the bills by id, sets isgenvoucher to value and saves them in one call; an empty
        // list saves nothing.
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("fr_manualtallybill",
                "isgenvoucher", new QFilter("id", "in", pkIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("isgenvoucher", value);
        }
        SaveServiceHelper.save(bills);

    }


    /**
     * 科目变更时，刷新分录上与科目相关的字段
     *
     * @param newAccount 新科目
     * @param rowIndex   行号
     * @param isEmpty    是否清空
     */
    private void onAccountChanged(DynamicObject newAccount, int rowIndex, boolean isEmpty) {
        // Applies a new account to a row: unit, quantity and price columns, currency, dimension
        // lines and the expire-date and cash flow columns. A null account goes to clearProperty
        // instead.
        if (newAccount != null) {
            long newAccountId = newAccount.getLong("id");

            // 1、根据科目设置计量单位
            setUnitWithAccountChanged(newAccountId, rowIndex, isEmpty);

            // 2、金额核算科目显示并启用关联字段，否则隐藏并禁用
            if (AccountBookUtil.isAmountAccountSubject(newAccountId)) {
                setLinkedFieldVisiableWithAccountChanged(true, newAccountId);
                setLinkedFieldEnableWithAccountChanged(true, rowIndex);
            } else {
                hideLinkedFieldWithAccountChanged();
                setLinkedFieldEnableWithAccountChanged(false, rowIndex);
            }

            // 3、根据科目设置币别字段
            setCurrencyFieldAction(newAccountId, rowIndex);

            // 4、辅助核算处理
            clearAssgrp(rowIndex);
            // With isEmpty false the cash flow item, its dimensions and the expire date stay.
            clearMainAssgrp(rowIndex, isEmpty);
            autoFillAssgrp(rowIndex, newAccountId);

            expiredateVisibleAction(newAccount);
            // 现金流量相关字段显隐
            cashFlowVisibleAction(newAccount);
        } else {
            // 科目为空时清空科目相关字段
            clearProperty("account", 0L, rowIndex);
        }
    }

    /**
     * 记账日期变更：同步分录汇率日期，并按新期间刷新分录科目
     *
     * @param newBookDate propValue
     */
    private void onBookDateChanged(Object newBookDate) {
        // Sets every row's rate date to the bookdate, then maps accounts to the new period; a
        // changed account is written and handled with isEmpty true.
        IDataModel dataModel = getModel();
        // 分录同步：分录汇率日期=记账日期
        int entryRowCount = dataModel.getEntryRowCount("tallyentryentity");
        for (int i = 0; i < entryRowCount; i++) {
            dataModel.setValue("ratedate", newBookDate, i);
        }

        onBookDateChanged(newBookDate, (DynamicObject newAccount, DynamicObject hisAccount, int rowIndex) -> {
            dataModel.setValue("account", newAccount, rowIndex);
            // 待变更后，再次执行科目改变后的操作
            onAccountChanged(newAccount, rowIndex, true);
        }, false);
    }

    /**
     * 记账日期变更：更新会计期间，并按新期间的科目表及主表项目刷新分录
     *
     * @param newBookDate           propValue
     * @param bookDateChangeHandler 科目字段更新
     * @param changeFlag            为 true 时即使科目 id 未变也执行科目更新
     */
    private void onBookDateChanged(Object newBookDate, BookDateChangeHandler bookDateChangeHandler, boolean changeFlag) {
        // Maps each row's account and cash flow item to the versions valid in the bookdate's
        // period. The handler receives every row whose account id differs, or every row with an
        // account when changeFlag is true; rejected items are reported in one tip.
        IDataModel dataModel = getModel();
        // 判断核算组织和账簿类型是否为空
        DynamicObject tallyCompany = (DynamicObject) dataModel.getValue("tallycompany");
        DynamicObject accountBook = (DynamicObject) dataModel.getValue("accountbook");
        if (tallyCompany == null || accountBook == null) {
            return;
        }

        long companyId = tallyCompany.getLong("id");
        long bookTypeId = accountBook.getLong("id");
        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
        Long periodType = priodMap.get("periodType");
        if (periodType == null || periodType.equals(0L)) {
            return;
        }

        // 取当前期间开始日期；未勾选 rateverifytag 时按记账日期更新期间
        Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);
        if (newBookDate != null && beginDate != null && !(boolean) dataModel.getValue("rateverifytag")) {
            setPeriodWithDateChanged((Date) newBookDate, beginDate, periodType);
        }
        // The period is looked up again even when the field was not updated, so accounts follow
        // the bookdate's period.
        DynamicObject[] periods = PeriodUtil.getPeriodByDate((Date) newBookDate, beginDate, "id,enddate", periodType);
        if (periods == null || periods.length == 0) {
            return;
        }

        DynamicObject period = periods[0];

        long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");
        // 得到该期间的会计科目表
        Long accountTableId = getAccountTableId(companyId, bookTypeId, periodId);
        DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
        if (tallyEntry == null) {
            return;
        }

        List<String> errorRows = new ArrayList<>(tallyEntry.size());
        Set<String> accountNums = tallyEntry.stream().map(tallyRow -> tallyRow.getDynamicObject("account"))
                .filter(Objects::nonNull).map(accountObj -> accountObj.getString("number")).collect(Collectors.toSet());
        // 收集分录主表项目编码
        Set<String> maincfitemNums = tallyEntry.stream().filter(r -> r.get("maincfitem") != null)
                .map(obj -> ((DynamicObject) obj.get("maincfitem")))
                .map(maincfitem -> maincfitem.getString("number")).collect(Collectors.toSet());
        // 按新期间版本批量加载主表项目
        Map<String, CashFlowItemVO> cashFlowCashMap = new HashMap<>(maincfitemNums.size());
        if (!maincfitemNums.isEmpty()) {
            cashFlowCashMap = CashFlowItemHelper.loadForVersion(
                    maincfitemNums.toArray(new String[0]), companyId, period.getLong("id"));
        }

        // 批量通过编码获取科目id
        Map<String, Long> acctID = getAcctID(accountTableId, accountNums, companyId, periodEndDate);
        for (int i = 0; i < tallyEntry.size(); i++) {
            DynamicObject entryRow = tallyEntry.get(i);
            DynamicObject hisAccount = entryRow.getDynamicObject("account");
            if (hisAccount != null) {
                long hisAccountId = hisAccount.getLong("id");
                String hisAccountNum = hisAccount.getString("number");
                // 判断是否按照过滤条件可以查询到
                Long newAccountId = acctID.getOrDefault(hisAccountNum, 0L);
                if (!acctID.containsKey(hisAccountNum)) {
                    String msg = String.format(ResManager.loadKDString(
                            "\u8be5\u7ec4\u7ec7\u4e0b\u672a\u627e\u5230\u7f16\u7801\u4e3a\uff1a%s\u7684\u79d1\u76ee\u6570\u636e\uff0c\u6216\u8be5\u79d1\u76ee\u4e0d\u662f\u660e\u7ec6\u79d1\u76ee\u3002", "ManualTallyFormPlugin_23",
                            "fi-fr-formplugin", new Object[0]), hisAccountNum);
                    getView().showErrorNotification(msg);
                }
                // Same id and no changeFlag: the row's account stays; an account valid in both
                // periods is untouched.
                if (hisAccountId != newAccountId || changeFlag) {
                    DynamicObject newAccount = BusinessDataServiceHelper.loadSingleFromCache(newAccountId, "bd_accountview");
                    bookDateChangeHandler.changeAccount(newAccount, hisAccount, i);
                }
            }
            // 会计期间变更后重新校验分录主表项目
            onMaincfitemChanged(i, cashFlowCashMap, errorRows);
        }
        // No rejected items means no tip.
        if (errorRows.isEmpty()) {
            return;
        }
        String value = String.join("\uff0c", errorRows);
        getView().showTipNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\u4e3b\u8868\u9879\u76ee\u4e0d\u662f\u672b\u7ea7\u8282\u70b9\uff0c\u5df2\u81ea\u52a8\u6e05\u7a7a\u503c\u3002",
                "ManualTallyFormPlugin_51", "fi-fr-formplugin", new Object[0]), value));
    }

    /**
     * Supplies filters when values are set into grid rows: accounts use the same filter as the
     * account F7, cash flow items the leaf, isprefit and direction filters. A missing condition
     * throws instead of showing a tip.
     */
    public void entryGridSetRowData(EntryGridSetRowDataEvent e) {


        Map<String, ?> map = e.getValues();
        // 获得过滤条件值, 默认的过滤值
        Map<String, List<QFilter>> qFilters = e.getQFilters();

        if (map.containsKey("account")) {
            BasedataEdit account = this.getControl("account");
            List<QFilter> filters = new ArrayList(1);
            if (account.getQFilters() != null) {
                filters.addAll(account.getQFilters());
            }
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setListFilterParameter(new ListFilterParameter(filters, (String) null));
            // A synthetic F7 event lets addAccountFilter write its filter into the list parameter,
            // which is then read back.
            BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(account, 0, "");
            beforeF7SelectEvent.setFormShowParameter(listShowParameter);
            String errormsg = addAccountFilter(beforeF7SelectEvent);
            if (errormsg != null) {
                throw new KDBizException(errormsg);
            }

            qFilters.put("account", listShowParameter.getListFilterParameter().getQFilters());
        } else if (map.containsKey("maincfitem")) {
            BasedataEdit maincfitem = this.getControl("maincfitem");
            List<QFilter> filters = new ArrayList(1);
            if (maincfitem.getQFilters() != null) {
                filters.addAll(maincfitem.getQFilters());
            }
            QFilter filter = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", false)).and(new QFilter("direction", "!=", "b"));
            filters.add(filter);
            DynamicObject tallycompany = (DynamicObject) this.getModel().getValue("tallycompany");
            // Without an org the row cannot be filled, so the operation stops with an error.
            if (tallycompany == null) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002",
                        "ManualTallyFormPlugin_0", "fi-fr-formplugin", new Object[0]));
            }
            qFilters.put("maincfitem", filters);
        }
    }

    /**
     * Narrows imported accounts and cash flow items that matched several ids, or ids not valid for
     * the period. Keeps the first valid id, or the first id found when none is valid.
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {

        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        boolean hasAccountOrMaincfitem = searchResult.keySet().stream().anyMatch(p -> "maincfitem".equals(p.getFieldKey()) || "account".equals(p.getFieldKey()));
        boolean needAdjust = !searchResult.isEmpty() && hasAccountOrMaincfitem && searchResult.values().stream().anyMatch(p -> !p.isEmpty());
        RowMapper rowMapper = (RowMapper) e.getSource();
        DynamicObject targetObj = rowMapper.getTargetObj();

        // Only tally entry rows with a non-empty result for account or cash flow item are
        // adjusted.
        if (!"tallyentryentity".equals(targetObj.getDataEntityType().getName()) || !needAdjust) {
            return;
        }

        // 取单据头上的记账日期，导入源数据带有记账日期时以源数据为准
        targetObj = (DynamicObject) targetObj.getParent();
        // The header bookdate is the default; a bookdate in the imported data takes precedence.
        Date newBookDate = targetObj.getDate("bookdate");
        if (rowMapper.getParent() != null && rowMapper.getParent().getSourceObj() != null) {
            Map<String, Object> sourceObj = rowMapper.getParent().getSourceObj();
            Object bookdate = sourceObj.get("bookdate");
            if (bookdate instanceof String) {
                try {
                    newBookDate = DateUtils.parseDate((String) bookdate, DATE_PARSE_PATTERNS);
                } catch (Exception exception) {
                    throw new KDBizException("The imported accounting date cannot be converted to date format exception");
                }
            } else if (bookdate instanceof Date) {
                newBookDate = (Date) bookdate;
            } else {
                log.error("The imported accounting date cannot be converted to date format");
            }
        }

        DynamicObject tallyCompany = targetObj.getDynamicObject("tallycompany");
        DynamicObject accountBook = targetObj.getDynamicObject("accountbook");
        // Without org or book nothing is adjusted; the error is only logged.
        if (tallyCompany == null || accountBook == null) {
            String msg = ResManager.loadKDString("\u5bfc\u5165\u5355\u636e\uff0c\u6838\u7b97\u7ec4\u7ec7\u6216\u8005\u8d26\u7c3f\u7c7b\u578b\u4e3a\u7a7a\u3002", "ManualTallyFormPlugin_59",
                    "fi-fr-formplugin", new Object[0]);
            log.error(msg);
            return;
        }

        long companyId = tallyCompany.getLong("id");
        long bookTypeId = accountBook.getLong("id");
        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
        Long periodType = priodMap.get("periodType");
        if (periodType == null || periodType.equals(0L)) {
            String msg = String.format(ResManager.loadKDString(
                    "\u5bfc\u5165\u5355\u636e\uff0c\u627e\u4e0d\u5230\u4f1a\u8ba1\u671f\u95f4\u7c7b\u578b\u3002companyId:%1$s,bookTypeId:%2$s\u3002",
                    "ManualTallyFormPlugin_60", "fi-fr-formplugin",
                    new Object[0]), companyId, bookTypeId);
            log.error(msg);
            return;
        }
        Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);


        DynamicObject[] periods = null;
        if (newBookDate != null && beginDate != null) {
            periods = PeriodUtil.getPeriodByDate(newBookDate, beginDate, "id,enddate", periodType);
        }
        if (periods == null || periods.length == 0) {

            String msg = String.format(ResManager.loadKDString(
                    "\u5bfc\u5165\u5355\u636e\uff0c\u627e\u4e0d\u5230\u4f1a\u8ba1\u671f\u95f4\u3002newBookDate:%1$s,beginDate:%2$s,periodType:%3$s\u3002",
                    "ManualTallyFormPlugin_61", "fi-fr-formplugin",
                    new Object[0]), newBookDate, beginDate, periodType);
            log.error(msg);
            return;
        }
        DynamicObject period = periods[0];

        long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");
        searchResult.forEach((k, v) -> {
            // 主表项目
            if ("maincfitem".equals(k.getFieldKey())) {
                if (v.isEmpty()) {
                    return;
                } else if (v.size() > 1) {
                    String msg1 = String.format(ResManager.loadKDString(
                            "\u5bfc\u5165\u7684\u4e3b\u8868\u9879\u76ee\u5b58\u5728\u591a\u4e2a\u503c\uff0c\u3010%s\u3011\u3002",
                            "ManualTallyFormPlugin_62", "fi-fr-formplugin",
                            new Object[0]), org.apache.commons.lang3.StringUtils.join(v, ","));
                    log.info(msg1);
                }
                List<Long> ids = v.stream().map(p -> (Long) p).collect(Collectors.toList());
                List<Long> maincfitemIds = checkMaincfitemID(ids, companyId);
                if (maincfitemIds.size() > 1) {
                    String msg1 = String.format(ResManager.loadKDString(
                            "\u5bfc\u5165\u7684\u4e3b\u8868\u9879\u76ee\u7ecf\u8fc7\u6ee4\u540e\u8fd8\u5b58\u5728\u591a\u6761\u60c5\u51b5\u3010%s\u3011\uff0c\u53d6\u7b2c\u4e00\u6761\u6570\u636e\u3002",
                            "ManualTallyFormPlugin_63", "fi-fr-formplugin",
                            new Object[0]), org.apache.commons.lang3.StringUtils.join(ids, ","));
                    log.error(msg1);
                    // Several valid ids: the first one is used.
                    searchResult.put(k, Collections.singletonList(maincfitemIds.get(0)));
                } else if (maincfitemIds.size() == 0) {
                    String msg1 = ResManager.loadKDString(
                            "\u5bfc\u5165\u7684\u4e3b\u8868\u9879\u76ee\u4e0d\u6ee1\u8db3\u6761\u4ef6,\u53d6\u7b2c\u4e00\u6761\u6570\u636e\u7cfb\u7edf\u8fc7\u6ee4\u51fa\u6765\u7684\u7b2c\u4e00\u6761\u6570\u636e\u3002",
                            "ManualTallyFormPlugin_64", "fi-fr-formplugin",
                            new Object[0]);
                    log.error(msg1);

                    // No valid id: the first id of the search is kept.
                    searchResult.put(k, Collections.singletonList(ids.get(0)));
                } else {
                    searchResult.put(k, Collections.singletonList(maincfitemIds.get(0)));
                }
                // 科目
            } else if ("account".equals(k.getFieldKey())) {
                if (v.isEmpty()) {
                    return;
                } else if (v.size() > 1) {
                    String msg1 = String.format(ResManager.loadKDString(
                            "\u5bfc\u5165\u7684\u79d1\u76ee\u5b58\u5728\u591a\u4e2a\u503c\uff0c\u3010%s\u3011\u3002",
                            "ManualTallyFormPlugin_65", "fi-fr-formplugin",
                            new Object[0]), org.apache.commons.lang3.StringUtils.join(v, ","));
                    log.info(msg1);
                }
                List<Long> ids = v.stream().map(p -> (Long) p).collect(Collectors.toList());
                // 得到该期间的会计科目表
                Long accountTableId = getAccountTableId(companyId, bookTypeId, periodId);
                List<Long> acctID = checkAcctID(accountTableId, ids, companyId, periodEndDate);
                if (acctID.size() > 1) {
                    String msg1 = String.format(ResManager.loadKDString(
                            "\u5bfc\u5165\u7684\u79d1\u76ee\u7ecf\u8fc7\u6ee4\u540e\u8fd8\u5b58\u5728\u591a\u6761\u60c5\u51b5\u3010%s\u3011\uff0c\u53d6\u7b2c\u4e00\u6761\u6570\u636e\u3002",
                            "ManualTallyFormPlugin_66", "fi-fr-formplugin",
                            new Object[0]), org.apache.commons.lang3.StringUtils.join(ids, ","));
                    log.error(msg1);
                    searchResult.put(k, Collections.singletonList(acctID.get(0)));
                } else if (acctID.size() == 0) {
                    String msg1 = ResManager.loadKDString(
                            "\u5bfc\u5165\u7684\u79d1\u76ee\u4e0d\u6ee1\u8db3\u6761\u4ef6,\u53d6\u7b2c\u4e00\u6761\u6570\u636e\u7cfb\u7edf\u8fc7\u6ee4\u51fa\u6765\u7684\u7b2c\u4e00\u6761\u6570\u636e\u3002",
                            "ManualTallyFormPlugin_67", "fi-fr-formplugin",
                            new Object[0]);
                    log.error(msg1);

                    searchResult.put(k, Collections.singletonList(ids.get(0)));
                } else {
                    searchResult.put(k, Collections.singletonList(acctID.get(0)));
                }
            }
        });
    }

    /**
     * 校验对应的科目id是否有效，返回有效的id
     */
    private List<Long> checkAcctID(Long accountTableId, @NotNull List<Long> ids, Long orgId, Date periodEndDate) {
        // Keeps the ids that are enabled leaf accounts of the table, visible to the org and valid
        // on the period end date.
        QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter q2 = new QFilter("enable", "=", "1");
        QFilter q3 = new QFilter("id", "in", ids);
        QFilter q4 = new QFilter("startdate", "<=", periodEndDate);
        q4.and(new QFilter("enddate", ">=", periodEndDate));
        QFilter[] qFilters = {new QFilter("accounttable", "=", accountTableId), q1, q2, q3, new QFilter("isleaf", "=", "1"), q4};

        List<Long> acct = new ArrayList<>(ids.size());
        try(DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData",
                "bd_accountview", "id", qFilters, null)) {
            for (Row row : ds) {
                acct.add(row.getLong("id"));
            }
        }
        return acct;
    }

    /**
     * Keeps the ids that are enabled leaf items visible to the org, without isprefit and not of
     * direction "b"; no period check is made.
     */
    private List<Long> checkMaincfitemID(@NotNull List<Long> ids, Long orgId) {
        QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        QFilter q2 = new QFilter("enable", "=", "1");
        QFilter q3 = new QFilter("id", "in", ids);
        QFilter q4 = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE)).and(new QFilter("direction", "!=", "b"));
        QFilter[] qFilters = {q1, q2, q3, q4};
        List<Long> acct = new ArrayList<>(ids.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData", "gl_cashflowitem", "id", qFilters, null)) {
            for (Row row : ds) {
                acct.add(row.getLong("id"));
            }
        }
        return acct;
    }

    /**
     * 将当前的核算维度数据序列化为Base64字符串缓存
     */
    private void cacheAsstactentry() {
        // Snapshots each row's dimension lines into the page cache by row index, but only when no
        // snapshot exists; rows without lines are not stored.
        IDataModel dataModel = this.getModel();
        IPageCache cache = this.getPageCache();
        String asstactentryJson = cache.get("asstactentry");
        Map<Integer, DynamicObjectCollection> asstactentryMap = new HashMap<>(16);
        if (StringUtils.isBlank(asstactentryJson)) {
            DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");
            if(null != entrys && entrys.size() > 0){
                for(int i = 0; i < entrys.size(); i++){
                    DynamicObject object = entrys.get(i);
                    DynamicObjectCollection asstactentry = object.getDynamicObjectCollection("asstactentry");
                    if(null != asstactentry && asstactentry.size() > 0){
                        asstactentryMap.put(i, asstactentry);
                    }
                }
            }
            if (!asstactentryMap.isEmpty()) {
                asstactentryJson = SerializationUtils.serializeToBase64(asstactentryMap);
                cache.put("asstactentry", asstactentryJson);
            }
        }
    }

    /**
     * 重填核算维度分组
     */
    private void fillAssgrp() {
        // Puts snapshot values back into the rebuilt lines, row by row, matching dimension id;
        // values for dimensions the new account lacks are dropped.
        IPageCache cache = this.getPageCache();
        IDataModel dataModel = this.getModel();
        Object asstactentry = cache.get("asstactentry");
        Map<Integer, DynamicObjectCollection> asstactentryMap = null;
        if (null != asstactentry) {
            asstactentryMap = (Map<Integer, DynamicObjectCollection>) SerializationUtils.deSerializeFromBase64(String.valueOf(asstactentry));
        }
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("tallyentryentity");
        if (null == entryEntity) {
            return;
        }
        if (null == asstactentryMap) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObjectCollection newAssgrps = entry.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection oldAssgrps = asstactentryMap.get(i);
            // Rows without lines or without snapshot are skipped.
            if (null == newAssgrps || null == oldAssgrps) {
                continue;
            }
            for (int j = 0; j < newAssgrps.size(); j++) {
                DynamicObject newAssgrp = newAssgrps.get(j);
                if(null == newAssgrp){
                    String billno = (String)dataModel.getValue("billno");
                    log.info("单据号：" + billno + " assgrps is null");
                    break;
                }
                Long filednameId = newAssgrp.getLong("fieldname_id");
                //找到对应核算维度的旧值，赋值到新值
                for (DynamicObject assgrp : oldAssgrps) {
                    if (!assgrp.get("fieldname_id").equals(filednameId)) {
                        continue;
                    }
                    //编码
                    Object number = assgrp.get("number");
                    // Sub-entry write: value, sub-row index j, parent row index i.
                    dataModel.setValue("number", number, j, i);
                    //核算维度值id
                    Object value = assgrp.get("value_id");
                    dataModel.setValue("value_id", value, j, i);
                    //辅助文本
                    Object txtval = assgrp.get("txtval");
                    dataModel.setValue("txtval", txtval, j, i);
                    break;
                }
            }
            //更新核算维度描述
            String desc = AsstactTypeUtil.getDesc(newAssgrps);
            dataModel.setValue("assgrpdesc", desc, i);
        }
    }

    /**
     * 主表现金流项目改变动作处理
     * @param rowIndex  行号
     */
    private void onMaincfitemChanged(int rowIndex, Map<String, CashFlowItemVO> cashFlowCashMap, List<String> errorRows) {
        // Checks a row's cash flow item against the period versions. A different id for the same
        // number is replaced, a non-leaf result clears the row, and a replaced item rebuilds its
        // dimensions, preferring the previous values.
        DynamicObject oldMaincfitem = (DynamicObject)this.getModel().getValue("maincfitem", rowIndex);
        boolean isMaincfitemChanged = false;
        if (oldMaincfitem != null) {
            //记录原有的主表核算维度
            DynamicObjectCollection tallyEntry = this.getModel().getEntryEntity("tallyentryentity");
            DynamicObjectCollection dynamicObjectCollection = tallyEntry.get(rowIndex).getDynamicObjectCollection("mainasstactentry");
            // Previous main dimension lines keyed by dimension id, used to carry values over to
            // the replacement.
            Map<Long, DynamicObject> map = new HashMap<>(16);
            if (!dynamicObjectCollection.isEmpty()) {
                for(DynamicObject mainAsstSubRow : dynamicObjectCollection){
                    DynamicObject mainfieldname = mainAsstSubRow.getDynamicObject("mainfieldname");
                    if (mainfieldname == null) {
                        String msg = ResManager.loadKDString("原有主表核算维度值为空。", "ManualTallyFormPlugin_57", "fi-fr-formplugin", new Object[0]);
                        log.error(msg);
                        continue;
                    }
                    map.put(mainfieldname.getLong("id"),mainAsstSubRow);
                }
            }

            String oldMaincfitemNumber = oldMaincfitem.getString("number");
            Long copyMaincfitemId = oldMaincfitem.getLong("id");
            //按编码取对应的现金流量项目，id不一致时纠正
            if (cashFlowCashMap.get(oldMaincfitemNumber) != null){
                CashFlowItemVO cashFlowItemVO = cashFlowCashMap.get(oldMaincfitemNumber);
                Long id = cashFlowItemVO.getId();
                if (copyMaincfitemId.longValue() != id.longValue()){
                    isMaincfitemChanged = true;
                    //更新为标准编码数据
                    Map<Object, DynamicObject> gl_cashflowitem = BusinessDataServiceHelper.loadFromCache(new Object[]{id}, "gl_cashflowitem");
                    DynamicObject dynamicObject = gl_cashflowitem.get(id);
                    if (dynamicObject != null){
                        this.getModel().setValue("maincfitem",dynamicObject,rowIndex);
                    }else {
                        log.error(String.format("can not find gl_cashflowitem by id(%s)",id));
                    }
                }
            }

            // 不是叶子节点不能录入
            DynamicObject newMaincfitem = (DynamicObject)this.getModel().getValue("maincfitem", rowIndex);
            if (newMaincfitem != null && !newMaincfitem.getBoolean("isleaf")) {
                errorRows.add(String.valueOf(rowIndex + 1));
                // A non-leaf item clears the item, description, amount and lines of the row; the
                // row is reported by its 1-based number.
                this.clearCashFlowData(rowIndex);
                return;
            }

            // 现金流量项目有变化才执行【现金流量核算维度】初始化
            if (isMaincfitemChanged && newMaincfitem != null) {
                //清空原核算维度信息
                this.getModel().setValue("maincfassgrp", null, rowIndex);
                this.getModel().getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
                //复制核算维度值
                this.maincfAssgrpInitAction(newMaincfitem, rowIndex,map);
            }

        }
    }

    /**
     * 现金流量核算维度初始化处理
     * @param propValue  主表现金流量项目字段值
     * @param rowIndex  行号
     * @param cacheMap  缓存核算维度信息Map
     */
    private void maincfAssgrpInitAction(Object propValue, int rowIndex, Map<Long, DynamicObject> cacheMap) {
        // Builds or fills the row's main cash flow dimensions. An empty set gets one line per item
        // dimension, taking the previous value from cacheMap first and the account value second.
        // An existing set only has blank values filled from the account.
        IDataModel model = this.getModel();
        DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
        if (row == null) {
            return;
        }
        //获取分录行核算维度 <核算维度id, 核算维度行>
        DynamicObjectCollection asstSubEntry = row.getDynamicObjectCollection("asstactentry");
        // Collectors.toMap expects each account dimension id once; a repeated id raises
        // IllegalStateException.
        Map<Long, DynamicObject> asstSubEntryMap = asstSubEntry.stream().filter(asstRow -> asstRow.getDynamicObject("fieldname") != null).collect(Collectors.toMap(asstRow -> asstRow.getDynamicObject("fieldname").getLong("id"), (asstRow -> asstRow)));

        //获取分录行主表核算维度
        DynamicObjectCollection mainAsstSubEntry = row.getDynamicObjectCollection("mainasstactentry");
        if (mainAsstSubEntry == null || propValue == null) {
            return;
        }
        if (mainAsstSubEntry.isEmpty()) {
            //主表核算维度数据为空，登记主表核算维度数据
            DynamicObjectCollection mainAssgrpTypes = this.getAssgrpTypeIdsFromMainCfItem(((DynamicObject)propValue).getLong("id"));
            //从科目核算、主表现金流量项目的核算维度分录取默认值
            for(DynamicObject mainAsst : mainAssgrpTypes){
                // Unlike the two-argument version, every item dimension gets a line, with or
                // without a value.
                DynamicObject newRow = mainAsstSubEntry.addNew();
                newRow.set("mainfieldname", mainAsst.getDynamicObject("asstypeid"));
                newRow.set("mainisrequire", mainAsst.getBoolean("isrequire"));
                Long asstypeId = mainAsst.getLong("asstypeid_id");
                //优先取旧主表核算维度默认值
                DynamicObject dynamicObject = cacheMap.get(asstypeId);
                if(dynamicObject != null){
                    newRow.set("maintxtval",dynamicObject.getString("maintxtval"));
                    newRow.set("mainvalue_id",dynamicObject.getLong("mainvalue_id"));
                    newRow.set("mainnumber",dynamicObject.getString("mainnumber"));
                    continue;
                }
                //取科目核算维度默认值
                DynamicObject asstRow = asstSubEntryMap.get(asstypeId);
                if(asstRow != null){
                    String valueType = mainAsst.getString("asstypeid.valuetype");
                    if("3".equals(valueType)){
                        newRow.set("maintxtval",asstRow.getString("txtval"));
                    }else{
                        newRow.set("mainvalue_id",asstRow.getLong("value_id"));
                        newRow.set("mainnumber",asstRow.getString("number"));
                    }
                }

            }
        } else {
            //主表核算维度数据不为空，如果为空字段则从科目核算维度中获取数据
            for (DynamicObject asstRow : asstSubEntry) {
                // Ends at an account line without a dimension field; the description is then not
                // refreshed.
                boolean containsProperty = asstRow.containsProperty("fieldname_id");
                if(!containsProperty){
                    String msg = ResManager.loadKDString("科目核算维度子分录数据为空，设置主表核算维度默认值失败。", "ManualTallyFormPlugin_58", "fi-fr-formplugin", new Object[0]);
                    log.error(msg);
                    return;
                }
                Long asstId =  asstRow.getLong("fieldname_id");


                for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
                    Long mianAsstId = 0L;
                    mianAsstId = mainAsstSubRow.getLong("mainfieldname_id");
                    String valueType = mainAsstSubRow.getString("mainfieldname.valuetype");
                    if (mianAsstId.equals(asstId)) {
                        // Text values are filled only when blank; id values only when the id is 0.
                        if("3".equals(valueType) && org.apache.commons.lang3.StringUtils.isBlank(mainAsstSubRow.getString("maintxtval"))){
                            mainAsstSubRow.set("maintxtval",asstRow.getString("txtval"));
                            continue;
                        }
                        if (mainAsstSubRow.getLong("mainvalue_id") == 0L) {
                            mainAsstSubRow.set("mainvalue_id",asstRow.getLong("value_id"));
                            mainAsstSubRow.set("mainnumber",asstRow.getString("number"));
                        }
                    }

                }
            }
        }
        //更新分录表体字段现金流核算维度
        String desc = AsstactTypeUtil.getDescMain(mainAsstSubEntry);
        // The description is rebuilt from the resulting lines.
        model.setValue("maincfassgrp", desc, rowIndex);
    }

    /**
     * 清空指定行的现金流量信息
     * 清空字段：主表现金流量项目、主表现金流量核算维度、现金流量金额、主表核算维度子分录
     * @param index  分录行号
     */
    private void clearCashFlowData(int index) {
        // Clears one row only; the item write also goes through clearProperty, which clears the
        // same fields again.
        IDataModel model = this.getModel();
        model.setValue("maincfitem", null, index);
        model.setValue("maincfassgrp", null, index);
        model.setValue("maincfamount", null, index);
        model.getEntryRowEntity("tallyentryentity", index).getDynamicObjectCollection("mainasstactentry").clear();
    }

}
