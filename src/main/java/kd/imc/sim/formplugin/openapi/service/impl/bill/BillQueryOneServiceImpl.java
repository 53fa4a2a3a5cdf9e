/*
 * Resolves an invoicing request bill to its primary key for the open API. It reads orgNumber and
 * billNo from the JSON data, finds the organization by number in bdm_org, then finds the bill with
 * that number inside that organization and returns the bill's id as text.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

public class BillQueryOneServiceImpl implements OpenApiService {
    @Override
    public ApiResult processer(RequestVo requestVo) {
        JSONObject json = JSONObject.parseObject(requestVo.getData());
        String orgNumber = json.getString("orgNumber");
        String billNo = json.getString("billNo");
        // A blank organization code is reported before a blank bill number, so a request missing
        // both gets the organization message.
        if (StringUtils.isBlank(orgNumber)) {
            return ApiResult.fail(ResManager.loadKDString("组织编码不能为空", "BillQueryOneServiceImpl_0", "imc-sim-webapi"));
        }
        if (StringUtils.isBlank(billNo)) {
            return ApiResult.fail(ResManager.loadKDString("单据编号不能为空", "BillQueryOneServiceImpl_1", "imc-sim-webapi"));
        }
        QFilter qFilter = new QFilter("number", "=", orgNumber);
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "", qFilter.toArray());
        if (org == null) {
            return ApiResult.fail(String.format(ResManager.loadKDString("组织[%s]未引入", "BillQueryOneServiceImpl_2", "imc-sim-webapi"), orgNumber));
        }
        // The bill number alone is not enough; it is matched only within the organization just
        // found.
        qFilter = new QFilter("billno", "=", billNo).and("orgid", "=", org.getPkValue());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_original_bill", "", qFilter.toArray());
        if (bill == null) {
            return ApiResult.fail(ResManager.loadKDString("开票申请单不存在。", "BillQueryOneServiceImpl_3", "imc-sim-webapi"));
        }
        return ApiResult.success(String.valueOf(bill.getPkValue()));
    }
}
