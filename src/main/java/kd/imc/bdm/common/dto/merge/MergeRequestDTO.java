/*
 * Carries one merge request that cannot change once built: the bills, the two merge switches and a
 * jqbh value. The private constructor copies each Builder field, so build() is the only way to
 * create one. Any field not set on the builder stays null or false, and nothing is validated.
 */
package kd.imc.bdm.common.dto.merge;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据合并请求：要合并的开票申请单，是否多单合并、是否合并明细，以及开票设备
 */
public class MergeRequestDTO {

    private final DynamicObject[] bills;

    private final boolean mergeBill;

    private final boolean mergeBillDetail;

    private final String jqbh;

    private MergeRequestDTO(Builder builder) {
        this.bills = builder.bills;
        this.mergeBill = builder.mergeBill;
        this.mergeBillDetail = builder.mergeBillDetail;
        this.jqbh = builder.jqbh;
    }

    /**
     * Returns the same array that was passed to Builder.bills, with no copy, so changes to its
     * elements are seen by every holder.
     */
    public DynamicObject[] getBills() {
        return bills;
    }

    public boolean isMergeBill() {
        return mergeBill;
    }

    public boolean isMergeBillDetail() {
        return mergeBillDetail;
    }

    public String getJqbh() {
        return jqbh;
    }

    public static class Builder {

        private DynamicObject[] bills;

        private boolean mergeBill;

        private boolean mergeBillDetail;

        private String jqbh;

        public Builder bills(DynamicObject[] bills) {
            this.bills = bills;
            return this;
        }

        public Builder mergeBill(boolean mergeBill) {
            this.mergeBill = mergeBill;
            return this;
        }

        public Builder mergeBillDetail(boolean mergeBillDetail) {
            this.mergeBillDetail = mergeBillDetail;
            return this;
        }

        /**
         * Unlike the other builder methods this one has a set prefix. It stores jqbh as given,
         * including null.
         */
        public Builder setJqbh(String jqbh) {
            this.jqbh = jqbh;
            return this;
        }

        public MergeRequestDTO build() {
            return new MergeRequestDTO(this);
        }
    }
}
