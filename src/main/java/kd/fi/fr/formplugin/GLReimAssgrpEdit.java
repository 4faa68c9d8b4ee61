/*
 * Backs a modal dialog for editing auxiliary-item dimensions, opened either for an account (source
 * "assgrpdesc") or for a cash-flow item (source "maincfassgrp"). On creation it reads the caller's
 * custom parameters and gets existing values from one of three places: a serialized object, a
 * base64 entry collection, or a saved record. setEntryData rebuilds the entry grid from those
 * values, and a source-specific routine then locks rows. setValProp retargets the value column's
 * basedata entity to match each row's auxiliary type, both while rows are filled and when the
 * platform asks for the entity type. Value changes spread to related rows, text values are edited
 * in a separate modal, and the OK button hands the result and a description back to the parent.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.listener.FlexBasedataBeforeF7SelectListener;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.SerializationUtil;

/**
 * desc: 辅助项维度
 */
public class GLReimAssgrpEdit extends AbstractBillPlugIn implements ClickListener, AfterF7SelectListener, HyperLinkClickListener {

	/**
	 * Used only for info tracing in setEntryData and setValProp.
	 */
	private static final Log log = LogFactory.getLog(GLReimAssgrpEdit.class);
	/**
	 * Field keys of this form's model; org together with assgrprow identifies a saved record when
	 * afterCreateNewData falls back to a database lookup.
	 */
	private static final String Key_Org = "org";
	private static final String Key_RowId = "assgrprow";
	private static final String Key_Entry = "entryentity";
	private static final String Key_AssgrpType = "fieldname";
	private static final String Key_AssgrpTypeId = "fieldname_id";
	private static final String Key_Number = "number";
	private static final String Key_IsRequire = "isrequire";
	private static final String Key_BaseDataVal = "value";

	/**
	 * The "main" prefixed keys are read only from incoming rows of the cash-flow source;
	 * setEntryData maps them onto the plain keys of this form's own entry.
	 */
	private static final String Key_MainAssgrpType = "mainfieldname";
	private static final String Key_MainAssgrpTypeId = "mainfieldname_id";
	private static final String Key_MainNumber = "mainnumber";
	private static final String Key_MainIsRequire = "mainisrequire";
	private static final String Key_MainBaseDataVal = "mainvalue";

	private static final String Key_BtnOk = "okbtn";
	private static final String Key_TxtVal = "txtval";
	private static final String Key_MainTxtVal = "maintxtval";
	/**
	 * Compared against the selected type's "valuetype": a "3" row keeps its value as text in
	 * txtval, while "1" and "2" rows keep a basedata value whose entity setValProp chooses.
	 */
	private static final String ValueType_1 = "1";
	private static final String ValueType_2 = "2";
	private static final String ValueType_3 = "3";

	/**
	 * The "source" custom parameter picks one of these two modes, which decides which id parameter
	 * is read, where blank rows come from, and which enabling rule runs.
	 */
	private static final String Source_MT_Assgrpdesc = "assgrpdesc";
	private static final String Source_MT_MaincfAssgrp = "maincfassgrp";
	
	/**
	 * Clicks on the OK button and the txtval field go to click; F7 listeners are placed on the
	 * value column; grid hyperlinks (deleterow and number columns) go to hyperLinkClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(Key_BtnOk,Key_TxtVal);
		BasedataEdit ass = this.getControl(Key_BaseDataVal);
		ass.addBeforeF7SelectListener(new FlexBasedataBeforeF7SelectListener());
		ass.addAfterF7SelectListener(this);
		EntryGrid entryGrid = this.getView().getControl(Key_Entry);
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		FormShowParameter form = view.getFormShowParameter();
		Map<String, Object> customParams = form.getCustomParams();
		if (customParams == null) {
			// 路由调过来的此页面，customParams 为NULL
			this.getView().close();
			return;
		}
		Object orgIdVal = customParams.get("orgId");
		Object source = customParams.get("source");
		Object idVal = null;
		// accountId is read for the account source and mainCfItemId for the cash-flow source; any
		// other source leaves idVal null, so the view closes just below.
		if (Source_MT_Assgrpdesc.equals(source.toString())) {
			idVal = customParams.get("accountId");// 科目表id
		} else if (Source_MT_MaincfAssgrp.equals(source.toString())) {
			idVal = customParams.get("mainCfItemId");// 主表id
		}
		if (orgIdVal == null || idVal == null) {
			getView().close();
			return;
		}
		// org and row id are written to the model first because the database fallback filters on
		// these same two values.
		IDataModel model = getModel();
		model.setValue(Key_Org, orgIdVal);
		Object rowIdVal = customParams.get("accountRowId");// 分录行id
		model.setValue(Key_RowId, rowIdVal);
		DynamicObjectCollection entryData = null;
		// 获取客户参数<value, DynamicObject对象>
		Object value = customParams.get("value");
		// Existing values are taken in this priority: a serialized whole object under "value",
		// then a base64 entry collection under "json", then a database lookup. Example: value
		// absent and json present selects the second branch.
		if (value != null) {
			MainEntityType mainEntityType = (MainEntityType)model.getDataEntityType();
			DynamicObject dynamicObject = SerializationUtil.fromDynamicString(value.toString(), mainEntityType);
			entryData = dynamicObject.getDynamicObjectCollection(Key_Entry);
		} else if ((value = customParams.get("json")) != null) {
			// 获取客户参数<json, EntryCollection序列化数据>
			entryData = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(value.toString());
		} else {
			// 查询数据库
			// 添加一个判断，判断params中是否有一个lable值是 不需要取数的，就停止这下面的一系列动作
			Object queryParam = customParams.get("donotquery");
			// Boolean.parseBoolean yields true only for "true" ignoring case, so only that string
			// skips the lookup; any other donotquery value still queries.
			if (queryParam == null || !Boolean.parseBoolean(queryParam.toString())) {
				QFilter orgFilter = new QFilter(Key_Org, "=", orgIdVal.toString());
				QFilter rowFilter = new QFilter(Key_RowId, "=", rowIdVal.toString());
				QFilter[] filters = new QFilter[] {orgFilter, rowFilter};
				// Loads the saved record of this same form matching org and row id. When none
				// exists, entryData stays null and setEntryData builds blank rows from the account
				// or cash-flow item instead.
				DynamicObject assgrpDyn = BusinessDataServiceHelper.loadSingle(form.getFormId(), "org,assgrprow,entryentity.fieldname,entryentity.value,entryentity.txtval", filters);
				if (assgrpDyn != null)
					entryData = assgrpDyn.getDynamicObjectCollection(Key_Entry);
			}
		}

		// setEntryData、deleteEntry
		setEntryData(entryData, Long.valueOf(idVal.toString()), source.toString());
		
		// Every filled row gets the localized "clear" label in the deleterow column, which acts as
		// the hyperlink that hyperLinkClick handles.
		DynamicObjectCollection collection = model.getEntryEntity(Key_Entry);
		if (null != collection && collection.size()>0) {
			String clearStr = ResManager.loadKDString("清空","GLReimAssgrpEdit_1", "fi-fr-formplugin", new Object[0]);
			for (int i = 0; i < collection.size(); i++) {
				model.setValue("deleterow",clearStr,i);
			}
		}
		// 来自余额表的钻取查询不需要权限控制
		boolean editAble = (Boolean) customParams.get("editAble");
		// 来自菜单控制权限，不可编辑可查看
		if (!editAble) {
			// A non-editable open puts the whole view in view status and disables OK, so no data
			// can be sent back to the parent.
			view.setStatus(OperationStatus.VIEW);
			view.setEnable(Boolean.FALSE, Key_BtnOk);
		}
		// Row locking runs after setEntryData because both routines read the rows it has just
		// created.
		if (Source_MT_Assgrpdesc.equals(source.toString())) {
			assgrpdescSetEnable(customParams, entryData);
		} else if (Source_MT_MaincfAssgrp.equals(source.toString())) {
			maincfassgrpSetEnable(customParams);
		}
	}


    /**
     * Locks value cells for the cash-flow source. It finds the cash-flow item version by number,
     * org and source period, and maps each assistentry type number to its required flag. Then, on
     * every row, it disables txtval and value when the row's type passes the sameItem test or the
     * bill is not a draft. Nothing is locked when a parameter is missing or no item is found.
     */
    private void maincfassgrpSetEnable(Map<String, Object> customParams) {
	    IFormView view = this.getView();
	    IDataModel model = this.getModel();
	    String mainCfItemNumber = (String)customParams.get("mainCfItemNumber");
	    Long orgId = 0L;
	    Long sourceperiodId = 0L;
	    Object orgIdObj = customParams.get("orgId");
	    // orgId and sourceperiodid may arrive as either Integer or Long; any other type leaves
	    // them at 0, which fails paramsPresent and skips all locking.
	    if (orgIdObj instanceof Integer) {
	    	Integer orgid = (Integer) customParams.get("orgId");
	    	orgId = orgid.longValue();
	    }
	    else if (orgIdObj instanceof Long) {
	    	orgId = (Long)customParams.get("orgId");
	    }
		Object sourceperiodidObj = customParams.get("sourceperiodid");//来源版本
	    if (sourceperiodidObj instanceof Integer) {
	    	Integer sourceperiodid = (Integer) customParams.get("sourceperiodid");
	    	sourceperiodId = sourceperiodid.longValue();
	    }
	    else if (sourceperiodidObj instanceof Long) {
	    	sourceperiodId = (Long)customParams.get("sourceperiodid");
	    }
	    boolean paramsPresent = StringUtils.isNotEmpty(mainCfItemNumber) && orgId != null && orgId!=0 && sourceperiodId!=null && sourceperiodId!=0;
	    String billStatus = "";
	    if(customParams.containsKey("billStatus")) {
	    	billStatus = (String) customParams.get("billStatus");
	    }
	    if (paramsPresent) {
	    	Optional<CashFlowItemVO> cashFlowItemVO = CashFlowItemHelper.loadSingleForVersion(mainCfItemNumber, orgId,sourceperiodId);
	    	if (cashFlowItemVO.isPresent()) {
	    		CashFlowItemVO cashFlowItem = cashFlowItemVO.get();
	    		Long id = cashFlowItem.getId();
	    		DynamicObjectCollection assgrpTypeIdsFromMainCfItem = getAssgrpTypeIdsFromMainCfItem(id);
	    		// Keyed by type number, because rows are matched to the item's types by number
	    		// rather than by id.
	    		Map<String, Boolean> asstypeMap = new HashMap<>(assgrpTypeIdsFromMainCfItem.size());
	    		for (DynamicObject mainCfItemFromDb : assgrpTypeIdsFromMainCfItem) {
	    			// 从现金流量分录明细获取到 辅助属性
	    			DynamicObject asstypeid = mainCfItemFromDb.getDynamicObject("asstypeid");
	    			asstypeMap.put(asstypeid.getString("number"),mainCfItemFromDb.getBoolean("isrequire"));
	    		}

	    		int entryRowCount = model.getEntryRowCount(Key_Entry); //现金流量具体辅助项目维度明细分录行数
	    		//setEnable
	    		for (int i = 0; i < entryRowCount; i++) {
	    			DynamicObject fieldname = (DynamicObject) model.getValue(Key_AssgrpType, i);
	    			model.getValue(Key_BaseDataVal, i);
	    			boolean isrequire = (boolean) model.getValue(Key_IsRequire, i);
					// True when the type is on the item, except where the item marks it not
					// required while the row marks it required. Example: map {A:false} with row A
					// isrequire true gives false; with row A isrequire false it gives true.
					boolean sameItem = fieldname != null && asstypeMap.containsKey(fieldname.getString("number")) && ((asstypeMap.get(fieldname.getString("number")) && isrequire) || (asstypeMap.get(fieldname.getString("number")) && !isrequire) || (!asstypeMap.get(fieldname.getString("number")) && !isrequire));
					// A non-draft bill locks every row whatever sameItem says, so only draft bills
					// leave unmatched rows editable.
					boolean draftStatus = StringUtils.equals(billStatus,BillStatusEnum.DRAFT_STATUS.getType());
					// 如果 非保存状态 或者 是保存状态并且是没有辅助项目的现金流量行并且是必录项
                    if (sameItem || !draftStatus) {
                        view.setEnable(false, i, Key_TxtVal, Key_BaseDataVal);
                    }
	    		}
	    	}
	    }
    }

	/**
	 * Locks rows for the account source, and only when asstactentry is passed. It collects the
	 * type numbers from the voucher row's auxiliary entries, reads the required flags from the
	 * account's checkitementry, and disables value and txtval on rows whose type appears in the
	 * voucher set. Draft rows with a blank number whose type the account marks required stay open.
	 * When every row is locked, OK is disabled as well.
	 */
	private void assgrpdescSetEnable(Map<String, Object> customParams, DynamicObjectCollection entryData) {
		IFormView view = this.getView();
		Object asstactentry = customParams.get("asstactentry");
		Map<Integer, DynamicObjectCollection> asstactentryMap = null;
		// 凭证辅助核算行里的辅助项目，及允许录入的辅助项目字段，保存之后不可编辑，如果未被禁用，其余可供编辑
		Set<String> asstacttype = new HashSet<>(16);
		// The index parameter is unboxed from an Integer and serves as the key into the
		// deserialized asstactentry map.
		int rowIndex = (Integer)customParams.get("index");
		if (null != asstactentry) {
			asstactentryMap = (Map<Integer, DynamicObjectCollection>) SerializationUtils
					.deSerializeFromBase64(String.valueOf(asstactentry));
			// An absent entry for this index leaves asstacttype empty, so no row is locked further
			// down.
			if (null != asstactentryMap && !asstactentryMap.isEmpty() && null != asstactentryMap.get(rowIndex)) {
				DynamicObjectCollection collection = asstactentryMap.get(rowIndex);
				for (DynamicObject object : collection) {
					DynamicObject assgrp = (DynamicObject) object.get("fieldname");
					if (null != assgrp)
						asstacttype.add(String.valueOf(assgrp.get("number")));
				}
			}
			// 从科目表获取辅助项目分录，以及是否录入
			Object billStatus = customParams.get("billStatus");
			Long accountId = (Long) customParams.get("accountId");
			Map<String, Boolean> isRequireMap = new HashMap<>(16);
			// accountId has to arrive as a Long for this cast; when it is null the map stays empty
			// and no row is exempted as required.
			if (null != accountId) {
				DynamicObject account = BusinessDataServiceHelper.loadSingle("bd_accountview",
						"checkitementry, checkitementry.asstactitem,checkitementry.isrequire",
						new QFilter[] { new QFilter("id", "=", accountId) });
				DynamicObjectCollection dyos = account.getDynamicObjectCollection("checkitementry");
				for (DynamicObject dyo : dyos) {
					DynamicObject asstactitem = dyo.getDynamicObject("asstactitem");
					isRequireMap.put(asstactitem.getString("number"), dyo.getBoolean("isrequire"));
				}
			}
			// Walks entryData rather than the model; index i lines up with the grid because
			// setEntryData creates the account-source rows in entryData order.
			if (null != entryData) {
				int count = 0;
				for (int i = 0; i < entryData.size(); i++) {
					DynamicObject object = entryData.get(i);
					String filedNumber = String.valueOf(object.get("fieldname.number"));
					if (null != filedNumber && asstacttype.contains(filedNumber)) {
						// Example: a draft bill where the account marks type A required and the
						// row's number is blank; the row stays editable and is not counted, so OK
						// stays enabled.
						if (StringUtils.isBlank(object.get(Key_Number)) && null != billStatus
								&& BillStatusEnum.DRAFT_STATUS.getType().equals(billStatus) && null != isRequireMap
								&& null != isRequireMap.get(filedNumber) && isRequireMap.get(filedNumber)) {
							continue;
						}
						this.getView().setEnable(false, i, Key_BaseDataVal);
						this.getView().setEnable(false, i, Key_TxtVal);
						count++;
					}
				}
				// count reaches the size only when every row was locked.
				if (count == entryData.size()) {
					view.setEnable(Boolean.FALSE, Key_BtnOk);
				}
			}
		}
	}

	/**
	 * Clears the entry and rebuilds it. With incoming rows, the account source copies them one for
	 * one; the cash-flow source either copies them (template) or lays them over the item's current
	 * types. Without incoming rows, one blank row is created per type of the account or cash-flow
	 * item, holding only the type and its required flag.
	 */
	private void setEntryData(DynamicObjectCollection entryData, Long idVal, String source) {
		FormShowParameter form = this.getView().getFormShowParameter();
		Map<String, Object> customParams = form.getCustomParams();
		// An absent isTemplate parameter is treated as false.
		Boolean isTemplate = customParams.get("isTemplate") == null ? false : (Boolean) customParams.get("isTemplate");// 是否是模版
		IDataModel model = getModel();
		// Deleting first keeps a repeated call from appending to rows that are already there.
		model.deleteEntryData(Key_Entry);
		int index = 0;
		if (entryData != null && !entryData.isEmpty()) {
			if (Source_MT_Assgrpdesc.equals(source)) {
				log.info("setEntryData--- Source_MT_Assgrpdesc");
				// Rows are created in one batch, and index walks rows[] so the nth incoming row
				// fills the nth new row.
				int[] rows = model.batchCreateNewEntryRow(Key_Entry, entryData.size());
				for (DynamicObject row : entryData) {
					model.setValue(Key_AssgrpType, row.getLong(Key_AssgrpTypeId), rows[index]);
					model.setValue(Key_IsRequire, row.getBoolean(Key_IsRequire), rows[index]);
					// valuetype is read through the fieldname reference of the incoming row.
					String valueType = row.getString(Key_AssgrpType + ".valuetype");
					if (ValueType_3.equals(valueType)) {
						model.setValue(Key_TxtVal, row.getString(Key_TxtVal), rows[index]);
					} else {
						// The value property is retargeted to this row's type before the id is
						// set, so the id resolves against that type's entity and not against the
						// previous row's.
						setValProp(rows[index], (MainEntityType)getModel().getDataEntityType());
						model.setValue(Key_BaseDataVal, row.getLong(Key_BaseDataVal + "_id"), rows[index]);
						// Template rows carry their code in valuenumber, and other rows carry it
						// in number.
						if (isTemplate)// 如果是模版，取valuenumber
							model.setValue(Key_Number, row.getString("valuenumber"), rows[index]);
						else
							model.setValue(Key_Number, row.getString(Key_Number), rows[index]);
					}
					index++;
				}
			} else if (Source_MT_MaincfAssgrp.equals(source)) {
				log.info("setEntryData--- Source_MT_MaincfAssgrp");
				// In template mode each incoming row is copied as is, with one row created per
				// incoming row.
				if (isTemplate) {
					log.info("setEntryData--- Source_MT_MaincfAssgrp--- isTemplate");
					for (DynamicObject row : entryData) {
						int newEntryRow = model.createNewEntryRow(Key_Entry);
						model.setValue(Key_AssgrpType, row.getLong(Key_MainAssgrpTypeId), newEntryRow);
						log.info("mainfieldname_id = " + row.getLong(Key_MainAssgrpTypeId));
						model.setValue(Key_IsRequire, row.getBoolean(Key_MainIsRequire), newEntryRow);
						String valueType = row.getString(Key_MainAssgrpType + ".valuetype");
						if (ValueType_3.equals(valueType)) {
							model.setValue(Key_TxtVal, row.getString(Key_MainTxtVal), newEntryRow);
						} else {
							setValProp(newEntryRow, (MainEntityType)getModel().getDataEntityType());
							log.info("mainvalue_id = " + row.getLong(Key_MainBaseDataVal + "_id"));
							model.setValue(Key_BaseDataVal, row.getLong(Key_MainBaseDataVal + "_id"), newEntryRow);
							model.setValue(Key_Number, row.getString(Key_MainNumber), newEntryRow);
						}
					}
				} else {
					// In non-template mode the row set is the item's assistentry types, and values
					// come from incoming rows with a matching type id. Types with no incoming row
					// stay empty, incoming rows whose type is no longer on the item are dropped,
					// and if several rows match, the last one wins.
					log.info("setEntryData--- Source_MT_MaincfAssgrp--- isNotTemplate");
					DynamicObjectCollection assgrpTypes = null;
					assgrpTypes = getAssgrpTypeIdsFromMainCfItem(idVal);
					int[] rows = model.batchCreateNewEntryRow(Key_Entry, assgrpTypes.size());
					// 从"业务表现金流量"获取:辅助类型、是否录入
					for (DynamicObject assgrp : assgrpTypes) {
						model.setValue(Key_AssgrpType, assgrp.getLong("asstypeid_id"), rows[index]);
						model.setValue(Key_IsRequire, assgrp.getBoolean("isrequire"), rows[index]);
						// 再从"合并现金流量"获取:基础资料值
						for (DynamicObject row : entryData) {
							Long asstTypeId = row.getLong(Key_MainAssgrpTypeId);
							if (asstTypeId.equals(assgrp.getLong("asstypeid_id"))) {
								String valueType = row.getString(Key_MainAssgrpType + ".valuetype");
								if (ValueType_3.equals(valueType)) {
									model.setValue(Key_TxtVal, row.getString(Key_MainTxtVal), rows[index]);
								} else {
									setValProp(rows[index], (MainEntityType)getModel().getDataEntityType());
									model.setValue(Key_BaseDataVal, row.getLong(Key_MainBaseDataVal + "_id"), rows[index]);
									model.setValue(Key_Number, row.getString(Key_MainNumber), rows[index]);
								}
							}
						}
						index++;
					}
				}
			}
		} else {
			// 从科目表、现金流量分录取 辅助项目及是否录入
			log.info("setEntryData--- entryData");
			DynamicObjectCollection assgrpTypes = null;
			if (Source_MT_Assgrpdesc.equals(source)) {
				assgrpTypes = getAssgrpTypeIdsFromAccount(idVal);
			} else if (Source_MT_MaincfAssgrp.equals(source)) {
				assgrpTypes = getAssgrpTypeIdsFromMainCfItem(idVal);
			}
			// A null type list (unknown source) or an empty one leaves the grid empty.
			if (assgrpTypes == null)
				return;
			if (assgrpTypes.isEmpty())
				return;
			int[] rows = model.batchCreateNewEntryRow(Key_Entry, assgrpTypes.size());
			for (DynamicObject assgrp : assgrpTypes) {
				// The index is advanced as it is read, so each type fills the next batch-created
				// row.
				int rowIndex = rows[index++];
				if (Source_MT_Assgrpdesc.equals(source)) {
					// The type id column is named differently in the two sources: asstactitem on
					// the account and asstypeid on the cash-flow item.
					model.setValue(Key_AssgrpType, assgrp.getLong("asstactitem_id"), rowIndex);
				} else if (Source_MT_MaincfAssgrp.equals(source)) {
					model.setValue(Key_AssgrpType, assgrp.getLong("asstypeid_id"), rowIndex);
				}
				model.setValue(Key_IsRequire, assgrp.getBoolean("isrequire"), rowIndex);
			}
		}
	}

	/**
	 * Returns the account's checkitementry rows, cached in ThreadCache under class name plus id,
	 * so repeated calls on the same thread reuse one load.
	 */
	private DynamicObjectCollection getAssgrpTypeIdsFromAccount(Long accountId) {
		String threadCacheKey = this.getClass().getName() + accountId;
		return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {

			DynamicObject accountFromDb = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", "checkitementry.asstactitem, checkitementry.isrequire", new QFilter("id", "=", accountId).toArray());

			return accountFromDb.getDynamicObjectCollection("checkitementry");
		});
	}

	/**
	 * Returns the cash-flow item's assistentry rows (asstypeid, isrequire); it is cached per
	 * thread the same way as the account helper.
	 */
	private DynamicObjectCollection getAssgrpTypeIdsFromMainCfItem(Long mainCfItemId) {
		String threadCacheKey = this.getClass().getName() + mainCfItemId;
		return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {

			DynamicObject mainCfItemFromDb = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem", "assistentry.asstypeid, assistentry.isrequire", new QFilter("id", "=", mainCfItemId).toArray());
			return mainCfItemFromDb.getDynamicObjectCollection("assistentry");
		});
	}

	@Override
	public void beforeClick(BeforeClickEvent beforeClickEvent) {
		getModel();
		String key = ((Control) beforeClickEvent.getSource()).getKey();
		if (key.equals(Key_BtnOk)) {
		}
	}

	/**
	 * OK sends the data back to the parent; a click on the txtval field opens the text editor for
	 * the current row.
	 */
	@Override
	public void click(EventObject e) {
		String key = ((Control) e.getSource()).getKey();
		if (key.equals(Key_BtnOk)) {
			returnDataToParent();
		}else if(Key_TxtVal.equals(key)){
			showTxtValEdit();
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
	}

	/**
	 * Opens fr_assgrp_txtval_edit as a modal, passing the current row's text split on ";" as
	 * "params" (for example "a;b" becomes [a, b], and blank text gives null). The close callback
	 * id "txtval" routes the result to closedCallBack. It does nothing when no row is current.
	 */
	private void showTxtValEdit() {
		IDataModel model = this.getModel();
		int rowIndex = model.getEntryCurrentRowIndex(Key_Entry);
		if (rowIndex < 0) {
			return;
		}
		FormShowParameter form = new FormShowParameter();
		form.setFormId("fr_assgrp_txtval_edit");
		form.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> customParam = new HashMap<String, Object>();
		customParam.put("operateType", "btnok");

		List<String> params = null;

		String txtVal = model.getValue(Key_TxtVal,rowIndex).toString();
		if(StringUtils.isNotBlank(txtVal)){
			params = Stream.of(txtVal.split(";")).collect(Collectors.toList());
		}

		customParam.put("params", params);
		form.setCustomParams(customParam);
		form.setCloseCallBack(new CloseCallBack(this, "txtval"));
		this.getView().showForm(form);

	}

	/**
	 * Handles the text editor's result: newline-separated text is joined with ";" and written to
	 * the current row's txtval. Example: "a\nb" becomes "a;b", which is the same format
	 * showTxtValEdit splits.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if(Key_TxtVal.equals(actionId)){
			Object returnData = e.getReturnData();
			if(returnData != null){
				IDataModel model = this.getModel();
				int rowIndex = model.getEntryCurrentRowIndex(Key_Entry);
				if (rowIndex < 0) {
					return;
				}
				if(returnData!=null){
					String txtVal = returnData.toString().replaceAll("\n",";");
					model.setValue(Key_TxtVal, txtVal,rowIndex);
				}
			}
		}
	}


	/**
	 * 数据返回业务表现金流量页面
	 */
	public void returnDataToParent() {
		// A "type" parameter selects the full-object reply, which is the form the "value" branch
		// of afterCreateNewData reads back. Otherwise only the entry collection is sent as base64,
		// matching the "json" branch. Both replies carry the description and echo the caller's
		// index.
		Map<String, Object> para = new HashMap<String, Object>();
		IFormView view = this.getView();
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		if (customParams.get("type") != null) {
			// 从余额表过来，直接返回model对象
			para.put("type", customParams.get("type"));
			para.put("value", SerializationUtil.toDynamicObjectJson(this.getModel().getDataEntity(true)));
			para.put(Key_RowId, this.getModel().getValue(Key_RowId));
		} else {
			// 从现金流量过来，返回序列化对象
			para.put("json", SerializationUtils.serializeToBase64(this.getModel().getEntryEntity(Key_Entry)));
		}
		para.put("express", getDesc());
		para.put("index", customParams.get("index"));
		view.returnDataToParent(para);
		view.close();
	}

	/**
	 * Builds the description text from the current entry rows through AsstactTypeUtil.
	 */
	private String getDesc() {
		IDataModel model = this.getModel();
		DynamicObjectCollection entries = model.getEntryEntity(Key_Entry);
		return AsstactTypeUtil.getDesc(entries);
	}


	/**
	 * 获取动态属性
	 *
	 * @param e 动态类型事件对象
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		// The original type is cloned before setValProp changes the value property, so the current
		// row's retargeting is applied to the copy handed back through setNewEntityType.
		MainEntityType entitytype = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) entitytype.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDBizException(exp.getMessage());
		}
		IDataModel model = this.getModel();
		// The current row decides which basedata entity the returned type's value column points
		// at.
		int row = model.getEntryCurrentRowIndex(Key_Entry);
		setValProp(row, newMainType);
		e.setNewEntityType(newMainType);
	}

	/**
	 * Points the entry's value basedata property at the entity of this row's type: for "1" it uses
	 * the valuesource's id, and for "2" bos_assistantdata_detail. Any other type, a missing
	 * valuesource or assistanttype, or a row with no type leaves the property unchanged.
	 */
	private void setValProp(int row, MainEntityType newMainType) {
		IDataModel model = this.getModel();
		DynamicObject assisType = (DynamicObject) model.getValue(Key_AssgrpType, row);
		if (assisType == null)
			return;
		EntryProp entry = (EntryProp) newMainType.getProperty(Key_Entry);
		BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(Key_BaseDataVal);
		DynamicObject valueSource = null;
		String entityId = null;
		String valuetype = assisType.getString("valuetype");
		if (ValueType_1.equals(valuetype)) {
			valueSource = assisType.getDynamicObject("valuesource");
			entityId = valueSource.getString("id");
		} else if (ValueType_2.equals(valuetype)) {
			valueSource = assisType.getDynamicObject("assistanttype");
			entityId = "bos_assistantdata_detail";
		}
		// When the type has no source object, the property is not retargeted.
		if (valueSource != null) {// 包含 布尔 类型， 不再出现弹窗
			prop.setBaseEntityId(entityId);
			if (StringUtils.isNotEmpty(entityId)) {
				log.info("entityId = " + entityId);
				log.info("EntityMetadataCache.getDataEntityType(entityId) = " + EntityMetadataCache.getDataEntityType(entityId));
			}
			prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
		}
	}

	/**
	 * On a change of the value column, fills number from the new value. With more than one row,
	 * AsstactTypeUtil then finds related types among the other rows: clearing the value clears
	 * their values and numbers, and setting it fills their returned values along with numbers read
	 * from each value's entity.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		IDataModel dataModel = this.getModel();
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first entry of the change set is used for the value and row.
		Object propValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		if (StringUtils.equals(propName, Key_BaseDataVal)) {
			dataModel.setValue(Key_Number, getNumber(propValue), rowIndex);
			int rowSize = dataModel.getEntryRowCount(Key_Entry);
			if (rowSize > 1) {
				Object assgrp = dataModel.getValue(Key_AssgrpType, rowIndex);
				Long assgrpId = ((DynamicObject) assgrp).getLong("id");
				// The ids of the other rows' types are the candidates for related values.
				Set<Long> targetAssgrpIds = getOthRowAssgrpIds(assgrpId);
				Long orgid = (Long) dataModel.getValue("org_id");
				if (propValue == null) {
					Map<Long, String> relationMapByAssgrpId = AsstactTypeUtil.getRelationMapByAssgrpId(assgrpId, targetAssgrpIds, orgid);
					for (Map.Entry<Long, String> reM : relationMapByAssgrpId.entrySet()) {
						int index = getAssgrpTypeIndex(reM.getKey());
						// Each target row is retargeted to its own type before its value is
						// written, for the same reason as in setEntryData.
						this.setValProp(index, (MainEntityType)this.getModel().getDataEntityType());
						dataModel.setValue(Key_BaseDataVal, null, index);
						dataModel.setValue(Key_Number, null, index);
					}
				} else {
					Map<Long, Object> assgrpValues = AsstactTypeUtil.getAssgrpByRelation(assgrpId, targetAssgrpIds, getAssgrpEntityId(assgrp), propValue, orgid);
					for (Map.Entry<Long, Object> en : assgrpValues.entrySet()) {
						int index = getAssgrpTypeIndex(en.getKey());
						this.setValProp(index, (MainEntityType)this.getModel().getDataEntityType());
						dataModel.setValue(Key_BaseDataVal, en.getValue(), index);
						DynamicObject value = (DynamicObject) dataModel.getValue(Key_BaseDataVal, index);
						if(value!=null) {
							// The number field name comes from the referenced basedata type's
							// metadata, as in getNumber.
							BasedataEntityType refMainType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(value.getDataEntityType().getName());
							String numberProperty = refMainType.getNumberProperty();
							dataModel.setValue(Key_Number, value.getString(numberProperty), index);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the entity key passed to AsstactTypeUtil: for "1" the valuesource's number (null
	 * when there is no source), for "2" bos_assistantdata_detail, and null for any other type.
	 */
	private String getAssgrpEntityId(Object assgrp) {
		DynamicObject assgrpDyo = (DynamicObject) assgrp;
		String valuetype = assgrpDyo.getString("valuetype");
		String entityId = null;
		if (ValueType_1.equals(valuetype)) {
			DynamicObject valueSource = assgrpDyo.getDynamicObject("valuesource");
			entityId = valueSource == null ? null : valueSource.getString("number");
		} else if (ValueType_2.equals(valuetype)) {
			entityId = "bos_assistantdata_detail";
		}
		return entityId;
	}

	/**
	 * Collects the type ids of all rows whose type differs from the given id; being a set, it
	 * merges duplicate types.
	 */
	private Set<Long> getOthRowAssgrpIds(Long assgrpId) {
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
		Set<Long> targetAssgrpIds = new HashSet<>();
		for (DynamicObject row : rows) {
			Long id = row.getLong("fieldname_id");
			if (!id.equals(assgrpId))
				targetAssgrpIds.add(id);
		}
		return targetAssgrpIds;
	}

	/**
	 * Returns the index of the first row whose type id equals the given id, or -1 when no row has
	 * that type.
	 */
	private int getAssgrpTypeIndex(Long assgrpId) {
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
		int re = -1;
		for (int i = 0; i < rows.size(); i++) {
			Long otid = rows.get(i).getLong("fieldname_id");
			if (otid.equals(assgrpId)) {
				re = i;
				break;
			}
		}
		return re;
	}

	/**
	 * Reads the code of a basedata value through its type's number property, or returns null for a
	 * null value.
	 */
	private String getNumber(Object assgrpValue) {
		if (assgrpValue != null) {
			DynamicObject value = (DynamicObject) assgrpValue;
			BasedataEntityType refMainType = (BasedataEntityType) EntityMetadataCache
					.getDataEntityType(value.getDataEntityType().getName());
			String numberProperty = refMainType.getNumberProperty();
			return value.getString(numberProperty);
		}
		return null;
	}

	/**
	 * A deleterow click clears number and value when the dialog is editable and not in write-off.
	 * A number click opens the referenced basedata record in view status as an 800 by 500 modal.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		if (StringUtils.equals("deleterow",hyperLinkClickEvent.getFieldName())){
			IFormView view = this.getView();
			FormShowParameter form = view.getFormShowParameter();
			Map<String, Object> customParams = form.getCustomParams();
			// editAble is unboxed directly, so hyperlinks expect this parameter on every open.
			boolean editAble = (boolean) customParams.get("editAble");
			boolean iswriteoff = false;
			if (customParams.containsKey("iswriteoff"))
				iswriteoff = (Boolean) customParams.get("iswriteoff");
			if (editAble && ! iswriteoff){
				// number is cleared before value, and the value cell is refreshed between the two
				// writes.
				this.getModel().setValue(Key_Number,"",hyperLinkClickEvent.getRowIndex());
				this.getView().updateView(Key_BaseDataVal,hyperLinkClickEvent.getRowIndex());
				this.getModel().setValue(Key_BaseDataVal,"",hyperLinkClickEvent.getRowIndex());
			}
		} else if (StringUtils.equals(Key_Number,hyperLinkClickEvent.getFieldName())){
			IDataModel model = this.getModel();
			//获取当前行
			int rowIndex = hyperLinkClickEvent.getRowIndex();
			//辅助属性
			DynamicObject fieldname = (DynamicObject)model.getValue("fieldname",rowIndex);
			//编码
			String number = (String) model.getValue(Key_Number,rowIndex);
			DynamicObject valuesource = null;
			// Only types with a valuesource can be opened, so a type without one returns here.
			if (null != fieldname)
				valuesource = (DynamicObject)fieldname.get("valuesource");
			if (null == valuesource){
				//只有基础资料类型的才可以打开
				return;
			}
			//获取基础资料实体编码
			String baseDataNumber = (String) valuesource.get("number");
			// The record is looked up by its code within the valuesource entity; when nothing
			// matches, no form is opened.
			DynamicObject object = BusinessDataServiceHelper.loadSingle(baseDataNumber, "id", new QFilter[]{new QFilter("number", "=", number)});
			if (object == null) {
				return;
			}
			Long id = (Long) object.get("id");
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("800");
			styleCss.setHeight("500");
			baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
			baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			baseShowParameter.setStatus(OperationStatus.VIEW);
			baseShowParameter.setFormId(baseDataNumber);
			baseShowParameter.setPkId(id);
			this.getView().showForm(baseShowParameter);

		}
	}
}
