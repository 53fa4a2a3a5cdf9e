/*
 * Carries the four identification numbers of a tractor or combine harvester as plain strings. Each
 * field has a BeanFieldAnnotation whose dynamicFiled value gives its lowercase key. The accessors
 * only read and write the fields, with no checks, trimming or defaults, so every value stays null
 * until it is set.
 */
package kd.imc.bdm.common.dto.allelespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 拖拉机和联合收割机信息（特殊票种 E13），属性对应开票申请单表头字段。
 */
public class BillTractorInfoVo {

    /** 发动机号码 */
    @BeanFieldAnnotation(dynamicFiled = "engineno")
    private String engineNo;

    /** 底盘号码 */
    @BeanFieldAnnotation(dynamicFiled = "chassisno")
    private String chassisNo;

    /** 机架号码 */
    @BeanFieldAnnotation(dynamicFiled = "frameno")
    private String frameNo;

    /** 登记证书编号 */
    @BeanFieldAnnotation(dynamicFiled = "registrationno")
    private String registrationCertificateNo;

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    public String getChassisNo() {
        return chassisNo;
    }

    public void setChassisNo(String chassisNo) {
        this.chassisNo = chassisNo;
    }

    public String getFrameNo() {
        return frameNo;
    }

    public void setFrameNo(String frameNo) {
        this.frameNo = frameNo;
    }

    /**
     * The Java name registrationCertificateNo differs from its annotation key registrationno, and
     * the accessor names follow the field.
     */
    public String getRegistrationCertificateNo() {
        return registrationCertificateNo;
    }

    public void setRegistrationCertificateNo(String registrationCertificateNo) {
        this.registrationCertificateNo = registrationCertificateNo;
    }
}
