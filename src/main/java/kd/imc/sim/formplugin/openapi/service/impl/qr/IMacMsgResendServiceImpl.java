/*
 * Handles an open API request to resend an invoice by email. It reads the invoice code, invoice
 * number and target address from the JSON payload, loads the matching sim_vatinvoice with all its
 * properties, and passes it to SendMsgEmailService. A failed send or any exception is turned into
 * a failure ApiResult carrying the service's message or the exception's message. Success returns
 * an empty success result.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class IMacMsgResendServiceImpl implements OpenApiService {

	private static final Log LOGGER = LogFactory.getLog(IMacMsgResendServiceImpl.class);

	@Override
	public ApiResult processer(RequestVo requestVo) {
		if (requestVo == null) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
					ResManager.loadKDString("数据传入为空", "IMacMsgResendServiceImpl_0", "imc-sim-webapi"));
		}
		Object data = requestVo.getData();
		if (null == data) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
					ResManager.loadKDString("数据传入为空", "IMacMsgResendServiceImpl_0", "imc-sim-webapi"));
		}
		try {
			JSONObject jData = JSONObject.parseObject(data.toString());
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("移动云邮件重发requestData:" + jData.toJSONString());
			}
			// A missing code becomes an empty string, so the query filters on an empty code
			// instead of a null one.
			String invCode = (null == jData.get("invoicecode")) ? "" : jData.getString("invoicecode");
			String invNo = (null == jData.get("invoiceno")) ? "" : jData.getString("invoiceno");
			String email = jData.getString("email");
			// Only the number and the address are required at this point; whether a code is
			// required depends on the invoice type, which is checked after the load.
			if (StringUtils.isBlank(invNo) || StringUtils.isBlank(email)) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						ResManager.loadKDString("“发票号码”或“邮箱”不能为空。", "IMacMsgResendServiceImpl_1", "imc-sim-webapi"));
			}

			QFilter filter = new QFilter("invoicecode", "=", invCode).and("invoiceno", "=", invNo);
			String selFields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice");
			DynamicObject dObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", selFields, filter.toArray());
			if (dObject == null) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						ResManager.loadKDString("根据“PKvalue”未找到对应的发票。", "IMacMsgResendServiceImpl_2", "imc-sim-webapi"));
			}
			// A code is mandatory only for invoices that are not all-electronic, so an
			// all-electronic invoice can be resent by its number alone.
			if (!InvoiceUtils.isAllEInvoice(dObject.getString("invoicetype")) && StringUtils.isBlank(invCode)) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						ResManager.loadKDString("发票代码不能为空", "IMacMsgResendServiceImpl_3", "imc-sim-webapi"));
			}

			MsgResponse msgResponse = SendMsgEmailService.emailOneDefaultOrBySelf(dObject, email);
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("移动云邮件重发response:" + msgResponse);
			}
			// A non-success error code returns the mail service's own error message to the caller
			// unchanged.
			if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), msgResponse.getErrorMsg());
			}
		} catch (Exception e) {
			LOGGER.error("移动云邮件重发失败：", e);
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
		}
		return ResponseVo.success(null);
	}

}
