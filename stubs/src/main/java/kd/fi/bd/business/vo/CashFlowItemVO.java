// Stand-in for the maker's CashFlowItemVO: the version of a cash-flow item that is valid at a date.
package kd.fi.bd.business.vo;

import java.util.ArrayList;
import java.util.List;

public class CashFlowItemVO {
    private final Long id;
    private final String number;
    private final Boolean leaf;
    private final List<AssistEntryVO> assistEntryVOS = new ArrayList<>();

    public CashFlowItemVO(Long id, String number, Boolean leaf) {
        this.id = id;
        this.number = number;
        this.leaf = leaf;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Boolean getLeaf() {
        return leaf;
    }

    /** The assist dimensions of this version. */
    public List<AssistEntryVO> getAssistEntryVOS() {
        return assistEntryVOS;
    }
}
