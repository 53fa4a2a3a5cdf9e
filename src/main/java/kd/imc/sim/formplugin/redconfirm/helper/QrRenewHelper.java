/*
 * Starts the red-flush side of a QR re-issue: builds a full red confirmation from the original
 * invoice, submits it under the seller's digital account, and links it to the re-issue record,
 * which the caller must save.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.helper.AllEleAuthHelper;

/**
 * 扫码换开：为原发票全额红冲提交红字确认单
 */
public class QrRenewHelper {

    /** 换开的红冲原因：开票有误 */
    private static final String RED_REASON = "01";

    /**
     * 按原发票生成全额红字确认单（单据编号取换开记录的单据编号，业务流水号取换开记录的红冲流水号），
     * 以销方的数电账号提交税局，并把确认单关联到换开记录（redconfirmid）。换开记录不在此保存。
     *
     * @return 提交失败的结果；提交成功为 null
     */
    public static ApiResult submitRedConfirm(DynamicObject renewRecord, DynamicObject invoice) {
        String account = AllEleAuthHelper.getEleAccount(invoice.getString("salertaxno"), true);
        DynamicObject redConfirm = RedConfirmBillHelper.formatRedConfirm(renewRecord.getString("billno"),
                renewRecord.getString("redorderno"), RED_REASON, invoice, account);
        ApiResult result = RedConfirmBillHelper.submit(redConfirm);
        // Set whether or not submission succeeded, since submit saves the confirmation on both
        // paths.
        renewRecord.set("redconfirmid", redConfirm.getPkValue());
        return result;
    }
}
