/*
 * Returns rejection log entries for the open API. processer validates the JSON request and filters
 * sim_bill_log to the two rejection operation types from getOpTypeCondition. It narrows by a bill
 * number prefix and/or a log id and flattens each match into a map of its id, its operation type
 * and the keys stored in its inner_param_tag JSON. The list of maps is the success payload.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

public class BillQueryRejectImpl implements OpenApiService {

	/**
	 * 日志
	 */
	private static final Log LOG = LogFactory.getLog(BillQueryRejectImpl.class);

	@Override
	public ApiResult processer(RequestVo requestVo) {


		if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {

			 return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi"));

		}
		JSONObject paramObject = JSONObject.parseObject(requestVo.getData());
		LOG.info("查询驳回记录的请求参数:{}", paramObject);

		String wxid = paramObject.getString("wxid");

		String pkId = paramObject.getString("id");

		// At least one of wxid or id is required; when both are given the filters are combined, so
		// a log must match both.
		if (StringUtils.isEmpty(wxid) && StringUtils.isEmpty(pkId)) {

			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("请求参数为空。", "BillCreateServiceImpl_14", "imc-sim-webapi"));
		}
		// 获取操作类型（驳回）列表
		List<String> opTypeList = getOpTypeCondition();
		QFilter qFilter = new QFilter("operate_type", "in", opTypeList);

		// 若传入参数含有wxid
		if (StringUtils.isNotBlank(wxid)) {
			// wxid is a prefix match: wxid ABC matches bill numbers ABC, ABC-1 and so on.
			qFilter = qFilter.and("billno", "like",wxid +"%");
		}
		// 若传入参数含有pkId
		if (StringUtils.isNotBlank(pkId)) {
			// id must be numeric text; any other value is reported as a missing record.
			try {
				qFilter = qFilter.and("id", "=", Long.valueOf(pkId));
			} catch (NumberFormatException e) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						ResManager.loadKDString("驳回的“记录数据”不存在。", "BillCreateServiceImpl_15", "imc-sim-webapi"));
			}
		}

		// 获取单据消息中心
		String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_bill_log", true);
		DynamicObject[] billLogArray = BusinessDataServiceHelper.load("sim_bill_log", selectProperties,
				qFilter.toArray());
		// Finding no match at all is reported as a failure rather than as an empty success list.
		if (billLogArray == null || billLogArray.length == 0) {

			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
					ResManager.loadKDString("驳回的“记录数据”不存在。", "BillCreateServiceImpl_15", "imc-sim-webapi"));

		}
		// 创建元素Map
		List<Map<String, Object>> resultMap = new ArrayList<>(billLogArray.length);
		for (DynamicObject dynamicObject : billLogArray) {
			Long logId = dynamicObject.getLong("id");
			String opType = dynamicObject.getString("operate_type");
			String inner_param_tag = dynamicObject.getString("inner_param_tag");
			// Entries whose inner_param_tag is blank are left out, so the result can be shorter
			// than billLogArray.
			if (StringUtils.isNotBlank(inner_param_tag)) {
				JSONObject jsonObject = JSONObject.parseObject(inner_param_tag);
				Map<String, Object> elementMap = new HashMap<>(8);
				elementMap.put("id", String.valueOf(logId));
				elementMap.put("opType", opType);
				// Inner keys are added after id and opType, so an inner key with either name
				// replaces that value.
				for(String key : jsonObject.keySet()) {

					elementMap.put(key, jsonObject.get(key));
				}
				resultMap.add(elementMap);
			}
		}

		LOG.info("BillQueryRejectImpl, resultMap大小:{}", resultMap.size());
		return ResponseVo.success("success", resultMap);
	}

	/**
	 * 获取操作类型（驳回）列表
	 */
	private List<String> getOpTypeCondition() {
		// 操作类型(审核驳回结果)
		String rejectOpType = BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus();

		// 操作类型(处理驳回类型)
		String processOpType = BillCenterLogEnum.PROCESS_RESULT_OP_TYPE.getBillStatus();

		// The list always holds exactly these two values, approval result first and process result
		// second.
		List<String> opTypeList = new ArrayList<>(2);
		opTypeList.add(rejectOpType);
		opTypeList.add(processOpType);

		return opTypeList;
	}

}
