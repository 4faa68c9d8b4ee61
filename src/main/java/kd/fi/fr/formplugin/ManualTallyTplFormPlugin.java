package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistEntryVO;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;
import kd.fi.fr.listener.BeforeExpItemF7SelectListener;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.FormOperateUtil;
import org.apache.commons.lang3.time.DateUtils;

/**
 * This form plugin handles the manual tally template. It filters F7 lists for organisation, book,
 * currency, account and period, and handles entry double-clicks, copying and confirmation
 * callbacks.
 */
public class ManualTallyTplFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
	
	private static final Log log = LogFactory.getLog(ManualTallyTplFormPlugin.class);
	
	// 账户选择变更事件的回调id
	private static final String CALLBACKID_ACCOUNT_CHANGED = "accountChanged";
	
	// 提交操作的回调id
	private static final String CALLBACKID_ACCOUNT_SUBMIT = "submit";
	
	// 联动关系业务单据的应用编码fr
	private static final String APP_NUMBER = "fr";
	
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
	 * This value is stored under CACHE_IS_SUBMIT before submit is invoked again.
	 */
	private static final String SUBMIT_FLAG = "1";
	
	// 分录联动设置
	private static final String BAR_SETTINGS = "bar_settings";
	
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
	
	@Override
	public void registerListener(EventObject evt) {
		// 核算维度、主核算维度、切换申请人、摘要的点击事件
		addClickListeners(new String[] { KEY_ASSGRPDESC, KEY_MAINASSGRPDESC, KEY_CHANGEAPPLIER, KEY_ABSTRACT });
		// This listens for the voucher button and the entry link settings toolbar items.
		addItemClickListeners(new String[] { "createvoucher", BAR_SETTINGS });
		BasedataEdit maincf = getView().getControl("maincfitem");
		// The main item F7 offers only leaf items that are not prefit, whose direction is not "b",
		// and that belong to the current version's end date.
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
		EntryGrid entryGrid = getView().getControl(ENTRY_TALLY);
		// 分录双击事件
		entryGrid.addRowClickListener(this);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		BasedataEdit tallycompany = (BasedataEdit) getControl("tallycompany");
		tallycompany.addBeforeF7SelectListener(this);
		BasedataEdit biztype = (BasedataEdit) getControl("accountbook");
		biztype.addBeforeF7SelectListener(this);
		BasedataEdit currency = (BasedataEdit) getControl("cuscurrency");
		currency.addBeforeF7SelectListener(this);
		BasedataEdit account = (BasedataEdit) getControl("account");
		account.addBeforeF7SelectListener(this);
		BasedataEdit biztypeF7 = (BasedataEdit) this.getControl("biztype");
		biztypeF7.addBeforeF7SelectListener(new BeforeBusItemF7SelectListener(this.getView(), "fr_manualtallybill", "tallycompany", "org"));
		BasedataEdit expenseItemF7 = (BasedataEdit) this.getControl("bizdetailtype");
		expenseItemF7.addBeforeF7SelectListener(new BeforeExpItemF7SelectListener(this.getView(), "fr_manualtallybill", "tallycompany", "org", "biztype"));
		// The plugin also listens for item clicks on the main toolbar and the entry toolbar.
		addItemClickListeners(new String[] {"tbmain", "advcontoolbarap"});
		BasedataEdit periodF7 = (BasedataEdit) getControl("period");
		periodF7.addBeforeF7SelectListener(this);
	}
	
	// 创建单据
	@Override
	public void afterCreateNewData(EventObject e) {
		// A new bill starts with the linked, currency, expiry date and cash flow fields hidden,
		// and with business detail disabled.
		super.afterCreateNewData(e);
		iniBillInfo();
		setLinkedFieldVisiableWithAccountChanged(false, null);
		setCurrencyFieldVisiableWithAccountChanged(false);
		setBizProjectEnable(false);
		setExpiredateVisible(false);
		setCashFlowVisible(false);
		
	}
	
	/**
	 * Business detail is editable only while a business type is set.
	 */
	private void setBizProjectEnable(boolean b) {
		getView().setEnable(b, new String[] {"bizdetailtype"});
	}
	
	// 费用到期日
	private void setExpiredateVisible(boolean b) {
		getView().setVisible(b, new String[] {"expiredate"});
	}
	
	private void setCashFlowVisible(boolean b) {
		//设置现金流量主表项目相关字段的可见性
		getView().setVisible(b, new String[] {"maincfitem"});
		getView().setVisible(b, new String[] {"maincfassgrp"});
		getView().setVisible(b, new String[] {"maincfamount"});
	}

	// 复制单据，重新设置所需数据
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// This page cache marker records that the bill was created by copying.
		this.getView().getPageCache().put("iscopy", "1");
		IDataModel model = getModel();
		initApplierBaseInfo(Caller_CreateNew);
		// The primary key of the bill being shown is used to rebuild the copied sub-entries.
		Long sourceId = (Long) ((BillShowParameter) getView().getFormShowParameter()).getPkId();
		rebuildSubEntryData(sourceId, model);
		DynamicObject accountBook = (DynamicObject) model.getValue("accountbook");
		DynamicObject tallyCompany = (DynamicObject) model.getValue("tallycompany");
		if (accountBook != null && tallyCompany != null){
			long bookTypeId = accountBook.getLong("id");
			long orgId = tallyCompany.getLong("id");
			Map<String,Long> priodMap = AccountBookUtil.getPriodWithBook(orgId,bookTypeId);
			Long periodType = priodMap.get("periodType");
			Date beginDate = getCurPeriodBeginDate(orgId, bookTypeId);
			// The period is reset from today's date only when both the period type and the current
			// period's begin date are known.
			if(periodType != null && beginDate != null){
				setPeriodWithDateChanged(new Date(), beginDate, periodType);
			}
		}
		
		// 复制时将主表项目置换为当前版本
		DynamicObjectCollection currTallyEntries = model.getEntryEntity(ENTRY_TALLY);
		// 按编码查找当前版本的主表项目
		DynamicObject org = (DynamicObject) model.getValue("tallycompany");
		Set<String> maincfitemNums = currTallyEntries.stream().filter(r -> r.get("maincfitem") != null)
				.map(obj -> (DynamicObject) obj.get("maincfitem"))
				.map(maincfitem1 -> (String) maincfitem1.get("number")).collect(Collectors.toSet());
		// Items are looked up by number for the version in force one day before
		// AccountRefUtils.getEndDate(), and only leaf items are kept. A number with no leaf in
		// that version is missing from the map, and its row is cleared below.
		Map<String, CashFlowItemVO> cashFlowItemVOMap = CashFlowItemHelper.loadForVersion(maincfitemNums.toArray(new String[0]),
				org.getLong("id"), DateUtils.addDays(AccountRefUtils.getEndDate(), -1), vo -> vo.getLeaf());
		for (int i = 0;i < currTallyEntries.size();i++){
			// Each copied row's rate date is reset to the bill's book date.
			model.setValue("ratedate", getModel().getValue("bookdate"), i);
			DynamicObject tallyRow = (DynamicObject) currTallyEntries.get(i);
			DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
			if (maincfitem != null) {
				String maincfitemNumber = (String)maincfitem.get("number");
				long oldmaincfitemId = maincfitem.getLong("id");
				if (cashFlowItemVOMap.containsKey(maincfitemNumber)) {

					CashFlowItemVO cashFlowItemVO = cashFlowItemVOMap.get(maincfitemNumber);
					// The same number with a different id means the copied item belongs to an
					// older version, so the row is moved to the current item and its dimensions
					// are rebuilt.
					if (oldmaincfitemId != cashFlowItemVO.getId().longValue()) {
						// 版本不同，更新为当前版本的主表项目
						model.setValue("maincfitem", cashFlowItemVO.getId(), i);
						// 更新主表核算维度
						DynamicObjectCollection mainasstacts = tallyRow.getDynamicObjectCollection(ENTRY_MAINASSTACT);
						// This snapshots the old main dimension rows by dimension type id before
						// the collection is cleared. Rows without a dimension type cannot be
						// matched and are dropped.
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
							// Values carry over only for dimension types the new version still
							// has. Types added in the new version start empty.
							if (map.containsKey(assistEntry.getAssistTypeId())){
								DynamicObject main = map.get(assistEntry.getAssistTypeId());
								assist.set("mainvalue_id", main.get("mainvalue_id"));
								assist.set("mainnumber",main.get("mainnumber"));
							}
						}
						String mainDesc = AsstactTypeUtil.getDescMain(mainasstacts);
						tallyRow.set("maincfassgrp", mainDesc);
						
					}

				} else  {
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
		// Copied business detail and business type values are kept only if their enable flag is
		// "1".
		if (bizDetailType != null &&!"1".equals(bizDetailType.get("enable"))) {
			model.setValue("bizdetailtype", null);
		}
		//业务分类
		DynamicObject bizType = (DynamicObject) model.getValue("biztype");
		if (bizType != null&&!"1".equals(bizType.get("enable"))) {
			model.setValue("biztype",null);
		}
		priceBackCalAction(true);
		// This runs after the checks above, so a business type that was just cleared also disables
		// the business detail field.
		DynamicObject biztype = (DynamicObject) getModel().getValue("biztype");
		if (biztype != null){
			setBizProjectEnable(true);
		}else {
			setBizProjectEnable(false);
		}
		getView().updateView("flexpanelap");
	}

	/**
	 * 校验主表中现金流项目是不是末级节点
	 *
	 * @param rowIndex 分录行号
	 * @param maincfitemNumber 主表项目编码
	 */
	private void verifyCashFlowItemIsLeafWhenCopy(int rowIndex, String maincfitemNumber) {
		DynamicObject maincfitem = (DynamicObject) getModel().getValue("maincfitem", rowIndex);
		// The notice is shown both for a non-leaf item and for a missing item.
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
		DynamicObjectCollection sourceTallyEntries = getModel().getEntryEntity(ENTRY_TALLY);
		StringBuffer line = new StringBuffer();
		for (int i = 0;i < sourceTallyEntries.size();i++) {
			DynamicObject tallyRow = (DynamicObject) sourceTallyEntries.get(i);
			DynamicObject accountObj = tallyRow.getDynamicObject("account");
			// 当科目为空时，不必去关心这行
			if (accountObj != null) {
				DynamicObject maincfitem = tallyRow.getDynamicObject("maincfitem");
				if (maincfitem != null) {
					String maincfitemNumber = (String) maincfitem.get("number");
					QFilter filter = new QFilter("number", "=", maincfitemNumber);
					DynamicObject isLeaf = QueryServiceHelper.queryOne("gl_cashflowitem",
							"isleaf", new QFilter[] {filter});
					Boolean isLeafResult = (Boolean) isLeaf.get(0);
					if (!isLeafResult) {
						// Failing rows are collected as 1-based numbers with a trailing comma. For
						// example, failures at indexes 0 and 2 give "1,3," which is trimmed to
						// "1,3" below.
						line.append(i + 1).append(",");
					}
				}
			}

		}
		if (!StringUtils.isEmpty(line)) {
			String lines = line.toString();
			lines = lines.substring(0, lines.length() - 1);
			getView().showErrorNotification(
					String.format(
							ResManager.loadKDString("第%s行主表项目必须是末级节点，才可提交。",
									"ManualTallyTplFormPlugin_1",
									"fi-fr-formplugin", new Object[0]),
							lines));
			// Cancelling the click stops the submit while any collected row remains.
			evt.setCancel(true);

		}
	}
	
	// 绑定数据后字段控制、业务关联单据缓存等处理
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = getModel();
		DynamicObjectCollection tallyEntries = model.getEntryEntity(ENTRY_TALLY);
		// 设置日期控制
		dateControl();
		
		fieldEditControl();
		putCache();
		//初始化申请人基础信息
		initApplierBaseInfo(Caller_BindData);
		// 设置币别字段是否显示和动作
		for (int i = 0; i < tallyEntries.size(); i++) {
			DynamicObject row = tallyEntries.get(i);
			DynamicObject account = (DynamicObject) row.getDynamicObject("account");
			// Rows without an account keep their current currency and linked-field state.
			if (account != null) {
				Long accountId = account.getLong("id");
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
		// The expiry date is hidden when accheckVerify fails, and the cash flow fields are hidden
		// when cashFlowVerify fails.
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
		// The copy marker here is a Boolean custom show parameter, separate from the "iscopy" page
		// cache entry set in afterCopyData.
		if(Boolean.TRUE.equals(isCopy)){
			int entryRowCount = getModel().getEntryRowCount(ENTRY_TALLY);
			for(int i = 0;i < entryRowCount;i++){
				setExRateWithRateDateChanged(i);
				BigDecimal rate =  (BigDecimal)getModel().getValue("exrate",i);
				// A zero rate is skipped so the standard amount is not recomputed from it.
				if(BigDecimal.ZERO.compareTo(rate) != 0)
				setStandardAmountWithRateChanged(rate, i);
			}
		}
	}
	
	//点击事件：核算维度、主核算维度、切换申请人
	@Override
	public void click(EventObject evt) {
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
		String status = (String) getModel().getValue("status");
		// The debit/credit swap on double-click works only while status is "A".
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
		EntryGrid entryGrid = getControl(ENTRY_TALLY);
		BigDecimal s = (BigDecimal) entryGrid.getModel().getValue(source,row);
		BigDecimal t = (BigDecimal) entryGrid.getModel().getValue(tar,row);
		// The amounts are swapped only when the clicked side is empty or zero and the other side
		// is non-zero. For example, standardamount 0 and loanstanamount 100 becomes 100 and 0.
		// Both values are read first, so the order of the two setValue calls does not matter.
		if((s == null || BigDecimal.ZERO.compareTo(s) == 0)
				&&(t != null && BigDecimal.ZERO.compareTo(t) != 0)){
			entryGrid.getModel().setValue(tar,s,row);
			entryGrid.getModel().setValue(source,t,row);
		}
	}
	
	// 回调模态对话框返回事件
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		IDataModel dataModel = getModel();
		if (StringUtils.equals("accountChanged", e.getCallBackId())) {
			if (e.getResult() == MessageBoxResult.Yes) {
				Object bookType = dataModel.getValue("accountbook");
				if (bookType instanceof DynamicObject) {
					Long bookTypeId = ((DynamicObject) bookType).getLong("id");
					// 币别联动关系业务重新处理
					Object org = dataModel.getValue("tallycompany");
					// Returning here also skips the row deletion and leaves CACHE_BOOKTYPE_ID in
					// the page cache, because the removal below is not reached.
					if (org == null) {
						getView().showTipNotification(
								ResManager.loadKDString("请先选择核算组织。", "ManualTallyTplFormPlugin_2", "fi-fr-formplugin",
										new Object[0]));
						return;
					}
					Long orgId = ((DynamicObject) org).getLong("id");
					setExRateTableAndBaseCurrencyForLink(orgId, bookTypeId);
				}
				// 删除全部分录
				int entryCount = dataModel.getEntryRowCount(ENTRY_TALLY);
				int[] rowIndex = new int[entryCount];
				// The loop starts at 1 because slot 0 of the new array already holds 0, so every
				// row index from 0 to entryCount - 1 is passed and all tally rows are deleted.
				for (int i = 1; i < entryCount; i++){
					rowIndex[i] = i;
				}
				dataModel.deleteEntryRows(ENTRY_TALLY,rowIndex);
			} else {
				// 由于触发更改会导致模型值改变，所以需要重置到旧值
				Long hisBookTypeId = SerializationUtils.fromJsonString(getPageCache().get(CACHE_BOOKTYPE_ID), Long.class);
				// The reset flag goes into the page cache before the old book is written back, so
				// it is already present when that value change is handled.
				getPageCache().put(BOOKTYPE_RESET_FLAG, "1");
				dataModel.setValue("accountbook", hisBookTypeId);
			}
			// Both the Yes and No branches drop the cached previous book, so the next account book
			// change starts without a stale value.
			getPageCache().remove(CACHE_BOOKTYPE_ID);
		} else if (StringUtils.equals("submit", e.getCallBackId())) {
			if (e.getResult() == MessageBoxResult.Yes) {
				// 标记为提交操作后重新执行提交
				getPageCache().put(CACHE_IS_SUBMIT, SUBMIT_FLAG);
				getView().invokeOperation("submit");
			}
		}
	}
}
