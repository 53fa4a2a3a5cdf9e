/*
 * Handles an open API request for a bill list from an external system. ExternalSystemDataHandler
 * turns the request JSON, which includes sysSource, into a request and fetches BillVo entries. The
 * method then sorts the entries. The first error entry with a message aborts the request with that
 * message, and the remaining bills are returned as a JSON array string. When the fetch fails, or
 * nothing usable remains, ScanGuidenceHelper chooses the failure result from the fetched list and
 * a fallback failure.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ScanApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ScanGuidenceHelper;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class QRGetBillListServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(QRGetBillServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "QRGetBillListServiceImpl_0", "imc-sim-webapi"));
        }

        // Parsing can yield null even for non-blank text, which is answered with the same
        // empty-input failure.
        JSONObject param = JSONObject.parseObject(requestVo.getData());
        if (param == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "QRGetBillListServiceImpl_0", "imc-sim-webapi"));
        }

        LOGGER.info("从账单中心获取订单信息入参：" + requestVo.getData());
        // The list is created before the try so that both catch blocks can pass it to the error
        // helper; it stays empty if the fetch itself throws.
        List<BillVo> list = Lists.newArrayListWithCapacity(8);
        try {
            //根据系统来源编码sysSource获取外部系统单据数据
            String systemCode = param.getString("sysSource");
            LOGGER.info("当前请求的系统来源编码：" + systemCode);
            JSONObject requestParam = ExternalSystemDataHandler.createRequestParam(param);

            list = ExternalSystemDataHandler.getExternalSystemData(requestParam);

            JSONArray jsonArray = new JSONArray();
            if (list != null && !list.isEmpty()) {
                for (BillVo billVo : list) {
                    // An error entry with an empty message is dropped silently instead of failing
                    // the request.
                    if (billVo instanceof BillErrorVo) {
                        BillErrorVo billErrorVo = (BillErrorVo) billVo;
                        // 如果是BillErrorVo类型，且 errorMsg 不为空，则返回错误
                        if (StringUtils.isNotEmpty(billErrorVo.getErrorMsg())) {
                            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), billErrorVo.getErrorMsg());
                        }
                    } else {
                        // 否则将 BillVo 加入 JSONArray
                        jsonArray.add(billVo);
                    }
                }
                // 返回转换后的 JSONArray
                LOGGER.info("返回的订单数据列表大小：" + jsonArray.size());
                // An empty array here means every entry was an error without a message, so the
                // helper builds the failure from the original list.
                if (jsonArray.size() > 0) {
                    return ResponseVo.success(jsonArray.toJSONString());
                } else {
                    return ScanGuidenceHelper.getBillCenterFullErrorApiResult(list,
                            ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                                    ResManager.loadKDString("数据传入为空", "QRGetBillListServiceImpl_0", "imc-sim-webapi")));
                }
            } else {
                // 无数据时返回空的 JSONArray
                return ResponseVo.success(jsonArray.toJSONString());
            }
        } catch (KDBizException e) {
            return ScanGuidenceHelper.getBillCenterFullErrorApiResult(list, ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage()));

        } catch (Exception e) {
            LOGGER.error("QRGetBill Exception ", e);
            return ScanGuidenceHelper.getBillCenterFullErrorApiResult(list, ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage()));
        }
    }
}
