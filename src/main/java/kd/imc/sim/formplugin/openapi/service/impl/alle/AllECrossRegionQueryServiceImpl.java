/*
 * Accepts a cross-region tax matter query, checks it, and queues it as an asynchronous task,
 * returning a batch number that the caller later polls with. A seller tax number is taken from the
 * request or resolved from the organisation code. The report issue date range is required unless
 * the tax number uses the Lqpt channel and a verify number is given. Under a distributed lock per
 * tax number, the normalized query is hashed so that an identical query reuses the existing task
 * number, and a "syncCr" task is created and started with the query fields copied into a map by
 * paramToMap and getJSONObject.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.allele.AllECrossRegionQueryVO;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.service.task.SimTaskService;
import kd.imc.sim.common.utils.MD5Util;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 全电项目.业务接入类-获取跨区域涉税事项
 */
public class AllECrossRegionQueryServiceImpl implements OpenApiService {
    protected static final Log LOGGER = LogFactory.getLog(AllECrossRegionQueryServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "AllECrossCityTaxVerifyNoQueryServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        // parseObject can return null, for example when the data is the JSON literal null, hence
        // the second empty check.
        AllECrossRegionQueryVO queryVO = JSON.parseObject(requestVo.getData(), AllECrossRegionQueryVO.class);
        if (queryVO == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "AllECrossCityTaxVerifyNoQueryServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        // 组织编号或企业税号 必传一个
        if (Handle.isEmpty(queryVO.getOrgCode()) && Handle.isEmpty(queryVO.getTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("组织编号和企业税号不能同时为空", "AllECrossCityTaxVerifyNoQueryServiceImpl_7", "imc-sim-webapi", new Object[0]));
        }
        // taxNo starts as the caller's value and is replaced below when only an organisation code
        // is given, so later steps and the lock name use the resolved number.
        String taxNo = queryVO.getTaxNo();
        if (Handle.isNotEmpty(queryVO.getOrgCode())) {
            DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(queryVO.getOrgCode());
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
            if (StringUtils.isEmpty(queryVO.getTaxNo())) {
                taxNo = saleInfo.getSaleTaxNo();
                queryVO.setTaxNo(taxNo);
            } else if (!saleInfo.getSaleTaxNo().equals(queryVO.getTaxNo())){
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("组织编号%s与传入的销方税号不匹配", "AllECrossCityTaxVerifyNoQueryServiceImpl_2", "imc-sim-webapi", new Object[0]), queryVO.getOrgCode()));
            }
        }
        Boolean isLqpt = EnterpriseHelper.isLqptChannel(taxNo);
        // The date range is optional only when both conditions hold: the tax number is on the Lqpt
        // channel and a verify number is present; any other caller must send both bounds.
        if (!isLqpt || StringUtils.isBlank(queryVO.getCrossRegionTaxVerifyNo())) {
            if (StringUtils.isBlank(queryVO.getReportIssueStartDate())) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("查询条件报告开具期限起必填", "AllECrossCityTaxVerifyNoQueryServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }
            if (StringUtils.isBlank(queryVO.getReportIssueEndDate())) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("查询条件报告开具期限止必填", "AllECrossCityTaxVerifyNoQueryServiceImpl_4", "imc-sim-webapi", new Object[0]));
            }
        }
        // 日期格式校验
        queryVO.setReportIssueStartDate(checkDateFormat(queryVO.getReportIssueStartDate()));
        queryVO.setReportIssueEndDate(checkDateFormat(queryVO.getReportIssueEndDate()));
        // The lock name is per tax number, so a second concurrent request for the same number
        // fails at once instead of waiting, and try-with-resources releases the lock on every
        // return path.
        try (DLock dLock = DLock.create(taxNo + "_CrossRegion_Query")) {
            if (!dLock.tryLock()) {
                String errorMsg = String.format(ResManager.loadKDString("税号[%s]正在执行跨区域涉税事项数据异步查询任务", "AllECrossCityTaxVerifyNoQueryServiceImpl_5", "imc-sim-webapi", new Object[0]), taxNo);
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
            }
            // The four fields are concatenated before hashing, so a null verify number contributes
            // the text "null"; the same tax number, dates and verify number always give the same
            // code.
            String md5code = MD5Util.SHA256Hex(queryVO.getTaxNo() + queryVO.getReportIssueStartDate() + queryVO.getReportIssueEndDate() + queryVO.getCrossRegionTaxVerifyNo());
            String batchNo = UUID.randomUUID();
            QFilter MD5Filter = new QFilter("md5code", "=", md5code);
            DynamicObject simTak = QueryServiceHelper.queryOne("sim_task", "taskno", new QFilter[]{MD5Filter});
            //校验是否存在相同记录
            if (null != simTak) {
                // A matching earlier task makes this request reuse its task number instead of the
                // fresh UUID, so callers repeating a query poll the same batch.
                batchNo = simTak.getString("taskno");
            }
            SimTaskService simTaskService = new SimTaskService();
            simTaskService.createTask(batchNo, md5code, "syncCr", paramToMap(queryVO));
            simTaskService.start(1);
            JSONObject batchNoJSON = new JSONObject();
            // The reply carries only batchNo, which is the key AllECrossRegionDataQueryServiceImpl
            // expects.
            batchNoJSON.put("batchNo", batchNo);
            return ResponseVo.success(batchNoJSON.toJSONString());
        }
    }

    /**
     * Normalizes a date by parsing it with DateUtils.stringToDate and writing it back with
     * DateUtils.format; any parse failure becomes a MsgException whose message names yyyy-MM-dd.
     */
    private String checkDateFormat(String dateStr) {
        if (Handle.isEmpty(dateStr)) {
            return null;
        }
        try {
            Date date = DateUtils.stringToDate(dateStr);
            return DateUtils.format(date);
        } catch (Exception e) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("日期格式错误，正确格式为yyyy-MM-dd", "AllECrossCityTaxVerifyNoQueryServiceImpl_8", "imc-sim-webapi", new Object[0]));
        }
    }

    /**
     * Copies the query object's fields into a plain map by serializing it to JSON and reading the
     * entries back, so values are JSON types rather than the original field types.
     */
    private Map<String, Object> paramToMap(Object param) {
        JSONObject paramObject = getJSONObject(param);
        Map<String, Object> map = new HashMap<>(8);
        for (Map.Entry<String, Object> entry: paramObject.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    private JSONObject getJSONObject(Object param) {
        // SerializationUtils writes the object as a JSON string, and fastjson parses that string
        // back into a JSONObject for paramToMap to iterate.
        String json = SerializationUtils.toJsonString(param);
        return JSONObject.parseObject(json);
    }
}
