/*
 * Limits the value picker of a flexible dimension field to what the row's dimension type allows.
 * It reads that type from the same row, then points the list at the type's source entity, or at
 * assistant data filtered by category, or cancels the picker.
 */
package kd.fi.fr.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 辅助核算值（弹性基础资料）的F7：按该行辅助核算类型的值来源打开，辅助资料按辅助资料类别过滤
 */
public class FlexBasedataBeforeF7SelectListener implements BeforeF7SelectListener {

	/** 辅助核算类型字段 */
	private static final String KEY_ASSGRP_TYPE = "fieldname";
	/** 值类型：基础资料 */
	private static final String VALUETYPE_BASEDATA = "1";
	/** 值类型：辅助资料 */
	private static final String VALUETYPE_ASSISTANT = "2";
	/** 辅助资料 */
	private static final String ASSISTANT_DATA = "bos_assistantdata_detail";

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		BasedataEdit edit = (BasedataEdit) evt.getSource();
		// The type is read from the row the picker was opened on, so each row can open a different
		// list; without a type there is nothing to pick.
		DynamicObject assgrpType = (DynamicObject) edit.getModel().getValue(KEY_ASSGRP_TYPE, evt.getRow());
		if (assgrpType == null) {
			evt.setCancel(true);
			return;
		}
		ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
		String valueType = assgrpType.getString("valuetype");
		DynamicObject valueSource = assgrpType.getDynamicObject("valuesource");
		// Value type "1" without a value source falls through to the cancel branch.
		if (VALUETYPE_BASEDATA.equals(valueType) && valueSource != null) {
			lsp.setBillFormId(valueSource.getString("number"));
		} else if (VALUETYPE_ASSISTANT.equals(valueType)) {
			lsp.setBillFormId(ASSISTANT_DATA);
			evt.getCustomQFilters().add(new QFilter("group", "=", assgrpType.getLong("assistanttype_id")));
		} else {
			// 文本类型没有可选的值
			evt.setCancel(true);
		}
	}
}
