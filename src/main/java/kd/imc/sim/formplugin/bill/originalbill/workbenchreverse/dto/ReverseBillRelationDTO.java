/*
 * Value for one bill relation row: source and target bill ids, the organisation and the relation
 * type. There are no setters, so the values are fixed at construction. The annotations map each
 * field to the dynamic field of the same name, with org pointing at the bdm_org base entity.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 单据关系（sim_bill_relation）：源单据到目标单据，关系类型 0 为基础单据到逆向单据，1 为逆向单据到重开单据
 */
public class ReverseBillRelationDTO {

    @BeanFieldAnnotation(dynamicFiled = "sbillid")
    private Long sbillid;

    @BeanFieldAnnotation(dynamicFiled = "tbillid")
    private Long tbillid;

    @BeanFieldAnnotation(dynamicFiled = "org", baseEntity = "bdm_org")
    private Long org;

    @BeanFieldAnnotation(dynamicFiled = "relationtype")
    private String relationtype;

    /**
     * org is taken as a primitive long and boxed into the Long field. Passing a null Long for it
     * throws NullPointerException on unboxing, while the two bill ids accept null.
     */
    public ReverseBillRelationDTO(Long sbillid, Long tbillid, long org, String relationtype) {
        this.sbillid = sbillid;
        this.tbillid = tbillid;
        this.org = org;
        this.relationtype = relationtype;
    }

    public Long getSbillid() {
        return sbillid;
    }

    public Long getTbillid() {
        return tbillid;
    }

    public Long getOrg() {
        return org;
    }

    public String getRelationtype() {
        return relationtype;
    }
}
