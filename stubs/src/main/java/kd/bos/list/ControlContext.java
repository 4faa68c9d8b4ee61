// Stand-in for the platform's ControlContext: the keys of the controls of the list whose plug-in makes it
// (the list being opened), as its metadata's "controls" declare them.
package kd.bos.list;

import java.util.Map;

import kd.bos.stub.Host;
import kd.bos.stub.Meta;

public class ControlContext {
    private final String formId = Host.get().current().getFormId();

    /** The key of the list control: the control of type "billlist"; null when none is declared. */
    public String getBillListId() {
        for (Map.Entry<String, Object> c : Meta.form(formId).getJSONObject("controls").entrySet()) {
            if ("billlist".equals(c.getValue())) {
                return c.getKey();
            }
        }
        return null;
    }
}
