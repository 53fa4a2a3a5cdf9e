/*
 * Matches invoice-request detail lines to goods records and copies goods data back onto the lines.
 * loadPushGoodsInfoData gathers each detail's code and name once through collect. It loads
 * matching goods by number, by name and by linked material number into one map, and
 * getMappingGoodsInfo then picks from that map according to the push match rule. A separate path
 * caches materials and their goods in MaterialInfoUtil for getGoodInfoByMaterial. setDetail and
 * fillInGoodsInfo write the chosen goods onto the line, sharing fillBlank and setPrivilege.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单明细与商品信息（bdm_goods_info）的匹配：按商品编码、商品名称，或按物料（bd_material）映射的商品
 */
public class MaterialToGoodsInfoHelp {

    /** 商品信息上的物料映射字段 */
    private static final String GOODS_SELECT = GoodsInfoConstant.SELECT_PROPERTIES + ",simplename,material";

    /**
     * Key prefixes let goods found by number, by name and by material number share one map without
     * one key space overwriting another: goods code "A01" is stored as "number:A01", a material
     * numbered "A01" as "material:A01".
     */
    private static final String NUMBER = "number:";

    private static final String NAME = "name:";

    private static final String MATERIAL = "material:";

    /** 未开开票项映射时是否按商品信息补全明细（开票参数 goodscompletion） */
    public static boolean getCompletion(long orgId) {
        return SystemParameterHelper.getSimParameterBoolean(orgId, "goodscompletion");
    }

    /** 补全明细时是否连同优惠政策一起补全（开票参数 completionpolicylogo） */
    public static boolean getCompletionPolicylogo(long orgId) {
        return SystemParameterHelper.getSimParameterBoolean(orgId, "completionpolicylogo");
    }

    /** 有单据按商品信息或物料默认映射匹配时，需预先加载商品信息 */
    public static boolean getLoadTag(List<BillVo> bills) {
        for (BillVo bill : bills) {
            String rule = bill.getPushMatchRules();
            if (GoodsInfoConstant.PushMatchRulesEnum.GOODS_INFO.getCode().equals(rule)
                    || GoodsInfoConstant.PushMatchRulesEnum.DEFAULT_MATERIAL.getCode().equals(rule)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 批量加载明细可能匹配的商品信息：按编码（number:）、名称（name:）和物料编码（material:）
     */
    public static Map<String, DynamicObject> loadPushGoodsInfoData(long orgId, List<BillVo> bills) {
        Set<String> codes = new HashSet<>();
        Set<String> names = new HashSet<>();
        collect(bills, codes, names);
        Map<String, DynamicObject> data = new HashMap<>();
        // The cache helper is asked once per key type with the whole deduplicated set, not once
        // per line.
        GoodsInfoCacheHelper.getGoodsInfo("number", orgId, codes).forEach((k, v) -> data.put(NUMBER + k, v));
        GoodsInfoCacheHelper.getGoodsInfo("name", orgId, names).forEach((k, v) -> data.put(NAME + k, v));
        if (!codes.isEmpty()) {
            // Detail goods codes are also tried as material numbers, limited by the org's goods
            // filter, and goods with no material are skipped below.
            QFilter filter = new QFilter("material.number", "in", codes).and(ImcBaseDataHelper.getGoodsInfoFilter(orgId));
            for (DynamicObject goods : BusinessDataServiceHelper.load("bdm_goods_info", GOODS_SELECT, filter.toArray())) {
                DynamicObject material = goods.getDynamicObject("material");
                if (material != null) {
                    // If several goods link to the same material number, the one loaded last keeps
                    // the key.
                    data.put(MATERIAL + material.getString("number"), goods);
                }
            }
        }
        return data;
    }

    /**
     * 按推送匹配规则取明细对应的商品信息：1 按商品编码、再按名称；2 按物料映射；0 按名称；其余不匹配
     */
    public static DynamicObject getMappingGoodsInfo(BillDetailVo detail, String pushMatchRules,
                                                    Map<String, DynamicObject> pushGoodsInfoData) {
        if (GoodsInfoConstant.PushMatchRulesEnum.GOODS_INFO.getCode().equals(pushMatchRules)) {
            DynamicObject goods = pushGoodsInfoData.get(NUMBER + detail.getGoodsCode());
            return goods != null ? goods : pushGoodsInfoData.get(NAME + detail.getGoodsName());
        }
        if (GoodsInfoConstant.PushMatchRulesEnum.DEFAULT_MATERIAL.getCode().equals(pushMatchRules)) {
            return pushGoodsInfoData.get(MATERIAL + detail.getGoodsCode());
        }
        if ("0".equals(pushMatchRules)) {
            return pushGoodsInfoData.get(NAME + detail.getGoodsName());
        }
        return null;
    }

    /**
     * 按单据批量加载物料（bd_material，按编码或名称）及其映射的商品信息，存入当前线程
     */
    public static void instanceMaterialInfoUtilByBillList(List<BillVo> bills, long orgId, boolean onlyMaterial) {
        // A material is selected when its number is among the detail codes or its name is among
        // the detail names, and each one is handed to MaterialInfoUtil before the goods step.
        Set<String> codes = new HashSet<>();
        Set<String> names = new HashSet<>();
        collect(bills, codes, names);
        QFilter filter = new QFilter("number", "in", codes).or(new QFilter("name", "in", names));
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material", "id,number,name", filter.toArray());
        Set<Object> materialIds = new HashSet<>();
        for (DynamicObject material : materials) {
            MaterialInfoUtil.putMaterial(material);
            materialIds.add(material.getPkValue());
        }
        // With onlyMaterial set, or when no material matched, the goods query is skipped and no
        // goods are put into MaterialInfoUtil.
        if (onlyMaterial || materialIds.isEmpty()) {
            return;
        }
        QFilter goodsFilter = new QFilter("material", "in", materialIds).and(ImcBaseDataHelper.getGoodsInfoFilter(orgId));
        for (DynamicObject goods : BusinessDataServiceHelper.load("bdm_goods_info", GOODS_SELECT, goodsFilter.toArray())) {
            MaterialInfoUtil.putGoods(goods.getDynamicObject("material").getPkValue(), goods);
        }
    }

    /** 明细的物料（按编码，再按名称）映射的商品信息 */
    public static DynamicObject getGoodInfoByMaterial(BillVo bill, String goodsCode, String goodsName, long orgId) {
        // Looks up the material and its goods in MaterialInfoUtil, which
        // instanceMaterialInfoUtilByBillList fills; that call has to run first, with onlyMaterial
        // false, for a goods result.
        DynamicObject material = MaterialInfoUtil.getMaterial(goodsCode, goodsName);
        return material == null ? null : MaterialInfoUtil.getGoods(material.getPkValue());
    }

    /**
     * 以商品信息回填明细：税收分类编码、简称、商品 id 总取商品的；税率、单位、规格型号为空时补；
     * 商品有优惠政策时带上优惠政策；再按回填规则把商品名称、编码或物料类型写回明细
     */
    public static void setDetail(BillDetailVo detail, DynamicObject goods, String fillValueRule) {
        // Unlike in fillInGoodsInfo, these three fields are overwritten whatever the line already
        // held.
        detail.setRevenueCode(goods.getString("taxcode"));
        detail.setRevenueName(goods.getString("simplename"));
        detail.setGoodsId(goods.getLong("id"));
        fillBlank(detail, goods);
        setPrivilege(detail, goods);
        // At most one field is written back; any other rule value, including null, leaves name,
        // code and material type as they were.
        if ("goodsName".equals(fillValueRule)) {
            detail.setGoodsName(goods.getString("name"));
        } else if ("goodsCode".equals(fillValueRule)) {
            detail.setGoodsCode(goods.getString("number"));
        } else if ("materialType".equals(fillValueRule)) {
            detail.setMaterialType(goods.getString("materialtype"));
        }
    }

    /**
     * 按商品编码（再按名称）找商品信息补全明细。completion 为 false（开票项映射）时以商品的税收分类编码为准；
     * 为 true（默认补充）时只补空的字段，policyLogo 为 true 时连优惠政策一起补
     */
    public static void fillInGoodsInfo(BillDetailVo detail, Map<String, DynamicObject> goodsNameMap,
                                       Map<String, DynamicObject> goodsCodeMap, boolean completion, boolean policyLogo) {
        // The code lookup is skipped when the line has no code, and the name lookup runs only when
        // the code found nothing.
        DynamicObject goods = detail.getGoodsCode() == null ? null : goodsCodeMap.get(detail.getGoodsCode());
        if (goods == null && detail.getGoodsName() != null) {
            goods = goodsNameMap.get(detail.getGoodsName());
        }
        if (goods == null) {
            return;
        }
        if (!completion || StringUtils.isBlank(detail.getRevenueCode())) {
            detail.setRevenueCode(goods.getString("taxcode"));
            detail.setRevenueName(goods.getString("simplename"));
        }
        // An existing goods id is kept, so a line already tied to a goods record is not re-pointed
        // by a name match.
        if (detail.getGoodsId() == null) {
            detail.setGoodsId(goods.getLong("id"));
        }
        fillBlank(detail, goods);
        if (!completion || policyLogo) {
            setPrivilege(detail, goods);
        }
    }

    private static void fillBlank(BillDetailVo detail, DynamicObject goods) {
        // Tax rate is copied only when the line has none and the goods has one; units and
        // specification are copied from the goods even if its value is null.
        if (StringUtils.isBlank(detail.getTaxRate()) && goods.get("taxrate") != null) {
            // stripTrailingZeros then toPlainString gives the shortest plain text: 0.1300 becomes
            // "0.13", and 10.00 becomes "10" rather than "1E+1".
            detail.setTaxRate(goods.getBigDecimal("taxrate").stripTrailingZeros().toPlainString());
        }
        if (StringUtils.isBlank(detail.getUnits())) {
            detail.setUnits(goods.getString("unit"));
        }
        if (StringUtils.isBlank(detail.getSpecification())) {
            detail.setSpecification(goods.getString("specifications"));
        }
    }

    private static void setPrivilege(BillDetailVo detail, DynamicObject goods) {
        String privilegeType = goods.getString("privilegetype");
        // A blank privilege type leaves the line's existing flag and content untouched rather than
        // clearing them.
        if (StringUtils.isNotBlank(privilegeType)) {
            detail.setPrivilegeFlag(1);
            detail.setPrivilegeContent(privilegeType);
        }
    }

    private static void collect(List<BillVo> bills, Set<String> codes, Set<String> names) {
        for (BillVo bill : bills) {
            // Bills without a detail list, and blank codes or names, are skipped; the sets drop
            // duplicates, so each value is queried once.
            if (bill.getBillDetail() == null) {
                continue;
            }
            for (BillDetailVo detail : bill.getBillDetail()) {
                if (StringUtils.isNotBlank(detail.getGoodsCode())) {
                    codes.add(detail.getGoodsCode());
                }
                if (StringUtils.isNotBlank(detail.getGoodsName())) {
                    names.add(detail.getGoodsName());
                }
            }
        }
    }
}
