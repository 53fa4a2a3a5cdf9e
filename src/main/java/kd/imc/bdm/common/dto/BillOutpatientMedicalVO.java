/*
 * Holds the outpatient medical service block of a bill: the outpatient number, which its
 * annotation ties to the outpatientno field, and the visit time, kept as a String that nothing
 * here parses or checks against its documented pattern.
 */
package kd.imc.bdm.common.dto;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 门诊医疗服务信息
 */
public class BillOutpatientMedicalVO {

    /** 门诊号 */
    @BeanFieldAnnotation(dynamicFiled = "outpatientno")
    private String outpatientNo;

    /** 就诊时间 yyyy-MM-dd HH:mm:ss */
    private String outpatientVisitTime;

    public String getOutpatientNo() {
        return outpatientNo;
    }

    public void setOutpatientNo(String outpatientNo) {
        this.outpatientNo = outpatientNo;
    }

    public String getOutpatientVisitTime() {
        return outpatientVisitTime;
    }

    public void setOutpatientVisitTime(String outpatientVisitTime) {
        this.outpatientVisitTime = outpatientVisitTime;
    }
}
