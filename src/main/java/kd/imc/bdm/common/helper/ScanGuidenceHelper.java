/*
 * Enriches a failed scan-to-invoice ApiResult by replacing its data with ordered JSON text. That
 * text holds the error message, the seller or bill details and the guidance text configured under
 * scan_invoice/guidance. The two QR variants find the seller, by organization id or by
 * organization code, and hand off to withGuidance, which falls back to the enterprise record for
 * the tax number. The bill center variant lists the bill numbers instead. Each method returns the
 * same ApiResult object it was given.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 扫码开票引导：扫码失败时，在失败结果的 data 中带上开票引导（联系谁、怎么处理），
 * 便于扫码页面展示完整的提示。
 */
public class ScanGuidenceHelper {

    /**
     * @param failResult 失败结果
     * @param isStaticQR 是否静态二维码（按组织找销方）
     * @param taxNo      销方税号
     * @param qrKey      二维码 key
     * @param orgPk      组织主键（静态二维码）
     */
    public static ApiResult getFullErrorMsgResult(ApiResult failResult, boolean isStaticQR, String taxNo, String qrKey,
                                                  long orgPk) {
        DynamicObject seller = null;
        // The organization lookup runs only for static codes with a nonzero id; otherwise the tax
        // number fallback applies.
        if (isStaticQR && orgPk != 0L) {
            // The aliases make the organization row expose number and name like an enterprise row,
            // so withGuidance reads both kinds the same way.
            seller = QueryServiceHelper.queryOne("bdm_org", "epinfo.number number,epinfo.name name",
                    new QFilter("id", "=", orgPk).toArray());
        }
        return withGuidance(failResult, seller, taxNo, qrKey);
    }

    /**
     * 同 getFullErrorMsgResult，销方按组织编码确定
     */
    public static ApiResult getFullErrorMsgResultByOrgCode(ApiResult failResult, boolean isStaticQR, String taxNo,
                                                           String qrKey, String orgCode) {
        DynamicObject seller = null;
        // Here a non-blank organization code alone triggers the lookup, whatever isStaticQR is.
        if (StringUtils.isNotBlank(orgCode)) {
            seller = QueryServiceHelper.queryOne("bdm_org", "epinfo.number number,epinfo.name name",
                    new QFilter("number", "=", orgCode).toArray());
        }
        return withGuidance(failResult, seller, taxNo, qrKey);
    }

    /**
     * 单据中心扫码失败：带上本次请求的单据编号
     */
    public static ApiResult getBillCenterFullErrorApiResult(List<BillVo> list, ApiResult failResult) {
        List<String> billNos = new ArrayList<>(8);
        String systemCode = null;
        if (list != null) {
            for (BillVo billVo : list) {
                billNos.add(billVo.getBillNo());
                // Each entry overwrites the system code, so the last bill's source wins.
                systemCode = billVo.getSystemSource();
            }
        }
        // Passing true keeps insertion order, so the keys appear in the JSON text in the order
        // they are put.
        JSONObject data = new JSONObject(true);
        data.put("errorMsg", failResult.getMessage());
        data.put("billNos", billNos);
        data.put("systemCode", systemCode);
        data.put("guidance", ImcConfigUtil.getValue("scan_invoice", "guidance"));
        failResult.setData(data.toJSONString());
        return failResult;
    }

    private static ApiResult withGuidance(ApiResult failResult, DynamicObject seller, String taxNo, String qrKey) {
        // Successful results pass through unchanged.
        if (failResult.getSuccess()) {
            return failResult;
        }
        if (seller == null && StringUtils.isNotBlank(taxNo)) {
            seller = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "number,name",
                    new QFilter("number", "=", taxNo).toArray());
        }
        JSONObject data = new JSONObject(true);
        data.put("errorMsg", failResult.getMessage());
        data.put("qrKey", qrKey);
        // Without a seller record, the given tax number is echoed back and the name is null.
        data.put("sellerTaxNo", seller == null ? taxNo : seller.getString("number"));
        data.put("sellerName", seller == null ? null : seller.getString("name"));
        data.put("guidance", ImcConfigUtil.getValue("scan_invoice", "guidance"));
        failResult.setData(data.toJSONString());
        return failResult;
    }
}
