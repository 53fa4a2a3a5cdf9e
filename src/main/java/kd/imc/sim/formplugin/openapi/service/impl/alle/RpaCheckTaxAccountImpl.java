/*
 * Returns the electronic tax bureau accounts registered for a tax number, from one of two sources
 * chosen by the request's isXKData flag. One path reads the bdm_einvoice_account record and its
 * entryentity rows. The other calls the account_check app through AwsFpyService and decrypts each
 * returned account with the key from the taxpayer's AwsConfigDTO. On success, both paths serialise
 * only the list of AllEleTaxAccountDto entries, and both map every error to a ResponseVo failure.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.TaxAccountCheckVo;
import kd.imc.bdm.common.dto.allele.AllEleTaxAccountDto;
import kd.imc.bdm.common.dto.allele.CheckTaxAccountResponseDTO;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.AES128;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 数电RPA，查询电子税局账号信息
 */
public class RpaCheckTaxAccountImpl implements OpenApiService {

    protected static final Log LOGGER = LogFactory.getLog(RpaCheckTaxAccountImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        TaxAccountCheckVo taxAccountCheckVo = JSON.parseObject(requestVo.getData(), TaxAccountCheckVo.class);
        if (null == taxAccountCheckVo) {
            // The failure is returned when the payload parses to null.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoiceOpenAllEServiceImpl_0", "imc-sim-webapi"));
        }
        // Only the exact string "1" selects the table lookup; any other value, including null,
        // falls through to the remote query.
        if ("1".equals(taxAccountCheckVo.getIsXKData())){//表读取数据
            return checkTaxAccountInTable(taxAccountCheckVo.getTaxNo());
        }
        return checkTaxAccountByTaxNo(taxAccountCheckVo.getTaxNo());
    }

    private ApiResult checkTaxAccountByTaxNo(String taxNo) {
        try {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("税号:[%s]查询电子税局账号信息", taxNo));
            }
            Map<String, String> param = new HashMap<>(1);
            param.put("taxNo", taxNo);
            // The AWS config is fetched before the remote call because its encrypt key is needed
            // to decrypt each returned account.
            AwsConfigDTO awsConfig = AllEleServiceHelper.getAwsConfig(taxNo);
            JSONObject retJson = AwsFpyService.newInstance().getAppJson("account_check", taxNo, param);
            LOGGER.info(String.format("解密前:[%s]信息", retJson));
            CheckTaxAccountResponseDTO checkTaxAccountResponseDTO = JSON.parseObject(retJson.toJSONString(), CheckTaxAccountResponseDTO.class);
            // Success is recognised only by errcode "0000"; any other code returns the description
            // parsed from the same response.
            if ("0000".equals(retJson.getString("errcode"))) {
                for (AllEleTaxAccountDto data : checkTaxAccountResponseDTO.getData()) {
                    try {
                        // Each etaxAccount arrives as an AES128 ECB ciphertext whose plaintext is
                        // a JSON object, and its "account" field replaces the ciphertext in place.
                        JSONObject jsonObject = JSON.parseObject(AES128.ECBDecrypt(data.getEtaxAccount(), awsConfig.getEncryptKey()));
                        data.setEtaxAccount(jsonObject.getString("account"));
                    } catch (Exception e) {
                        LOGGER.info(String.format("解密失败:[%s]", e));
                        // A decryption or parse failure on any single entry aborts the whole
                        // request with ACCOUNT_CHECK_FAIL, so no partial list is returned.
                        return ResponseVo.fail(ApiErrCodeEnum.ACCOUNT_CHECK_FAIL.getCode(), ResManager.loadKDString("解密失败，请检查密钥配置。", "RpaCheckTaxAccountImpl_0", "imc-sim-webapi"));
                    }
                }
                // Only the data list is serialised, not the surrounding errcode and description.
                return ResponseVo.success(SerializationUtils.toJsonString(checkTaxAccountResponseDTO.getData()));
            } else {
                LOGGER.error(String.format("税号:[%s]查询电子税局账号信息失败", taxNo));
                return ResponseVo.fail(ApiErrCodeEnum.ACCOUNT_CHECK_FAIL.getCode(), checkTaxAccountResponseDTO.getDescription());
            }
        } catch (Exception e) {
            LOGGER.error(String.format("税号:[%s]查询电子税局账号信息失败", taxNo), e);
            // Any exception outside the per-entry decryption is logged, and its message is
            // returned as the failure text.
            return ResponseVo.fail(ApiErrCodeEnum.ACCOUNT_CHECK_FAIL.getCode(), e.getMessage());
        }
    }

    private ApiResult checkTaxAccountInTable(String taxNo) {
        try {
            // Only one account record is loaded for the tax number, with just the fields that the
            // entry mapping below reads.
            QFilter filter = new QFilter("taxno", "=", taxNo);
            DynamicObject accountObject = BusinessDataServiceHelper.loadSingle(
                    "bdm_einvoice_account",
                    String.join(",",
                            "account",
                            "accounttype",
                            "isenable",
                            "defaultbusiness",
                            "isdefault"),
                    filter.toArray());
            if (accountObject == null) {
                // A missing record is reported with the ACCOUNT_CHECK_NULL code and its own
                // message, distinct from the ACCOUNT_CHECK_FAIL code used for exceptions.
                return ResponseVo.fail(ApiErrCodeEnum.ACCOUNT_CHECK_NULL.getCode(),ApiErrCodeEnum.ACCOUNT_CHECK_NULL.getMsg());
            }
            CheckTaxAccountResponseDTO checkTaxAccountResponseDTO = new CheckTaxAccountResponseDTO();
            List<AllEleTaxAccountDto> accountLists = Lists.newArrayListWithCapacity(0);
            DynamicObjectCollection dynamicObjectCollection = accountObject.getDynamicObjectCollection("entryentity");
            // Each entryentity row becomes one DTO, and the stored account is used as is, without
            // the decryption applied on the remote path.
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                AllEleTaxAccountDto account = new AllEleTaxAccountDto();
                account.setDefaultFlag(dynamicObject.getString("isdefault"));
                // An empty defaultbusiness is replaced by "0"; for example "" becomes "0" while
                // "2" stays "2".
                account.setDefaultType(StringUtils.isEmpty(dynamicObject.getString("defaultbusiness")) ? "0" : dynamicObject.getString("defaultbusiness"));
                account.setEtaxAccount(dynamicObject.getString("account"));
                account.setEtaxAccountType(dynamicObject.getString("accounttype"));
                account.setIsEnable(dynamicObject.getString("isenable"));
                accountLists.add(account);
            }
            checkTaxAccountResponseDTO.setData(accountLists);
            // A record with no entry rows still succeeds and returns an empty list, in the same
            // shape as the remote path's result.
            return ResponseVo.success(SerializationUtils.toJsonString(checkTaxAccountResponseDTO.getData()));
        } catch (Exception e) {
            LOGGER.error(String.format("税号:[%s]查询电子税局账号信息失败", taxNo), e);
            return ResponseVo.fail(ApiErrCodeEnum.ACCOUNT_CHECK_FAIL.getCode(), e.getMessage());
        }
    }
}
