package kd.imc.bdm.common.dto;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 门诊医疗服务信息（特殊票种 E11），属性对应开票申请单表头字段。
 * 门诊医疗服务信息
 */
public class BillOutpatientMedicalVO {

    /** 门诊号 */
    @BeanFieldAnnotation(dynamicFiled = "outpatientno")
    private String outpatientNo;

    /** 医疗机构类型 */
    @BeanFieldAnnotation(dynamicFiled = "medicalinstitutiontype")
    private String medicalInstitutionType;

    /** 医保类型 */
    @BeanFieldAnnotation(dynamicFiled = "medicalinsurancetype")
    private String medicalInsuranceType;

    /** 就诊日期 */
    /** 就诊时间 yyyy-MM-dd HH:mm:ss */
    private String outpatientVisitTime;

    public String getOutpatientNo() {
        return outpatientNo;
    }

    public void setOutpatientNo(String outpatientNo) {
        this.outpatientNo = outpatientNo;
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
    }

    public String getOutpatientVisitTime() {
        return outpatientVisitTime;
    }

    public void setOutpatientVisitTime(String outpatientVisitTime) {
        this.outpatientVisitTime = outpatientVisitTime;
    }
}
