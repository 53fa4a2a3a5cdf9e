/*
 * Response body of the red information form download: a count and the list of forms. The two are
 * set separately, so nothing here keeps totals equal to the list size, and the list stays null
 * until it is set.
 */
package kd.imc.sim.common.vo.openapi;

import java.util.List;

/**
 * 红字信息表下载接口返回
 */
public class ResponseRedInfoBillDownloadVo {

    private int totals;
    private List<ResponseRedInfoBillVo> redInfoBills;

    public int getTotals() {
        return totals;
    }

    public void setTotals(int totals) {
        this.totals = totals;
    }

    public List<ResponseRedInfoBillVo> getRedInfoBills() {
        return redInfoBills;
    }

    public void setRedInfoBills(List<ResponseRedInfoBillVo> redInfoBills) {
        this.redInfoBills = redInfoBills;
    }
}
