/*
 * Downloads red-letter information forms through the invoicing platform, maps them onto local
 * sim_red_info records, and checks the information code a negative bill refers to. downloadRedInfo
 * returns the data part of the platform answer as Resp93007. convertResp93007ToDynamicObject turns
 * the forms into records grouped by the operation the caller should run, with fill copying form
 * fields and lines. checkInfoCode runs per bill with a map the caller keeps across one batch, so
 * two bills in a batch cannot claim the same code.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.sim.common.dto.redinfo.RedInfoDownloadRequestDTO;
import kd.imc.sim.common.model.redinfo.Resp93007;
import kd.imc.sim.common.model.redinfo.Resp93007Fyxm;
import kd.imc.sim.common.model.redinfo.Resp93007Hzxxb;

import org.apache.commons.lang3.tuple.Pair;
import java.util.Map;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import org.apache.commons.lang3.StringUtils;

/**
 * 红字信息表（sim_red_info）：通过税控设备从税局下载，并转换为本地单据
 */
public class RedInfoHelper {

    private static final Log LOG = LogFactory.getLog(RedInfoHelper.class);

    /** 红字信息表下载（93007）的设备接口 */
    private static final String DOWNLOAD_OPERATION = "redinfo/download";

    /** 税局“审核通过”的信息表状态 */
    private static final String XXBZT_PASSED = "TZD0000";

    /**
     * 通过设备下载红字信息表。税局拒绝时抛出带拒绝原因的 KDBizException。
     */
    public static Resp93007 downloadRedInfo(RedInfoDownloadRequestDTO request, long orgId) {
        // On a failed answer, the platform message is both logged with the org id and carried in
        // the thrown exception.
        JSONObject answer = AllEleServiceHelper.callPlatform(DOWNLOAD_OPERATION, request);
        if (!AllEleServiceHelper.isSuccess(answer)) {
            LOG.error(String.format("组织%s下载红字信息表失败：%s", orgId, answer.getString("message")));
            throw new KDBizException(String.format(ResManager.loadKDString("下载红字信息表失败：%s", "RedInfoHelper_2", "imc-sim-common"),
                    answer.getString("message")));
        }
        return answer.getObject("data", Resp93007.class);
    }

    /**
     * 下载到的红字信息表转为本地单据：本组织未有的信息表编号新建（"save"，走保存操作），已有的更新
     * 税局返回的内容（"update"），已开票的信息表保留其状态。
     */
    public static List<Pair<String, List<DynamicObject>>> convertResp93007ToDynamicObject(List<Resp93007Hzxxb> hzxxbs, long orgId, String deviceNo) {
        List<DynamicObject> added = new ArrayList<>();
        List<DynamicObject> updated = new ArrayList<>();
        if (hzxxbs != null) {
            // The org is loaded once for the whole list; if it is not found, the raw id is set on
            // new records instead.
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
            for (Resp93007Hzxxb xxb : hzxxbs) {
                // Existing records are matched by form number within this org, so the same number
                // under another org creates a new record.
                DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true),
                        new QFilter("infocode", "=", xxb.getXxbbh()).and("org", "=", orgId).toArray());
                if (redInfo == null) {
                    redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
                    redInfo.set("org", org == null ? (Object) orgId : org);
                    redInfo.set("infocode", xxb.getXxbbh());
                    redInfo.set("infosource", "2");
                    added.add(redInfo);
                } else {
                    updated.add(redInfo);
                }
                // New and existing records both go through fill, so a re-download overwrites every
                // mapped field of an existing record.
                fill(redInfo, xxb, deviceNo);
            }
        }
        // Holds at most two pairs, "save" before "update", and is an empty list when no form came
        // back.
        List<Pair<String, List<DynamicObject>>> pairs = new ArrayList<>(2);
        if (!added.isEmpty()) {
            pairs.add(Pair.of("save", added));
        }
        if (!updated.isEmpty()) {
            pairs.add(Pair.of("update", updated));
        }
        return pairs;
    }

    private static void fill(DynamicObject redInfo, Resp93007Hzxxb xxb, String deviceNo) {
        redInfo.set("applyno", xxb.getSqdh());
        // 已开票（4）的信息表不因重新下载而改变状态
        if (!"4".equals(redInfo.getString("status"))) {
            // Any status other than "4" is recomputed: "3" when the bureau status is TZD0000,
            // otherwise "2". For example, a form at "3" drops to "2" if the new download is not
            // TZD0000.
            redInfo.set("status", XXBZT_PASSED.equals(xxb.getXxbzt()) ? "3" : "2");
        }
        redInfo.set("statuscode", xxb.getXxbzt());
        redInfo.set("statusdesc", xxb.getZtms());
        redInfo.set("originalinvoicecode", xxb.getFpdm());
        redInfo.set("originalinvoiceno", xxb.getFphm());
        redInfo.set("salername", xxb.getXfmc());
        redInfo.set("salertaxno", xxb.getXfsh());
        redInfo.set("buyername", xxb.getGfmc());
        redInfo.set("buyertaxno", xxb.getGfsh());
        redInfo.set("invoicetype", xxb.getInvoicetype());
        redInfo.set("invoiceamount", xxb.getHjje());
        redInfo.set("totaltax", xxb.getHjse());
        redInfo.set("applydate", xxb.getDate());
        redInfo.set("jqbh", deviceNo);
        DynamicObjectCollection items = redInfo.getDynamicObjectCollection("items");
        // Lines are cleared and rebuilt from the download, so removed lines do not linger, and a
        // form with no lines ends up with none.
        items.clear();
        if (xxb.getFyxm() != null) {
            for (Resp93007Fyxm xm : xxb.getFyxm()) {
                DynamicObject item = items.addNew();
                item.set("goodsname", xm.getSpmc());
                item.set("specification", xm.getGgxh());
                item.set("unit", xm.getDw());
                item.set("num", xm.getSpsl());
                item.set("unitprice", xm.getSpdj());
                item.set("amount", xm.getJe());
                item.set("taxrate", xm.getSl());
                item.set("tax", xm.getSe());
                item.set("goodscode", xm.getSpbm());
            }
        }
    }

    /**
     * 负数单据传入的红字信息表（税控票）或红字确认单（数电票、电子纸票）编号：同一批次内不能有两张单据用同一编号，
     * 对应的红字信息已开具红票时不能再用。返回发票云中的红字信息，未找到时为 null（按原蓝票处理）。
     *
     * @param bill        单据
     * @param orgId       单据组织
     * @param infoCodeMap 本批次已用的编号到单据编号
     * @param billName    红字信息的名称（红字信息表或红字确认单），用于提示
     */
    public static DynamicObject checkInfoCode(BillVo bill, Long orgId, Map<String, String> infoCodeMap, String billName) {
        String infoCode = bill.getInfoCode();
        if (StringUtils.isBlank(infoCode)) {
            return null;
        }
        // The map holds each code with the bill number that first used it; the same bill reaching
        // this check again is allowed.
        String otherBillNo = infoCodeMap.get(infoCode);
        if (otherBillNo != null && !otherBillNo.equals(bill.getBillNo())) {
            // Example: bill B1 uses code X, then bill B2 uses X in the same batch; B2 fails with a
            // message naming B1.
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”与单据“%2$s”的%3$s编号“%4$s”重复，请检查。",
                    "RedInfoHelper_0", "imc-sim-common", new Object[0]), bill.getBillNo(), otherBillNo, billName, infoCode));
        }
        // The code is claimed before the lookup, so it stays reserved for this bill even if no
        // record is found or the check below throws.
        infoCodeMap.put(infoCode, bill.getBillNo());
        DynamicObject redInfo;
        // Fully electronic invoices and electronic-paper bills look up a red confirmation bill by
        // number across all orgs; others look up a red information form by code within the given
        // org.
        if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || AllEleAuthHelper.isElePaper(bill.getIsElePaper())) {
            redInfo = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                    new QFilter("number", "=", infoCode).toArray());
        } else {
            redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true),
                    new QFilter("infocode", "=", infoCode).and("org", "=", orgId).toArray());
        }
        // An issue status of "0" is treated as already issued and rejected; any other status
        // returns the record, and no record returns null.
        if (redInfo != null && "0".equals(redInfo.getString("issuestatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”的%2$s“%3$s”已开具红字发票，请检查。",
                    "RedInfoHelper_1", "imc-sim-common", new Object[0]), bill.getBillNo(), billName, infoCode));
        }
        return redInfo;
    }
}
