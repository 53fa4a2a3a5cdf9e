/*
 * Holds one additional element of an invoice: a name, a type and a value, all as strings, plus a
 * parsed date. The three string fields carry a BeanFieldAnnotation with a dynamicFiled name, so
 * annotation-driven copying can move them to and from fields of those names. extraDate has no
 * annotation and is filled only through its setter.
 */
package kd.imc.bdm.common.dto;

import java.util.Date;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 附加要素
 */
public class ExtraInfoItemVo {

    /** 附加要素名称 */
    @BeanFieldAnnotation(dynamicFiled = "extrainfoname")
    private String extraInfoName;

    /** 附加要素类型：0 文本，1 数值，2 日期 */
    @BeanFieldAnnotation(dynamicFiled = "extrainfotype")
    private String extraInfoType;

    /** 附加要素值 */
    @BeanFieldAnnotation(dynamicFiled = "extrainfovalue")
    private String extraInfoValue;

    /** 日期型附加要素解析后的日期 */
    private Date extraDate;

    public String getExtraInfoName() {
        return extraInfoName;
    }

    public void setExtraInfoName(String extraInfoName) {
        this.extraInfoName = extraInfoName;
    }

    public String getExtraInfoType() {
        return extraInfoType;
    }

    public void setExtraInfoType(String extraInfoType) {
        this.extraInfoType = extraInfoType;
    }

    public String getExtraInfoValue() {
        return extraInfoValue;
    }

    public void setExtraInfoValue(String extraInfoValue) {
        this.extraInfoValue = extraInfoValue;
    }

    /**
     * Nothing in this class turns extraInfoValue into this date. It stays null until setExtraDate
     * is called, whatever extraInfoType says.
     */
    public Date getExtraDate() {
        return extraDate;
    }

    public void setExtraDate(Date extraDate) {
        this.extraDate = extraDate;
    }
}
