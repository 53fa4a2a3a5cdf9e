package kd.imc.sim.formplugin.redconfirm.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadResponseDTO;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * 红字确认单（sim_red_confirm_bill）与税局的交互：提交、确认或拒绝、下载到本地
 */
public class RedConfirmBillHelper {

    /**
     * 提交红字确认单到税局。成功时回写税局的确认单编号、uuid、确认状态，上传状态为已上传（1），
     * 返回 null；税局拒绝时上传状态为上传失败（2），失败原因写入 failreason，返回失败结果。
     * 两种情况都保存确认单。
     */
    public static ApiResult submit(DynamicObject redConfirm) {
        String enterIdentity = "1".equals(redConfirm.getString("enteridentity")) ? "1" : "0";
        JSONObject request = new JSONObject(true);
        request.put("taxNo", "1".equals(enterIdentity) ? redConfirm.getString("buyertaxno") : redConfirm.getString("salertaxno"));
        request.put("account", redConfirm.getString("account"));
        request.put("enterIdentity", enterIdentity);
        request.put("sellerTaxNo", redConfirm.getString("salertaxno"));
        request.put("sellerName", redConfirm.getString("salername"));
        request.put("buyerTaxNo", redConfirm.getString("buyertaxno"));
        request.put("buyerName", redConfirm.getString("buyername"));
        request.put("blueInvoiceNo", redConfirm.getString("originalinvoiceno"));
        request.put("blueInvoiceCode", redConfirm.getString("originalinvoicecode"));
        request.put("blueInvoiceType", redConfirm.getString("originalinvoicetype"));
        request.put("blueIssueDate", redConfirm.getString("originalissuetime"));
        request.put("blueAmount", redConfirm.getBigDecimal("originalinvoiceamount"));
        request.put("blueTax", redConfirm.getBigDecimal("originaltotaltax"));
        request.put("redReason", redConfirm.getString("redreason"));
        request.put("amount", redConfirm.getBigDecimal("invoiceamount"));
        request.put("tax", redConfirm.getBigDecimal("totaltax"));
        JSONArray items = new JSONArray();
        for (DynamicObject item : redConfirm.getDynamicObjectCollection("items")) {
            JSONObject it = new JSONObject(true);
            it.put("blueIndex", item.getString("originseq"));
            it.put("goodsCode", item.getString("goodscode"));
            it.put("goodsName", item.getString("goodsname"));
            it.put("spec", item.getString("specification"));
            it.put("unit", item.getString("unit"));
            it.put("num", item.getString("num"));
            it.put("price", item.getString("unitprice"));
            it.put("amount", item.getBigDecimal("amount"));
            it.put("taxRate", item.getString("taxrate"));
            it.put("tax", item.getBigDecimal("tax"));
            items.add(it);
        }
        request.put("items", items);
        JSONObject answer = RedConfirmHelper.post("redconfirm/apply", request);
        ApiResult result = null;
        if (RedConfirmHelper.isSuccess(answer)) {
            JSONObject data = answer.getJSONObject("data");
            redConfirm.set("govuuid", data.getString("uuid"));
            redConfirm.set("number", data.getString("number"));
            redConfirm.set("confirmstatus", data.getString("status"));
            redConfirm.set("uploadstatus", "1");
            redConfirm.set("uploaddate", new Date());
            redConfirm.set("failreason", "");
        } else {
            redConfirm.set("uploadstatus", "2");
            redConfirm.set("failreason", answer.getString("message"));
            result = ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), answer.getString("message"));
        }
        ImcSaveServiceHelper.save(redConfirm);
        return result;
    }

    /**
     * 对方确认红字确认单。成功时确认状态改为双方已确认（04）并记录确认日期；失败时状态不变，
     * 失败原因写入 failreason。单据不在此保存。
     */
    public static void redConfirmBillConfirmMethod(DynamicObject redConfirmBill, String account) {
        confirmOrRefuse(redConfirmBill, account, "Y");
    }

    /**
     * 以对方（非录入方）身份向税局确认（Y）或拒绝（N）红字确认单，按税局应答改确认状态或写失败原因。
     */
    public static void confirmOrRefuse(DynamicObject redConfirmBill, String account, String confirmType) {
        JSONObject request = new JSONObject(true);
        request.put("taxNo", "1".equals(redConfirmBill.getString("enteridentity"))
                ? redConfirmBill.getString("salertaxno") : redConfirmBill.getString("buyertaxno"));
        request.put("account", account);
        request.put("govRedConfirmBillUuid", redConfirmBill.getString("govuuid"));
        request.put("redConfirmBillNo", redConfirmBill.getString("number"));
        request.put("confirmType", confirmType);
        JSONObject answer = RedConfirmHelper.post("redconfirm/confirm", request);
        if (RedConfirmHelper.isSuccess(answer)) {
            redConfirmBill.set("confirmstatus", answer.getJSONObject("data").getString("status"));
            if ("Y".equals(confirmType)) {
                redConfirmBill.set("confirmdate", new Date());
            }
            redConfirmBill.set("failreason", "");
        } else {
            redConfirmBill.set("failreason", answer.getString("message"));
        }
    }

    /**
     * 下载到的税局红字确认单保存到本地：按税局 uuid（或编号）找到的更新，未有的新建到请求的组织下。
     */
    public void download(AllEleRedConfirmDownLoadRequestDTO request, List<AllEleRedConfirmDownLoadResponseDTO> responseList) {
        for (AllEleRedConfirmDownLoadResponseDTO response : responseList) {
            if (response == null) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id",
                    new QFilter("govuuid", "=", response.getGovRedConfirmBillUuid()).toArray());
            if (bill == null && StringUtils.isNotBlank(response.getRedConfirmBillNo())) {
                bill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id",
                        new QFilter("number", "=", response.getRedConfirmBillNo()).toArray());
            }
            if (bill == null) {
                bill = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
                DynamicObject org = BusinessDataServiceHelper.loadSingle(request.getOrgId(), "bdm_org");
                bill.set("org", org == null ? (Object) request.getOrgId() : org);
                bill.set("source", "2");
                bill.set("enable", "1");
            } else {
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
            }
            fillDownloaded(bill, response);
            ImcSaveServiceHelper.save(bill);
        }
    }

    private static void fillDownloaded(DynamicObject bill, AllEleRedConfirmDownLoadResponseDTO response) {
        bill.set("govuuid", response.getGovRedConfirmBillUuid());
        bill.set("number", response.getRedConfirmBillNo());
        bill.set("confirmstatus", response.getRedConfirmBillStatus());
        bill.set("enteridentity", response.getEnterIdentity());
        bill.set("uploadstatus", "1");
        bill.set("uploaddate", response.getRedConfirmEnterDate());
        if (StringUtils.isNotBlank(response.getConfirmDate())) {
            bill.set("confirmdate", response.getConfirmDate());
        }
        bill.set("redreason", response.getRedReason());
        bill.set("salertaxno", response.getSalerTaxNo());
        bill.set("salername", response.getSalerName());
        bill.set("buyertaxno", response.getBuyerTaxNo());
        bill.set("buyername", response.getBuyerName());
        bill.set("originalinvoiceno", response.getBlueInvoiceNo());
        bill.set("originalinvoicecode", response.getBlueInvoiceCode());
        bill.set("originalinvoicetype", response.getBlueInvoiceType());
        bill.set("originalissuetime", response.getBlueInvoiceDate());
        bill.set("originalinvoiceamount", response.getBlueInvoiceAmount());
        bill.set("originaltotaltax", response.getBlueTaxAmount());
        BigDecimal amount = response.getRedInvoiceAmount() == null ? BigDecimal.ZERO : response.getRedInvoiceAmount();
        BigDecimal tax = response.getRedTaxAmount() == null ? BigDecimal.ZERO : response.getRedTaxAmount();
        bill.set("invoiceamount", amount);
        bill.set("totaltax", tax);
        bill.set("totalamount", amount.add(tax));
        if (StringUtils.isNotBlank(response.getRedInvoiceNo())) {
            bill.set("invoiceno", response.getRedInvoiceNo());
        }
        if (response.getItems() != null) {
            DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
            items.clear();
            for (AllEleRedConfirmItemDownLoadResponseDTO it : response.getItems()) {
                DynamicObject item = items.addNew();
                item.set("originseq", it.getBlueInvoiceItemIndex());
                item.set("goodscode", it.getGoodsCode());
                item.set("goodsname", it.getGoodsName());
                item.set("specification", it.getSpecModel());
                item.set("unit", it.getUnit());
                item.set("num", it.getNum());
                item.set("unitprice", it.getUnitPrice());
                item.set("amount", it.getDetailAmount());
                item.set("taxrate", it.getTaxRate());
                item.set("tax", it.getTaxAmount());
            }
        }
    }

    /**
     * 红字确认单在税局办理的纳税人识别号：销方申请取销方税号，购方申请（农产品收购等）取购方税号
     */
    public static String getIssueTaxNo(DynamicObject redConfirm) {
        if ("1".equals(redConfirm.getString("salerorbuyer")) && StringUtils.isNotBlank(redConfirm.getString("buyertaxno"))) {
            return redConfirm.getString("buyertaxno");
        }
        return redConfirm.getString("salertaxno");
    }

    /**
     * 红字确认单最近一次的异步查询工单（sim_async_query，按创建时间倒序的第一条），没有时为 null
     */
    public static DynamicObject queryAsyncQueryObj(DynamicObject redConfirm) {
        DynamicObject[] tasks = BusinessDataServiceHelper.load("sim_async_query", "number,billid,createtime",
                new QFilter("billid", "=", redConfirm.getPkValue()).toArray(), "createtime desc", 1);
        return tasks.length == 0 ? null : tasks[0];
    }
}
