package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 外部审批：开启审批工作流时，由配置的实现类对开票申请单发起审批
 */
public interface ExternalApprovalService {

    /**
     * 发起审批
     *
     * @param param            附加参数
     * @param originalBillList 开票申请单
     */
    void dealOpenApprovalWorkFlowMethod(JSONObject param, DynamicObject[] originalBillList);
}
