/*
 * Loads an organization's title mapping setting and names, through an enum, the switch field for
 * each business scenario. The enum's codes are the field names to read on the loaded record to
 * decide whether mapping applies.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 抬头映射设置（bdm_invtitle_setting）：组织在哪些业务中把传入的购方名称映射为维护的开票抬头
 */
public class InvTitleSettingHelper {

    /**
     * 各业务的映射开关，code 为设置上的开关字段
     */
    public enum InvTitleMappingEnum {
        /** 开票申请单推送 */
        TIT_MAPP_BILL_PUSH("titmappbillpush"),
        /** 直接开票 */
        TIT_MAPP_INVOICE_OPEN("titmappinvoiceopen");

        private final String code;

        InvTitleMappingEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** 组织的抬头映射设置，未设置时为 null */
    public static DynamicObject getInvTitleSetting(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_invtitle_setting", "",
                new QFilter("org", "=", orgId).toArray());
    }
}
