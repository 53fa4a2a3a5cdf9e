/*
 * Decides whether an issued invoice may be reissued (换开) and, if so, which settings the scan page
 * should show. The invoice is looked up by number, then a chain of checks runs. Each refusal
 * returns success with renewStatus "1" and a reason: non-electronic type, abnormal status,
 * negative total, or an invoice that is itself a reissue. An existing renew record for this
 * invoice ends the request with its stored status and buyer details. Otherwise the inherited
 * checkRenewPermission result decides. On a pass, the inherited renew setting supplies the invoice
 * type map and QR view settings, with renewStatus "5".
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取发票换开配置信息
 */
public class QrChangeIssueConfigImpl extends AbstractQrGetBillService {

	private static final Log LOGGER = LogFactory.getLog(QrChangeIssueConfigImpl.class);

	@Override
	public ApiResult processer(RequestVo requestVo) {
		// Only missing input is returned as a failure with code "ERROR". Business refusals below
		// are returned as success with renewStatus and renewReason set.
		if (requestVo == null || StringUtils.isBlank(requestVo.getData())) {
			return ResponseVo.fail("ERROR",
					ResManager.loadKDString("数据传入为空", "QrGetInvoiceDetailImpl_0", "imc-sim-webapi"));
		}
		JSONObject param = JSON.parseObject(requestVo.getData());
		String invoiceNo = param.getString("invoiceNo");
		// qrKey may be null; it is only passed on to the permission and setting lookups.
		String qrKey = param.getString("qrKey");
		if (StringUtils.isBlank(invoiceNo)) {
			return ResponseVo.fail("ERROR",
					ResManager.loadKDString("发票号码不能为空", "QrGetInvoiceDetailImpl_1", "imc-sim-webapi"));
		}

		LOGGER.info("QrGetInvoiceDetail 入参：" + requestVo.getData());
		// The lookup filters on invoice number alone; an invoice code is not part of the filter.
		DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice",
				String.join(",", "invoicetype", "invoicestatus", "totalamount", "issuetime", "salertaxno",
						"buyertaxno", "invoicecode", "specialtype", "iselepaper", "terminalno"),
				new QFilter("invoiceno", "=", invoiceNo).toArray());
		if (invoice == null) {
			return ResponseVo.fail("ERROR",
					ResManager.loadKDString("未查询到对应发票", "QrGetInvoiceDetailImpl_2", "imc-sim-webapi"));
		}

		JSONObject result = new JSONObject();
		String invoiceType = invoice.getString("invoicetype");
		// Only electronic invoice types can be reissued, so this check runs before any status or
		// amount check.
		if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
			result.put("renewStatus", "1");
			result.put("renewReason",
					ResManager.loadKDString("不支持税控发票换开", "QrGetInvoiceDetailImpl_3", "imc-sim-webapi"));
			return ResponseVo.success(result.toJSONString());
		}

		// 发票状态校验
		if (!InvoiceStatus.isAbsoluteNormal(invoice.getString("invoicestatus"))) {
			result.put("renewStatus", "1");
			result.put("renewReason",
					ResManager.loadKDString("发票状态异常，不允许换开", "QrGetInvoiceDetailImpl_7", "imc-sim-webapi"));
			return ResponseVo.success(result.toJSONString());
		}

		// 负数发票不允许换开
		BigDecimal totalAmount = invoice.getBigDecimal("totalamount");
		// A null total skips this check and a zero total passes; only totals below zero are
		// refused.
		if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
			result.put("renewStatus", "1");
			result.put("renewReason",
					ResManager.loadKDString("负数发票不允许换开", "QrGetInvoiceDetailImpl_8", "imc-sim-webapi"));
			return ResponseVo.success(result.toJSONString());
		}

		// 换开得到的新发票不支持再次换开
		if (QueryServiceHelper.exists("sim_scan_renew_record",
				new QFilter("newinvoiceno", "=", invoiceNo).toArray())) {
			result.put("renewStatus", "1");
			result.put("renewReason", ResManager.loadKDString("发票已经换开，不支持再次换开，如需再次换开，请线下联系商家",
					"QrGetInvoiceDetailImpl_11", "imc-sim-webapi"));
			return ResponseVo.success(result.toJSONString());
		}

		// A record keyed by oldinvoiceno means a reissue of this invoice was already requested.
		DynamicObject renewRecord = QueryServiceHelper.queryOne("sim_scan_renew_record",
				String.join(",", "status", "reason", "buyername", "buyertaxno", "buyertype", "buyeraddr", "buyertel",
						"buyerbank", "buyerbankacct", "buyerphone", "buyeremail", "remark"),
				new QFilter("oldinvoiceno", "=", invoiceNo).toArray());
		if (renewRecord != null) {
			String renewStatus = renewRecord.getString("status");

			result.put("renewStatus", renewStatus);
			// Status "2" (reissue in progress) and "0" (already reissued) both stop with a fixed
			// reason. Any other status falls through and returns the stored reason and buyer
			// details.
			if ("2".equals(renewStatus)) {
				result.put("renewReason",
						ResManager.loadKDString("发票正在换开中，请耐心等待换开结果", "QrGetInvoiceDetailImpl_9", "imc-sim-webapi"));
				return ResponseVo.success(result.toJSONString());
			} else if ("0".equals(renewStatus)) {
				result.put("renewReason",
						ResManager.loadKDString("发票已经换开，不支持再次换开，如需再次换开，请线下联系商家", "QrGetInvoiceDetailImpl_11", "imc-sim-webapi"));
				return ResponseVo.success(result.toJSONString());
			}

			// 其他状态返回上次的换开信息
			result.put("renewReason", renewRecord.getString("reason"));
			// The record's column names are mapped to the response keys, for example buyertaxno to
			// buyerTaxpayerId and buyertype to buyerProperty.
			result.put("buyerName", renewRecord.getString("buyername"));
			result.put("buyerTaxpayerId", renewRecord.getString("buyertaxno"));
			result.put("buyerProperty", renewRecord.getString("buyertype"));
			result.put("buyerAddressAndTel", renewRecord.getString("buyeraddr"));
			result.put("buyerBankAndAccount", renewRecord.getString("buyerbank"));
			result.put("buyerRecipientPhone", renewRecord.getString("buyerphone"));
			result.put("buyerRecipientMail", renewRecord.getString("buyeremail"));
			return ResponseVo.success(result.toJSONString());
		}

		// 获取校验结果
		String checkResult = checkRenewPermission(invoice, invoiceNo, invoiceType, qrKey);
		if ("NOT_ALLOW".equals(checkResult)) {
			result.put("renewStatus", "1");
			result.put("renewReason", ResManager.loadKDString("该商家不允许换开，请联系商家处理。", "QrGetInvoiceDetailImpl_4", "imc-sim-webapi"));
			return ResponseVo.success(result.toJSONString());
		} else if ("OVER_LIMIT_DATE".equals(checkResult)) {
			result.put("renewStatus", "1");

			// 查询配置
			DynamicObject settingForDeadline = queryRenewSetting(invoice, invoiceType, qrKey);
			// If no setting is found, 0 is passed to getDeadlineDate as the limit in days,
			// measured from the invoice issue time.
			int limitDays = settingForDeadline != null ? settingForDeadline.getInt("renewlimitdate") : 0;
			String deadline = getDeadlineDate(invoice.getDate("issuetime"), limitDays);
			result.put("renewReason", String.format(ResManager.loadKDString(
					"选择的发票所属订单超过指定时间范围，发票不允许换开（该发票允许换开截止日期：%1$s）", "QrGetInvoiceDetailImpl_5", "imc-sim-webapi"), deadline));
			return ResponseVo.success(result.toJSONString());
		} else if ("INVOICE_USED".equals(checkResult)) {
			result.put("renewStatus", "1");
			result.put("renewReason", ResManager.loadKDString("该发票已入账，不允许换开", "QrGetInvoiceDetailImpl_6", "imc-sim-webapi"));
			return ResponseVo.success(result.toJSONString());
		} else if ("INVOICE_USED_QUERY_FAILED".equals(checkResult)) {
			result.put("renewStatus", "1");
			result.put("renewReason",
					ResManager.loadKDString("查询发票可用状态失败，请稍后重试", "QrGetInvoiceDetailImpl_12", "imc-sim-webapi"));
			return ResponseVo.success(result.toJSONString());
		}

		// 返回配置信息
		DynamicObject setting = queryRenewSetting(invoice, invoiceType, qrKey);

		// The setting comes from the same queryRenewSetting lookup used for the deadline case, and
		// supplies the QR view settings and the tax-number values for the type map.
		JSONObject qrJSON = getQrViewSetting(setting);
		Object invoiceTypeMap = new BillVo().getInvoiceTypeMap(invoiceType, setting.getString("eqinfotaxno"),
                setting.getString("eqinfono"));
		result.put("invoiceType", invoiceTypeMap);
		result.put("qrViewSetting", qrJSON);

		// 特殊类型为E09时返回旅客相关配置及证件类型枚举
		if ("E09".equals(invoice.getString("specialtype"))) {
			// 旅客信息是否展示、是否必填
			qrJSON.put("travelerShow",
					Boolean.valueOf("1".equals(ImcConfigUtil.getValue("scan_invoice", "travelerShow"))));
			qrJSON.put("travelerRequired",
					Boolean.valueOf("1".equals(ImcConfigUtil.getValue("scan_invoice", "travelerRequired"))));
			// For E09 invoices the two traveler flags are true only when the scan_invoice config
			// value is exactly "1". The card-type options are taken from the
			// travelers.travelercardtype combo field of sim_original_bill and added under
			// cardTypeEnum.
			setComboEnum(result, "cardTypeEnum", "sim_original_bill", "travelers.travelercardtype");
		}

		// 换开状态
		result.put("renewStatus", "5");
		// 原因
		result.put("renewReason", ResManager.loadKDString("发票仅允许换开一次，是否确定继续？", "QrGetInvoiceDetailImpl_10", "imc-sim-webapi"));
		// renewStatus "5" marks an invoice that may be reissued, and the reason asks for
		// confirmation because a reissue is allowed only once.
		return ResponseVo.success(result.toJSONString());

	}

}
