/*
 * Answers a single fully-electronic invoice query for an open API request. processer requires a
 * serial number or invoice number plus the seller tax number, and checks that the tax number's
 * enterprise may issue invoices. It then loads the matching invoice with only the fields needed to
 * decide visibility, reloads the full record by primary key, converts it through AllEApiHelper and
 * returns it as JSON. Each failure is returned with ApiErrCodeEnum.ERROR, and an invoice the
 * caller may not see gets the same "not found" message as a missing one.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.openapi.helper.AllEApiHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class AllEInvoiceQueryServiceImpl implements OpenApiService {
    private static final Log log = LogFactory.getLog(AllEInvoiceQueryServiceImpl.class);


    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "AllEInvoiceQueryServiceImpl_0", "imc-sim-webapi"));
        }
        // Parsing happens outside the try below, so malformed JSON raises an exception out of
        // processer; empty data parses to null and is handled next.
        JSONObject jsonObject = JSON.parseObject(requestVo.getData());
        if (null == jsonObject) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "AllEInvoiceQueryServiceImpl_0", "imc-sim-webapi"));
        }
        String serialNo = jsonObject.getString("serialNo");
        String taxNo = jsonObject.getString("sellerTaxpayerId");
        String invoiceNum = jsonObject.getString("invoiceNum");


        if (StringUtils.isEmpty(serialNo) && StringUtils.isEmpty(invoiceNum)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("“流水号”和“发票号码”不能同时为空。", "AllEInvoiceQueryServiceImpl_1", "imc-sim-webapi"));
        }
        if (StringUtils.isEmpty(taxNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("销方“纳税人识别号”不能为空。", "AllEInvoiceQueryServiceImpl_2", "imc-sim-webapi"));
        }
        try {
            // 根据税号获取企业信息并校验开票权限
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                    "",
                    new QFilter("number", "=", taxNo).toArray()

            );
            // The permission check is given the single enterprise loaded for this tax number.
            boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
            if (!isExist) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        String.format((ShowTipsConstant.getTAXNO_UN_AUTH()), taxNo));
            }
            // 设置查询条件
            QFilter qFilter = null;
            // When both numbers are given, the invoice must match both of them.
            if (StringUtils.isNotEmpty(serialNo)) {
                qFilter = new QFilter("billno", "=", serialNo);
            }
            if (StringUtils.isNotEmpty(invoiceNum)) {
                if (qFilter == null) {
                    qFilter = new QFilter("invoiceno", "=", invoiceNum);
                } else {
                    qFilter.and("invoiceno", "=", invoiceNum);
                }
            }
            if (qFilter == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("发票不存在", "AllEInvoiceQueryServiceImpl_3", "imc-sim-webapi"));
            }
            // 查询发票
            DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    String.join(",", "salertaxno", "buyertaxno", "specialtype", "issuestatus"),
                    qFilter.toArray());
            if (invoiceDO == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("发票不存在", "AllEInvoiceQueryServiceImpl_3", "imc-sim-webapi"));
            }
            // For an invoice with issuestatus ok and specialtype "02", the caller's tax number
            // must equal buyertaxno; querying such an invoice with the seller's number returns
            // "not found".
            if (IssueStatusEnum.ok.getCode().equals(invoiceDO.getString("issuestatus")) && "02".equals(invoiceDO.getString("specialtype")) && !taxNo.equals(invoiceDO.getString("buyertaxno"))) {
                // 已开具的02类发票仅购方税号可查到
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("发票不存在", "AllEInvoiceQueryServiceImpl_3", "imc-sim-webapi"));
            }
            // Every other invoice is matched against salertaxno instead, so an unissued "02"
            // invoice is still visible only to the seller.
            if (!(IssueStatusEnum.ok.getCode().equals(invoiceDO.getString("issuestatus")) && "02".equals(invoiceDO.getString("specialtype"))) && !taxNo.equals(invoiceDO.getString("salertaxno"))) {
                // 非02类发票及未开具的02类发票仅销方税号可查到
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("发票不存在", "AllEInvoiceQueryServiceImpl_3", "imc-sim-webapi"));
            }
            // The first load held only four fields, so the full record is loaded by its primary
            // key before conversion.
            invoiceDO = BusinessDataServiceHelper.loadSingle(invoiceDO.getPkValue(), "sim_vatinvoice");
            AllEApiHelper allEApiHelper = new AllEApiHelper();
            AllEInvoiceRequestDTO invoiceVo = allEApiHelper.transferAllEInvoiceVO(invoiceDO);

            String s = JSONObject.toJSONString(invoiceVo, SerializerFeature.IgnoreNonFieldGetter); //序列化时忽略没有对应字段的 get 方法
            // The JSON is parsed back into an object so that simpleSpecialFiled can edit its
            // fields before it is serialized again.
            JSONObject invoiceJson = JSONObject.parseObject(s);
            allEApiHelper.simpleSpecialFiled(invoiceJson);
            return ResponseVo.success(invoiceJson.toJSONString());
        } catch (MsgException e) {
            // The MsgException's own code is replaced by the generic error code; only its message
            // is kept, embedded in the failure text.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(ResManager.loadKDString("发票查询失败：%s。", "AllEInvoiceQueryServiceImpl_4", "imc-sim-webapi"), e.getErrorMsg()));
        } catch (Exception e) {
            // Any other exception is logged with its stack trace, and the caller gets only a
            // generic failure message.
            log.error("数电api查询发票失败", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("发票查询失败。", "AllEInvoiceQueryServiceImpl_5", "imc-sim-webapi"));
        }
    }

}
