/*
 * Answers questions about a tax number's invoicing accounts and paper-invoice setting by reading
 * stored configuration. Account lookups start from loadAccounts, which loads the single record for
 * the tax number, and findAccount then scans its entry rows for an exact account match.
 * checkIssueAccount and getDrawerByAccount build on findAccount, while getEleAccount walks the
 * rows itself to pick a default. elePaperSetValue reads the enterprise base record separately.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电开票账号（bdm_einvoice_account：taxno，分录 entryentity 的 account、name、isenable、isdefault）
 * 与数电纸票判断
 */
public class AllEleAuthHelper {

    private static final String ACCOUNT_ENTITY = "bdm_einvoice_account";

    /** 数电纸票标志 */
    public static boolean isElePaper(String isElePaper) {
        return "1".equals(isElePaper);
    }

    /**
     * 该税号按数电纸票开具：企业开通了数电纸票（elepaper 为 1）且发票种类为纸质专票或纸质普票
     */
    public static boolean elePaperSetValue(String taxNo, String invoiceType) {
        // Blank tax numbers, non-paper types and vehicle invoice types return false before any
        // query is made.
        if (StringUtils.isBlank(taxNo) || !InvoiceUtils.isPaperInvoice(invoiceType)
                || InvoiceUtils.isVehicleInvoice(invoiceType)) {
            return false;
        }
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "elepaper",
                new QFilter("number", "=", taxNo).toArray());
        return ep != null && "1".equals(ep.getString("elepaper"));
    }

    /**
     * 校验开票账号是该税号下启用的账号；通过时返回空串，否则返回提示
     */
    public static String checkIssueAccount(String taxNo, String account) {
        DynamicObject row = findAccount(taxNo, account);
        // Null here covers a missing account record, a blank account and an account that is not
        // listed, so all three get the same not-found message.
        if (row == null) {
            return String.format(ResManager.loadKDString("税号%1$s下不存在开票账号%2$s。", "AllEleAuthHelper_0",
                    "imc-bdm-common"), taxNo, account);
        }
        if (!row.getBoolean("isenable")) {
            return String.format(ResManager.loadKDString("开票账号%s未启用。", "AllEleAuthHelper_1",
                    "imc-bdm-common"), account);
        }
        return "";
    }

    /**
     * 税号的开票账号：启用账号中的默认账号，没有默认时取第一个启用账号；onlyEnable 为 false 时不看启用状态。没有时为 null。
     */
    public static String getEleAccount(String taxNo, boolean onlyEnable) {
        DynamicObject accounts = loadAccounts(taxNo);
        if (accounts == null) {
            return null;
        }
        String first = null;
        // The first default row that passes the filter is returned at once; failing that, the
        // first row that passed is kept. Rows A (disabled, default), B (enabled) and C (enabled,
        // default) give C when onlyEnable is true and A when it is false.
        for (DynamicObject row : accounts.getDynamicObjectCollection("entryentity")) {
            if (onlyEnable && !row.getBoolean("isenable")) {
                continue;
            }
            if (row.getBoolean("isdefault")) {
                return row.getString("account");
            }
            if (first == null) {
                first = row.getString("account");
            }
        }
        return first;
    }

    /** 开票账号对应的开票人姓名（name），未登记姓名时为账号本身 */
    public static String getDrawerByAccount(String taxNo, String account) {
        DynamicObject row = findAccount(taxNo, account);
        if (row == null) {
            return null;
        }
        // A blank name falls back to the account string, so the result is non-null whenever the
        // row exists.
        return StringUtils.isNotBlank(row.getString("name")) ? row.getString("name") : account;
    }

    private static DynamicObject loadAccounts(String taxNo) {
        return BusinessDataServiceHelper.loadSingle(ACCOUNT_ENTITY, "", new QFilter("taxno", "=", taxNo).toArray());
    }

    private static DynamicObject findAccount(String taxNo, String account) {
        DynamicObject accounts = loadAccounts(taxNo);
        // A blank account returns null after the record is loaded. The matching below is exact and
        // case-sensitive, and the first matching row is used.
        if (accounts == null || StringUtils.isBlank(account)) {
            return null;
        }
        for (DynamicObject row : accounts.getDynamicObjectCollection("entryentity")) {
            if (account.equals(row.getString("account"))) {
                return row;
            }
        }
        return null;
    }
}
