package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.TaxUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票公共服务
 */
public class IssueInvoiceService {

    /**
     * 单据的税务组织为空时，取销方税号对应的组织
     */
    public static void updateTaxOrg(DynamicObject bill) {
        if (bill.get("taxorg") != null && StringUtils.isNotBlank(bill.getString("taxorg"))) {
            return;
        }
        DynamicObject org = TaxUtils.getOrgDynamicObjectByTaxNo(bill.getString("salertaxno"));
        if (org != null) {
            bill.set("taxorg", org.getPkValue());
        }
    }
}
