/*
 * Supports the asynchronous red confirmation upload. It reads the configured error codes that mark
 * an upload as failed, and it asks the platform for an upload result, keyed by the async task's
 * number and the red confirmation's number. The call is routed by the issuing tax number that
 * RedConfirmBillHelper derives from the red confirmation.
 */
package kd.imc.sim.async;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 乐企联用通道红字确认单的异步查询：上传后按异步工单查询上传结果
 */
public class LqCombineRedConfirmQueryImpl {

    /**
     * 表示上传已失败（可重新申请）的错误码，取参数 lq_combine/fail_error_code（逗号分隔）
     */
    public Set<String> queryFailErrorCode() {
        // The value is read on every call, so a change to the lq_combine setting applies on the
        // next query.
        String codes = ImcConfigUtil.getValue("lq_combine", "fail_error_code");
        if (StringUtils.isBlank(codes)) {
            // A blank or missing setting gives an empty set, so no error code counts as a failure.
            return new HashSet<>(0);
        }
        // For example, " E1, ,E2,E1" splits into [" E1"," ","E2","E1"]. Trimming and dropping the
        // blank entry leave E1, E2 and E1, and the set then removes the duplicate, giving {E1,
        // E2}.
        return Arrays.stream(codes.split(",")).map(String::trim).filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    /**
     * 按异步工单向开票平台查询红字确认单的上传结果
     */
    public AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryRedConfirmUploadResult(DynamicObject asyncObj,
                                                                                                DynamicObject redConfirm) {
        JSONObject request = new JSONObject();
        request.put("request_path", "redconfirm/upload/result");
        // The async object's number and the red confirmation's number both come from their number
        // fields, and both must be set for the lookup to match.
        request.put("taskNo", asyncObj.getString("number"));
        request.put("redConfirmNo", redConfirm.getString("number"));
        // The tax number from RedConfirmBillHelper decides which taxpayer the post is made for.
        // The reply is typed as AllEleRedConfirmBillUploadResponseDTO.
        return AllEleServiceHelper.doPost(RedConfirmBillHelper.getIssueTaxNo(redConfirm), request,
                AllEleRedConfirmBillUploadResponseDTO.class);
    }
}
