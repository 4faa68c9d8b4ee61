// Stand-in for the platform's ConvertOperationResult: whether a push worked, its message, the pages that hold
// the new (unsaved) targets or the ids of the saved ones, and the source bills used.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ConvertOperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private String message;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private List<String> cachePageIds = new ArrayList<>();
    private Set<Object> targetBillIds = new LinkedHashSet<>();
    private Set<Object> dataMutexSrcBillIds = new LinkedHashSet<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    public void setCachePageIds(List<String> cachePageIds) {
        this.cachePageIds = cachePageIds;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public void setTargetBillIds(Set<Object> targetBillIds) {
        this.targetBillIds = targetBillIds;
    }

    public Set<Object> getDataMutexSrcBillIds() {
        return dataMutexSrcBillIds;
    }

    public void setDataMutexSrcBillIds(Set<Object> dataMutexSrcBillIds) {
        this.dataMutexSrcBillIds = dataMutexSrcBillIds;
    }

    /** The same result without the target data: success, message, pages and ids. */
    public ConvertOperationResult createSimpleConvertOperationResult() {
        ConvertOperationResult simple = new ConvertOperationResult();
        simple.setSuccess(success);
        simple.setMessage(message);
        simple.setSourceEntityNumber(sourceEntityNumber);
        simple.setTargetEntityNumber(targetEntityNumber);
        simple.setCachePageIds(new ArrayList<>(cachePageIds));
        simple.setTargetBillIds(new LinkedHashSet<>(targetBillIds));
        simple.setDataMutexSrcBillIds(new LinkedHashSet<>(dataMutexSrcBillIds));
        return simple;
    }
}
