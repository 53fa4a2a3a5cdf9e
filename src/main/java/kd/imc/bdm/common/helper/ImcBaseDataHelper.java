/*
 * Builds organization filters for base data, so an organization sees its own records plus the
 * shared ones.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 基础资料按组织取数的条件：组织自建的加上公共的（createorg 为空）
 */
public class ImcBaseDataHelper {

    /** 商品信息（bdm_goods_info） */
    public static QFilter getGoodsInfoFilter(Long orgId) {
        return orgFilter("createorg", orgId);
    }

    /** 发票种类管理（bdm_invoicetype_manage） */
    public static QFilter getInvoiceTypeManage(Long orgId) {
        return orgFilter("org", orgId);
    }

    /** 经办人（bdm_operator_info） */
    public static QFilter getOperatorFilter(long orgId) {
        return orgFilter("org", orgId);
    }

    private static QFilter orgFilter(String property, Long orgId) {
        // For example, orgId 100 matches rows whose property is 100 or null.
        return new QFilter(property, "=", orgId).or(QFilter.isNull(property));
    }
}
