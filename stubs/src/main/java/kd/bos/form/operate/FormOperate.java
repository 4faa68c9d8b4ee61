// Stand-in for the platform's FormOperate: an operation run on a form or on the rows picked in a list.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The operate class for an operation type, as the platform picks it. */
    public static FormOperate of(String type) {
        switch (type) {
            case "save":
                return new kd.bos.entity.operate.Save();
            case "submit":
                return new kd.bos.entity.operate.Submit();
            case "copyentryrow":
                return new kd.bos.form.operate.formop.CopyEntryRow();
            default:
                return new FormOperate();
        }
    }
}
