/*
 * Query conditions for cross-region tax matters. Organisation code and tax number select the
 * company, two dates bound the report issue deadline, and a verification number narrows the query
 * to one matter. All are strings with no validation.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 跨区域涉税事项查询条件
 */
public class AllECrossRegionQueryVO {

    /** 组织编号 */
    private String orgCode;

    /** 企业税号 */
    private String taxNo;

    /** 报告开具期限起（yyyy-MM-dd） */
    private String reportIssueStartDate;

    /** 报告开具期限止（yyyy-MM-dd） */
    private String reportIssueEndDate;

    /** 跨区域涉税事项报验管理编号 */
    private String crossRegionTaxVerifyNo;

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    /**
     * The yyyy-MM-dd pattern is only a convention, since the setter accepts any text. A null
     * leaves that side of the range unset.
     */
    public String getReportIssueStartDate() {
        return reportIssueStartDate;
    }

    public void setReportIssueStartDate(String reportIssueStartDate) {
        this.reportIssueStartDate = reportIssueStartDate;
    }

    public String getReportIssueEndDate() {
        return reportIssueEndDate;
    }

    public void setReportIssueEndDate(String reportIssueEndDate) {
        this.reportIssueEndDate = reportIssueEndDate;
    }

    /**
     * Spelled crossRegion here but crossCity in AllECrossCityTaxVerifyNoQueryDTO, so copying by
     * property name between the two drops this value.
     */
    public String getCrossRegionTaxVerifyNo() {
        return crossRegionTaxVerifyNo;
    }

    public void setCrossRegionTaxVerifyNo(String crossRegionTaxVerifyNo) {
        this.crossRegionTaxVerifyNo = crossRegionTaxVerifyNo;
    }
}
