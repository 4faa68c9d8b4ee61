// Stand-in for the platform's WorkflowServiceHelper (the workflow engine is not rebuilt): it answers from the
// process instance records (wf_processinstance: businesskey, currentnodename, participantname), one record
// per node a bill waits at.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Query;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {

    /** The nodes each bill's workflow waits at, by bill id; bills without a process are left out. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> result = new HashMap<>();
        QFilter filter = new QFilter("businesskey", "in", Arrays.asList(businessKeys));
        for (DynamicObject instance : Query.load("wf_processinstance", filter.toArray(), null)) {
            BizProcessStatus status = new BizProcessStatus();
            status.setCurrentNodeName(instance.getString("currentnodename"));
            status.setParticipantName(instance.getString("participantname"));
            result.computeIfAbsent(instance.getString("businesskey"), k -> new ArrayList<>()).add(status);
        }
        return result;
    }

    /** Shows the flowchart of a bill's process over the page: the nodes it waits at are handed to it. */
    public static void viewFlowchart(String pageId, Object businessKey) {
        IFormView view = Host.get().view(pageId);
        List<String> nodes = new ArrayList<>();
        List<BizProcessStatus> statuses = getBizProcessStatus(new String[] {String.valueOf(businessKey)})
                .getOrDefault(String.valueOf(businessKey), new ArrayList<>());
        for (BizProcessStatus s : statuses) {
            nodes.add(s.getCurrentNodeName());
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_flowchart");
        p.setCustomParam("businessKey", String.valueOf(businessKey));
        p.setCustomParam("currentNodes", nodes);
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }
}
