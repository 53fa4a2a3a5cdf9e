/*
 * Lists coal type codes both as enum constants and, by hand, in coalTypeCodeSet, so adding a
 * constant means updating the set too. coalTypeGoodsCode is a separate list of tax classification
 * codes and is not tied to the constants.
 */
package kd.imc.sim.common.model.invoice;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * 煤炭种类代码，及需要填写煤炭种类的税收分类编码
 */
public enum CoalTypeCodeEnum {
    RAW_COAL("0100", "原煤"),
    WASHED_COAL("0201", "洗精煤"),
    SIZED_COAL("0202", "粒级煤"),
    SELECTED_COAL("0203", "洗选煤"),
    OTHER_WASHED_COAL("0204", "其他洗选煤"),
    BRIQUETTE("0300", "型煤");

    /** 煤炭种类代码 */
    public static final Set<String> coalTypeCodeSet = ImmutableSet.of("0100", "0201", "0202", "0203", "0204", "0300");

    /** 煤炭类商品的税收分类编码 */
    public static final Set<String> coalTypeGoodsCode = ImmutableSet.of(
            "1020101000000000000", "1020102000000000000", "1020103000000000000",
            "1020104000000000000", "1020105000000000000", "1020106000000000000");

    private final String code;
    private final String name;

    CoalTypeCodeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
