// Stand-in for the platform's PushArgs: what a push converts (source rows, target, rule).
package kd.bos.entity.botp.runtime;

import java.io.Serializable;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class PushArgs implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean autoSave;
    private String ruleId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private String sourceEntityNumber;
    private String targetEntityNumber;

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }
}
