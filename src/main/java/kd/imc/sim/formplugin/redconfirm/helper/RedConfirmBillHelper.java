/*
 * Builds, submits, confirms and synchronizes red confirmation bills with the tax bureau through
 * AllEleServiceHelper.callPlatform. formatRedConfirm, or its vehicle variant, turns a blue invoice
 * into an unsaved bill with negative amounts; submit sends it and saves the outcome,
 * confirmOrRefuse records the counterparty's answer, and createWaitInvoice turns a bill into an
 * unsaved pending red invoice. Bills from the bureau, including lqpt detail queries mapped by
 * parseDownloadResponse, are merged into local bills by uuid or number. Whether a failed upload
 * may be deleted is decided by asking the bureau whether it knows the number.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailItemResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadResponseDTO;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmQueryRequestDTO;
import kd.imc.sim.mq.consumer.service.IssueVehicleInvoiceServiceImpl;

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
        // Any enteridentity other than "1", null included, is sent as "0"; the filing tax number
        // follows it: the buyer's for "1", the seller's otherwise.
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
        // Line quantity and price go out as strings and amounts as BigDecimal; blueIndex carries
        // the originseq set by formatRedConfirm.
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
        JSONObject answer = AllEleServiceHelper.callPlatform("allele/red-confirm-apply", request);
        ApiResult result = null;
        // Success stores the bureau's uuid, number and status and clears any earlier failure
        // reason, so a resubmitted bill no longer shows the old error.
        if (AllEleServiceHelper.isSuccess(answer)) {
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
        // Saved on both paths, so a rejected bill is kept with upload status 2 and its reason, and
        // it has an id either way.
        ImcSaveServiceHelper.save(redConfirm);
        return result;
    }

    /**
     * 对方确认红字确认单。成功时确认状态改为双方已确认（04）并记录确认日期；失败时状态不变，
     * 失败原因写入 failreason。单据不在此保存。
     */
    public static void redConfirmBillConfirmMethod(DynamicObject redConfirmBill, String account) {
        // A thin wrapper that passes "Y"; refusal goes through confirmOrRefuse with "N".
        confirmOrRefuse(redConfirmBill, account, "Y");
    }

    /**
     * 以对方（非录入方）身份向税局确认（Y）或拒绝（N）红字确认单，按税局应答改确认状态或写失败原因。
     */
    public static void confirmOrRefuse(DynamicObject redConfirmBill, String account, String confirmType) {
        JSONObject request = new JSONObject(true);
        // The answering side is the one that did not enter the bill: the seller's tax number when
        // the buyer entered it ("1"), the buyer's otherwise.
        request.put("taxNo", "1".equals(redConfirmBill.getString("enteridentity"))
                ? redConfirmBill.getString("salertaxno") : redConfirmBill.getString("buyertaxno"));
        request.put("account", account);
        // Uses the bureau uuid and number stored by submit or fillDownloaded.
        request.put("govRedConfirmBillUuid", redConfirmBill.getString("govuuid"));
        request.put("redConfirmBillNo", redConfirmBill.getString("number"));
        request.put("confirmType", confirmType);
        JSONObject answer = AllEleServiceHelper.callPlatform("allele/red-confirm-confirm", request);
        if (AllEleServiceHelper.isSuccess(answer)) {
            // The status is taken from the bureau reply for both Y and N, while confirmdate is
            // stamped only for Y.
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
        // Null entries are skipped; each remaining one is looked up, filled and saved on its own,
        // so an exception partway leaves earlier ones saved.
        for (AllEleRedConfirmDownLoadResponseDTO response : responseList) {
            if (response == null) {
                continue;
            }
            // Looks up by uuid first, then by number only when there is no uuid match and the
            // number is not blank.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id",
                    new QFilter("govuuid", "=", response.getGovRedConfirmBillUuid()).toArray());
            if (bill == null && StringUtils.isNotBlank(response.getRedConfirmBillNo())) {
                bill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id",
                        new QFilter("number", "=", response.getRedConfirmBillNo()).toArray());
            }
            if (bill == null) {
                bill = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
                // New bills go under the requested organization, falling back to the raw id when
                // no bdm_org record loads.
                DynamicObject org = BusinessDataServiceHelper.loadSingle(request.getOrgId(), "bdm_org");
                bill.set("org", org == null ? (Object) request.getOrgId() : org);
                bill.set("source", "2");
                bill.set("enable", "1");
            } else {
                // The id-only hit is reloaded as a full object, so fields and entries not
                // overwritten below keep their stored values.
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
            }
            fillDownloaded(bill, response);
            ImcSaveServiceHelper.save(bill);
        }
    }

    /**
     * Header fields are overwritten unconditionally, so null response values clear stored ones,
     * except confirm date and red invoice number, which are kept when blank.
     */
    private static void fillDownloaded(DynamicObject bill, AllEleRedConfirmDownLoadResponseDTO response) {
        bill.set("govuuid", response.getGovRedConfirmBillUuid());
        bill.set("number", response.getRedConfirmBillNo());
        // Upload status is forced to 1 because a downloaded bill already exists on the bureau
        // side.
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
        // Missing red amounts count as zero and the total is their sum, e.g. amount -100 and tax
        // -13 give -113.
        BigDecimal amount = response.getRedInvoiceAmount() == null ? BigDecimal.ZERO : response.getRedInvoiceAmount();
        BigDecimal tax = response.getRedTaxAmount() == null ? BigDecimal.ZERO : response.getRedTaxAmount();
        bill.set("invoiceamount", amount);
        bill.set("totaltax", tax);
        bill.set("totalamount", amount.add(tax));
        if (StringUtils.isNotBlank(response.getRedInvoiceNo())) {
            bill.set("invoiceno", response.getRedInvoiceNo());
        }
        // Null items keep the stored lines; any non-null list, even an empty one, replaces them
        // all.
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
     * 乐企红字确认单列表查询请求：按请求的购销身份、录入日期范围和分页，查询方为销方信息的税号。
     */
    public static RedConfirmDownloadHeadRequest formatLqRequest(RedConfirmQueryRequestDTO requestDTO, SaleInfo saleInfo) {
        // The filer is always the seller-info tax number; identity "1" puts it in the buyer slots,
        // anything else in the seller slots.
        RedConfirmDownloadHeadRequest request = new RedConfirmDownloadHeadRequest();
        request.setNsrsbh(saleInfo.getSaleTaxNo());
        request.setYhjslx(requestDTO.getIdentity());
        if ("1".equals(requestDTO.getIdentity())) {
            request.setGmfnsrsbh(saleInfo.getSaleTaxNo());
            request.setGmfmc(saleInfo.getSaleName());
        } else {
            request.setXsfnsrsbh(saleInfo.getSaleTaxNo());
            request.setXsfmc(saleInfo.getSaleName());
        }
        request.setHzfpxxqrdbh(requestDTO.getRedConfirmBillNo());
        request.setLrrqq(requestDTO.getStartDate());
        request.setLrrqz(requestDTO.getEndDate());
        // Page number and size pass through without checks.
        request.setPageNumber(requestDTO.getPage());
        request.setPageSize(requestDTO.getPageSize());
        return request;
    }

    /**
     * 从乐企查询红字确认单列表；乐企拒绝时抛出 MsgException。
     */
    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        // lqData throws on rejection, so the returned object comes only from a successful reply's
        // data.
        return lqData("lqpt/red-confirm-query", request).toJavaObject(RedConfirmDownloadHeadResponse.class);
    }

    /**
     * 从乐企查询一张红字确认单的明细；确认单不存在时返回 null，其他拒绝抛出 MsgException。
     */
    public static RedConfirmDetailResponse queryRedConfirmDetailByLq(RedConfirmDetailRequest request) {
        JSONObject answer = AllEleServiceHelper.callPlatform("lqpt/red-confirm-detail", request);
        if (AllEleServiceHelper.isSuccess(answer)) {
            return answer.getJSONObject("data").toJavaObject(RedConfirmDetailResponse.class);
        }
        // Only the LQ_NOT_FOUND code maps to null; every other failure throws with the platform
        // message.
        if (LQ_NOT_FOUND.equals(answer.getString("code"))) {
            return null;
        }
        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("乐企查询红字确认单失败：%s",
                "RedConfirmBillHelper_0", "imc-sim-formplugin"), answer.getString("message")));
    }

    /** 乐企应答“红字确认单不存在”的代码 */
    private static final String LQ_NOT_FOUND = "4007";

    /**
     * Used for list queries; unlike the detail query it has no not-found case.
     */
    private static JSONObject lqData(String operation, Object request) {
        JSONObject answer = AllEleServiceHelper.callPlatform(operation, request);
        if (!AllEleServiceHelper.isSuccess(answer)) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("乐企查询红字确认单失败：%s",
                    "RedConfirmBillHelper_0", "imc-sim-formplugin"), answer.getString("message")));
        }
        return answer.getJSONObject("data");
    }

    /**
     * 乐企红字确认单明细转为数电红字确认单下载结果。
     */
    public static AllEleRedConfirmDownLoadResponseDTO parseDownloadResponse(RedConfirmDetailResponse response) {
        AllEleRedConfirmDownLoadResponseDTO dto = new AllEleRedConfirmDownLoadResponseDTO();
        // Copies field by field from the lqpt names onto the download DTO consumed by download.
        dto.setGovRedConfirmBillUuid(response.getUuid());
        dto.setRedConfirmBillNo(response.getHzfpxxqrdbh());
        dto.setRedConfirmBillStatus(response.getHzqrxxztDm());
        dto.setEnterIdentity(response.getLrfsf());
        dto.setRedConfirmEnterDate(response.getLrrq());
        dto.setConfirmDate(response.getQrrq());
        dto.setRedReason(response.getChyyDm());
        dto.setSalerTaxNo(response.getXsfnsrsbh());
        dto.setSalerName(response.getXsfmc());
        dto.setBuyerTaxNo(response.getGmfnsrsbh());
        dto.setBuyerName(response.getGmfmc());
        dto.setBlueInvoiceCode(response.getLzfpdm());
        dto.setBlueInvoiceNo(response.getLzfphm());
        // The type comes from the blue number, lqpt type code and paper flag via
        // getInvoiceTypeByLq, and is stored as its type code.
        dto.setBlueInvoiceType(getInvoiceTypeByLq(response.getLzfphm(), response.getLzfppzDm(), response.getSfzzfpbz()).getTypeCode());
        dto.setBlueInvoiceDate(response.getLzkprq());
        dto.setBlueInvoiceAmount(response.getLzhjje());
        dto.setBlueTaxAmount(response.getLzhjse());
        dto.setRedInvoiceAmount(response.getHzcxje());
        dto.setRedTaxAmount(response.getHzcxse());
        dto.setRedInvoiceNo(response.getHzfphm());
        dto.setRedInvoiceDate(response.getHzkprq());
        // Items is always a list, empty when lqpt returns none, so fillDownloaded then clears the
        // stored lines.
        List<AllEleRedConfirmItemDownLoadResponseDTO> items = new ArrayList<>();
        if (response.getHzqrxxmxList() != null) {
            for (RedConfirmDetailItemResponse mx : response.getHzqrxxmxList()) {
                AllEleRedConfirmItemDownLoadResponseDTO item = new AllEleRedConfirmItemDownLoadResponseDTO();
                // Both the lqpt line sequence and the blue line index are kept; fillDownloaded
                // stores only the blue index, as originseq.
                item.setIndex(mx.getXh());
                item.setBlueInvoiceItemIndex(mx.getLzmxxh());
                item.setGoodsCode(mx.getSphfwssflbm());
                item.setGoodsName(mx.getHwhyslwfwmc());
                item.setSpecModel(mx.getGgxh());
                item.setUnit(mx.getDw());
                item.setNum(mx.getFpspsl());
                item.setUnitPrice(mx.getFpspdj());
                item.setDetailAmount(mx.getJe());
                item.setTaxRate(mx.getSl1());
                item.setTaxAmount(mx.getSe());
                items.add(item);
            }
        }
        dto.setItems(items);
        return dto;
    }

    /**
     * 乐企蓝字发票的发票种类：纸质发票（sfzzfpbz 为 Y）为纸质专票或普票；20 位号码的为数电专票或普票；
     * 其他为增值税电子专票或普票。票种代码 01 为专票。
     */
    public static InvoiceType getInvoiceTypeByLq(String blueInvoiceNo, String lqInvoiceTypeCode, String paperFlag) {
        // The paper flag wins over number length: type 01 with flag "y" gives paper special; type
        // 01, flag N and a 20-character number gives ALL_E_SPECIAL; any other code with a shorter
        // number gives ELECTRICAL_NORMAL_INVOICE.
        boolean special = "01".equals(lqInvoiceTypeCode);
        if ("Y".equalsIgnoreCase(paperFlag)) {
            return special ? InvoiceType.PAPER_SPECIAL_INVOICE : InvoiceType.PAPER_NOMAL_INVOICE;
        }
        if (blueInvoiceNo != null && blueInvoiceNo.length() == 20) {
            return special ? InvoiceType.ALL_E_SPECIAL : InvoiceType.ALL_E_NORMAL;
        }
        return special ? InvoiceType.ELECTRICAL_SPECIAL_INVOICE : InvoiceType.ELECTRICAL_NORMAL_INVOICE;
    }

    /**
     * 按蓝字发票全额生成红字确认单（未保存、未上传）：表头取蓝票的组织、购销方和原蓝票信息，金额取负；
     * 明细逐行取蓝票明细，数量、金额、税额取负。收购票的录入方为购方（1），其他为销方（0）。
     */
    public static DynamicObject formatRedConfirm(String serialNo, String orderNo, String redReason, DynamicObject blueInvoice, String account) {
        // Nothing here saves; the result goes to submit or back to the caller.
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // The blue invoice's orgid value is copied as it is into all three organization fields.
        Object org = blueInvoice.get("orgid");
        redConfirm.set("org", org);
        redConfirm.set("useorg", org);
        redConfirm.set("createorg", org);
        redConfirm.set("billno", serialNo);
        redConfirm.set("orderno", orderNo);
        redConfirm.set("redreason", redReason);
        redConfirm.set("account", account);
        // Parties are copied straight from the blue invoice here; setBuyerAndSalerInfo swaps them
        // afterwards for purchase invoices.
        for (String field : new String[]{"salertaxno", "salername", "saleraddr", "salerbank", "buyertaxno", "buyername",
                "buyeraddr", "buyerbank", "buyerproperty", "buyeremail", "buyerphone", "specialtype", "systemsource", "drawer"}) {
            redConfirm.set(field, blueInvoice.get(field));
        }
        redConfirm.set("originalinvoiceno", blueInvoice.getString("invoiceno"));
        redConfirm.set("originalinvoicecode", blueInvoice.getString("invoicecode"));
        redConfirm.set("originalinvoicetype", blueInvoice.getString("invoicetype"));
        redConfirm.set("originalissuetime", blueInvoice.get("issuetime"));
        redConfirm.set("originalinvoiceamount", blueInvoice.getBigDecimal("invoiceamount"));
        redConfirm.set("originaltotaltax", blueInvoice.getBigDecimal("totaltax"));
        // The bill's own type is the digital-invoice counterpart from
        // InvoiceType.blueTypeToAllEType, while originalinvoicetype keeps the type as issued.
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(blueInvoice.getString("invoicetype")));
        redConfirm.set("invoiceno", "");
        // Full red flush: the header totals are the blue totals negated, so 100 / 13 / 113 become
        // -100 / -13 / -113.
        redConfirm.set("invoiceamount", blueInvoice.getBigDecimal("invoiceamount").negate());
        redConfirm.set("totaltax", blueInvoice.getBigDecimal("totaltax").negate());
        redConfirm.set("totalamount", blueInvoice.getBigDecimal("totalamount").negate());
        // Purchase invoices are entered by the buyer ("1"), all others by the seller ("0"); submit
        // reads this to pick the filing tax number.
        redConfirm.set("enteridentity", InvoiceSpecialType.isPurchaseType(blueInvoice.getString("specialtype")) ? "1" : "0");
        redConfirm.set("uploadstatus", "0");
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        redConfirm.set("source", "4");
        redConfirm.set("returnstatus", "2");
        redConfirm.set("enable", "1");
        // The creator comes from the current RequestContext, so a request context must be active.
        redConfirm.set("creator", RequestContext.get().getUserId());
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        for (DynamicObject blueItem : blueInvoice.getDynamicObjectCollection("items")) {
            DynamicObject item = items.addNew();
            // The whole blue collection is scanned for each line to settle its numbering; one blue
            // line with seq 0 shifts every line by one.
            item.set("originseq", blueItemIndex(blueInvoice.getDynamicObjectCollection("items"), blueItem));
            item.set("originalinvoiceitemid", blueItem.getPkValue());
            for (String field : new String[]{"rowtype", "goodscode", "goodsname", "specification", "unit", "taxrate",
                    "unitprice", "taxunitprice", "zzstsgl", "taxpremark"}) {
                item.set(field, blueItem.get(field));
            }
            // Only quantity, amount and tax are negated while unit prices stay positive: 2 × 50 =
            // 100 becomes -2 at 50 for -100.
            item.set("num", blueItem.getBigDecimal("num").negate());
            item.set("amount", blueItem.getBigDecimal("amount").negate());
            item.set("tax", blueItem.getBigDecimal("tax").negate());
        }
        // Must run after the copy loop, because it overwrites the party fields set there.
        setBuyerAndSalerInfo(redConfirm, blueInvoice);
        return redConfirm;
    }

    /** 蓝票明细行的行号（红字明细的 originseq，整单与部分红冲共用）：从 1 起，蓝票行号从 0 起时加 1 */
    public static int blueItemIndex(DynamicObjectCollection blueItems, DynamicObject blueItem) {
        // Zero-based detection looks at every line, so seqs 0,1,2 map to 1,2,3 while 1,2,3 stay
        // unchanged.
        boolean startZero = blueItems.stream().anyMatch(item -> 0 == item.getInt("seq"));
        return startZero ? blueItem.getInt("seq") + 1 : blueItem.getInt("seq");
    }

    /**
     * 按机动车、二手车发票全额生成红字确认单（未保存、未上传），由销方录入；红冲原因由单据编码转为税局编码，
     * 明细为车辆一行（同开具蓝票），数量、金额、税额取负。
     */
    public static DynamicObject formatRedConfirmFromVehicle(String orderNo, String redReason, DynamicObject vehicleInvoice, String account) {
        // The serial number is blank and the reason is translated to the bureau code before the
        // generic build; enteridentity is then forced to the seller.
        DynamicObject redConfirm = formatRedConfirm("", orderNo, RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason), vehicleInvoice, account);
        redConfirm.set("enteridentity", "0");
        // Adds the vehicle line: quantity -1, with amount and tax taken from the invoice's header
        // totals and negated.
        DynamicObject item = redConfirm.getDynamicObjectCollection("items").addNew();
        item.set("originseq", 1);
        item.set("goodsname", IssueVehicleInvoiceServiceImpl.getGoodsName(vehicleInvoice));
        item.set("specification", vehicleInvoice.getString("brandmodel"));
        item.set("num", BigDecimal.ONE.negate());
        item.set("amount", vehicleInvoice.getBigDecimal("invoiceamount").negate());
        item.set("taxrate", vehicleInvoice.getString("taxrate"));
        item.set("tax", vehicleInvoice.getBigDecimal("totaltax").negate());
        return redConfirm;
    }

    /**
     * 收购票由购方开具，红字确认单的销方、购方与蓝票互换；其他发票保持蓝票的销方、购方。
     */
    public static void setBuyerAndSalerInfo(DynamicObject redConfirm, DynamicObject blueInvoice) {
        if (!InvoiceSpecialType.isPurchaseType(blueInvoice.getString("specialtype"))) {
            return;
        }
        // Each side is read from the blue invoice, not the bill, so both directions see the
        // original values and the swap never overwrites itself.
        String[][] pairs = {{"salertaxno", "buyertaxno"}, {"salername", "buyername"}, {"saleraddr", "buyeraddr"}, {"salerbank", "buyerbank"}};
        for (String[] pair : pairs) {
            redConfirm.set(pair[0], blueInvoice.get(pair[1]));
            redConfirm.set(pair[1], blueInvoice.get(pair[0]));
        }
    }

    /**
     * 红字确认单在税局办理的纳税人识别号：销方申请取销方税号，购方申请（农产品收购等）取购方税号
     */
    public static String getIssueTaxNo(DynamicObject redConfirm) {
        // The buyer's tax number is used only when the buyer entered the bill and that number is
        // present; otherwise, including a blank buyer number, the seller's.
        if ("1".equals(redConfirm.getString("enteridentity")) && StringUtils.isNotBlank(redConfirm.getString("buyertaxno"))) {
            return redConfirm.getString("buyertaxno");
        }
        return redConfirm.getString("salertaxno");
    }

    /**
     * 红字确认单最近一次的异步查询工单（sim_async_query，按创建时间倒序的第一条），没有时为 null
     */
    public static DynamicObject queryAsyncQueryObj(DynamicObject redConfirm) {
        // Sorted by createtime descending and limited to one row, so only the latest query task is
        // returned.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("sim_async_query", "number,billid,createtime",
                new QFilter("billid", "=", redConfirm.getPkValue()).toArray(), "createtime desc", 1);
        return tasks.length == 0 ? null : tasks[0];
    }

    /**
     * 按红字确认单生成待开红字发票（未保存）：表头取确认单的购销方、金额（负数）与原蓝票，红字信息编号为确认单编号；
     * 明细逐行复制并保留原蓝票行号。
     */
    public static DynamicObject createWaitInvoice(DynamicObject redConfirm) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // The header, negative amounts included, is copied field by field from the confirmation
        // bill.
        for (String field : new String[]{"billno", "salertaxno", "salername", "saleraddr", "salerbank", "buyertaxno",
                "buyername", "buyeraddr", "buyerbank", "buyerproperty", "buyeremail", "buyerphone", "invoicetype",
                "specialtype", "drawer", "account", "remark", "redreason", "originalinvoicecode", "originalinvoiceno",
                "invoiceamount", "totaltax", "totalamount", "systemsource"}) {
            invoice.set(field, redConfirm.get(field));
        }
        Object org = redConfirm.get("org");
        // org may be a loaded reference or a raw id; either way orgid receives the id.
        invoice.set("orgid", org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org);
        invoice.set("infocode", redConfirm.getString("number"));
        invoice.set("govuuid", redConfirm.getString("govuuid"));
        invoice.set("redconfirmbillid", redConfirm.getPkValue());
        invoice.set("issuetype", kd.imc.bdm.common.constant.IssueType.RED_INVOICE.getTypeCode());
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("invoicestatus", "");
        invoice.set("hsbz", "0");
        // Each call gets a fresh order number and current timestamps, so two calls give two
        // separate pending invoices; redConfirmCreateWaitInvoiceLockKey supplies a per-bill key
        // for callers to serialize this.
        invoice.set("orderno", kd.imc.bdm.common.util.UUID.next());
        invoice.set("billdate", new Date());
        invoice.set("createtime", new Date());
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        int seq = 1;
        for (DynamicObject row : redConfirm.getDynamicObjectCollection("items")) {
            DynamicObject item = items.addNew();
            for (String field : new String[]{"rowtype", "goodscode", "goodsname", "specification", "unit", "num",
                    "unitprice", "taxunitprice", "amount", "taxrate", "tax", "taxamount", "zzstsgl", "taxpremark",
                    "originseq", "originalinvoiceitemid"}) {
                item.set(field, row.get(field));
            }
            // Line seq is renumbered from 1 in confirmation order, while originseq keeps the blue
            // invoice's line number.
            item.set("seq", seq++);
        }
        return invoice;
    }

    /** 按红字确认单生成待开发票时的锁 */
    public static String redConfirmCreateWaitInvoiceLockKey(DynamicObject redConfirm) {
        // One key per confirmation id, e.g. id 1001 gives
        // sim_red_confirm_create_wait_invoice_1001.
        return "sim_red_confirm_create_wait_invoice_" + redConfirm.getPkValue();
    }

    /** 原蓝票的旅客运输信息复制到红字确认单（原蓝票没有时不动） */
    public static void dealGetTravlerDataMethod(DynamicObject redConfirm, DynamicObject blueInvoice) {
        // Both copies go through copyEntry, so a blue invoice with no such rows leaves whatever
        // the bill already has.
        copyEntry(blueInvoice, redConfirm, "travelers", "traveler", "travelercardtype", "travelercardno", "traveldate",
                "travelerstartplace", "travelerendplace", "travelertransporttype", "travelerseatclass");
    }

    /** 原蓝票的车船税信息复制到红字确认单（原蓝票没有时不动） */
    public static void dealGetVesselShipDataMethod(DynamicObject redConfirm, DynamicObject blueInvoice) {
        copyEntry(blueInvoice, redConfirm, "vehichevesselships", "policyno", "shipsno", "vehiclecode", "perioddate",
                "periodstartdate", "periodenddate", "vehiclevesselamount", "vehiclelateamount", "vehicletotalamount");
    }

    /**
     * An empty source entry leaves the target untouched; otherwise the target rows are cleared and
     * replaced by copies holding only the listed fields.
     */
    private static void copyEntry(DynamicObject from, DynamicObject to, String entry, String... fields) {
        DynamicObjectCollection rows = from.getDynamicObjectCollection(entry);
        if (rows.isEmpty()) {
            return;
        }
        DynamicObjectCollection target = to.getDynamicObjectCollection(entry);
        target.clear();
        for (DynamicObject row : rows) {
            DynamicObject copy = target.addNew();
            for (String field : fields) {
                copy.set(field, row.get(field));
            }
        }
    }

    /**
     * 上传失败的红字确认单能否删除：按确认单编号到税局查询，税局已有（已录入）时把确认单改为已上传及税局的确认状态并保存，
     * 不能删除；税局没有时可以删除；查询失败时抛出税局的错误信息
     */
    public static boolean isAllowDelFailRedComfrimBill(Object redConfirmId) {
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(redConfirmId, "sim_red_confirm_bill");
        // A missing bill, or one that never got a bureau number, may be deleted without asking the
        // bureau.
        if (redConfirm == null || StringUtils.isBlank(redConfirm.getString("number"))) {
            return true;
        }
        JSONObject request = new JSONObject();
        // The query is filed under getIssueTaxNo with the bill's entry identity, so it searches
        // the same side that submitted.
        request.put("taxNo", getIssueTaxNo(redConfirm));
        request.put("identity", redConfirm.getString("enteridentity"));
        request.put("redConfirmBillNo", redConfirm.getString("number"));
        JSONObject answer = AllEleServiceHelper.callPlatform("allele/red-confirm-query", request);
        // A failed query throws with the bureau message, so an outage never counts as permission
        // to delete.
        if (!AllEleServiceHelper.isSuccess(answer)) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), answer.getString("message"));
        }
        // No data, no list or an empty list means the bureau does not know the number, so deletion
        // is allowed.
        if (answer.getJSONObject("data") == null
                || answer.getJSONObject("data").getJSONArray("list") == null
                || answer.getJSONObject("data").getJSONArray("list").isEmpty()) {
            return true;
        }
        // Only the first listed match is used to mark the bill uploaded with the bureau's status,
        // and it is saved before returning false.
        JSONObject found = answer.getJSONObject("data").getJSONArray("list").getJSONObject(0);
        redConfirm.set("uploadstatus", "1");
        redConfirm.set("confirmstatus", found.getString("redConfirmBillStatus"));
        ImcSaveServiceHelper.save(redConfirm);
        return false;
    }

    /**
     * 按红字确认单生成的待开红字发票（未作废的），没有时为 null
     */
    public static DynamicObject getInvoiceFromRedConfirm(DynamicObject redConfirm) {
        // Records whose invoicestatus is 6 are excluded from the match.
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,issuestatus,invoicestatus",
                new QFilter("redconfirmbillid", "=", redConfirm.getPkValue()).and("invoicestatus", "!=", "6").toArray());
    }
}
