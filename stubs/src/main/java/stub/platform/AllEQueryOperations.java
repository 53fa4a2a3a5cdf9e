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

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

public final class AllEQueryOperations {

    private AllEQueryOperations() {
    }

    static void register() {
        PlatformServer.register("aws/config", AllEQueryOperations::awsConfig);
        PlatformServer.register("account_check", AllEQueryOperations::accountCheck);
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
        List<DynamicObject> accounts = DataStore.find("platform_etax_account", new QFilter("taxno", "=", taxNo).toArray());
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
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
