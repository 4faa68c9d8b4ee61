/*
 * Collects the current workflow nodes of bills into a map from bill id to a text of the form "node
 * / participant", with one entry per node joined by semicolons.
 */
package kd.fi.fr.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

/**
 * 流程图工具
 */
public class ViewFlowchartUtil {

	/**
	 * 单据的下一审批人：单据ID → "节点 / 参与人"，多个节点以分号分隔
	 */
	public static Map<String, String> getNextAuditor(List<String> billIds) {
		Map<String, String> nodeMap = new HashMap<>(billIds.size());
		// One batch call returns the process statuses of all the bills. Bills absent from the
		// result are absent from the map.
		Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(billIds.toArray(new String[0]));
		for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
			for (BizProcessStatus status : entry.getValue()) {
				String nodeStr = status.getCurrentNodeName();
				String auditor = status.getParticipantName();
				// A blank participant leaves only the node name. Example: statuses (N1, P1) and
				// (N2, blank) give "N1 / P1;N2".
				if (auditor != null && !auditor.trim().isEmpty()) {
					nodeStr = nodeStr + " / " + auditor;
				}
				String nodeString = nodeMap.get(entry.getKey());
				// The first status of a bill creates its entry, and later ones are appended after
				// a semicolon.
				nodeMap.put(entry.getKey(), nodeString == null ? nodeStr : nodeString + ";" + nodeStr);
			}
		}
		return nodeMap;
	}
}
