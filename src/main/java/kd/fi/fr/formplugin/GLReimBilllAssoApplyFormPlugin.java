/*
 * A selection form that lists bills a reimbursement bill can be associated with and returns the
 * rows the user picks to the parent view. On creation, afterCreateNewData reads the parent's
 * custom parameters and chooses a branch. For loan-type requests, setEntryData queries each
 * related bill type, resolving custom types to a built-in ancestor through searchInheritBill. For
 * other request types, setEntryDataForRequest queries provision applications. Both fill the
 * "entryentity" grid through setValue, and the submit button packs the selected rows with
 * getAllSelectRows before closing.
 */
package kd.fi.fr.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;

public class GLReimBilllAssoApplyFormPlugin extends AbstractFormPlugin {
	
	/**
	 * Shared by every instance; used to record an empty related-type map and metadata lookup
	 * failures.
	 */
	private static Log log = LogFactory.getLog(GLReimBilllAssoApplyFormPlugin.class);

	/**
	 * 可关联查询的单据类型集合
	 */
	private Set<String> typeRange = new HashSet<String>(Arrays.asList(
			"fr_glreim_paybill",
			"fr_glreim_recbill",
			"fr_manualtallybill",
			"ssc_tallyapplybill"
	));
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button control = this.getControl("btn_submit");
		control.addClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//报账单参数
		FormShowParameter showParam = this.getView().getFormShowParameter();
		Map<String, Object> params = showParam.getCustomParams();
		// "creator" and "accountingorg" must arrive as numeric strings; Long.valueOf throws on
		// null or non-numeric text.
		Long creatorId = Long.valueOf((String)params.get("creator"));
		Long accOrg = Long.valueOf((String)params.get("accountingorg"));
		@SuppressWarnings("unchecked")
		List<String> billStatusList = (List<String>) params.get("billstatuslist");
		// 申请单类型
		String requestBillType = (String) params.get("requestbilltype");
		@SuppressWarnings("unchecked")
		List<String> billnoList = (List<String>) params.get("billnolist");
		// The loan branch needs the related-type map, while every other request type is resolved
		// to provision applications.
		if (StringUtils.equals(RequestBillTypeEnum.REIMPAYBILL.getValue(), requestBillType)) {
			// 借款单
			@SuppressWarnings("unchecked")
			Map<String, List<String>> relbillType = (Map<String, List<String>>) params.get("relbilltype");
			// Without any related bill types there is nothing to query, so the grid stays empty
			// and only a warning is logged.
			if (relbillType == null || relbillType.isEmpty()) {
				log.warn(getClass() + ".afterCreateNewData() relbillType = " + relbillType);
				return;
			}
			// Keys are business type numbers used as the "in" filter. Values are lists of bill
			// type names, merged into one set so each type is queried once.
			Set<String> bizTypeNum = relbillType.keySet();
			Set<String> billTypes = new HashSet<String>(4);
			for (List<String> li : relbillType.values()) {
				if (li != null) {
					billTypes.addAll(li);
				}
			}
			setEntryData(creatorId, accOrg, bizTypeNum, billTypes, billStatusList, billnoList);
		} else {
			// 申请单
			setEntryDataForRequest(requestBillType, accOrg, billStatusList, billnoList);
		}
	}

	/**
	 * 申请单类型
	 * @param requestBillType
	 * @param accOrg
	 * @param billStatusList
	 * @param billnoList
	 */
	private void setEntryDataForRequest(String requestBillType, Long accOrg, List<String> billStatusList,
			List<String> billnoList) {
		IDataModel model = this.getModel();
		String algoKey = this.getClass() + ".setEntryDataForRequest()";
		// The accounting org is matched against "tallycompany", the org field of
		// ssc_tallyapplybill.
		QFilter accOrgFil = new QFilter("tallycompany", "=", accOrg);
		QFilter qFilter = new QFilter("billstatus", "in", billStatusList);
		// Bill numbers the parent already holds are excluded so they cannot be picked twice.
		if (billnoList != null && !billnoList.isEmpty()) {
			qFilter.and("billno", "not in", billnoList);
		}
		QFilter markFilter = new QFilter("reversalmark", "in", new String[]{"1","3"});
		// 剩余核销金额存在
		QFilter amountFilter = new QFilter("tallyentryentity.unoffsetamount", "!=", 0);
		// 查询的申请单类型
		List<String> requestTypeList = new ArrayList<String>(10);
		// Salary and insurance requests both draw on salary and insurance provisions. For example,
		// SALARYREQUEST yields the list [SALARYPROVISION, INSURANCEPROVISION], and the grid
		// headers are relabelled to the local-currency wording.
		if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType) 
				|| StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType)) {
			requestTypeList.add(RequestBillTypeEnum.SALARYPROVISION.getValue());
			requestTypeList.add(RequestBillTypeEnum.INSURANCEPROVISION.getValue());
			setEntryName();
		}
		if (StringUtils.equals(RequestBillTypeEnum.TAXPAY.getValue(), requestBillType)) {
			requestTypeList.add(RequestBillTypeEnum.TAXPROVISION.getValue());
		}
		QFilter typeFilter = new QFilter("requestbilltype", "in", requestTypeList);
		String selFields = "id, billno, mainbiztype, bizdate, description, orgcurrency, tallyamounttotal";
		// The same bill number can appear on several result rows; the set keeps only its first
		// row, so each bill gets one grid line.
		Set<String> billnoSet = new HashSet<String>(16);
		try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey + "_1", "ssc_tallyapplybill",
                selFields, new QFilter[]{qFilter, accOrgFil, typeFilter, markFilter, amountFilter}, null)) {
					for (Row row : dSet) {
						String billno = row.getString("billno");
						if (!billnoSet.add(billno)) {
							continue;
						}
						// The index returned by createNewEntryRow is used directly, so values land
						// on the row just created.
						int index = model.createNewEntryRow("entryentity");
						setValue(model, "ssc_tallyapplybill", row.get("id"), row.get("billno"), row.get("mainbiztype"), 
								row.get("bizdate"), row.get("description"), row.get("orgcurrency"), row.get("tallyamounttotal"), index);
					}
		}
	}

	/**
	 * 改名字
	 */
	private void setEntryName() {
		// Only the column headers change; the field keys read later in getAllSelectRows stay the
		// same.
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.setColumnProperty("currencyfield", "header", ResManager.loadKDString("本位币", "GLReimBilllAssoApplyFormPlugin_1", "fi-fr-formplugin"));
		entryGrid.setColumnProperty("totalamount", "header", ResManager.loadKDString("报账金额（本位币）", "GLReimBilllAssoApplyFormPlugin_2", "fi-fr-formplugin"));
	}

	/**
	 * 监听按钮
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		// The view closes whether or not rows were selected; data is returned to the parent only
		// when at least one row is selected.
		if ("btn_submit".equals(key)) {
			EntryGrid entryGrid = this.getView().getControl("entryentity");
			int[] rowIndexs = entryGrid.getSelectRows();
			if (rowIndexs != null && rowIndexs.length > 0) {
				this.getView().returnDataToParent(getAllSelectRows(rowIndexs));
			}
			this.getView().close();
		}
	}
	
	/**
	 * 设置分录数据
	 * @param creatorId   
	 * @param accOrg   核算组织
	 * @param bizTypeNum   业务类型
	 * @param billTypes    关联表单
     * @param billStatusList 单据状态
	 */
	private void setEntryData(Long creatorId, Long accOrg, Set<String> bizTypeNum, Set<String> billTypes, List<String> billStatusList, List<String> billnoList) {
    	// The status filter and the bill-number exclusion are reused for every bill type in the
    	// loop.
    	QFilter qFilter = new QFilter("billstatus", "in", billStatusList);
    	if (billnoList != null && !billnoList.isEmpty()) {
    		qFilter.and("billno", "not in", billnoList);
    	}
    	QFilter creatorFil  = new QFilter("creator", "=", creatorId);
    	QFilter accOrgFil = null;
    	QFilter bizTypeFil = null;
    	String algoKey = this.getClass() + ".setEntryData()";
    	IDataModel model = this.getModel();
    	// i counts rows added across all bill types, so it matches the index of the row just
    	// created as long as the grid started empty.
    	int i = 0;
    	// 按关联单据类型分别查询，非内置类型按其继承的父单据处理
    	for (String billType : billTypes) {
    		// entityName keeps the type that was actually requested, so the query reads that
    		// entity. billType may be replaced by its built-in ancestor, which picks the field
    		// names and the "bill" value written to the row.
    		String entityName = billType;
    		if (!typeRange.contains(billType)) {
    			billType = searchInheritBill(billType);
    			// Types with no built-in ancestor, or whose metadata lookup failed, are skipped.
    			if (kd.bos.util.StringUtils.isEmpty(billType)) {
    				continue;
    			}
    		}
        if ("fr_glreim_paybill".equals(billType)) {
    			// The org and business type filters are rebuilt in each branch because each bill
    			// type names its org and business type fields differently.
    			accOrgFil = new QFilter("accountingorg", "=", accOrg);
    			bizTypeFil = new QFilter("biztype.number", "in", bizTypeNum);
    			QFilter requestTypeFilter = new QFilter("requestbilltype", "=", RequestBillTypeEnum.REIMPAYBILL.getValue());
    			String selFields = "id,billno,biztype,applydate,description,currencyfield,totalamount";
    			try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey + "_0", entityName,
    					selFields, new QFilter[]{creatorFil, qFilter, accOrgFil, bizTypeFil, requestTypeFilter}, null)) {
    				for (Row row : dSet) {
    					model.createNewEntryRow("entryentity");
    					model.setValue("bill", "fr_glreim_paybill", i);
    					setValue(model, "fr_glreim_paybill", row.get("id"), row.get("billno"), row.get("biztype"),
    							row.get("applydate"), row.get("description"), row.get("currencyfield"), row.get("totalamount"), i);
    					i++;
    				}
    			}
    		} else if ("fr_glreim_recbill".equals(billType)) {
    			accOrgFil = new QFilter("accountingorg", "=", accOrg);
    			bizTypeFil = new QFilter("biztype.number", "in", bizTypeNum);
    			// Receipt bills are limited to request bill type "A", passed as a literal rather
    			// than through the enum.
    			QFilter requestTypeFilter = new QFilter("requestbilltype", "=", "A");
    			String selFields = "id,billno,biztype,applydate,description,currencyfield,recamountsum";
    			try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey + "_1", entityName,
    					selFields, new QFilter[]{creatorFil, qFilter, accOrgFil, bizTypeFil, requestTypeFilter}, null)) {
    				for (Row row : dSet) {
    					model.createNewEntryRow("entryentity");
    					setValue(model, "fr_glreim_recbill", row.get("id"), row.get("billno"), row.get("biztype"),
    							row.get("applydate"), row.get("description"), row.get("currencyfield"), row.get("recamountsum"), i);
    					i++;
    				}
    			}
    		} else if ("fr_manualtallybill".equals(billType)) {
    			// Manual tally bills use "tallycompany" for the org and have no request-type
    			// filter.
    			accOrgFil = new QFilter("tallycompany", "=", accOrg);
    			bizTypeFil = new QFilter("biztype.number", "in", bizTypeNum);
    			String selFields = "id,billno,biztype,applydate,description,currency,amount";
    			try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey + "_2", entityName,
    					selFields, new QFilter[]{creatorFil, qFilter, accOrgFil, bizTypeFil}, null)) {
    				for (Row row : dSet) {
    					model.createNewEntryRow("entryentity");
    					setValue(model, "fr_manualtallybill", row.get("id"), row.get("billno"), row.get("biztype"),
    							row.get("applydate"), row.get("description"), row.get("currency"), row.get("amount"), i);
    					i++;
    				}
    			}
    		} else if ("ssc_tallyapplybill".equals(billType)) {
    			accOrgFil = new QFilter("tallycompany", "=", accOrg);
    			// Tally applications keep their business type in "mainbiztype" and their amount in
    			// "tallyamounttotal"; these are mapped onto the grid's biztype and totalamount
    			// columns.
    			bizTypeFil = new QFilter("mainbiztype.number", "in", bizTypeNum);
    			QFilter requestTypeFilter = new QFilter("requestbilltype", "=", RequestBillTypeEnum.APPLYBILL.getValue());
    			String selFields = "id,billno,mainbiztype,bizdate,description,orgcurrency,tallyamounttotal";
    			try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey + "_3", entityName,
    					selFields, new QFilter[]{creatorFil, qFilter, accOrgFil, bizTypeFil, requestTypeFilter}, null)) {
    				for (Row row : dSet) {
    					model.createNewEntryRow("entryentity");
    					setValue(model, "ssc_tallyapplybill", row.get("id"), row.get("billno"), row.get("mainbiztype"), 
    							row.get("bizdate"), row.get("description"), row.get("orgcurrency"), row.get("tallyamounttotal"), i);
    					i++;
    				}
    			}
    		}
    	}
    }

	/**
	 * 对指定行数据设值
	 * @param model
	 * @param bill        表单号
	 * @param billid      表单ID
	 * @param billno      单据编号
	 * @param biztype     业务类型
	 * @param applydate   申请日期
	 * @param description 事由
	 * @param currencyfield 币种
	 * @param totalamount 金额
	 * @param i       第i行
	 */
	private void setValue(IDataModel model, Object bill, Object billid
			, Object billno, Object biztype, Object applydate
			, Object description, Object currencyfield, Object totalamount
			, int i) {
		// Writes one result row into the grid's common columns. Each bill type's differently named
		// fields have already been mapped to these positional arguments by the caller.
		model.setValue("bill", bill, i);
		model.setValue("billid", billid, i);
		model.setValue("billno", billno, i);
		model.setValue("biztype", biztype, i);
		model.setValue("applydate", applydate, i);
		model.setValue("description", description, i);
		model.setValue("currencyfield", currencyfield, i);
		model.setValue("totalamount", totalamount, i);
	}

	/**
	 * 获取所有被选择的行
	 * @param rowIndexs  选中的行
	 * @return selectRows 选中行的内容
	 */
	private List<Map<String,Object>> getAllSelectRows(int[] rowIndexs) {
		IDataModel model = this.getModel();
		List<Map<String,Object>> resultMapList = new ArrayList<Map<String,Object>>(10);
		// Builds one map per selected index in selection order. biztype is passed as the whole
		// object, and its id is also put under "biztypeid".
		for(int i:rowIndexs){
			Map<String, Object> map = new HashMap<String, Object>(8);
			map.put("billid", model.getValue("billid", i));
			map.put("formid", model.getValue("bill",i));
			map.put("billno", model.getValue("billno", i));
			map.put("biztype", model.getValue("biztype", i));
			// Stays 0 when the row has no business type, so the parent always gets a long.
			long biztypeid = 0;
			DynamicObject bizTypeObj = (DynamicObject) model.getValue("biztype", i);
			if(bizTypeObj != null) {
				biztypeid = bizTypeObj.getLong("id");
			}
			map.put("biztypeid", biztypeid);
			map.put("applydate", model.getValue("applydate", i));
			// Only the currency's id is returned under "currencyfield", not the object; 0 if the
			// row has none.
			long currencyid = 0;
			DynamicObject currencyfield = (DynamicObject) model.getValue("currencyfield", i);
			if (currencyfield != null) {
				currencyid = currencyfield.getLong("id");
			}
			map.put("currencyfield", currencyid);
			map.put("totalamount", model.getValue("totalamount", i));
			map.put("description", model.getValue("description", i));
			resultMapList.add(map);
		}
		return resultMapList;
	}
	
	/**
	 * 查找具有相同单据流的父单据
	 * @param entityNum
	 * @return entityNum
	 */
	private String searchInheritBill(String entityNum) {
		// Returns the first ancestor, in inherit-path order, that is one of the built-in types, or
		// null when none matches.
		MainEntityType met;
		try {
			met = MetadataServiceHelper.getDataEntityType(entityNum);
		} catch (KDException e) {
			log.warn("searchInheritBill(), entityNum = " + entityNum + ";", e);
			return null;
		} 
		// The inherit path is a comma-separated list of entity ids; each id is turned into an
		// entity number before it is checked against typeRange.
		String[] split = met.getInheritPath().split(",");
		for (int i = 0, len = split.length; i < len; ++i) {
			String inheritEntityNum = MetadataDao.getEntityNumberById(split[i]);
			if (this.typeRange.contains(inheritEntityNum)) {
				return inheritEntityNum;
			}
		}
		return null;
	}
}
