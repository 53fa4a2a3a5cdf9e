/*
 * Replaces every stored configuration row of type fpyiv_conifg with the top-level key/value pairs
 * of the request body. Old rows are deleted and the cache entry is cleared first, and then one row
 * per key is built and saved in a single call. For example, a body of {"url":"x"} leaves exactly
 * one row, with key fpyiv_conifg_url and value x. An empty object leaves no rows.
 */
package kd.imc.sim.formplugin.openapi.service.impl.xk;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * @brief 星空回调服务配置信息初始化接口
 */
public class XkCallBackConfigInitImpl implements OpenApiService {

    @Override
    public ApiResult processer(RequestVo requestVo) {

        JSONObject xkCallbackConfig = JSONObject.parseObject(requestVo.getData());

        // 清除旧配置及缓存
        DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("config_type", "=", "fpyiv_conifg").toArray());
        // The cache is cleared after the delete so that later reads load the new rows instead of
        // the stale cached values.
        ImcConfigUtil.removeCache("fpyiv_conifg");

        List<DynamicObject> configList = new ArrayList<>(xkCallbackConfig.size());
        xkCallbackConfig.forEach((k, v) -> {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
            obj.set("config_type", "fpyiv_conifg");
            // The prefix keeps keys unique within this config type, so the request keys map
            // one-to-one onto stored rows.
            obj.set("config_key", "fpyiv_conifg_" + k);
            obj.set("config_value", v);
            obj.set("configdescription", ResManager.loadKDString("回调星空旗舰版配置", "XkCallBackConfigInitImpl_0", "imc-sim-webapi"));
            configList.add(obj);
        });
        ImcSaveServiceHelper.save(configList);

        return ResponseVo.success(ResManager.loadKDString("星空回调配置初始化成功。", "XkCallBackConfigInitImpl_1", "imc-sim-webapi"));
    }

}
