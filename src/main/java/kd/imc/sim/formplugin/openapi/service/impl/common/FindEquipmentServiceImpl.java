/*
 * Answers an open-API query for a seller's tax equipment. processer parses the payload into
 * FindEquipmentVo, then checks and upper-cases the taxpayer id. When an org code is given,
 * findByOrg narrows the search to the device ids listed in that org's devlist_tag. findEqInfo then
 * loads the authorized, enabled bdm_tax_equipment records. Each record becomes a map of device
 * number, device type and a terminal list whose quotas setQuota fills from per-invoice-type
 * fields. Every empty outcome becomes a failure response with its own error code.
 */
package kd.imc.sim.formplugin.openapi.service.impl.common;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.vo.openapi.FindEquipmentVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class FindEquipmentServiceImpl implements OpenApiService {
    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request and data that is blank or parses to null return the same "empty data"
        // failure.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "FindEquipmentServiceImpl_0", "imc-sim-webapi"));
        }
        FindEquipmentVo eqInfo = null;
        if (StringUtils.isNotEmpty(requestVo.getData())) {
            eqInfo = JSON.parseObject(requestVo.getData(), FindEquipmentVo.class);
        }
        if (eqInfo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "FindEquipmentServiceImpl_0", "imc-sim-webapi"));
        }
        // The check upper-cases the taxpayer id on eqInfo, so every later lookup uses that form.
        VerifyResult res = this.checkFindEqInfo(eqInfo);
        if (!res.isSucceed()) {
            return ResponseVo.fail(res.getCode(), res.getDesc());
        }
        List<Long> devList = null;
        // The org code is optional; without it devList stays null and the search falls back to the
        // taxpayer id.
        if (StringUtils.isNotEmpty(eqInfo.getOrgCode())) {
            devList = findByOrg(eqInfo.getSellerTaxpayerId(), eqInfo.getOrgCode());
            // Null covers both no matching org and an org with an empty device list, and both
            // report org-not-found.
            if (null == devList) {
                return ResponseVo.fail(ApiErrCodeEnum.FIND_EQINFO_NOTFINDORG.getCode(), ApiErrCodeEnum.FIND_EQINFO_NOTFINDORG.getMsg());
            }
        }
        List<Map<String, Object>> eqList = findEqInfo(devList, eqInfo.getSellerTaxpayerId());
        // No equipment left after filtering gives a not-found error rather than an empty success.
        if (eqList.size() <= 0) {
            return ResponseVo.fail(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(), ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getMsg());
        }
        return ResponseVo.success(JSON.toJSONString(eqList));
    }

    private VerifyResult checkFindEqInfo(FindEquipmentVo vo) {
        // RegexUtil.isNsrsbh decides the format, and a mismatch returns FIND_EQINFO_TAXNO.
        if (!RegexUtil.isNsrsbh(vo.getSellerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.FIND_EQINFO_TAXNO.getCode(), ApiErrCodeEnum.FIND_EQINFO_TAXNO.getMsg());
        }
        // The id is upper-cased after the check so queries match stored numbers, e.g. "91abc"
        // becomes "91ABC".
        vo.setSellerTaxpayerId(vo.getSellerTaxpayerId().toUpperCase());
        return VerifyResult.succeed();
    }

    private List<Long> findByOrg(String taxno, String orgNo) {
        // The org must match both its epinfo taxpayer number and its own number.
        QFilter filter = new QFilter("epinfo.number", "=", taxno);
        filter.and("number", "=", orgNo);
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "devlist_tag", filter.toArray());
        if (null == org) {
            return null;
        }
        // String concatenation turns a non-null field into text, which is then split on commas, e.g.
        // "101,102" gives [101, 102]; each piece must parse as a long.
        String devs = org.get("devlist_tag") == null ? null : org.get("devlist_tag") + "";
        if (StringUtils.isNotEmpty(devs)) {
            return Arrays.stream(devs.split(",")).map(Long::new).collect(Collectors.toList());
        }
        return null;
    }

    private List<Map<String, Object>> findEqInfo(List<Long> devList, String taxNo) {
        QFilter filter = null;
        // A non-empty devList restricts the search by id; otherwise all equipment under the
        // taxpayer number is searched.
        if (devList != null && devList.size() > 0) {
            filter = new QFilter("id", "in", devList.toArray());
        } else {
            filter = new QFilter("epinfo.number", "=", taxNo);
        }
        // Either branch keeps only authstatus "1" and records that pass EquipmentHelper's enable
        // filter.
        filter.and("authstatus", "=", "1")
                .and(EquipmentHelper.getEnableFilter());
        // All properties are loaded so the quota fields, invoicetypes and bdm_terminal entries are
        // available.
        DynamicObject[] eqInfos = BusinessDataServiceHelper.load("bdm_tax_equipment", PropertieUtil.getAllPropertiesSplitByComma("bdm_tax_equipment", true),
                filter.toArray());
        if (eqInfos.length <= 0) {
            return new ArrayList<>(1);
        }
        List<Map<String, Object>> res = new ArrayList<>(eqInfos.length);
        for (DynamicObject eqInfo : eqInfos) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("deviceNo", eqInfo.get("equipmentno") + "");
            map.put("deviceType", eqInfo.get("equipmenttype") + "");
            List<Map> terminalList = new ArrayList<>(6);
            DynamicObjectCollection bdm_terminal = eqInfo.getDynamicObjectCollection("bdm_terminal");
            // Device type "3" lists its own terminal rows with their codes and invoice types;
            // other types get one entry per invoicetypes value with an empty terminalNo.
            if ("3".equals(map.get("deviceType") + "")) {
                for (DynamicObject obj : bdm_terminal) {
                    Map<String, Object> invoice = new HashMap<>(4);
                    invoice.put("terminalNo", obj.get("terminalcode"));
                    invoice.put("invoiceType", obj.get("invoicetype"));
                    // The +"" turns a null invoice type into "null", which matches no case and so
                    // gets no quota.
                    setQuota(invoice, eqInfo, invoice.get("invoiceType") + "");
                    terminalList.add(invoice);
                }
            } else {
                String invoiceTypes = eqInfo.get("invoicetypes") + "";
                // For example, "004,007" yields two terminal entries.
                String[] invoices = invoiceTypes.split(",");
                for (String s : invoices) {
                    Map<String, Object> invoice = new HashMap<>(4);
                    invoice.put("terminalNo", "");
                    invoice.put("invoiceType", s);
                    setQuota(invoice, eqInfo, s);
                    terminalList.add(invoice);
                }
            }
            map.put("terminalList", terminalList);
            res.add(map);
        }
        return res;
    }

    private void setQuota(Map<String, Object> map, DynamicObject obj, String invoiceType) {
        // Each listed code reads its quota from a differently named equipment field; unlisted
        // codes leave the map without a "quota" key, and the quota always comes from the equipment
        // rather than the terminal row.
        switch (invoiceType) {
            case "025":
                map.put("quota", obj.get("ticketquota") + "");
                break;
            case "005":
                map.put("quota", obj.get("motorticketquota") + "");
                break;
            case "004":
                map.put("quota", obj.get("paperzticketquota") + "");
                break;
            case "007":
                map.put("quota", obj.get("paperpticketquota") + "");
                break;
            case "028":
                map.put("quota", obj.get("electzticketquota") + "");
                break;
            case "026":
                map.put("quota", obj.get("electpticketquota") + "");
                break;
            default:
                break;
        }
    }
}
