/*
 * Holds the list of invoice objects produced by a split, with a getter and setter that pass the
 * list reference through unchanged.
 */
package kd.imc.bdm.common.dto.split;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据拆分结果：拆出的待开发票（sim_vatinvoice，未保存）
 */
public class SplitResponseDTO {

    private List<DynamicObject> invoices;

    public List<DynamicObject> getInvoices() {
        return invoices;
    }

    public void setInvoices(List<DynamicObject> invoices) {
        this.invoices = invoices;
    }
}
