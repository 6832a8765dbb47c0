/*
 * Holds the part of a run that belongs to one cost account and range: the account and its calc
 * org, the current period's id and date range, and the sets that limit which balance rows are
 * allocated. DiffAllocParamter.addEntry fills it, DiffAllocNewTask may replace one of its sets
 * with a batch, and DiffAllocService.alloc reads it.
 */
package kd.fi.calx.algox.diff;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The part of a diff allocation run that belongs to one cost account and calc range.
 */
public class DiffAllocParamterEntry {

    private Long costAccountId;
    private String costAccountName;
    private Long calOrgId;
    private Long periodId;
    /**
     * alloc takes the out bills booked between startDate and endDate, with both ends included.
     */
    private Date startDate;
    private Date endDate;
    /**
     * In alloc, an empty set means every material; otherwise only balance rows of the listed
     * materials are allocated. A null set cannot be used there.
     */
    private Set<Long> matIdSet;
    /**
     * These are SHA-256 Base64 keys of dim values. alloc skips any balance row whose key is not in
     * this set.
     */
    private Set<String> allocDimKeyCols;
    private List<Map<String, Object>> allocDimsList;

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public String getCostAccountName() {
        return costAccountName;
    }

    public void setCostAccountName(String costAccountName) {
        this.costAccountName = costAccountName;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<Long> getMatIdSet() {
        return matIdSet;
    }

    public void setMatIdSet(Set<Long> matIdSet) {
        this.matIdSet = matIdSet;
    }

    public Set<String> getAllocDimKeyCols() {
        return allocDimKeyCols;
    }

    public void setAllocDimKeyCols(Set<String> allocDimKeyCols) {
        this.allocDimKeyCols = allocDimKeyCols;
    }

    public void setAllocDimsList(List<Map<String, Object>> allocDimsList) {
        this.allocDimsList = allocDimsList;
    }
}
