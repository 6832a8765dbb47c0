package kd.fi.calx.algox.helper;

import kd.fi.calx.algox.constant.CalDbParamConstant;

public class CalBalanceModelHelper {

    /**
     * Whether the new balance model (cal_standcost_bal) is in use.
     */
    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.IS_NEW_BALANCE);
    }
}
