/*
 * Submits a buyer's scan-to-invoice request and starts invoicing along one of three paths.
 * Gift-receipt requests go to giftReceiptIssue, which claims the receipt, copies it into a new
 * sim_vatinvoice, fills in buyer data and item amounts, and queues the invoice. Other requests
 * look up the order number in sim_original_bill. If no bill is found, the request's bill is pushed
 * through BillPushServiceImpl under the system code of the matching scan setting. If a bill is
 * found, the request's buyer data is written onto it, and the bill is saved, validated and handed
 * to the push service's auto-issue routine.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.ScanGuidenceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.openapi.ScanInvoiceVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImpl;

import org.apache.commons.collections.CollectionUtils;

public class QRInvoiceOpenServiceImpl implements OpenApiService {
    private static final Log LOGGER = LogFactory.getLog(QRInvoiceOpenServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A blank data string is not rejected here; it leaves scanInvoiceVo null and is caught by
        // the next check.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRInvoiceOpenServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        ScanInvoiceVo scanInvoiceVo = null;
        if(StringUtils.isNotEmpty(requestVo.getData())){
            scanInvoiceVo = JSON.parseObject(requestVo.getData(),ScanInvoiceVo.class);
        }
        // A request without a bill object fails too, because every path below reads buyer data
        // from it.
        if(scanInvoiceVo == null || scanInvoiceVo.getBill() == null){
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空","QRInvoiceOpenServiceImpl_0","imc-sim-webapi", new Object[0]));
        }
        // The data is parsed again as raw JSON because getBillType is read from the bill node
        // instead of from BillVo.
        JSONObject jsonObject = JSON.parseObject(requestVo.getData());
        String getBillType = jsonObject.getJSONObject("bill").getString("getBillType");
        LOGGER.info("QRInvoiceOpen 入参: " + JSONObject.toJSONString(requestVo));
        BillVo billVo = scanInvoiceVo.getBill();
        // Gift-receipt requests return from here and never touch sim_original_bill.
        if("giftReceipt".equals(scanInvoiceVo.getBillSource())){
            return giftReceiptIssue(scanInvoiceVo, billVo);
        }
        DynamicObject billDO = BusinessDataServiceHelper.loadSingle(
                "sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill",true),
                (new QFilter("billno", "=",scanInvoiceVo.getBillNo()).toArray()));
        BillPushServiceImpl billPushService = new BillPushServiceImpl();
        if (billDO == null) {
            // When getBillType is pushBill, the bill has to exist already, so this case does not
            // fall back to pushing one.
            if("pushBill".equals(getBillType)){
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("提交开票失败，找不到对应的开票申请单","QRInvoiceOpenServiceImpl_3","imc-sim-webapi", new Object[0]));
            }
            // The qrKey picks the scan setting whose systemcode becomes the business system code
            // of the pushed request.
            String qrKey = scanInvoiceVo.getQrKey();
            //没推过，走默认逻辑
            DynamicObject qrKeyDO = BusinessDataServiceHelper.loadSingle(
                    "bdm_scaninvoice_setting",
                    PropertieUtil.getAllPropertiesSplitByComma("bdm_scaninvoice_setting"),
                    (new QFilter("number", "=",qrKey).toArray()));
            if (qrKeyDO == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("提交开票失败，找不到对应的扫码开票配置","QRInvoiceOpenServiceImpl_4","imc-sim-webapi", new Object[0]));
            }
            List<BillVo> billList = new ArrayList<>(1);
            // The bill is marked for automatic invoicing and tied to the scanning user's id, then
            // wrapped in a one-element list, which is the shape sent to the push service as JSON.
            billVo.setAutoInvoice(1);
            billVo.setWxId(scanInvoiceVo.getUserId());
            billList.add(billVo);
            RequestVo pushRequestVo = new RequestVo();
            pushRequestVo.setInterfaceCode(requestVo.getInterfaceCode());
            pushRequestVo.setData(JSON.toJSONString(billList));
            pushRequestVo.setBusinessSystemCode(qrKeyDO.getString("systemcode"));
            //处理开票引导异常场景
            return ScanGuidenceHelper.getFullErrorMsgResultByOrgCode(billPushService.processer(pushRequestVo),false,billVo.getSellerTaxpayerId(),qrKey, billVo.getOrgCode());
        }
        //作废的申请单不能开发票
        if ("1".equals(billDO.getString("validstate"))) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("商家已作废该开票申请单，无法开票，请联系商家处理。", "QRGetBillServiceImpl_20", "imc-sim-webapi", new Object[0]));
        }
        // Buyer fields from the request overwrite the stored ones, even with null when the request
        // leaves them out. Invoice type is overwritten only when it is given.
        billDO.set("buyername", billVo.getBuyerName());
        // Spaces are removed from the tax number and it is upper-cased; for example, " 91ab 12 "
        // becomes "91AB12".
        billDO.set("buyertaxno", billVo.getBuyerTaxpayerId() == null ? null : billVo.getBuyerTaxpayerId().replaceAll(" ","").toUpperCase());
        billDO.set("buyeraddr", billVo.getBuyerAddressAndTel());
        billDO.set("buyerbank", billVo.getBuyerBankAndAccount());
        billDO.set("buyerphone", billVo.getBuyerRecipientPhone());
        billDO.set("buyeremail", billVo.getBuyerRecipientMail());
        billDO.set("buyerproperty", billVo.getBuyerProperty());
        if(StringUtils.isNotBlank(billVo.getInvoiceType())){
            billDO.set("invoicetype", billVo.getInvoiceType());
        }
        billDO.set("wxid", scanInvoiceVo.getUserId());
        billDO.set("invoiceremark", billVo.getRemark());

        if("E09".equals(billDO.getString("specialtype"))) {
            //差旅费回填
            List<BillTravlerInfoVo> travelerList = billVo.getTravelerList();
            // An empty traveler list leaves the stored travelers as they are; a non-empty list
            // replaces them all.
            if (!CollectionUtils.isEmpty(travelerList)) {
                DynamicObjectCollection travelers = billDO.getDynamicObjectCollection("travelers");
                travelers.clear();
                // seq counts only the rows that are kept, so skipped blank travelers leave no
                // gaps. For example, entries A, blank, B get seq 1 and 2.
                int index = 1;
                for (int i = 0; i < travelerList.size(); i++) {
                    BillTravlerInfoVo billTravlerInfoVo = travelerList.get(i);
                    if(org.apache.commons.lang3.StringUtils.isBlank(billTravlerInfoVo.getTraveler())) {
                        continue;
                    }
                    DynamicObject traveler = travelers.addNew();
                    // 对应属性需一致
                    DynamicObjectUtil.bean2DynamicObject(travelerList.get(i), traveler);
                    traveler.set("seq", index);
                    index ++;
                }
            }
        }

        // The bill is saved before validation, so the buyer data stays stored even when validation
        // fails and the method returns early.
        ImcSaveServiceHelper.save(billDO);
        // Only this bill's primary key goes into autoInvoice; autoMerge stays empty and mergeRule
        // is 0.
        Set<Object> autoInvoice = new HashSet<>(1);
        Set<Object> autoMerge = new HashSet<>(1);
        autoInvoice.add(billDO.getPkValue());
        //开票前校验
        BillCheckProcessDto process = new BillCheckProcessDto(true, true);
        ApiResult validResult = BillValidaterHelper.validBillInvoice(billDO, false, process);
        // A failed validation result goes back to the caller unchanged, and no issuing is started.
        if (!validResult.getSuccess()) {
            return validResult;
        }
        int mergeRule = 0;
        billPushService.executeAutoIssueInvoice(autoInvoice,autoMerge,mergeRule,true,null);
        // Success here means invoicing was handed to the auto-issue routine, not that an invoice
        // was issued.
        return ResponseVo.success(ResManager.loadKDString("提交开票成功", "QRInvoiceOpenServiceImpl_1", "imc-sim-webapi", new Object[0]),null);
    }

    /**
     * Turns a gift receipt, found by the request's bill number, into an invoice. Only a receipt in
     * state 1 is converted, and the receipt then moves to state 2. Any other state reports success
     * without doing anything, so a repeated submission does not create a second invoice.
     */
    private ApiResult giftReceiptIssue(ScanInvoiceVo scanInvoiceVo, BillVo billVo) {
        // Only receiptstate is loaded for the state check; the full receipt is loaded further down
        // once it is known to be usable.
        DynamicObject giftReceipt = BusinessDataServiceHelper.loadSingle("sim_gift_receipt", "receiptstate", (new QFilter("billno", "=",scanInvoiceVo.getBillNo()).toArray()));
        if(giftReceipt == null){
            return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("未查询到小票码。", "QRInvoiceOpenServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        if(!"1".equals(giftReceipt.getString("receiptstate"))) {
            return ResponseVo.success(ResManager.loadKDString("提交开票成功", "QRInvoiceOpenServiceImpl_1", "imc-sim-webapi", new Object[0]),null);
        }
        // The same random order number is stored on the receipt and on the new invoice, which
        // links the two records.
        String orderNo = UUID.randomUUID();
        giftReceipt = BusinessDataServiceHelper.loadSingle(giftReceipt.getPkValue(), "sim_gift_receipt");
        giftReceipt.set("buyerphone", billVo.getBuyerRecipientPhone());
        giftReceipt.set("receiptstate", "2");
        giftReceipt.set("orderno", orderNo);
        ImcSaveServiceHelper.save(giftReceipt);
        // 同步发票
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // The helper fills the invoice from the receipt's fields; the sets below then override
        // those values or add ones specific to the invoice.
        DynamicObjectUtil.copyDynamicObject(giftReceipt,invoice,false,true,true);
        // The buyer's remark is appended to the copied remark, and the result is cut to 450
        // characters; for example, 440 plus 20 characters keeps only the first 450.
        String remark = invoice.getString("remark") + (org.apache.commons.lang3.StringUtils.isBlank(billVo.getRemark()) ? "" : billVo.getRemark());
        remark = remark.length() > 450 ? remark.substring(0,450) : remark;
        invoice.set("remark", remark);
        invoice.set("buyername",billVo.getBuyerName());
        invoice.set("buyertaxno", billVo.getBuyerTaxpayerId() == null ? null : billVo.getBuyerTaxpayerId().replaceAll(" ","").toUpperCase());
        invoice.set("buyeraddr", billVo.getBuyerAddressAndTel());
        invoice.set("buyerbank", billVo.getBuyerBankAndAccount());
        invoice.set("buyerphone", billVo.getBuyerRecipientPhone());
        invoice.set("buyeremail", billVo.getBuyerRecipientMail());
        invoice.set("buyerproperty", billVo.getBuyerProperty());
        invoice.set("invoicetype", billVo.getInvoiceType());
        // The invoice amount excludes tax: a total of 113.00 with tax of 13.00 gives 100.00.
        invoice.set("invoiceamount", invoice.getBigDecimal("totalamount").subtract(invoice.getBigDecimal("totaltax")));
        invoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(giftReceipt.get("org")));
        invoice.set("createtime",new Date());
        invoice.set("buyertype","12");
        invoice.set("specialtype","00");
        invoice.set("billdate",giftReceipt.get("createtime"));
        invoice.set("issuetype", "0");
        invoice.set("taxedtype", TaxedTypeEnum.normal.getValue());
        // batchbelong takes the bill number copied from the receipt.
        invoice.set("batchbelong",invoice.getString("billno"));
        invoice.set("issuebillstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
        invoice.set("billstatus", "");
        invoice.set("issuewritebackstatus", "");
        invoice.set("abolishwritebackstatus", "");
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("orderno", orderNo);
        invoice.set("wxid", scanInvoiceVo.getUserId());
        invoice.set("systemsource", giftReceipt.getString("source"));
        DynamicObjectCollection giftReceiptItems = giftReceipt.getDynamicObjectCollection("items");
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        // The all-electronic flag is true when the invoice type is all-electronic or when
        // AllEleAuthHelper.elePaperSetValue returns true for the seller tax number and type. The
        // flag is passed into the unit price calculation.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")) || AllEleAuthHelper.elePaperSetValue(invoice.getString("salertaxno"), invoice.getString("invoicetype"));
        // Items are reworked only when both collections are non-empty. Receipt and invoice items
        // are paired by index, so the goods data for invoice row i comes from receipt row i.
        if(giftReceiptItems != null && invoiceItems != null && giftReceiptItems.size() > 0 && invoiceItems.size() > 0) {
            for(int i = 0; i < invoiceItems.size(); i++) {
                DynamicObject invoiceItem = invoiceItems.get(i);
                if("1".equals(invoiceItem.getString("rowtype"))){
                    // 行类型为1时，上一行的行类型改为2
                    invoiceItems.get(i-1).set("rowtype", "2");
                }
                // The row amount excludes tax: a taxamount of 11.30 with tax of 1.30 gives 10.00.
                // The unit price is then derived from that amount and the quantity.
                BigDecimal amount = invoiceItem.getBigDecimal("taxamount").subtract(invoiceItem.getBigDecimal("tax"));
                invoiceItem.set("amount",amount);
                invoiceItem.set("unitprice",PriceHelper.calcPriceOrNum(amount, invoiceItem.getBigDecimal("num"),isAllEle));
                DynamicObject goodsObject = giftReceiptItems.get(i).getDynamicObject("goodsid");
                if(goodsObject != null) {
                    String[] array = SimpleGoodsNameUtil.getInvoiceItemGoodsNameByCondition(goodsObject);
                    // Goods names are overwritten only when the helper returns exactly two values,
                    // the short name first and the full name second.
                    if(array != null && array.length == 2) {
                        invoiceItem.set("simplegoodsname",array[0]);
                        invoiceItem.set("goodsname",array[1]);
                    }
                }
            }
        }
        // The invoice is saved before it is queued, so the record exists when the queue message is
        // handled.
        ImcSaveServiceHelper.save(invoice);
        //发票提交开票
        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoice});
        // Success means the invoice was queued for issuing, not that it was issued.
        return ResponseVo.success(ResManager.loadKDString("提交开票成功", "QRInvoiceOpenServiceImpl_1", "imc-sim-webapi",new Object[0]),null);
    }

}
