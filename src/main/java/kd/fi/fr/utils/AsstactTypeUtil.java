/*
 * Supports accounting dimensions: finds books, opens the default-value list and the dimension edit
 * form, builds text descriptions of dimension rows, picks default values and derives related
 * dimension values. getDesc and getDescMain share append to format each row, and getDefaultValue
 * ranks candidate settings with specific. getAssgrpByRelation first asks getRelationMapByAssgrpId
 * which related dimensions and properties apply, then reads those properties from the chosen
 * value's record.
 */
package kd.fi.fr.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.dto.AccountBookInfo;

/**
 * 核算维度工具
 */
public class AsstactTypeUtil {

	/** 核算维度编辑界面 */
	private static final String ASSGRP_EDIT = "fr_assgrp_edit";
	/** 核算维度默认值 */
	private static final String ASSGRP_DEFVAL = "fr_assgrp_defval";
	/** 核算维度的关联关系 */
	private static final String RELATION = "bd_asstactrelation";

	/**
	 * 核算组织指定账簿类型的账簿，无时为空
	 */
	public static AccountBookInfo getBookFromAccSys(Long orgId, Long bookTypeId) {
		// Matches org and book type only, whether or not the book is enabled; the enable flag is
		// loaded along with the id, type and account table.
		QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("bookstype", "=", bookTypeId));
		DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id, bookstype, accounttable, enable", filter.toArray());
		return book == null ? null : new AccountBookInfo(book);
	}

	/**
	 * 打开账簿的核算维度默认值设置
	 */
	public static void showAssgrpDefVal(IFormView view, Long orgId, Long bookId, Long accountTableId) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		// The list shows default-value records, pre-filtered to this org and account table below;
		// the ids also go along as custom params for the opened list.
		parameter.setBillFormId(ASSGRP_DEFVAL);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("orgId", orgId);
		parameter.setCustomParam("bookId", bookId);
		parameter.setCustomParam("accountTableId", accountTableId);
		parameter.getListFilterParameter().getQFilters().add(new QFilter("org", "=", orgId));
		parameter.getListFilterParameter().getQFilters().add(new QFilter("accounttable", "=", accountTableId));
		view.showForm(parameter);
	}

	/**
	 * 打开核算维度编辑界面，返回 index（行号）、json（维度行）、express（描述）
	 */
	public static void showFinalProcessAssgrpEdit(IFormView view, CloseCallBack closeCallBack, Map<String, Object> customParams) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(ASSGRP_EDIT);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParams(customParams);
		parameter.setCloseCallBack(closeCallBack);
		view.showForm(parameter);
	}

	/**
	 * 核算维度描述：维度名称：值编码（文本类维度取文本），以“；”分隔，无值的维度不列出
	 */
	public static String getDesc(List<DynamicObject> rows) {
		StringBuilder desc = new StringBuilder();
		for (DynamicObject row : rows) {
			String number = row.containsProperty("valuenumber") ? row.getString("valuenumber") : row.getString("number");
			append(desc, row.getDynamicObject("fieldname"), number, row.getString("txtval"));
		}
		return desc.toString();
	}

	/**
	 * 主表项目核算维度描述
	 */
	public static String getDescMain(List<DynamicObject> rows) {
		StringBuilder desc = new StringBuilder();
		for (DynamicObject row : rows) {
			append(desc, row.getDynamicObject("mainfieldname"), row.getString("mainnumber"), row.getString("maintxtval"));
		}
		return desc.toString();
	}

	private static void append(StringBuilder desc, DynamicObject asstType, String number, String txtval) {
		if (asstType == null) {
			return;
		}
		// Value type "3" takes the text value; every other type takes the number.
		String value = "3".equals(asstType.getString("valuetype")) ? txtval : number;
		// Blank values leave the dimension out, so no empty pair or doubled separator appears.
		if (value == null || value.trim().isEmpty()) {
			return;
		}
		if (desc.length() > 0) {
			desc.append('；');
		}
		// Example: "Customer" with number C01 and "Memo" of type "3" with text abc give
		// "Customer：C01；Memo：abc", with full-width separators.
		desc.append(asstType.getString("name")).append('：').append(value);
	}

	/**
	 * 默认值设置的具体程度：指定用户优先于指定币别
	 */
	private static int specific(DynamicObject defVal) {
		// Scores 0 to 3: a set user adds 2 and a set currency adds 1, so a user-only setting (2)
		// outranks a currency-only one (1), and both together (3) rank highest.
		return (defVal.getLong("user") != 0L ? 2 : 0) + (defVal.getLong("currency") != 0L ? 1 : 0);
	}

	/**
	 * 核算维度默认值：按组织、科目表、科目（主科目id）取维度的默认值，指定用户或币别的设置优先
	 *
	 * @param assGrpInfoMap 弹性域字段 -> {assgrpid, valuetype, entitynumber}
	 * @return 维度id -> {txtval, value_id, number}
	 */
	public static Map<Long, Map<String, Object>> getDefaultValue(Long orgId, Long accountTableId, Long userId, Long accountMasterId,
			Long currencyId, Map<String, Map<String, Object>> assGrpInfoMap) {
		// One lookup runs per dimension; a dimension with no matching setting is absent from the
		// result rather than mapped to null.
		Map<Long, Map<String, Object>> result = new HashMap<>(assGrpInfoMap.size());
		for (Map<String, Object> info : assGrpInfoMap.values()) {
			Long assgrpId = (Long) info.get("assgrpid");
			QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("accounttable", "=", accountTableId))
					.and(new QFilter("accountmasterid", "=", accountMasterId)).and(new QFilter("asstacttype", "=", assgrpId))
					.and(QFilter.isNull("user").or(new QFilter("user", "=", userId)))
					.and(QFilter.isNull("currency").or(new QFilter("currency", "=", currencyId)));
			DynamicObject defVal = null;
			for (DynamicObject row : QueryServiceHelper.query(ASSGRP_DEFVAL, "user, currency, valueid, number, txtval", filter.toArray())) {
				// Strictly greater keeps the first of equally specific rows; rows scored 0, 1 and
				// 2 select the one scored 2.
				if (defVal == null || specific(row) > specific(defVal)) {
					defVal = row;
				}
			}
			if (defVal != null) {
				Map<String, Object> value = new HashMap<>(4);
				value.put("txtval", defVal.getString("txtval"));
				value.put("value_id", defVal.getLong("valueid"));
				value.put("number", defVal.getString("number"));
				result.put(assgrpId, value);
			}
		}
		return result;
	}

	/**
	 * 与某核算维度关联的其他维度：关联维度id -> 取值的属性
	 */
	public static Map<Long, String> getRelationMapByAssgrpId(Long assgrpId, Set<Long> otherAssgrpIds, Long orgId) {
		Map<Long, String> relations = new HashMap<>(8);
		if (otherAssgrpIds == null || otherAssgrpIds.isEmpty()) {
			return relations;
		}
		QFilter filter = new QFilter("asstacttype", "=", assgrpId);
		filter.and("relasstacttype", "in", otherAssgrpIds);
		// Relations set for this org and relations with no org both apply.
		filter.and(new QFilter("org", "=", orgId).or(QFilter.isNull("org")));
		for (DynamicObject relation : BusinessDataServiceHelper.load(RELATION, "relasstacttype, relprop", filter.toArray())) {
			// If two rows name the same related dimension, the one loaded later replaces the
			// earlier.
			relations.put(relation.getLong("relasstacttype_id"), relation.getString("relprop"));
		}
		return relations;
	}

	/**
	 * 按关联关系由所选值带出其他核算维度的值：关联维度id -> 值的id
	 */
	public static Map<Long, Object> getAssgrpByRelation(Long assgrpId, Set<Long> targetAssgrpIds, String entityId, Object value, Long orgId) {
		Map<Long, Object> values = new HashMap<>(8);
		// Only a selected base data object can drive relations; any other value, including null,
		// gives an empty map.
		if (entityId == null || !(value instanceof DynamicObject)) {
			return values;
		}
		// The value's record is reloaded by its pk from entityId, and the relation properties are
		// read from that record, not from the passed object.
		DynamicObject source = BusinessDataServiceHelper.loadSingle(((DynamicObject) value).getPkValue(), entityId);
		if (source == null) {
			return values;
		}
		for (Map.Entry<Long, String> relation : getRelationMapByAssgrpId(assgrpId, targetAssgrpIds, orgId).entrySet()) {
			if (!source.containsProperty(relation.getValue())) {
				continue;
			}
			Object related = source.get(relation.getValue());
			if (related instanceof DynamicObject) {
				// Base data values are reduced to their pk; null results are left out.
				related = ((DynamicObject) related).getPkValue();
			}
			if (related != null) {
				values.put(relation.getKey(), related);
			}
		}
		return values;
	}
}
