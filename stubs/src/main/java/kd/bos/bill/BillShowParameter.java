// Stand-in for the platform's BillShowParameter: shows a bill, new or by id.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
    private static final long serialVersionUID = 1L;
}
