/*
 * Returns a taxpayer's total and available credit quota for digital invoices. After checking the
 * request and the tax number, it loads the enterprise record, confirms invoice-issuing permission,
 * runs the login check, and only then queries the quota through CreditQuotaHelper. Each step gates
 * the next.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.dto.allele.AllEleCreditQuotaResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class AllEQueryCreditQuotaServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(AllEQueryCreditQuotaServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "AllEQueryCreditQuotaServiceImpl_0", "imc-sim-webapi"));
        }
        // A null request and a body that parses to null both get the same "no data" failure.
        JSONObject jsonObject = JSON.parseObject(requestVo.getData());
        if (null == jsonObject) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "AllEQueryCreditQuotaServiceImpl_0", "imc-sim-webapi"));
        }

        // 纳税人识别号
        String taxNo = jsonObject.getString("taxpayerId");
        if (StringUtils.isEmpty(taxNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("开票企业税号为空", "AllEQueryCreditQuotaServiceImpl_1", "imc-sim-webapi"));
        }

        try {
            // The enterprise record is looked up by its number field equal to the tax number, with
            // an empty field list, and handed straight to the permission check.
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo","", new QFilter("number", "=", taxNo).toArray());
            // 判断企业是否已开通开票权限
            boolean isExist =  ApiAllEHelper.checkIssueInvoicePermission(epInfo);
            if (!isExist) {
                // The failure text is the ShowTipsConstant template with the tax number
                // substituted in.
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), taxNo));
            }
            //登录
            ApiResult result = ApiAllEHelper.alleLoginCheck(taxNo, "");
            if (result != null) {
                return result;
            }
            //查询授信额度
            AllEleResponseDTO<AllEleCreditQuotaResponseDTO> responseDTO = CreditQuotaHelper.queryCreditQuota(taxNo);
            // 构造响应参数
            JSONObject json = new JSONObject();
            // Only totalVolume and availableVolume from the response data are copied into the
            // result JSON.
            json.put("totalVolume", responseDTO.getData().getTotalVolume());
            json.put("availableVolume", responseDTO.getData().getAvailableVolume());
            return ResponseVo.success(json.toJSONString());
        } catch (MsgException e) {
            // MsgException text is inserted into the localized template, whereas other exceptions
            // are logged and answered with the fixed failure text.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(
                    ResManager.loadKDString(
                        "获取授信额度失败：%s。", "AllEQueryCreditQuotaServiceImpl_2", "imc-sim-webapi"),
                    e.getErrorMsg()));
        } catch (Exception e) {
            log.error("数电api查询授信额度失败", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("获取授信额度失败", "AllEQueryCreditQuotaServiceImpl_3", "imc-sim-webapi"));
        }
    }
}
