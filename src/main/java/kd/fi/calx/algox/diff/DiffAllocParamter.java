/*
 * Carries the settings of one diff allocation run and, keyed by "costAccountId@calRangeId", one
 * entry per cost account and range. addEntry reads each account's name, calc org and current
 * period when the entry is added, so the entry keeps the dates of the period that was current at
 * that moment. DiffAllocService.alloc reads the merged dims, the precision and the entries, and
 * DiffAllocNewTask overwrites one set of each entry before a batch runs. Many of the other fields
 * have setters only.
 */
package kd.fi.calx.algox.diff;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

/**
 * The parameters of one diff allocation run, with an entry per cost account and calc range.
 */
public class DiffAllocParamter {

    private boolean allocByCostSys;
    private Date startTime;
    private long alloctor;
    private boolean onlyAdjustDiff;
    private long reportId;
    private String allocModel;
    private String carryRule;
    private boolean writerpt;
    private boolean writeErrRpt;
    private boolean runJob;
    private boolean parallel;
    private boolean lastLevel;
    private String nestPreDiffDsCache;
    private String nestMatUseQtyDsCache;
    /**
     * Starts as an empty string rather than null. mergDiffAllocDims skips null and blank lists
     * alike, so leaving this unset adds no dims.
     */
    private String allocDims = "";
    /**
     * alloc merges this ahead of allocDims and then sorts the merged names, so the order given
     * here does not change the dim key.
     */
    private String equationSetDims;
    private boolean circle;
    private boolean rework;
    /**
     * This is the scale of each allocated amount, rounded half-up. alloc unboxes it, so it must be
     * set before alloc runs.
     */
    private Integer precision;
    private String matConditionType;
    private long allocRecordId;
    /**
     * The map keeps insertion order, so alloc walks the entries in the order they were added.
     * Adding an existing key replaces the earlier entry.
     */
    private Map<String, DiffAllocParamterEntry> entityEntry = new LinkedHashMap<>();

    public void setAllocByCostSys(boolean allocByCostSys) {
        this.allocByCostSys = allocByCostSys;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setAlloctor(long alloctor) {
        this.alloctor = alloctor;
    }

    public void setOnlyAdjustDiff(boolean onlyAdjustDiff) {
        this.onlyAdjustDiff = onlyAdjustDiff;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public String getAllocModel() {
        return allocModel;
    }

    public void setAllocModel(String allocModel) {
        this.allocModel = allocModel;
    }

    public void setCarryRule(String carryRule) {
        this.carryRule = carryRule;
    }

    public void setWriterpt(boolean writerpt) {
        this.writerpt = writerpt;
    }

    public void setWriteErrRpt(boolean writeErrRpt) {
        this.writeErrRpt = writeErrRpt;
    }

    public void setRunJob(boolean runJob) {
        this.runJob = runJob;
    }

    public boolean isParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    public void setLastLevel(boolean lastLevel) {
        this.lastLevel = lastLevel;
    }

    public void setNestPreDiffDsCache(String nestPreDiffDsCache) {
        this.nestPreDiffDsCache = nestPreDiffDsCache;
    }

    public void setNestMatUseQtyDsCache(String nestMatUseQtyDsCache) {
        this.nestMatUseQtyDsCache = nestMatUseQtyDsCache;
    }

    public String getAllocDims() {
        return allocDims;
    }

    public void setAllocDims(String allocDims) {
        this.allocDims = allocDims;
    }

    public String getEquationSetDims() {
        return equationSetDims;
    }

    public void setEquationSetDims(String equationSetDims) {
        this.equationSetDims = equationSetDims;
    }

    public boolean isCircle() {
        return circle;
    }

    public void setCircle(boolean circle) {
        this.circle = circle;
    }

    public void setRework(boolean rework) {
        this.rework = rework;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public String getMatConditionType() {
        return matConditionType;
    }

    public void setMatConditionType(String matConditionType) {
        this.matConditionType = matConditionType;
    }

    public void setAllocRecordId(long allocRecordId) {
        this.allocRecordId = allocRecordId;
    }

    public Map<String, DiffAllocParamterEntry> getEntityEntry() {
        return entityEntry;
    }

    /**
     * Adds the entry of key "costAccountId@calRangeId", with the account's name, org and current period.
     */
    @SuppressWarnings("unchecked")
    public void addEntry(String key, Set<Object> matIds, Set<String> allocDimKeyCols, List<Map<String, Object>> allocDimsList) {
        // Only the text before the first "@" is parsed: "12@3" gives account 12. A non-numeric
        // head throws NumberFormatException.
        Long costAccountId = Long.valueOf(key.split("@")[0]);
        // The account must exist, because its name and calorg are read below without a null check.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "name,calorg",
                new QFilter("id", "=", costAccountId).toArray());
        // This must not be null, which means the account needs a current period in
        // cal_sysctrlentity, because the period's id and dates are read right after.
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        DiffAllocParamterEntry entry = new DiffAllocParamterEntry();
        entry.setCostAccountId(costAccountId);
        entry.setCostAccountName((String) costAccount.get("name"));
        entry.setCalOrgId(costAccount.getLong("calorg"));
        entry.setPeriodId(period.getLong("id"));
        entry.setStartDate(period.getDate("begindate"));
        entry.setEndDate(period.getDate("enddate"));
        // The double cast changes only the static type. The elements stay as the caller passed
        // them, and alloc later compares them with the balance row's material value.
        entry.setMatIdSet((Set<Long>) (Set<?>) matIds);
        entry.setAllocDimKeyCols(allocDimKeyCols);
        entry.setAllocDimsList(allocDimsList);
        entityEntry.put(key, entry);
    }
}
