package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票公共服务
 */
public class IssueInvoiceService {

    /**
     * 单据的税务组织为空时，取销方税号对应的组织
     */
    public static void updateTaxOrg(DynamicObject bill) {
        if (bill.get("taxorg") != null && StringUtils.isNotBlank(bill.getString("taxorg"))) {
            return;
        }
        DynamicObject org = TaxUtils.getOrgDynamicObjectByTaxNo(bill.getString("salertaxno"));
        if (org != null) {
            bill.set("taxorg", org.getPkValue());
        }
    }

    /**
     * 回写机动车发票的开具结果：成功时写发票代码、号码、开票日期，状态为开票成功、发票正常；
     * 失败时状态为开票失败并记下原因。保存机动车发票。
     */
    public static void handleVehicleInvoiceIssueResponse(VehicleInvoiceIssueResponseDTO response, DynamicObject invoice) {
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            invoice.set("invoicecode", response.getInvoiceCode());
            invoice.set("invoiceno", response.getInvoiceNo());
            invoice.set("issuetime", DateUtils.handleDate(response.getIssueTime()));
            invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
            invoice.set("invoicestatus", "0");
            invoice.set("errormsg", "");
        } else {
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("errormsg", response.getErrorMsg());
        }
        ImcSaveServiceHelper.save(invoice);
    }
}
