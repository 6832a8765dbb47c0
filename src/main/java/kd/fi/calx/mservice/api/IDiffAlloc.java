/*
 * Declares the diff allocation jobs: allocating for listed materials and for unlisted ones,
 * deleting lines, the balance-update count, and the check and delete steps of a recalculation. All
 * of them take string-keyed maps.
 */
package kd.fi.calx.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 差异分摊服务
 */
public interface IDiffAlloc {

    void diffAlloc(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam);

    void diffAllocForCal(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam);

    void deleteDiffBill(Map<String, Object> params);

    Integer getBalIsUpdating(Map<String, Object> params);

    Map<String, String> diffReCalculateCheck(Map<String, Object> checkParam);

    Map<String, String> diffReCalculateDelBill(Map<String, Object> bizRange);
}
