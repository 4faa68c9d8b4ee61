// Stand-in for the platform's BFRow: a push link, from its source (sId) to its target (id).
package kd.bos.entity.botp.runtime;

import java.io.Serializable;

public class BFRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private final BFRowId sId;
    private final BFRowId id;

    public BFRow(BFRowId sId, BFRowId id) {
        this.sId = sId;
        this.id = id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
