/*
 * Shows or hides the approval-record panel on a form.
 */
package kd.fi.fr.business.utils;

import kd.bos.form.IFormView;

/**
 * 界面审批记录区域的显示控制
 */
public class DetermineAppServiceHelper {

	/** 审批记录面板 */
	private static final String APPROVAL_FLEX = "approvalrecordflex";

	/**
	 * 隐藏（或显示）审批记录面板
	 */
	public static void isHiddenApprovalFlex(IFormView view, boolean hide) {
		// The flag is inverted: hide = true makes the panel invisible.
		view.setVisible(!hide, APPROVAL_FLEX);
	}
}
