/*
 * Groups one hospital stay: an admission number, start and end dates as text, and a list of
 * BillInpatientChargeVO fee lines. It only stores and returns these values.
 */
package kd.imc.bdm.common.dto;

import java.util.List;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 住院医疗服务信息
 */
public class BillInpatientMedicalVO {

    /** 住院号 */
    @BeanFieldAnnotation(dynamicFiled = "hospitalizationno")
    private String hospitalizationNo;

    /** 住院开始日期 yyyy-MM-dd */
    private String hospitalizationStartDate;

    /** 住院结束日期 yyyy-MM-dd */
    private String hospitalizationEndDate;

    /** 费用明细 */
    private List<BillInpatientChargeVO> inpatientCharges;

    public String getHospitalizationNo() {
        return hospitalizationNo;
    }

    public void setHospitalizationNo(String hospitalizationNo) {
        this.hospitalizationNo = hospitalizationNo;
    }

    /**
     * The date is kept as a String and never parsed here, so nothing checks its format or that it
     * comes before the end date.
     */
    public String getHospitalizationStartDate() {
        return hospitalizationStartDate;
    }

    public void setHospitalizationStartDate(String hospitalizationStartDate) {
        this.hospitalizationStartDate = hospitalizationStartDate;
    }

    public String getHospitalizationEndDate() {
        return hospitalizationEndDate;
    }

    public void setHospitalizationEndDate(String hospitalizationEndDate) {
        this.hospitalizationEndDate = hospitalizationEndDate;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are seen here; it is null
     * until set.
     */
    public List<BillInpatientChargeVO> getInpatientCharges() {
        return inpatientCharges;
    }

    public void setInpatientCharges(List<BillInpatientChargeVO> inpatientCharges) {
        this.inpatientCharges = inpatientCharges;
    }
}
