/*
 * Fixed table that maps each special VAT handling code used by the direct channel to its Chinese
 * name, with lookups by code. getByCode scans values() in declaration order and returns the first
 * exact match, or null. getDescriptionByCode turns a miss into an empty string instead of null.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 增值税特殊管理（优惠政策）：乐企编码与名称
 */
public enum ZzstsglEnum {
    ONE("01", "简易征收"),
    TWO("02", "稀土产品"),
    THREE("03", "免税"),
    FOUR("04", "不征税"),
    FIVE("05", "先征后退"),
    SIX("06", "100%先征后退"),
    SEVEN("07", "50%先征后退"),
    EIGHT("08", "按3%简易征收"),
    NINE("09", "按5%简易征收"),
    TEN("10", "按5%简易征收减按1.5%计征"),
    ELEVEN("11", "即征即退30%"),
    TWELVE("12", "即征即退50%"),
    THIRTEEN("13", "即征即退70%"),
    FOURTEEN("14", "即征即退100%"),
    FIFTEEN("15", "超税负3%即征即退"),
    SIXTEEN("16", "超税负8%即征即退"),
    SEVENTEEN("17", "超税负12%即征即退"),
    EIGHTEEN("18", "超税负6%即征即退"),
    /**
     * Code 19 has no constant, so getByCode("19") returns null.
     */
    TWENTY("20", "按3%简易征收减按1.5%计征");

    private final String leqiCode;
    private final String description;

    ZzstsglEnum(String leqiCode, String description) {
        this.leqiCode = leqiCode;
        this.description = description;
    }

    public String getLeqiCode() {
        return leqiCode;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A null code returns null because leqiCode.equals(null) is false. Matching is exact, so "1"
     * does not find "01".
     */
    public static ZzstsglEnum getByCode(String code) {
        for (ZzstsglEnum e : values()) {
            if (e.leqiCode.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static String getDescriptionByCode(String code) {
        ZzstsglEnum e = getByCode(code);
        return e == null ? "" : e.description;
    }
}
