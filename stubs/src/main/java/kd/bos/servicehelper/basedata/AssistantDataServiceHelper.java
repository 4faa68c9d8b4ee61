// Stand-in for the platform's AssistantDataServiceHelper: the assistant data (bos_assistantdata_detail) of a
// group that an org may use, shared down the org tree as other basedata.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class AssistantDataServiceHelper {

    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return new QFilter("group", "=", groupId).and(BaseDataServiceHelper.getBaseDataFilter("bos_assistantdata_detail", orgId));
    }
}
