/*
 * Holds the settings for matching negative bills to blue invoices: the match basis ('1' amount,
 * '2' quantity), comma-separated lists of header and line fields, and a look-back window in days
 * in which 0 means no limit.
 */
package kd.imc.sim.common.dto.minusbill;

/**
 * 负数匹配原蓝票配置
 */
public class MinusBillMatchConfig {

    /** 匹配基准：1 按金额，2 按数量 */
    private String matchStandard;

    /** 带入结果的表头字段（逗号分隔） */
    private String headField;

    /** 带入结果的明细字段（逗号分隔） */
    private String itemField;

    /** 只匹配最近多少天开具的蓝票，0 不限 */
    private int matchDays;

    public String getMatchStandard() {
        return matchStandard;
    }

    public void setMatchStandard(String matchStandard) {
        this.matchStandard = matchStandard;
    }

    public String getHeadField() {
        return headField;
    }

    public void setHeadField(String headField) {
        this.headField = headField;
    }

    public String getItemField() {
        return itemField;
    }

    public void setItemField(String itemField) {
        this.itemField = itemField;
    }

    /**
     * matchDays is a primitive int, so a config that never sets it reads as 0, which is the
     * no-limit value.
     */
    public int getMatchDays() {
        return matchDays;
    }

    public void setMatchDays(int matchDays) {
        this.matchDays = matchDays;
    }
}
