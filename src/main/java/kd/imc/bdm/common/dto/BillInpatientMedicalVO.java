package kd.imc.bdm.common.dto;

import java.util.List;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 住院医疗服务信息（特殊票种 E10），属性对应开票申请单表头字段。
 * 住院医疗服务信息
 */
public class BillInpatientMedicalVO {

    /** 住院号 */
    @BeanFieldAnnotation(dynamicFiled = "hospitalno")
    private String hospitalNo;

    /** 医疗机构类型 */
    @BeanFieldAnnotation(dynamicFiled = "medicalinstitutiontype")
    private String medicalInstitutionType;

    /** 医保类型 */
    @BeanFieldAnnotation(dynamicFiled = "medicalinsurancetype")
    private String medicalInsuranceType;

    /** 住院日期起 */
    private String hospitalizationStartDate;

    /** 住院日期止 */
    private String hospitalizationEndDate;

    /** 住院收费明细 */
    private List<BillInpatientChargeVO> inpatientCharges;

    public String getHospitalNo() {
        return hospitalNo;
    }

    public void setHospitalNo(String hospitalNo) {
        this.hospitalNo = hospitalNo;
    }

    public String getMedicalInstitutionType() {
        return medicalInstitutionType;
    }

    public void setMedicalInstitutionType(String medicalInstitutionType) {
        this.medicalInstitutionType = medicalInstitutionType;
    }

    public String getMedicalInsuranceType() {
        return medicalInsuranceType;
    }

    public void setMedicalInsuranceType(String medicalInsuranceType) {
        this.medicalInsuranceType = medicalInsuranceType;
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

    public List<BillInpatientChargeVO> getInpatientCharges() {
        return inpatientCharges;
    }

    public void setInpatientCharges(List<BillInpatientChargeVO> inpatientCharges) {
        this.inpatientCharges = inpatientCharges;
    }
}
