/*
 * Handles an open-API request that submits buyer (invoice title) details after a QR scan. The
 * request data is parsed twice: into a raw JSONObject and into a BuyerVo. After validation, the
 * code takes one of two paths. With no qrKey it creates and saves a new sim_scan_invoice record,
 * filled either key by key from the raw JSON (when opType is present) or by copying the BuyerVo.
 * With a qrKey it loads the original bill by bill number and overwrites its buyer fields.
 * Exceptions raised while saving are wrapped by ScanGuidenceHelper, together with the path flag,
 * seller tax number and org id known at that point.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.ScanGuidenceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.vo.openapi.BuyerVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.ScanVerifyUtil;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.helper.ScanApiHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class QRSaveBuyerServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(QRSaveBuyerServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request or blank data fails here, before any parsing, with the same message as a
        // parse that yields no object.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "QRSaveBuyerServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        JSONObject paramObject = JSONObject.parseObject(requestVo.getData());
        LOGGER.info("保存静态二维码字段配置的请求参数:{}", paramObject);

        BuyerVo buyerVo = null;
        if (StringUtils.isNotEmpty(requestVo.getData())) {
            buyerVo = JSON.parseObject(requestVo.getData(), BuyerVo.class);
        }

        // Guards against the parser yielding no BuyerVo even though the data was not blank.
        if (buyerVo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRSaveBuyerServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }


        LOGGER.info("QRSaveBuyer 入参 " + JSONObject.toJSONString(requestVo));

        // Buyer data is validated before anything is written, and the validator's own code and
        // description become the failure response.
        VerifyResult result = ScanVerifyUtil.checkBuyerData(buyerVo);
        if (!result.isSucceed()) {
            return ResponseVo.fail(result.getCode(), result.getDesc());
        }

        // These are declared outside the try so both catch blocks can report what was known when
        // the failure happened: taxNo stays null on the static path, and orgPk stays 0 until org
        // is parsed.
        boolean isStaticQR = false;
        String taxNo = null;
        long orgPk = 0L;

        try {
            // A null or non-numeric org is only logged and leaves orgPk at 0, so it never rejects
            // the request.
            orgPk = Long.parseLong(buyerVo.getOrg());
        } catch (Exception info) {
            LOGGER.info(info.getMessage(), info);
        }

        try {
            // An empty qrKey selects the static-QR path, which creates a new record instead of
            // updating an existing bill.
            if (StringUtils.isEmpty(buyerVo.getQrKey())) {
                isStaticQR = true;
                DynamicObject buyer = BusinessDataServiceHelper.newDynamicObject("sim_scan_invoice");
                // applydate is set to the current time, and the copy loop skips the applydate key,
                // so the request cannot override it.
                buyer.set("applydate", new Date());
                // When opType is present, every request key that matches a sim_scan_invoice field
                // is copied, not only the BuyerVo properties.
                if (paramObject.containsKey("opType")) {
                    Map<String, Object> paramMap = paramObject;
                    // The field list is built once per request. It is null if no metadata is
                    // found, and then only the three aliases below can be set.
                    List<String> fieldKeyList = dealGetDynamicAllFiledMethod("sim_scan_invoice");
                    for (Map.Entry<String, Object> entryObject : paramMap.entrySet()) {
                        String key = entryObject.getKey();
                        Object value = entryObject.getValue();
                        if (!"opType".equals(key) && !"applydate".equals(key)) {
                            // Matching is case-insensitive, but set is called with the key spelled
                            // as in the request. For example, "BuyerName" matches the field
                            // "buyername" and is set under "BuyerName".
                            boolean flag = dealCheckContainsFieldMethod(key, fieldKeyList);
                            if (flag) {
                                //存在同名字段 直接赋值
                                buyer.set(key, value);
                            } else if ("customMsg".equalsIgnoreCase(key)) {
                                // The aliases are checked only when no field with the same name
                                // exists: customMsg goes to remark, mail to buyeremail, and
                                // mobileNumber to buyerphone.
                                buyer.set("remark", value);
                            } else if ("mail".equalsIgnoreCase(key)) {
                                buyer.set("buyeremail", value);
                            } else if ("mobileNumber".equalsIgnoreCase(key)) {
                                buyer.set("buyerphone", value);
                            }
                        }
                    }
                    // status is set after the loop, so a status value from the request is always
                    // replaced with "0".
                    buyer.set("status", "0");
                } else {
                    // Without opType, the values come from the typed BuyerVo properties instead of
                    // the raw map.
                    DynamicObjectUtil.bean2DynamicObject(buyerVo, buyer);
                }
                ImcSaveServiceHelper.save(buyer);
            } else {
                // The qrKey path needs an extra title check that the static path does not run.
                VerifyResult verifyResult = ScanVerifyUtil.checkQrKeyPushTitle(buyerVo);
                if (!verifyResult.isSucceed()) {
                    return ResponseVo.fail(verifyResult.getCode(), verifyResult.getDesc());
                }
                // A bill number with no matching bill fails with QR_SYSTEMERROR, and the number is
                // inserted into the message.
                DynamicObject originalBill = ScanApiHelper.getOriginalBillDynamicObject(buyerVo.getBillNo());
                if (originalBill == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.QR_SYSTEMERROR.getCode(), String.format(ResManager.loadKDString("单据编号“%s”不存在。", "QRSaveBuyerServiceImpl_1", "imc-sim-webapi", new Object[0]), buyerVo.getBillNo()));
                }
                // The seller tax number is read before the update, so an exception from the update
                // can still report it.
                taxNo = originalBill.getString("salertaxno");
                originalBill.set("buyername", buyerVo.getBuyerName());
                originalBill.set("buyertaxno", buyerVo.getBuyerTaxNo());
                // Address and invoice phone are joined without a separator, and a null part
                // becomes empty. For example, "Road 1" and "0101234" give "Road 10101234". Bank
                // and account on the next line follow the same rule.
                originalBill.set("buyeraddr", (buyerVo.getAddress() == null ? "" : buyerVo.getAddress()) + (buyerVo.getInvoicePhone() == null ? "" : buyerVo.getInvoicePhone()));
                originalBill.set("buyerbank", (buyerVo.getBank() == null ? "" : buyerVo.getBank()) + (buyerVo.getBankAccount() == null ? "" : buyerVo.getBankAccount()));
                originalBill.set("buyerphone", buyerVo.getMobileNumber());
                originalBill.set("buyeremail", buyerVo.getMail());
                originalBill.set("buyerproperty", buyerVo.getBuyerProperty());
                ImcSaveServiceHelper.update(originalBill);
            }
        } catch (MsgException msgException) {
            // For a MsgException, its error message is returned; other exceptions are logged first
            // and their getMessage text is returned.
            return ScanGuidenceHelper.getFullErrorMsgResult(
                    ResponseVo.fail(ApiErrCodeEnum.QR_SYSTEMERROR.getCode(),
                            msgException.getErrorMsg()), isStaticQR, taxNo, buyerVo.getQrKey(), orgPk);
        } catch (Exception e) {
            LOGGER.error("QR保存购方信息接口-保存时出现异常" + e.getMessage(), e);
            return ScanGuidenceHelper.getFullErrorMsgResult(
                    ResponseVo.fail(ApiErrCodeEnum.QR_SYSTEMERROR.getCode(),
                            e.getMessage()), isStaticQR, taxNo, buyerVo.getQrKey(), orgPk);
        }
        return ResponseVo.success(ResManager.loadKDString("提交抬头成功。", "QRSaveBuyerServiceImpl_2", "imc-sim-webapi", new Object[0]));

    }


    /**
     * Returns true if fieldKey equals any list entry, ignoring case. It returns false for a null
     * or empty list, or for a blank key.
     */
    private boolean dealCheckContainsFieldMethod(String fieldKey, List<String> fieldKeyList) {
        boolean flag = false;
        if (fieldKeyList == null || fieldKeyList.size() <= 0) {
            return flag;
        }
        for (String elementKey : fieldKeyList) {
            if (StringUtils.isNotBlank(fieldKey) && fieldKey.equalsIgnoreCase(elementKey)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Collects the non-blank property names of the entity's main type, and returns null when the
     * metadata cache has no such entity.
     */
    private List<String> dealGetDynamicAllFiledMethod(String entityid) {
        List<String> fieldKeyList = null;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        if (mainEntityType != null) {
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            fieldKeyList = new ArrayList<String>(mainPros.size());
            for (IDataEntityProperty property : mainPros) {
                String fieldKey = property.getName();
                if (StringUtils.isNotBlank(fieldKey)) {
                    fieldKeyList.add(fieldKey);
                }
            }
        }
        return fieldKeyList;
    }
}
