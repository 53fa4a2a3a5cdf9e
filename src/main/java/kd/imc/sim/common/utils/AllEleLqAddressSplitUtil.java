/*
 * Splits a free-text Chinese address into province, city and remaining detail by removing anchored
 * prefixes with two regexes, province first and then city from what is left. For example,
 * "广东省深圳市南山区" gives 广东省, 深圳市 and 南山区, while "北京市朝阳区" gives 北京市 as both province and city and 朝阳区
 * as the detail.
 */
package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 乐企地址拆分：把“省市区县”地址拆为省（含直辖市、自治区）、市（含地区、自治州、盟）与其余部分
 */
public class AllEleLqAddressSplitUtil {

    private static final Pattern PROVINCE = Pattern.compile("^(.+?(省|自治区|特别行政区)|北京市|天津市|上海市|重庆市)");
    private static final Pattern CITY = Pattern.compile("^(.+?(市|地区|自治州|盟))");

    /**
     * @return province、city、detail 三项，未识别的部分为空串
     */
    public static Map<String, String> split(String address) {
        Map<String, String> result = new HashMap<>(4);
        String rest = address == null ? "" : address.trim();
        String province = "";
        Matcher m = PROVINCE.matcher(rest);
        if (m.find()) {
            province = m.group(1);
            rest = rest.substring(province.length());
        }
        String city = "";
        m = CITY.matcher(rest);
        // Only the four listed municipalities can make the province end with 市, and the
        // short-circuit skips the city regex for them.
        if (!province.endsWith("市") && m.find()) {
            city = m.group(1);
            rest = rest.substring(city.length());
        } else if (province.endsWith("市")) {
            // 直辖市：市即省
            city = province;
        }
        result.put("province", province);
        result.put("city", city);
        result.put("detail", rest);
        return result;
    }
}
