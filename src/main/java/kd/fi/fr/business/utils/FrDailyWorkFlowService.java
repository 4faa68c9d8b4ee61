/*
 * Decides whether a bill has an approval-flow instance, and hides the flow-chart button for bills
 * that have none.
 */
package kd.fi.fr.business.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 日常单据审批流服务
 */
public class FrDailyWorkFlowService {

	/**
	 * 单据没有走审批流：新单，或者没有流程实例
	 */
	public static boolean isNoApproval(IDataModel model, IFormView view) {
		Object pk = model.getDataEntity().getPkValue();
		// A null primary key, or "0", marks a bill that was never saved, so it has no flow.
		if (pk == null || "0".equals(pk.toString())) {
			return true;
		}
		// Only the existence of a wf_processinstance row keyed by the primary-key text is checked.
		return !QueryServiceHelper.exists("wf_processinstance", new QFilter[] { new QFilter("businesskey", "=", pk.toString()) });
	}

	/**
	 * 不走审批流时隐藏流程相关按钮
	 */
	public static void noApprovel(IFormView view) {
		view.setVisible(Boolean.FALSE, "viewflowchart");
	}
}
