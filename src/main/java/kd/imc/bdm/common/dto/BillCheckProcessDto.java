/*
 * Carries two switches that tell bill validation how strict to be.
 */
package kd.imc.bdm.common.dto;

/**
 * 开票申请单校验过程控制：自动开票或自动合并时按严格模式校验。
 */
public class BillCheckProcessDto {

    /** 校验明细的税收分类编码必填 */
    private boolean checkGoodsCode;

    /** 校验开票必需的数据（购方信息、开票人等） */
    private boolean checkIssueData;

    /**
     * Both flags start false, which is the lenient mode.
     */
    public BillCheckProcessDto() {
    }

    /**
     * The goods-code flag comes first and the issue-data flag second; swapping the arguments
     * changes which check is strict.
     */
    public BillCheckProcessDto(boolean checkGoodsCode, boolean checkIssueData) {
        this.checkGoodsCode = checkGoodsCode;
        this.checkIssueData = checkIssueData;
    }
    public boolean getCheckGoodsCode() {
        return checkGoodsCode;
    }

    public void setCheckGoodsCode(boolean checkGoodsCode) {
        this.checkGoodsCode = checkGoodsCode;
    }

    public boolean getCheckIssueData() {
        return checkIssueData;
    }

    public void setCheckIssueData(boolean checkIssueData) {
        this.checkIssueData = checkIssueData;
    }
}
