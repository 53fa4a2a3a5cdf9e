/*
 * Parses the request data into an EasCallBackConfigVo and passes it to the remote initConfig
 * service. A parse failure returns a fixed localized message, while a service failure returns the
 * exception's own message. Both failures use the generic ERROR code and are logged.
 */
package kd.imc.sim.formplugin.openapi.service.impl.eas;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.EasCallBackConfigVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class EasCallBackConfigInitImpl implements OpenApiService {

    private static final Log LOG = LogFactory.getLog(EasCallBackConfigInitImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {

        EasCallBackConfigVo config;
        try {
            config = JSON.parseObject(requestVo.getData(), EasCallBackConfigVo.class);
        } catch (Exception e) {
            LOG.error("传入参数不合法", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入回调鉴权初始化参数不合法", "EasCallBackConfigInitImpl_0", "imc-sim-webapi"));
        }

        try {
            // The parsed config is the only argument. The return value is ignored, so success
            // means only that no exception was thrown.
            DispatchServiceHelper.invokeBizService("imc", "invsm", "EasCallBackConfigInitService", "initConfig", new Object[]{config});
        } catch (Exception e) {
            LOG.error("EasCallBackConfigInitImpl初始化eas搁置/恢复回调配置失败", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }

        return ResponseVo.success(ResManager.loadKDString("EAS搁置/恢复回调配置初始化成功。", "EasCallBackConfigInitImpl_1", "imc-sim-webapi"));
    }
}
