/*
 * Queries a tax number's credit quota by posting a request with CREDIT_QUOTA_PATH through
 * AllEleServiceHelper.doPost, and either returns the whole response or throws.
 */
package kd.imc.sim.common.helper.allele;

import kd.imc.bdm.common.dto.allele.AllEleCreditQuotaResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 数电授信额度
 */
public class CreditQuotaHelper {

    /** 开票平台上授信额度查询的操作路径 */
    public static final String CREDIT_QUOTA_PATH = "allele/credit-quota";

    /**
     * 查询税号的授信额度（总额度与剩余可用额度）；平台返回失败时抛出 MsgException（平台的错误码与描述）
     */
    public static AllEleResponseDTO<AllEleCreditQuotaResponseDTO> queryCreditQuota(String taxNo) {
        AllEleRequestDTO request = new AllEleRequestDTO();
        request.setRequest_path(CREDIT_QUOTA_PATH);
        AllEleResponseDTO<AllEleCreditQuotaResponseDTO> response = AllEleServiceHelper.doPost(taxNo, request,
                AllEleCreditQuotaResponseDTO.class);
        // A reply flagged successful but carrying no data is also a failure, so a returned
        // response always has non-null data.
        if (!Boolean.TRUE.equals(response.getSuccess()) || response.getData() == null) {
            throw new MsgException(response.getErrcode(), response.getDescription());
        }
        return response;
    }
}
