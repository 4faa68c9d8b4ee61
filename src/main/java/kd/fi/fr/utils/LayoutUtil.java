/*
 * Returns the localized layout caption of the general-ledger payment request form for a request
 * bill type; any other form id gets null.
 */
package kd.fi.fr.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.fr.enums.RequestBillTypeEnum;

/**
 * 单据布局工具：按申请类型取付款申请单布局的名称
 */
public class LayoutUtil {

	/** 总账付款申请单 */
	private static final String PAYBILL_FORMID = "fr_glreim_paybill";

	/**
	 * 取申请类型对应布局的名称；不是付款申请单时返回空
	 */
	public static String getLayoutName(String requestBillType, String formId) {
		if (!PAYBILL_FORMID.equals(formId)) {
			return null;
		}
		// A type that is not salary, social insurance or tax, including one the enum does not
		// know, falls through to the general caption at the end.
		RequestBillTypeEnum type = RequestBillTypeEnum.getTypeByVal(requestBillType);
		if (type == RequestBillTypeEnum.SALARYREQUEST) {
			return ResManager.loadKDString("薪酬付款申请单", "LayoutUtil_1", "fi-fr-common");
		}
		if (type == RequestBillTypeEnum.INSURANCEREQUEST) {
			return ResManager.loadKDString("社保付款申请单", "LayoutUtil_2", "fi-fr-common");
		}
		if (type == RequestBillTypeEnum.TAXPAY) {
			return ResManager.loadKDString("税金付款申请单", "LayoutUtil_3", "fi-fr-common");
		}
		return ResManager.loadKDString("总账付款申请单", "LayoutUtil_0", "fi-fr-common");
	}
}
