/*
 * Runs the edit form of a manual tally template bill. The bill has a header (accounting
 * organization, book type, base currency, booking date, period and template group) and a tally
 * entry grid. Each grid row holds an account, a row currency, a rate table, a rate and rate type,
 * original and base amounts, quantity and price, a cash-flow main item, and two dimension
 * sub-entries. Field changes flow through propertyChanged: an account picks the unit, currency
 * controls and dimensions; currency, rate table or rate date refetch the rate; rate or original
 * amount recompute base amounts, or back-calculate rate, original amount or price when the header
 * switches are on. The page cache and the instance counter oriamountChangeCount carry state
 * between events, and the import hooks resolve numbers to ids for the period of the booking date.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.business.vo.AssistEntryVO;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.fr.dto.AccountBookInfo;
import kd.fi.fr.enums.BillStatusEnum;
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
import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Form plugin for the template bill. It also receives BeforeF7Select for the company, book type,
 * row currency, account and period fields, and row double-clicks of the tally grid, because
 * initialize and registerListener register this instance for them.
 */
public class ManualTallyTplFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
	
	private static final Log log = LogFactory.getLog(ManualTallyTplFormPlugin.class);
	
	// 账户选择变更事件的回调id
	private static final String CALLBACKID_ACCOUNT_CHANGED = "accountChanged";
	
	// 提交操作的回调id
	private static final String CALLBACKID_ACCOUNT_SUBMIT = "submit";
	
	// 联动关系业务单据的应用编码fr
	private static final String APP_NUMBER = "fr";
	
	/**
	 * Codes read from an assistant dimension type's valuetype. In this class, 3 stores a free text
	 * (txtval); 1 is resolved through the entity named by the type's valuesource; 2 is resolved
	 * through bos_assistantdata_detail records of the type's assistant group.
	 */
	private static final String ValueType_1 = "1";
	
	private static final String ValueType_2 = "2";
	
	private static final String ValueType_3 = "3";
	
	// propertyChanged
	private static final String Caller_PropertyChanged = "propertyChanged";
	
	// bindData
	private static final String Caller_BindData = "bindData";
	
	// createNew
	private static final String Caller_CreateNew = "createNew";
	
	// 区分辅助核算项目和主表核算项目的实体编号
	private static final String ENTRY_ASSTACT = "asstactentry";
	
	/**
	 * Sub-entry of each tally row that holds the dimensions required by the row's cash-flow main
	 * item. It parallels asstactentry, which holds the dimensions required by the row's account.
	 */
	private static final String ENTRY_MAINASSTACT = "mainasstactentry";
	
	// 分录columns
	private static final String ENTRY_TALLY = "tallyentryentity";
	
	// 核算维度
	private static final String KEY_ASSGRPDESC = "assgrpdesc";
	
	//主核算维度
	private static final String KEY_MAINASSGRPDESC = "maincfassgrp";
	
	// 切换申请人
	private static final String KEY_CHANGEAPPLIER = "changeapplier";
	
	// 核算数据复制标识
	private static final String FLAG_TALLYENTRY_COPY = "copyentry";
	
	// PageCache cache_key 核算账簿
	private static final String CACHE_BOOKTYPE_ID = "cache_booktype_id";
	
	// PageCache cache_key 业务模板组
	private static final String CACHE_TPL_GROUP_ID = "cache_tpl_group_id";
	
	// PageCache cache_key 核算账簿重置标记
	private static final String BOOKTYPE_RESET_FLAG = "booktype_reset_flag";
	
	// 摘要
	private static final String KEY_ABSTRACT = "abstract";
	
	// PageCache 判断是否是提交操作
	private static final String CACHE_IS_SUBMIT = "is_submit";
	
	/**
	 * Value stored under is_submit by confirmCallBack. On the next submit, beforeDoOperation finds
	 * it, removes it and lets the submit pass the amount-mismatch confirm once.
	 */
	private static final String SUBMIT_FLAG = "1";
	
	// 分录联动设置
	private static final String BAR_SETTINGS = "bar_settings";
	
	/**
	 * Base amount on the debit side of a row; loanstanamount below is the credit side.
	 * propertyChanged zeroes the opposite side whenever one side gets a nonzero value, so a row
	 * normally carries only one of them.
	 */
	private static final String KEY_STANDARDAMOUNT = "standardamount";
	
	private static final String KEY_LOANSTANAMOUNT = "loanstanamount";
	
	// 可接受的日期格式
	private static String[] DATE_PARSE_PATTERNS = {"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM", "yyyy/MM/dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm",
			"yyyy/MM", "yyyy.MM.dd", "yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm", "yyyy.MM"};
	
	// 导入标志 1：导入
	private static final String IMPORTTAG_Y = "1";
	
	// 核实标志  N:未核实
	private static final String VERIFYTAG_N = "N";
	
	// 原币期初余额值改变计数器
	private int oriamountChangeCount = 0;
	
	/**
	 * Adds click handlers for the two dimension description cells, the switch-applier button and
	 * the abstract field. It also adds toolbar item handlers and a fixed list filter on the
	 * cash-flow main item picker.
	 */
	@Override
	public void registerListener(EventObject evt) {
		// 核算维度、主核算维度、切换申请人、摘要的点击事件
		addClickListeners(new String[] { KEY_ASSGRPDESC, KEY_MAINASSGRPDESC, KEY_CHANGEAPPLIER, KEY_ABSTRACT });
		// The second toolbar call. initialize adds tbmain and advcontoolbarap, and beforeItemClick
		// reacts only to bar_save and bar_submit.
		addItemClickListeners(new String[] { "createvoucher", BAR_SETTINGS });
		BasedataEdit maincf = getView().getControl("maincfitem");
		// The lambda appends filters to the list's own filter list each time the picker opens.
		// Only leaf items pass, and only items whose isprefit is false and whose direction is not
		// b. The enddate filter keeps only the item version whose end date equals the one from
		// CashflowItemVersionUtil.
		maincf.addBeforeF7SelectListener(e -> {
			ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			// 增加主表项目为末级的过滤
			QFilter filter = new QFilter("isleaf", "=", "1")
					.and(new QFilter("isprefit", "=", Boolean.FALSE))
					.and(new QFilter("direction", "!=", "b"));
			filters.add(filter);
			//增加主表项目版本的过滤
			filters.add(new QFilter("enddate", "=", CashflowItemVersionUtil.getEndDate()));
		});
		// Double-clicks on tally rows arrive at entryRowDoubleClick, which swaps debit and credit
		// base amounts.
		EntryGrid entryGrid = getView().getControl(ENTRY_TALLY);
		// 分录双击事件
		entryGrid.addRowClickListener(this);
	}
	
	/**
	 * The company, book type, row currency, account and period pickers all route to beforeF7Select
	 * of this class, which dispatches on the field key.
	 */
	@Override
	public void initialize() {
		super.initialize();
		BasedataEdit tallycompany = getControl("tallycompany");
		tallycompany.addBeforeF7SelectListener(this);
		BasedataEdit accountBook = getControl("accountbook");
		accountBook.addBeforeF7SelectListener(this);
		BasedataEdit currency = getControl("cuscurrency");
		currency.addBeforeF7SelectListener(this);
		BasedataEdit account = getControl("account");
		account.addBeforeF7SelectListener(this);
		BasedataEdit biztypeF7 = this.getControl("biztype");
		// Business type and business detail pickers use shared listeners bound to the tally bill
		// form and to the tallycompany and org fields. The detail picker also depends on the
		// chosen biztype.
		biztypeF7.addBeforeF7SelectListener(new BeforeBusItemF7SelectListener(this.getView(), "fr_manualtallybill", "tallycompany", "org"));
		BasedataEdit expenseItemF7 = this.getControl("bizdetailtype");
		expenseItemF7.addBeforeF7SelectListener(new BeforeExpItemF7SelectListener(this.getView(), "fr_manualtallybill", "tallycompany", "org", "biztype"));
		addItemClickListeners(new String[] {"tbmain", "advcontoolbarap"});
		BasedataEdit periodF7 = getControl("period");
		periodF7.addBeforeF7SelectListener(this);
	}
	
	// 创建单据
	@Override
	public void afterCreateNewData(EventObject e) {
		// On a new bill, applier, company, book type, currency and period are filled first. Then
		// the account-dependent columns (quantity/price, currency group, expiry date, cash flow)
		// are hidden and the detail type is locked until a row or a business type needs them.
		super.afterCreateNewData(e);
		// Stops early when the creator has no main job or accounting organization. In that case
		// the form is already disabled by initApplierBaseInfo.
		iniBillInfo();
		setLinkedFieldVisiableWithAccountChanged(false, null);
		setCurrencyFieldVisiableWithAccountChanged(false);
		setBizProjectEnable(false);
		setExpiredateVisible(false);
		setCashFlowVisible(false);
		
	}
	
	/**
	 * Enables or locks the business detail type field. It is enabled only while a business type is
	 * set.
	 */
	private void setBizProjectEnable(boolean b) {
		getView().setEnable(b, new String[] {"bizdetailtype"});
	}
	
	// 费用到期日
	private void setExpiredateVisible(boolean b) {
		getView().setVisible(b, new String[] {"expiredate"});
	}
	
	/**
	 * Shows or hides the three header-level cash-flow columns together. cashFlowVisibleAction and
	 * afterBindData call it whenever the set of cash, bank or cash-equivalent accounts in the grid
	 * changes.
	 */
	private void setCashFlowVisible(boolean b) {
		//设置现金流量主表项目相关字段的可见性
		getView().setVisible(b, new String[] {"maincfitem"});
		getView().setVisible(b, new String[] {"maincfassgrp"});
		getView().setVisible(b, new String[] {"maincfamount"});
	}

	// 复制单据，重新设置所需数据
	@Override
	public void afterCopyData(EventObject e) {
		// A copied bill keeps the source rows but gets fresh applier data, sub-entry values
		// reloaded from the saved source, a period for today's date, cash-flow items of the
		// current version, and re-validated business types.
		super.afterCopyData(e);
		// The iscopy cache flag is read by the oriamount branch of propertyChanged. There it turns
		// off rate back-calculation and forces price back-calculation while the copied values
		// settle.
		this.getView().getPageCache().put("iscopy", "1");
		IDataModel model = getModel();
		initApplierBaseInfo(Caller_CreateNew);
		// Primary key of the bill being copied. rebuildSubEntryData reloads that bill from storage
		// to restore dimension values positionally.
		Long sourceId = (Long) ((BillShowParameter) getView().getFormShowParameter()).getPkId();
		rebuildSubEntryData(sourceId, model);
		DynamicObject accountBook = (DynamicObject) model.getValue("accountbook");
		DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
		if (accountBook != null && tallyCompany != null){
			long bookTypeId = accountBook.getLong("id");
			long orgId = tallyCompany.getLong("id");
			// The period is recalculated only when both the period type and the current period's
			// begin date are known. Otherwise the copied period stays as it was.
			Map<String,Long> priodMap = AccountBookUtil.getPriodWithBook(orgId,bookTypeId);
			Long periodType = priodMap.get("periodType");
			Date beginDate = getCurPeriodBeginDate(orgId, bookTypeId);
			if(periodType != null && beginDate != null){
				setPeriodWithDateChanged(new Date(), beginDate, periodType);
			}
		}
		
		// 复制时将主表项目置换为当前版本
		DynamicObjectCollection currTallyEntries = model.getEntryEntity(ENTRY_TALLY);
		// 按编码查找当前版本的主表项目
		DynamicObject org = (DynamicObject) model.getValue("tallycompany");
		// Collects the distinct numbers of the cash-flow items used in the rows. Copies may point
		// at an older version, so the lookup below goes by number, not id.
		Set<String> maincfitemNums = currTallyEntries.stream().filter(r -> r.get("maincfitem") != null)
				.map(obj -> (DynamicObject) obj.get("maincfitem"))
				.map(maincfitem1 -> (String) maincfitem1.get("number")).collect(Collectors.toSet());
		// Loads the version valid on the day before AccountRefUtils.getEndDate, keeping leaf items
		// only (vo.getLeaf). Numbers with no such version are missing from the map and are cleared
		// below.
		Map<String, CashFlowItemVO> cashFlowItemVOMap = CashFlowItemHelper.loadForVersion(maincfitemNums.toArray(new String[0]),
				org.getLong("id"), DateUtils.addDays(AccountRefUtils.getEndDate(), -1), vo -> vo.getLeaf());
		for (int i = 0;i < currTallyEntries.size();i++){
			// The rate date of every copied row is reset to the header booking date, so
			// afterBindData can refetch rates when the iscopy parameter is set.
			model.setValue("ratedate", getModel().getValue("bookdate"), i);
			DynamicObject tallyRow = currTallyEntries.get(i);
			DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
			if (maincfitem != null) {
				String maincfitemNumber = (String)maincfitem.get("number");
				long oldmaincfitemId = maincfitem.getLong("id");
				if (cashFlowItemVOMap.containsKey(maincfitemNumber)) {

					CashFlowItemVO cashFlowItemVO = cashFlowItemVOMap.get(maincfitemNumber);
					// Same number but a different id means the row points at another version. In
					// that case the item is replaced and its dimension sub-entry is rebuilt from
					// the current version's dimension list.
					if (oldmaincfitemId != cashFlowItemVO.getId().longValue()) {
						// 版本不同，更新为当前版本的主表项目
						model.setValue("maincfitem", cashFlowItemVO.getId(), i);
						// 更新主表核算维度
						DynamicObjectCollection mainasstacts = tallyRow.getDynamicObjectCollection(ENTRY_MAINASSTACT);
						// Snapshot of the old dimension rows keyed by dimension type id. A type
						// kept by the new version carries its old value over; for example, a
						// department dimension present in both versions keeps its department.
						Map<Long, DynamicObject> map = new HashMap<>(mainasstacts.size());

						// 记录之前源单据核算快照数据

						for (DynamicObject main : mainasstacts) {
							DynamicObject mainfieldname = main.getDynamicObject("mainfieldname");
							if (mainfieldname != null) {
								map.put(mainfieldname.getLong("id"), main);
							}
						}
						// 设置新核算维度
						mainasstacts.clear();
						List<AssistEntryVO> assistEntryVOS = cashFlowItemVO.getAssistEntryVOS();
						for (AssistEntryVO assistEntry : assistEntryVOS) {
							DynamicObject assist = mainasstacts.addNew();
							// 加载核算维度类型
							DynamicObject asstacttype = BusinessDataServiceHelper.loadSingleFromCache(assistEntry.getAssistTypeId(), "bd_asstacttype");
							assist.set("mainfieldname", asstacttype);
							assist.set("mainisrequire",assistEntry.isRequire());
							if (map.containsKey(assistEntry.getAssistTypeId())){
								DynamicObject main = map.get(assistEntry.getAssistTypeId());
								assist.set("mainvalue_id", main.get("mainvalue_id"));
								assist.set("mainnumber",main.get("mainnumber"));
							}
						}
						// The description cell is rebuilt from the new sub-entry, so the grid text
						// matches the dimensions actually stored.
						String mainDesc = AsstactTypeUtil.getDescMain(mainasstacts);
						tallyRow.set("maincfassgrp", mainDesc);
						
					}

				} else  {
					// No leaf version exists for this number, so the item, its description and its
					// dimension sub-entry are cleared together.
					tallyRow.set("maincfitem",null);
					// 清空核算维度
					tallyRow.set("maincfassgrp", null);
					// 清空主表核算维度分录
					tallyRow.getDynamicObjectCollection(ENTRY_MAINASSTACT).clear();
				}
				// 校验现金流是不是末级
				verifyCashFlowItemIsLeafWhenCopy(i,maincfitemNumber);

			}

		}
		// 校验业务明细是否可用
		DynamicObject bizDetailType = (DynamicObject) model.getValue("bizdetailtype");
		// A business detail type or business type whose enable flag is not 1 is dropped from the
		// copy, so the bill cannot be saved with a disabled value.
		if (bizDetailType != null &&!"1".equals(bizDetailType.get("enable"))) {
			model.setValue("bizdetailtype", null);
		}
		//业务分类
		DynamicObject bizType = (DynamicObject) model.getValue("biztype");
		if (bizType != null&&!"1".equals(bizType.get("enable"))) {
			model.setValue("biztype",null);
		}
		// Runs price back-calculation on every row even when the pricebackcal switch is off. This
		// recomputes unit prices from the copied original amounts.
		priceBackCalAction(true);
		DynamicObject biztype = (DynamicObject) getModel().getValue("biztype");
		if (biztype != null){
			setBizProjectEnable(true);
		}else {
			setBizProjectEnable(false);
		}
		// Refreshes the panel so the field values set directly on the data rows above show in the
		// client.
		getView().updateView("flexpanelap");
	}

	/**
	 * 校验主表中现金流项目是不是末级节点
	 *
	 * @param rowIndex 分录行号
	 * @param maincfitemNumber 主表项目编码
	 */
	private void verifyCashFlowItemIsLeafWhenCopy(int rowIndex, String maincfitemNumber) {
		// Shows the tip with a 1-based row number when the row's main item is not a leaf, and also
		// when the row has no main item after the version swap.
		DynamicObject maincfitem = (DynamicObject) getModel().getValue("maincfitem", rowIndex);
		if (maincfitem != null) {
			boolean isleaf = maincfitem.getBoolean("isleaf");
			if (!isleaf) {
				getView().showTipNotification(
						String.format(
								ResManager.loadKDString(
										"第%s行分录主表项目不是末级节点，已自动清空值。",
										"ManualTallyTplFormPlugin_0",
										"fi-fr-formplugin", new Object[0]),
								rowIndex + 1));
			}
		}else {
			getView().showTipNotification(
					String.format(
							ResManager.loadKDString(
									"第%s行分录主表项目不是末级节点，已自动清空值。",
									"ManualTallyTplFormPlugin_0",
									"fi-fr-formplugin", new Object[0]),
							rowIndex + 1));
		}

	}

	/**
	 * 校验表中现金流项目是不是末级节点
	 *
	 * @param evt 提交按钮点击事件，校验不通过时取消
	 */
	private void verifyCashFlowItemIsLeafWhenSubmit(BeforeItemClickEvent evt) {
		// Submit-time check. For each row with an account and a cash-flow item, it looks up isleaf
		// by item number and collects the 1-based rows that fail, for example "2,5,". If any row
		// fails, it shows one error and cancels the click.
		DynamicObjectCollection sourceTallyEntries = getModel().getEntryEntity(ENTRY_TALLY);
		StringBuffer line = new StringBuffer();
		for (int i = 0;i < sourceTallyEntries.size();i++) {
			DynamicObject tallyRow = sourceTallyEntries.get(i);
			DynamicObject accountObj = tallyRow.getDynamicObject("account");
			// 当科目为空时，不必去关心这行
			if (accountObj != null) {
				DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
				if (maincfitem != null) {
					String maincfitemNumber = (String) maincfitem.get("number");
					QFilter filter = new QFilter("number", "=", maincfitemNumber);
					DynamicObject isLeaf = QueryServiceHelper.queryOne("gl_cashflowitem",
							"isleaf", new QFilter[] {filter});
					// Reads the first selected column, isleaf. The query matches by number only,
					// so with several versions of a number, queryOne returns one of them.
					Boolean isLeafResult = (Boolean) isLeaf.get(0);
					if (!isLeafResult) {
						line.append(i + 1).append(",");
					}
				}
			}

		}
		if (!StringUtils.isEmpty(line)) {
			String lines = line.toString();
			// Removes the trailing comma, so "2,5," becomes "2,5" in the message.
			lines = lines.substring(0, lines.length() - 1);
			getView().showErrorNotification(
					String.format(
							ResManager.loadKDString("第%s行主表项目必须是末级节点，才可提交。",
									"ManualTallyTplFormPlugin_1",
									"fi-fr-formplugin", new Object[0]),
							lines));
			evt.setCancel(true);

		}
	}
	
	// 绑定数据后字段控制、业务关联单据缓存等处理
	@Override
	public void afterBindData(EventObject e) {
		// Runs after data reaches the client. It sets date limits, field and column editability,
		// cache keys and the applier header, then replays per-row account logic so row editability
		// matches the stored accounts.
		super.afterBindData(e);
		IDataModel model = getModel();
		DynamicObjectCollection tallyEntries = model.getEntryEntity(ENTRY_TALLY);
		// 设置日期控制
		dateControl();
		
		// fieldEditControl must run before the per-row setEnable calls, because it re-enables the
		// whole content panel for drafts.
		fieldEditControl();
		// putCache fills the missing cache keys from the loaded bill. afterAddRow and iniBillInfo
		// rely on the exRateTable and baseCurrency keys.
		putCache();
		//初始化申请人基础信息
		initApplierBaseInfo(Caller_BindData);
		// 设置币别字段是否显示和动作
		for (int i = 0; i < tallyEntries.size(); i++) {
			DynamicObject row = tallyEntries.get(i);
			DynamicObject account = row.getDynamicObject("account");
			if (account != null) {
				Long accountId = account.getLong("id");
				// Called with a null caller, so only visibility and enablement change; the row
				// currency is left as loaded. Only propertyChanged passes a caller that resets the
				// currency.
				setCurrencyFieldAction(accountId, null, i);
				if (AccountBookUtil.isAmountAccountSubject(accountId)) {
					setLinkedFieldVisiableWithAccountChanged(true, accountId);
					setLinkedFieldEnableWithAccountChanged(true, i);
				} else {
					hideLinkedFieldWithAccountChanged();
					setLinkedFieldEnableWithAccountChanged(false, i);
				}
			}
		}
		// Expiry date and cash-flow columns are hidden when no row's account needs them. They are
		// never shown here; only the account change path shows them.
		boolean result = accheckVerify(getModel());
		if (!result) {
			setExpiredateVisible(false);
		}
		boolean cResult = cashFlowVerify(getModel());
		if (!cResult) {
			setCashFlowVisible(false);
		}
		//切换申请人按钮展示
		FormOperateUtil.setBaseDataSwitchButtonVisible(getModel(), getView(), KEY_CHANGEAPPLIER);
		DynamicObject biztype = (DynamicObject) getModel().getValue("biztype");
		if (biztype != null){
			setBizProjectEnable(true);
		}else {
			setBizProjectEnable(false);
		}
		//初始化标签值
		initLableValue(Caller_BindData);
		//复制时重新计算汇率和本位币金额
		Object isCopy = getView().getFormShowParameter().getCustomParam("iscopy");
		if(Boolean.TRUE.equals(isCopy)){
			int entryRowCount = getModel().getEntryRowCount(ENTRY_TALLY);
			for(int i = 0;i < entryRowCount;i++){
				setExRateWithRateDateChanged(i);
				BigDecimal rate =  (BigDecimal)getModel().getValue("exrate",i);
				// A zero rate is skipped. It would force every base amount to zero and break later
				// back-calculations.
				if(BigDecimal.ZERO.compareTo(rate) != 0)
				setStandardAmountWithRateChanged(rate, i);
			}
		}
	}
	
	//点击事件：核算维度、主核算维度、切换申请人
	@Override
	public void click(EventObject evt) {
		// Dispatches clicks to the dimension editors of the focused row or to the applier switch.
		// Other registered keys fall through.
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		if (KEY_ASSGRPDESC.equals(key)) {
			showAssgrpEdit();
		}else if(KEY_MAINASSGRPDESC.equals(key)){
			showMainAssgrpEdit();
		}else if(KEY_CHANGEAPPLIER.equals(key)){
			//切换申请人
			FormOperateUtil.clickSwitchButton(evt, getModel(), getView(), this, KEY_CHANGEAPPLIER);
		}
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		// Only drafts (status A) react. Double-clicking the debit or credit base amount cell moves
		// the amount to that cell, but only when the clicked cell is empty and the other one is
		// filled.
		String status = (String) getModel().getValue("status");
		if(status.equals("A")){
			EntryGrid entryGrid = getControl(ENTRY_TALLY);
			String nameField = entryGrid.getEntryState().getFocusField();
			if(nameField.equals("standardamount")){
				exchangeAmt("standardamount","loanstanamount",evt.getRow());
			}else if(nameField.equals("loanstanamount")){
				exchangeAmt("loanstanamount","standardamount",evt.getRow());
			}
		}
	}

	//数据交换处理
	private void exchangeAmt(String source,String tar,int row){
		// Example: debit is 0 and credit is 80; double-clicking debit sets debit to 80 and credit
		// to 0. Both writes go through setValue, so the standardamount and loanstanamount handlers
		// re-run.
		EntryGrid entryGrid = getControl(ENTRY_TALLY);
		BigDecimal s = (BigDecimal) entryGrid.getModel().getValue(source,row);
		BigDecimal t = (BigDecimal) entryGrid.getModel().getValue(tar,row);
		if((s == null || BigDecimal.ZERO.compareTo(s) == 0)
				&&(t != null && BigDecimal.ZERO.compareTo(t) != 0)){
			entryGrid.getModel().setValue(tar,s,row);
			entryGrid.getModel().setValue(source,t,row);
		}
	}
	
	// 回调模态对话框返回事件
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Handles two confirms. accountChanged comes from a book type change; submit comes from
		// the amount-mismatch check in beforeDoOperation.
		super.confirmCallBack(e);
		IDataModel dataModel = getModel();
		if (StringUtils.equals("accountChanged", e.getCallBackId())) {
			if (e.getResult() == MessageBoxResult.Yes) {
				// Yes keeps the new book type. Base currency and rate table are refreshed for it,
				// then all tally rows are removed, because their accounts and rates belong to the
				// old book.
				Object bookType = dataModel.getValue("accountbook");
				if (bookType instanceof DynamicObject) {
					Long bookTypeId = ((DynamicObject) bookType).getLong("id");
					// 币别联动关系业务重新处理
					Object org = dataModel.getValue("tallycompany");
					if (org == null) {
						getView().showTipNotification(
								ResManager.loadKDString("请先选择核算组织。", "ManualTallyTplFormPlugin_2", "fi-fr-formplugin",
										new Object[0]));
						return;
					}
					Long orgId = ((DynamicObject) org).getLong("id");
					// Without a company only a tip is shown and the method returns. The rows are
					// not deleted and the cached old book type id stays in the cache.
					setExRateTableAndBaseCurrencyForLink(orgId, bookTypeId);
				}
				// 删除全部分录
				int entryCount = dataModel.getEntryRowCount(ENTRY_TALLY);
				// Index 0 is left at its default 0, so the array lists every row index from 0 up
				// to the row count minus 1.
				int[] rowIndex = new int[entryCount];
				for (int i = 1; i < entryCount; i++){
					rowIndex[i] = i;
				}
				dataModel.deleteEntryRows(ENTRY_TALLY,rowIndex);
			} else {
				// 由于触发更改会导致模型值改变，所以需要重置到旧值
				Long hisBookTypeId = SerializationUtils.fromJsonString(getPageCache().get(CACHE_BOOKTYPE_ID), Long.class);
				// The reset flag makes the coming accountbook change event skip the confirm.
				// propertyChanged removes the flag right after.
				getPageCache().put(BOOKTYPE_RESET_FLAG, "1");
				dataModel.setValue("accountbook", hisBookTypeId);
			}
			getPageCache().remove(CACHE_BOOKTYPE_ID);
		} else if (StringUtils.equals("submit", e.getCallBackId())) {
			if (e.getResult() == MessageBoxResult.Yes) {
				// 标记为提交操作后重新执行提交
				getPageCache().put(CACHE_IS_SUBMIT, SUBMIT_FLAG);
				getView().invokeOperation("submit");
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// After any operation, editability is reapplied for the possibly new status. A company
		// already saved or submitted successfully is locked.
		super.afterDoOperation(e);
		IDataModel model = this.getModel();
		
		this.fieldEditControl();
		FormOperateUtil.setBaseDataSwitchButtonVisible(model, getView(), "changeapplier");
		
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
		// Every picker registered in initialize comes here. Keys other than the four handled ones
		// open without extra filters.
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
		// Central change handler. Most branches write other fields through setValue, which
		// re-enters this method for those fields; the oriamountChangeCount counter and
		// beginInit/endInit pairs keep the chains finite.
		super.propertyChanged(e);
		IDataModel dataModel = this.getModel();
		
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first item of the change set is used. Its new value, old value and row index
		// drive every branch below.
		Object propValue = valueSet[0].getNewValue();
		Object hisValue = valueSet[0].getOldValue();
		int rowIndex = valueSet[0].getRowIndex();
		
		// 汇率类型
		String rateTypeStr = (String) dataModel.getValue("ratetype", rowIndex);
		RateType rateType = RateType.getRateType(rateTypeStr);
		IRateCalculator rateCalculator = rateType.getRateCalculator();
		
		// A cleared value goes to clearProperty instead of the branches below. Some fields, such
		// as book type and row currency, refuse to be emptied there.
		if (propValue == null) {
			this.clearProperty(propName, hisValue, rowIndex);
			return;
		}
		
		// An empty string in a dimension description cell empties the matching dimension
		// sub-entry, so stored dimensions never survive a blank description.
		if ("".equals(propValue)) {
			if (StringUtils.equals(propName, "assgrpdesc")) {
				DynamicObject tallyEntryRow = dataModel.getEntryRowEntity("tallyentryentity", rowIndex);
				DynamicObjectCollection asstSubEntry = tallyEntryRow.getDynamicObjectCollection("asstactentry");
				asstSubEntry.clear();
			} else if (StringUtils.equals(propName, "maincfassgrp")) {
				DynamicObject tallyEntryRow = dataModel.getEntryRowEntity("tallyentryentity", rowIndex);
				DynamicObjectCollection assistSubEntry = tallyEntryRow.getDynamicObjectCollection("mainasstactentry");
				assistSubEntry.clear();
			}
			return;
		}
		
		// A new company selects its main book type. That setValue re-enters this method for
		// accountbook and asks to confirm clearing the rows.
		if (StringUtils.equals(propName, "tallycompany")) {
			Long orgId = ((DynamicObject) propValue).getLong("id");
			this.setAccountBookTypeForLink(orgId);
			
		} else if (StringUtils.equals(propName, "accountbook")) {
			// Skipped while confirmCallBack restores the old book type after No.
			if (!"1".equals(this.getPageCache().get("booktype_reset_flag"))) {
				Long bookTypeId = 0L;
				if (hisValue != null) {
					bookTypeId = ((DynamicObject) hisValue).getLong("id");
				}
				// The old book type id is stored as JSON, with 0 when there was none, for
				// confirmCallBack to restore.
				this.getPageCache().put("cache_booktype_id", SerializationUtils.toJsonString(bookTypeId));
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("accountChanged", this);
				
				// 会计账簿类型切换将清除单据分录信息，请确认是否切换？
				String confirmTip = ResManager.loadKDString("会计账簿类型切换将清除单据分录信息，请确认是否切换？",
						"ManualTallyTplFormPlugin_3", "fi-fr-formplugin", new Object[0]);
				// The change is already in the model. Yes keeps it and deletes the rows; No writes
				// the old id back under the reset flag.
				this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
						confirmCallBacks);
			}
			this.getPageCache().remove("booktype_reset_flag");
			
		} else if (StringUtils.equals(propName, "currency")) {
			// The header currency, row currency, rate table and rate date all feed the rate
			// lookup, so each of them refetches the row rate.
			this.setExRateWithRateDateChanged(rowIndex);
			
		} else if (StringUtils.equals(propName, "cuscurrency")) {
			this.setExRateWithRateDateChanged(rowIndex);
		}  else if (StringUtils.equals(propName, "exchangerate")) {
			this.setExRateWithRateDateChanged(rowIndex);
			
		} else if (StringUtils.equals(propName, "ratedate")) {
			this.setExRateWithRateDateChanged(rowIndex);
			
		} else if (StringUtils.equals(propName, "exrate")) {
			// A zero rate leaves the base amounts unchanged. A nonzero rate recomputes the base
			// amount from the original amount, or the original amount from the base amount when
			// oribackcal is on.
			BigDecimal rate = (BigDecimal) propValue;
			if (BigDecimal.ZERO.compareTo(rate) != 0) {
				this.setStandardAmountWithRateChanged(rate, rowIndex);
			}
		} else if (StringUtils.equals(propName, "quantities")) {
			// Quantity times price becomes the original amount when both are nonzero. price is
			// used for multi-currency accounts and baseprice for others, as
			// setAmountWithQuantityChanged decides.
			BigDecimal quantity = (BigDecimal) propValue;
			if (BigDecimal.ZERO.compareTo(quantity) != 0) {
				this.setAmountWithQuantityChanged(quantity, rowIndex);
			}
		} else if (StringUtils.equals(propName, "price") || StringUtils.equals(propName, "baseprice")) {
			BigDecimal price = (BigDecimal) propValue;
			// A price edit recomputes the original amount only outside an original-amount or rate
			// recalculation. When the counter is above zero, the price was set by price
			// back-calculation and must not feed back.
			if (BigDecimal.ZERO.compareTo(price) != 0 && oriamountChangeCount == 0) {
				//单位*单价（原币）
				this.setAmountWithPriceChanged(price, rowIndex);
			}
		
		} else if (StringUtils.equals(propName, "oriamount")) { // 原币金额
			// Counts nesting. The finally block undoes it, and the throw below undoes it itself
			// because it sits before the try.
			oriamountChangeCount++;
			String isCopy = this.getView().getPageCache().get("iscopy");
			BigDecimal amount = (BigDecimal) propValue;
			BigDecimal tallyAmount = (BigDecimal) dataModel.getValue("tallyamount", rowIndex);
			BigDecimal loanAmount = (BigDecimal) dataModel.getValue("loanamount", rowIndex);
			BigDecimal loanStdAmount = (BigDecimal) dataModel.getValue("loanstanamount", rowIndex);
			BigDecimal stdAmount = (BigDecimal) dataModel.getValue("standardamount", rowIndex);
			BigDecimal exrate = (BigDecimal) dataModel.getValue("exrate", rowIndex);
			// exratebackcal and oribackcal are header switches; pricebackcal is read further down.
			// Turning on both rate and original back-calculation is refused here.
			boolean exrateBackCal = (boolean) dataModel.getValue("exratebackcal");
			String isAddEntry = this.getPageCache().get("isAddEntry");
			boolean oriBackCal = (boolean) dataModel.getValue("oribackcal");
			if (exrateBackCal && oriBackCal) {
				oriamountChangeCount--;
				String msg = ResManager.loadKDString("反算汇率和反算原币金额不能同时开启。", "ManualTallyTplFormPlugin_4", "fi-fr-formplugin", new Object[0]);
				throw new KDBizException(msg);
			}
			try {
				// Rate back-calculation is used only when the switch is on, the change does not
				// come from a row being added (isAddEntry) or from a copy (iscopy), and the row
				// currency differs from the base currency. Otherwise the base amount is derived
				// forward.
				if (exrateBackCal && StringUtils.isEmpty(isAddEntry) && StringUtils.isBlank(isCopy)
						&& !this.isCusCurrencyEqualsCurrency(rowIndex)) {
					// A new rate needs a nonzero original amount and a positive base amount.
					// loanstanamount is preferred when positive; for example, oriamount 100 with
					// loanstanamount 650 gives a rate from 100 and 650.
					if (BigDecimal.ZERO.compareTo(amount) != 0
							&& (loanStdAmount.compareTo(BigDecimal.ZERO) > 0 || stdAmount.compareTo(BigDecimal.ZERO) > 0)) {
						if (loanStdAmount.compareTo(BigDecimal.ZERO) > 0) {
							this.exrateBackCalWithAmountChanged(loanStdAmount, amount, rowIndex);
						} else {
							this.exrateBackCalWithAmountChanged(stdAmount, amount, rowIndex);
						}
					}
				} else {
					// 1. 联动计算 [本位币金额 = 原币金额 * 汇率]
					if (BigDecimal.ZERO.compareTo(exrate) != 0 && BigDecimal.ZERO.compareTo(amount) != 0) {
						// Base amounts use the amount precision of the header base currency, while
						// the rate type's calculator decides how the rate applies.
						DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
						int precision = currency.getInt("amtprecision");
						BigDecimal bigDecimal = rateCalculator.calLocAmount(exrate, amount, precision);
						// True only when tallyamount is zero and loanamount or loanstanamount is
						// nonzero. The converted amount then goes to the credit side; otherwise it
						// goes to standardamount. Example: tallyamount 0 and loanamount 30 means
						// write loanstanamount.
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
			
				// Price back-calculation runs when its switch is on, or always on a copied bill.
				// It writes price or baseprice under beginInit, so no price event follows.
				boolean priceBackCal = (boolean) dataModel.getValue("pricebackcal");
				if (priceBackCal || StringUtils.isNotBlank(isCopy)) {
					this.priceBackCalWithOriAmountChange(amount, rowIndex);
				}
			} finally {
				oriamountChangeCount--;
			}
			
		} else if (StringUtils.equals(propName, "standardamount")) {
			BigDecimal amount = (BigDecimal) propValue;
			if (BigDecimal.ZERO.compareTo(amount) != 0) {
				// A nonzero debit base amount clears the credit side. This keeps a row on one
				// side, and the sum in setSumAmountField counts it once.
				dataModel.setValue("loanstanamount", BigDecimal.ZERO, rowIndex);
				dataModel.setValue("loanamount", BigDecimal.ZERO, rowIndex);
			}
			boolean exrateBackCal = (boolean) dataModel.getValue("exratebackcal");
			// With rate back-calculation, the new base amount and the existing original amount
			// give the rate. Rows in the base currency are skipped because their rate comes from
			// setExRateForLink.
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
				// The original amount is recomputed from this base amount when oribackcal is on
				// and no original-amount recalculation is running. It is also recomputed whenever
				// the row is in the base currency.
				if (oriBackCal && oriamountChangeCount == 0 || this.isCusCurrencyEqualsCurrency(rowIndex)) {
					this.changedAmount(amount, rowIndex);
				}
			}
			// The header total and the row's cash-flow amount depend on the base amounts, so both
			// are recomputed after every base amount change.
			this.setSumBaseAmountWithAmountChanged();
			this.calMaincfAmount(rowIndex);
			
		} else if (StringUtils.equals(propName, "loanstanamount")) {
			BigDecimal amount = (BigDecimal) propValue;
			if (BigDecimal.ZERO.compareTo(amount) != 0) {
				// Mirror of the debit branch: a nonzero credit base amount zeroes standardamount
				// and tallyamount.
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
			// Order matters: the unit and quantity fields come first, then currency controls (the
			// propertyChanged caller resets the row currency), then clearAssgrp empties the
			// account-bound data before autoFillAssgrp rebuilds dimensions for the new account.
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
			// The old account value is passed so that autoFillAssgrp only copies dimensions from
			// the previous row when this row had no account before.
			this.autoFillAssgrp(rowIndex, hisValue, propValue);
			this.expiredateVisibleAction(propValue);
			this.cashFlowVisibleAction(propValue);
			
		} else if (StringUtils.equals(propName, "relatedbill")) {
			// Picking a related bill clears its number on the row. Setting a number then fills it
			// into every row whose number is blank.
			this.setLinkedFieldWithRelatedBillChanged(rowIndex);
			
		} else if (StringUtils.equals(propName, "relatebillno")) {
			this.setLinkedFieldWithRelatedBillNoChanged(propValue);
			
		} else if (StringUtils.equals(propName, "biztype")) {
			// The detail type belongs to the old business type, so it is cleared and the field is
			// opened for a new choice.
			dataModel.setValue("bizdetailtype", null);
			this.setBizProjectEnable(true);
			
		} else if (StringUtils.equals(propName, "bookdate")) {
			DynamicObject tallyCompany = (DynamicObject) dataModel.getValue("tallycompany");
			DynamicObject accountBook = (DynamicObject) dataModel.getValue("accountbook");
			// A period can be chosen only when company and book type are known. Otherwise the
			// booking date change leaves the period untouched.
			if(tallyCompany == null || accountBook == null) return;
			long companyId = tallyCompany.getLong("id");
			long bookTypeId = accountBook.getLong("id");
			Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
			Long periodType = priodMap.get("periodType");
			Date beginDate = this.getCurPeriodBeginDate(companyId, bookTypeId);
			if (periodType == null || beginDate == null) return;
			this.setPeriodWithDateChanged((Date) propValue, beginDate, periodType);
			
		} else if (StringUtils.equals(propName, "maincfitem")) {// 主营现金流量项目发生变化
			// The cash-flow amount is recomputed first. Then the old item's dimension rows and
			// description are dropped and rebuilt from the row's account dimensions for the new
			// item.
			this.calMaincfAmount(rowIndex);
			dataModel.setValue("maincfassgrp", null, rowIndex);
			DynamicObject tallyEntryRow = dataModel.getEntryRowEntity("tallyentryentity", rowIndex);
			DynamicObjectCollection assistSubEntry = tallyEntryRow.getDynamicObjectCollection("mainasstactentry");
			assistSubEntry.clear();
			maincfAssgrpInitAction(propValue, rowIndex);
			
		} else if (StringUtils.equals(propName, "abstract")) {
			// The header abstract is copied into every row's tallyabstract, overwriting per-row
			// abstracts. New rows get it in afterAddRow.
			DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
			if (tallyEntry != null) {
				for (int i = 0; i < tallyEntry.size(); i++) {
					dataModel.setValue("tallyabstract", propValue, i);
				}
			}
		} else if (StringUtils.equals(propName, "amount")) {
			// The header total changed, so the amount label with currency sign and precision is
			// refreshed.
			this.initLableValue(null);
		} else if (StringUtils.equals(propName, "pricebackcal")) {
			this.priceBackCalAction((boolean) propValue);
		} else if (StringUtils.equals(propName, "oribackcal")) {
			// Turning oribackcal on recomputes each foreign-currency row's original amount.
			// Turning it off changes nothing.
			this.onOriBackCalChanged((boolean) propValue);
		}
	}
	
	/**
	 * 开启反算原币时，按各分录的本位币金额重算原币金额
	 */
	private void onOriBackCalChanged(boolean oriBackCal) {
		// For each row whose currency differs from the base currency, the original amount is
		// recomputed from loanstanamount when nonzero, else from standardamount. Rows with both
		// zero are skipped.
		IDataModel model = this.getModel();
		if (oriBackCal) {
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
	 * Turning the switch on recomputes the unit price of every row from its original amount.
	 * Turning it off keeps current prices.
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
		// Fills the cash-flow item's dimension rows with values taken from the row's account
		// dimensions of the same type. The account side is the source; the main side is only
		// written.
		IDataModel model = this.getModel();
		DynamicObject tallyEntryRow = model.getEntryRowEntity("tallyentryentity", rowIndex);
		DynamicObjectCollection asstSubEntry = tallyEntryRow.getDynamicObjectCollection("asstactentry");// 科目核算维度
		DynamicObjectCollection mainAsstSubEntry = tallyEntryRow.getDynamicObjectCollection("mainasstactentry");// 主营现金流量辅助核算子单据
		if (asstSubEntry == null || mainAsstSubEntry == null || propValue == null)
			return;
		// 如果要设置的主营现金流量辅助核算子单据值为空，那么根据条件回填
		if (mainAsstSubEntry.isEmpty()) {
			DynamicObjectCollection mainAssgrpTypes = null;
			Long mainCfItemId = ((DynamicObject) propValue).getLong("id");
			mainAssgrpTypes = this.getAssgrpTypeIdsFromMainCfItem(mainCfItemId);
			// getAssgrpTypeIdsFromMainCfItem returns the item's assistentry rows, cached per
			// thread. Each row carries asstypeid and isrequire.
			for (DynamicObject mainAsst : mainAssgrpTypes) {
				Long asstypeId = 0L;
				asstypeId = mainAsst.getLong("asstypeid_id");
				for (DynamicObject asstRow : asstSubEntry) {
					DynamicObject asstType = asstRow.getDynamicObject("fieldname");
					if (asstType == null) {
						// An account dimension row without a type stops the whole method, so
						// maincfassgrp is not rewritten on this path.
						log.error("科目核算维度子分录数据为空，设置主表核算维度默认值失败");
						return;
					}
					Long asstId = asstType.getLong("id");
					
					if (asstypeId.equals(asstId)) {// 核算维度类型一致
						DynamicObject newRow = mainAsstSubEntry.addNew();
						
						String valueType = mainAsst.getString("asstypeid.valuetype");// 核算维度值类型
						newRow.set("mainfieldname", mainAsst.getDynamicObject("asstypeid"));
						newRow.set("mainisrequire", mainAsst.getBoolean("isrequire"));
						// Text-valued types copy txtval. Other types copy the value id and number.
						if (ValueType_3.equals(valueType)) {// 字符串
							newRow.set("maintxtval", asstRow.getString("txtval"));
						} else {
							newRow.set("mainvalue_id", asstRow.getLong("value_id"));
							newRow.set("mainnumber", asstRow.getString("valuenumber"));
						}
					}
				}
			}
		} else {
			// A non-empty main sub-entry keeps its rows and requiredness; only the values of rows
			// whose type matches an account dimension are overwritten.
			for (DynamicObject asstRow : asstSubEntry) {
				DynamicObject asstType = asstRow.getDynamicObject("fieldname");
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
						if (ValueType_3.equals(valueType)) {// 字符串
							mainAsstSubRow.set("maintxtval", asstRow.getString("txtval"));
						} else {
							mainAsstSubRow.set("mainvalue_id", asstRow.getLong("value_id"));
							mainAsstSubRow.set("mainnumber", asstRow.getString("valuenumber"));
						}
					}
				}
			}
		}
		
		// The description is always regenerated from the main sub-entry, including after partial
		// updates.
		String desc = AsstactTypeUtil.getDescMain(mainAsstSubEntry);
		model.setValue("maincfassgrp", desc, rowIndex);
	}

    /**
     * Loads the account's check item entries (dimension type and isrequire) through the business
     * data cache. The result is kept in ThreadCache under the class name plus the account id.
     */
    private DynamicObjectCollection getAssgrpTypeIdsFromAccount(Long accountId) {
        String threadCacheKey = getClass().getName() + accountId;
        return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {
            DynamicObject accountFromDb = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
                    "checkitementry.asstactitem, checkitementry.isrequire", new QFilter("id", "=",   accountId).toArray());
            return accountFromDb.getDynamicObjectCollection("checkitementry");
        });
    }

    /**
     * Same pattern for a cash-flow item's assistentry rows, keyed by the class name plus the item
     * id.
     */
    private DynamicObjectCollection getAssgrpTypeIdsFromMainCfItem(Long mainCfItemId) {
        String threadCacheKey = getClass().getName() + mainCfItemId;
        return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {
            DynamicObject mainCfItemFromDb = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
                    "assistentry.asstypeid, assistentry.isrequire", new QFilter("id", "=", mainCfItemId).toArray());
            return mainCfItemFromDb.getDynamicObjectCollection("assistentry");
        });
    }

    /**
     * 计算分录主表金额：以分录标准金额/标准贷方金额为基础, 根据主表现金流量项目的方向，赋对应的正负号
     *
     * @param rowIndex
     */
    private void calMaincfAmount(int rowIndex) {
        // Signs the row's base amount by the item direction. Example: debit 100 with direction i
        // gives -100, with direction o gives 100; credit 50 gives 50 for i and -50 for o. Rows
        // without account or item, or with a cash, bank or cash-equivalent account, are left
        // unchanged.
        IDataModel model = getModel();
        DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
        DynamicObject account = row.getDynamicObject("account");
        if (account == null) {
            return;
        }

        boolean isCash = account.getBoolean("iscash");
        boolean isBank = account.getBoolean("isbank");
        boolean isCashEquivalent = account.getBoolean("iscashequivalent");
        if (isCash || isBank || isCashEquivalent) {
            return;
        }

        DynamicObject maincfItem = row.getDynamicObject("maincfitem");
        if (maincfItem == null)
            return;

        BigDecimal tallyStdAmount = row.getBigDecimal("standardamount");
        BigDecimal loanStdAmount = row.getBigDecimal("loanstanamount");
        String direction = maincfItem.getString("direction");
        // Stays zero when both base amounts are zero or the direction is neither i nor o.
        BigDecimal maincfAmount = BigDecimal.ZERO;
        if (tallyStdAmount.compareTo(BigDecimal.ZERO) != 0) { //如果借方金额不为0, 以借方金额为基础；否则以贷方金额为基础
            if ("i".equals(direction)) {
                maincfAmount = tallyStdAmount.negate(); //反负
            } else if ("o".equals(direction)) {
                maincfAmount = tallyStdAmount;
            }
        } else if (loanStdAmount.compareTo(BigDecimal.ZERO) != 0) {
            if ("i".equals(direction)) {
                maincfAmount = loanStdAmount;
            } else if ("o".equals(direction)) {
                maincfAmount = loanStdAmount.negate(); //反负
            }
        }

        model.setValue("maincfamount", maincfAmount, rowIndex);
    }

    /**
     * PeriodUtil.getPeriodByDate returns the periods that contain the date. With exactly one
     * period it is set and locked; with several the first is set and the field stays editable so
     * the user can pick another.
     */
    private void setPeriodWithDateChanged(Date propValue, Date beginDate, Long periodType) {
        DynamicObject[] periods = PeriodUtil.getPeriodByDate(propValue, beginDate, "id", periodType);
        if (periods == null || periods.length == 0) {
            return;
        } else if (periods.length == 1) {
            updatePeriod(periods[0]);
            this.getView().setEnable(false, new String[]{"period"});
        } else {
            updatePeriod(periods[0]);
            this.getView().setEnable(true, new String[]{"period"});
        }
    }

    /**
     * A new related bill makes the old bill number meaningless for the row.
     */
    private void setLinkedFieldWithRelatedBillChanged(int rowIndex) {
        IDataModel dataModel = this.getModel();
        dataModel.setValue("relatebillno", null, rowIndex);
    }

    /**
     * A bill number entered on one row propagates to all rows that have no number yet. Rows that
     * already carry a number keep it.
     */
    private void setLinkedFieldWithRelatedBillNoChanged(Object propValue) {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");

        for (int i = 0; i < tallyEntry.size(); i++) {
            DynamicObject row = tallyEntry.get(i);
            String relateBillNo = row.getString("relatebillno");
            if (StringUtils.isBlank(relateBillNo))
                dataModel.setValue("relatebillno", propValue, i);
        }
    }

    /**
     * Unit, quantity, price and base price are editable only on rows whose account is a quantity
     * account, as decided by the callers.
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

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Save and submit both require the template group to still exist. Submit also checks every
        // foreign-currency row against its rate and asks for confirmation on mismatch. Copy-row
        // only raises the copyentry flag for afterAddRow.
        super.beforeDoOperation(args);
        IDataModel dataModel = this.getModel();
        DynamicObject tplObj = dataModel.getDataEntity();
        Long groupId = tplObj.getLong("group_id");
        Object operation = args.getSource();
        if (operation instanceof Save) {
            // A missing group id, 0, or a deleted group record cancels the save with a tip.
            if (isNullOrZero(groupId) || !DynamicObjectUtils.isEntityExist("fr_manualtally_tpl_group", groupId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("模式单据类别已删除。", "ManualTallyTplFormPlugin_5", "fi-fr-formplugin"));
                args.setCancel(true);
            }
        } else if (operation instanceof Submit) {
            String errorInfo = this.verifyAmountMul();
            if (StringUtils.isNotBlank(errorInfo)) {
                // is_submit is set only by confirmCallBack after Yes. The first submit shows the
                // confirm and cancels; the retried submit finds the flag, removes it and
                // continues.
                String isSubmit = this.getPageCache().get("is_submit");
                if (!StringUtils.equals(isSubmit, SUBMIT_FLAG)) {
                    this.getView().showConfirm(errorInfo, MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("submit", this));
                    args.setCancel(true);
                } else {
                    this.getPageCache().remove("is_submit");
                }
            }
            // The group check runs even after a confirmed mismatch, so a deleted group still
            // blocks the submit.
            if (isNullOrZero(groupId) || !DynamicObjectUtils.isEntityExist("fr_manualtally_tpl_group", groupId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("模式单据类别已删除。", "ManualTallyTplFormPlugin_5", "fi-fr-formplugin"));
                args.setCancel(true);
            }
        } else if (operation instanceof CopyEntryRow) {
            this.getPageCache().put("copyentry", "1");
        }
    }

    /**
     * Toolbar pre-checks. Save and submit both check the total's integer digits; submit also
     * requires leaf cash-flow items. Each check can cancel the click on its own.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        getModel();

        if (StringUtils.equals(itemKey, "bar_save")) {
            checkStdAmountPrecision(evt);
        } else if (StringUtils.equals(itemKey, "bar_submit")) {
            checkStdAmountPrecision(evt);
            verifyCashFlowItemIsLeafWhenSubmit(evt);
        }
    }

    /**
     * After a row is deleted, the total and column visibility are recomputed from the remaining
     * rows. Cash-flow columns are hidden and cleared when no cash-type account is left.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        IDataModel model = getModel();
        String proName = e.getEntryProp().getName();
        if ("tallyentryentity".equals(proName)) {
            this.setSumBaseAmountWithAmountChanged();
            this.hideLinkedFieldWithAccountChanged();
            this.hideCurrencyFieldWithAccountChanged();

            boolean cResult = cashFlowVerify(model);
            if (!cResult) {
                setCashFlowVisible(false);
                clearCashFlowData();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Receives data from the dimension editors and the applier switch. Null return data means
        // the dialog was closed without confirming, and nothing changes.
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
            // index carries the row that opened the editor, set by showAssgrpEdit, so the result
            // goes back to that row even if focus moved.
            int rowIndex = Integer.parseInt(rowIndexObj.toString());
            Object jsonVal = returnParams.get("json");
            if (StringUtils.isNotBlank(jsonVal)) {
                // json holds the edited sub-entry serialized to Base64. A blank value leaves the
                // row's dimensions untouched.
                DynamicObjectCollection returnDyns = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(jsonVal.toString());

                DynamicObject rowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
                rowEntity.set("assgrpdesc", returnParams.get("express"));
                // Writes directly on the row object instead of through setValue, so updateView is
                // needed to push the description to the grid.
                setAsstactEntryData(rowEntity, returnDyns);
                view.updateView("assgrpdesc", rowIndex);
                EntryGrid grid = view.getControl("tallyentryentity");
                grid.selectRows(rowIndex);
            }

            // 选择辅助核算后，重新初始化主表项目的辅助核算
            maincfAssgrpInitAction(model.getValue("maincfitem", rowIndex), rowIndex);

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
                DynamicObject rowEntity = model.getEntryRowEntity("tallyentryentity", rowIndex);
                rowEntity.set("maincfassgrp", returnParams.get("express"));
                setMainAsstactEntryData(rowEntity, returnDyns);
                view.updateView("maincfassgrp", rowIndex);
                EntryGrid grid = view.getControl("tallyentryentity");
                grid.selectRows(rowIndex);
            }
        } else if ("changeapplierclose".equals(actionId)) {
            // The applier switch dialog hands the company, org, position and business type field
            // keys to the shared helper that applies the chosen applier.
            FormOperateUtil.switchButtonclosedCallBack(e, getModel(), getView(), "company", "org", "applierposition", "biztype");
        }
    }

    /**
     * 科目是否支持多币别
     *
     * @param accountId
     * @return
     */
    private boolean isSupportOtherCurrency(Long accountId) {
        // Multi-currency means the account's acctcurrency is set and not nocurrency. A null label
        // counts as single-currency.
        String selectField = "acctcurrency";
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", accountId)};
        DynamicObject qryObj = QueryServiceHelper.queryOne("bd_accountview", selectField, qFilters);
        Object labelTmp = qryObj.get(selectField);
        if (labelTmp == null)
            return false;

        String label = labelTmp.toString();
        return !StringUtils.equals(label, "nocurrency");
    }

    /**
     * Initializes new tally rows: default rate table, editability from the account, total, related
     * bill inherited from the previous row, then either a copy of the source row's dimensions or
     * the header abstract.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        String proName = e.getEntryProp().getName();
        // isAddEntry makes oriamount changes fired during row setup skip rate back-calculation. It
        // is removed at the end of the tally branch.
        this.getPageCache().put("isAddEntry", "1");
        if ("tallyentryentity".equals(proName)) {
            IDataModel dataModel = this.getModel();
            // Account-based enablement below uses only the first added row, while the rate table
            // default and dimension copy loop over every added row.
            int addRowIndex = e.getRowDataEntities()[0].getRowIndex();
            String rateTable = this.getPageCache().get("exRateTable");

            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowData : rowDataEntities) {
                int rowIndex = rowData.getRowIndex();
                // Rows that already have a rate table keep it; others get the book's table cached
                // as exRateTable by setExRateTableAndBaseCurrencyForLink or putCache.
                if (StringUtils.isNotBlank(rateTable) && dataModel.getValue("exchangerate", rowIndex) == null) {
                    dataModel.setValue("exchangerate", rateTable, rowIndex);
                }
            }

            Object account = dataModel.getValue("account", addRowIndex);
            if (account != null) {
                long  accountId = ((DynamicObject) account).getLong("id");
                boolean supportOtherCurrency = this.isSupportOtherCurrency(accountId);
                BasedataEdit curField = this.getView().getControl("cuscurrency");
                DecimalEdit oriAmountField = this.getView().getControl("oriamount");
                // Single-currency accounts lock the row currency and original amount. The rate is
                // locked when the row currency equals the base currency.
                if (!supportOtherCurrency) {
                    curField.setEnable(null, false, addRowIndex);
                    oriAmountField.setEnable(null, false, addRowIndex);
                } else {
                    curField.setEnable(null, true, addRowIndex);
                    oriAmountField.setEnable(null, true, addRowIndex);
                }
                boolean isQty = AccountBookUtil.isAmountAccountSubject(accountId);
                if (isQty) {
                    this.setLinkedFieldEnableWithAccountChanged(true, addRowIndex);
                } else {
                    this.setLinkedFieldEnableWithAccountChanged(false, addRowIndex);
                }
                DecimalEdit exrateField = this.getView().getControl("exrate");
                if (this.isCusCurrencyEqualsCurrency(addRowIndex)) {
                    exrateField.setEnable(null, false, addRowIndex);
                } else {
                    exrateField.setEnable(null, true, addRowIndex);
                }
            }

            this.setSumBaseAmountWithAmountChanged();
            this.hideLinkedFieldWithAccountChanged();

            // Inherits the related bill and bill number of the previous row only when the new row
            // has neither.
            copyRelateBillInfoAfterAddRow(dataModel, addRowIndex);
            String copyFlag = this.getPageCache().get("copyentry");
            if ("1".equals(copyFlag)) {
                // The grid's current row is taken as the copy source, because a copied row does
                // not carry its dimension sub-entries.
                int fromIndex = dataModel.getEntryCurrentRowIndex("tallyentryentity");
                DynamicObject fromRow = dataModel.getEntryRowEntity("tallyentryentity", fromIndex);
                DynamicObjectCollection asstSubEntry = fromRow.getDynamicObjectCollection("asstactentry");
                DynamicObjectCollection mainAsstSubEntry = fromRow.getDynamicObjectCollection("mainasstactentry");
                RowDataEntity[] rowEntity = e.getRowDataEntities();
                //复制选中行，包含辅助核算信息            
                for (RowDataEntity rowDataEntity : rowEntity) {
                    int toIndex = rowDataEntity.getRowIndex();
                    DynamicObject toRow = dataModel.getEntryRowEntity("tallyentryentity", toIndex);

                    DynamicObjectCollection toRowSub = toRow.getDynamicObjectCollection("asstactentry");
                    DynamicObjectCollection toRowMainSub = toRow.getDynamicObjectCollection("mainasstactentry");
                    // The target sub-entries are emptied first, so the copy does not append to
                    // rows already there.
                    toRowSub.clear();
                    toRowMainSub.clear();

                    DynamicObject maincfitem = toRow.getDynamicObject("maincfitem");
                    if (maincfitem != null) {
                        boolean isLeafResult = maincfitem.getBoolean("isleaf");
                        // A copied cash-flow item that is not a leaf is cleared with a tip naming
                        // the 1-based row. Clearing it fires the maincfitem clear path.
                        if (!isLeafResult) {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("第%s行分录主表项目不是末级节点，已自动清空值。", "ManualTallyTplFormPlugin_0",
                                            "fi-fr-formplugin"), toIndex + 1)
                            );
                            this.getModel().setValue("maincfitem", null, toIndex);
                        }
                    }

                    for (DynamicObject asstSubRow : asstSubEntry) {
                        DynamicObject newRow = toRowSub.addNew();
                        DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                        for (IDataEntityProperty property : properties) {
                            // Every property except id is copied, so the new sub-row gets a fresh
                            // key while keeping the type, requiredness and values.
                            if (!"id".equals(property.getName()))
                                newRow.set(property.getName(), asstSubRow.get(property.getName()));
                        }
                    }

                    for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
                        DynamicObject newRow = toRowMainSub.addNew();
                        DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                        for (IDataEntityProperty property : properties) {
                            if (!"id".equals(property.getName()))
                                newRow.set(property.getName(), mainAsstSubRow.get(property.getName()));
                        }
                    }

                    toRow.set("asstactentry", toRowSub);
                    toRow.set("mainasstactentry", toRowMainSub);
                }

                this.getPageCache().remove("copyentry");
            } else {
                // Only newly added rows (not copies) take the header abstract. Copies keep their
                // own.
                dataModel.setValue("tallyabstract", dataModel.getValue("abstract"), addRowIndex);
            }
            this.getPageCache().remove("isAddEntry");
        }
    }


    /**
     * Example: row 2 is added with no bill and no number, so it gets row 1's bill and number. Row
     * 0 has no predecessor and is skipped.
     */
    private void copyRelateBillInfoAfterAddRow(IDataModel dataModel, int addRowIndex) {
        Object relateBill = dataModel.getValue("relatedbill", addRowIndex);
        Object relateBillNo = dataModel.getValue("relatebillno", addRowIndex);
        if (relateBill == null && StringUtils.isBlank(relateBillNo) && addRowIndex >= 1) {
            Object oldBill = dataModel.getValue("relatedbill", addRowIndex - 1);
            dataModel.setValue("relatedbill", oldBill, addRowIndex);
            Object oldBillNo = dataModel.getValue("relatebillno", addRowIndex - 1);
            dataModel.setValue("relatebillno", oldBillNo, addRowIndex);
        }
    }

    /**
     * An account without a unit (null or 0) clears the unit; otherwise the account's unit is set.
     * The unit change can clear price and quantity through clearProperty only when the unit
     * becomes null.
     */
    private void setUnitWithAccountChanged(Long accountId, int rowIndex) {
        Long unitId =  AccountBookUtil.getUnitIdBasedAccountSubject(accountId);
        if (unitId == null || unitId.equals(0L)) {
            this.getModel().setValue("unit", null, rowIndex);
        } else {
            this.getModel().setValue("unit", unitId, rowIndex);
        }

    }

    /**
     * Compares the raw ids of the row and header currencies. Both null counts as equal.
     */
    private boolean isCusCurrencyEqualsCurrency(int rowIndex) {
        IDataModel dataModel = getModel();
        Object cusCurrency = dataModel.getValue("cuscurrency_id", rowIndex);
        Object currency = this.getModel().getValue("currency_id");
        return ObjectUtils.nullSafeEquals(cusCurrency, currency);
    }

    private void setSumBaseAmountWithAmountChanged() {
        this.setSumAmountField();
    }

    /**
     * Recomputes the original amount from a base amount with the row's rate, rate type and the row
     * currency's amount precision. A zero rate leaves the original amount unchanged.
     */
    private void changedAmount(BigDecimal amount, int rowIndex) {
        IDataModel dataModel = this.getModel();
        BigDecimal rate = (BigDecimal) dataModel.getValue("exrate", rowIndex);
        if (BigDecimal.ZERO.compareTo(rate) != 0) {
            RateType ratetype = RateType.getRateType((String) dataModel.getValue("ratetype", rowIndex));
            IRateCalculator rateCalculator = ratetype.getRateCalculator();
            int precision = ((DynamicObject) dataModel.getValue("cuscurrency", rowIndex)).getInt("amtprecision");
            dataModel.setValue("oriamount", rateCalculator.calOriAmount(rate, amount, precision), rowIndex);
        }
    }

    /**
     * The price change path: the original amount is recomputed only when a quantity is present.
     */
    private void setAmountWithPriceChanged(BigDecimal price, int rowIndex){
        IDataModel dataModel = this.getModel();
        BigDecimal quantity = (BigDecimal) dataModel.getValue("quantities", rowIndex);
        if (BigDecimal.ZERO.compareTo(quantity) != 0) {
            setAmount(price, quantity, dataModel, rowIndex);
        }
    }

    /**
     * Multi-currency accounts multiply by price, others by baseprice. A zero price or missing
     * account leaves the amount unchanged.
     */
    private void setAmountWithQuantityChanged(BigDecimal quantity, int rowIndex){
        IDataModel dataModel = this.getModel();
        Object account = dataModel.getValue("account",rowIndex);
        if (account == null) {
            return;
        }else {
            Long accountId = ((DynamicObject) account).getLong("id");
            boolean isSupport = this.isSupportOtherCurrency(accountId);
            BigDecimal price;
            if (isSupport) {
                price = (BigDecimal) dataModel.getValue("price", rowIndex);
            } else {
                price = (BigDecimal) dataModel.getValue("baseprice", rowIndex);
            }
            if (BigDecimal.ZERO.compareTo(price) != 0) {
                setAmount(price, quantity, dataModel, rowIndex);
            }
        }
    }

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
		// Called after a rate change. With oribackcal on, the original amount is rederived from
		// the base amount; otherwise the base amount is rederived from a nonzero original amount.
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
		// True when the row is on the debit side, that is, tallyamount is nonzero or all three
		// credit/debit local and credit base amounts are zero. Example: tallyamount 0, loanamount
		// 0, loanstanamount 40 gives false, so the credit side is used.
		boolean isStandArdAmount = (BigDecimal.ZERO.compareTo(tallyAmount) != 0)
				|| (BigDecimal.ZERO.compareTo(tallyAmount) == 0 && BigDecimal.ZERO.compareTo(loanAmount) == 0
						&& BigDecimal.ZERO.compareTo(loanStdAmount) == 0);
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
			// The counter stays raised while the base amount is written, so the standardamount and
			// loanstanamount handlers do not rederive the original amount from it.
			try {
				// 金额精度
				int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");
				// Converts with the header base currency's amount precision and writes the result
				// to the side chosen above.
				BigDecimal bigDecimal = rateCalculator.calLocAmount(rate, oriAmount, precision);
				if (isStandArdAmount) {
					// 记账金额
					dataModel.setValue("standardamount", bigDecimal, rowIndex);
				} else {
					// 往来记账金额
					dataModel.setValue("loanstanamount", bigDecimal, rowIndex);
				}
			} finally {
				// 倒算标识减1
				oriamountChangeCount--;
			}
		}
	}

	/**
	 * 根据汇率表、币别、日期获取汇率并设置
	 */
	private void setExRateWithRateDateChanged(int rowIndex) {
		// A negative row index (header-level change) or a missing rate table, row currency or rate
		// date leaves the rate unchanged.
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

	/**
	 * 根据原币金额和记账金额倒算汇率
	 */
	private void exrateBackCalWithAmountChanged(BigDecimal amount, BigDecimal oriAmount, int rowIndex) {
		// Rate back-calculation. The model is put in init mode so the new rate does not fire the
		// exrate handler, which would rederive amounts from it; updateView then shows the value.
		IDataModel dataModel = this.getModel();
		RateType ratetype = RateType.getRateType((String) dataModel.getValue("ratetype", rowIndex));
		IRateCalculator rateCalculator = ratetype.getRateCalculator();
		dataModel.beginInit();
		// The rate is kept at 10 decimal places, derived from the original amount and the base
		// amount by the row's rate calculator.
		BigDecimal rate = rateCalculator.calRate(oriAmount, amount, 10);
		dataModel.setValue("exrate", rate, rowIndex);
		dataModel.endInit();
		this.getView().updateView("exrate", rowIndex);
	}

	/**
	 * 原币金额发生改变联动单价 - 倒算
	 */
	private void priceBackCalWithOriAmountChange(BigDecimal oriAmount, int rowIndex) {
		// Unit price from the original amount, only for quantity accounts with a nonzero quantity.
		// Example: oriamount 100 and quantity 3 at price precision 2 gives 33.33, rounded half up.
		IDataModel model = this.getModel();
		Object account = model.getValue("account", rowIndex);
		if (account == null) {
			return;
		}
		Long accountId = ((DynamicObject) account).getLong("id");
		if (!AccountBookUtil.isAmountAccountSubject(accountId)) {
			return;
		}
		boolean isSupport = isSupportOtherCurrency(accountId); // 判断科目是否支持外币
		BigDecimal quantities = (BigDecimal) model.getValue("quantities", rowIndex);
		if (BigDecimal.ZERO.compareTo(quantities) != 0) {
			if (isSupport) {
				model.beginInit();
				// 单价精度
				int precision = ((DynamicObject) model.getValue("cuscurrency", rowIndex)).getInt("priceprecision");
				// Multi-currency accounts use the row currency's price precision for price; others
				// write baseprice with the header currency's precision. Both writes happen in init
				// mode, so no price event runs.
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
		// Restricts the period picker to the periods that contain the booking date. Without
		// company or book type no filter is added; without a booking date the picker is cancelled.
		IDataModel dataModel = getModel();
		// 核算组织 账簿类型
		DynamicObject tallyCompany = (DynamicObject) dataModel.getValue("tallycompany");
		DynamicObject accountBook = (DynamicObject) dataModel.getValue("accountbook");
		if (tallyCompany == null) {
			return; // 这两个信息没有 直接退出
		}
		if (accountBook == null) {
			return; // 这两个信息没有 直接退出
		}
		long companyId = tallyCompany.getLong("id");
		long bookTypeId = accountBook.getLong("id");
		// 用于获取当前核算组织当前账簿类型开始期间
		Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
		Long periodType = priodMap.get("periodType");
		Object bookDateTmp = dataModel.getValue("bookdate");
		Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);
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
					// Example: if the date falls into two overlapping periods, both ids go into
					// the id-in filter, so the user can only choose between them.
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
		// The account picker needs company and book type, and the chart of accounts valid on the
		// booking date. A missing one cancels the picker with a tip naming it.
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
		
		// A result of 0 means the book has no chart of accounts for that date.
		long accountTableId = AccountRefUtils.getCurDateAccountTableId(orgId, bookId, bookDate);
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
		// The row currency picker follows the account's currency setting: allcurrency adds no
		// filter; descurrency allows the listed currencies plus the base currency; any other label
		// leaves the id list empty and still adds the id-in filter.
		List<Long> currencyIdList = new ArrayList<>(10);
		IDataModel dataModel = this.getModel();
		// The picker works on the grid's current row, which is the row whose cell opened it.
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
		// The query returns one row per currency entry. The setting label is the same on each, so
		// the first row is read.
		Object labelTmp = qryObj.get(0).get("acctcurrency");
		if (labelTmp instanceof String) {
			String label = (String) labelTmp;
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
					currencyIdList.add(currency.getLong("id"));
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
		// Without a company only a tip is shown; the picker still opens, without the book type
		// filter.
		if (orgId == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择核算组织。", "ManualTallyTplFormPlugin_2", "fi-fr-formplugin", new Object[0]));
			return;
		}
		// Only book types configured for the company can be chosen.
		List<Long> allBookType = AccountBookUtil.getAllAccountBookType(orgId);
		QFilter addFiler = new QFilter("id", QCP.in, allBookType);
		List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
		qFilters.add(addFiler);
	}

	/**
	 * 单据初始化信息
	 */
	private void iniBillInfo() {
		// Order matters: applier and company come first, then the company's main book, base
		// currency and rate table, then row defaults and the period. Each step reads what the
		// previous one wrote to the model or cache.
		boolean iniSuccess = initApplierBaseInfo("createNew");
		if (!iniSuccess) { // 初始化提单人信息失败
			return;
		}
		Long orgId = getBaseDataId("tallycompany");
		updateBillWithOrgChange(orgId);
		// 从页面缓存获取本位币和汇率表
		String currencyTmp = this.getPageCache().get("baseCurrency");
		String rateTableTmp = this.getPageCache().get("exRateTable");
		// Both cache values come from setExRateTableAndBaseCurrencyForLink. When either is
		// missing, rows keep their own currency and table.
		if (StringUtils.isNotBlank(currencyTmp) && StringUtils.isNotBlank(rateTableTmp)) {
			Long currency = Long.valueOf(currencyTmp);
			Long rateTable = Long.valueOf(rateTableTmp);
			iniBillForCurrencyAndExRateEntry(currency, rateTable);
		}
		// 记账期间
		DynamicObject accountBook = (DynamicObject) this.getModel().getValue("accountbook");
		if (accountBook != null) {
			long bookTypeId = accountBook.getLong("id");

			Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(orgId, bookTypeId);
			Long periodType = priodMap.get("periodType");
			Date beginDate = getCurPeriodBeginDate(orgId, bookTypeId);
			if (periodType != null && beginDate != null) {
				// The period of a new bill is taken from today's date against the current period's
				// begin date.
				this.setPeriodWithDateChanged(new Date(), beginDate, periodType);
			}
		}
	}

	/**
	 * Returns the id of a base data field, or null when the field is empty.
	 */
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
		// Caches the company id, even when null, and sets the main book type. When no main book is
		// configured, the currency and rate table setup is skipped.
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
		// Caches the book type and sets the header base currency and the rate table cache from the
		// book's setup.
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
		// Every existing row gets the base currency as row currency, the book's rate table and
		// rate 1. Each setValue fires the row's currency and rate handlers.
		IDataModel dataModel = this.getModel();
		int entryCount = dataModel.getEntryRowCount("tallyentryentity");
		for (int i = 0; i < entryCount; i++) {
			dataModel.setValue("cuscurrency", currency, i);
			dataModel.setValue("exchangerate", rateTable, i);
			dataModel.setValue("exrate", 1, i);
		}
	}

	/**
	 * 给表单标题上赋值
	 */
	private boolean initApplierBaseInfo(String caller) {
		// Fills the applier header from the bill creator and sets applier and company. Without a
		// main job department, or for a new bill without a resolvable accounting organization, it
		// disables saving and the content panel and returns false.
		IFormView view = this.getView();
		IDataModel dataModel = this.getModel();
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		long userId = creator.getLong("id");
		DynamicObject userObject = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		String position = UserServiceHelper.getUserMainJob(userId);
		// 获取用户主职所在部门
		long departmentid = UserServiceHelper.getUserMainOrgId(userId);
		// A non-positive department id means no main job. The error is shown only on creation, but
		// the form is disabled for every caller.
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
		// The department name itself is not used; only its error tip for a missing department
		// matters here.
		getNameByIdOfDepartment(departmentid);

		// The legal company is derived from the department and written only on creation, together
		// with org and position.
		Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(departmentid);
		Object companyid = companyInfo.get("id");
		
		Object tallyOrg = this.getModel().getValue("tallycompany");
		String orgId;
		if (tallyOrg == null) { // 核算组织为空时 获取提单人核算组织
			String appId = this.getView().getFormShowParameter().getAppId();
			// An empty company field is filled with the creator's accounting organization for this
			// app and the tally bill form. A blank result disables the form.
			orgId = AccountBookUtil.getAccountingOrgWhenNew(userId, appId, "fr_manualtallybill");
			if (StringUtils.isBlank(orgId)) {
				getView().showErrorNotification(ResManager.loadKDString("查找提单人所属核算组织失败，请设置所在部门或者上级部门为核算组织。",
						"ManualTallyTplFormPlugin_11", "fi-fr-formplugin", new Object[0]));
				view.setVisible(Boolean.FALSE, new String[] { "bar_save", "bar_submit" });
				view.setEnable(Boolean.FALSE, new String[] { "contentpanel" });
				return false;
			}
		} else {
			orgId = ((DynamicObject) tallyOrg).getString("id");
		}
		Label applierv = this.getControl("applierv");
		Label telv = this.getControl("telv");
		Image applierpic = this.getControl("applierpic");
		applierv.setText(userObject.getString("name"));
		// The phone shown in the header is desensitized by the privacy center for the current
		// language and the FORM scene.
		Object val = PrivacyCenterServiceHelper.getDesensitizeValue(
				(IDataEntityProperty) userObject.getDataEntityType().getProperties().get("phone"), Lang.get().toString(), "FORM", userObject,
				userObject.getString("phone"));
		telv.setText(String.valueOf(val));
		applierpic.setUrl(BaseDataHelper.getUserImage(userId));
		// 赋值
		dataModel.setValue("applier", userObject);
		// The company is set on every call, so bound and copied bills also pass through the
		// company change handler.
		dataModel.setValue("tallycompany", orgId);
		if ("createNew".equals(caller)) {
			dataModel.setValue("company", companyid);
			dataModel.setValue("org", departmentid);
			dataModel.setValue("applierposition", position);
		}

		Object companyObj = dataModel.getValue("tallycompany");
		// 公司：切换不同组织时会进行赋值
		if (companyObj instanceof DynamicObject) {
			// companyid is cached for later company checks; putCache falls back to it only when
			// the key is still blank.
			this.getPageCache().put("companyid", ((DynamicObject) companyObj).getPkValue() + "");
		}
		return true;
	}

	/**
	 * Shows the header total on lbamountval as currency sign plus amount. Example: amtprecision 2
	 * and amount 12.345 give the sign followed by 12.35; a zero total gives the sign followed by
	 * 0.00.
	 */
	private void initLableValue(String caller) {
		IDataModel dataModel = this.getModel();
		// 金额
		DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
		if (currency != null) {
			String sign = currency.getString("sign");// 币别符号
			int precision = currency.getInt("amtprecision");// 精度
			// A currency with precision 0 is shown with 10 decimals instead of none.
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
		if (mainBook == null || mainBook.equals(0L)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先设置当前核算组织的主账簿。", "ManualTallyTplFormPlugin_12", "fi-fr-formplugin", new Object[0]));
			return false;
		}
		// Setting the book type fires the accountbook handler, which asks to confirm clearing the
		// rows unless the reset flag is set.
		this.getModel().setValue("accountbook", mainBook);
		getPageCache().put("bookType", String.valueOf(mainBook));
		return true;
	}

	/**
	 * 单据模板选择了 会带入模板组
	 */
	private void setTplGroupFromCache() {
		// A template group kept in the cache overrides the group loaded in the model. putCache
		// calls this when the key is already present.
		String tplGroupIdCache = this.getPageCache().get("cache_tpl_group_id");
		if (StringUtils.isNotBlank(tplGroupIdCache)) {
			this.getModel().setValue("group", Long.parseLong(tplGroupIdCache));
		}
	}

    /**
     * Returns false with a tip when the book lacks a base currency or a rate table. Otherwise it
     * sets the header currency and caches both ids as strings.
     */
    private boolean setExRateTableAndBaseCurrencyForLink(Long orgId, Long bookType) {
        boolean isSetValue = false;
        Map<String, Long> bookInfo = AccountBookUtil.getBaseCurrencyAndExRateTableWithBook(orgId, bookType);
        Long baseCurrency = bookInfo.get("baseCurrency");
        Long exRateTable = bookInfo.get("exratetable");
        if (baseCurrency == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前核算组织所选会计账簿未配置本位币字段。", "ManualTallyTplFormPlugin_13",
                            "fi-fr-formplugin", new Object[0]));
        } else if (exRateTable == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前核算组织所选会计账簿未配置汇率表。", "ManualTallyTplFormPlugin_14",
                            "fi-fr-formplugin", new Object[0]));
        } else {
            IDataModel dataModel = this.getModel();
            dataModel.setValue("currency", baseCurrency);
            this.getPageCache().put("baseCurrency", String.valueOf(baseCurrency));
            this.getPageCache().put("exRateTable", String.valueOf(exRateTable));
            isSetValue = true;
        }

        return isSetValue;
    }

    /**
     * Same currency as the base currency gives rate 1 with direct rate type. Otherwise the table's
     * rate for the date is used with its own rate type. Without a rate, both are nulled and false
     * is returned.
     */
    private boolean setExRateForLink(Long exRateTable, Long currency, Date rateDate, int rowIndex) {
        IDataModel dataModel = this.getModel();
        Long dstCurrency = ((DynamicObject) dataModel.getValue("currency")).getLong("id");
        if (Objects.equals(currency, dstCurrency)) {
            dataModel.setValue("exrate", BigDecimal.ONE, rowIndex);
            dataModel.setValue("ratetype", RateType.DIRECT_RATE.getStrValue(), rowIndex);
            return true;
        } else {
            ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exRateTable, currency, dstCurrency,
                    rateDate);
            if (exchangeRate != null && exchangeRate.getValue() != null) {
                dataModel.setValue("ratetype", exchangeRate.getRateType().getStrValue(), rowIndex);
                dataModel.setValue("exrate", exchangeRate.getValue(), rowIndex);
                return true;
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("汇率表无对应的转换汇率，请联系管理员配置。", "ManualTallyTplFormPlugin_15",
                                "fi-fr-formplugin", new Object[0]));
                dataModel.setValue("ratetype", null, rowIndex);
                dataModel.setValue("exrate", null, rowIndex);
                return false;
            }
        }
    }

    /**
     * Returns the department name, or an empty string after an error tip when the department
     * record is missing.
     */
    private String getNameByIdOfDepartment(Object departmentid) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(departmentid, "bos_adminorg", "name");
        if (dynamicObject == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前用户所在部门名称不存在。", "ManualTallyTplFormPlugin_16", "fi-fr-formplugin", new Object[0]));
            return "";
        } else {
            return dynamicObject.getString("name");
        }
    }

    /**
     * The application date cannot be later than today, and the booking date cannot be earlier than
     * the current period's begin date.
     */
    private void dateControl() {
        this.canNotPutFutureDate("applydate");
        this.canNotSetPastDate("bookdate");
    }

    /**
     * Begin date of the current period of the model's company and book, or null when either is
     * missing.
     */
    private Date getCurPeriodBeginDate() {
        IDataModel dataModel = this.getModel();
        Object orgTmp = dataModel.getValue("tallycompany");
        Object bookTmp = dataModel.getValue("accountbook");
        if (orgTmp != null && bookTmp != null) {
            Long orgId = ((DynamicObject) orgTmp).getLong("id");
            Long bookId = ((DynamicObject) bookTmp).getLong("id");
            return getCurPeriodBeginDate(orgId, bookId);
        } else {
            return null;
        }
    }

    /**
     * Null when the book has no current period.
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

    /**
     * Leaves the minimum open when the begin date is unknown.
     */
    private void canNotSetPastDate(String dataField) {
        Date beginDate = getCurPeriodBeginDate();
        if (beginDate != null) {
            DateEdit bizDate = this.getControl(dataField);
            bizDate.setMinDate(beginDate);
        }
    }

    private void canNotPutFutureDate(String dataField) {
        DateEdit bizDate = this.getControl(dataField);
        bizDate.setMaxDate(new Date());
    }

    /**
     * Sums the base amounts of all rows. Only the debit total goes into the header amount; both
     * totals are kept in the cache. Example: rows with debit 100 and credit 100 give amount 100
     * and loanAmountTotal 100.
     */
    private void setSumAmountField() {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("tallyentryentity");
        BigDecimal lendAmountTotal = BigDecimal.ZERO;
        BigDecimal loanAmountTotal = BigDecimal.ZERO;
        if (entryRowCount > 0) {
            for (int i = 0; i < entryRowCount; i++) {
                Object lendAmountTmp = model.getValue("standardamount", i);
                Object loanAmountTmp = model.getValue("loanstanamount", i);
                lendAmountTotal = lendAmountTotal.add((BigDecimal) lendAmountTmp);
                loanAmountTotal = loanAmountTotal.add((BigDecimal) loanAmountTmp);
            }
        }

        // Writing amount fires the amount handler, which refreshes the header label.
        model.setValue("amount", lendAmountTotal);
        this.getPageCache().put("lendAmountTotal", lendAmountTotal.toString());
        this.getPageCache().put("loanAmountTotal", loanAmountTotal.toString());
    }

    /**
     * Status A opens the content panel and the two dimension description columns. Status B and C
     * switch the bill view to submit or audit state and set the same column editor property to
     * false.
     */
    private void fieldEditControl() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The column editor properties are set on the client side through the view proxy, because
        // they belong to the grid's column editors, not to model fields.
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        String status = (String) model.getValue("status");
        if ("A".equals(status)) {
            view.setEnable(Boolean.TRUE, new String[] { "contentpanel" });
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp",
                    new Object[] { "assgrpdesc", "sx", Boolean.TRUE });
			proxy.invokeControlMethod("tallyentryentity", "setColEditorProp",
					new Object[] { "maincfassgrp", "sx", Boolean.TRUE });
        } else if ("B".equals(status)) {
            ((IBillView) view).setBillStatus(BillOperationStatus.SUBMIT);
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp",
                    new Object[] { "assgrpdesc", "sx", Boolean.FALSE });
			proxy.invokeControlMethod("tallyentryentity", "setColEditorProp",
					new Object[] { "maincfassgrp", "sx", Boolean.FALSE });

        } else if ("C".equals(status)) {
            ((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
            proxy.invokeControlMethod("tallyentryentity", "setColEditorProp",
                    new Object[] { "assgrpdesc", "sx", Boolean.FALSE });
			proxy.invokeControlMethod("tallyentryentity", "setColEditorProp",
					new Object[] { "maincfassgrp", "sx", Boolean.FALSE });
        }

    }

    /**
     * Fills missing cache keys from the bound bill: company, book type, base currency, rate table
     * and template group. Values already cached are kept.
     */
    private void putCache() {
        IDataModel dataModel = this.getModel();
        IPageCache cache = this.getPageCache();

        String orgCache = cache.get("companyid");
        if (StringUtils.isBlank(orgCache)) {
            Object org = dataModel.getValue("tallycompany");
            if (org instanceof DynamicObject) {
                Long orgId = ((DynamicObject) org).getLong("id");
                cache.put("companyid", String.valueOf(orgId));
            }
        }

        String accountTypeCache = cache.get("bookType");
        if (StringUtils.isBlank(accountTypeCache)) {
            Object accountType = dataModel.getValue("accountbook");
            if (accountType instanceof DynamicObject) {
                Long accountTypeId = ((DynamicObject) accountType).getLong("id");
                cache.put("bookType", String.valueOf(accountTypeId));
            }
        }

        String baseCurrencyCache = cache.get("baseCurrency");
        if (StringUtils.isBlank(baseCurrencyCache)) {
            Object baseCurrency = dataModel.getValue("currency");
            if (baseCurrency instanceof DynamicObject) {
                Long accountTypeId = ((DynamicObject) baseCurrency).getLong("id");
                cache.put("baseCurrency", String.valueOf(accountTypeId));
            }
        }

        String exrateTable = cache.get("exchangerate");
        if (StringUtils.isBlank(exrateTable)) {
            Object org = dataModel.getValue("tallycompany");
            Object accountType = dataModel.getValue("accountbook");
            if (accountType instanceof DynamicObject && org instanceof DynamicObject) {
                Long orgId = ((DynamicObject) org).getLong("id");
                Long accountTypeId = ((DynamicObject) accountType).getLong("id");
                Map<String, Long> bookInfo = AccountBookUtil.getBaseCurrencyAndExRateTableWithBook(orgId, accountTypeId);
                if (!bookInfo.isEmpty()) {
                    Long exRateTable = bookInfo.get("exratetable");
                    // The table id is cached as a string even when the book map lacks it, in which
                    // case the cached text is null.
                    cache.put("exRateTable", String.valueOf(exRateTable));
                }
            }
        }
        
        String tplGroupIdCache = cache.get("cache_tpl_group_id");
        if (StringUtils.isBlank(tplGroupIdCache)) {
        	Object group = dataModel.getValue("group");
        	if (group instanceof DynamicObject) {
        		Long groupId = ((DynamicObject) group).getLong("id");
        		cache.put("cache_tpl_group_id", String.valueOf(groupId));
        	}
        } else {
            // An already cached group is pushed into the model, so a group chosen earlier wins
            // over the loaded one.
            this.setTplGroupFromCache();
        }
        
    }

    /**
     * Unit and quantity follow the flag. Price and base price are shown in opposite states: for a
     * multi-currency account price follows the flag and base price the inverse; for other accounts
     * it is the reverse. Without an account both are hidden.
     */
    private void setLinkedFieldVisiableWithAccountChanged(boolean visiable, Long accountId) {
        IFormView view = getView();
        BasedataEdit unitField = view.getControl("unit");
        unitField.setVisible(null, visiable);
        DecimalEdit quantitiesField = view.getControl("quantities");
        quantitiesField.setVisible(null, visiable);

        AmountEdit priceField = view.getControl("price");
        AmountEdit basePriceField = view.getControl("baseprice");
        if (accountId == null || accountId.equals( 0L)) {
            priceField.setVisible(null, false);
            basePriceField.setVisible(null, false);
        } else {
            if (isSupportOtherCurrency(accountId)) {
                priceField.setVisible(null, visiable);
                basePriceField.setVisible(null, !visiable);
            } else {
                priceField.setVisible(null, !visiable);
                basePriceField.setVisible(null, visiable);
            }
        }
    }

    /**
     * Hides the quantity and price columns only when no row has a quantity account. A single
     * quantity row keeps them visible for the whole grid.
     */
    private void hideLinkedFieldWithAccountChanged() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("tallyentryentity");
        boolean hideField = true;
        for (DynamicObject dyo : entrys) {
            Object account = dyo.get("account");
            if (!(account instanceof DynamicObject)) {
                continue;
            }
            long accountId = (((DynamicObject) account).getLong("id"));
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
	 * Handles fields set to null. Some are refused and restored (book type, row currency); others
	 * clear dependent data.
	 */
	private void clearProperty(String propName, Object hisValue, int rowIndex) {
		IDataModel dataModel = this.getModel();
		// 如果更改的是会计科目，其它信息清空
		if (StringUtils.equals(propName, "account")) {
			// Clearing an account empties the unit and all account-bound row data, then
			// re-evaluates expiry and cash-flow columns over the remaining rows.
			hideLinkedFieldWithAccountChanged();
			hideCurrencyFieldWithAccountChanged();

			dataModel.setValue("unit", null, rowIndex);
			clearAssgrp(rowIndex);
			boolean result = accheckVerify(dataModel);
			if (!result) {
				this.setExpiredateVisible(false);
			}
			boolean cResult = cashFlowVerify(dataModel);
			if (!cResult) {
				this.setCashFlowVisible(false);
				clearCashFlowData();
			}
		} else if (StringUtils.equals(propName, "unit")) {
			// Without a unit, quantity and both prices lose meaning and are cleared. The resulting
			// null events return here with no further action.
			dataModel.setValue("price", null, rowIndex);
			dataModel.setValue("baseprice", null, rowIndex);
			dataModel.setValue("quantities", null, rowIndex);
		} else if (StringUtils.equals(propName, "accountbook")) {
			// 会计账簿不能为空，清空之后需要重新设置为之前的值
			dataModel.beginInit();
			// The write sits between beginInit and endInit so the model is in init mode while the
			// previous value returns.
			dataModel.setValue("accountbook", hisValue);
			dataModel.endInit();
			this.getView()
					.showTipNotification(ResManager.loadKDString("账簿类型不允许清空。", "ManualTallyTplFormPlugin_17",
							"fi-fr-formplugin", new Object[0]));
		} else if (StringUtils.equals(propName, "biztype")) {
			// 当前业务类型清空之后，业务项目也需要清空
			dataModel.setValue("bizdetailtype", null);
			this.setBizProjectEnable(false);
		} else if (StringUtils.equals(propName, "relatedbill")) {
			dataModel.setValue("relatebillno", null, rowIndex);
		} else if (StringUtils.equals(propName, "bookdate")) {
			// Without a booking date no period can be derived, so the period is cleared.
			dataModel.setValue("period", null);
		} else if (StringUtils.equals(propName, "assgrpdesc")) {
			dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("asstactentry")
					.clear();
		} else if (StringUtils.equals(propName, "maincfitem")) {
			// A cleared cash-flow item zeroes its signed amount and drops its dimension
			// description and sub-entry.
			dataModel.setValue("maincfamount", 0, rowIndex);
			dataModel.setValue("maincfassgrp", null, rowIndex);
			dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry")
					.clear();
		} else if (StringUtils.equals(propName, "maincfassgrp")) {
			dataModel.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry")
					.clear();
		} else if (StringUtils.equals(propName, "abstract")) {
			DynamicObjectCollection tallyEntry = dataModel.getEntryEntity("tallyentryentity");
			if (tallyEntry != null) {
				for (int i = 0; i < tallyEntry.size(); i++) {
					dataModel.setValue("tallyabstract", null, i);
				}
			}
		} else if (StringUtils.equals(propName, "cuscurrency")){
			// The row currency cannot be empty, so the old value is written back. That write fires
			// the cuscurrency handler again with a non-null value.
			dataModel.setValue("cuscurrency", hisValue, rowIndex);
			this.getView()
					.showTipNotification(ResManager.loadKDString("币种不可为空", "ManualTallyTplFormPlugin_18",
							"fi-fr-formplugin", new Object[0]));
		}
    }
    
	/**
	 * Opens the account dimension editor for the focused row, only when its account has isassist
	 * set. The current sub-entry travels as Base64 and the row index travels back through
	 * closedCallBack under the action id assgrpdesc.
	 */
	private void showAssgrpEdit() {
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
		DynamicObjectCollection assgrpEntryVals = entryRowEntity
				.getDynamicObjectCollection("asstactentry");
		if (assgrpEntryVals != null && !assgrpEntryVals.isEmpty()) {
			jsonVal = SerializationUtils.serializeToBase64(assgrpEntryVals);
		}
		Map<String, Object> customParams = new HashMap<String, Object>();
		if (StringUtils.isNotBlank(jsonVal)) {
			customParams.put("json", jsonVal);
		}
		customParams.put("index", rowIndex);
		// 核算组织
		DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
		Object orgId = tallyCompany == null ? null : tallyCompany.getPkValue();
		// 账簿类型
		DynamicObject bookType = (DynamicObject) model.getValue("accountbook");
		Object booksTypeId = bookType == null ? null : bookType.getPkValue();
		// 币种
		DynamicObject currency = entryRowEntity.getDynamicObject("cuscurrency");
		Object currencyId = currency == null ? null : currency.getPkValue();
		customParams.put("currencyId", currencyId);
		customParams.put("bookstypeId", booksTypeId);
		customParams.put("orgId", orgId);
		customParams.put("accountId", accountDyn.getPkValue());
		// donotquery and isTemplate are passed unchanged to the shared editor; this class does not
		// read them.
		customParams.put("donotquery", Boolean.TRUE);
		// 标识是哪个字段的辅助核算
		customParams.put("source", "assgrpdesc");
		customParams.put("isTemplate", Boolean.TRUE);
		boolean editAble = false;
		String status = (String) model.getValue("status");
		// Only drafts (status A) open the editor in edit mode. Submitted or audited bills open it
		// read-only.
		if ("A".equals(status)) { // 只有保存状态才可以编辑
			editAble = true;
		}
		customParams.put("editAble", editAble);
		AsstactTypeUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "assgrpdesc"), customParams);
	}

	/**
	 * Same flow as showAssgrpEdit for the cash-flow item's dimensions. It requires the item's
	 * isassist flag and returns under the action id maincfassgrp.
	 */
	private void showMainAssgrpEdit() {
		IDataModel model = this.getModel();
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
		DynamicObjectCollection mainAssgrpEntryVals = entryRowEntity
				.getDynamicObjectCollection("mainasstactentry");
		if (mainAssgrpEntryVals != null && !mainAssgrpEntryVals.isEmpty()) {
			jsonVal = SerializationUtils.serializeToBase64(mainAssgrpEntryVals);
		}
		Map<String, Object> customParams = new HashMap<String, Object>();
		if (StringUtils.isNotBlank(jsonVal)) {
			customParams.put("json", jsonVal);
		}
		customParams.put("index", rowIndex);
		// 核算组织
		DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
		Object orgId = tallyCompany == null ? null : tallyCompany.getPkValue();
		// 账簿类型
		DynamicObject bookType = (DynamicObject) model.getValue("accountbook");
		Object booksTypeId = bookType == null ? null : bookType.getPkValue();
		// 币种
		DynamicObject currency = entryRowEntity.getDynamicObject("cuscurrency");
		Object currencyId = currency == null ? null : currency.getPkValue();
		customParams.put("currencyId", currencyId);
		customParams.put("bookstypeId", booksTypeId);
		customParams.put("orgId", orgId);
		customParams.put("mainCfItemId", mainCfItemDyn.getPkValue());
		customParams.put("donotquery", Boolean.TRUE);
		// 标识是哪个字段的辅助核算
		customParams.put("source", "maincfassgrp");
		customParams.put("isTemplate", Boolean.TRUE);
		boolean editAble = false;
		String status = (String) model.getValue("status");
		if ("A".equals(status)) { // 只有保存状态才可以编辑
			editAble = true;
		}
		customParams.put("editAble", editAble);
		AsstactTypeUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "maincfassgrp"),
				customParams);
	}

    /**
     * 设置辅助核算子分录值
     *
     * @param rowEntity
     * @param returnDyns
     */
    private void setAsstactEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
        // Replaces the row's account dimensions with the editor's result. Text types keep txtval;
        // others keep value_id and the returned number field stored as valuenumber.
        DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("asstactentry");
        subEntries.clear();
        // 根据返回的数据创建子分录的值
        for (DynamicObject returnRow : returnDyns) {
            DynamicObject newRow = subEntries.addNew();

            newRow.set("fieldname_id", returnRow.getLong("fieldname_id"));
            newRow.set("isrequire", returnRow.getBoolean("isrequire"));

            String valueType = returnRow.getString("fieldname.valuetype");
            if (ValueType_3.equals(valueType)) {
                newRow.set("txtval", returnRow.getString("txtval"));
            } else {
                newRow.set("value_id", returnRow.getLong("value_id"));
                newRow.set("valuenumber", returnRow.getString("number"));
            }

        }
    }

    /**
     * Same mapping for the cash-flow dimensions, with the main-prefixed field names.
     */
    private void setMainAsstactEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
        DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("mainasstactentry");
        subEntries.clear();
        // 根据返回的数据创建主表辅助核算子分录的值
        for (DynamicObject returnRow : returnDyns) {
            DynamicObject newRow = subEntries.addNew();

            newRow.set("mainfieldname_id", returnRow.getLong("fieldname_id"));
            newRow.set("mainisrequire", returnRow.getBoolean("isrequire"));

            String valueType = returnRow.getString("fieldname.valuetype");
            if (ValueType_3.equals(valueType)) {
                newRow.set("maintxtval", returnRow.getString("txtval"));
            } else {
                newRow.set("mainvalue_id", returnRow.getLong("value_id"));
                newRow.set("mainnumber", returnRow.getString("number"));
            }

        }
    }

    /**
     * 清除辅助核算分组、到期日及现金流量相关字段
     */
    private void clearAssgrp(int rowIndex) {
        // Clears everything bound to the row's account: description cells, expiry date, cash-flow
        // item and amount, and both dimension sub-entries. A negative row index does nothing.
        if (rowIndex < 0) {
            return;
        }
        IDataModel model = this.getModel();
        model.setValue("assgrpdesc", null, rowIndex);
        model.setValue("maincfassgrp", null, rowIndex);
        model.setValue("expiredate", null, rowIndex);

        model.setValue("maincfitem", null, rowIndex);
        model.setValue("maincfassgrp", null, rowIndex);
        model.setValue("maincfamount", null, rowIndex);

        model.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("asstactentry").clear();
        model.getEntryRowEntity("tallyentryentity", rowIndex).getDynamicObjectCollection("mainasstactentry").clear();
    }

    /**
     * 自动填充辅助核算分组
     *
     * @param rowIndex  行
     * @param hisValue  历史值
     * @param propValue 更新后的值
     */
    private void autoFillAssgrp(int rowIndex, Object hisValue, Object propValue) {

        // Rebuilds the row's account dimension sub-entry from the account's check items. Values
        // are copied from the previous row when the autofillassgrp setting is on and this row had
        // no account before.
        if (propValue == null) {
            return;
        }
        Long accountId = ((DynamicObject) propValue).getLong("id");
        DynamicObjectCollection rowAssgrps = getAssgrpTypeIdsFromAccount(accountId);  // 获取科目上的辅助核算分组

        // Example: setting an account on row 3 for the first time copies matching dimension values
        // from row 2. Replacing an existing account on row 3, or setting one on row 0, does not.
        boolean isAutoFillEffect = rowIndex >= 1 && hisValue == null;// 是否触发了自动填充
        Map<Long, Map<String, Object>> defaultAssGrp = null;
        Map<Long, Map<String, Object>> autoFilledAssGrpValue = null; // 可自动填充的值
        boolean isAutofill = false;

        if (isAutoFillEffect) {
            // The setting is read for the organization of the current request context, not for the
            // bill's company.
            Object autofillAssgrp = BaseDataHelper.getFrParam("autofillassgrp", RequestContext.get().getOrgId());
            if (autofillAssgrp instanceof Boolean) {
                isAutofill = (Boolean) autofillAssgrp;
            }
        }

        if (isAutofill) {
            IDataModel model = this.getModel();

            // 上笔填充
            int preRowIndex = rowIndex - 1;
            DynamicObject preRow = model.getEntryRowEntity("tallyentryentity", preRowIndex);
            DynamicObjectCollection preRowAssgrps = preRow.getDynamicObjectCollection("asstactentry");

            // 自动填充
            if (!CollectionUtils.isEmpty(preRowAssgrps)) {
                // Previous-row values are keyed by dimension type id, so only types shared by both
                // accounts are filled.
                autoFilledAssGrpValue = this.getFilledAssValueMap(preRowAssgrps);
            }
        }

        if (autoFilledAssGrpValue == null || autoFilledAssGrpValue.isEmpty()) {
            autoFilledAssGrpValue = defaultAssGrp;
        } else {
            if (defaultAssGrp != null) {
                for (Map.Entry<Long, Map<String, Object>> item : defaultAssGrp.entrySet()) {
                    if (!autoFilledAssGrpValue.containsKey(item.getKey())) {
                        autoFilledAssGrpValue.put(item.getKey(), item.getValue());
                    }
                }
            }
        }

        boolean needAutoFill = autoFilledAssGrpValue != null;

        IDataModel model = this.getModel();
        DynamicObject row = model.getEntryRowEntity("tallyentryentity", rowIndex);
        DynamicObjectCollection toBuildSubEntrys = row.getDynamicObjectCollection("asstactentry");  // 待构建的辅助核算分组实体
        // The sub-entry is always emptied and rebuilt in the order of the account's check items,
        // even when nothing is filled.
        toBuildSubEntrys.clear();

        boolean opFlag = false;
        for (DynamicObject rowAssgrp : rowAssgrps) {
            DynamicObject assgrp = rowAssgrp.getDynamicObject("asstactitem");
            if (assgrp != null) {
                Long assgrpId = assgrp.getLong("id");
                assgrp.getString("valuetype");

                DynamicObject newRow = toBuildSubEntrys.addNew();
                newRow.set("fieldname", assgrp);
                newRow.set("isrequire", rowAssgrp.getBoolean("isrequire"));

                // 自动填充
                if (needAutoFill) {
                    // A type with no previous value keeps only its type and requiredness. Both
                    // text and id fields are written, so the unused ones are set to null.
                    Map<String, Object> value = autoFilledAssGrpValue.get(assgrpId);
                    if (value != null) {
                        newRow.set("txtval", value.get("txtval"));
                        newRow.set("value_id", value.get("value_id"));
                        newRow.set("valuenumber", value.get("valuenumber"));
                        opFlag = true;
                    }
                }
            }
        }

        // The description is written only when at least one value was copied. Otherwise it stays
        // as clearAssgrp left it, empty.
        if (opFlag) {
            String desc = AsstactTypeUtil.getDesc(toBuildSubEntrys);
            model.setValue("assgrpdesc", desc, rowIndex);
        }
    }


    /**
     * 根据科目设置到期日是否可见
     *
     * @param newValue
     */
    private void expiredateVisibleAction(Object newValue) {

        // Shows the expiry date when the new account has accheck. Otherwise it hides the column
        // only if no other row needs it.
        DynamicObject account = (DynamicObject) newValue;
        boolean accheck = account.getBoolean("accheck");
        if (accheck) {
            setExpiredateVisible(true); // 设置是否可见
        } else {
            boolean result = accheckVerify(this.getModel());
            if (!result) {
                setExpiredateVisible(false); // 设置是否可见
            }
        }
    }

    /**
     * 根据科目设置现金流量是否可见
     *
     * @param newValue
     */
    private void cashFlowVisibleAction(Object newValue) {

        // A cash, bank or cash-equivalent account shows the cash-flow columns. When no row has
        // such an account, they are hidden and every row's cash-flow item is cleared.
        DynamicObject account = (DynamicObject) newValue;
        boolean isCash = account.getBoolean("iscash");
        boolean isBank = account.getBoolean("isbank");
        boolean isCashEquivalent = account.getBoolean("iscashequivalent");
        if (isCash || isBank || isCashEquivalent) {
            setCashFlowVisible(true); // 设置是否可见
        }
        // 所有分录的科目都不是现金类科目时，隐藏并清空现金流量
        boolean result = cashFlowVerify(this.getModel());
        if (!result) {
            setCashFlowVisible(false); // 设置是否可见
            clearCashFlowData();
        }
    }

    /**
     * 校验分录中是否存在启用 accheck 的科目
     *
     * @return
     */
    private boolean accheckVerify(IDataModel model) {
        // True when at least one row's account has accheck set. Rows without an account are
        // skipped.
        boolean flag = false;
        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        for (DynamicObject row : tallyEntries) {
            DynamicObject rowAcc = row.getDynamicObject("account");
            if (rowAcc == null) {
                continue;
            }
            boolean rowAccCheck = rowAcc.getBoolean("accheck");
            if (rowAccCheck) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 现金流量可见校验
     *
     * @return
     */
    private boolean cashFlowVerify(IDataModel model) {
        // True when at least one row's account is cash, bank or cash-equivalent.
        boolean flag = false;
        DynamicObjectCollection tallyEntries = model.getEntryEntity("tallyentryentity");
        for (DynamicObject row : tallyEntries) {
            DynamicObject rowAcc = row.getDynamicObject("account");
            if (rowAcc == null) {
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

    /**
     * 更新会计期间值，并做校验
     *
     * @param period
     */
    private void updatePeriod(DynamicObject period) {
        // A null period clears the field and shows an error asking to maintain the period for the
        // booking date.
        IDataModel model = this.getModel();
        if (period == null) {
            model.setValue("period", null);
            this.getView().showErrorNotification(ResManager.loadKDString("请先维护所选记账日期的会计期间。",
                    "ManualTallyTplFormPlugin_19",
                    "fi-fr-formplugin",
                    new Object[0]));
        } else {
            model.setValue("period", period);
        }
    }

    /**
     * 重建子体实体数据
     *
     * @param sourceId
     * @param model
     */
    private void rebuildSubEntryData(Long sourceId, IDataModel model) {
        // Restores the dimension values of a copied bill from the saved source bill, matching by
        // row index and then by sub-row index. Example: source row 0, sub-row 1 gives its value id
        // and number to current row 0, sub-row 1.
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceId, this.getModel().getDataEntityType().getName());
        DynamicObjectCollection sourceTallyEntries = sourceBill.getDynamicObjectCollection("tallyentryentity");

        // Maps from row index (as a string) to a map from sub-row index (as a string) to value id
        // or number. The main-prefixed maps hold the cash-flow dimension side.
        Map<String, Map<String, Long>> assTypeValueIdMap = new HashMap<>(16);  // 行 列 值id
        Map<String, Map<String, String>> assTypeValueNumberMap = new HashMap<>(16);  // 行 列 值Number
        Map<String, Map<String, Long>> mainAssTypeValueIdMap = new HashMap<>(16);
        Map<String, Map<String, String>> mainAssTypeValueNumberMap = new HashMap<>(16);

        for (int i = 0; i < sourceTallyEntries.size(); i++) {
            Map<String, Long> valueIds = new HashMap<>(8);
            Map<String, Long> mainValueIds = new HashMap<>(8);
            Map<String, String> valueNumbers = new HashMap<>(8);
            Map<String, String> mainValueNumbers = new HashMap<>(8);

            DynamicObject tallyRow = sourceTallyEntries.get(i);
            DynamicObjectCollection subEntries = tallyRow.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection mainSubEntries = tallyRow.getDynamicObjectCollection("mainasstactentry");
            if (subEntries != null && !subEntries.isEmpty()) {
                for (int valueIdx = 0; valueIdx < subEntries.size(); valueIdx++) {
                    DynamicObject row = subEntries.get(valueIdx);
                    valueIds.put(valueIdx + "", row.getLong("value_id"));
                    valueNumbers.put(valueIdx + "", row.getString("valuenumber"));
                }
            }

            if (mainSubEntries != null && !mainSubEntries.isEmpty()) {
                for (int mainValueIdx = 0; mainValueIdx < mainSubEntries.size(); mainValueIdx++) {
                    DynamicObject row = mainSubEntries.get(mainValueIdx);
                    mainValueIds.put(mainValueIdx + "", row.getLong("mainvalue_id"));
                    mainValueNumbers.put(mainValueIdx + "", row.getString("mainnumber"));
                }
            }

            assTypeValueIdMap.put(i + "", valueIds);
            mainAssTypeValueIdMap.put(i + "", mainValueIds);
            assTypeValueNumberMap.put(i + "", valueNumbers);
            mainAssTypeValueNumberMap.put(i + "", mainValueNumbers);
        }

        DynamicObjectCollection currTallyEntries = model.getEntryEntity("tallyentryentity");
        for (int i = 0; i < currTallyEntries.size(); i++) {
            Map<String, Long> valueIds = assTypeValueIdMap.get(i + "");
            Map<String, Long> mainValueIds = mainAssTypeValueIdMap.get(i + "");
            Map<String, String> valueNumbers = assTypeValueNumberMap.get(i + "");
            Map<String, String> mainValueNumbers = mainAssTypeValueNumberMap.get(i + "");

            DynamicObject tallyRow = currTallyEntries.get(i);
            DynamicObjectCollection subEntries = tallyRow.getDynamicObjectCollection("asstactentry");
            DynamicObjectCollection mainSubEntries = tallyRow.getDynamicObjectCollection("mainasstactentry");
            if (subEntries != null && !subEntries.isEmpty()) {
                for (int valueIdx = 0; valueIdx < subEntries.size(); valueIdx++) {
                    DynamicObject row = subEntries.get(valueIdx);
                    // Current rows beyond the source row count get no map, and sub-rows beyond the
                    // source size get null values.
                    row.set("value_id", valueIds.get(valueIdx + ""));
                    row.set("valuenumber", valueNumbers.get(valueIdx + ""));
                }
            }

            if (mainSubEntries != null && !mainSubEntries.isEmpty()) {
                for (int mainValueIdx = 0; mainValueIdx < mainSubEntries.size(); mainValueIdx++) {
                    DynamicObject row = mainSubEntries.get(mainValueIdx);
                    row.set("mainvalue_id", mainValueIds.get(mainValueIdx + ""));
                    row.set("mainnumber", mainValueNumbers.get(mainValueIdx + ""));
                }
            }
        }
    }


    /**
     * 当切换会计科目之后，本位币、汇率、原币金额等字段的可见及可编辑性
     *
     * @param accountId
     */
    private void setCurrencyFieldAction(Long accountId, String caller, int rowIndex) {
        // Sets row currency visibility and editability from the account's currency setting. With
        // the propertyChanged caller it also resets the row currency: base currency for
        // all-currency and other settings, the first listed currency for descurrency.
        IDataModel model = getModel();
        DynamicObjectCollection qryObj = getSupportCurrenciesInfo(accountId);
        if (qryObj != null && !qryObj.isEmpty()) {
            DynamicObject dyo = qryObj.get(0);

            Object labelTmp = dyo.get("acctcurrency");

            if (labelTmp instanceof String) {
                String label = (String) labelTmp;
                // All-currency accounts show the currency group and let the user edit the row
                // currency and original amount.
                if (StringUtils.equals("allcurrency", label)) {
                    /* 全部币种 */
                    setCurrencyFieldVisiableWithAccountChanged(true);
                    setCurrencyFieldEnableWithAccountChanged(true, rowIndex);

                    if ("propertyChanged".equals(caller)) {
                        model.setValue("cuscurrency", model.getValue("currency"), rowIndex);
                    }

                } else if (StringUtils.equals("descurrency", label)) {
                    /* 指定币种 */
                    setCurrencyFieldVisiableWithAccountChanged(true);
                    setCurrencyFieldEnableWithAccountChanged(true, rowIndex);

                    if ("propertyChanged".equals(caller)) {
                        // The first query row's currency becomes the default. When it is not a
                        // Long, the row currency is left unchanged.
                        Object currencyTmp = dyo.get("currencyentry.currency");
                        if (currencyTmp instanceof Long) {
                            Long currencyId = (Long) currencyTmp;
                            model.setValue("cuscurrency", currencyId, rowIndex);
                        }
                    }

                } else {
                    /* 其他币种设置 */
                    hideCurrencyFieldWithAccountChanged();
                    setCurrencyFieldEnableWithAccountChanged(false, rowIndex);
                    if ("propertyChanged".equals(caller)) {
                        model.setValue("cuscurrency", model.getValue("currency"), rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 获取科目支持的币种信息
     */
    private DynamicObjectCollection getSupportCurrenciesInfo(Long accountId) {
        // One result row per currency entry of the account; acctcurrency repeats on each row.
        String selectField = "acctcurrency, currencyentry.currency";
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "=", accountId);
        return QueryServiceHelper.query("bd_accountview", selectField, qFilters);
    }

    /**
     * 隐藏相关的币种字段
     */
    private void hideCurrencyFieldWithAccountChanged() {
        // Hides the currency columns only when no row's account allows all or designated
        // currencies.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("tallyentryentity");
        boolean hideField = true;
        for (DynamicObject dyo : entrys) {
            Object account = dyo.get("account");

            if (!(account instanceof DynamicObject)) {
                continue;
            }

            long accountId = ((DynamicObject)account).getLong("id");
            DynamicObjectCollection qryObj = this.getSupportCurrenciesInfo(accountId);
            if (qryObj == null || qryObj.isEmpty()) {
                continue;
            }
            Object labelTmp = qryObj.get(0).get("acctcurrency");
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
            setCurrencyFieldVisiableWithAccountChanged(false);
        }
    }

    /**
     * 设置金额表格体中币种相关字段的可见性
     *
     * @param isVisible
     */
    private void setCurrencyFieldVisiableWithAccountChanged(boolean isVisible) {
        // Row currency, rate, rate type, rate date, the local amount pair and the original amount
        // are shown or hidden as one group.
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
     * 设置币种和原币金额的可编辑性
     *
     * @param isEnable
     */
    private void setCurrencyFieldEnableWithAccountChanged(boolean isEnable, int rowIndex) {
        // Only the row currency and original amount are locked per row; rate fields keep their own
        // rules from afterAddRow.
        IFormView view = this.getView();

        BasedataEdit cusCurrencyField = view.getControl("cuscurrency");
        cusCurrencyField.setEnable(null, isEnable, rowIndex);

        DecimalEdit oriAmountField = view.getControl("oriamount");
        oriAmountField.setEnable(null, isEnable, rowIndex);
    }

    /**
     * 原币和金额存在折算倍数关系的尾差校验
     *
     * @return 错误信息
     */
    private String verifyAmountMul() {
        // Builds the submit warning listing 1-based rows whose original amount converted with the
        // row's rate does not equal the stored base amount. Returns an empty string when all rows
        // match.
        IDataModel dataModel = this.getModel();
        StringBuilder errorInfo = new StringBuilder(), count = new StringBuilder();

        Object currency = dataModel.getValue("currency_id");
        DynamicObjectCollection entrys = dataModel.getEntryEntity("tallyentryentity");

        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dyo = entrys.get(i);
            Object cusCurrency = dyo.get("cuscurrency_id");

            boolean isCurrEqual = ObjectUtils.nullSafeEquals(cusCurrency, currency);

            // Rows in the base currency are not checked.
            if (isCurrEqual) {
                continue;
            }
            BigDecimal tallyStdAmount = dyo.getBigDecimal("standardamount");
            BigDecimal loanStdAmount = dyo.getBigDecimal("loanstanamount");

            RateType rateType = RateType.getRateType(dyo.getString("ratetype"));
            IRateCalculator rateCalculator = rateType.getRateCalculator();
            BigDecimal exrate = dyo.getBigDecimal("exrate");
            BigDecimal oriAmount = dyo.getBigDecimal("oriamount");
            // Uses the header base currency's amount precision. Example: original 100, direct rate
            // 6.5, precision 2 gives 650.00; a stored debit of 650.01 flags the row.
            int precision = ((DynamicObject) dataModel.getValue("currency")).getInt("amtprecision");

            // The debit base amount is compared when nonzero; otherwise the credit one is.
            // compareTo ignores scale, so 650 and 650.00 count as equal.
            if (BigDecimal.ZERO.compareTo(tallyStdAmount) != 0) {
                if (rateCalculator.calLocAmount(exrate, oriAmount, precision).compareTo(tallyStdAmount) != 0) {
                    count.append(i + 1).append('，');
                }
            } else {
                if (rateCalculator.calLocAmount(exrate, oriAmount, precision).compareTo(loanStdAmount) != 0) {
                    count.append(i + 1).append('，');
                }
            }
        }
        if (count.length() > 0) {
            // Drops the trailing full-width comma before formatting the row list into the message.
            count.deleteCharAt(count.length() - 1);
            errorInfo.append(String.format(ResManager.loadKDString("第“%s”行原币金额、汇率、本位币金额不满足换算关系，请确认是否提交？",
                    "ManualTallyTplFormPlugin_20", "fi-fr-formplugin", new Object[0]), count));
        }
        return errorInfo.toString();
    }

    /**
     * 清空现金流量信息数据
     */
    private void clearCashFlowData() {
        // Clears the cash-flow item on every row. Each write fires the null path of
        // propertyChanged, which zeroes the amount and drops its dimensions.
        IDataModel model = this.getModel();
        DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");
        for (int i = 0; i < tallyEntry.size(); i++) {
            model.setValue("maincfitem", null, i);
        }
    }

    /**
     * 校验合计金额(本位币)整数位数
     * @param evt
     */
    private void checkStdAmountPrecision(BeforeItemClickEvent evt) {
        IDataModel model = this.getModel();
        BigDecimal stdRecAmtSum = (BigDecimal) model.getValue("amount");
        if (stdRecAmtSum != null) {
            // Integer digits are precision minus scale. Example: 12345678901234.5 has precision 15
            // and scale 1, so 14 digits, more than 13, and the click is cancelled.
            int length = stdRecAmtSum.precision() - stdRecAmtSum.scale();
            if (length > 13) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("记账明细-合计金额（本位币）超出限制。",
                                "ManualTallyTplFormPlugin_21",
                                "fi-fr-formplugin",
                                new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 封装辅助核算单据体为 Map，以辅助核算项 id 为 key，value 为 map，封装 value_id、valuenumber 或 txtval
     *
     * @param filledAss 辅助核算单据体数据
     * @return map 以辅助核算项 id 为 key，辅助核算值的 map 为 value
     */
    private Map<Long, Map<String, Object>> getFilledAssValueMap(DynamicObjectCollection filledAss) {
        // When two rows share a dimension type, the later row overwrites the earlier one in the
        // map.
        Map<Long, Map<String, Object>> filledAssValueMap = new HashMap<>(8);
        for (DynamicObject itemAssgrp : filledAss) {
            Map<String, Object> itemAssValue = new HashMap<>(2);
            Long assgrpId = itemAssgrp.getLong("fieldname_id");
            String valueType = itemAssgrp.getString("fieldname.valuetype");
            if (ValueType_3.equals(valueType)) {
                itemAssValue.put("txtval", itemAssgrp.getString("txtval"));
            } else {
                itemAssValue.put("value_id", itemAssgrp.getLong("value_id"));
                itemAssValue.put("valuenumber", itemAssgrp.getString("valuenumber"));
            }
            filledAssValueMap.put(assgrpId, itemAssValue);
        }
        return filledAssValueMap;
    }

    /**
     * Treats null and 0 alike, as the template group check requires.
     */
    public static boolean isNullOrZero(Long longValue) {
        return longValue == null || longValue == 0L;
    }

    /**
     * 根据核算组织、账簿类型、日期，返回期间
     * 期间来源于会计期间参数的会计期间类型
     * @param orgId 核算组织
     * @param bookTypeId 账簿类型
     * @param bookDate 日期
     * @return 包含 id、enddate 的期间
     */
    private DynamicObject getPriod(Long orgId, Long bookTypeId, Date bookDate) {
        // Import-time period lookup. It throws a business exception when the period type, the
        // current period or a period for the date is missing, and returns the first matching
        // period with id and end date.
        Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(orgId, bookTypeId);
        Long periodType = priodMap.get("periodType");
        if (periodType == null) {
            throw new KDBizException(ResManager.loadKDString("会计期间类型获取失败。", "ManualTallyFormPlugin_37", "fi-fr-formplugin", new Object[0]));
        }
        Date beginDate = this.getCurPeriodBeginDate(orgId, bookTypeId);
        if (beginDate == null) {
            throw new KDBizException(ResManager.loadKDString("未查询到会计期间。", "ManualTallyFormPlugin_18", "fi-fr-formplugin", new Object[0]));
        }
        DynamicObject[] periods = PeriodUtil.getPeriodByDate(bookDate, beginDate, "id,enddate", periodType);
        if (ArrayUtils.isEmpty(periods)) {
            throw new KDBizException(ResManager.loadKDString("未查询到会计期间。", "ManualTallyFormPlugin_18", "fi-fr-formplugin", new Object[0]));
        }
        return periods[0];
    }

    /**
     * 根据科目表id和编号获取末级科目id
     *
     * @param accountTableId 科目表id
     * @param acct_nums      科目编号集合
     * @param orgId          核算组织
     * @param periodEndDate  期间结束日期
     * @return 科目编号-科目id映射关系
     */
    private Map<String, Long> getAcctID(Long accountTableId, Collection<String> acct_nums, Long orgId, Date periodEndDate) {
        // Maps account numbers to leaf, enabled accounts of the given chart that the company may
        // use and that are valid on the period end date. Later rows with the same number overwrite
        // earlier ones.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter numberFilter = new QFilter("number", "in", acct_nums);
        // 科目在期间结束日有效
        QFilter dateFilter = new QFilter("startdate", "<=", periodEndDate);
        dateFilter.and(new QFilter("enddate", ">=", periodEndDate));
        QFilter[] filters = new QFilter[]{new QFilter("accounttable", "=", accountTableId), filter, enableFilter, numberFilter, new QFilter("isleaf", "=", "1"), dateFilter};
        Map<String, Long> acct = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData",
                "bd_accountview", "id, number",
                filters, null)) {
            for (Row row : ds) {
                acct.put(row.getString("number"), row.getLong("id"));
            }
        }
        return acct;
    }

    /**
     * Runs on each imported bill's raw data before field mapping. It checks the template group,
     * company and book, finds the period of the booking date, then rewrites each row's account and
     * cash-flow item to import by id instead of by number.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        log.info("ManualTallyFormPlugin beforeImportData data:" + JSON.toJSONString(data));

        // The raw values are nested maps keyed by field, such as number for base data references.
        Map<String, Object> tallyCompanyMap = (Map<String, Object>) data.get("tallycompany");
        Long orgId = 0L;
        Long bookTypeId = 0L;

        // 获取单据类型信息，看单据类型是否存在
        Map<String, String> group = (Map<String, String>) data.get("group");
        // The group must be present in the file, exist in the template group table and be a leaf.
        // Each failure raises an exception that rejects the bill.
        if (group == null) {
            log.info("模板中模式单据类别字段不存在");
            throw new KDBizException(ResManager.loadKDString( "模板中必须包含模式单据类别。", "ManualTallyTplListPlugin_10", "fi-fr-formplugin", new Object[0]));
        }
        String number = group.get("number");
        // Reads the group straight from the table through the fi route, matching by number.
        DataSet dataSet = DB.queryDataSet(this.getClass() + ".beforeImportData()", DBRoute.of("fi")
                , "select fid,fnumber,fname,fisleaf from t_fr_manual_tplgroup  where fnumber = ?", new Object[] {number});
        if (dataSet.hasNext()) {
            Row next = dataSet.next();
            // 获取单据类型的是否是末级
            Boolean fisleaf = next.getBoolean("fisleaf");
            if (!fisleaf) {
                throw new KDBizException(ResManager.loadKDString("模式单据类别请选择末级节点。", "ManualTallyTplListPlugin_8", "fi-fr-formplugin", new Object[0]));
            }
        } else {
            log.info("模式单据类别:[" + number + "]不存在");
            throw new KDBizException(ResManager.loadKDString("模式单据类别编码不存在。", "ManualTallyTplListPlugin_9", "fi-fr-formplugin", new Object[0]));
        }

        // 2.校验核算组织编码，核算组织是否存在，账簿类型编码，账簿类型是否存在
        if (null == tallyCompanyMap) {
            // 模板中没有核算组织时，取界面上已选择的核算组织和账簿类型
            if (getModel().getValue("id") != null) {
                // Without a company in the file, the bill's current company and book type are
                // used, but only when the model already has an id. Otherwise both stay 0.
                Object orgObj = getModel().getValue("tallycompany_id");
                Object bookTypeObj = getModel().getValue("accountbook_id");
                if (orgObj != null) {
                    orgId = Long.valueOf(orgObj.toString());
                }
                if (bookTypeObj != null) {
                    bookTypeId = Long.valueOf(bookTypeObj.toString());
                }
            }
        } else {
            String orgNumber = (String) tallyCompanyMap.get("number");

            // The company is matched by number in bos_org; an unknown number stops the import with
            // the number in the message.
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
            if (null == orgObj) {
                throw new KDBizException(String.format(ResManager.loadKDString( "编码为“%s”的核算组织不存在。", "ManualTallyFormPlugin_25", "fi-fr-formplugin", new Object[0]), orgNumber));
            }
            orgId = orgObj.getLong("id");

            AccountBookInfo bookInfo = null;

            if (data.get("accountbook") == null) {
                throw new KDBizException(ResManager.loadKDString("该核算组织对应的账簿数据未找到。", "ManualTallyFormPlugin_26", "fi-fr-formplugin", new Object[0]));
            }
            Map<String, Object> bookType = (Map<String, Object>) data.get("accountbook");
            String bookTypeNum = (String) bookType.get("number");
            // The book record is looked up from the company and book type numbers. A record with
            // id 0 or enable 0 counts as not found.
            bookInfo = new AccountBookInfo(orgNumber, bookTypeNum);

            if (null == bookInfo || bookInfo.getId() == 0L || "0".equals(bookInfo.getEnable())) {
                throw new KDBizException(ResManager.loadKDString("该核算组织对应的账簿数据未找到。", "ManualTallyFormPlugin_26", "fi-fr-formplugin", new Object[0]));
            }
            bookTypeId = bookInfo.getBookTypeId();
        }
        // 3.查询期间
        // 3.1 获取记账日期
        Date bookDate = (Date) getModel().getValue("bookdate");
        // A booking date in the file overrides the model's date. Strings are parsed with the
        // accepted patterns, tried in order; a string matching none of them is rejected.
        Object bookDateObj = data.get("bookdate");
        if (bookDateObj instanceof String) {
            String bookDateStr = (String) bookDateObj;
            try {
                bookDate = DateUtils.parseDate(bookDateStr, ManualTallyTplFormPlugin.DATE_PARSE_PATTERNS);
            } catch (ParseException ex) {
                throw new KDBizException(ResManager.loadKDString("记账日期格式不正确。", "ManualTallyTplFormPlugin_22", "fi-fr-formplugin", new Object[0]));
            }
        } else if (bookDateObj instanceof Date) {
            bookDate = (Date) bookDateObj;
        }

        // The period of the booking date gives the chart of accounts and the date on which
        // accounts must be valid.
        DynamicObject period = getPriod(orgId, bookTypeId, bookDate);
        Long periodId = period.getLong("id");
        Date periodEndDate = period.getDate("enddate");

        // 4.获取科目表
        Long accountTableId = getAccountTableId(orgId, bookTypeId, periodId);

        // 5.科目核对
        List<Map<String, Object>> entries = (List<Map<String, Object>>) data.getOrDefault("tallyentryentity"
                , Collections.emptyList());
        // Distinct account numbers of all rows are resolved in a single query instead of one per
        // row.
        Set<String> accountNums = entries.stream().map(entry -> (Map<String, Object>) entry.get("account"))
                .map(accountValue -> (String) accountValue.get("number")).collect(Collectors.toSet());
        Map<String, Long> acctID = getAcctID(accountTableId, accountNums, orgId, periodEndDate);

        // 6.现金流核对
        Set<String> maincfitemNums = entries.stream().filter(r -> r.get("maincfitem") != null).map(entry -> (Map<String, Object>) entry.get("maincfitem"))
                .map(maincfitemValue -> (String) maincfitemValue.get("number")).collect(Collectors.toSet());
        // Cash-flow item numbers are resolved to the version of the period. With no items the map
        // stays empty.
        Map<String, CashFlowItemVO> cashFlowCashMap = new HashMap<>(maincfitemNums.size());
        if (!maincfitemNums.isEmpty()) {
            cashFlowCashMap = CashFlowItemHelper.loadForVersion(maincfitemNums.toArray(new String[0]), orgId, period.getLong("id"));
        }

        // 7.校验通过后修改数据
        for (Map<String, Object> obj : entries) {
            // 8.科目校验并设置id
            Map<String, Object> account = (Map<String, Object>) obj.get("account");
            String accountNum = (String) account.get("number");
            // An unknown or non-leaf account number rejects the bill with the number in the
            // message.
            if (!acctID.containsKey(accountNum)) {
                // 如果科目编号不存在则直接报错
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "该组织下未找到编码为：%s的科目数据，或该科目不是明细科目。", "ManualTallyFormPlugin_23", "fi-fr-formplugin", new Object[0]), accountNum));
            }
            // importprop set to id makes the import use the resolved id instead of matching the
            // number again.
            account.put("id", acctID.get(accountNum));
            account.put("importprop", "id");

            // 9.现金流核对并设置id
            Map<String, Object> maincfitem = (Map<String, Object>) obj.get("maincfitem");
            // Rows without a cash-flow item, or whose item number has no version for the period,
            // keep the raw value for the normal number lookup.
            if (maincfitem == null)
                continue;
            String maincfitemNum = (String) maincfitem.get("number");
            if (!cashFlowCashMap.containsKey(maincfitemNum)) {
                continue;
            }

            maincfitem.put("id", cashFlowCashMap.get(maincfitemNum).getId());
            maincfitem.put("importprop", "id");
        }

    }
    
    /**
     * After import, dimension value numbers are resolved to ids. The bill is then forced to draft
     * status, marked as imported (importtag 1) and marked unverified (verifytag N).
     */
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        initAsstTypeSubEntryAction(e);
        
        model.setValue("status", BillStatusEnum.DRAFT_STATUS.getType());
		model.setValue("importtag", IMPORTTAG_Y);
		model.setValue("verifytag", "N");
    }

    /**
     * Resolves the imported value numbers of each tally row's assistant sub-entries to record ids
     * and cancels the import with a message where a number matches no record or several records.
     */
    private void initAsstTypeSubEntryAction(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        DynamicObject tallyCompany = (DynamicObject)model.getValue("tallycompany");
        Map<String, Object> sourceData = e.getSourceData();
        List<?> entryTallyJsonArray = (List)sourceData.get("tallyentryentity");
        if (entryTallyJsonArray != null && !entryTallyJsonArray.isEmpty()) {
            // Bill-level row number used in cancel messages when a sub-row carries none. It
            // defaults to 0.
            int rowNum = (Integer)sourceData.getOrDefault("rowNum", 0);
            // Ids present in the imported rows mark existing rows being updated; rows with id 0
            // are new.
            Set<Long> updataSet = new HashSet(entryTallyJsonArray.size());

            int i;
            for(i = 0; i < entryTallyJsonArray.size(); ++i) {
                Object o = entryTallyJsonArray.get(i);
                if (o instanceof Map) {
                    Map<?, ?> jsonObject = (Map)o;
                    Object id = jsonObject.get("id");
                    if (id != null && StringUtils.isNumeric(id.toString())) {
                        updataSet.add(Long.parseLong(id.toString()));
                    }
                }
            }

            // Rows new in this import or named by id, in model order. Row i is paired with
            // imported row i, so this relies on both lists keeping the same order.
            List<DynamicObject> tallyEntries = (List)model.getEntryEntity("tallyentryentity").stream().filter((p) -> {
                return p.getLong("id") == 0L || updataSet.contains(p.getLong("id"));
            }).collect(Collectors.toList());

            for(i = 0; i < tallyEntries.size(); ++i) {
                Object entryTally = entryTallyJsonArray.get(i);
                if (entryTally instanceof Map) {
                    Map<?, ?> entryTallyJsonObject = (Map)entryTally;
                    DynamicObject tallyRow = tallyEntries.get(i);
                    Object subEntryObject = entryTallyJsonObject.get("asstactentry");
                    // Sub-entry rows are paired the same way: new or listed sub-rows, by position.
                    List<?> subEntryJsonArray = subEntryObject instanceof List ? (List)subEntryObject : Collections.emptyList();
                    Set<Long> subEntryUpdataSet = new HashSet(subEntryJsonArray.size());

                    int i1;
                    for(i1 = 0; i1 < subEntryJsonArray.size(); ++i1) {
                        Object o = subEntryJsonArray.get(i1);
                        if (o instanceof Map) {
                            Map<?, ?> jsonObject = (Map)o;
                            Object id = jsonObject.get("id");
                            if (id != null && StringUtils.isNumeric(id.toString())) {
                                subEntryUpdataSet.add(Long.parseLong(id.toString()));
                            }
                        }
                    }

                    List<DynamicObject> subEntry = (List)tallyRow.getDynamicObjectCollection("asstactentry").stream().filter((p) -> {
                        return p.getLong("id") == 0L || subEntryUpdataSet.contains(p.getLong("id"));
                    }).collect(Collectors.toList());

                    for(i1 = 0; i1 < subEntry.size(); ++i1) {
                        DynamicObject row = subEntry.get(i1);
                        Object o = subEntryJsonArray.get(i1);
                        if (o instanceof Map) {
                            Map<String, Object> subEntryJsonObject = (Map)o;
                            // Messages are filed under the sub-row's own rowNum when given, else
                            // under the bill's.
                            int subIndex = (Integer)subEntryJsonObject.getOrDefault("rowNum", rowNum);
                            String valueType = row.getString("fieldname.valuetype");
                            String asstTypeNumber = row.getString("fieldname.number");
                            String number = row.getString("valuenumber");
                            // Sub-rows without a value number (empty, or text types) are skipped.
                            if (!StringUtils.isEmpty(number)) {
                                if (ValueType_1.equals(valueType)) {
                                    String valueSource = row.getString("fieldname.valuesource.number");
                                    // Type 1 dimensions search the entity named by the type's
                                    // value source, by that entity's number property, limited by
                                    // the company's base data filter when a company is set.
                                    BasedataEntityType refMainType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(valueSource);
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

                                    DynamicObject[] asstTypes = BusinessDataServiceHelper.load(valueSource, "id", new QFilter[]{qFilter});
                                    // Exactly one match sets the id. Zero or several matches add a
                                    // message with the type number, the value number and, for
                                    // several, the count, then cancel the import.
                                    if (asstTypes.length == 1) {
                                        row.set("value_id", asstTypes[0].getLong("id"));
                                    } else {
                                        String message;
                                        if (asstTypes.length > 1) {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number, asstTypes.length);
                                        } else {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                        }

                                        this.addCancelMessage(e, subIndex, message);
                                        e.setCancel(true);
                                    }
                                } else if (ValueType_2.equals(valueType)) {
                                    Long asstTypeId = row.getLong("fieldname.id");
                                    // Type 2 dimensions look up the type's assistant group first,
                                    // then search bos_assistantdata_detail by number within that
                                    // group and the company's assistant data filter.
                                    DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype.id", new QFilter[]{new QFilter("id", "=", asstTypeId)});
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

                                    DynamicObject[] asstTypes = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id", new QFilter[]{qFilter});
                                    if (asstTypes.length == 1) {
                                        row.set("value_id", asstTypes[0].getLong("id"));
                                    } else {
                                        String message;
                                        if (asstTypes.length > 1) {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number, asstTypes.length);
                                        } else {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                        }

                                        this.addCancelMessage(e, subIndex, message);
                                        e.setCancel(true);
                                    }
                                }
                            }
                        }
                    }

                    // The same resolution runs for the cash-flow dimension sub-entry, using its
                    // main-prefixed fields.
                    Object mainSubEntryObject = entryTallyJsonObject.get("mainasstactentry");
                    List<?> mainSubEntryJsonArray = mainSubEntryObject instanceof List ? (List)mainSubEntryObject : Collections.emptyList();
                    Set<Long> mainSubEntryUpdataSet = new HashSet(mainSubEntryJsonArray.size());

                    int i2;
                    for(i2 = 0; i2 < mainSubEntryJsonArray.size(); ++i2) {
                        Object o = mainSubEntryJsonArray.get(i2);
                        if (o instanceof Map) {
                            Map<?, ?> jsonObject = (Map)o;
                            Object id = jsonObject.get("id");
                            if (id != null && StringUtils.isNumeric(id.toString())) {
                                mainSubEntryUpdataSet.add(Long.parseLong(id.toString()));
                            }
                        }
                    }

                    List<DynamicObject> mainSubEntry = (List)tallyRow.getDynamicObjectCollection("mainasstactentry").stream().filter((p) -> {
                        return p.getLong("id") == 0L || mainSubEntryUpdataSet.contains(p.getLong("id"));
                    }).collect(Collectors.toList());

                    for(i2 = 0; i2 < mainSubEntry.size(); ++i2) {
                        DynamicObject row = mainSubEntry.get(i2);
                        Object o = mainSubEntryJsonArray.get(i2);
                        if (o instanceof Map) {
                            Map<String, Object> mainSubEntryJsonObject = (Map)o;
                            int subIndex = (Integer)mainSubEntryJsonObject.getOrDefault("rowNum", rowNum);
                            String valueType = row.getString("mainfieldname.valuetype");
                            String asstTypeNumber = row.getString("mainfieldname.number");
                            String number = row.getString("mainnumber");
                            if (!StringUtils.isEmpty(number)) {
                                if (ValueType_1.equals(valueType)) {
                                    String valueSource = row.getString("mainfieldname.valuesource.number");
                                    BasedataEntityType refMainType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(valueSource);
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

                                    DynamicObject[] mainAsstTypes = BusinessDataServiceHelper.load(valueSource, "id", new QFilter[]{qFilter});
                                    if (mainAsstTypes.length == 1) {
                                        row.set("mainvalue_id", mainAsstTypes[0].getLong("id"));
                                    } else {
                                        String message;
                                        if (mainAsstTypes.length > 1) {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number, mainAsstTypes.length);
                                        } else {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                        }

                                        this.addCancelMessage(e, subIndex, message);
                                        e.setCancel(true);
                                    }
                                } else if (ValueType_2.equals(valueType)) {
                                    Long asstTypeId = row.getLong("mainfieldname.id");
                                    DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype.id", new QFilter[]{new QFilter("id", "=", asstTypeId)});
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

                                    DynamicObject[] asstTypes = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id", new QFilter[]{qFilter});
                                    if (asstTypes.length == 1) {
                                        row.set("mainvalue_id", asstTypes[0].getLong("id"));
                                    } else {
                                        String message;
                                        if (asstTypes.length > 1) {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，匹配到%3$s条数据。", "ManualTallyFormPlugin_38", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number, asstTypes.length);
                                        } else {
                                            message = String.format(ResManager.loadKDString("核算维度%1$s的值编码：%2$s，未匹配到数据。", "ManualTallyFormPlugin_46", "fi-fr-formplugin", new Object[0]), asstTypeNumber, number);
                                        }

                                        this.addCancelMessage(e, subIndex, message);
                                        e.setCancel(true);
                                    }
                                }
                            }
                        }
                    }

                    // Both description cells are rebuilt from the paired sub-rows, so they show
                    // the resolved values.
                    String desc = AsstactTypeUtil.getDesc(subEntry);
                    String mainDesc = AsstactTypeUtil.getDescMain(mainSubEntry);
                    tallyRow.set("assgrpdesc", desc);
                    tallyRow.set("maincfassgrp", mainDesc);
                }
            }
        }

    }

    /**
     * Appends to the row's message list, creating it when the row has none yet, so several
     * failures on one row are all reported.
     */
    private void addCancelMessage(@NotNull ImportDataEventArgs e, int index, @NotNull String message) {
        Map<Integer, List<String>> cancelMessages = e.getCancelMessages();
        List<String> rowMessages = cancelMessages.getOrDefault(index, new ArrayList<>(1));
        rowMessages.add(message);
        cancelMessages.put(index, rowMessages);
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        // Narrows the base data matches found for a tally row's account and cash-flow item to a
        // single id valid for the bill's company, book and booking period.
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        boolean hasAccountOrMaincfitem = searchResult.keySet().stream().anyMatch(p -> "maincfitem".equals(p.getFieldKey()) || "account".equals(p.getFieldKey()));
        // Adjusts only when the search found something and includes an account or cash-flow item
        // key.
        boolean needAdjust = !searchResult.isEmpty() && hasAccountOrMaincfitem && searchResult.values().stream().anyMatch(p -> !p.isEmpty());
        RowMapper source1 = (RowMapper) e.getSource();
        DynamicObject targetObj = source1.getTargetObj();
        // Only tally rows are handled. Company, book type and booking date are read from the
        // parent bill.
        if ("tallyentryentity".equals(targetObj.getDataEntityType().getName()) && needAdjust) {
            targetObj = (DynamicObject) targetObj.getParent();
            //单据日期
            Date newBookDate = targetObj.getDate("bookdate");
            //父级源数据中有记账日期时，以其为准
            if (source1.getParent() != null && source1.getParent().getSourceObj() != null) {
                // A booking date in the parent source row wins. A string that no accepted pattern
                // parses aborts with an exception; a value of any other type is logged and the
                // bill's date is kept.
                Map<String, Object> sourceObj = source1.getParent().getSourceObj();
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
            // Missing company, book, period type or period only logs and returns, leaving the
            // search results unchanged for the import's own checks.
            if (tallyCompany == null || accountBook == null) {
                String msg = ResManager.loadKDString("导入单据，核算组织或者账簿类型为空。", "ManualTallyFormPlugin_59", "fi-fr-formplugin", new Object[]{});
                log.error(msg);
                return;
            }
            long companyId = tallyCompany.getLong("id");
            long bookTypeId = accountBook.getLong("id");

            Map<String, Long> priodMap = AccountBookUtil.getPriodWithBook(companyId, bookTypeId);
            Long periodType = priodMap.get("periodType");
            if (periodType == null || periodType.equals(0L)) {
                String msg = String.format(ResManager.loadKDString("导入单据，找不到会计期间类型。companyId:%1$s,bookTypeId:%2$s。", "ManualTallyFormPlugin_60", "fi-fr-formplugin", new Object[]{}), companyId, bookTypeId);
                log.error(msg);
                return;
            }
            //获取当前期间开始日期
            Date beginDate = getCurPeriodBeginDate(companyId, bookTypeId);
            // query periods
            DynamicObject[] periods = null;
            if (newBookDate != null && beginDate != null) {
                periods = PeriodUtil.getPeriodByDate(newBookDate, beginDate, "id,enddate", periodType);
            }
            if (periods == null || periods.length == 0) {
                String msg = String.format(ResManager.loadKDString("导入单据，找不到会计期间。newBookDate:%1$s,beginDate:%2$s,periodType:%3$s。", "ManualTallyFormPlugin_61", "fi-fr-formplugin", new Object[]{}), newBookDate, beginDate, periodType);
                log.error(msg);
                return;
            }

            DynamicObject period = periods[0];
            Long periodId = period.getLong("id");
            Date periodEndDate = period.getDate("enddate");



            // Example: cash-flow candidates 11 and 12. If the filter keeps only 12, the result is
            // 12; if it keeps none, 11 stays as the first original candidate; if it keeps both, 11
            // is taken and logged.
            searchResult.forEach((k, v) -> {
                if ("maincfitem".equals(k.getFieldKey())) {
                    if (v.isEmpty()) {
                        return;
                    }
                    if (v.size() > 1) {
                        String msg = String.format(ResManager.loadKDString("导入的主表项目存在多个值，【%s】。", "ManualTallyFormPlugin_62", "fi-fr-formplugin", new Object[]{}), org.apache.commons.lang3.StringUtils.join(v, ","));
                        log.info(msg);
                    }
                    List<Long> ids = v.stream().map(p -> (Long) p).collect(Collectors.toList());
                    // Candidates are filtered by company, enabled, leaf, isprefit false and
                    // direction not b.
                    List<Long> maincfitemIds = checkMaincfitemID(ids, companyId);

                    if (maincfitemIds.size() > 1) {
                        String msg = String.format(ResManager.loadKDString("导入的主表项目经过滤后还存在多条情况【%s】，取第一条数据。", "ManualTallyFormPlugin_63", "fi-fr-formplugin", new Object[]{}), org.apache.commons.lang3.StringUtils.join(ids, ","));
                        log.error(msg);
                        searchResult.put(k, Collections.singletonList(maincfitemIds.get(0)));
                    } else if (maincfitemIds.size() == 0) {
                        String msg = ResManager.loadKDString("导入的主表项目不满足条件,取第一条数据系统过滤出来的第一条数据。", "ManualTallyFormPlugin_64", "fi-fr-formplugin", new Object[]{});
                        log.error(msg);
                        searchResult.put(k, Collections.singletonList(ids.get(0)));
                    } else {
                        searchResult.put(k, Collections.singletonList(maincfitemIds.get(0)));
                    }
                } else if ("account".equals(k.getFieldKey())) {
                    if (v.isEmpty()) {
                        return;
                    }
                    if (v.size() > 1) {
                        String msg = String.format(ResManager.loadKDString("导入的科目存在多个值，【%s】。", "ManualTallyFormPlugin_65", "fi-fr-formplugin", new Object[]{}), org.apache.commons.lang3.StringUtils.join(v, ","));
                        log.info(msg);
                    }

                    List<Long> ids = v.stream().map(p -> (Long) p).collect(Collectors.toList());

                    // Accounts are filtered by the chart of accounts of the period, company,
                    // enabled, leaf and validity on the period end date, then reduced the same way
                    // as cash-flow items.
                    Long accountTableId = getAccountTableId(companyId, bookTypeId, periodId);
                    List<Long> acctID = checkAcctID(accountTableId, ids, companyId, periodEndDate);
                    if (acctID.size() > 1) {
                        String msg = String.format(ResManager.loadKDString("导入的科目经过滤后还存在多条情况【%s】，取第一条数据。", "ManualTallyFormPlugin_66", "fi-fr-formplugin", new Object[]{}), org.apache.commons.lang3.StringUtils.join(ids, ","));
                        log.error(msg);
                        searchResult.put(k, Collections.singletonList(acctID.get(0)));
                    } else if (acctID.size() == 0) {
                        String msg = ResManager.loadKDString("导入的科目不满足条件,取第一条数据系统过滤出来的第一条数据。", "ManualTallyFormPlugin_67", "fi-fr-formplugin", new Object[]{});
                        log.error(msg);
                        searchResult.put(k, Collections.singletonList(ids.get(0)));
                    } else {
                        searchResult.put(k, Collections.singletonList(acctID.get(0)));
                    }

                }
            });

        }

    }



    /**
     * Delegates to the base class; initial import data needs no changes here.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }

    /**
     * Keeps the ids that the company may use and that are enabled, leaf, have isprefit false and a
     * direction other than b. The order comes from the query, not from the input list.
     */
    private List<Long> checkMaincfitemID(@NotNull List<Long> ids, Long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        QFilter filter1 = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("id", "in", ids);
        QFilter filter3 = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", false))
                .and(new QFilter("direction", "!=", "b"));
        QFilter[] filters = {filter, filter1, filter2, filter3};
        List<Long> acct = new ArrayList<>(ids.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData", "gl_cashflowitem", "id", filters, null)) {
            for (Row row : ds) {
                acct.add(row.getLong("id"));
            }
        }
        return acct;
    }

    /**
     * Chart of accounts of the company's book for the period. A result of 0 stops the import with
     * a configuration error.
     */
    private Long getAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
        Long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        if (accountTableId == 0) {
            throw new KDBizException(ResManager.loadKDString("请先在会计账簿配置科目表。", "ManualTallyFormPlugin_8", "fi-fr-formplugin", new Object[0]));
        }
        return accountTableId;
    }

    /**
     * Keeps the candidate account ids that belong to the chart and the company, are enabled and
     * leaf, and whose validity range covers the period end date.
     */
    private List<Long> checkAcctID(Long accountTableId, @NotNull List<Long> ids, Long orgId, Date periodEndDate) {
        //基础数据过滤
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter filter1 = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("id", "in", ids);
        //日期过滤(期间结束日期必须在科目有效日期之间)
        QFilter dateFilter = new QFilter("startdate", "<=", periodEndDate);
        dateFilter.and(new QFilter("enddate", ">=", periodEndDate));
        QFilter[] filters = {
                new QFilter("accounttable", "=", accountTableId),
                filter,
                filter1,
                filter2,
                new QFilter("isleaf", "=", "1"),
                dateFilter
        };
        List<Long> acct = new ArrayList<>(ids.size());
        try (
                DataSet ds = QueryServiceHelper.queryDataSet("ManualTallyFormPlugin.beforeImportData", "bd_accountview", "id",
                        filters, null)) {
            for (Row row : ds) {
                acct.add(row.getLong("id"));
            }
        }
        return acct;
    }
}
