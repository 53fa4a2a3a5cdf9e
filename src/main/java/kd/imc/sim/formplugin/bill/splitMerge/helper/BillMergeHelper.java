/*
 * mergeBill groups the request's bills, either by a key built from header fields or one group per
 * bill, and merge turns each group into one new bill. merge copies the header of the group's first
 * bill, appends or folds the lines of all bills in the group, and recomputes the totals from the
 * lines. The response pairs each new bill with the comma-joined numbers of its source bills.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单合并：购销方、票种、特殊票种、设备相同的单据可合并为一张单据；同一单据中商品、规格、单位、税率、单价相同的
 * 正常行明细可合并为一行。合并结果为新的单据对象（不保存），原单据不变。
 */
public class BillMergeHelper {

    private static final String ITEM = "sim_original_bill_item";

    /** 多单合并时须相同的单据字段 */
    private static final String[] MERGE_KEYS = {"orgid", "salertaxno", "buyername", "buyertaxno", "invoicetype",
            "specialtype", "jqbh", "billproperties"};

    /** 合并明细时须相同的明细字段 */
    private static final String[] ITEM_MERGE_KEYS = {"goodscode", "goodsname", "specification", "unit", "taxrate",
            "unitprice", "taxpremark"};

    public MergeResponseDTO mergeBill(MergeRequestDTO request) {
        // LinkedHashMap keeps the groups in the order their first bill appears, so the output
        // follows the input order.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : request.getBills()) {
            // With bill merging off, each bill's primary key is its own group key, so every bill
            // goes through merge alone, and its lines are still folded when detail merging is on.
            String key = request.isMergeBill() ? key(bill, MERGE_KEYS) : String.valueOf(bill.getPkValue());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        List<DynamicObject> merged = new ArrayList<>(groups.size());
        Map<String, String> billNoMap = new HashMap<>(groups.size());
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject bill = merge(group, request.isMergeBillDetail());
            // A non-blank device number in the request replaces jqbh on every result after
            // grouping, so groups formed from different jqbh values all end up carrying that one
            // number.
            if (StringUtils.isNotBlank(request.getJqbh())) {
                bill.set("jqbh", request.getJqbh());
            }
            List<String> billNos = new ArrayList<>(group.size());
            for (DynamicObject source : group) {
                billNos.add(source.getString("billno"));
            }
            // Maps the merged bill's billno to the source numbers joined in group order, for
            // example sources B1 and B2 give "B1,B2".
            billNoMap.put(bill.getString("billno"), String.join(",", billNos));
            merged.add(bill);
        }
        MergeResponseDTO response = new MergeResponseDTO();
        response.setBills(merged);
        response.setBillNoMap(billNoMap);
        return response;
    }

    private static DynamicObject merge(List<DynamicObject> group, boolean mergeDetail) {
        DynamicObject first = group.get(0);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        // Only the first bill supplies the header. The copied lines are cleared next so that lines
        // from every bill in the group are rebuilt below.
        DynamicObjectUtil.copyDynamicObject(first, bill, false, true, false);
        DynamicObjectCollection items = bill.getDynamicObjectCollection(ITEM);
        items.clear();
        // Maps an item key to the line already added for it, so later lines with the same key fold
        // into that line.
        Map<String, DynamicObject> sameItems = new HashMap<>();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject source : group) {
            for (DynamicObject sourceItem : source.getDynamicObjectCollection(ITEM)) {
                // The totals add every source line, whether folded or not, so folding lines never
                // changes invoiceamount or totaltax.
                amount = amount.add(sourceItem.getBigDecimal("amount"));
                tax = tax.add(sourceItem.getBigDecimal("tax"));
                // Only rows whose rowtype is "0" may fold. Other rows are always copied as
                // separate lines, even when detail merging is on.
                boolean mergeable = mergeDetail && "0".equals(sourceItem.getString("rowtype"));
                DynamicObject same = mergeable ? sameItems.get(key(sourceItem, ITEM_MERGE_KEYS)) : null;
                if (same != null) {
                    // Folding adds num, amount, tax and taxamount. For example, lines of 2 at 100
                    // and 3 at 150 with the same key become one line of 5 at 250, keeping the
                    // first line's unit price.
                    for (String field : new String[]{"num", "amount", "tax", "taxamount"}) {
                        same.set(field, same.getBigDecimal(field).add(sourceItem.getBigDecimal(field)));
                    }
                    continue;
                }
                // Reached for the first line with a given key, for a line that cannot fold, or for
                // any line when detail merging is off.
                DynamicObject item = items.addNew();
                DynamicObjectUtil.copyDynamicObject(sourceItem, item);
                if (mergeable) {
                    sameItems.put(key(sourceItem, ITEM_MERGE_KEYS), item);
                }
            }
        }
        // The totals are the sums gathered above, totalamount is their sum, and itemcount counts
        // the lines left after folding.
        bill.set("invoiceamount", amount);
        bill.set("totaltax", tax);
        bill.set("totalamount", amount.add(tax));
        bill.set("itemcount", items.size());
        return bill;
    }

    /**
     * Joins each field's value followed by '|'. A field holding a referenced object contributes
     * its primary key rather than its text, so two bills pointing to the same organisation get the
     * same key part.
     */
    private static String key(DynamicObject obj, String[] fields) {
        StringBuilder key = new StringBuilder();
        for (String field : fields) {
            Object value = obj.get(field);
            key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : obj.getString(field)).append('|');
        }
        return key.toString();
    }
}
