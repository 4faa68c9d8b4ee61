/*
 * Drives the switch-position button on bill and base data forms. The visibility setters show it
 * only for editable documents whose applier has more than one position; clickSwitchButton opens
 * the position picker with a callback tagged changeapplierclose, and switchButtonclosedCallBack,
 * called from the plugin's closed callback, writes the chosen company, department and position
 * back to the model.
 */
package kd.fi.fr.utils;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 界面操作工具：切换任职
 */
public class FormOperateUtil {

	/** 切换任职的回调标识 */
	private static final String SWITCH_ACTION = "changeapplierclose";
	/** 选择任职的界面 */
	private static final String SWITCH_FORM = "fr_switchposition";

	/**
	 * 提单人有多个任职且单据可编辑时显示切换任职按钮
	 */
	public static void setSwitchButtonVisible(IDataModel model, IFormView view, String buttonKey) {
		String billStatus = (String) model.getValue("billstatus");
		// Status empty, null or "A" counts as editable; any other status hides the button.
		boolean editable = billStatus == null || billStatus.isEmpty() || "A".equals(billStatus);
		DynamicObject applier = getApplier(model);
		// getPositions yields an empty collection for an unknown user, so the button stays hidden.
		view.setVisible(editable && applier != null && getPositions(applier.getPkValue()).size() > 1, buttonKey);
	}

	/**
	 * 基础资料类单据(status 字段)：提单人有多个任职且单据可编辑时显示切换任职按钮
	 */
	public static void setBaseDataSwitchButtonVisible(IDataModel model, IFormView view, String buttonKey) {
		String status = (String) model.getValue("status");
		boolean editable = status == null || status.isEmpty() || "A".equals(status);
		DynamicObject applier = getApplier(model);
		view.setVisible(editable && applier != null && getPositions(applier.getPkValue()).size() > 1, buttonKey);
	}

	/**
	 * 刷新列表并保持焦点行
	 */
	public static void refreshListAndKeepFocus(BillList list) {
		// The focused pk is read before refresh so it can be restored afterwards; without a focus
		// row nothing is restored.
		Object focusPk = list.getFocusRowPkId();
		list.refresh();
		if (focusPk != null) {
			list.setFocusRowPkId(focusPk);
		}
	}

	/**
	 * 点击切换任职按钮：打开提单人的任职列表
	 */
	public static void clickSwitchButton(EventObject evt, IDataModel model, IFormView view, IFormPlugin plugin, String buttonKey) {
		Control source = (Control) evt.getSource();
		// The method can be called for every click: clicks on other controls return at once.
		if (!buttonKey.equals(source.getKey())) {
			return;
		}
		DynamicObject applier = getApplier(model);
		if (applier == null) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(SWITCH_FORM);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("userid", applier.getPkValue());
		// The callback goes to the given plugin under SWITCH_ACTION, which
		// switchButtonclosedCallBack checks for.
		showParameter.setCloseCallBack(new CloseCallBack(plugin, SWITCH_ACTION));
		view.showForm(showParameter);
	}

	/**
	 * 切换任职返回：按所选任职的部门写入公司、部门、职位，清空业务类型，核算组织取所在公司
	 *
	 * @param keys 公司、部门、职位、业务类型[、核算组织]的字段标识
	 */
	public static void switchButtonclosedCallBack(ClosedCallBackEvent e, IDataModel model, IFormView view, String... keys) {
		// Other callbacks, and a picker closed without returning a map, are ignored.
		if (!SWITCH_ACTION.equals(e.getActionId()) || !(e.getReturnData() instanceof Map)) {
			return;
		}
		Map<?, ?> position = (Map<?, ?>) e.getReturnData();
		// The returned map must hold "dept"; a missing value becomes the text "null" and
		// Long.valueOf throws.
		Long deptId = Long.valueOf(String.valueOf(position.get("dept")));
		Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
		// keys needs at least three entries; with keys company, dept, position, biztype, accorg,
		// company and accorg both get the company id, dept and position come from the picker, and
		// biztype is cleared.
		model.setValue(keys[0], company.get("id"));
		model.setValue(keys[1], deptId);
		model.setValue(keys[2], position.get("position"));
		if (keys.length > 3) {
			model.setValue(keys[3], null);
		}
		if (keys.length > 4) {
			model.setValue(keys[4], company.get("id"));
		}
	}

	/**
	 * 提单人：单据上的提单人，没有时取创建人
	 */
	private static DynamicObject getApplier(IDataModel model) {
		String key = model.getProperty("applier") != null ? "applier" : "creator";
		return (DynamicObject) model.getValue(key);
	}

	/**
	 * 人员的任职
	 */
	private static DynamicObjectCollection getPositions(Object userId) {
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
		return user == null ? new DynamicObjectCollection() : user.getDynamicObjectCollection("entryentity");
	}
}
