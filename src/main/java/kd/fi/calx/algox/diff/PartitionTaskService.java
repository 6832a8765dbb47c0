/*
 * Splits the partialDm collection into slices of batchSize and dispatches taskClass once per
 * slice, each time with a copy of all the other params. When isSynchronous is true, it blocks
 * until the scheduler reports every dispatched task finished. It returns the dispatched task ids
 * plus RUN_ID.
 */
package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.schedule.TaskDispatcher;

/**
 * Runs a task class once a batch of partialDm through the scheduler.
 */
public class PartitionTaskService {

    /** The id that stands for the run itself among the returned task ids. */
    public static final String RUN_ID = "12321412";

    public Set<String> execute(Map<String, Object> paramMap) {
        List<Object> partialDm = new ArrayList<>((Collection<?>) paramMap.get("partialDm"));
        int batchSize = (Integer) paramMap.get("batchSize");
        Set<String> taskIds = new HashSet<>(16);
        // Slices follow the collection's iteration order: 5 items with batchSize 2 give [0,2),
        // [2,4) and [4,5), so three tasks. batchSize must be positive, and an empty collection
        // dispatches nothing.
        for (int i = 0; i < partialDm.size(); i += batchSize) {
            Map<String, Object> taskParam = new HashMap<>(paramMap);
            taskParam.put("partialDm", new HashSet<>(partialDm.subList(i, Math.min(i + batchSize, partialDm.size()))));
            taskIds.add(TaskDispatcher.dispatch((String) paramMap.get("taskClass"), taskParam));
        }
        if (Boolean.TRUE.equals(paramMap.get("isSynchronous"))) {
            waitFor(taskIds, (String) paramMap.get("taskName"));
        }
        // RUN_ID is added only after waiting, because waitFor compares the count of finished
        // sch_task rows with the size of this set.
        taskIds.add(RUN_ID);
        return taskIds;
    }

    /**
     * Polls sch_task every 100 ms until all ids are COMPLETED or FAILED, then throws if any of
     * them failed. An interrupt restores the interrupt flag and ends the wait with an exception.
     * An empty set returns after a single poll.
     */
    private void waitFor(Set<String> taskIds, String taskName) {
        QFilter filter = new QFilter("id", "in", taskIds);
        filter.and("status", "in", new String[] { "COMPLETED", "FAILED" });
        List<DynamicObject> finished;
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDBizException(taskName + " interrupted.");
            }
            finished = QueryServiceHelper.query("sch_task", "status", filter.toArray());
        } while (finished.size() < taskIds.size());
        if (finished.stream().anyMatch(task -> "FAILED".equals(task.get("status")))) {
            throw new KDBizException(taskName + " task failed.");
        }
    }
}
