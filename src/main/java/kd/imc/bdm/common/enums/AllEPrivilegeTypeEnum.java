/*
 * Looks up a preferential policy name by code and hands the whole lookup to
 * ZzstsglEnum.getDescriptionByCode.
 */
package kd.imc.bdm.common.enums;

import kd.imc.sim.common.model.invoice.ZzstsglEnum;

/**
 * 数电优惠政策类型：接口编码与票面名称
 */
public class AllEPrivilegeTypeEnum {

    /** 编码对应的优惠政策名称；编码为空或未知时为空串 */
    public static String getName(String code) {
        return ZzstsglEnum.getDescriptionByCode(code);
    }
}
