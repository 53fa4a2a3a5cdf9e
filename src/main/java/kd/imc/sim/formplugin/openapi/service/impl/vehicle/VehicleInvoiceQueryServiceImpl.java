/*
 * Maps a motor vehicle invoice record onto the VehicleInvoice response bean through the generic
 * object-to-bean copy, then overwrites two fields with string forms.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.model.VehicleInvoice;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 机动车发票查询：机动车发票单据转为开放接口报文
 */
public class VehicleInvoiceQueryServiceImpl {

    /**
     * 机动车发票（sim_vatinvoice_vehicles）转为报文对象；国籍/地区取其编码，生产/进口日期按 yyyy-MM-dd HH:mm:ss
     */
    public static VehicleInvoice vehicleInvoiceObj2Bean(DynamicObject invoice) {
        VehicleInvoice vehicleInvoice = DynamicObjectUtil.dynamicObject2Bean(VehicleInvoice.class, invoice);
        // The nation is a referenced record, so its number replaces what the generic copy set;
        // with no nation, or no date below, the bean keeps the copied value.
        DynamicObject nation = invoice.getDynamicObject("buyernation");
        if (nation != null) {
            vehicleInvoice.setBuyerNation(nation.getString("number"));
        }
        if (invoice.getDate("mfgImportDate") != null) {
            vehicleInvoice.setMfgImportDate(DateUtils.format(invoice.getDate("mfgImportDate"), DateUtils.YYYY_MM_DD_HH_MM_SS));
        }
        return vehicleInvoice;
    }
}
