/*
 * Builds an invoice line's short name and display name from a goods record, with the tax-category
 * short name placed between asterisks before the name.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 发票明细商品名称：税收分类简称与“*简称*名称”格式的商品名称
 */
public class SimpleGoodsNameUtil {

    /**
     * 按商品（bdm_goods_info：name、税收分类简称 simplename）取发票明细的商品简称与商品名称
     *
     * @return [简称, *简称*名称]；商品无名称时为 null
     */
    public static String[] getInvoiceItemGoodsNameByCondition(DynamicObject goodsObject) {
        String name = goodsObject.getString("name");
        if (StringUtils.isBlank(name)) {
            return null;
        }
        String simpleName = goodsObject.getString("simplename");
        if (StringUtils.isBlank(simpleName)) {
            // Without a short name, the first element is empty and the name stays bare.
            return new String[]{"", name};
        }
        // simplename 餐饮服务 and name 餐费 give ["餐饮服务", "*餐饮服务*餐费"].
        return new String[]{simpleName, "*" + simpleName + "*" + name};
    }
}
