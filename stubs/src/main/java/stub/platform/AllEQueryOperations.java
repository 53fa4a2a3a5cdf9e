// Stand-in for the invoicing platform's all-electronic query services (area C1): the e-tax accounts
// of a tax number and their login state, the credit quota, cross-region tax matters and the
// invoice-cloud app's account check. What it keeps: platform_etax_account (taxno, companyname,
// account, accounttype, isdefault, defaultbusiness, isenable, loginstatus, authstatus),
// platform_aws_app (taxno, clientid, encryptkey), platform_credit_quota (taxno, totalvolume) and
// platform_cross_region (taxno, crosscitytaxverifyno, projectname, crosscityareacode,
// crosscitystreet, crosscityaddress, taxvaliditystartdate, taxvalidityenddate).
package stub.platform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.imc.bdm.common.util.AesUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class AllEQueryOperations {

    private static final String ACCOUNT = "platform_etax_account";

    private AllEQueryOperations() {
    }

    static void register() {
        PlatformServer.register("aws/config", AllEQueryOperations::awsConfig);
        PlatformServer.register("account_check", AllEQueryOperations::accountCheck);
        PlatformServer.register("allele/login-check", AllEQueryOperations::loginCheck);
        PlatformServer.register("allele/credit-quota", AllEQueryOperations::creditQuota);
        PlatformServer.register("allele/cross-region-query", AllEQueryOperations::crossRegionQuery);
    }

    /**
     * Login state of a tax number's e-tax account (the given one, else its default, else its first
     * enabled one): loginType 1 when it is logged in, 0 when not (with the login page); needAuth when
     * the identity check is asked for and not done; etaxAccountType -1 when there is no usable account.
     */
    private static Object loginCheck(JSONObject request) {
        String taxNo = request.getString("taxNo");
        String accountName = request.getString("account");
        List<DynamicObject> accounts = DataStore.find(ACCOUNT, new QFilter("taxno", "=", taxNo).toArray());
        DynamicObject account = null;
        if (accountName != null && !accountName.isEmpty()) {
            for (DynamicObject a : accounts) {
                if (accountName.equals(a.getString("account"))) {
                    account = a;
                }
            }
            if (account == null) {
                throw new PlatformServer.Refused("4002", "电子税局账号" + accountName + "不存在");
            }
        } else {
            DynamicObject first = null;
            for (DynamicObject a : accounts) {
                if ("1".equals(a.getString("isenable"))) {
                    first = first == null ? a : first;
                    account = account == null && "1".equals(a.getString("isdefault")) ? a : account;
                }
            }
            account = account == null ? first : account;
        }
        boolean loggedIn = account != null && "1".equals(account.getString("loginstatus"));
        JSONObject data = new JSONObject(true);
        data.put("loginType", loggedIn ? 1 : 0);
        data.put("needAuth", account != null && request.getBooleanValue("checkAuth")
                && !"1".equals(account.getString("authstatus")));
        data.put("loginWebUrl", loggedIn ? "" : ImcConfigUtil.getValue("imc_platform", "url") + "/etax/login?taxNo=" + taxNo);
        data.put("etaxAccountType", account == null ? -1 : account.getInt("accounttype"));
        data.put("companyName", account == null ? "" : account.getString("companyname"));
        data.put("taxNo", taxNo);
        return PlatformServer.ok(data);
    }

    /**
     * Credit quota of a tax number: its total, and what is left after this month's all-electronic
     * invoices kept by the invoice operations (blue ones use it up, red ones give it back,
     * cancelled ones do not count).
     */
    private static Object creditQuota(JSONObject request) {
        String taxNo = request.getString("taxNo");
        List<DynamicObject> quotas = DataStore.find("platform_credit_quota", new QFilter("taxno", "=", taxNo).toArray());
        if (quotas.isEmpty()) {
            throw new PlatformServer.Refused("3001", "税号" + taxNo + "未核定授信额度");
        }
        BigDecimal total = quotas.get(0).getBigDecimal("totalvolume");
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        BigDecimal used = BigDecimal.ZERO;
        for (DynamicObject invoice : DataStore.find(InvoiceOperations.INVOICE, new QFilter("taxno", "=", taxNo)
                .and("invoicetype", "in", InvoiceOperations.ALL_ELE).toArray())) {
            if (!"6".equals(invoice.getString("status")) && invoice.getDate("issuetime") != null
                    && month.equals(new SimpleDateFormat("yyyyMM").format(invoice.getDate("issuetime")))) {
                used = used.add(invoice.getBigDecimal("invoiceamount"));
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("totalVolume", total);
        data.put("availableVolume", total.subtract(used).max(BigDecimal.ZERO));
        return PlatformServer.ok(data);
    }

    /**
     * Cross-region tax matters of a tax number, narrowed by verify number and by the report period
     * (a matter whose validity overlaps it); answered as one page.
     */
    private static Object crossRegionQuery(JSONObject request) {
        QFilter filter = new QFilter("taxno", "=", request.getString("taxNo"));
        String verifyNo = request.getString("crossRegionTaxVerifyNo");
        if (verifyNo != null && !verifyNo.isEmpty()) {
            filter.and("crosscitytaxverifyno", "=", verifyNo);
        }
        if (request.getString("reportIssueStartDate") != null) {
            filter.and("taxvalidityenddate", ">=", request.getString("reportIssueStartDate"));
        }
        if (request.getString("reportIssueEndDate") != null) {
            filter.and("taxvaliditystartdate", "<=", request.getString("reportIssueEndDate") + " 23:59:59");
        }
        JSONArray list = new JSONArray();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject matter : DataStore.find("platform_cross_region", filter.toArray())) {
            JSONObject item = new JSONObject(true);
            item.put("crossCityTaxVerifyNo", matter.getString("crosscitytaxverifyno"));
            item.put("projectName", matter.getString("projectname"));
            item.put("crossCityAreaCode", matter.getString("crosscityareacode"));
            item.put("crossCityStreet", matter.getString("crosscitystreet"));
            item.put("crossCityAddress", matter.getString("crosscityaddress"));
            item.put("taxValidityStartDate", day.format(matter.getDate("taxvaliditystartdate")));
            item.put("taxValidityEndDate", day.format(matter.getDate("taxvalidityenddate")));
            list.add(item);
        }
        JSONObject page = new JSONObject(true);
        page.put("totalElement", list.size());
        page.put("pageNo", 1);
        page.put("pageSize", list.size());
        page.put("list", list);
        return PlatformServer.ok(page);
    }

    /** The invoice-cloud app a tax number is registered with: its client id and data key. */
    private static Object awsConfig(JSONObject request) {
        String taxNo = request.getString("taxNo");
        List<DynamicObject> apps = DataStore.find("platform_aws_app", new QFilter("taxno", "=", taxNo).toArray());
        if (apps.isEmpty()) {
            throw new PlatformServer.Refused("1001", "税号" + taxNo + "未接入发票云");
        }
        JSONObject config = new JSONObject(true);
        config.put("taxNo", taxNo);
        config.put("clientId", apps.get(0).getString("clientid"));
        config.put("encryptKey", apps.get(0).getString("encryptkey"));
        return PlatformServer.ok(config);
    }

    /** The e-tax accounts of a tax number, each account name AES-encrypted with the calling app's key. */
    private static Object accountCheck(JSONObject request) {
        List<DynamicObject> apps = DataStore.find("platform_aws_app",
                new QFilter("clientid", "=", request.getString("clientId")).toArray());
        if (apps.isEmpty()) {
            throw new PlatformServer.Refused("1002", "应用认证失败");
        }
        String taxNo = request.getJSONObject("data") == null ? null : request.getJSONObject("data").getString("taxNo");
        List<DynamicObject> accounts = DataStore.find(ACCOUNT, new QFilter("taxno", "=", taxNo).toArray());
        if (accounts.isEmpty()) {
            throw new PlatformServer.Refused("1003", "税号" + taxNo + "未在电子税局登记账号");
        }
        String key = apps.get(0).getString("encryptkey");
        JSONArray list = new JSONArray();
        for (DynamicObject account : accounts) {
            JSONObject plain = new JSONObject();
            plain.put("account", account.getString("account"));
            JSONObject item = new JSONObject(true);
            item.put("etaxAccount", encrypt(plain.toJSONString(), key));
            item.put("etaxAccountType", account.getString("accounttype"));
            item.put("defaultFlag", account.getString("isdefault"));
            item.put("defaultType", account.getString("defaultbusiness"));
            item.put("isEnable", account.getString("isenable"));
            list.add(item);
        }
        return PlatformServer.ok(list);
    }

    private static String encrypt(String text, String key) {
        try {
            return AesUtil.encrypt(text, key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
