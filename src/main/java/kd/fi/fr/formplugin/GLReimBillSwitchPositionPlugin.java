/*
 * A form plugin that lets the user switch the applier's position on a reimbursement bill through a
 * button whose key is "changeapplier". The button's click listener is registered first. Its
 * visibility is recalculated by FormOperateUtil after data binding and again after every
 * operation. A click is handed to FormOperateUtil together with this plugin, so that the popup's
 * close comes back to closedCallBack. There the company, department, position, business type and
 * accounting org field keys are passed on for updating.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.fr.utils.FormOperateUtil;

/**
 * 报销单切换任职的插件
 */
public class GLReimBillSwitchPositionPlugin extends AbstractFormPlugin {

	private static final String CHANGE_APPLIER = "changeapplier";

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * 注册切换任职按钮的点击监听
	 */
	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		addClickListeners(CHANGE_APPLIER);
	}

	/**
	 * 界面视图调用数据包绑定数据之后触发
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormOperateUtil.setSwitchButtonVisible(this.getModel(), this.getView(), CHANGE_APPLIER);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// 获取事件源
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		//切换任职
		if(CHANGE_APPLIER.equals(key)){
			// This plugin is passed so that the popup's close callback is routed back to
			// closedCallBack below.
			FormOperateUtil.clickSwitchButton(evt, this.getModel(), this.getView(), this, CHANGE_APPLIER);
		}
	}

	/**
	 * 模态框返回时调用
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		FormOperateUtil.switchButtonclosedCallBack(e, this.getModel(), this.getView()
				,"company"
				,"dept"
				,"applierpositionv"
				,"biztype"
				,"accountingorg");
	}

	/**
	 * 执行操作后
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// An operation such as save or submit can change the bill's state, so visibility is
		// recomputed here as well as after binding.
		FormOperateUtil.setSwitchButtonVisible(this.getModel(), this.getView(), CHANGE_APPLIER);
	}
}
