/*
 * Just before data is bound, asks FrDailyWorkFlowService whether this form's model and view need
 * no approval. If so, it hides the approval panel through DetermineAppServiceHelper and applies
 * noApprovel to the view.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.fr.business.utils.DetermineAppServiceHelper;
import kd.fi.fr.business.utils.FrDailyWorkFlowService;

/**
 * 审批流记录插件
 *
 */
public class ApprovalRecordFormPlugin extends AbstractFormPlugin {

	/**
	 * 不启用审批流，隐藏审批流记录
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		if (FrDailyWorkFlowService.isNoApproval(model, this.getView())) {
			DetermineAppServiceHelper.isHiddenApprovalFlex(view,true);
			FrDailyWorkFlowService.noApprovel(view);
		}
	}
}
