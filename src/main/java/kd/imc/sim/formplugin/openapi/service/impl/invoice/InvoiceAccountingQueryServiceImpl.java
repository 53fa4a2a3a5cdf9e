/*
 * Answers an open-API request for an invoice's usage status: its VAT use, its consumption-tax use
 * and its accounting status. processer parses and validates the JSON body with
 * checkAccountingRequest, then picks a channel from the seller tax number. The combined channel is
 * refused, the Lqpt channel goes to queryAccountingByLeqi, and every other tax number goes to
 * queryAccountingByRpa. Both query paths map their service's status codes onto one
 * InvoiceAccountingQueryResponseDTO and return it as a JSON string in a success result. Validation
 * errors return their own code and message, while other exceptions are logged and returned under
 * the generic error code with the exception message.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRedApplyQueryRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleRedApplyQueryResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQuerySimResponse;
import kd.imc.sim.common.helper.RimLqptQueryHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.request.InvoiceAccountingQueryRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.response.InvoiceAccountingQueryResponseDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 发票用途状态查询
 *
 */
public class InvoiceAccountingQueryServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceAccountingQueryServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {

        InvoiceAccountingQueryRequestDTO queryVo;
        // Validation reports its problems as MsgException, so the specific parameter error code
        // and localized message reach the caller instead of the generic error code used below.
        try {
            queryVo = this.checkAccountingRequest(requestVo.getData());
        } catch (MsgException e) {
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }
        try {
            String salerTaxNo = queryVo.getSellerTaxpayerId();
                // The combined-channel test runs before the Lqpt test, so a tax number that
                // satisfies both is refused rather than queried through queryAccountingByLeqi.
                if (EnterpriseHelper.isLeqiCombineChannel(salerTaxNo)) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            ResManager.loadKDString("乐企联用通道暂不支持发票用途状态查询。", "InvoiceAccountingQueryServiceImpl_2", "imc-sim-webapi", new Object[0]));
                }
                if (EnterpriseHelper.isLqptChannel(salerTaxNo)) {
                    return queryAccountingByLeqi(queryVo);
                }
            // Any tax number that is on neither channel falls through to the RPA query.
            return queryAccountingByRpa(queryVo, salerTaxNo);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
    }

    /**
     * 全电RPA发票用途状态查询
     */
    private ApiResult queryAccountingByRpa (InvoiceAccountingQueryRequestDTO queryVo, String taxNo) {
        String eInvoiceAccount = queryVo.getAccount();
        // A caller-supplied account must pass checkIssueAccount for this tax number, and any
        // non-blank message is returned as the failure. Without one, an account is taken from
        // getEleAccount(taxNo, true).
        if (StringUtils.isNotBlank(eInvoiceAccount)) {
            String checkMsg = AllEleAuthHelper.checkIssueAccount(taxNo, eInvoiceAccount);
            if (StringUtils.isNotBlank(checkMsg)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), checkMsg);
            }
        } else {
            eInvoiceAccount = AllEleAuthHelper.getEleAccount(taxNo, true);
        }
        try {
            AllEleRedApplyQueryRequestDTO dto = new AllEleRedApplyQueryRequestDTO();
            // The invoice must already exist in sim_vatinvoice, matched on seller tax number,
            // invoice number and type, plus invoice code when the number is not 20 characters.
            // The code and date sent to the service come from this row, not from the request.
            QFilter invoiceFilter = new QFilter("salertaxno", "=", queryVo.getSellerTaxpayerId())
                            .and("invoiceno", "=", queryVo.getInvoiceNo())
                            .and("invoicetype", "=", queryVo.getInvoiceType());
            // This matches the validation rule: a 20-character number is looked up without a code,
            // while any other length also filters on the invoice code, which
            // checkAccountingRequest has already required in that case.
            if (queryVo.getInvoiceNo().length() != 20) {
                invoiceFilter = invoiceFilter.and("invoicecode", "=", queryVo.getInvoiceCode());
            }
            // queryOne yields a single row or null, and null is reported as "invoice not found"
            // before any remote call is made.
            DynamicObject invoiceDO = QueryServiceHelper.queryOne("sim_vatinvoice",
                    String.join(",", "salertaxno", "invoiceno", "invoicetype", "invoicecode", "buyertaxno", "issuetime", "specialtype"),
                    invoiceFilter.toArray());
            if (null == invoiceDO) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("发票表中未查询到发票。",
                                "InvoiceAccountingQueryServiceImpl_1",
                                "imc-sim-webapi",
                                new Object[0]));
            }
            dto.setRequest_path(AllEleInterfaceTypeEnum.QUERY_INVOICE_RED_PRE.getRequestPath());
            dto.setAccount(eInvoiceAccount);
            dto.setSalerTaxNo(taxNo);
            dto.setBuyerTaxNo(invoiceDO.getString("buyertaxno"));
            dto.setKeyLabel("1");
            dto.setOriginalInvoiceCode(invoiceDO.getString("invoicecode"));
            dto.setOriginalInvoiceNo(invoiceDO.getString("invoiceno"));
            // The stored invoice type code is converted to its base code before it is sent to the
            // service.
            dto.setOriginalInvoiceType(InvoiceType.getBaseCodeByInvoiceTypeCode(invoiceDO.getString("invoicetype")));
            dto.setOriginalInvoiceDate(invoiceDO.getString("issuetime"));
            LOGGER.info("queryRedInfoPreRpa start:{}", JSON.toJSONString(dto));
            AllEleResponseDTO<AllEleRedApplyQueryResponseDTO> response = AllEleServiceHelper.doPost(taxNo, dto, AllEleRedApplyQueryResponseDTO.class);
            LOGGER.info("queryAccountingByRpa req end:{}", JSONObject.toJSONString(response));
            // An unsuccessful service reply passes its own errcode and description through
            // unchanged.
            if (!response.getSuccess()) {//查询失败
                return ResponseVo.fail(response.getErrcode(), response.getDescription());
            }
            AllEleRedApplyQueryResponseDTO responseData = response.getData();
            InvoiceAccountingQueryResponseDTO queryResponseDTO = new InvoiceAccountingQueryResponseDTO();
            // The invoice number and date come from the stored row, not from the service reply or
            // the request.
            queryResponseDTO.setInvoiceNo(invoiceDO.getString("invoiceno"));
            queryResponseDTO.setInvoiceDate(invoiceDO.getDate("issuetime"));

            String vatStatus = responseData.getValueAddedTaxUses();
            // Swaps the two codes between the service and the API: "03" becomes "00" and "00"
            // becomes "03". Any other value passes through unchanged, so "01" stays "01".
            if ("03".equals(vatStatus)) {
                vatStatus = "00";
            } else if ("00".equals(vatStatus)) {
                vatStatus = "03";
            }
            queryResponseDTO.setVatStatus(vatStatus);
            // The consumption-tax use and the crediting status are copied without any mapping.
            queryResponseDTO.setCtStatus(responseData.getExciseTaxPurposes());
            queryResponseDTO.setAccountingStatus(responseData.getCreditingStatus());

            return ResponseVo.success(JSONObject.toJSONString(queryResponseDTO));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
    }

    /**
     * 乐企发票用途状态查询
     */
    private ApiResult queryAccountingByLeqi (InvoiceAccountingQueryRequestDTO queryVo) {
        try {
            // Unlike the RPA path, this path does not read the local invoice table. The request's
            // own date, seller tax number, type, code and number go straight to the query, which
            // is why validation requires an invoice date.
            LqptResponse lqptResponse = new RimLqptQueryHelper().invoiceAccountingQuery(queryVo.getInvoiceDate(), queryVo.getSellerTaxpayerId(), queryVo.getInvoiceType(), queryVo.getInvoiceCode(), queryVo.getInvoiceNo());
            // Success means the reply's errcode equals ErrorType.SUCCESS's code; any other code is
            // returned with the reply's description.
            if (!ErrorType.SUCCESS.getCode().equals(lqptResponse.getErrcode())) {//查询失败
                return ResponseVo.fail(lqptResponse.getErrcode(), lqptResponse.getDescription());
            }
            // The cast expects this payload type. A different type throws ClassCastException,
            // which the catch below turns into a generic error.
            InvoiceStatusQuerySimResponse data = (InvoiceStatusQuerySimResponse) lqptResponse.getData();
            InvoiceAccountingQueryResponseDTO response = this.convertLeqiResponse(data);
            return ResponseVo.success(JSONObject.toJSONString(response));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
    }

    /**
     * 入参校验
     */
    private InvoiceAccountingQueryRequestDTO checkAccountingRequest (String data) {
        InvoiceAccountingQueryRequestDTO queryVo;
        try {
            // Malformed JSON is turned into the parameter-error MsgException so that processer can
            // report it.
            queryVo = JSONObject.parseObject(data, InvoiceAccountingQueryRequestDTO.class);
        } catch (Exception e) {
            throw new MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(),
                    ResManager.loadKDString("传入发票查询业务数据不合法",
                            "InvoiceQueryServiceImpl_7",
                            "imc-sim-webapi",
                            new Object[0]));
        }
        // 空请求体解析结果为null
        if (null == queryVo) {
            throw new MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(),
                    ResManager.loadKDString("传入发票查询业务数据不合法",
                            "InvoiceQueryServiceImpl_7",
                            "imc-sim-webapi",
                            new Object[0]));
        }
        if (StringUtils.isBlank(queryVo.getSellerTaxpayerId())) {
            throw new MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(),
                    ResManager.loadKDString("纳税人识别号未传入值",
                            "InvoiceQueryServiceImpl_9",
                            "imc-sim-webapi",
                            new Object[0]));
        }
        if (StringUtils.isBlank(queryVo.getInvoiceType())) {
            throw new MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“发票种类”不能为空。", "RedInfoBillDownloadServiceImpl_4", "imc-sim-webapi", new Object[0]));
        }
        // The type must map to a non-blank Lqpt code for both channels, even though the mapped
        // code itself is discarded after this check.
        String rimLqptCode = InvoiceType.getRimLqptCodeByTypeCode(queryVo.getInvoiceType());
        if (StringUtils.isBlank(rimLqptCode)) {
            throw new MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“发票种类”不正确。", "AllEQuickRedInvoiceServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isBlank(queryVo.getInvoiceNo())) {
            throw new MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(),
                    ResManager.loadKDString("发票号码未传入值",
                            "InvoiceCancelServiceImpl_2",
                            "imc-sim-webapi",
                            new Object[0]));
        }
        // A code is required only when the number is not 20 characters long. For example, an
        // 8-character number without a code is rejected, while a 20-character number without a
        // code passes.
        if (queryVo.getInvoiceNo().length() != 20 && StringUtils.isBlank(queryVo.getInvoiceCode())) {
            throw new MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(),
                    ResManager.loadKDString("发票为税控票时，“发票代码”不能为空。",
                            "InvoiceAccountingQueryServiceImpl_0",
                            "imc-sim-webapi",
                            new Object[0]));
        }
        // The date is required for every channel, although the RPA path sends the stored issue
        // time instead.
        if (null == queryVo.getInvoiceDate()) {
            throw new MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(),
                    ResManager.loadKDString("开票日期不能为空",
                            "AllEQuickRedInvoiceServiceImpl_12",
                            "imc-sim-webapi",
                            new Object[0]));
        }
        return queryVo;
    }

    /**
     * 转换乐企响应数据对象
     */
    private InvoiceAccountingQueryResponseDTO convertLeqiResponse (InvoiceStatusQuerySimResponse statusQueryResponse) {
        InvoiceAccountingQueryResponseDTO response = new InvoiceAccountingQueryResponseDTO();
        response.setInvoiceNo(statusQueryResponse.getFphm());
        response.setInvoiceDate(statusQueryResponse.getKprq());

        String vatStatus = statusQueryResponse.getFpyt();
        // Only "0" is widened to "00"; every other fpyt value is passed through unchanged.
        if ("0".equals(vatStatus)) {
            vatStatus = "00";
        }
        response.setVatStatus(vatStatus);
        response.setCtStatus(statusQueryResponse.getXfsyt());

        String accountingStatus = statusQueryResponse.getRzzt();
        // The else-if keeps the two remaps from chaining: "01" becomes "00" and "02" becomes "01".
        // Other values such as "03" are left unchanged.
        if ("01".equals(accountingStatus)) {
            accountingStatus = "00";
        } else if ("02".equals(accountingStatus)) {
            accountingStatus = "01";
        }

        response.setAccountingStatus(accountingStatus);
        return response;
    }
}
