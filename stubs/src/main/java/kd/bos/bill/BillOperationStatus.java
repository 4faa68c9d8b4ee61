package kd.bos.bill;

/** Stand-in for the platform's BillOperationStatus: the state a bill view shows. */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
