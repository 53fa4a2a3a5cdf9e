/*
 * Loads the records behind scan-to-invoice: the dynamic QR code setting, found by its number and
 * required to exist, and the invoicing-request bill, found by bill number and allowed to be
 * absent.
 */
package kd.imc.sim.formplugin.openapi.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 扫码开票：二维码（动态二维码设置）与开票申请单的读取
 */
public class ScanApiHelper {

    /**
     * 按 qrKey 读取动态二维码设置（bdm_scaninvoice_setting），不存在时抛出业务异常
     */
    public static DynamicObject getQrKeyDynamicObject(String qrKey) {
        // qrKey is matched against the setting's number field, and all of its properties are
        // loaded.
        DynamicObject qrKeyDO = BusinessDataServiceHelper.loadSingle("bdm_scaninvoice_setting",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_scaninvoice_setting"),
                new QFilter("number", "=", qrKey).toArray());
        if (qrKeyDO == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("二维码“%s”不存在或已失效，请联系商家。",
                    "ScanApiHelper_0", "imc-sim-webapi"), qrKey));
        }
        return qrKeyDO;
    }

    /**
     * 按单据编号读取开票申请单（sim_original_bill），不存在时为 null
     */
    public static DynamicObject getOriginalBillDynamicObject(String billNo) {
        // Two steps: a light query returns only the id, then the bill is loaded by primary key as
        // a full object; with no match the second load is skipped and null is returned.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_original_bill", "id",
                new QFilter("billno", "=", billNo).toArray());
        return bill == null ? null : BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill");
    }
}
