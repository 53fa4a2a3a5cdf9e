/*
 * Answers a poll for the outcome of an asynchronous cross-region query by looking up the sim_task
 * row whose task number equals the caller's batchNo. While that task's status is "0", or when it
 * is "2", it replies with a failure. Otherwise it reads every sim_cross_region row carrying the
 * same batch number, maps the rows to DTOs, cuts both validity dates down to a day, and returns
 * the list as a JSON string. The batchNo is the value handed out by
 * AllECrossRegionQueryServiceImpl.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.allele.AllECrossCityTaxVerifyNoQueryDTO;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 全电项目.业务接入类-获取跨区域涉税事项回传信息查询结果
 */
public class AllECrossRegionDataQueryServiceImpl implements OpenApiService {
    protected static final Log LOGGER = LogFactory.getLog(AllECrossRegionDataQueryServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request or blank payload is rejected before parsing, so JSONObject.parseObject
        // never sees an empty string.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "AllECrossCityTaxVerifyNoQueryServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        JSONObject dataJSON = JSONObject.parseObject(requestVo.getData());
        String batchNo = dataJSON.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("任务号不能为空", "AllECrossRegionDataQueryServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }

        QFilter qFilter = new QFilter("taskno", "=", batchNo);
        // Only taskno, status and errormsg are read, and queryOne gives null when no task has this
        // number.
        DynamicObject simTak = QueryServiceHelper.queryOne("sim_task", "taskno,status,errormsg", new QFilter[]{qFilter});
        if(null==simTak){
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("不存在对应任务号", "AllECrossRegionDataQueryServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        // Only "0" and "2" stop the call here, so any other status, including unexpected ones, is
        // treated as finished and falls through to reading results.
        if("0".equals(simTak.getString("status"))){
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("异步任务还在执行中，请稍等", "AllECrossRegionDataQueryServiceImpl_3", "imc-sim-webapi", new Object[0]));
        }else if("2".equals(simTak.getString("status"))){
            // The failure text is the task's own stored errormsg, not a localized message.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), simTak.getString("errormsg"));
        }
        // 存在结果
        QFilter batchQFilter = new QFilter("batchno", "=", batchNo);
        // Results are joined to the task by the batchno column holding the same value as the
        // task's taskno.
        DynamicObjectCollection crossRegions = QueryServiceHelper.query(
                "sim_cross_region",
                "crosscitytaxverifyno,projectname,crosscityareacode,crosscitystreet,crosscityaddress,taxvaliditystartdate,taxvalidityenddate",
                new QFilter[]{batchQFilter}
        );
        List<AllECrossCityTaxVerifyNoQueryDTO> crossRegionList = DynamicObjectUtil.dynamicObjectCollection2List(AllECrossCityTaxVerifyNoQueryDTO.class, crossRegions);
        crossRegionList.forEach(region ->{
            // Each date string is parsed with the full date-time pattern and rewritten with only
            // year, month and day, dropping the time part before serialization.
            region.setTaxValidityStartDate(DateUtils.dateFormatStringToString(region.getTaxValidityStartDate(), "yyyy-MM-dd HH:mm:ss","yyyy-MM-dd"));
            region.setTaxValidityEndDate(DateUtils.dateFormatStringToString(region.getTaxValidityEndDate(), "yyyy-MM-dd HH:mm:ss","yyyy-MM-dd"));
        });
        return ResponseVo.success(JSONObject.toJSONString(crossRegionList));
    }
}
