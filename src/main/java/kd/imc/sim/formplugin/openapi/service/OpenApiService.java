/*
 * Contract each open-API implementation fulfils: take one request and return its ApiResult.
 */
package kd.imc.sim.formplugin.openapi.service;

import kd.bos.entity.api.ApiResult;
import kd.imc.sim.common.vo.openapi.RequestVo;

/**
 * 开放接口服务：OpenApiPlugin 按接口编码反射创建实现类并调用 processer
 */
public interface OpenApiService {

    ApiResult processer(RequestVo requestVo);
}
