// Stand-in for the host platform: the task scheduler. Records each task in sch_task and runs the tasks one after
// another on one background thread.
package kd.bos.schedule;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskDispatcher {

    private static final Log logger = LogFactory.getLog(TaskDispatcher.class);

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sch_task");
        thread.setDaemon(true);
        return thread;
    });

    public static String dispatch(String taskClass, Map<String, Object> param) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sch_task");
        task.set("status", "RUNNING");
        task.set("runtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { task });
        EXECUTOR.execute(() -> {
            String status = "COMPLETED";
            try {
                ((Task) Class.forName(taskClass).getDeclaredConstructor().newInstance()).execute(param);
            } catch (Throwable e) {
                logger.error(e);
                status = "FAILED";
            }
            task.set("status", status);
            SaveServiceHelper.save(new DynamicObject[] { task });
        });
        return String.valueOf(task.getLong("id"));
    }
}
