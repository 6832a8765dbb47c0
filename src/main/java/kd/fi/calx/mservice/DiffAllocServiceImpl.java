/*
 * Runs allocation for cost accounts from caller-supplied parameter maps, checks state before
 * recalculation, and deletes allocation results. diffAlloc and diffAllocForCal turn each business
 * range into a DiffAllocParamter through buildDiffAllocParam and setCalcMatId. doAlloc then either
 * runs DiffAllocService in this thread or submits partitioned tasks through diffAllocByTask.
 * diffAlloc then calls doCircleAlloc for the range's circular material groups, which can poll
 * sch_task until the submitted tasks finish. Dimension rows are matched by a key built from the
 * sorted dimension list and hashed with CommonUtils.getSHA256Base64Str, and that key scheme is
 * shared by every method that builds keys here.
 */
package kd.fi.calx.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.DiffAllocService;
import kd.fi.calx.algox.diff.PartitionTaskService;
import kd.fi.calx.algox.diff.helper.DiffAllocDeleteHelper;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalLogHelper;
import kd.fi.calx.algox.helper.ParamsHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.util.CommonUtils;
import kd.fi.calx.mservice.api.IDiffAlloc;

public class DiffAllocServiceImpl implements IDiffAlloc {
   
   /**
    * Prefix of the distributed lock name; diffAllocByTask appends each entry's cost account id, so
    * two parallel submissions for the same cost account cannot overlap.
    */
   private final static String DLOCK_KEY = "calx_diffalloc#";
	
   private static final Log logger = LogFactory.getLog(DiffAllocServiceImpl.class);
   
	/**
	 * Only dimension fields in this set contribute row values to a key string. calorg and
	 * costaccount are tested first in every key loop and take the ids passed in instead, so their
	 * entries here are never reached by those loops.
	 */
	private final static Set<String> CALSYS_DIFFALLOC_DIMS = new HashSet<String>(16) {
		private static final long serialVersionUID = 1L;
		{
            add("configuredcode");
            add("assist");
            add("tracknumber");
            add("project");
            add("lot");
            add("costaccount");
            add("material");
            add("calorg");
        }
	};
	
	/**
	 * Terminal sch_task statuses; doCircleAlloc counts tasks in any of these states to decide when
	 * its polling loop may stop.
	 */
	private static final Set<String> completedTaskStatus = new HashSet<String>(16) {
		private static final long serialVersionUID = 1L;
		{
            add("COMPLETED");
            add("FAILED");
            add("TIMEOUT");
            add("ABORTED");
            add("SKIP");
        }
	};
	
	@Override
    public void diffAlloc(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam){
		
		// Only the exact string "false" disables the run; a missing parameter (null) or any other
		// value lets it continue.
		if("false".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.ISDO_DIFFALLOC_BY_OUTBILL, null)))
			return;
		
		// Waits the configured time in milliseconds before starting. An interruption is only
		// logged, and the run goes on.
		try {
            Long waitTime = CalDbParamServiceHelper.getLong(CalDbParamConstant.DIFFALLOC_WAITTIME);
            Thread.sleep(waitTime);
        } catch (InterruptedException e) {
            logger.error("DiffAllocServiceImpl.sleep_fail:" + commonParam);
        }
		
		CalLogHelper.alwaysPrintLog(getClass().getName()+"_diffAlloc_commonParam", commonParam.toString());
		CalLogHelper.alwaysPrintLog(getClass().getName()+"_diffAlloc_bizRangeParam", bizRangeParam.toString());
        // This writes into the caller's map, so every range in the loop below is built in mode
        // "A". That mode makes buildDiffAllocParam pass isReverse false, so setCalcMatId uses the
        // given materials as they are.
        commonParam.put("matconditiontype", "A");
		for(Map<String, Object> bizRange : bizRangeParam) { 
		    
		List<Map<String, Object>> allocDimValsList = (List<Map<String, Object>>) bizRange.get("materials");
		DiffAllocParamter param = buildDiffAllocParam(commonParam,bizRange, Boolean.FALSE, allocDimValsList);
		
		// This return leaves the whole method, not only the current range, so later ranges in
		// bizRangeParam are not processed.
		if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_NOMFMAT_DIFFALLOC) &&"B".equals(param.getMatConditionType())) {
            return;
        }
		// The ordinary allocation for the range runs first, with isSynchronous true. The range's
		// circular material groups are handled afterwards by doCircleAlloc.
		doAlloc(param, Boolean.TRUE);
		doCircleAlloc(commonParam, bizRange);
		}

	}
	
	@Override
    public void diffAllocForCal(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam){
	    
	    // Unlike diffAlloc, the parameters are logged before the enabling checks, and there is
	    // neither a wait nor a circular-group pass.
	    CalLogHelper.alwaysPrintLog(getClass().getName()+"_diffAllocForCal_commonParam", commonParam.toString());
        CalLogHelper.alwaysPrintLog(getClass().getName()+"_diffAllocForCal_bizRangeParam", bizRangeParam.toString());
		if("false".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.ISDO_DIFFALLOC_BY_OUTBILL, null)))
			return;
		
		// This path runs only when ISDO_NOMFMAT_DIFFALLOC is true.
		if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_NOMFMAT_DIFFALLOC)) {
		    return;
		}
		
		// Mode "B" sets isReverse to true in buildDiffAllocParam. setCalcMatId then allocates the
		// balance rows of the current period whose keys are not among the supplied materials,
		// rather than the supplied materials themselves.
		commonParam.put("matconditiontype", "B");
		for(Map<String, Object> bizRange : bizRangeParam) { 
		List<Map<String, Object>> allocDimValsList = (List<Map<String, Object>>) bizRange.get("materials");
		DiffAllocParamter param = buildDiffAllocParam(commonParam,bizRange, Boolean.FALSE, allocDimValsList);
		
		doAlloc(param, Boolean.TRUE);
		}

	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void deleteDiffBill(Map<String, Object> params) {
		// Builds a single entry for the cost account's current period and the given material id
		// set, then lets DiffAllocHelper remove the matching results.
		DiffAllocParamter param = new DiffAllocParamter();
		param.setAllocByCostSys(Boolean.TRUE);

		Long costAccountId = (Long) params.get("costaccount");
		DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
		DiffAllocParamterEntry paramEntry = new DiffAllocParamterEntry();
		paramEntry.setPeriodId(period.getLong("id"));
		paramEntry.setEndDate(period.getDate("enddate"));
		paramEntry.setStartDate(period.getDate("begindate"));
		paramEntry.setCostAccountId(costAccountId);
		paramEntry.setMatIdSet((Set<Long>) params.get("materials"));

		DiffAllocHelper.deleteAllocResultByNewBal(param, paramEntry);
	}

	@Override
	public Integer getBalIsUpdating(Map<String, Object> params) {
		logger.info("kd.fi.calx.mservice.DiffAllocServiceImpl.getBalIsUpdating start params==>{}", params);
		long start = System.currentTimeMillis();
		int returnStatus = 0;

		// Returns 0 when the cost account has no cal_sysctrlentity row or when both balance tables
		// are empty. Otherwise it counts the current-period bills of the create types from
		// getCreateTypes whose id is listed in t_bal_async_info or t_cal_bal_tp.
		Long costAccountId = (Long) params.get("costaccount");
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_sysctrlentity",
				"entry.currentperiod period,entry.currentperiod.begindate begindate,entry.currentperiod.enddate enddate",
				new QFilter[] { new QFilter("entry.costaccount.id", "=", costAccountId) });
		if (dynamicObject == null) {
			return returnStatus;
		}
		QFilter filter = new QFilter("costaccount", "=", costAccountId);
		filter.and("bookdate", ">=", dynamicObject.getDate("begindate"));
		filter.and("bookdate", "<=", dynamicObject.getDate("enddate"));
		// Same five create-type codes that diffReCalculateCheck leaves out of its bill check.
		filter.and("createtype", "in", getCreateTypes());

		DataSet dataSet = QueryServiceHelper.queryDataSet("DiffAllocServiceImpl.getBalIsUpdating",
				"cal_stdcostdiffbill", "id", new QFilter[] { filter }, null);

		SqlBuilder balSql = new SqlBuilder();
		balSql.append("select fbillid from t_bal_async_info");
		DataSet asyncDs = DB.queryDataSet(this.getClass().getName(), new DBRoute("cal"), balSql);

		SqlBuilder balTpSql = new SqlBuilder();
		balTpSql.append("select fbillid from t_cal_bal_tp");
		DataSet balTpDs = DB.queryDataSet(this.getClass().getName(), new DBRoute("cal"), balTpSql);

		// The union makes a bill count if its id appears in either table.
		DataSet balDataset = asyncDs.union(balTpDs);
		// Each exit path closes every dataset it opened. Here the join was never built, so only
		// four datasets exist.
		if (balDataset.isEmpty()) {
			dataSet.close();
			asyncDs.close();
			balTpDs.close();
			balDataset.close();
			return returnStatus;
		}

		// Inner join of bill id to fbillid, so only bills currently listed in a balance table
		// remain. For example, with bills 1, 2 and 3, where 2 is in one table and 3 in the other,
		// rows for 2 and 3 survive.
		DataSet result = dataSet.join(balDataset).on("id", "fbillid").select(dataSet.getRowMeta().getFieldNames(),
				balDataset.getRowMeta().getFieldNames()).finish();

		returnStatus = result.count("id", false);
		dataSet.close();
		asyncDs.close();
		balTpDs.close();
		balDataset.close();
		result.close();
		logger.info(
				"kd.fi.calx.mservice.DiffAllocServiceImpl.getBalIsUpdating,time consuming==>{} 毫秒,return result==>{}",
				System.currentTimeMillis() - start, returnStatus);
		return returnStatus;
	}

	@Override
	public Map<String, String> diffReCalculateCheck(Map<String, Object> checkParam) {
		// Runs three checks in order and returns at the first one that fails, with status "500"
		// and a message. Status "200" is returned only when all three pass.
		logger.info("kd.fi.calx.mservice.DiffAllocServiceImpl.diffReCalculateCheck param==》{}", checkParam);

		Long org = (Long) checkParam.get("org");
		Long costAccount = (Long) checkParam.get("costAccount");
		Long periodId = (Long) checkParam.get("periodId");
		Date checkDate = (Date) checkParam.get("checkDate");
		Long reportId = (Long) checkParam.get("reportId");

		// Check 1: a cal_closeaccountlog entry of closetype "B" for the org whose operationtime is
		// later than checkDate.
		QFilter filter = new QFilter("org", "=", org);
		filter.and("closetype", "=", "B");
		filter.and("operationtime", ">", checkDate);
		Map<String, String> resultMap = new HashMap<>(16);
		boolean exists = QueryServiceHelper.exists("cal_closeaccountlog", new QFilter[] { filter });
		if (exists) {
			resultMap.put("status", "500");	
			resultMap.put("msg", ResManager.loadKDString("当前账簿在上次计算失败后进行了反关账，不支持继续计算。", "DiffAllocServiceImpl_1", "fi-calx-mservice"));
			return resultMap;
		}

		Date[] periodStartAndEndTime = PeriodHelper.getPeriodStartAndEndTime(periodId);
		// Check 2 is skipped when the period's start and end cannot be resolved (null).
		if (periodStartAndEndTime != null) {
			QFilter stdFilter = new QFilter("calorg", "=", org);
			stdFilter.and("costaccount", "=", costAccount);
			stdFilter.and("bookdate", ">=", periodStartAndEndTime[0]);
			stdFilter.and("bookdate", "<=", periodStartAndEndTime[1]);
			stdFilter.and("createtime", ">", checkDate);
			// Check 2 looks only at bills created after checkDate whose create type is outside the
			// five codes listed by getCreateTypes.
			stdFilter.and("createtype", "not in", new String[] {"G", "Y", "Z", "C1", "W"});

			boolean stdExist = QueryServiceHelper.exists("cal_stdcostdiffbill", new QFilter[] { stdFilter });
			if (stdExist) {
				resultMap.put("status", "500");
				resultMap.put("msg", ResManager.loadKDString("当前账簿在上次计算失败后有差异单生成，不支持继续计算。", "DiffAllocServiceImpl_2", "fi-calx-mservice"));
				return resultMap;
			}

		}

		// Check 3: any cal_taskparam row in the report's task group that is still in status "A".
		QFilter taskFilter = new QFilter("taskgroupno", "=", reportId.toString());
		taskFilter.and("status", "=", "A");
		boolean taskExist = QueryServiceHelper.exists("cal_taskparam", new QFilter[] { taskFilter });
		if (taskExist) {
			resultMap.put("status", "500");
			resultMap.put("msg",
					ResManager.loadKDString("当前差异分摊任务还未全部执行成功，不支持继续计算。", "DiffAllocServiceImpl_4", "fi-calx-mservice"));
			return resultMap;
		}

		resultMap.put("status", "200");
		resultMap.put("msg", ResManager.loadKDString("校验通过。", "DiffAllocServiceImpl_3", "fi-calx-mservice"));
		return resultMap;
	}
   
private Set<String> doAlloc(DiffAllocParamter param, Boolean isSynchronous) {
    // The parallel path returns the submitted task ids, and isSynchronous matters only there. The
    // direct path runs in this thread and returns an empty set, which doCircleAlloc treats as
    // nothing to wait for.
    if(param.isParallel()){
        return diffAllocByTask(param, isSynchronous);
    }else{
        new DiffAllocService().alloc(param);
        return new HashSet<>(1);
    }    
	}
	
	/**
	 * 删除差异分摊单
	 */

	@Override
	public Map<String, String> diffReCalculateDelBill(Map<String, Object> bizRange) {
		// Rebuilds the keys of the given dimension maps the same way as getAllocDimKeyCols, then
		// deletes the bills matching those keys and materials through DiffAllocDeleteHelper. A
		// null or empty materials list deletes nothing, yet status "200" is still returned.
		logger.info("kd.fi.calx.mservice.DiffAllocServiceImpl.diffReCalculateDelBill param==》{}", bizRange);
		Map<String, String> resultMap = new HashMap<>(16);
		Long costAccountId = (Long) bizRange.get("costAccount");
		Long periodId = (Long) bizRange.get("periodId");
		List<Map<String, Object>> allocDimValList = (List<Map<String, Object>>) bizRange.get("materials");
		if (allocDimValList != null && !allocDimValList.isEmpty()) {

			DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
					new QFilter[] { new QFilter("id", "=", costAccountId) });
			long calOrgId = costAccount.getLong("calorg");
			String diffAllocDims = ParamsHelper.getAppParam(calOrgId, "diffalloccols").toString();
			String equationSetDims = CalDbParamServiceHelper.getString(CalDbParamConstant.EQUATION_DIMS,
					Long.toString(calOrgId));
			// Merged from the equation dimensions and the calorg's diffalloccols; the loop below
			// sorts them, so their configured order does not change the key.
			String allDims = DiffAllocHelper.mergDiffAllocDims(equationSetDims, diffAllocDims);
			Set<String> allocDimKeyCols = new HashSet<>(16);
			Set<Long> materials = new HashSet<>(16);
			for (Map<String, Object> allocDims : allocDimValList) {
				StringBuilder costDomainStr = new StringBuilder();
				// Sorting fixes the field order. For example, dims "material,lot,calorg" become
				// calorg, lot, material. With calorg 100, a null lot and material 5, the key
				// string is "100 5" before hashing.
				String[] dims = allDims.split(",");
				List<String> dimsKeys = Arrays.asList(dims);
				Collections.sort(dimsKeys);
				for (String field : dimsKeys) {
					if ("calorg".equals(field)) {
						costDomainStr.append(calOrgId);
					} else if ("costaccount".equals(field)) {
						costDomainStr.append(costAccountId);
					} else if (CALSYS_DIFFALLOC_DIMS.contains(field)) {
						// Unlike getAllocDimKeyCols, null values here become a space for lot and 0
						// for the other fields, rather than the text "null".
						if (allocDims.get(field) == null) {
							// 批号是string 类型
							if ("lot".equals(field)) {
								costDomainStr.append(" ");
							} else {
								costDomainStr.append(0L);
							}
						} else {
							// Dims not in CALSYS_DIFFALLOC_DIMS add nothing to the key.
							costDomainStr.append(allocDims.get(field));
						}
					}
				}
				// Material ids must be Long here; a map whose material holds another type makes
				// this cast throw.
				materials.add((Long) allocDims.get("material"));
				allocDimKeyCols.add(CommonUtils.getSHA256Base64Str(costDomainStr.toString()));
			}

			DiffAllocDeleteHelper.deleteStdBill(costAccountId, periodId, materials, allocDimKeyCols, equationSetDims,
					diffAllocDims, bizRange.get("startDate"));
		}
		resultMap.put("status", "200");
		resultMap.put("msg", ResManager.loadKDString("删除成功。", "DiffAllocServiceImpl_5", "fi-calx-mservice"));
		return resultMap;
	}
	
	private DiffAllocParamter buildDiffAllocParam(Map<String, Object> commonParam, Map<String, Object> bizRange, Boolean isCircleMats, List<Map<String, Object>> allocDimValsList){
	    // Defaults for absent keys: onlyAdjustDiff false, reportId 0, allocmodel and carryrule
	    // "A", runjob true, isParallel false, isLastLevel false. Allocation is always done by the
	    // cost system. In circle mode the method returns null when there is nothing to allocate.
	    DiffAllocParamter param = new DiffAllocParamter();
        param.setStartTime(new Date());
        param.setAlloctor(RequestContext.get().getCurrUserId());
        Object onlyAdjustDiff = commonParam.get("onlyAdjustDiff");
        if(onlyAdjustDiff != null) {
        	param.setOnlyAdjustDiff((Boolean) onlyAdjustDiff);
        } else {
        	param.setOnlyAdjustDiff(false);
        }
        
        long reportId = commonParam.get("reportId") == null ? 0L:(long)commonParam.get("reportId");
        param.setReportId(reportId);
        commonParam = commonParam == null ? new HashMap<>(16) :commonParam ;
    	String allocmodel = (String) commonParam.get("allocmodel");
        param.setAllocModel(allocmodel == null ? "A" : allocmodel);
        String carryrule = (String) commonParam.get("carryrule");
        param.setCarryRule(carryrule == null ? "A" : carryrule);
        // Report writing is on only when the database parameter is exactly "true".
        String iswriterpt = CalDbParamServiceHelper.getString(CalDbParamConstant.IS_WRITERPT_BY_CALSYS, null);
    	param.setWriterpt("true".equals(iswriterpt));
        param.setWriteErrRpt(true);
        Boolean runjob = (Boolean) commonParam.get("runjob");
        param.setRunJob(runjob== null ? true : runjob);
        Boolean isParallel = (Boolean) commonParam.get("isParallel");
        param.setParallel(isParallel== null ? false : isParallel);
        Boolean isLastLevel = (Boolean) commonParam.get("isLastLevel");
        param.setLastLevel(isLastLevel== null ? false : isLastLevel);
        //总在成本系统分摊
        param.setAllocByCostSys(true);
        
        Long costAccountId = (Long) bizRange.get("costaccount");
        Long calRangeId = (Long) bizRange.get("calrange");
        calRangeId = calRangeId == null ? 0L : calRangeId;
        // In circle mode, an empty group returns null before any query runs. doCircleAlloc skips
        // null params.
        if(isCircleMats &&  ( allocDimValsList == null || allocDimValsList.isEmpty()))
        	return null;
        
        
        String nestPreDiffDsCacheId = (String) bizRange.get("nestPreDiffDsCache");
        param.setNestPreDiffDsCache(nestPreDiffDsCacheId == null ? "" : nestPreDiffDsCacheId);
        
        String nestMatUseQtyDsCacheId = (String) bizRange.get("nestMatUseQtyDsCache");
        param.setNestMatUseQtyDsCache(nestMatUseQtyDsCacheId == null ? "" : nestMatUseQtyDsCacheId);
        
        
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount","id,calorg,calpolicy.id",
                new QFilter[]{new QFilter("id","=",costAccountId)});
        Long calOrgId = costAccount.getLong("calorg");
        Object diffAllocDims = ParamsHelper.getAppParam(calOrgId, "diffalloccols");
        // The calorg's diffalloccols value is copied into the param only when it is non-empty;
        // otherwise allocDims is not set here.
        if(diffAllocDims != null && !diffAllocDims.toString().isEmpty()){
            param.setAllocDims(diffAllocDims.toString());
        }
        	

        param.setEquationSetDims(CalDbParamServiceHelper.getString(CalDbParamConstant.EQUATION_DIMS, calOrgId.toString()));
        
        // The circle flag is set only in circle mode with a non-empty list. doCircleAlloc submits
        // only params carrying this flag.
        if(allocDimValsList != null && !allocDimValsList.isEmpty() && isCircleMats)
        	param.setCircle(Boolean.TRUE);
        
        Long calpolicyId = costAccount.getLong("calpolicy.id");
        // Amount precision is taken from the currency of the cost account's calculation policy.
        DynamicObject currencyDyc = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency.amtprecision", 
                (new QFilter("id", "=", calpolicyId)).toArray());
        Integer precision = currencyDyc.getInt("currency.amtprecision");
        param.setPrecision(precision);
        String matConditionType = (String) commonParam.get("matconditiontype");
        param.setMatConditionType(matConditionType);
        // isReverse is false for "A" or a missing type, and true for any other value, such as "B"
        // from diffAllocForCal.
        Boolean isReverse = Boolean.TRUE;    
        if("A".equals(matConditionType) || matConditionType == null)
        {
        	isReverse = Boolean.FALSE;
        }
        
        setCalcMatId(allocDimValsList, costAccountId, calRangeId, calOrgId, param, isReverse);
        // In non-circle mode the param is always returned, even with no entry. In circle mode a
        // param without entries becomes null.
        return isCircleMats && param.getEntityEntry().isEmpty() ? null : param;

	}
	
	private void setCalcMatId(List<Map<String, Object>> allocDimsList, Long costAccountId, Long calRangeId, Long calOrgId, DiffAllocParamter param, Boolean isReverse) {
		// Reads as (non-empty list) or reverse mode. A null or empty list outside reverse mode
		// adds no entry at all. The entry key joins cost account and range, e.g. "1001@0" when no
		// calrange is given.
		if (allocDimsList != null && !allocDimsList.isEmpty() || isReverse) {
            if (allocDimsList == null) {
                allocDimsList = new ArrayList<>();
            }
            // The keys of the supplied maps are computed in both modes. In reverse mode they serve
            // only as the exclusion set for the balance rows.
            Set<String> allocDimKeyCols = getAllocDimKeyCols(allocDimsList, param, costAccountId, calOrgId);
            Set<String> allocDimKeyColsParam = new HashSet<>();
            List<Map<String, Object>> allocDimsListParam = new ArrayList<>();
            Set<Object> matIds = new HashSet<>(16);
            for (Map<String, Object> allocDims : allocDimsList) {
                matIds.add(allocDims.get("material"));
            }
            Set<Object> matIdsParam = new HashSet<>();
            if (isReverse) {
                DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
                // The year is multiplied by 100 and the period number added, so comparing these
                // integers orders by year and then period. The filter keeps balance rows whose
                // period..endperiod span contains the current period.
                int periodNum = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
                QFilter filter = new QFilter("period", "<=", periodNum);
                filter.and(new QFilter("endperiod", ">=", periodNum));
                filter.and("costaccount.id", "=", costAccountId);
                // Limits the rows to one fixed cost sub-element id.
                filter.and("costsubelement.id", "=", 773175233367685120L);
                String entityName = "cal_purpricediff";
                // The balance entity depends on the balance model: cal_standcost_bal under the new
                // model, cal_purpricediff otherwise.
                boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                if(isNewBalance){
                	entityName = "cal_standcost_bal";
                }
                
                DataSet stdCostBalanceData = QueryServiceHelper.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl", entityName,
                		DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims()), filter.toArray(), null);
                
                for (Row row : stdCostBalanceData) {
                    StringBuilder costDomainStr = new StringBuilder();
                    Map<String, Object> dimVals = new HashMap<>();
                    String allDims = DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());
                    String[] dims = allDims.split(",");
                    List<String> dimsKeys = Arrays.asList(dims);
                    Collections.sort(dimsKeys);
                    for (String field : dimsKeys) {
                        if ("calorg".equals(field)) {
                            costDomainStr.append(calOrgId);
                        } else if ("costaccount".equals(field)) {
                            costDomainStr.append(costAccountId);
                        }
                        else if (CALSYS_DIFFALLOC_DIMS.contains(field)) {
                            // dimVals gets only the fields in CALSYS_DIFFALLOC_DIMS, so calorg and
                            // costaccount never appear in the rebuilt dimension maps.
                            dimVals.put(field, row.get(field));
                            costDomainStr.append(row.get(field));
                        }

                    }
                    // Row values are appended raw, so a null becomes "null", which matches
                    // getAllocDimKeyCols but not diffReCalculateDelBill.
                    String keyCol = CommonUtils.getSHA256Base64Str(costDomainStr.toString());

                    // A row whose key is in the supplied list is left out. The check compares
                    // against that list only, so two rows with the same key both add to the dim
                    // list and material set, while the key set keeps one copy.
                    if (!allocDimKeyCols.contains(keyCol)) {
                        allocDimKeyColsParam.add(keyCol);
                        allocDimsListParam.add(dimVals);
                        matIdsParam.add(row.get("material"));
                    }
                }
                stdCostBalanceData.close();
            } else {
                allocDimKeyColsParam = allocDimKeyCols;
                allocDimsListParam = allocDimsList;
                matIdsParam = matIds;
            }

            param.addEntry(costAccountId + "@" + calRangeId, matIdsParam, allocDimKeyColsParam, allocDimsListParam);
		} else {
            return;
        }
}

	/**
	 * Builds one hashed key per map: sorted merged dims, calorg and cost account ids for those
	 * fields, and raw values for the other listed fields. A null value becomes the text "null".
	 */
	private Set<String> getAllocDimKeyCols(List<Map<String, Object>> allocDimsList,
            DiffAllocParamter param, Long costAccountId,Long calOrgId) {
        Set<String> allocDimKeyCols = new HashSet<>(16);
        for (Map<String, Object> allocDims : allocDimsList) {
            StringBuilder costDomainStr = new StringBuilder();
            String allDims = DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());
            String[] dims = allDims.split(",");
            List<String> dimsKeys = Arrays.asList(dims);
            Collections.sort(dimsKeys);
            logger.info("DiffAllocServiceImpl.getAllocDimKeyCols——dimsKeys:"+dimsKeys+" \n");
            for (String field : dimsKeys) {
                if ("calorg".equals(field)) {
                    costDomainStr.append(calOrgId);
                } else if ("costaccount".equals(field)) {
                    costDomainStr.append(costAccountId);
                } else if (CALSYS_DIFFALLOC_DIMS.contains(field)) {
                    costDomainStr.append(allocDims.get(field));
                }
            }
            logger.info("DiffAllocServiceImpl.getAllocDimKeyCols:"+costDomainStr+" \n");
            allocDimKeyCols.add(CommonUtils.getSHA256Base64Str(costDomainStr.toString()));
        }
        return allocDimKeyCols;
    }
    
    private void genAllocRecord(DiffAllocParamter param){
        // Saves a calx_diffallocrc row in status "A" with the param serialized as JSON, then
        // stores the new id on the param. doCircleAlloc calls this before doAlloc so the id
        // travels with the param. The JSON is taken before the id is set.
        DynamicObject allocRecord = BusinessDataServiceHelper.newDynamicObject("calx_diffallocrc");
        allocRecord.set("user", RequestContext.get().getCurrUserId());
        allocRecord.set("starttime", new Date());
        allocRecord.set("status", "A");
        allocRecord.set("allocmodel", param.getAllocModel());
        allocRecord.set("param_tag", SerializationUtils.toJsonString(param));
        DynamicObject[] result = SaveServiceHelper.save(new DynamicObject[]{allocRecord});
        param.setAllocRecordId(result[0].getLong("id"));
    }
    
    /**
     * 差异分摊通过任务并行处理
     * @param param 分摊参数
     * @return 任务ID
     */
    private Set<String> diffAllocByTask(DiffAllocParamter param, Boolean isSynchronous){
        // For each entry, takes the cost account lock and submits one partitioned task request,
        // then collects the returned ids. A held lock raises KDBizException and stops further
        // submissions.
        PartitionTaskService taskService = new PartitionTaskService();
        List<DLock> lockList = new ArrayList<>(param.getEntityEntry().size());
        Set<String> taskIds = new HashSet<>(16);
        try {
        	int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.DIFFALLOC_MAT_BATCHSIZE);
            for(Map.Entry<String, DiffAllocParamterEntry> entry:param.getEntityEntry().entrySet()) {
                DLock lock = DLock.create(DLOCK_KEY + entry.getValue().getCostAccountId());
                // The lock is listed before tryLock so that the finally block closes it even when
                // acquisition fails or a later step throws.
                lockList.add(lock);
                if (!lock.tryLock()) {
                    String msg = String.format(
                            ResManager.loadKDString("成本账簿“%1$s”下存在正在运行中的差异分摊任务，请稍后再试。", "DiffAllocService_5", "fi-calx-algox"),
                            entry.getValue().getCostAccountName());
                    throw new KDBizException(msg);
                }
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("fixedParam", param);
                // Work is split by material ids or by dimension keys, depending on the calorg's
                // DIFF_ALLOC_DIMS_ISMAT parameter.
                if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFF_ALLOC_DIMS_ISMAT, entry.getValue().getCalOrgId().toString())) {
                	paramMap.put("partialDm", entry.getValue().getMatIdSet());
                }else {
                	paramMap.put("partialDm", entry.getValue().getAllocDimKeyCols());
                }
                // The ids are already held by partialDm when the entry's set is replaced. The
                // param passed as fixedParam therefore carries an empty material set by the time
                // execute is called.
                entry.getValue().setMatIdSet(new HashSet<>(16));
                paramMap.put("batchSize",batchSize);
                paramMap.put("isSynchronous", isSynchronous);
                String taskName = ResManager.loadKDString("差异分摊计算", "ReCalcBalanceServiceImpl_1", "fi-calx-algox");
                paramMap.put("taskName",taskName);
                paramMap.put("taskdefineid","2TEFWWEURC0=");
                paramMap.put("appId","calx");
                paramMap.put("taskClass","kd.fi.calx.algox.diff.DiffAllocNewTask");
                taskIds.addAll(taskService.execute(paramMap));
            }
        } finally {
            // Locks are closed once the submission loop ends or throws, not when the submitted
            // tasks finish.
            for(DLock lock:lockList) {
                if(lock!=null)
                    lock.close();
            }
        }
        return taskIds;
    }
    
    /**
     * 循环分摊
     * @param bizRange 业务范围
     */
    @SuppressWarnings("unchecked")
	private void doCircleAlloc(Map<String, Object> commonParam, Map<String, Object> bizRange) {
        // Groups of one material are merged into one param, marked rework and run with
        // isSynchronous true. Each larger group gets its own circle param, submitted with
        // isSynchronous false; the method then polls sch_task until those tasks reach terminal
        // states. Empty groups are ignored.
        List<List<Map<String, Object>>> allocCircleDimValsList = (List<List<Map<String, Object>>>) bizRange.get("circlemats");
        if (allocCircleDimValsList == null || allocCircleDimValsList.isEmpty()) {
            return;
        }
        List<Map<String, Object>> singleDimValsList = new ArrayList<>(16);
        List<List<Map<String, Object>>> multDimValsList = new ArrayList<>(16);
        logger.info("DiffAllocServiceImpl.doCircleAlloc.diffalloc_params_allocCircleDimValsList:"+allocCircleDimValsList);
        for (List<Map<String, Object>> allocCircleDimVals : allocCircleDimValsList) {
            if (allocCircleDimVals.size() == 1) {
                singleDimValsList.add(allocCircleDimVals.get(0));
            } else if (allocCircleDimVals.size() > 1) {
                multDimValsList.add(allocCircleDimVals);
            }
        }
        logger.info("DiffAllocServiceImpl.doCircleAlloc.singleDimValsList.size:"+singleDimValsList.size());
        // Built with isCircleMats false, so this param is never null and runs even when no single
        // group exists. In mode "A" an empty list leaves it without entries.
        DiffAllocParamter singleDimParam = buildDiffAllocParam(commonParam, bizRange, Boolean.FALSE, singleDimValsList);
        if (singleDimParam != null) {
            singleDimParam.setRework(Boolean.TRUE);
            // Material is put first in the dimensions, e.g. "lot" becomes "material,lot".
            singleDimParam.setAllocDims("material" + "," + singleDimParam.getAllocDims());
            genAllocRecord(singleDimParam);
            doAlloc(singleDimParam, Boolean.TRUE);
        } 
        logger.info("DiffAllocServiceImpl.multDimValsList.size:"+multDimValsList.size());
        Set<String> taskIds = new HashSet<>(16);
        for (List<Map<String, Object>> allocCircleDimVals : multDimValsList) {
            DiffAllocParamter circleParam = buildDiffAllocParam(commonParam, bizRange, Boolean.TRUE, allocCircleDimVals);
            if (circleParam != null && circleParam.isCircle()) {
                // replaceAll takes a regex, so ".material" matches any one character followed by
                // material. For example, "calorg,material" becomes "calorg".
                circleParam.setEquationSetDims(circleParam.getEquationSetDims().replaceAll(".material", ""));
                circleParam.setAllocDims("material" + "," + circleParam.getAllocDims());
                genAllocRecord(circleParam);                
                taskIds.addAll(doAlloc(circleParam , Boolean.FALSE));
            }
        }
        // No waiting is done when nothing was submitted, or when the only id returned is the run id.
        // The non-parallel path returns an empty set, so it always lands here.
        if((taskIds.contains(PartitionTaskService.RUN_ID) && taskIds.size()==1) || taskIds.isEmpty()) {
            return ;
        }
        
        // The failure check starts one hour before now. At hour 0 the lenient Calendar rolls back
        // to 23 of the previous day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
        Boolean stayConnected =CalDbParamServiceHelper.getBoolean(CalDbParamConstant.STAY_CONNECTED); 
        while(true) {
            QFilter completedFilter = new QFilter("id","in", taskIds);
            completedFilter.and("status", "in", completedTaskStatus);
            DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
            // Polling stops once the number of ids in a terminal status equals one less than the
            // count of collected ids. Until then it repeats every 5 seconds.
            if(runningTasks.size() == taskIds.size()-1) {
                QFilter failTaskFilter = new QFilter("id","in", taskIds);
                failTaskFilter.and("status", "=", "FAILED");
                failTaskFilter.and("runtime", ">=", calendar.getTime());
                DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id", failTaskFilter.toArray());
                // Any failure inside the window clears the dataset caches and then throws.
                // Otherwise the caches are cleared and the loop ends, so both exits clear them.
                if(failTasks!= null && failTasks.size() > 0) {
                	closeDataSetCache(bizRange);
                	String taskName = ResManager.loadKDString("差异分摊计算", "ReCalcBalanceServiceImpl_1", "fi-calx-algox");
                	throw new KDBizException(taskName + "task，DiffAllocServiceImpl_task_execute_failed。");
                }
                closeDataSetCache(bizRange);
                break;
            }
            
            try {
            	Thread.sleep(5000);
            } catch (InterruptedException e) {
                logger.info("DiffAllocServiceImpl_doCircleAlloc", e);
            }
            
            // When enabled, each round issues a lightweight cal_dbparam query and discards the
            // result, so the database sees activity during the wait.
            if(stayConnected) {
            	QFilter stayConnectedFilter = new QFilter("id", "=", 0L);
            	QueryServiceHelper.queryOne("cal_dbparam", "id", new QFilter[] { stayConnectedFilter });
            }
        }
    }
    
    
    private void closeDataSetCache(Map<String, Object> bizRange){
    	// When the debug parameter is true, the cached datasets are kept.
    	if( CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)) {
    		return;
    	}
    	// Each non-empty cache id is removed from the Algo cache. A failure is logged and
    	// rethrown, so a failure on the first id leaves the second in place.
    	String nestPreDiffDsCacheId = (String) bizRange.get("nestPreDiffDsCache");
        String nestMatUseQtyDsCacheId = (String) bizRange.get("nestMatUseQtyDsCache");
        if (nestPreDiffDsCacheId != null && !nestPreDiffDsCacheId.isEmpty()) {
        	try {
        		Algo.removeCacheDataSet(nestPreDiffDsCacheId);
        	}catch (Exception e) {
        		logger.error(e);
        		throw e;
        	}
        }
        if (nestMatUseQtyDsCacheId != null && !nestMatUseQtyDsCacheId.isEmpty()) {
        	try {
        		Algo.removeCacheDataSet(nestMatUseQtyDsCacheId);
        	}catch (Exception e) {
        		logger.error(e);
        		throw e;
        	}
        }
    }
    
    private List<String> getCreateTypes() {
		// These five create types are the ones getBalIsUpdating counts and diffReCalculateCheck
		// leaves out.
		List<String> createTypes = new ArrayList<>(16);
		createTypes.add("G");
		createTypes.add("C1");
		createTypes.add("Z");
		createTypes.add("Y");
		createTypes.add("W");
		return createTypes;
	}
}
