/*
 * Shared logic for the bill center scan-to-invoice endpoint. dealSpecialSystemCodeMethod folds
 * certain system codes into a group name. dealPushGenerateBillMethod checks the incoming bills and
 * pushes only those whose numbers are not yet stored as sim_original_bill for the system. It then
 * reloads the stored bills for those numbers and returns the ones with confirmstate "0" as a JSON
 * array. Failures come back as an ApiResult rather than being thrown.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ScanApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ScanGuidenceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.BillCenterSystemEnum;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:也是单据中心【单据获取扫码开票】接口的通用 业务处理逻辑
 */
public class SimCommonGetDataLogic {

    /**
     * This logger records only unexpected, non-business exceptions.
     */
    private static Log logger = LogFactory.getLog(SimCommonGetDataLogic.class);

    /**
     * Ignoring case, the two JieShun codes map to "JieShun" and five other codes map to "PW". Any
     * other value is returned as given.
     */
    public String dealSpecialSystemCodeMethod(String systemCode) {
        if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_JIE_SHUN_GZPK.getCode(),
                BillCenterSystemEnum.SYSTEM_JIE_SHUN_ZHPK.getCode()})) {
            systemCode = "JieShun";
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, new CharSequence[]{BillCenterSystemEnum.SYSTEM_GALA_GZPW.getCode(),
                BillCenterSystemEnum.SYSTEM_GALA_ZHPW.getCode(),
                BillCenterSystemEnum.SYSTEM_NEW_TAX.getCode(),
                BillCenterSystemEnum.SYSTEM_NEW_GZPWN.getCode(),
                BillCenterSystemEnum.SYSTEM_NEW_ZHPWN.getCode()})) {
            systemCode = "PW";
        }
        return systemCode;
    }

    public ApiResult dealPushGenerateBillMethod(List<BillVo> list, String userId,String systemCode) {
        try {
            if (list != null && !list.isEmpty()) {
                for(BillVo billVo : list) {
                    // One error entry with a non-empty message fails the whole batch before
                    // anything is queried. An error entry with an empty message is treated like a
                    // normal bill.
                    if((Object) billVo instanceof BillErrorVo) {
                        BillErrorVo billErrorVo = (BillErrorVo) (Object) billVo;
                        if(billErrorVo != null && kd.bos.dataentity.utils.StringUtils.isNotEmpty(billErrorVo.getErrorMsg())) {
                            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), billErrorVo.getErrorMsg());
                        }
                    }
                }
                // Every bill is tagged with source "2" and the user id. Its number, duplicates
                // included, joins the list used in both queries.
                List<String> queryNos = new ArrayList(8);
                for (BillVo vo : list) {
                    vo.setBillSource("2");
                    vo.setWxId(userId);
                    queryNos.add(vo.getBillNo());
                }
                QFilter filter1 = new QFilter("billno", "in", queryNos);
                QFilter filter2 = new QFilter("systemsource", "=", systemCode);
                DynamicObjectCollection collect = QueryServiceHelper.query("sim_original_bill", "id,confirmstate,billno", new QFilter[]{filter1, filter2});
                // The map goes from bill number to confirmstate; if two stored rows share a
                // number, the later one wins.
                Map<String, String> statusMap = new HashMap(collect.size());
                for (DynamicObject billObj : collect) {
                    statusMap.put(billObj.getString("billno"), billObj.getString("confirmstate"));
                }
                List<BillVo> newList = new ArrayList(8);
                List<String> newNoList = new ArrayList(8);
                for (String billNo : queryNos) {
                    String status = statusMap.get(billNo);
                    if (status == null) {
                        newNoList.add(billNo);
                    }
                }
                // Bills whose number has no status are new. For example, with input A and B and
                // only A stored, only B is pushed. A stored row whose confirmstate is null also
                // counts as new.
                for (BillVo vo : list) {
                    if (statusMap.get(vo.getBillNo()) == null) {
                        newList.add(vo);
                    }
                }
                if (!newList.isEmpty()) {
                    BillPushServiceImpl impl = new BillPushServiceImpl();
                    RequestVo request = new RequestVo();
                    request.setBusinessSystemCode(systemCode);
                    request.setData(JSONArray.toJSONString(newList));
                    ApiResult result = impl.processer(request);
                    // Any error code other than "0" from the push turns into an error result for
                    // the whole input list, including bills that were already stored.
                    if (!"0".equals(result.getErrorCode())) {
                        return ScanGuidenceHelper.getBillCenterFullErrorApiResult(list, result);
                    }
                }
                List<Long> billIdList = new ArrayList(collect.size());
                // The second query uses the same filters, so it also sees rows created by the push
                // just made.
                collect = QueryServiceHelper.query("sim_original_bill", "id,confirmstate,billno", new QFilter[]{filter1, filter2});
                for (DynamicObject billObj : collect) {
                    billIdList.add(billObj.getLong("id"));
                }
                if (!billIdList.isEmpty()) {
                    DynamicObject[] allList = BusinessDataServiceHelper.load(billIdList.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
                    JSONArray array = new JSONArray();
                    for (DynamicObject originalBill : allList) {
                        // Only bills with confirmstate "0" are returned; others are silently left
                        // out, so a success result can hold an empty array.
                        if ("0".equals(originalBill.getString("confirmstate"))) {
                            BillVo billVo = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, originalBill);
                            billVo.setSystemSource(systemCode);
                            // The creator is blanked, and the bill date is formatted as
                            // "yyyy-MM-dd HH:mm:ss" text.
                            billVo.setCreator("");
                            String invoiceType = originalBill.getString("invoicetype");
                            billVo.setInvoiceTypes(invoiceType, originalBill.getString("salertaxno"), originalBill.getString("jqbh"));
                            billVo.setBillDate(DateUtils.format(originalBill.getDate("billdate"), "yyyy-MM-dd HH:mm:ss"));
                            array.add(billVo);
                        }
                    }
                    return  ResponseVo.success(array.toJSONString());
                }
                // This is reached when no stored rows exist even after the push step.
                return ScanGuidenceHelper.getBillCenterFullErrorApiResult(list, ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "SimCommonPushBillLogic_1", "imc-sim-webapi", new Object[0])));
            }
            // A null or empty input list fails with no query made.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据不存在", "SimCommonPushBillLogic_0", "imc-sim-webapi", new Object[0]));
        } catch (KDBizException e) {
            return ScanGuidenceHelper.getBillCenterFullErrorApiResult(list, ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage()));
        } catch (Exception e) {
            logger.error("QRGetBill Exception ",e);
            return ScanGuidenceHelper.getBillCenterFullErrorApiResult(list, ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage()));
        }
    }
}
