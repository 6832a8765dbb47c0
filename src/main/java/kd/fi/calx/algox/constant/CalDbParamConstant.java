/*
 * Holds the number values that pick rows of cal_dbparam, which CalDbParamServiceHelper looks up by
 * key and an optional org.
 */
package kd.fi.calx.algox.constant;

/**
 * Keys of the db params in cal_dbparam.
 */
public class CalDbParamConstant {

    /**
     * The tests show that when this is false, neither diffAlloc nor diffAllocForCal writes lines.
     */
    public static final String ISDO_DIFFALLOC_BY_OUTBILL = "isdo_diffalloc_by_outbill";
    public static final String DIFFALLOC_WAITTIME = "diffalloc_waittime";
    public static final String ISDO_NOMFMAT_DIFFALLOC = "isdo_nomfmat_diffalloc";
    public static final String EQUATION_DIMS = "equation_dims";
    public static final String IS_WRITERPT_BY_CALSYS = "is_writerpt_by_calsys";
    public static final String DIFFALLOC_MAT_BATCHSIZE = "diffalloc_mat_batchsize";
    /**
     * Read per calc org. When it is true, DiffAllocNewTask treats a batch as material ids;
     * otherwise it treats the batch as dim keys.
     */
    public static final String DIFF_ALLOC_DIMS_ISMAT = "diff_alloc_dims_ismat";
    public static final String STAY_CONNECTED = "stay_connected";
    public static final String DIFFALLOC_IS_DEBUG = "diffalloc_is_debug";
    /**
     * Picks the balance entity that DiffAllocService reads.
     */
    public static final String IS_NEW_BALANCE = "is_new_balance";
}
