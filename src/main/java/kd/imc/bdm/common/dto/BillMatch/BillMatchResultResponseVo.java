/*
 * Carries the outcome of matching one bill: its number, a status string, a failure message and a
 * list of JSON rows, with plain accessors only.
 */
package kd.imc.bdm.common.dto.BillMatch;

import java.util.List;
import com.alibaba.fastjson.JSONObject;

/**
 * 负数单据的匹配结果：状态 0 匹配中、1 匹配成功、2 匹配失败，成功时为各明细匹配到的原蓝票行
 */
public class BillMatchResultResponseVo {

    /** 单据编号 */
    private String billNo;

    /** 匹配状态 */
    private String matchStatus;

    /** 失败原因 */
    private String message;

    /** 匹配到的原蓝票行 */
    private List<JSONObject> matchResults;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * The status is a String, so it must be compared with text such as "1", not with an int.
     */
    public String getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(String matchStatus) {
        this.matchStatus = matchStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Null until set; the stored list itself is returned.
     */
    public List<JSONObject> getMatchResults() {
        return matchResults;
    }

    public void setMatchResults(List<JSONObject> matchResults) {
        this.matchResults = matchResults;
    }
}
