// Stand-in for the platform's BFRowId: one bill (and entry row) on one end of a push link.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;

public class BFRowId implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String entityNumber;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String entityNumber, Long billId, Long entryId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }
}
