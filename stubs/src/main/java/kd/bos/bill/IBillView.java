package kd.bos.bill;

import kd.bos.form.IFormView;

/** Stand-in for the platform's IBillView: the view of a bill. */
public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);
}
