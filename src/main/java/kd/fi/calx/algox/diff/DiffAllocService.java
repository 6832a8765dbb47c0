/*
 * Turns balance differences into allocation lines. For each entry it reads the balance rows that
 * cover the current period and keeps those whose dim key, quantity and material pass the entry's
 * sets. It then spreads each kept row's difference over the out bills with the same dims in the
 * period, in proportion to quantity. Lines from all entries are collected and saved in one call at
 * the end, so a failure before that point saves none of them.
 */
package kd.fi.calx.algox.diff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * Allocates the standard-cost differences of the balance to the out bills of the current period.
 */
public class DiffAllocService {

    public void alloc(DiffAllocParamter param) {
        // Sorting fixes the order of the key text. With the dims calorg, costaccount and material,
        // org 100, account 12 and material 5 give "100125".
        List<String> dims = Arrays.asList(DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims()).split(","));
        Collections.sort(dims);
        String entityName = CalBalanceModelHelper.isNewBalance() ? "cal_standcost_bal" : "cal_purpricediff";
        // material is not listed twice when it is already a dim, because the merge drops
        // duplicates.
        String fields = DiffAllocHelper.mergDiffAllocDims(String.join(",", dims), "material,costsubelement,qty,diffamount");
        List<DynamicObject> diffBills = new ArrayList<>(16);
        for (DiffAllocParamterEntry entry : param.getEntityEntry().values()) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(entry.getCostAccountId());
            // Year 2026 with period 12 gives 202612. A balance applies when its
            // period-to-endperiod range covers that number.
            int periodNum = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
            QFilter filter = new QFilter("costaccount", "=", entry.getCostAccountId());
            filter.and("period", "<=", periodNum);
            filter.and("endperiod", ">=", periodNum);
            DataSet balances = QueryServiceHelper.queryDataSet(getClass().getName(), entityName, fields, filter.toArray(), null);
            for (Row row : balances) {
                // The key is built as DiffAllocServiceImpl builds it; the other dims also pick the out bills.
                StringBuilder costDomainStr = new StringBuilder();
                QFilter billFilter = new QFilter("costaccount", "=", entry.getCostAccountId());
                billFilter.and("bookdate", ">=", entry.getStartDate());
                billFilter.and("bookdate", "<=", entry.getEndDate());
                for (String field : dims) {
                    // Org and account come from the entry and only feed the key. Every other dim
                    // is read from the balance row and must also match on the out bill.
                    if ("calorg".equals(field)) {
                        costDomainStr.append(entry.getCalOrgId());
                    } else if ("costaccount".equals(field)) {
                        costDomainStr.append(entry.getCostAccountId());
                    } else {
                        costDomainStr.append(row.get(field));
                        billFilter.and(field, "=", row.get(field));
                    }
                }
                String dimKey = CommonUtils.getSHA256Base64Str(costDomainStr.toString());
                BigDecimal qty = (BigDecimal) row.get("qty");
                // A zero quantity is skipped because it is the divisor below.
                if (!entry.getAllocDimKeyCols().contains(dimKey) || qty.signum() == 0
                        || !entry.getMatIdSet().isEmpty() && !entry.getMatIdSet().contains(row.get("material"))) {
                    continue;
                }
                DataSet bills = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_outbill", "id,bookdate,qty",
                        billFilter.toArray(), null);
                for (Row bill : bills) {
                    BigDecimal billQty = (BigDecimal) bill.get("qty");
                    DynamicObject diffBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
                    // Create type G marks lines made here, and the delete filter in
                    // DiffAllocHelper matches only G lines.
                    diffBill.set("createtype", "G");
                    diffBill.set("bookdate", bill.get("bookdate"));
                    diffBill.set("createtime", new Date());
                    diffBill.set("calorg", entry.getCalOrgId());
                    diffBill.set("costaccount", entry.getCostAccountId());
                    diffBill.set("material", row.get("material"));
                    diffBill.set("costsubelement", row.get("costsubelement"));
                    diffBill.set("dimkey", dimKey);
                    diffBill.set("srcbillid", bill.get("id"));
                    diffBill.set("qty", billQty);
                    // The share goes by quantity: a diff of 100 over a balance qty of 30, with an
                    // out bill qty of 10, gives 100 * 10 / 30 = 33.333..., which rounds half-up to
                    // 33.33 at precision 2.
                    diffBill.set("amount", ((BigDecimal) row.get("diffamount")).multiply(billQty)
                            .divide(qty, param.getPrecision(), RoundingMode.HALF_UP));
                    diffBills.add(diffBill);
                }
                bills.close();
            }
            balances.close();
        }
        SaveServiceHelper.save(diffBills.toArray(new DynamicObject[0]));
    }
}
