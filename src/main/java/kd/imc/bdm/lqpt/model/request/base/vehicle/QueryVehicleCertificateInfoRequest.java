/*
 * A request that sends only nsrsbh and clsbdh in its body. Through LqptRequest it names its
 * platform path and the class that LqptService.send uses to parse the reply data.
 */
package kd.imc.bdm.lqpt.model.request.base.vehicle;

import com.alibaba.fastjson.annotation.JSONField;

import kd.imc.bdm.lqpt.model.request.base.LqptRequest;
import kd.imc.bdm.lqpt.model.response.base.vehicle.QueryVehicleCertificateInfoResponse;

/**
 * 乐企：按车辆识别代号查询机动车合格证信息
 */
public class QueryVehicleCertificateInfoRequest implements LqptRequest {

    /** 纳税人识别号 */
    private String nsrsbh;

    /** 车辆识别代号 */
    private String clsbdh;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getClsbdh() {
        return clsbdh;
    }

    public void setClsbdh(String clsbdh) {
        this.clsbdh = clsbdh;
    }

    /**
     * With serialize = false this getter is left out of the JSON body, so the path is used for
     * routing only.
     */
    @Override
    @JSONField(serialize = false)
    public String getRequestPath() {
        return "lqpt/vehicle-certificate-query";
    }

    /**
     * Also kept out of the serialized body. LqptService uses it to turn the data in the reply into
     * QueryVehicleCertificateInfoResponse.
     */
    @Override
    @JSONField(serialize = false)
    public Class<?> getResponseClass() {
        return QueryVehicleCertificateInfoResponse.class;
    }
}
