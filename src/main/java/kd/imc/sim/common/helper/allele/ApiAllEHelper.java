/*
 * Holds two pre-checks for the open API. One reads the enterprise's issue permission flag. The
 * other asks the tax bureau service whether a tax number's account is logged in and turns any
 * failure into an ApiResult, where null means the check passed.
 */
package kd.imc.sim.common.helper.allele;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.allele.AllEleLonType;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * 数电开放接口的公共校验：企业开票权限、电子税局登录状态
 */
public class ApiAllEHelper {

    /**
     * 企业（bdm_enterprise_baseinfo）已开通开票权限：issueauth 为 "1"。企业不存在时为 false。
     */
    public static boolean checkIssueInvoicePermission(DynamicObject epInfo) {
        return epInfo != null && "1".equals(epInfo.getString("issueauth"));
    }

    /**
     * 税号（及账号，空时为默认账号）在电子税局是否已登录。已登录（或走乐企通道无需登录）时返回 null，
     * 否则返回未登录的失败结果。
     */
    public static ApiResult alleLoginCheck(String taxNo, String account) {
        // Tax numbers on the Lqpt channel skip the remote call entirely.
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            return null;
        }
        AllEleLoginRequestDTO request = new AllEleLoginRequestDTO();
        request.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        request.setLongLinkName("");
        // A blank account is sent as null rather than as an empty string.
        request.setAccount(StringUtils.isBlank(account) ? null : account);
        request.setCheckAuth(false);
        AllEleResponseDTO<AllEleLoginResponseDTO> response = AllEleServiceHelper.doPost(taxNo, request,
                AllEleLoginResponseDTO.class);
        // A failed call or missing data counts as not logged in. The service's description is used
        // as the message when present, otherwise the default text of ALLE_NOT_LOGIN.
        if (!Boolean.TRUE.equals(response.getSuccess()) || response.getData() == null) {
            String description = response.getDescription();
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_NOT_LOGIN.getCode(),
                    StringUtils.isBlank(description) ? ApiErrCodeEnum.ALLE_NOT_LOGIN.getMsg() : description);
        }
        // Even a successful reply fails unless the login type is AUTO_LOGIN; any other type gives
        // the same error code with a message naming the tax number.
        if (!AllEleLonType.AUTO_LOGIN.equals(response.getData().getLoginType())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_NOT_LOGIN.getCode(),
                    String.format(ResManager.loadKDString("税号%s的数电账号未登录电子税务局，请先登录。", "ApiAllEHelper_0",
                            "imc-sim-common"), taxNo));
        }
        return null;
    }
}
