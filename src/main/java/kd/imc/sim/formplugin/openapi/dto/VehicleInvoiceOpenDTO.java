/*
 * Extends VehicleInvoice with a layout version, which BeanFieldAnnotation maps to the dynamic
 * field version, and an onlySave flag that the field comment describes as 0 to issue and 1 to save
 * only.
 */
package kd.imc.sim.formplugin.openapi.dto;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.common.model.VehicleInvoice;

public class VehicleInvoiceOpenDTO extends VehicleInvoice {


    /**
     *  版面版本，对应单据字段 version
     */
    @BeanFieldAnnotation(dynamicFiled = "version")
    private String version;

    /**
     * 0：表示开票
     * 1:表示只保存，不开票
     */
    private String onlySave;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOnlySave() {
        return onlySave;
    }

    public void setOnlySave(String onlySave) {
        this.onlySave = onlySave;
    }




}
