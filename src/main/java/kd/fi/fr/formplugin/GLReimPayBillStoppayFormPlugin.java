/*
 * A bill plugin for the stop-payment view of a payment bill. Before binding, it makes the pay
 * amount optional. After binding, it disables the refund and notice-refund amounts on each payment
 * plan row, and the salary pay type, customer, supplier and received/unreceived amounts on each
 * tally detail row.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.AmountEdit;

/**
 * 动态表单扩展插件   
 */
public class GLReimPayBillStoppayFormPlugin extends AbstractBillPlugIn {
	/**
	 * 数据绑定前
	 * @param e
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//金额输入框必录关掉
		AmountEdit payamount = this.getView().getControl("payamount");
		payamount.setMustInput(false);
	}
	
	/**
	 * 数据绑定后
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// Each entry's own row count bounds its loop, so only existing rows are disabled.
		int paymentplanRows = this.getModel().getEntryRowCount("paymentplan");
		for (int i = 0; i < paymentplanRows; i++) {
			//退款金额、通知退款金额置灰
			view.setEnable(false, i, "refundamt");
			view.setEnable(false, i, "renoteamt");
		}
		int tallyRowCount = model.getEntryRowCount("tallydetails");
		for (int i = 0; i < tallyRowCount; i++) {
			//核销明细的相关字段置灰
			view.setEnable(false, i, "salarypaytype", "beprepaidcus", "prepaidsup", "receivedamt", "unreceiveamt");
		}
	}
}
