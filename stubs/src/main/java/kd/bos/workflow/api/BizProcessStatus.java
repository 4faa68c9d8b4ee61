// Stand-in for the platform's BizProcessStatus: the node a bill's workflow waits at, and who is to act.
package kd.bos.workflow.api;

public class BizProcessStatus {
    private String currentNodeName;
    private String participantName;

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }
}
