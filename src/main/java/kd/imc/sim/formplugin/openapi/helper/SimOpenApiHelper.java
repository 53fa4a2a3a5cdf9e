/*
 * Prepares an invoice or original-bill DynamicObject in two steps. First it empties every entry
 * collection that its special business type does not use. Then it renumbers the seq field of the
 * remaining non-goods entries from 1. The only public method runs the clearing first, so numbering
 * sees the final rows, and both steps walk the entity type's property list and act only on
 * EntryProp entries.
 */
package kd.imc.sim.formplugin.openapi.helper;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class SimOpenApiHelper {

    /**
     * Maps each specialtype value to the extra entries kept for it. E05 keeps both estatesales and
     * cobuyers, E06 keeps only estatesales, and any code not listed keeps none.
     */
    private static final ImmutableMap<String, String[]> SPECIAL_ITEMS = new ImmutableMap.Builder<String, String[]>()
            .put("E04", new String[]{"freights"})
            .put("E09", new String[]{"travelers"})
            .put("E07", new String[]{"vehichevesselships"})
            .put("E05", new String[]{"estatesales","cobuyers"}).put("E06",new String[]{"estatesales"})
            .put("E10", new String[]{"inpatientcharges"})
            .build();

    public void setSpecialItemsSeqAndClearSpecialItems(DynamicObject obj){
        // 清除其它特有行
        dealClearSpecialItemsMethod(obj);
        // 设置序号
        setSpecialItemSeq(obj);
    }

    private void dealClearSpecialItemsMethod(DynamicObject obj) {
        List<String> specialItemKey = new ArrayList<>(4);
        // The goods entry to keep depends on the entity type: sim_original_bill keeps
        // sim_original_bill_item, and any other type keeps items.
        boolean isBill = "sim_original_bill".equals(obj.getDynamicObjectType().getName());
        if (isBill) {
            // 原票货物分录
            specialItemKey.add("sim_original_bill_item");
        } else {
            // 正常票货物分录
            specialItemKey.add("items");
        }
        specialItemKey.add("deductions");
        specialItemKey.add("extra");

        // 当前特殊业务类型需保留的分录
        String[] specialItems = SPECIAL_ITEMS.get(obj.getString("specialtype"));
        // With a null or unmapped specialtype, only the goods entry, deductions and extra survive.
        if (specialItems != null) {
            specialItemKey.addAll(Arrays.asList(specialItems));
        }
        DataEntityPropertyCollection properties = obj.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            // Non-entry properties and kept entries are skipped; every other entry collection is
            // emptied in place.
            if (!(property instanceof EntryProp) || specialItemKey.contains(property.getName())) {
                continue;
            }
            obj.getDynamicObjectCollection(property.getName()).clear();
        }
        // cobuyerflag is kept only for E05, matching the cobuyers entry kept for that type.
        if (!"E05".equals(obj.getString("specialtype"))) {
            obj.set("cobuyerflag", null);
        }
        // Deductions are in the keep list but are still cleared unless the taxation field equals
        // the all_e_deduction value. That field is taxationstyle on the original bill and
        // taxedtype otherwise.
        if (isBill){
            if (!TaxedTypeEnum.all_e_deduction.getValue().equals(obj.getString("taxationstyle"))) {
                // 非差额扣除征税时清空扣除明细
                obj.getDynamicObjectCollection("deductions").clear();
            }
        }else{
            if (!TaxedTypeEnum.all_e_deduction.getValue().equals(obj.getString("taxedtype"))) {
                // 非差额扣除征税时清空扣除明细
                obj.getDynamicObjectCollection("deductions").clear();
            }
        }
    }

    /**
     * Goods entries are left out of renumbering.
     */
    private static final ImmutableSet<String> EXCLUDE_KEY = new ImmutableSet.Builder<String>()
            .add("sim_original_bill_item")
            .add("items")
            .build();

    private void setSpecialItemSeq(DynamicObject obj) {
        DataEntityPropertyCollection properties = obj.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp) || EXCLUDE_KEY.contains(property.getName())) {
                continue;
            }
            DynamicObjectCollection items = obj.getDynamicObjectCollection(property.getName());
            if (CollectionUtils.isNotEmpty(items)) {
                for (int i = 0; i < items.size(); i++) {
                    // seq is 1-based in list order, so three rows get 1, 2 and 3. This covers
                    // deductions, extra and special entries, and empty collections are skipped.
                    items.get(i).set("seq", i + 1);
                }
            }
        }
    }

}
