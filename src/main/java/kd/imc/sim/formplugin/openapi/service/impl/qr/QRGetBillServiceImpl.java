/*
 * Answers a QR-code scan with the bill data a scan-to-invoice page needs, or with an error result.
 * processer parses the request and routes it. Gift receipts go to queryGiftReceipt. A stored
 * original bill for the scanned bill number is returned after amount and state checks. Otherwise
 * oldScan builds a bill from the QR key's default goods or from an ERP GET.ORDER reply, setBill
 * fills seller, device and default fields, and checkAndSetBill validates the result. Each success
 * response puts a qrViewSetting object beside the bill fields, and failures on the QR-key path are
 * wrapped by ScanGuidenceHelper with the key's tax number.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.ScanApiErrCodeEnum;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.ScanGuidenceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.openapi.CallbackResponseVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsg2Erp;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.openapi.ScanInvoiceVo;
import kd.imc.sim.common.vo.openapi.SendErpVo;
import kd.imc.sim.formplugin.openapi.check.BaseCheckService;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.helper.ScanApiHelper;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements processer for the abstract QR bill service; getQrViewSetting and setComboEnum, called
 * below, are inherited from that parent type.
 */
public class QRGetBillServiceImpl extends AbstractQrGetBillService {

    private static final Log LOGGER = LogFactory.getLog(QRGetBillServiceImpl.class);

    /**
     * Reports every problem as a failed ApiResult instead of throwing. Blank data, or JSON that
     * parses to null, fails before the try block, and any exception raised after parsing is caught
     * and turned into a failure that carries the exception message.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        if(null == requestVo || StringUtils.isBlank(requestVo.getData())){
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空","QRGetBillServiceImpl_0","imc-sim-webapi"));
        }
        ScanInvoiceVo scanInvoiceVo = null;
        if(StringUtils.isNotEmpty(requestVo.getData())){
            scanInvoiceVo = JSON.parseObject(requestVo.getData(), ScanInvoiceVo.class);
        }
        if(scanInvoiceVo==null){
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),ResManager.loadKDString("数据传入为空","QRGetBillServiceImpl_0","imc-sim-webapi"));
        }
        LOGGER.info("QRGetBill 入参：" + requestVo.getData());

        // Declared outside the try so the catch blocks can tell whether the key record was already
        // loaded; only then is the error enriched with the key's tax number and qrKey.
        DynamicObject qrKeyDO = null;
        try {
            //验证金额
            if (MathUtils.isZero(scanInvoiceVo.getAmount())) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("扫码开票金额不能为0。","QRGetBillServiceImpl_1","imc-sim-webapi"));
            }
            //如果是小票查询
            if ("giftReceipt".equals(scanInvoiceVo.getBillSource())) {
                return queryGiftReceipt(scanInvoiceVo);
            }
            //1、交易类型以及抬头
            qrKeyDO = ScanApiHelper.getQrKeyDynamicObject(scanInvoiceVo.getQrKey());
            //交易类型
            if ("0".equals(qrKeyDO.getString("scantype"))) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("扫码提交抬头的“qrKey”不支持查询订单。","QRGetBillServiceImpl_2","imc-sim-webapi"));
            }
            JSONObject qrJSON = getQrViewSetting(qrKeyDO);
            // A stored original bill under the scanned bill number takes priority over both
            // default goods and ERP pulling.
            DynamicObject originalBill = ScanApiHelper.getOriginalBillDynamicObject(scanInvoiceVo.getBillNo());
            if (originalBill != null) {
                // compareTo ignores scale, so 100 and 100.00 match, while 100.00 against 99.99
                // fails the scan.
                if (scanInvoiceVo.getAmount().compareTo(originalBill.getBigDecimal("totalamount")) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("“二维码金额”与“订单金额”不一致，请检查。","QRGetBillServiceImpl_3","imc-sim-webapi"));
                }
                if ("1".equals(originalBill.getString("validstate"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("商家已作废该开票申请单，无法开票，请联系商家处理。","QRGetBillServiceImpl_20","imc-sim-webapi"));
                }
                //将原始订单信息转换成bean
                BillVo billVo = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, originalBill);
                // System source comes from the key, and the creator is blanked before the bill is
                // sent back.
                billVo.setSystemSource(qrKeyDO.getString("systemcode"));
                billVo.setCreator("");
                String invoiceType = originalBill.getString("invoicetype");
                // The key's invoice type is used when the bill has none, and it always wins when
                // the SCAN_INVOICETYPE setting is "1".
                if (StringUtils.isEmpty(invoiceType) || "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.SCAN_INVOICETYPE))) {
                    invoiceType = qrKeyDO.getString("invoicetype");
                }
                billVo.setInvoiceTypes(invoiceType, qrKeyDO.getString("eqinfotaxno"), qrKeyDO.getString("eqinfono"));
                LOGGER.info("QRGetBill 开票申请单数据 "+ JSON.toJSONString(billVo));
                // Round-tripping through a JSON string gives a mutable JSONObject, so extra keys
                // can sit beside the bill fields; getBillType marks this path as pushBill.
                JSONObject billJSON = JSONObject.parseObject(JSON.toJSONString(billVo));
                billJSON.put("qrViewSetting", qrJSON);
                //拉取类型
                billJSON.put("getBillType", "pushBill");

                // For E09 bills the two traveler flags from the scan_invoice configuration are
                // added to qrJSON. qrJSON is already stored under qrViewSetting, so the flags
                // still reach the response, together with the cardTypeEnum entry built from the
                // sim_original_bill field travelers.travelercardtype.
                if ("E09".equals(originalBill.getString("specialtype"))) {
                    qrJSON.put("travelerShow", "1".equals(ImcConfigUtil.getValue("scan_invoice", "travelerShow")));
                    qrJSON.put("travelerRequired", "1".equals(ImcConfigUtil.getValue("scan_invoice", "travelerRequired")));
                    setComboEnum(billJSON, "cardTypeEnum", "sim_original_bill", "travelers.travelercardtype");
                }
                return ResponseVo.success(billJSON.toJSONString());
            } else {
                //无开票申请单，走默认商品或ERP拉单
                ApiResult result = oldScan(scanInvoiceVo, qrKeyDO);
                if (result.getSuccess()) {
                    JSONObject resultJSON = JSONObject.parseObject(result.getData().toString());
                    resultJSON.put("qrViewSetting", qrJSON);
                    return ResponseVo.success(resultJSON.toString());
                } else {
                    // oldScan failures keep their own error code and message but are passed
                    // through the guidance helper with the key's tax number and qrKey.
                    return ScanGuidenceHelper.getFullErrorMsgResult(ResponseVo.fail(result.getErrorCode(), result.getMessage()), false, qrKeyDO.getString("eqinfotaxno"), scanInvoiceVo.getQrKey(), 0L);
                }
            }

        } catch (KDBizException e) {
            if (null != qrKeyDO) {
                return ScanGuidenceHelper.getFullErrorMsgResult(ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage()), false, qrKeyDO.getString("eqinfotaxno"), scanInvoiceVo.getQrKey(), 0L);
            }
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        } catch (Exception e) {
            if (null != qrKeyDO) {
                return ScanGuidenceHelper.getFullErrorMsgResult(ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage()), false, qrKeyDO.getString("eqinfotaxno"), scanInvoiceVo.getQrKey(), 0L);
            }
            // The stack trace is logged only on this branch, where no key record was loaded.
            LOGGER.error("QRGetBill Exception ", e);
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
    }

    /**
     * Builds the bill for a gift receipt found by bill number. Receipt states decide the outcome:
     * "3" and "4" fail as invalid; a past expiry date moves a receipt to "4" unless it is in "2";
     * and "2" requires the linked invoice to be issued. The allowed invoice types and the org's QR
     * display settings are added to the bill.
     */
    private ApiResult queryGiftReceipt(ScanInvoiceVo scanInvoiceVo) {
        // This query, with an empty select list, only locates the record; the record is reloaded
        // below by its primary key.
        DynamicObject giftReceipt = BusinessDataServiceHelper.loadSingle("sim_gift_receipt", "",
                new QFilter("billno", "=", scanInvoiceVo.getBillNo()).toArray());
        if (giftReceipt == null) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("未查询到对应的小票码订单。","QRGetBillServiceImpl_4","imc-sim-webapi"));
        }
        //查询一下小票信息。
        giftReceipt = BusinessDataServiceHelper.loadSingle(giftReceipt.getPkValue(), "sim_gift_receipt");
        String receiptState = giftReceipt.getString("receiptstate");
        if ("3".equals(receiptState)) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("该小票码已失效，请咨询商家。","QRGetBillServiceImpl_6","imc-sim-webapi"));
        }

        // For a state "4" receipt from billcenter, the linked sim_isomerism_bill_data row has
        // giftbillno and giftstatus cleared before the failure is returned; state "3" leaves that
        // link untouched.
        if ("4".equals(receiptState)) {

            //清除小票码的标识。
            if("billcenter".equals(giftReceipt.getString("source"))){
                //更新小票关联的标识
                DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_isomerism_bill_data", String.join(",", "giftbillno", "giftstatus"),
                        new QFilter("id", "=", giftReceipt.getLong("billcenterid")).toArray());
                if (bill != null) {
                    bill.set("giftbillno", "");
                    bill.set("giftstatus", "");
                    ImcSaveServiceHelper.update(bill);
                }
            }

            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("该小票码已失效，请咨询商家。","QRGetBillServiceImpl_6","imc-sim-webapi"));
        }
        Date expiringDate = giftReceipt.getDate("expiringdate");
        // An expired receipt is saved as "4" and fails now, and the next query takes the state-"4"
        // branch, which is where a billcenter link gets cleared. Receipts in state "2" never
        // expire by date.
        if (expiringDate != null && new Date().after(expiringDate) && !"2".equals(receiptState)) {
            //更新为已失效。
            giftReceipt.set("receiptstate", "4");
            ImcSaveServiceHelper.save(giftReceipt);
            return ResponseVo.fail(ErrorType.FAIL.getCode(),ResManager.loadKDString("该小票码已失效，请咨询商家。","QRGetBillServiceImpl_6","imc-sim-webapi"));
        }
        //组织开票参数
        BillVo billVo = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, giftReceipt);
        //不含税金额 = 含税金额 - 税额
        billVo.setTotalAmount(billVo.getIncludeTaxAmount().subtract(billVo.getTotalTaxAmount()));
        // The buyer property is always forced to 0 for gift receipts.
        billVo.setBuyerProperty(Integer.parseInt("0"));


        //商品信息
        DynamicObjectCollection items = giftReceipt.getDynamicObjectCollection("items");
        // Detail lines carry only the goods name and line property; a rowtype of 0 becomes 2, and
        // any other value, such as 1, is kept.
        List<BillDetailVo> billDetails = new ArrayList<>(items.size());
        for (DynamicObject item : items) {
            BillDetailVo billDetail = new BillDetailVo();
            billDetail.setGoodsName(item.getString("goodsname"));
            billDetail.setLineProperty(item.getInt("rowtype"));
            if(billDetail.getLineProperty()==0){
                billDetail.setLineProperty(2);
            }
            billDetails.add(billDetail);
        }
        billVo.setBillDetail(billDetails);
        // For state "2" the invoice is found by the receipt's order number. A failed issue status
        // and any status other than ok each return their own failure, and only an issued invoice
        // sets validState 2 and the wxid.
        if ("2".equals(receiptState)) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "issuestatus", "wxid"),
                    new QFilter("orderno", "=", giftReceipt.getString("orderno")).toArray());
            if (invoice == null) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("未查询到发票信息","QRGetBillServiceImpl_7","imc-sim-webapi"));
            }
            String issueStatus = invoice.getString("issuestatus");
            if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("开票失败，请联系商家重新开票。","QRGetBillServiceImpl_8","imc-sim-webapi"));
            }
            if (!IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("开票中，请耐心等待，长时间处于“开票中”请联系商家。","QRGetBillServiceImpl_9","imc-sim-webapi"));
            }
            billVo.setValidState(Integer.parseInt("2"));
            //微信id
            billVo.setWxId(invoice.getString("wxid"));
        }


        //获取二维码配置的信息：各选项的显示、必填以及备注提示语
        DynamicObject giftSetting = BusinessDataServiceHelper.loadSingle("bdm_st_qr_code_manage",
                String.join(",", "phonedisplayflag", "phonerequiredflag", "emaildisplayflag",
                        "emailrequiredflag", "remarkdisplayflag", "remarktips", "invoicetype"),
                new QFilter("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(giftReceipt.get("org"))).toArray());

        // Maps each allowed invoice type code to the same constant amount.
        Map<String, BigDecimal> map = new HashMap<>(10);
        //获取可用的发票类型
        String availableInvoiceType = giftReceipt.getString("availableinvoicetype");
        // Splitting trims and drops blanks, so "a, ,b" gives [a, b] and an empty string gives an
        // empty list.
        List<String> invoiceTypeList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(availableInvoiceType);
        if (!"billcenter".equals(giftReceipt.getString("source"))) {

            //如果发票类型为空，取二维码的控制发票类型
            if (CollectionUtils.isEmpty(invoiceTypeList) && giftSetting != null && StringUtils.isNotBlank(giftSetting.getString("invoicetype"))) {
                invoiceTypeList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(giftSetting.getString("invoicetype"));
            }

            //仍为空时，所有的发票类型都能开
            if (CollectionUtils.isEmpty(invoiceTypeList)) {
                //所有发票类型
                map.put(InvoiceType.ALL_E_NORMAL.getTypeCode(), new BigDecimal("99999999999"));
                // With no types from either source, all four listed types are put into the map.
                map.put(InvoiceType.ALL_E_SPECIAL.getTypeCode(), new BigDecimal("99999999999"));
                map.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), new BigDecimal("99999999999"));
                map.put(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), new BigDecimal("99999999999"));
            } else {
                // 小票码可开票的发票类型中不包含原来的发票类型时，取原来的发票类型
                if (!invoiceTypeList.contains(billVo.getInvoiceType())) {
                    map.put(billVo.getInvoiceType(), new BigDecimal("99999999999"));
                }
                //把可开票的发票类型放入
                for (String invoiceType : invoiceTypeList) {
                    // Listed codes for which InvoiceType.getInvoiceDesc returns blank are dropped.
                    if (StringUtils.isNotBlank(InvoiceType.getInvoiceDesc(invoiceType))) {
                        map.put(invoiceType, new BigDecimal("99999999999"));
                    }
                }
            }
        } else {
            //来源是开票中心的，按小票上的可开票类型全部放入
            for (String invoiceType : invoiceTypeList) {
                map.put(invoiceType, new BigDecimal("99999999999"));
            }
        }

        billVo.setInvoiceTypes(map);
        JSONObject resultJSON = JSONObject.parseObject(JSON.toJSONString(billVo));
        resultJSON.put("qrViewSetting", getQrConfig(giftSetting));
        return ResponseVo.success(resultJSON.toString());
    }

    /**
     * 获取二维码显示配置
     */
    private JSONObject getQrConfig(DynamicObject giftSetting) {
        // Copies the six display, required and tip fields; a null setting gives an empty object.
        JSONObject qrJSON = new JSONObject();
        if (giftSetting != null) {
            qrJSON.put("phonedisplayflag", giftSetting.getString("phonedisplayflag"));
            qrJSON.put("phonerequiredflag", giftSetting.getString("phonerequiredflag"));
            qrJSON.put("emaildisplayflag", giftSetting.getString("emaildisplayflag"));
            qrJSON.put("emailrequiredflag", giftSetting.getString("emailrequiredflag"));
            qrJSON.put("remarkdisplayflag", giftSetting.getString("remarkdisplayflag"));
            qrJSON.put("remarktips", giftSetting.getString("remarktips"));
        }
        return qrJSON;
    }

    /**
     * Builds a bill either from the key's default goods or from the ERP order reply. It then fills
     * shared fields in setBill and validates them in checkAndSetBill. Data on success is the bill
     * as a JSON string.
     */
    public ApiResult oldScan(ScanInvoiceVo scanInvoiceVo, DynamicObject qrKeyDO) {

        //抬头支持按照默认商品开票, 优先走默认商品逻辑
        BillVo billVo;
        if (qrKeyDO.getBoolean("defaultgoods")) {
            //组合开票信息
            billVo = defaultGoodsConvert2BillVo(qrKeyDO, scanInvoiceVo);
            LOGGER.info("QR.GET.BILL-默认开票项数据：" + JSON.toJSONString(billVo));
        } else {
            String operate = "GET.ORDER";
            //组织参数发送到ERP拉取订单信息
            CallbackResponseVo resp = SendMsg2Erp.send(qrKeyDO.getString("systemcode"), operate, scanInvoiceVo.getBillNo());
            // Any ERP reply code other than OK is passed back unchanged with the ERP message.
            if (!ApiErrCodeEnum.OK.getCode().equals(resp.getCode())) {
                return ResponseVo.fail(resp.getCode(), resp.getMessage());
            }
            BillScanErpVo scanErpVo = JSON.parseObject(resp.getData(), BillScanErpVo.class);
            if (1 == scanErpVo.getCancalState()) {
                return ResponseVo.fail(ApiErrCodeEnum.QR_ORDER_CANCAL.getCode(), ApiErrCodeEnum.QR_ORDER_CANCAL.getMsg());
            }
            // A blank seller tax number from the ERP is accepted; a non-blank one must equal the
            // key's eqinfotaxno.
            if (StringUtils.isNotBlank(scanErpVo.getSellerTaxpayerId()) && !scanErpVo.getSellerTaxpayerId().equals(qrKeyDO.getString("eqinfotaxno"))) {
                return ResponseVo.fail(ApiErrCodeEnum.QR_ORDER_CANCAL.getCode(), ResManager.loadKDString("二维码key值对应税号和订单税号不一致，请联系商家提供新的二维码。","QRGetBillServiceImpl_17","imc-sim-webapi"));
            }
            billVo = erpBillWarpData(scanErpVo);
            LOGGER.info("QR.GET.BILL-拉取的开票单：" + JSON.toJSONString(billVo));
        }
        // setBill must run first, because checkAndSetBill reads the device number, seller tax
        // number, drawer, payee and reviewer that setBill fills.
        setBill(billVo, qrKeyDO, scanInvoiceVo);

        //校验开票数据
        ApiResult apiResult = checkAndSetBill(billVo);
        if (!apiResult.getSuccess()) {
            // The ERP is told about the validation error only when the request carries a
            // systemCode; the key's systemcode is not used for this.
            if (StringUtils.isNotEmpty(scanInvoiceVo.getSystemCode())) {
                SendMsg2Erp.callBackMsg(scanInvoiceVo.getSystemCode(), "ORDER.STATUS", SendErpVo.createMsg("bill.check.error", apiResult.getMessage(), qrKeyDO.getString("eqinfotaxno"), scanInvoiceVo.getBillNo()));
            }
            return apiResult;
        }
        return ResponseVo.success(JSON.toJSONString(billVo));

    }

    /**
     * BeanUtils.copyProperties takes the destination first and copies same-named properties from
     * the ERP object. totalAmount then comes from billAmount. If copying throws, the ERP object
     * itself, a BillVo subtype, is returned.
     */
    private BillVo erpBillWarpData(BillScanErpVo scanErpVo)  {

        try {
            BillVo billVo = new BillVo();
            BeanUtils.copyProperties( billVo,scanErpVo);
            billVo.setTotalAmount(scanErpVo.getBillAmount());
            return billVo;
        }catch (Exception e){
            LOGGER.error("移动端单据转换异常",e);
        }
        return scanErpVo;
    }

    private void warpSaleInfo(BillVo bill, DynamicObject qrKeyDO) {
        // The bill date is always today, formatted yyyy-MM-dd.
        bill.setBillDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        String taxNo = qrKeyDO.getString("eqinfotaxno");
        String orgCode = bill.getOrgCode();

        // Seller name, tax number, address and bank details all come from the sale info for the
        // key's tax number and the bill's org code.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByTaxNoAndOrgCode(taxNo, orgCode);

        bill.setSellerName(saleInfo.getSaleName());
        bill.setSellerTaxpayerId(saleInfo.getSaleTaxNo());
        bill.setSellerAddressAndTel(saleInfo.getSaleAddrAndPhone());
        bill.setSellerBankAndAccount(saleInfo.getSaleBankAndBankAcc());
    }

    public void setBill(BillVo billVo, DynamicObject qrKeyDO, ScanInvoiceVo scanInvoiceVo) {
        billVo.setBillNo(scanInvoiceVo.getBillNo());
        billVo.setDeviceNo(qrKeyDO.getString("eqinfono"));
        warpSaleInfo(billVo, qrKeyDO);
        // Only an empty drawer triggers the equipment lookup, and that lookup then overwrites
        // payee and reviewer as well.
        if (StringUtils.isEmpty(billVo.getDrawer())) {
            DynamicObject equipmentDO = EquipmentUtil.getEquipmentDynamicObjectByDevNo(qrKeyDO.getString("eqinfono"),
                    qrKeyDO.getString("eqinfotaxno"));
            billVo.setDrawer(equipmentDO.getString("drawer"));
            billVo.setPayee(equipmentDO.getString("payee"));
            billVo.setReviewer(equipmentDO.getString("reviewer"));
        }
        if (billVo.getDeduction() != null && billVo.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
            billVo.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
        }
        // Invoice types are always reset from the key, so types that came from the ERP copy do not
        // survive.
        billVo.setInvoiceTypes(qrKeyDO.getString("invoicetype"), qrKeyDO.getString("eqinfotaxno"), qrKeyDO.getString("eqinfono"));
        // The bill's tax rate is taken from the first detail line, when there is one.
        if (CollectionUtils.isNotEmpty(billVo.getBillDetail())) {
            // Details without a privilegeFlag default to 0 below; existing values are kept.
            billVo.setTaxRate(billVo.getBillDetail().get(0).getTaxRate());
        }
        billVo.setAutoInvoice(1);
        billVo.setPriority(1);
        billVo.setBillProperty(1);
        if (billVo.getDeduction() != null && billVo.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
            billVo.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
        }
        if (billVo.getBillDetail() != null) {
            billVo.getBillDetail().forEach(detailVo -> {
                if (detailVo.getPrivilegeFlag() == null) {
                    detailVo.setPrivilegeFlag(Integer.valueOf("0"));
                }
            });
        }
    }

    /**
     * Builds a one-line bill from the key's goods code, name and tax rate, with the scanned amount
     * treated as tax-inclusive. Goods missing from bdm_goods_info throw a KDBizException, which
     * processer reports with guidance.
     */
    public BillVo defaultGoodsConvert2BillVo(DynamicObject qrKeyDO, ScanInvoiceVo scanInvoiceVo) {
        BillVo bill = new BillVo();
        bill.setBillNo(scanInvoiceVo.getBillNo());
        bill.setBillDetail(new ArrayList<>(1));
        //与二维码信息一致
        String goodsCode = qrKeyDO.getString("goodscode");
        String goodsName = qrKeyDO.getString("goodsname");
        bill.setTaxationStyle(TaxedTypeEnum.normal.getValue());
        bill.setSystemSource(qrKeyDO.getString("systemcode"));
        //默认传入二维码绑定的机器编号
        bill.setDeviceNo(qrKeyDO.getString("eqinfono"));
        bill.setAutoInvoice(1);
        bill.setIncludeTaxFlag(1);
        bill.setIncludeTaxAmount(scanInvoiceVo.getAmount());
        //默认商品税率取的二维码的税率
        bill.setTaxRate(qrKeyDO.getString("taxrate"));
        //校验是否存在对应编码和名称的商品
        QFilter filter = new QFilter("number", "=", goodsCode);
        filter.and("name", "=", goodsName);
        DynamicObject goodInfo = BusinessDataServiceHelper.loadSingle("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, filter.toArray());
        BillDetailVo billDetailVo = new BillDetailVo();
        billDetailVo.setLineProperty(2);
        //默认行号=1
        billDetailVo.setDetailRowNo(1);
        if (null != goodInfo) {
            setBillData(qrKeyDO, scanInvoiceVo, bill, goodInfo, billDetailVo);
            bill.getBillDetail().add(billDetailVo);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("商品编码“%s”不存在。","QRGetBillServiceImpl_10","imc-sim-webapi"), goodsCode));
        }
        return bill;
    }

    /**
     * 设置开票信息
     *
     * @param qrKeyDO       二维码信息
     * @param scanInvoiceVo 传参
     * @param bill          开票vo
     * @param goodInfo      商品信息
     * @param billDetailVo  开票单明细信息
     */
    public void setBillData(DynamicObject qrKeyDO, ScanInvoiceVo scanInvoiceVo, BillVo bill, DynamicObject goodInfo, BillDetailVo billDetailVo) {
        BigDecimal includeTaxAmount = scanInvoiceVo.getAmount();
        // The net amount is the gross divided by one plus the rate, rounded half up to two places,
        // and the tax is the difference: 113.00 at 0.13 gives 100.00 and 13.00, and 100.00 at 0.06
        // gives 94.34 and 5.66.
        BigDecimal amount = includeTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal(qrKeyDO.getString("taxrate"))), 2, BigDecimal.ROUND_HALF_UP);
        bill.setTotalAmount(amount);
        BigDecimal tax = includeTaxAmount.subtract(amount);
        bill.setTotalTaxAmount(tax);
        billDetailVo.setGoodsCode(qrKeyDO.getString("goodscode"));
        billDetailVo.setGoodsName(qrKeyDO.getString("goodsname"));
        billDetailVo.setSpecification(goodInfo.get("specifications") + "");
        //单位
        billDetailVo.setUnits(goodInfo.get("unit") + "");
        //取商品设置的单价，isinclusive决定price是否含税
        String price = goodInfo.get("price") + "";
        // A zero price, printed as "0" or in a form such as "0E-10", skips price and quantity,
        // leaving them unset on the line.
        if (StringUtils.isNotBlank(price) && !"0".equals(price) && !price.startsWith("0E")) {
            // When isinclusive is "1", price holds the tax-inclusive unit price and prices the net
            // one; otherwise the two swap roles.
            if ("1".equals(goodInfo.get("isinclusive") + "")) {
                //商家设置的是含税单价
                billDetailVo.setIncludeTaxPrice(goodInfo.get("price") + "");
                billDetailVo.setPrice(goodInfo.get("prices") + "");
                // Quantity comes from the tax-inclusive amount and tax-inclusive price, so both
                // sides of the calculation use the same tax basis.
                BigDecimal num = UnitPriceHelper.calcNum(bill.getIncludeTaxAmount(), new BigDecimal(billDetailVo.getIncludeTaxPrice()));
                billDetailVo.setQuantity(num.toPlainString());
            } else {
                //商家设置的是不含税单价
                billDetailVo.setIncludeTaxPrice(goodInfo.get("prices") + "");
                billDetailVo.setPrice(goodInfo.get("price") + "");
                // Here the net total is paired with the net unit price.
                BigDecimal num = UnitPriceHelper.calcNum(bill.getTotalAmount(), new BigDecimal(billDetailVo.getPrice()));
                billDetailVo.setQuantity(num.toPlainString());
            }
        }
        //税收分类编码
        billDetailVo.setRevenueCode(goodInfo.getDynamicObject("taxcode").getString("number"));
        String priFlag = goodInfo.get("privilegeflag") + "";
        // An empty privilege flag becomes 0; any other value is parsed as an integer.
        billDetailVo.setPrivilegeFlag(StringUtils.isEmpty(priFlag) ? 0 : Integer.parseInt(priFlag));
        billDetailVo.setPrivilegeContent(goodInfo.get("privilegetype") + "");
        billDetailVo.setIncludeTaxAmount(scanInvoiceVo.getAmount());
        billDetailVo.setAmount(amount);
        billDetailVo.setTaxRate(qrKeyDO.getString("taxrate"));
        billDetailVo.setTaxAmount(tax);
    }


    /**
     * Returns the first failing check in a fixed order: device, org, seller record, seller
     * validation, drawer, payee and reviewer, then the detail lines. As a side effect it sets
     * billProperty and orgId on the bill.
     */
    private ApiResult checkAndSetBill(BillVo billVo) {
        billVo.setBillProperty(1);
        // 校验开票机信息
        VerifyResult devResult = BaseCheckService.checkDevNo(billVo.getDeviceNo(), billVo.getSellerTaxpayerId());
        if (!devResult.isSucceed()) {
            return ResponseVo.fail(devResult.getCode(), devResult.getDesc());
        }
        // 校验OrgId信息
        Map<String, String> orgInfo = ApiVerifyUtil.checkAndFillOrgCode(billVo.getSellerTaxpayerId(), billVo.getOrgCode(), billVo.getDeviceNo());
        if (StringUtils.isNotEmpty(orgInfo.get("checkMsg"))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]存在错误[%2$s]","QRGetBillServiceImpl_11","imc-sim-webapi"), billVo.getBillNo(), orgInfo.get("checkMsg")));
        }
        // orgId comes from the map filled by checkAndFillOrgCode, and is read only after its
        // checkMsg was found empty.
        billVo.setOrgId(Long.valueOf(orgInfo.get("orgId")));
        QFilter qFilter = new QFilter("number", "=", billVo.getSellerTaxpayerId());

        DynamicObject seller = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"), qFilter.toArray());
        if (null == seller) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]销方纳税人识别号[%2$s]未在平台维护","QRGetBillServiceImpl_12","imc-sim-webapi"), billVo.getBillNo(), billVo.getSellerTaxpayerId()));
        }
        qFilter = new QFilter("taxno", "=", billVo.getSellerTaxpayerId()).and("ischeck", "=", "1");
        // The invoice setting is filtered to ischeck "1" and may be null when passed to
        // validBillSeller.
        DynamicObject sellerInvoiceSetting = BusinessDataServiceHelper.loadSingle("sim_invoice_setting",
                "invoiceaddr,openuserbank", qFilter.toArray());
        if (!billVo.getSellerTaxpayerId().equals(seller.getString("number"))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), ResManager.loadKDString("单据编号传入的销方纳税人识别号不一致，请检查。","QRGetBillServiceImpl_13","imc-sim-webapi"));
        }
        ApiResult validResult = BillValidaterHelper.validBillSeller(billVo, seller, sellerInvoiceSetting, ValidTypeEnum.BILL);
        if (!validResult.getSuccess()) {
            return validResult;
        }
        // Names must be valid GBK and at most 16 GBK bytes; most Chinese characters take two bytes
        // in GBK, so 8 pass and 9 fail.
        if (StringUtils.isNotBlank(billVo.getDrawer())
                && (!GBKUtils.checkValidGbk(billVo.getDrawer())
                || GBKUtils.getGBKLength(billVo.getDrawer()) > 16)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]开票人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节","QRGetBillServiceImpl_14","imc-sim-webapi"),
                            billVo.getBillNo(), billVo.getDrawer(), 16));
        }
        if (StringUtils.isNotBlank(billVo.getPayee())
                && (!GBKUtils.checkValidGbk(billVo.getPayee())
                || GBKUtils.getGBKLength(billVo.getPayee()) > 16)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]收款人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节","QRGetBillServiceImpl_15","imc-sim-webapi"),
                            billVo.getBillNo(), billVo.getPayee(), 16));
        }
        if (StringUtils.isNotBlank(billVo.getReviewer())
                && (!GBKUtils.checkValidGbk(billVo.getReviewer())
                || GBKUtils.getGBKLength(billVo.getReviewer()) > 16)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]复核人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节","QRGetBillServiceImpl_16","imc-sim-webapi"),
                            billVo.getBillNo(), billVo.getReviewer(), 16));
        }
        // 校验发票明细
        if (CollectionUtils.isEmpty(billVo.getBillDetail())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(), ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getMsg());
        }
        validResult = BillValidaterHelper.validBillDetailEntrance(billVo, ValidTypeEnum.BILL);
        if (!validResult.getSuccess()) {
            return validResult;
        }

        return ResponseVo.success("success");
    }


}
