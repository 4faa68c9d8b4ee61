// Stand-in for the platform's JobForm: the scheduler is not rebuilt; the dispatched job's task runs at once,
// and its progress form closes with the ended task ({"taskinfo": TaskInfo as JSON}) for the opener's close
// callback.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.Host;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        Host.effect("[" + view.getFormId() + "] shows job form " + jobFormInfo.getCaption() + " (" + job.getName() + ")");
        TaskInfo info = new TaskInfo();
        info.setId(job.getId());
        info.setJobId(job.getId());
        // Unlike the platform, where the job runs on the scheduler after dispatch returns, any
        // unchecked exception other than KDException that the task throws escapes dispatch here.
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams());
            info.setStatus("COMPLETED");
            info.setData(task.getCustomData().isEmpty() ? null : JSON.toJSONString(task.getCustomData()));
        } catch (ReflectiveOperationException | KDException e) {
            info.setStatus("FAILED");
            Host.effect("job " + job.getName() + " failed: " + e.getMessage());
        }
        info.setTaskEnd(true);
        Host.effect("job " + job.getName() + " ended " + info.getStatus() + (info.getData() == null ? "" : " " + info.getData()));
        if (jobFormInfo.getCloseCallBack() != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("taskinfo", JSON.toJSONString(info));
            ((FormView) view).fireClosedCallBack(jobFormInfo.getCloseCallBack(), data);
        }
    }
}
