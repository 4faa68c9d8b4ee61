/*
 * Customizes the bill list shared by the tally-apply form and the salary- and tax-provision forms.
 * A wrapped data provider post-processes each fetched page: it fills the next approver from
 * workflow and clears the generated-voucher flag, in the rows and in storage, for bills with no
 * voucher-tracker record. Toolbar clicks are checked for single selection and bill state before
 * reversal or anti-audit, and hyperlink clicks open the voucher or the workflow chart instead of
 * the bill. setFilter limits rows by request bill type derived from the form id. beforeDoOperation
 * caches the type a "new" operation implies, and beforeShowBill then passes it to the bill form
 * being opened.
 */
package kd.fi.fr.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.TallyBillUtil;
import kd.fi.fr.utils.ViewFlowchartUtil;

/**
 * 记账申请单列表插件
 */
public class TallyApplyBillListPlugin extends AbstractListPlugin {
	private static final Log log = LogFactory.getLog(TallyApplyBillPlugin.class);
	/**
	 * 记账申请单实体标识
	 */
	private static final String SSC_TALLYAPPLYBILL = "ssc_tallyapplybill";

	/**
	 * Form id of the salary-provision list; in setFilter and getRequestBilltype it selects the
	 * salary and insurance request types.
	 */
	private static final String FR_SALARY_PROVISION = "fr_salary_provision";

	/**
	 * Form id of the tax-provision list; it maps to the tax-provision request type.
	 */
	private static final String FR_TAX_PROVISION = "fr_tax_provision";

	/**
	 * When the list is opened under this app id, the voucher-generation and audit buttons are
	 * hidden.
	 */
	private static final String DHC_APPID = "dhc";
	public static final String VIEWID = "47150e89000000ac";
	/**
	 * Bill status codes; in this class only PASS_STATUS is read, by isAllowReversal.
	 */
	public static final String DRAFT_STATUS = "A";
	public static final String COMITTED_STATUS = "B";
	public static final String INREVIEW_STATUS = "C";
	public static final String PASS_STATUS = "D";
	public static final String UNPASS_STATUS = "E";

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Replacing the provider lets every page of rows be enriched after the base query and
		// before display, including on paging.
		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// 获取后端数据
				DynamicObjectCollection collection = super.getData(start, limit);
				List<String> ids = new ArrayList<>();
				// Keys are kept as strings because the next-auditor lookup takes string ids and
				// returns a map keyed the same way.
				collection.forEach(v -> ids.add(String.valueOf(v.getPkValue())));
				// The empty-page check guards the get(0) calls below; one row's entity type is
				// enough because all rows on a page share it.
				if (ids.size() > 0) {
					if (collection.get(0).getDataEntityType().getProperties().containsKey("nextauditor")) {
						// 需要获取下个审批人
						setNextAuditor(collection, ids);
					}
					if (collection.get(0).getDataEntityType().getProperties().containsKey("isgenvoucher")) {
						// 判断是否已生成凭证
						setIsgenvoucher(collection);
					}
				}

				return collection;
			}
		});

		String appId = this.getView().getFormShowParameter().getAppId();
		if (DHC_APPID.equals(appId)) {
			this.getView().setVisible(false, new String[] { "genvoucher", "audit" });
		}
	}

	private void setIsgenvoucher(DynamicObjectCollection collection) {
		// Only rows already flagged as having a voucher are looked up. For example, if a page has
		// bills 1, 2 and 3, bills 1 and 3 are flagged, and the tracker holds only 1, then bill 3
		// is cleared.
		Set<Long> ids = collection.stream().filter(p -> p.getBoolean("isgenvoucher")).map(p -> (Long) p.getPkValue())
				.collect(Collectors.toSet());
		Set<Long> voucherExists = isVoucherExist(ids);
		List<Object> pkIds = new ArrayList<>();
		collection.forEach(v -> {
			Long pkId = (Long) v.getPkValue();
			boolean isGenVoucher = v.getBoolean("isgenvoucher");
			// The flag is cleared on the displayed row, and its id is collected so the stored bill
			// is updated too.
			if (isGenVoucher && !voucherExists.contains(pkId)) {
				pkIds.add(pkId);
				v.set("isgenvoucher", "0");
			}
		});
		// 回写没有凭证的单据
		if (!pkIds.isEmpty()) {
			// Persisting the cleared flag keeps the next load from repeating the tracker lookup
			// for these bills.
			isGenVoucher(pkIds, "0");
		}

	}

	/**
	 * 判断是否已生成凭证
	 */
	private Set<Long> isVoucherExist(Collection<Long> pkIds) {
		// Tracker rows are matched on both the tally-apply bill type and the source bill id, and
		// the ids found are returned.
		QFilter qFilterBillType = new QFilter("billtype", "=", SSC_TALLYAPPLYBILL);
		QFilter filter = new QFilter("sourcebillid", "in", pkIds);
		Set<Long> containPkids = new HashSet<>(16);
		// try-with-resources closes the DataSet even if reading a row fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryVoucher", "ai_daptracker", "sourcebillid",
				new QFilter[] { qFilterBillType, filter }, null)) {
			for (Row row : dataSet) {
				containPkids.add(row.getLong("sourcebillid"));
			}
		}
		return containPkids;
	}

	/**
	 * 修改是否已生成凭证值
	 */
	private void isGenVoucher(List<Object> pkIds, String value) {
		if (CollectionUtils.isEmpty(pkIds)) {
			return;
		}
		// Only the isgenvoucher field is loaded, overwritten with the given value, and saved.
		DynamicObject[] bills = BusinessDataServiceHelper.load(SSC_TALLYAPPLYBILL, "isgenvoucher",
				new QFilter("id", "in", pkIds).toArray());
		for (DynamicObject bill : bills) {
			bill.set("isgenvoucher", value);
		}
		SaveServiceHelper.save(bills);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// 添加批量操作控制事件
		String itemKey = evt.getItemKey();
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] PrimaryKeyValues = selectedRows.getPrimaryKeyValues();
		// Viewing upstream or downstream bills and viewing photos act on exactly one selected
		// bill.
		if ("uplook".equals(itemKey) || "downlook".equals(itemKey) || "viewphoto".equals(itemKey)) {
			if (PrimaryKeyValues.length > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("不支持批量操作，请重新选择数据。", "TallyApplyBillListPlugin_0", "fi-fr-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		} else if ("reversal".equals(itemKey)) {
			if (PrimaryKeyValues.length > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("不支持批量操作，请重新选择数据。", "TallyApplyBillListPlugin_0", "fi-fr-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// Reversal is cancelled unless the selected bill is audited and already has a voucher.
			boolean isAllowReversal = isAllowReversal(PrimaryKeyValues);
			if (!isAllowReversal) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已审核且已生成凭证的%1$s才可以冲销。", "TallyApplyBillListPlugin_1", "fi-fr-formplugin",
								new Object[] { getTitle() }));
				evt.setCancel(true);
				return;
			}
		} else if ("antiaudit".equals(itemKey)) {
			// Anti-audit is blocked if any selected id appears as a source bill in the voucher
			// tracker, with no bill-type condition.
			QFilter filter = new QFilter("sourcebillid", "in", PrimaryKeyValues);
			boolean isExist = QueryServiceHelper.exists("ai_daptracker", new QFilter[] { filter });
			if (isExist) {
				this.getView().showTipNotification(ResManager.loadKDString("存在已生成凭证的单据，不能反审核。",
						"TallyApplyBillListPlugin_2", "fi-fr-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}

	}

	/**
	 * 根据单据类型获取标题
	 */
	private String getTitle() {
		// The title follows the current form: salary provision gives the salary title, tax
		// provision the tax title, and anything else the default tally title.
		List requestbilltypes = getRequestBilltype();
		String title = ResManager.loadKDString("记账申请单", "TallyApplyBillPlugin_10", "fi-fr-formplugin", new Object[0]);
		if (requestbilltypes != null)
			if (requestbilltypes.contains(RequestBillTypeEnum.SALARYPROVISION.getValue())) {
				title = ResManager.loadKDString("薪酬计提报账单", "TallyApplyBillPlugin_11", "fi-fr-formplugin",
						new Object[0]);
			} else if (requestbilltypes.contains(RequestBillTypeEnum.TAXPROVISION.getValue())) {
				title = ResManager.loadKDString("税金计提报账单", "TallyApplyBillPlugin_12", "fi-fr-formplugin",
						new Object[0]);
			}
		return title;
	}

	/**
	 * 是否允许直接冲销
	 */
	private boolean isAllowReversal(Object[] PrimaryKeyValues) {
		// With nothing selected this returns true, so the click is not cancelled here.
		if ((PrimaryKeyValues == null) || (PrimaryKeyValues.length == 0)) {
			return true;
		}

		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(SSC_TALLYAPPLYBILL,
				"billstatus,billno,vouchernumber",
				new QFilter[] { new QFilter("id", "in", PrimaryKeyValues) });

		for (int i = 0; i < dynamicObjects.length; i++) {
			String billstatus = dynamicObjects[i].getString("billstatus");

			Object billId = dynamicObjects[i].getPkValue();
			// Every loaded bill must have status D and a voucher; the first bill that fails either
			// test returns false.
			if ((!PASS_STATUS.equals(billstatus)) || (!AccountBookUtil.isGenerateVoucher(billId))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 设置下个审批人
	 * 
	 * @param ids        记录主键id集
	 */
	private void setNextAuditor(DynamicObjectCollection collection, List<String> ids) {
		// 获取下个审批人
		Map<String, String> nextAuditor = ViewFlowchartUtil.getNextAuditor(ids);
		collection.forEach(v -> {
			String id = String.valueOf(v.getPkValue());
			// Bills with no pending approver show an empty string rather than null.
			v.set("nextauditor", nextAuditor.get(id) == null ? "" : nextAuditor.get(id));
		});

	}

	@Override

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fileldName = args.getHyperLinkClickEvent().getFieldName();
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] PrimaryKeyValues = selectedRows.getPrimaryKeyValues();
		if ("vouchernumber".equals(fileldName)) {
			// Cancelling stops the default link action, and the voucher form is opened in a tab
			// instead.
			args.setCancel(true);
			if (PrimaryKeyValues.length > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一条任务。", "TallyApplyBillListPlugin_3", "fi-fr-formplugin", new Object[0]));
				return;
			}
			// With one or no rows selected, the first selected row's bill is used to find its
			// voucher.
			Object billid = selectedRows.get(0).getPrimaryKeyValue();
			String vouncherid = TallyBillUtil.getVouncheridByBillid(billid);
			TallyBillUtil.showTabForm("gl_voucher",
					ResManager.loadKDString("凭证", "TallyApplyBillListPlugin_4", "fi-fr-formplugin", new Object[0]), vouncherid,
					this.getView());
		} else if ("nextauditor".equals(fileldName)) {
			args.setCancel(true);
			if (PrimaryKeyValues.length > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一条任务。", "TallyApplyBillListPlugin_3", "fi-fr-formplugin", new Object[0]));
				return;
			}
			Object billid = selectedRows.get(0).getPrimaryKeyValue();
			ListShowParameter listshow = (ListShowParameter) this.getView().getFormShowParameter();
			// The list's page id is passed so the workflow chart for the bill opens from this
			// view.
			String pageId = listshow.getPageId();
			WorkflowServiceHelper.viewFlowchart(pageId, billid);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
		while (iterator.hasNext()) {
			FilterColumn column = iterator.next();
			CommonFilterColumn commFilter = (CommonFilterColumn) column;
			// The company filter column is left without a default value, so the list is not
			// pre-filtered by company.
			if ("tallycompany.name".equals(column.getFieldName())) {
				column.setDefaultValue("");
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		IListView listView = (IListView) getView();
		ListShowParameter parameter = (ListShowParameter) listView.getFormShowParameter();
		// 如果是查找功能或者是BOTP功能，则不需控制单据分录
		if (parameter.isLookUp()) {
			return;
		}
		String bos_call_source_type = (String) getView().getFormShowParameter().getCustomParams()
				.get("bos_call_source_type");
		if ("botp_track".equals(bos_call_source_type)) {
			return;
		}
		String billFormId = listView.getBillFormId();
		QFilter qFilter = null;
		// Salary-provision lists show both the salary and the insurance provision types; the tax
		// list and the tally list show one type each.
		if (FR_SALARY_PROVISION.equals(billFormId)) {
			qFilter = new QFilter("requestbilltype", "in", new String[] {
					RequestBillTypeEnum.SALARYPROVISION.getValue(), RequestBillTypeEnum.INSURANCEPROVISION.getValue() });
		} else if (FR_TAX_PROVISION.equals(billFormId)) {
			qFilter = new QFilter("requestbilltype", "=", RequestBillTypeEnum.TAXPROVISION.getValue());
		} else if (SSC_TALLYAPPLYBILL.equals(billFormId)) {
			qFilter = new QFilter("requestbilltype", "=", RequestBillTypeEnum.APPLYBILL.getValue());
		}
		// Any other form id adds no filter.
		if (qFilter == null)
			return;
		e.addCustomQFilter(qFilter);
	}

	/**
	 * 根据单据标识获取单据类型
	 */
	private List<String> getRequestBilltype() {
		// Follows the same form-to-type mapping as setFilter; an unmapped form gives an empty
		// list.
		List<String> requestbilltypeList = new ArrayList<>();
		IListView listView = (IListView) getView();
		String billFormId = listView.getBillFormId();
		if (FR_SALARY_PROVISION.equals(billFormId)) {
			requestbilltypeList.add(RequestBillTypeEnum.SALARYPROVISION.getValue());
			requestbilltypeList.add(RequestBillTypeEnum.INSURANCEPROVISION.getValue());
		} else if (FR_TAX_PROVISION.equals(billFormId)) {
			requestbilltypeList.add(RequestBillTypeEnum.TAXPROVISION.getValue());
		} else if (SSC_TALLYAPPLYBILL.equals(billFormId)) {
			requestbilltypeList.add(RequestBillTypeEnum.APPLYBILL.getValue());
		}

		return requestbilltypeList;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String algoKey = this.getClass() + ".beforeDoOperation()";
		AbstractOperate operation = (AbstractOperate) args.getSource();
		String operateKey = operation.getOperateKey();
		List<String> requestbilltypes = new ArrayList<>(1);
		// 新增操作时，写入默认值
		switch (operateKey) {
		case "new":
			requestbilltypes.add(RequestBillTypeEnum.APPLYBILL.getValue());
			break;
		case "newsalary":
			requestbilltypes.add(RequestBillTypeEnum.SALARYPROVISION.getValue());
			break;
		case "newinsurance":
			requestbilltypes.add(RequestBillTypeEnum.INSURANCEPROVISION.getValue());
			break;
		case "newtax":
			requestbilltypes.add(RequestBillTypeEnum.TAXPROVISION.getValue());
			break;
		default:
			break;
		}
		// The page cache carries the value to beforeShowBill, which runs later when the bill form
		// opens.
		this.getPageCache().put("requestbilltype", JSON.toJSONString(requestbilltypes));
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		String requestbilltype = this.getPageCache().get("requestbilltype");
		// The JSON list is handed to the opened bill form as a custom parameter.
		e.getParameter().setCustomParam("requestbilltype", requestbilltype);
	}
}
