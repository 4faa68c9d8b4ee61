package kd.fi.fr.operationservice;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Keeps the unaudit reason on each pay bill when it is unaudited. The list and the bill form hand
 * the reason over in the operate option variable "&lt;billno&gt;msg" (reason|user|time).
 */
public class GLReimPayBillUnauditOpServicePlugin extends AbstractOperationServicePlugIn {

    /**
     * Both fields must be loaded here, or they are absent from the data entities that are read and
     * written below.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("unauditmsg");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = this.getOption();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Example: bill FK001 reads the variable "FK001msg".
            String msgKey = dataEntity.getString("billno") + "msg";
            // 未填写反审核原因的单据保留原值
            if (option.containsVariable(msgKey)) {
                // The whole "reason|user|time" string is stored as passed, inside the unaudit
                // transaction.
                dataEntity.set("unauditmsg", option.getVariableValue(msgKey));
            }
        }
    }

}
