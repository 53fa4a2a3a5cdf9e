package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 红字确认单（sim_red_confirm_bill）公共方法
 */
public class RedConfirmHelper {

    private static final Log LOG = LogFactory.getLog(RedConfirmHelper.class);

    /**
     * 组织下按红字确认单编号查询的过滤条件（确认单属于该组织，或由该组织使用）
     */
    public static QFilter getFilter(String redConfirmBillNo, Long orgPk) {
        QFilter orgFilter = new QFilter("org", "=", orgPk).or(new QFilter("useorg", "=", orgPk));
        return new QFilter("number", "=", redConfirmBillNo).and(orgFilter);
    }

    /**
     * 可撤销方的税号：只有录入方可以撤销。待对方确认（02、03）的确认单可撤销；无需确认（01）或
     * 双方已确认（04）的确认单在未开具红字发票前可撤销。其他状态不可撤销，返回空串。
     */
    public static String getRedConfirmRevokeTaxNo(DynamicObject redConfirmBill) {
        String confirmStatus = redConfirmBill.getString("confirmstatus");
        boolean revocable;
        if ("02".equals(confirmStatus) || "03".equals(confirmStatus)) {
            revocable = true;
        } else if ("01".equals(confirmStatus) || "04".equals(confirmStatus)) {
            revocable = StringUtils.isBlank(redConfirmBill.getString("invoiceno"));
        } else {
            revocable = false;
        }
        if (!revocable) {
            return "";
        }
        return "1".equals(redConfirmBill.getString("enteridentity"))
                ? redConfirmBill.getString("buyertaxno") : redConfirmBill.getString("salertaxno");
    }

    /**
     * 调用税局平台的红字确认单接口（平台地址取参数配置 imc_platform/url），返回平台应答
     * {"code", "message", "data"}；code 为 "0000" 表示成功。网络异常时返回 code 为 "9999" 的应答。
     */
    public static JSONObject post(String operation, Object request) {
        String url = ImcConfigUtil.getValue("imc_platform", "url") + "/" + operation;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(JSON.toJSONString(request).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            LOG.error("调用税局红字确认单接口" + operation + "失败", e);
            JSONObject answer = new JSONObject();
            answer.put("code", "9999");
            answer.put("message", ResManager.loadKDString("连接税局失败，请稍后重试。", "RedConfirmHelper_0", "imc-bdm-common"));
            return answer;
        }
    }

    /** 平台应答是否成功 */
    public static boolean isSuccess(JSONObject answer) {
        return answer != null && "0000".equals(answer.getString("code"));
    }
}
