// Stand-in for the host platform's web-API plug-in interface (kd.bos).
package kd.bos.bill;

import kd.bos.entity.api.ApiResult;

import java.util.Map;

public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
