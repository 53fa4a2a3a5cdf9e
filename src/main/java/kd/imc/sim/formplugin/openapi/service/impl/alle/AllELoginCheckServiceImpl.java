/*
 * Checks whether a taxpayer can issue digital invoices. It validates the JSON request, then either
 * calls the remote login-check service or, when EnterpriseHelper.isLqptChannel is true for the tax
 * number, builds a fixed login response locally. Both paths produce an AllEleLoginResponseDTO,
 * which is flattened into a JSON result together with a derived canOperateIssue flag. Validation
 * failures, remote failures and thrown exceptions each become a ResponseVo failure instead of
 * propagating.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.allele.AllEleLonType;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * @Description 数电登录检测
 */
public class AllELoginCheckServiceImpl implements OpenApiService {
    private static final Log log = LogFactory.getLog(AllELoginCheckServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request is rejected before parsing, so getData is never called on it.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "AllELoginCheckServiceImpl_0", "imc-sim-webapi"));
        }
        try {
            JSONObject jsonObject = JSON.parseObject(requestVo.getData());
            log.info("数电电子税局登录检测传输的参数为：{}", jsonObject.toJSONString());
            // 开票企业税号
            String taxpayerId = jsonObject.getString("taxpayerId");
            // isEmpty rejects both a null and an empty taxpayerId, so a missing field and an empty
            // value get the same failure.
            if (StringUtils.isEmpty(taxpayerId)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("开票企业税号为空。", "AllELoginCheckServiceImpl_1", "imc-sim-webapi"));
            }
            AllEleLoginResponseDTO loginResponse;
            //依据纳税人识别号判断
            if (!EnterpriseHelper.isLqptChannel(taxpayerId)) {
                // checkAuth is optional; an absent or null value is sent to the service as false.
                Boolean checkAuth = jsonObject.getBoolean("checkAuth");
                if (checkAuth == null) {
                    checkAuth = false;
                }
                AllEleLoginRequestDTO eleIssue = new AllEleLoginRequestDTO();
                // The request path comes from the LOGIN_CHECK entry, and the long-link name is
                // sent as an empty string.
                eleIssue.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
                eleIssue.setLongLinkName("");
                String account = jsonObject.getString("account");
                // The account is checked against the taxpayer only when it is non-blank; a blank
                // or absent account skips the check and is still set on the request as received. A
                // non-blank message from checkIssueAccount becomes the failure text, under the
                // BILL_PUSH_BILL_ERROR code rather than the generic ERROR code.
                if (StringUtils.isNotBlank(account)) {
                    String msg = AllEleAuthHelper.checkIssueAccount(taxpayerId, account);
                    if (StringUtils.isNotBlank(msg)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                    }
                }
                eleIssue.setAccount(account);
                eleIssue.setCheckAuth(checkAuth);
                AllEleResponseDTO<AllEleLoginResponseDTO> result = AllEleServiceHelper.doPost(taxpayerId, eleIssue,
                        AllEleLoginResponseDTO.class);
                log.info("数电电子税局登录检测返回为：{}", JSON.toJSONString(result));
                // When the remote call reports no success, its description is returned if it is
                // present; otherwise the localized default failure text is used.
                if (!result.getSuccess()) {
                    String description = result.getDescription();
                    return ResponseVo.fail(
                            ApiErrCodeEnum.ERROR.getCode(),
                            StringUtils.isBlank(description)
                                    ? ResManager.loadKDString("数电电子税局登录检测失败。",
                                    "AllELoginCheckServiceImpl_2", "imc-sim-webapi")
                                    : description);
                }
                loginResponse = result.getData();
            } else {
                // This path makes no remote call. It fills fixed values and echoes the input tax
                // number, so needAuth is false and etaxAccountType is 1, which makes
                // canOperateIssue true below.
                loginResponse = new AllEleLoginResponseDTO();
                loginResponse.setLoginType(1);
                loginResponse.setNeedAuth(false);
                loginResponse.setLoginWebUrl("");
                loginResponse.setEtaxAccountType(1);
                loginResponse.setCompanyName("");
                loginResponse.setTaxNo(taxpayerId);
            }
            JSONObject json = new JSONObject();
            // canOperateIssue is true only when no authorisation is needed and either the login
            // type equals AUTO_LOGIN or the account type is not -1. For example, needAuth false
            // with a non-auto login type and etaxAccountType -1 gives false, while the same values
            // with etaxAccountType 1 give true.
            json.put("canOperateIssue", !loginResponse.getNeedAuth()
                    && (AllEleLonType.AUTO_LOGIN.equals(loginResponse.getLoginType())
                    || loginResponse.getEtaxAccountType() != -1));
            json.put("loginType", loginResponse.getLoginType());
            json.put("needAuth", loginResponse.getNeedAuth());
            json.put("loginWebUrl", loginResponse.getLoginWebUrl());
            json.put("etaxAccountType", loginResponse.getEtaxAccountType());
            json.put("companyName", loginResponse.getCompanyName());
            json.put("taxNo", loginResponse.getTaxNo());
            return ResponseVo.success(json.toJSONString());
        } catch (MsgException e) {
            // A MsgException's own message is inserted into the localized failure template,
            // whereas any other exception is logged with its stack trace and answered with the
            // fixed failure text.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(
                    ResManager.loadKDString(
                        "数电电子税局登录检测失败：%s。", "AllELoginCheckServiceImpl_3", "imc-sim-webapi"),
                    e.getErrorMsg()));
        } catch (Exception e) {
            log.error("数电电子税局登录检测失败。", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数电电子税局登录检测失败。", "AllELoginCheckServiceImpl_2", "imc-sim-webapi"));
        }
    }
}
