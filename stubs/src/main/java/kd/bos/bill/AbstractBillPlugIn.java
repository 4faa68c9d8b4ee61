// Stand-in for the platform's AbstractBillPlugIn: a bill plug-in gets the clicks of the bill's main toolbar
// (tbmain).
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }
}
