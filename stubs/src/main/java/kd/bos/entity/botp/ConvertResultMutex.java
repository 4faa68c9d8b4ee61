// Stand-in for the platform's ConvertResultMutex: the source bills a pushed target page holds.
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.Set;

public class ConvertResultMutex implements Serializable {
    private static final long serialVersionUID = 1L;
    private String entityKey;
    private Set<String> billIds;

    public ConvertResultMutex() {
    }

    public ConvertResultMutex(String entityKey, Set<String> billIds) {
        this.entityKey = entityKey;
        this.billIds = billIds;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Set<String> getBillIds() {
        return billIds;
    }
}
