/*
 * Holds three coal quality readings, each tagged with a dynamicFiled key and exposed through plain
 * accessors.
 */
package kd.imc.bdm.common.openapi.alle;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 煤炭品质信息
 */
public class AllEInvoiceCoalQualityDTO {

    /** 每千克煤炭发热量（千卡） */
    @BeanFieldAnnotation(dynamicFiled = "coalheat")
    private String coalHeat;

    /** 干基全硫（%） */
    @BeanFieldAnnotation(dynamicFiled = "totalsulfurindry")
    private String totalSulfurInDry;

    /** 干燥无灰基挥发分（%） */
    @BeanFieldAnnotation(dynamicFiled = "dryashfreevolatilematter")
    private String dryAshFreeVolatileMatter;

    /**
     * The readings are Strings, so heat and percentage values are neither parsed nor range-checked
     * here. A blank or non-numeric entry is stored as given.
     */
    public String getCoalHeat() {
        return coalHeat;
    }

    public void setCoalHeat(String coalHeat) {
        this.coalHeat = coalHeat;
    }

    public String getTotalSulfurInDry() {
        return totalSulfurInDry;
    }

    public void setTotalSulfurInDry(String totalSulfurInDry) {
        this.totalSulfurInDry = totalSulfurInDry;
    }

    public String getDryAshFreeVolatileMatter() {
        return dryAshFreeVolatileMatter;
    }

    public void setDryAshFreeVolatileMatter(String dryAshFreeVolatileMatter) {
        this.dryAshFreeVolatileMatter = dryAshFreeVolatileMatter;
    }
}
