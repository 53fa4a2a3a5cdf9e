/*
 * Builds a reverse lookup from preferential policy name to channel code, filled once from
 * ZzstsglEnum when the class loads.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import java.util.HashMap;
import java.util.Map;

import kd.imc.sim.common.model.invoice.ZzstsglEnum;

/**
 * 乐企直连渠道的数电开票
 */
public class AllEleLqIssueInvoiceImpl {

    /** 商品信息上的优惠政策名称 -> 乐企优惠政策编码 */
    public static final Map<String, String> PRIVILEGE_TYPE_MAP = new HashMap<>(32);

    static {
        // Every description in the enum is distinct, so no entry is overwritten. A name that is
        // not in the enum gets null from the map.
        for (ZzstsglEnum e : ZzstsglEnum.values()) {
            PRIVILEGE_TYPE_MAP.put(e.getDescription(), e.getLeqiCode());
        }
    }
}
