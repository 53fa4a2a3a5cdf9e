/*
 * Pairs two permission item ids with display names. The ids are opaque strings, returned exactly
 * as stored.
 */
package kd.imc.bdm.common.constant;

/**
 * 权限项：业务对象上的权限项标识
 */
public enum ImcPermItemEnum {
    /** 开票 */
    IMC_SIM_INVOICE("4730fc9f000004ae", "开票"),
    /** 新增 */
    ITEM_NEW("47150e89000000ac", "新增");

    private final String permId;
    private final String name;

    ImcPermItemEnum(String permId, String name) {
        this.permId = permId;
        this.name = name;
    }

    public String getPermId() {
        return permId;
    }

    public String getName() {
        return name;
    }
}
