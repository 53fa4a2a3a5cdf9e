/*
 * Records one call to an external interface as a bdm_api_log record. The constructor fills the
 * interface code, type, request body, current trace id and request time, and saveLog adds the
 * response and its time and saves the record. Create the object before the call and call saveLog
 * after it.
 */
package kd.imc.bdm.common.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import java.util.Date;

/**
 * 接口日志：每次调用记录一条请求与返回
 */
public class ApiLogService {

    private final DynamicObject log;

    public ApiLogService(String interfaceCode, String type, String request) {
        log = BusinessDataServiceHelper.newDynamicObject("bdm_api_log");
        log.set("interfacecode", interfaceCode);
        log.set("type", type);
        log.set("request", request);
        log.set("traceid", RequestContext.get().getTraceId());
        log.set("requesttime", new Date());
    }

    public void saveLog(String response) {
        log.set("response", response);
        log.set("responsetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
