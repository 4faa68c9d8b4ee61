// Stand-in for the maker's AssistEntryVO: an assist dimension of a cash-flow item.
package kd.fi.bd.business.vo;

public class AssistEntryVO {
    private final Long assistTypeId;
    private final boolean require;

    public AssistEntryVO(Long assistTypeId, boolean require) {
        this.assistTypeId = assistTypeId;
        this.require = require;
    }

    public Long getAssistTypeId() {
        return assistTypeId;
    }

    public boolean isRequire() {
        return require;
    }
}
