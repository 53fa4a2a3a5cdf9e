/*
 * Converts between the all-electronic invoice record and the open-API request shape.
 * transferAllEInvoiceVO builds an AllEInvoiceRequestDTO from an invoice DynamicObject, and
 * simpleSpecialFiled prunes empty special-business keys from a request JSONObject. The class has
 * no instance state. SPECIAL_FIELDS is its only shared data and lists DTO property names, so it
 * must follow any renames in AllEInvoiceRequestDTO.
 */
package kd.imc.bdm.common.openapi.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 数电发票与开放接口报文（开票接口的格式）之间的转换
 */
public class AllEApiHelper {

    /** 特定业务等附加信息的报文字段：没有内容时不返回 */
    private static final String[] SPECIAL_FIELDS = {"buildInfo", "estateSaleInfo", "estateSaleItems", "estateLeaseInfo",
            "estateLeaseItems", "coBuyerItems", "tractorInfo", "inpatientMedicalService", "outpatientMedicalService",
            "coalQuality", "deductionList", "extraInfoItems", "extJson"};

    /**
     * 发票（sim_vatinvoice，含明细 items）转为开票接口格式的报文对象，另带开具结果（号码、日期、状态）
     */
    public AllEInvoiceRequestDTO transferAllEInvoiceVO(DynamicObject invoice) {
        // Bean conversion runs first, and every setter below runs after it, so each one replaces
        // whatever value that property held.
        AllEInvoiceRequestDTO dto = DynamicObjectUtil.dynamicObject2Bean(AllEInvoiceRequestDTO.class, invoice);
        String invoiceType = invoice.getString("invoicetype");
        // 数电专票、普票按接口的编码（01、02）返回
        if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            dto.setInvoiceType(InvoiceType.ALL_E_SPECIAL.getLqptCode());
        } else if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            dto.setInvoiceType(InvoiceType.ALL_E_NORMAL.getLqptCode());
        } else {
            dto.setInvoiceType(invoiceType);
        }
        dto.setSpecialType(invoice.getString("specialtype"));
        dto.setOrderNo(invoice.getString("orderno"));
        dto.setInvoiceNo(invoice.getString("invoiceno"));
        dto.setInvoiceDate(invoice.getDate("issuetime") == null ? null
                : DateUtils.format(invoice.getDate("issuetime"), DateUtils.YYYY_MM_DD_HH_MM_SS));
        dto.setIssueStatus(invoice.getString("issuestatus"));
        dto.setInvoiceStatus(invoice.getString("invoicestatus"));
        return dto;
    }

    /**
     * 去掉报文中没有内容的特定业务字段（空对象、空列表）
     */
    public void simpleSpecialFiled(JSONObject invoiceJson) {
        for (String field : SPECIAL_FIELDS) {
            Object value = invoiceJson.get(field);
            // Because && binds tighter than ||, a key is removed in three cases: it is null or
            // absent, it holds an empty JSONArray, or it holds an empty JSONObject. For
            // {"coBuyerItems":[],"coBuyerFlag":"1"} only coBuyerItems goes, and a non-empty or
            // scalar value is kept. The loop walks the name array, not the map, so the map is
            // never iterated while it changes.
            if (value == null || value instanceof JSONArray && ((JSONArray) value).isEmpty()
                    || value instanceof JSONObject && ((JSONObject) value).isEmpty()) {
                invoiceJson.remove(field);
            }
        }
    }
}
