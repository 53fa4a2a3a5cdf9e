/*
 * Reads a display flag passed in from an API request.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

/**
 * 数电票开具
 */
public class AllEleIssueInvoiceImpl {

    /**
     * 接口传入的是否显示标志：1、Y、true（不区分大小写）为显示
     */
    public static boolean checkShowBank(String showBank) {
        // Null and any other value, such as "0", "N" or "yes", give false.
        return "1".equals(showBank) || "Y".equalsIgnoreCase(showBank) || "true".equalsIgnoreCase(showBank);
    }
}
