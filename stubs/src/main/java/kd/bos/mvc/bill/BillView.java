// Stand-in for the platform's BillView: the view of a bill.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

public class BillView extends FormView implements IBillView {
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public BillView(FormShowParameter parameter) {
        super(parameter);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
        Host.effect("[" + formId + "] bill status " + status);
    }
}
