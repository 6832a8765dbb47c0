/*
 * Runs one scheduled batch of a run: it puts this task's slice into every entry of the run
 * parameters and then allocates only that slice.
 */
package kd.fi.calx.algox.diff;

import java.util.Map;
import java.util.Set;

import kd.bos.schedule.Task;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * Allocates one batch of the material ids, or of the dim keys, of a diff allocation run.
 */
public class DiffAllocNewTask implements Task {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(Map<String, Object> param) {
        DiffAllocParamter fixedParam = (DiffAllocParamter) param.get("fixedParam");
        // This is the slice under partialDm, the key that PartitionTaskService fills for each task
        // it dispatches.
        Set<?> partialDm = (Set<?>) param.get("partialDm");
        for (DiffAllocParamterEntry entry : fixedParam.getEntityEntry().values()) {
            // Checked for each entry's calc org. The entry's other set is left as it was, and
            // alloc still filters on both sets.
            if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFF_ALLOC_DIMS_ISMAT, entry.getCalOrgId().toString())) {
                entry.setMatIdSet((Set<Long>) partialDm);
            } else {
                entry.setAllocDimKeyCols((Set<String>) partialDm);
            }
        }
        // alloc skips balance rows outside the entry's sets, so only this slice's materials or
        // keys get lines.
        new DiffAllocService().alloc(fixedParam);
    }
}
