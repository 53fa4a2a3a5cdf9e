/*
 * Maps special business types between the E-prefixed codes used on all-electronic invoices and the
 * two-digit Lqpt codes, and tests codes against small fixed sets. Lookups scan the enum constants
 * in declaration order, while the sets are separate literals.
 */
package kd.imc.sim.common.model.invoice;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * 发票特定业务类型：发票上的编码（数电为 E 开头）与乐企接口编码
 */
public class InvoiceSpecialType {

    /** 收购类特定业务：票面的“购买方”为出售方个人，需填证件类型与国籍 */
    private static final Set<String> PURCHASE_TYPES = ImmutableSet.of("02", "E24", "24");

    /** 金银饰品 */
    private static final Set<String> GOLD_SILVER_JEWELRY = ImmutableSet.of("E26", "E27");

    /**
     * Each constant pairs an E code with an Lqpt code equal to its last two digits.
     */
    public enum InvoiceSpecialTypeEnum {
        ALL_ELE_OIL("E01", "01", "成品油"),
        BUILD("E03", "03", "建筑服务"),
        FREIGHT("E04", "04", "货物运输服务"),
        ESTATE_SALE("E05", "05", "不动产销售"),
        ESTATE_LEASE("E06", "06", "不动产经营租赁服务"),
        VESSEL_VEHICHE("E07", "07", "代收车船税"),
        ALL_ELE_TOLL("E08", "08", "通行费"),
        TRAVELER("E09", "09", "旅客运输服务"),
        IN_PATIENTMEDICAL_SERVICE("E10", "10", "医疗服务（住院）"),
        OUT_PATIENTMEDICAL_SERVICE("E11", "11", "医疗服务（门诊）"),
        FARM_PRODUCE_SALE("E12", "12", "自产农产品销售"),
        TRACTOR_HARVESTER("E13", "13", "拖拉机和联合收割机"),
        ALL_ELE_VEHICLE("E14", "14", "机动车"),
        ALL_ELE_TOBACCO("E18", "18", "卷烟"),
        SCRAP_PRODUCT_PURCHASE("E24", "24", "废旧产品收购"),
        GOLD_SILVER_JEWELRY_WHOLESALE("E26", "26", "金银饰品（批发）"),
        GOLD_SILVER_JEWELRY_RETAIL("E27", "27", "金银饰品（零售）");

        private final String code;
        private final String lqCode;
        private final String name;

        InvoiceSpecialTypeEnum(String code, String lqCode, String name) {
            this.code = code;
            this.lqCode = lqCode;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getLqCode() {
            return lqCode;
        }

        public String getName() {
            return name;
        }

        /** 乐企编码对应的发票特定业务编码；为空或未知时为 "00"（无特定业务） */
        public static String getCodeByLqCode(String lqCode) {
            for (InvoiceSpecialTypeEnum e : values()) {
                // equals is called on the constant's code, so a null argument matches nothing and
                // yields "00". For example, "24" gives "E24" and "99" gives "00".
                if (e.lqCode.equals(lqCode)) {
                    return e.code;
                }
            }
            return "00";
        }

        /** 蓝票的特定业务编码转为数电编码：乐企编码转为对应的数电编码，其他原样返回 */
        public static String getCodeBySpecialType(String specialType) {
            for (InvoiceSpecialTypeEnum e : values()) {
                // Same lookup, but an unknown code comes back unchanged: "24" becomes "E24", while
                // "E24" or "02" pass through as they are.
                if (e.lqCode.equals(specialType)) {
                    return e.code;
                }
            }
            return specialType;
        }
    }

    /** 是否数电特定业务（发票上的编码） */
    public static boolean allEleSpecialType(String specialType) {
        for (InvoiceSpecialTypeEnum e : InvoiceSpecialTypeEnum.values()) {
            // Only E codes match here; the two-digit "24" returns false.
            if (e.code.equals(specialType)) {
                return true;
            }
        }
        return false;
    }

    /** 是否收购类特定业务（农产品收购、废旧产品收购） */
    public static boolean isPurchaseType(String specialType) {
        // Both "24" and "E24" count, as does "02", which has no enum constant.
        return specialType != null && PURCHASE_TYPES.contains(specialType);
    }

    public static boolean isGoldSilverJewelrySpecialType(String specialType) {
        // Only the E forms match; "26" returns false.
        return specialType != null && GOLD_SILVER_JEWELRY.contains(specialType);
    }
}
