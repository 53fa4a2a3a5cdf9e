package kd.imc.sim.common.constant;

import java.math.BigDecimal;

/**
 * 开票的尾差限额
 */
public class InvoiceConstant {

    /** 单价 × 数量与金额的尾差、单行尾差：0.01 */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");

    /** 单行税额尾差：0.06 */
    public static final BigDecimal DIFFF_06 = new BigDecimal("0.06");

    /** 整张发票税额尾差合计：1.27 */
    public static final BigDecimal DIFF_127 = new BigDecimal("1.27");
}
