/*
 * Answers an open-API query for a vehicle's certificate details by chassis number. The JSON
 * request is parsed into an AllEleVehicleRequestDTO, checked for required fields and given a
 * default invoice type. The tax number then decides which of two backends is called. Each
 * backend's answer is returned as a success result carrying an AllEleVehicleResponseDTO as JSON.
 * Validation and RPA-side problems come back as fail results, while the direct-channel path throws
 * KDBizException for its failures.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleVehicleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleVehicleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.lqpt.model.request.base.vehicle.QueryVehicleCertificateInfoRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.vehicle.QueryVehicleCertificateInfoResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 全电机动车合格证信息查询
 *
 */
public class VehicleInfoQueryServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(VehicleInfoQueryServiceImpl.class);

    /**
     * Entry point. A null request, or data that parses to null, gets the same "empty input" fail
     * result. The DTO is then checked in order (chassis number, tax number, invoice type), so only
     * the first failing check is reported.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {

        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoiceOpenAllEServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        AllEleVehicleRequestDTO requestDto = JSON.parseObject(requestVo.getData(), AllEleVehicleRequestDTO.class);
        if (null == requestDto) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoiceOpenAllEServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        // 必填字段校验
        if (StringUtils.isEmpty(requestDto.getChassisNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_CLASSIS_NO_EMPTY.getCode(), ApiErrCodeEnum.ALLE_CLASSIS_NO_EMPTY.getMsg());
        } else if (requestDto.getChassisNo().length() > 50) {
            // This runs only once the chassis number is non-empty: 50 characters pass, while 51
            // returns the length error.
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_CLASSIS_LENGTH_ERROR.getCode(), ApiErrCodeEnum.ALLE_CLASSIS_LENGTH_ERROR.getMsg());
        }
        if (StringUtils.isEmpty(requestDto.getTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_TAX_NO_EMPTY.getCode(), ApiErrCodeEnum.ALLE_TAX_NO_EMPTY.getMsg());
        }

        // The invoice type is optional. A blank value is replaced with the normal vehicle type
        // code, and any other value must be a fully electronic vehicle type. The DTO is changed in
        // place and handed to the chosen backend.
        if (StringUtils.isNotBlank(requestDto.getInvoiceType())) {
            if (!InvoiceUtils.isAllEVehicleInv(requestDto.getInvoiceType())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_FAIL.getCode(), ApiErrCodeEnum.ALLE_INVOICE_TYPE_FAIL.getMsg());
            }
        } else {
            requestDto.setInvoiceType(InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode());
        }

        // The route is chosen from the tax number alone.
        if (EnterpriseHelper.isDirectLqptChannel(requestDto.getTaxNo())) {
            return getVehicleInfoByLeqi(requestDto);
        }
        return getVehicleInfoByRpa(requestDto);
    }

    /**
     * Settles on an issuing account before posting. A caller-supplied account must pass the check
     * against the tax number, and a non-blank message from that check becomes the fail text.
     * Without one, the default account for the tax number is looked up, and its absence is a fail
     * result.
     */
    private ApiResult getVehicleInfoByRpa(AllEleVehicleRequestDTO requestDto) {
        // 开具账号
        String account = requestDto.getAccount();
        if (StringUtils.isNotBlank(account)) {
            // 校验开票点和开票账号
            String taxNo = requestDto.getTaxNo();
            String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
            if (StringUtils.isNotBlank(msg)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
            }
        } else {
            // 获取ele账号
            account = AllEleAuthHelper.getEleAccount(requestDto.getTaxNo(), true);
            if (StringUtils.isEmpty(account)) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getCode(), ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getMsg());
            }
        }
        // A non-null result means the login check failed, and it is returned unchanged. Null means
        // the query may go ahead.
        ApiResult result = ApiAllEHelper.alleLoginCheck(requestDto.getTaxNo(), account);
        if (result != null) {
            return result;
        }
        // The resolved account is written back so that it travels in the posted DTO.
        requestDto.setAccount(account);
        // 普通机动车发票传12，其余传83
        String invoiceType = InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(requestDto.getInvoiceType()) ? "12" : "83";
        // This overwrites the type code checked in processer. Any accepted vehicle type other than
        // the normal one is therefore sent as 83.
        requestDto.setInvoiceType(invoiceType);

        // 全电-机动车发票信息查询
        requestDto.setRequest_path(AllEleInterfaceTypeEnum.ELE_PAPER_MOTORVEHICLE_INFO_QUERY.getRequestPath());
        AllEleResponseDTO<AllEleVehicleResponseDTO> response = AllEleServiceHelper.doPost(requestDto.getTaxNo(), requestDto, AllEleVehicleResponseDTO.class);

        // Any error code other than success becomes a fail result, with the backend description
        // appended to the fixed message.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
            AllEleVehicleResponseDTO data = response.getData();
            // 配置为1时，用车辆名称覆盖车辆类型
            if (data != null && "1".equals(ImcConfigUtil.getValue("sim_vatinvoice_vehicles", "nameOvrrideType")) && StringUtils.isNotBlank(data.getVehicleName())) {
                data.setVehicleType(data.getVehicleName());
            }
            return ResponseVo.success(SerializationUtils.toJsonString(response.getData()));
        } else {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_QUERY_FAIL.getCode(), ApiErrCodeEnum.ALLE_QUERY_FAIL.getMsg() + response.getDescription());
        }
    }

    /**
     * Queries the direct channel using only the tax number and chassis number; the invoice type
     * and account are not sent. Every failure here is thrown instead of returned as a fail result.
     */
    private ApiResult getVehicleInfoByLeqi(AllEleVehicleRequestDTO requestDto) {
        QueryVehicleCertificateInfoRequest request = new QueryVehicleCertificateInfoRequest();
        request.setNsrsbh(requestDto.getTaxNo());
        request.setClsbdh(requestDto.getChassisNo());

        LqptService lqptService = new LqptService();

        LqptResponse response = lqptService.send(request);
        if (!response.success()) {
            throw new KDBizException(String.format(ResManager.loadKDString("车辆合格证信息查询失败：%s。", "VehicleInvoiceFormPlugin_25", "imc-sim-formplugin", new Object[]{}), response.getDescription()));
        }
        QueryVehicleCertificateInfoResponse responseData = (QueryVehicleCertificateInfoResponse) response.getData();
        // A null payload, a null list and an empty list all lead to the same "not found"
        // exception.
        if (responseData == null || responseData.getClsbdhList() == null || responseData.getClsbdhList().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未查询到车辆合格证信息。", "VehicleInvoiceFormPlugin_26", "imc-sim-formplugin", new Object[]{}));
        }
        // Only the first certificate in the list is used, even if more come back.
        QueryVehicleCertificateInfoResponse.VehicleCertificateInfo vehicleInfo = responseData.getClsbdhList().get(0);
        // Only an explicit "N" blocks issuing, and the backend's reason text goes into the
        // message. Null or any other flag value passes.
        if ("N".equals(vehicleInfo.getKkjjdcfpbz())) {
            throw new KDBizException(String.format(ResManager.loadKDString("合格证不可可开具机动车发票，原因：%s。", "VehicleInvoiceFormPlugin_27", "imc-sim-formplugin", new Object[]{}), vehicleInfo.getBkkjjdcfpyyms()));
        }
        // Copies the certificate fields into the same response DTO the RPA path returns, so
        // callers see one shape from either channel.
        AllEleVehicleResponseDTO data = new AllEleVehicleResponseDTO();
        data.setChassisNo(vehicleInfo.getClsbdh());
        data.setModel(vehicleInfo.getCpxh1());
        data.setComplianceNo(vehicleInfo.getHgzbh());
        data.setImportNo(vehicleInfo.getJkzmsh());
        data.setEngineNo(vehicleInfo.getFdjhm());
        data.setManufacturer(vehicleInfo.getScqymc());
        data.setVehicleCapacity(vehicleInfo.getXcrs());
        data.setVehicleType(vehicleInfo.getClmc());
        data.setVehicleUuid(vehicleInfo.getJdctzclsbdhuuid());
        // The manufacture date text is parsed with the pattern yyyy-MM-dd HH:mm:ss.
        data.setMfgImportDate(DateUtils.stringToDate(vehicleInfo.getClzzrq(), "yyyy-MM-dd HH:mm:ss"));
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(vehicleInfo.getEdzzl())) {
            // The rated weight is divided by 1000 and kept to four decimals, rounding half up. For
            // example, "1500" gives "1.5000" and "12345" gives "12.3450". toPlainString keeps the
            // result out of exponent form, and a blank weight leaves the field unset.
            data.setVehicleWeight(new BigDecimal(vehicleInfo.getEdzzl()).divide(new BigDecimal("1000"), 4, RoundingMode.HALF_UP).toPlainString());
        }
        if ("1".equals(ImcConfigUtil.getValue("sim_vatinvoice_vehicles", "nameOvrrideType")) && StringUtils.isNotBlank(data.getVehicleName())) {
            data.setVehicleType(data.getVehicleName());
        }
        return ResponseVo.success(SerializationUtils.toJsonString(data));

    }
}
