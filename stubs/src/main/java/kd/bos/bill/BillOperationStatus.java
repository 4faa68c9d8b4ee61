// Stand-in for the platform's BillOperationStatus: the state a bill view shows.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
