/*
 * Mutable holder pairing one red-flush request line with a candidate blue invoice line during
 * partial red flushing, carrying the red amount, the blue line's unit price, remaining amount and
 * quantity, and the 1-based request line number.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.constant;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 部分红冲时一行红冲明细匹配到的一行蓝票明细（候选）
 */
public class PartRedBlueItem {

    /** 红冲金额 */
    private BigDecimal redAmount;

    /** 蓝票明细行 */
    private DynamicObject blueItem;

    /** 用于比较的蓝票单价 */
    private BigDecimal blueItemUnitPrice;

    /** 匹配时蓝票行的剩余可红冲金额 */
    private BigDecimal itemRemainAmount;

    /** 蓝票行数量 */
    private BigDecimal blueItemNum;

    /** 请求明细行号（从 1 开始） */
    private int index;

    /**
     * Every value is null (index 0) until set, and nothing here checks signs or scales, so callers
     * decide, for example, whether red amounts are negative.
     */
    public BigDecimal getRedAmount() {
        return redAmount;
    }

    public void setRedAmount(BigDecimal redAmount) {
        this.redAmount = redAmount;
    }

    public DynamicObject getBlueItem() {
        return blueItem;
    }

    public void setBlueItem(DynamicObject blueItem) {
        this.blueItem = blueItem;
    }

    public BigDecimal getBlueItemUnitPrice() {
        return blueItemUnitPrice;
    }

    public void setBlueItemUnitPrice(BigDecimal blueItemUnitPrice) {
        this.blueItemUnitPrice = blueItemUnitPrice;
    }

    public BigDecimal getItemRemainAmount() {
        return itemRemainAmount;
    }

    public void setItemRemainAmount(BigDecimal itemRemainAmount) {
        this.itemRemainAmount = itemRemainAmount;
    }

    public BigDecimal getBlueItemNum() {
        return blueItemNum;
    }

    public void setBlueItemNum(BigDecimal blueItemNum) {
        this.blueItemNum = blueItemNum;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
