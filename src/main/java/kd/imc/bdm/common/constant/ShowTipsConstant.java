package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 提示语常量（多语言，调用时取）
 */
public class ShowTipsConstant {

    /**
     * 税号未开通开票权限的提示，%s 为税号
     */
    public static String getTAXNO_UN_AUTH() {
        // Loaded on each call. The caller fills %s by String.format, for example format(text,
        // taxNo).
        return ResManager.loadKDString("税号%s未开通开票权限，请先在企业信息中开通。", "ShowTipsConstant_0", "imc-bdm-common");
    }
}
