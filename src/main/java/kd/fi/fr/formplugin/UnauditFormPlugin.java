/*
 * Handles the anti-audit comment dialog's two buttons. OK requires a non-blank "msg" value and
 * returns a map of the button key and the message to the parent, while cancel returns null. Both
 * buttons close the dialog, unless OK was pressed with a blank message.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class UnauditFormPlugin extends AbstractFormPlugin {

	private static final String BTNCANCEL = "btncancel";
	private static final String BTNOK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons must be registered, or click never receives their events.
		this.addClickListeners(new String[] { BTNCANCEL , BTNOK });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		Map<String, String> map = null;
		if (BTNOK.equals(key)) {
			String msg = getModel().getValue("msg").toString();
			if (StringUtils.isBlank(msg)) {
				this.getView().showTipNotification(ResManager.loadKDString("反审核意见不可为空。" , "UnauditFormPlugin_0",
				        "fi-fr-formplugin" , new Object[0]));
				// A blank message keeps the dialog open, so nothing is returned.
				return;
			} else {
				map = new HashMap<>();
				map.put("opkey" , key);
				map.put("msg" , msg);
			}
		}

		// For cancel the map stays null, which lets the parent tell a cancel apart from a
		// confirmed comment.
		this.getView().returnDataToParent(map);
		this.getView().close();
	}
}
