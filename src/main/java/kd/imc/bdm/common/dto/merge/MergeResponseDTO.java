/*
 * Holds a merge result as a list of bills and a map from bill number to the joined original
 * numbers. Its plain accessors store the given references without copying.
 */
package kd.imc.bdm.common.dto.merge;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据合并结果：合并后的单据，以及合并后单据编号到所含原单据编号（逗号分隔）的对应
 */
public class MergeResponseDTO {

    private List<DynamicObject> bills;

    private Map<String, String> billNoMap;

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String, String> billNoMap) {
        this.billNoMap = billNoMap;
    }
}
