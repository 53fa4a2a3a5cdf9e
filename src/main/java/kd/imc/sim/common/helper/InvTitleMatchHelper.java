/*
 * Replaces buyer titles on bills with the titles an organization keeps in bdm_invtitle_mapping,
 * when mapping is turned on. setAsstactInfo saves the incoming buyer name, address/phone and
 * bank/account, so it must run before matchInvTitle, which overwrites those fields. matchInvTitle
 * loads the organization's mappings for all the bills' buyer names in one query and then applies
 * them bill by bill.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票抬头匹配：组织开启抬头映射后，传入的购方名称按抬头映射（bdm_invtitle_mapping）换成维护的开票抬头
 */
public class InvTitleMatchHelper {

    /**
     * 开启映射时，先把外部传入的购方信息记为原购方信息，映射换掉抬头后仍可追溯
     */
    public static void setAsstactInfo(List<BillVo> bills, boolean isOpenTitleMapping, DynamicObject invTitleSetting) {
        if (!isOpenTitleMapping) {
            return;
        }
        for (BillVo bill : bills) {
            bill.setOriBuyerName(bill.getBuyerName());
            bill.setOriBuyerAddr(bill.getBuyerAddressAndTel());
            bill.setOriBuyerBank(bill.getBuyerBankAndAccount());
        }
    }

    /**
     * 开启映射时，购方名称在组织的抬头映射中有对应的，以映射的抬头名称、税号、地址电话、开户行及账号替换（映射上为空的不替换）
     */
    public static void matchInvTitle(List<BillVo> bills, boolean isOpenTitleMapping, DynamicObject invTitleSetting) {
        if (!isOpenTitleMapping) {
            return;
        }
        // Blank names are dropped and duplicates collapse, so each distinct name enters the query
        // once; with none left, no query runs.
        Set<String> names = bills.stream().map(BillVo::getBuyerName).filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        if (names.isEmpty()) {
            return;
        }
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invTitleSetting.get("org"));
        // Only mappings of the setting's organization whose original name matches a bill's name
        // are loaded.
        QFilter filter = new QFilter("org", "=", orgId).and("originalname", "in", names);
        Map<String, DynamicObject> mappings = new HashMap<>(names.size());
        for (DynamicObject mapping : BusinessDataServiceHelper.load("bdm_invtitle_mapping",
                "originalname,buyername,buyertaxno,buyeraddr,buyerbank", filter.toArray())) {
            // If two loaded mappings share an original name, the later one replaces the earlier.
            mappings.put(mapping.getString("originalname"), mapping);
        }
        for (BillVo bill : bills) {
            // Bills with a blank or unmapped name stay unchanged.
            DynamicObject mapping = mappings.get(bill.getBuyerName());
            if (mapping == null) {
                continue;
            }
            // Each field is replaced on its own: a mapping with buyer name "A Co" and a blank tax
            // number renames buyer "A" to "A Co" but keeps its tax number.
            if (StringUtils.isNotBlank(mapping.getString("buyername"))) {
                bill.setBuyerName(mapping.getString("buyername"));
            }
            if (StringUtils.isNotBlank(mapping.getString("buyertaxno"))) {
                bill.setBuyerTaxpayerId(mapping.getString("buyertaxno"));
            }
            if (StringUtils.isNotBlank(mapping.getString("buyeraddr"))) {
                bill.setBuyerAddressAndTel(mapping.getString("buyeraddr"));
            }
            if (StringUtils.isNotBlank(mapping.getString("buyerbank"))) {
                bill.setBuyerBankAndAccount(mapping.getString("buyerbank"));
            }
        }
    }
}
