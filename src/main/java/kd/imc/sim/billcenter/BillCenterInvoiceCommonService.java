/*
 * Handles invoicing from bill center data. It loads bills with their line entries, sums the
 * invoicable lines that have not been pushed, grouped by invoice type, and writes invoice types
 * and buyer details back with ImcSaveServiceHelper.update. Line filtering goes through
 * isUnPushInvoicableItem, and lines with no invoice type are grouped under
 * InvoiceType.ALL_E_NORMAL. Goods lookup goes through a mapping entity, then loads the full
 * bdm_goods_info record.
 */
package kd.imc.sim.billcenter;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单中心（sim_isomerism_bill_data）开票的公共处理：加载账单、按发票种类汇总可开票金额、回写开票信息。
 * <p>
 * 账单表头：billno、system_code、org、org_code、total_amount、invoice_status（-1 无可开票金额，0 未开票，
 * 1 已开票，2 部分开票）、pushstatus（-2 不可下推，-1 下推失败，0 未下推，1 部分下推，2 已下推）及购方信息；
 * 明细 sim_isomerism_item_data：product_code、product_name、amount（含税金额）、tax_rate、invoice_type、
 * invoicable_switch（1 可开票）、rowpushstatus（-1 未下推，1 已下推）。
 */
public class BillCenterInvoiceCommonService {

    /**
     * The entity name is shared by every load in this class, so renaming the entity means changing
     * it only here.
     */
    public static final String ENTITY = "sim_isomerism_bill_data";

    public static final String ITEM_ENTRY = "sim_isomerism_item_data";

    /**
     * 按条件加载账单中心数据（含明细）
     */
    public DynamicObject[] getBillCenterData(QFilter qFilter) {
        // Every property of the entity is loaded, including the line entries, so callers can read
        // ITEM_ENTRY without a second load.
        return BusinessDataServiceHelper.load(ENTITY, PropertieUtil.getAllPropertiesSplitByComma(ENTITY, true),
                qFilter.toArray());
    }

    /**
     * 汇总账单中未下推的可开票明细金额：groupAmountMap 中 totalAmount 为总金额，其余键为发票种类编码（明细未指定时为数电普票）。
     * 已开票的账单不能再开票，错误信息放在 errorMsgMap 的 errorMsg 中。
     */
    public void dealGruopItemAmountMethod(DynamicObject[] dynamicObjects, Map<String, String> errorMsgMap,
                                          Map<String, BigDecimal> groupAmountMap) {
        // The total is summed in a local variable and only written to the map after every bill has
        // passed the invoiced check.
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject billObject : dynamicObjects) {
            // A bill with status "1" stops the whole method. totalAmount is never written, and
            // groups added by earlier bills stay in the map, so callers must check errorMsg before
            // reading the sums.
            if ("1".equals(billObject.getString("invoice_status"))) {
                errorMsgMap.put("errorMsg", String.format(ResManager.loadKDString("账单编号“%s”已开票，不能重复开票。",
                        "BillCenterInvoiceCommonService_0", "imc-sim-webapi"), billObject.getString("billno")));
                return;
            }
            for (DynamicObject item : billObject.getDynamicObjectCollection(ITEM_ENTRY)) {
                // Only lines with invoicable_switch "1" whose rowpushstatus is not "1" are
                // counted.
                if (!isUnPushInvoicableItem(item)) {
                    continue;
                }
                // Each counted line needs a non-null amount, because both merge and add would
                // throw on null.
                BigDecimal amount = item.getBigDecimal("amount");
                String invoiceType = StringUtils.isBlank(item.getString("invoice_type"))
                        ? InvoiceType.ALL_E_NORMAL.getTypeCode() : item.getString("invoice_type");
                // merge adds onto any value already in the map. For example, lines of 100 with a
                // blank type and 50 with type T give {ALL_E_NORMAL code: 100, T: 50, totalAmount:
                // 150}.
                groupAmountMap.merge(invoiceType, amount, BigDecimal::add);
                totalAmount = totalAmount.add(amount);
            }
        }
        groupAmountMap.put("totalAmount", totalAmount);
    }

    /**
     * 开具普票时，可开票明细的发票种类统一改为数电普票并保存
     */
    public void dealUpdateBillItemOpenInvoiceMethod(DynamicObject[] dynamicObjects) {
        for (DynamicObject billObject : dynamicObjects) {
            for (DynamicObject item : billObject.getDynamicObjectCollection(ITEM_ENTRY)) {
                // Only invoicable_switch is tested here, not rowpushstatus, so invoicable lines
                // that were already pushed are retyped too.
                if ("1".equals(item.getString("invoicable_switch"))) {
                    item.set("invoice_type", InvoiceType.ALL_E_NORMAL.getTypeCode());
                }
            }
        }
        // All the bills are saved in one update after the loop, so nothing is saved if the loop
        // throws partway.
        ImcSaveServiceHelper.update(dynamicObjects);
    }

    /**
     * 把开票申请的发票种类、购方及收票信息回写到未下推的账单
     */
    public void dealUpdateBillInvoiceDataMethod(DynamicObject[] dynamicObjects, JSONObject paramObject,
                                                String invoiceType) {
        for (DynamicObject billObject : dynamicObjects) {
            // Every bill passed in gets the invoice type; this method does not filter by push
            // status itself.
            billObject.set("invoice_type", invoiceType);
            // Phone and email are set even when blank, so an empty value in the request clears
            // them on the bill.
            billObject.set("buyer_phone", paramObject.getString("buyerRecipientPhone"));
            billObject.set("buyer_email", paramObject.getString("buyerRecipientMail"));
            // Buyer fields and userid change only when the request has a non-blank value, so an
            // empty value keeps what the bill already holds.
            setIfPresent(billObject, "buyer_name", paramObject.getString("buyerName"));
            setIfPresent(billObject, "buyer_taxno", paramObject.getString("buyerTaxpayerId"));
            setIfPresent(billObject, "buyer_address", paramObject.getString("buyerAddressAndTel"));
            setIfPresent(billObject, "buyer_bank", paramObject.getString("buyerBankAndAccount"));
            setIfPresent(billObject, "userid", paramObject.getString("userId"));
        }
        ImcSaveServiceHelper.update(dynamicObjects);
    }

    /**
     * This writes the value only when it is non-blank, which keeps an existing value on the bill
     * rather than clearing it.
     */
    private static void setIfPresent(DynamicObject billObject, String name, String value) {
        if (StringUtils.isNotBlank(value)) {
            billObject.set(name, value);
        }
    }

    /**
     * 可开票且未下推的明细
     */
    public static boolean isUnPushInvoicableItem(DynamicObject item) {
        // For example, switch "1" with rowpushstatus "-1" or null is true. Switch "1" with
        // rowpushstatus "1" is false, and so is any switch other than "1".
        return "1".equals(item.getString("invoicable_switch")) && !"1".equals(item.getString("rowpushstatus"));
    }

    /**
     * 按主键加载账单（含明细），不存在时为 null
     */
    public DynamicObject dealLoadSingleObject(Long pkId) {
        // The bill is loaded by primary key with its full entity, and null is returned when no
        // bill has that key.
        return BusinessDataServiceHelper.loadSingle(pkId, ENTITY);
    }

    /**
     * 外部系统商品编码对应的默认开票项（基础资料商品 bdm_goods_info）：按系统编码、组织编码与商品编码
     * 在账单中心商品映射（sim_bill_center_goods_mapping）中查找，未配置时为 null
     */
    public DynamicObject getBdmGoodsInfoObject(String systemCode, String orgCode, String productCode) {
        // All three of system code, org code and product code must match; only the goodsinfo
        // reference is loaded from the mapping.
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle("sim_bill_center_goods_mapping", "goodsinfo",
                new QFilter("system_code", "=", systemCode).and("org_code", "=", orgCode)
                        .and("product_code", "=", productCode).toArray());
        // No mapping row, or a row whose goodsinfo is empty, both end in null.
        DynamicObject goods = mapping == null ? null : mapping.getDynamicObject("goodsinfo");
        // The mapping holds only a reference, so the goods record is loaded again by its primary
        // key to get every bdm_goods_info field.
        return goods == null ? null : BusinessDataServiceHelper.loadSingle(goods.getPkValue(), "bdm_goods_info");
    }
}
