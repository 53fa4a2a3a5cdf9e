/*
 * Turns a quick-red API request against an issued blue invoice into a partial red-letter
 * confirmation bill (sim_red_confirm_bill), saves it, submits it to the tax bureau and, when the
 * bureau needs no confirmation, creates the red invoice and queues it for issuing. doPartRed is
 * the entry point: it rejects reason "01" and wrong vessel/vehicle units, then either reuses the
 * single existing bill with the request's serial number or builds a new header, traveler rows,
 * vessel rows and lines. Line building matches each request line to one blue line and keeps a
 * per-blue-line map of remaining red amount, so later request lines see what earlier ones used.
 * mergeRedItem then folds lines that hit the same blue line, and commitRedConfirmAndIssueInvoice
 * saves, submits and issues.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.enums.AllEPrivilegeTypeEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;
import kd.imc.sim.formplugin.openapi.service.impl.alle.AllEQuickRedInvoiceServiceImpl;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.PartRedBlueItem;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * Keeps no state besides the logger, so the bill being built is passed from method to method as a
 * parameter. doPartRed returns header-level failures as an ApiResult, while line matching, saving
 * and submission raise MsgException instead.
 */
public class PartRedService {
    private final Log log = LogFactory.getLog(PartRedService.class);

    /**
     * Null request parts become "". Address and phone, and bank and account, are then joined with
     * no separator, e.g. address "Road 1" and phone "0101" give "Road 10101". A pair is written
     * only when the joined text is not blank, so an existing bill keeps its stored value when the
     * request carries neither part.
     */
    public static void setAddrBankInfo(DynamicObject redConfirm, AllEQuickRedRequestDTO quickRequest) {
        //地址电话 银行账号
        String bueyerAddr = null == quickRequest.getBuyerAddress() ? "" : quickRequest.getBuyerAddress();
        String bueryTel = null == quickRequest.getBuyerTel() ? "" : quickRequest.getBuyerTel();
        String buyerBank = null == quickRequest.getBuyerBank() ? "" : quickRequest.getBuyerBank();
        String account = null == quickRequest.getBuyerBankAccount() ? "" : quickRequest.getBuyerBankAccount();
        String sellerAddress = null == quickRequest.getSellerAddress() ? "" : quickRequest.getSellerAddress();
        String sellerTel = null == quickRequest.getSellerTel() ? "" : quickRequest.getSellerTel();
        String sellerBank = null == quickRequest.getSellerBank() ? "" : quickRequest.getSellerBank();
        String sellerAccount = null == quickRequest.getSellerBankAccount() ? "" : quickRequest.getSellerBankAccount();
        if (StringUtils.isNotBlank(bueyerAddr + bueryTel)) {
            redConfirm.set("buyeraddr", bueyerAddr + bueryTel);
        }
        if (StringUtils.isNotBlank(buyerBank + account)) {
            redConfirm.set("buyerbank", buyerBank + account);
        }

        if (StringUtils.isNotBlank(sellerAddress + sellerTel)) {
            redConfirm.set("saleraddr", sellerAddress + sellerTel);
        }

        if (StringUtils.isNotBlank(sellerBank + sellerAccount)) {
            redConfirm.set("salerbank", sellerBank + sellerAccount);
        }
    }

    /**
     * Returns a failure ApiResult for header problems: the red reason, vehicle units, a duplicate
     * or mismatched bill number, or a bad privilege code. Otherwise it hands the bill to
     * commitRedConfirmAndIssueInvoice, where isLogin decides whether the bill is only saved or
     * also submitted.
     */
    public ApiResult doPartRed(DynamicObject blueInvoiceDO, String systemCode, AllEQuickRedRequestDTO quickRequest, SaleInfo saleInfo, boolean isLogin) {
        // Reason "01" is the one the message calls an invoicing error. Only a full red is allowed
        // for it, so the partial path stops before any lookup.
        if ("01".equals(quickRequest.getRedReason())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("红冲原因为“开票有误”时，不能部分红冲。", "PartRedService_0", "imc-sim-webapi", new Object[0]));
        }
        String errorMsg = dealCheckVessuelShipItemMethod(quickRequest, blueInvoiceDO);
        if (StringUtils.isNotBlank(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }

        //校验红字确认单单据编号是否重复
        QFilter redConfirmFilter = new QFilter("billno", "=", quickRequest.getSerialNo()).and(new QFilter("org", "=", saleInfo.getOrgId()));
        // The bill number is matched within the seller's org. More than one hit means the target
        // bill cannot be told apart, so the request fails instead of picking one.
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", "", redConfirmFilter.toArray());
        if (redConfirms != null && redConfirms.length > 1) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getCode(), String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getMsg(), quickRequest.getSerialNo()));
        } else {
            //创建蓝字发票的红字确认单
            DynamicObject redConfirm;
            // With exactly one hit, the stored bill is reused and reloaded by primary key as a
            // full sim_red_confirm_bill. Only the account, remark and address/bank data from the
            // request are applied, and the bill's stored lines are committed without being
            // rebuilt.
            if (redConfirms != null && redConfirms.length == 1) {
                redConfirm = redConfirms[0];
                //查询出单据
                redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
                if (StringUtils.isNotBlank(quickRequest.getAccount())) {
                    redConfirm.set("account", quickRequest.getAccount());
                }
                String totalRemark = quickRequest.getRemark();
                if (StringUtils.isNotBlank(totalRemark)) {
                    redConfirm.set("remark", totalRemark);
                }
                setAddrBankInfo(redConfirm, quickRequest);
                String redConfirmBillNo = redConfirm.getString("billno");
                // A blank stored number takes the serial number. A different stored number is
                // rejected unless the bill has source "4" (the value buildRedConfirmMain stamps on
                // bills built here) or the quick-red custom mode is on.
                if (StringUtils.isEmpty(redConfirmBillNo)) {
                    redConfirm.set("billno", quickRequest.getSerialNo());
                } else if (!redConfirmBillNo.equals(quickRequest.getSerialNo()) && !"4".equals(redConfirm.getString("source"))) {
                    //简化版的红冲逻辑结合原有逻辑
                    if (!AllEQuickRedInvoiceServiceImpl.isAlleQuickRedCustomMode()) {
                        return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getCode(), String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getMsg(), redConfirmBillNo));
                    }
                }

            } else {
                //构造原票数据
                quickRequest.setOriginalIssueTime(blueInvoiceDO.getString("issuetime"));
                quickRequest.setOriginalInvoiceAmount(blueInvoiceDO.getBigDecimal("invoiceamount"));
                quickRequest.setOriginalTotalTaxAmount(blueInvoiceDO.getBigDecimal("totaltax"));

                // Maps the request's fields, including its detail lines, onto a new bill; the
                // serial number is then set explicitly as billno.
                redConfirm = DynamicObjectUtil.bean2DynamicObject(quickRequest, BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill"));
                //用户新建的红字确认单编号赋值到原红字确认单编号。
                redConfirm.set("billno", quickRequest.getSerialNo());
                DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
                // Each mapped line with a privilege code gets taxpremark "1", and its code is
                // replaced by the code's description. A description containing "有误" fails the
                // request and names the 1-based row, e.g. i = 2 reports row 3. buildRedConfirmItem
                // later clears these lines and rebuilds them from the blue invoice, so this loop
                // acts as an early check of the codes.
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject item = items.get(i);
                    String privilegeType = item.getString("zzstsgl");
                    if (StringUtils.isEmpty(privilegeType)) {
                        continue;
                    }
                    //有优惠政策时标记享受优惠
                    item.set("taxpremark", "1");
                    String descriptionByCode = ZzstsglEnum.getDescriptionByCode(privilegeType);
                    if (descriptionByCode.contains("有误")) {
                        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "PartRedService_6", "imc-sim-webapi", new Object[0]), i + 1, descriptionByCode));
                    } else {
                        //编码转为描述
                        item.set("zzstsgl", descriptionByCode);
                    }
                }
                setAddrBankInfo(redConfirm, quickRequest);
                // The same org entity is set as org, useorg and createorg in buildRedConfirmMain.
                DynamicObject org = TaxUtils.getOrgDynamicObject(saleInfo.getOrgId());
                buildRedConfirmMain(systemCode, quickRequest, saleInfo, redConfirm, org, blueInvoiceDO);

                //旅客行程单
                buildRedConfirmTravelerItem(redConfirm, blueInvoiceDO);
                buildRedConfirmVesselShipItem(redConfirm, blueInvoiceDO);

                //如果用户传入开票人，则使用用户传入的开票人,如果用户未传入开票人，则取原票的开票人
                if (StringUtils.isBlank(redConfirm.getString("drawer"))) {
                    redConfirm.set("drawer", blueInvoiceDO.getString("drawer"));
                }
                //防止用户传有误值，强制赋值为原发票的值
                redConfirm.set("buyername", blueInvoiceDO.getString("buyername"));
                redConfirm.set("buyertaxno", blueInvoiceDO.getString("buyertaxno"));
                redConfirm.set("buyerproperty", blueInvoiceDO.getString("buyerproperty"));

                // Runs last among the builders. It sets the header totals and the original-invoice
                // fields, and its originalissuetime, taken from the blue invoice, replaces the one
                // parsed in buildRedConfirmMain.
                buildRedConfirmItem(blueInvoiceDO, quickRequest.getInvoiceDetail(), quickRequest.getRedReason(), redConfirm);
            }
            // The reused bill and the newly built bill both go through the same save, submit and
            // issue step.
            return commitRedConfirmAndIssueInvoice(quickRequest, redConfirm, isLogin, systemCode);
        }
    }

    /**
     * Returns an error message when the special type matches and a goods line has a unit other
     * than "辆"; otherwise it returns null. If the request has no special type, the blue invoice's
     * type is compared with "E07"; if it has one, that type is compared with the VESSEL_VEHICHE LQ
     * code. Only lines with lineProperty 0 or 2 are checked, and the first failing line stops the
     * scan, e.g. lines (1,"个") then (0,"台") fail on the second.
     */
    private String dealCheckVessuelShipItemMethod(AllEQuickRedRequestDTO quickRequest, DynamicObject blueInvoiceDO) {
        String specialType = quickRequest.getSpecialType();
        if (log.isInfoEnabled()) {
            log.info("dealCheckVessuelShipItemMethod, specialType:{}", specialType);
        }
        boolean isMatch = false;
        if (StringUtils.isBlank(specialType)) {
            // The blue value replaces the blank request value only for the match and the log line;
            // the request itself is not changed.
            specialType = blueInvoiceDO.getString("specialtype");
            if ("E07".equals(specialType)) {
                isMatch = true;
            }
        } else if (InvoiceSpecialType.InvoiceSpecialTypeEnum.VESSEL_VEHICHE.getLqCode().equals(specialType)) {
            isMatch = true;
        }
        if (log.isInfoEnabled()) {
            log.info("dealCheckVessuelShipItemMethod, isMatch:{}, specialType:{}", isMatch, specialType);
        }
        if (isMatch) {
            boolean flag = false;
            List<AllEQuickRedRequestItemsDTO> invoiceDetailList = quickRequest.getInvoiceDetail();
            for (AllEQuickRedRequestItemsDTO redRequestItemsDTO : invoiceDetailList) {
                String unit = redRequestItemsDTO.getUnits();
                int lineProperty = redRequestItemsDTO.getLineProperty();
                log.info("dealCheckVessuelShipItemMethod, unit:{}, lineProperty:{}", unit, lineProperty);
                if (0 == lineProperty || 2 == lineProperty) {
                    if (!"辆".equals(unit)) {
                        flag = true;
                        break;
                    }
                }
            }
            if (flag) {
                return String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆", "PartRedService_5", "imc-sim-webapi", new Object[0]), quickRequest.getSerialNo());
            }
            return null;
        }
        return null;
    }

    /**
     * 构建旅客行程单请求数据
     *
     * @param redConfirm
     * @param blueInvoiceDo
     */
    private void buildRedConfirmTravelerItem(DynamicObject redConfirm, DynamicObject blueInvoiceDo) {
        Object pkId = blueInvoiceDo.getLong("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_vatinvoice");
        DynamicObjectCollection travelerCollection = dynamicObject.getDynamicObjectCollection("travelers");
        if (travelerCollection == null || travelerCollection.isEmpty()) {
            return;
        }
        DynamicObjectCollection redConfirmTravelerCollection = redConfirm.getDynamicObjectCollection("travelers");
        // Clearing first keeps rows mapped from the request from sitting beside the copied ones.
        redConfirmTravelerCollection.clear();
        for (DynamicObject travelerObject : travelerCollection) {
            DynamicObject travelerItem = redConfirmTravelerCollection.addNew();
            travelerItem.set("traveler", travelerObject.getString("traveler"));
            travelerItem.set("travelercardtype", travelerObject.getString("travelercardtype"));
            travelerItem.set("travelercardno", travelerObject.getString("travelercardno"));
            travelerItem.set("traveldate", travelerObject.getDate("traveldate"));
            travelerItem.set("travelerstartplace", travelerObject.getString("travelerstartplace"));
            travelerItem.set("travelerendplace", travelerObject.getString("travelerendplace"));
            travelerItem.set("travelertransporttype", travelerObject.getString("travelertransporttype"));
            travelerItem.set("travelerseatclass", travelerObject.getString("travelerseatclass"));
        }
    }

    /**
     * 构建车船税明细请求数据
     *
     * @param redConfirm
     * @param blueInvoiceDo
     */
    private void buildRedConfirmVesselShipItem(DynamicObject redConfirm, DynamicObject blueInvoiceDo) {
        Object pkId = blueInvoiceDo.getLong("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_vatinvoice");
        DynamicObjectCollection vesselShipCollection = dynamicObject.getDynamicObjectCollection("vehichevesselships");
        if (vesselShipCollection == null || vesselShipCollection.isEmpty()) {
            return;
        }
        DynamicObjectCollection redConfirmVesselShipCollection = redConfirm.getDynamicObjectCollection("vehichevesselships");
        redConfirmVesselShipCollection.clear();
        for (DynamicObject vesselShipObject : vesselShipCollection) {
            DynamicObject vesselShipItem = redConfirmVesselShipCollection.addNew();
            vesselShipItem.set("policyno", vesselShipObject.getString("policyno"));
            vesselShipItem.set("shipsno", vesselShipObject.getString("shipsno"));
            vesselShipItem.set("vehiclecode", vesselShipObject.getString("vehiclecode"));
            vesselShipItem.set("perioddate", vesselShipObject.getString("perioddate"));
            vesselShipItem.set("periodstartdate", vesselShipObject.getDate("periodstartdate"));
            vesselShipItem.set("periodenddate", vesselShipObject.getDate("periodenddate"));
            vesselShipItem.set("vehiclevesselamount", vesselShipObject.getBigDecimal("vehiclevesselamount"));
            vesselShipItem.set("vehiclelateamount", vesselShipObject.getBigDecimal("vehiclelateamount"));
            vesselShipItem.set("vehicletotalamount", vesselShipObject.getBigDecimal("vehicletotalamount"));
        }
    }

    /**
     * Rebuilds the bill's lines from the request, one red line per request line, each tied to a
     * single blue line. Lines carrying a blue row number or sequence match by position and are
     * then checked field by field. Lines without either match by goods name, tax rate and goods
     * code, plus unit price unless the seller-reason rules drop it. The chosen blue line's balance
     * is reduced in remainAmountMap, header totals are summed, and lines hitting the same blue
     * line are merged.
     */
    public void buildRedConfirmItem(DynamicObject blueInvoiceDO, List<AllEQuickRedRequestItemsDTO> requestItemsDTOS, String redReason, DynamicObject redConfirm) {
        //根据请求明细匹配蓝票行，构建红字确认单明细
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        DynamicObjectCollection blueInvoiceItems = blueInvoiceDO.getDynamicObjectCollection("items");
        DynamicObjectCollection redConfirmBillItems = redConfirm.getDynamicObjectCollection("items");
        redConfirmBillItems.clear();

        // If any blue line has seq 0, blue numbering is taken as 0-based, and seq is raised by one
        // before it is compared with request numbers.
        boolean blueItemStartZero = blueInvoiceItems.stream().anyMatch(item -> 0 == item.getInt("seq"));
        //蓝票行剩余可红冲金额
        HashMap<Object, BigDecimal> remainAmountMap = new HashMap<>();
        //得到红票行是否从0行开始
        boolean redItemStartZero = checkRedRequestStartZero();
        for (int j = 0; j < requestItemsDTOS.size(); j++) {
            //红票单行明细
            AllEQuickRedRequestItemsDTO redItemDto = requestItemsDTOS.get(j);
            String redTaxRate = redItemDto.getTaxRate(), redGoodsName = redItemDto.getGoodsName(), redRevenueCode = redItemDto.getRevenueCode();
            String redGGXH = StringUtils.trimToEmpty(redItemDto.getSpecification()), redUnit = StringUtils.trimToEmpty(redItemDto.getUnits());
            BigDecimal redAmount = redItemDto.getAmount(), redTax = redItemDto.getTaxAmount();
            BigDecimal redPrice = BigDecimal.ZERO, redNum = BigDecimal.ZERO;
            boolean isSellerReason = false;
            // Reason "04" switches on the seller-reason rules: fallback three-element matching,
            // and dropping of price and quantity after matching.
            if ("04".equals(redReason)) {
                isSellerReason = true;
            }
            // A blank price or quantity stays zero; a non-numeric string makes the BigDecimal
            // constructor throw NumberFormatException.
            if (!StringUtils.isEmpty(redItemDto.getPrice())) {
                redPrice = new BigDecimal(redItemDto.getPrice());
            }
            if (!StringUtils.isEmpty(redItemDto.getQuantity())) {
                redNum = new BigDecimal(redItemDto.getQuantity());
            }
            //校验必填项
            ApiRedService.checkRedItem(j, redItemDto);
            //计算tax
            if (MathUtils.isZero(redTax)) {
                redTax = redAmount.multiply(new BigDecimal(redTaxRate)).setScale(2, RoundingMode.HALF_UP);
            } else {
                redTax = redTax.setScale(2, RoundingMode.HALF_UP);
            }
            // The first list holds the candidates that will be used. The second holds
            // seller-reason three-element matches, used only if the first list stays empty.
            ArrayList<PartRedBlueItem> partRedBlueItemList = new ArrayList<>();
            ArrayList<PartRedBlueItem> partRedBlueItemListSellerReason = new ArrayList<>();
            for (int i = 0; i < blueInvoiceItems.size(); i++) {
                DynamicObject blueInvoiceItem = blueInvoiceItems.get(i);
                // A blue line is skipped when its stored remaining amount is zero or smaller than
                // the red amount's absolute value, e.g. a remaining 50 against a red amount of
                // -60.
                BigDecimal itemRemainRedAmount = blueInvoiceItem.getBigDecimal("itemremainredamount");
                //校验可红冲金额
                if (MathUtils.isZero(itemRemainRedAmount) ||
                        redAmount.abs().compareTo(blueInvoiceItem.getBigDecimal("itemremainredamount")) > 0) {
                    continue;
                }
                // The stored field does not reflect earlier request lines, so the map is checked
                // too. A line already drained to zero by earlier request lines is skipped, and a
                // first visit seeds the map.
                if (remainAmountMap.containsKey(blueInvoiceItem.get("id"))) {
                    if (MathUtils.isZero(remainAmountMap.get(blueInvoiceItem.get("id")))) {
                        continue;
                    }
                } else {
                    remainAmountMap.put(blueInvoiceItem.get("id"), itemRemainRedAmount);
                }
                BigDecimal blueItemNum = blueInvoiceItem.getBigDecimal("num");
                String blueItemGoodsName = blueInvoiceItem.getString("goodsname");
                // Keeps the text after the '*' found from index 2. For "*食品*饼干", indexOf('*', 2)
                // gives 3, leaving "饼干". With no '*' from index 2 on, indexOf gives -1 and the
                // whole name is kept.
                String blueItemGoodsNameRight = blueItemGoodsName.substring(blueItemGoodsName.indexOf('*', 2) + 1);
                String blueItemTaxRate = blueInvoiceItem.getString("taxrate");
                String blueItemGoodsCode = blueInvoiceItem.getString("goodscode");
                BigDecimal blueItemUnitPrice = blueInvoiceItem.getBigDecimal("unitprice");
                String blueItemGGXH = StringUtils.trimToEmpty(blueInvoiceItem.getString("specification")), blueItemUnit = StringUtils.trimToEmpty(blueInvoiceItem.getString("unit"));
                String bluePrivilegeContent = StringUtils.trimToEmpty(blueInvoiceItem.getString("zzstsgl"));
                //处理 不含税折扣行（含税折扣会处理）
                if ("2".equals(blueInvoiceItem.getString("rowtype"))) {
                    if (!MathUtils.isZero(blueItemUnitPrice)) {
                        //蓝字票行折扣行单价不为0，则需要将折扣行下一行的蓝字行的金额加上折扣行金额重新计算单价与当前原始蓝字行比较。
                        DynamicObject zkItem = blueInvoiceItems.get(i + 1);
                        BigDecimal amount = blueInvoiceItem.getBigDecimal("amount").add(zkItem.getBigDecimal("amount"));
                        blueItemUnitPrice = PriceHelper.calcPriceOrNum(amount, blueItemNum, Boolean.TRUE);
                    }
                }
                //蓝票中存在同商品名称、同含税单价 同税率
                if (!StringUtils.isNotEmpty(redItemDto.getOriginalSeq()) && !StringUtils.isNotEmpty(redItemDto.getOriginaldetailRowNo())) {
                    // compareTo makes the price test ignore scale, so 10.0 and 10.00 match.
                    // threeCheck is the same test without the price.
                    boolean fourCheck = (blueItemGoodsNameRight.equals(redGoodsName)) && (blueItemTaxRate.equals(redTaxRate))
                            && blueItemGoodsCode.equals(redRevenueCode) && blueItemUnitPrice.compareTo(redPrice) == 0;
                    boolean threeCheck = (blueItemGoodsNameRight.equals(redGoodsName)) && (blueItemTaxRate.equals(redTaxRate)) && blueItemGoodsCode.equals(redRevenueCode);
                    //判断部分红冲匹配规则参数
                    String matchFiled = (String) SystemParameterHelper.getBdmParameterObject(DynamicObjectUtil.getDynamicObjectLongValue(blueInvoiceDO.get("orgid")), "redapimatchfiled");
                    if (StringUtils.isNotBlank(matchFiled)) {
                        String[] split = matchFiled.split(",");
                        for (String filed : split) {
                            if ("1".equals(filed)) {
                                //1-规格型号
                                if (!blueItemGGXH.equals(redGGXH)) {
                                    fourCheck = false;
                                }
                            } else if ("2".equals(filed)) {
                                //2-单位
                                if (!blueItemUnit.equals(redUnit)) {
                                    fourCheck = false;
                                }
                            } else if ("3".equals(filed)) {
                                //3-优惠政策
                                if (!bluePrivilegeContent.equals(AllEPrivilegeTypeEnum.getName(redItemDto.getPrivilegeType()))) {
                                    fourCheck = false;
                                }
                            }
                        }
                    }
                    // For a seller reason with a price, four-element matches become candidates and
                    // three-element matches are kept as the fallback. For a seller reason without
                    // a price, three-element matches become candidates, stored with a zero unit
                    // price. Any other reason accepts only four-element matches.
                    if (isSellerReason) {
                        if (!MathUtils.isZero(redPrice)) {
                            if (fourCheck) {
                                //如果原因为销方原因，则优先按四要素匹配，匹配不上按三要素匹配
                                addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice, j + 1);
                            } else if (threeCheck) {
                                addMatchBlueItem(redAmount, partRedBlueItemListSellerReason, blueInvoiceItem, blueItemUnitPrice, j + 1);
                            }
                        } else {
                            if (threeCheck) {
                                addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, BigDecimal.ZERO, j + 1);
                            }
                        }
                    } else {
                        if (fourCheck) {
                            addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice, j + 1);
                        }
                    }
                } else {
                    //有序号匹配的情况（优先按照蓝字票行号，未传行号再按照蓝字票序号）
                    int blueItemSeq = blueInvoiceItem.getInt("seq");
                    boolean match = false;
                    if (StringUtils.isNotEmpty(redItemDto.getOriginaldetailRowNo())) {
                        // Row numbers are compared 1-based, so a 0-based blue seq is always
                        // shifted, e.g. blue seq 0 matches row number "1". A non-numeric row
                        // number makes parseInt throw NumberFormatException.
                        if (blueItemStartZero) {
                            //蓝票行已经是0开头了，需要+1
                            blueItemSeq++;
                        }
                        if (blueItemSeq == Integer.parseInt(redItemDto.getOriginaldetailRowNo())) {
                            //匹配到了按照蓝字票行号匹配
                            addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice, j + 1);
                            match = true;
                        }
                    }else {
                        // The sequence is shifted only when blue lines start at 0 and the request
                        // does not, e.g. with config "1", originalSeq "1" matches blue seq 0. When
                        // both are 0-based, there is no shift.
                        if (blueItemStartZero && !redItemStartZero) {
                            //蓝票行已经是0开头了，需要+1
                            blueItemSeq++;
                        }
                        if (blueItemSeq == Integer.parseInt(redItemDto.getOriginalSeq())) {
                            //匹配到了按照蓝字票行序号匹配
                            addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice, j + 1);
                            match = true;
                        }
                    }
                    // A positional hit is final. Rowtype "1" lines are refused; specification,
                    // unit and goods name are checked only when the request gives them; the tax
                    // rate is always checked. break then stops the scan, so this path yields at
                    // most one candidate.
                    if(match){
                        if ("1".equals(blueInvoiceItem.getString("rowtype"))) {
                            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20040.getCode(),
                                    String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]), j + 1, EInvoiceErrCodeEnum.AllE_RED_20040.getMsg()));
                        }
                        if (StringUtils.isNotEmpty(redGGXH) && !blueItemGGXH.equals(redGGXH)) {
                            String redMsg = String.format(ResManager.loadKDString("第%1$s行明细的“规格型号”%2$s", "PartRedService_7", "imc-sim-webapi", new Object[0]), (j + 1), redGGXH);
                            // blueItemSeq here holds the value after any shift, i.e. the number as
                            // it was compared with the request.
                            String blueMsg = String.format(EInvoiceErrCodeEnum.AllE_RED_20043.getMsg(), blueItemSeq, blueItemGGXH);
                            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20043.getCode(), redMsg + "," + blueMsg);
                        }
                        if (StringUtils.isNotEmpty(redUnit) && !blueItemUnit.equals(redUnit)) {
                            String redMsg = String.format(ResManager.loadKDString("第%1$s行明细的“单位”%2$s", "PartRedService_8", "imc-sim-webapi", new Object[0]), (j + 1), redUnit);
                            String blueMsg = String.format(EInvoiceErrCodeEnum.AllE_RED_20044.getMsg(), blueItemSeq, blueItemUnit);
                            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20044.getCode(), redMsg + "," + blueMsg);
                        }

                        if (StringUtils.isNotEmpty(redGoodsName) && !blueItemGoodsNameRight.equals(redGoodsName)) {
                            String redMsg = String.format(ResManager.loadKDString("第%1$s行明细的“商品名称”%2$s", "PartRedService_9", "imc-sim-webapi", new Object[0]), (j + 1), redGoodsName);
                            String blueMsg = String.format(EInvoiceErrCodeEnum.AllE_RED_20045.getMsg(), blueItemSeq, blueItemGoodsNameRight);
                            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20045.getCode(), redMsg + "," + blueMsg);
                        }

                        if (!blueItemTaxRate.equals(redTaxRate)) {
                            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20038.getCode(),
                                    String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]), j + 1, EInvoiceErrCodeEnum.AllE_RED_20038.getMsg()));
                        }
                        break;
                    }
                }
            }
            // After matching, a seller-reason line carries no price or quantity: both are cleared
            // in the request and zeroed locally. This also keeps the blue-price fallback below
            // from applying.
            if (isSellerReason) {
                //如果是销方原因时，匹配到的蓝字行为空时，取三要素匹配逻辑有值
                if (partRedBlueItemList.isEmpty()) {
                    partRedBlueItemList.addAll(partRedBlueItemListSellerReason);
                }
                redItemDto.setPrice("");
                redItemDto.setQuantity("");
                redPrice = BigDecimal.ZERO;
                redNum = BigDecimal.ZERO;
            }
            // An empty list means no blue line matched this request line or could take its amount.
            if (partRedBlueItemList.isEmpty()) {
                throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20023.getCode(),
                        String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]), j + 1, EInvoiceErrCodeEnum.AllE_RED_20023.getMsg()));
            }
            // Picks, among the candidates, the one with the largest remaining amount that its
            // tracked balance can still absorb.
            PartRedBlueItem matchBlueItem = getMatchBlueItem(remainAmountMap, redAmount, partRedBlueItemList, j);
            //如果红票明细的amount大于蓝票的可红冲金额，则报错
            if (redAmount.abs().compareTo(matchBlueItem.getBlueItem().getBigDecimal("itemremainredamount")) > 0) {
                throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20027.getCode(),
                        String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]), j + 1, EInvoiceErrCodeEnum.AllE_RED_20027.getMsg()));
            }

            // When a sequence and a quantity are given but no price, the price comes from the
            // matched blue line, which for rowtype "2" lines is the recomputed price.
            if (StringUtils.isNotEmpty(redItemDto.getOriginalSeq()) && MathUtils.isZero(redPrice) && !MathUtils.isZero(redNum)) {
                //如果有序号，单价为0时，取蓝字票明细的单价进行计算
                redPrice = matchBlueItem.getBlueItemUnitPrice();
            }
            buildRedItem(blueInvoiceDO, redConfirmBillItems.addNew(), redItemDto, redAmount, redPrice, redNum, redTax, matchBlueItem);
            //更新蓝票行剩余可红冲金额，红冲金额为负数
            Object minBlueId = matchBlueItem.getBlueItem().get("id");
            // The key is always present, because every candidate was seeded in the map before it
            // was added to a list. The balance drops from 70 to 40 for a red amount of -30.
            remainAmountMap.put(minBlueId, remainAmountMap.get(minBlueId).add(redAmount));
            // Totals use the unrounded amount and the 2-place tax.
            totalAmount = totalAmount.add(redAmount);
            totalTax = totalTax.add(redTax);
        }
        //合并相同行项，并修改合计金额与金额
        mergeRedItem(redConfirmBillItems);
        // Header totals are negative sums, e.g. an amount of -100.00 and tax of -13.00 give a
        // totalamount of -113.00.
        redConfirm.set("originalissuetime", blueInvoiceDO.get("issuetime"));
        redConfirm.set("originalinvoicetype", blueInvoiceDO.getString("invoicetype"));
        redConfirm.set("originalinvoiceamount", blueInvoiceDO.get("invoiceamount"));
        redConfirm.set("originaltotaltax", blueInvoiceDO.get("totaltax"));
        redConfirm.set("invoiceamount", totalAmount);
        redConfirm.set("totalamount", totalAmount.add(totalTax));
        redConfirm.set("totaltax", totalTax);
    }

    private boolean checkRedRequestStartZero() {
        String redItemSeq = ImcConfigUtil.getValue("red_item_seq", "start");
        if ("1".equals(redItemSeq)) {
            return false;
        }
        return true;
    }

    /**
     * Recursive. It takes the candidate with the largest remaining amount as recorded when the
     * candidate was added; if that candidate's tracked balance plus the red amount would go below
     * zero, it is removed from the list and the choice repeats. E.g. A (recorded 80, tracked 20)
     * and B (recorded 50, tracked 50) with -30: A gives -10 and is dropped, B gives 20 and is
     * chosen. An emptied list raises AllE_RED_20042. The caller's list is changed by the removals.
     */
    private PartRedBlueItem getMatchBlueItem(HashMap<Object, BigDecimal> remainAmountMap, BigDecimal redAmount, ArrayList<PartRedBlueItem> partRedBlueItemList, int j) {
        if (partRedBlueItemList.isEmpty()) {
            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20042.getCode(),
                    String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "PartRedService_1", "imc-sim-webapi", new Object[0]), j + 1, EInvoiceErrCodeEnum.AllE_RED_20042.getMsg()));
        }
        PartRedBlueItem max = Collections.max(partRedBlueItemList, Comparator.comparing(PartRedBlueItem::getItemRemainAmount));
        BigDecimal realBlueItemRemainAmount = remainAmountMap.get(max.getBlueItem().get("id"));
        if (realBlueItemRemainAmount.add(redAmount).compareTo(BigDecimal.ZERO) < 0) {
            partRedBlueItemList.remove(max);
            max = getMatchBlueItem(remainAmountMap, redAmount, partRedBlueItemList, j);
        }
        return max;
    }

    /**
     * Captures the blue line together with its stored remaining amount and quantity at the time of
     * matching. requestItemIndex is the 1-based request line number shown in the price-control
     * error.
     */
    public void addMatchBlueItem(BigDecimal redAmount, ArrayList<PartRedBlueItem> partRedBlueItemList, DynamicObject blueInvoiceItem, BigDecimal blueItemUnitPrice, int requestItemIndex) {
        PartRedBlueItem partRedBlueItem = new PartRedBlueItem();
        partRedBlueItem.setRedAmount(redAmount);
        partRedBlueItem.setBlueItem(blueInvoiceItem);
        partRedBlueItem.setBlueItemUnitPrice(blueItemUnitPrice);
        partRedBlueItem.setItemRemainAmount(blueInvoiceItem.getBigDecimal("itemremainredamount"));
        partRedBlueItem.setBlueItemNum(blueInvoiceItem.getBigDecimal("num"));
        partRedBlueItem.setIndex(requestItemIndex);
        partRedBlueItemList.add(partRedBlueItem);
    }

    /**
     * Fills a red line from the matched blue line. The origin index, ids, goods data and privilege
     * fields come from the blue line; the amount is rounded to 2 places; the tax and tax rate come
     * from the request side; rowtype is always "0". Price, quantity and the tax-inclusive amounts
     * are written afterwards by updateBlueItemRemainAmount.
     */
    private void buildRedItem(DynamicObject blueInvoice, DynamicObject redConfirmBillItem, AllEQuickRedRequestItemsDTO redItemDto, BigDecimal
            redAmount, BigDecimal redPrice, BigDecimal redNum, BigDecimal redTax, PartRedBlueItem matchBlueItem) {
        DynamicObject blueInvoiceItem = matchBlueItem.getBlueItem();
        redConfirmBillItem.set("originseq", RedConfirmBillHelper.blueItemIndex(blueInvoice.getDynamicObjectCollection("items"), blueInvoiceItem));
        redConfirmBillItem.set("originalinvoiceitemid", blueInvoiceItem.getPkValue());
        redConfirmBillItem.set("billsourceid", blueInvoiceItem.getString("billsourceid"));
        redConfirmBillItem.set("rowtype", "0");
        redConfirmBillItem.set("goodscode", blueInvoiceItem.getString("goodscode"));
        redConfirmBillItem.set("goodsname", blueInvoiceItem.getString("goodsname"));
        redConfirmBillItem.set("specification", blueInvoiceItem.getString("specification"));
        redConfirmBillItem.set("unit", blueInvoiceItem.getString("unit"));
        redConfirmBillItem.set("taxpremark", blueInvoiceItem.getString("taxpremark"));
        redConfirmBillItem.set("zzstsgl", blueInvoiceItem.getString("zzstsgl"));
        redConfirmBillItem.set("amount", redAmount.setScale(2, RoundingMode.HALF_UP));
        redConfirmBillItem.set("tax", redTax);
        redConfirmBillItem.set("taxrate", redItemDto.getTaxRate());
        // For the toll special type, goods-style fields are cleared, and the blue line's plate,
        // vehicle type and period are copied instead.
        if (InvoiceSpecialType.InvoiceSpecialTypeEnum.ALL_ELE_TOLL.getCode().equals(blueInvoice.getString("specialtype"))) {
            redConfirmBillItem.set("specification", null);
            redConfirmBillItem.set("unit", null);
            redConfirmBillItem.set("taxunitprice", null);
            redConfirmBillItem.set("unitprice", null);
            redConfirmBillItem.set("num", null);
            redConfirmBillItem.set("vehplate", blueInvoiceItem.getString("vehplate"));
            redConfirmBillItem.set("vehicletypecode", blueInvoiceItem.getString("vehicletypecode"));
            redConfirmBillItem.set("vehicletypename", blueInvoiceItem.getString("vehicletypename"));
            redConfirmBillItem.set("startdate", blueInvoiceItem.getDate("startdate"));
            redConfirmBillItem.set("enddate", blueInvoiceItem.getDate("enddate"));
        }
        // The flag is passed on to PriceHelper.calcPriceOrNum when a redeemable price has to be
        // computed.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(blueInvoice.getString("invoicetype")) || "1".equals(blueInvoice.getString("iselepaper"));
        updateBlueItemRemainAmount(matchBlueItem, redPrice, redAmount, redNum, redTax, redConfirmBillItem, isAllEle, blueInvoice, redItemDto);
    }

    /**
     * Settles the red line's unitprice, num, taxamount and taxunitprice; the blue line is only
     * read. Values are adjusted only when both the blue price and the red price are non-zero;
     * otherwise the request values are written as given.
     */
    private void updateBlueItemRemainAmount(PartRedBlueItem matchBlueItem, BigDecimal redPrice, BigDecimal redAmount,
                                            BigDecimal redNum, BigDecimal redTax, DynamicObject redConfirmBillItem, boolean isAllEle,
                                            DynamicObject blueInvoice, AllEQuickRedRequestItemsDTO redItemDto) {
        DynamicObject blueInvoiceItem = matchBlueItem.getBlueItem();
        BigDecimal blueUnitPrice = matchBlueItem.getBlueItemUnitPrice();
        if (!MathUtils.isZero(blueUnitPrice) && !MathUtils.isZero(redPrice)) {
            BigDecimal itemRemainRedNum = blueInvoiceItem.getBigDecimal("itemremainrednum"), itemRemainRedAmount = blueInvoiceItem.getBigDecimal("itemremainredamount");  //明细可红冲数量 //明细可红冲金额
            BigDecimal canRedPrice = blueInvoiceItem.getBigDecimal("redprice");
            // Compares blue price × remaining quantity with the remaining amount, e.g. price 10
            // and quantity 3 give 30.00 against a remaining 29.50, a difference of 0.50.
            BigDecimal blueRemainAmount = blueUnitPrice.multiply(itemRemainRedNum).setScale(2, RoundingMode.HALF_UP);  //蓝票单价*可红冲数量（通过这个金额与可红冲金额进行比较）
            BigDecimal amountDiffer = blueRemainAmount.subtract(itemRemainRedAmount).abs();
            String isControl = (String) SystemParameterHelper.getBdmParameterObject(DynamicObjectUtil.getDynamicObjectLongValue(blueInvoice.get("orgid")), "redapimatchcontrol");
            // The blue line's stored red price is used when present; otherwise the price is
            // derived from the remaining amount and remaining quantity.
            if (MathUtils.isZero(canRedPrice)) {
                canRedPrice = PriceHelper.calcPriceOrNum(itemRemainRedAmount, itemRemainRedNum, isAllEle);
            }
            // Applies when the request gave a sequence or row number and redapimatchcontrol is
            // "1". The request price must then equal the redeemable price exactly by compareTo;
            // otherwise AllE_RED_20046 names the request line and both prices.
            if (!org.apache.commons.lang3.StringUtils.isAllEmpty(new CharSequence[]{redItemDto.getOriginalSeq(), redItemDto.getOriginaldetailRowNo()})) {
                //传入序号且参数红冲控制开启时，校验请求单价是否等于蓝票可红冲单价。
                if ("1".equals(isControl) && redPrice.compareTo(canRedPrice) != 0) {
                    throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20046.getCode(),
                            String.format(EInvoiceErrCodeEnum.AllE_RED_20046.getMsg(), matchBlueItem.getIndex(), redPrice, canRedPrice.stripTrailingZeros()));
                }
            }
            // When the difference exceeds InvoiceConstant.DIFF_01, the redeemable price replaces
            // the request price. If that price times the quantity then misses the amount by more
            // than DIFF_01, the quantity is recomputed from amount and price, so the amount stays
            // as requested.
            if (amountDiffer.compareTo(InvoiceConstant.DIFF_01) > 0) {
                redPrice = canRedPrice;
                //如果有差额则优先按照蓝票可红冲单价计算金额，如果误差超出允许范围则需要反算数量
                if (redPrice.multiply(redNum).setScale(2, RoundingMode.HALF_UP).subtract(redAmount).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                    redNum = UnitPriceHelper.calcNum(redAmount, redPrice);
                }
            }
        }

        // taxamount is the amount plus the tax, e.g. -100 + -13 = -113.
        BigDecimal redIncludeTaxAmount = redAmount.add(redTax);
        redConfirmBillItem.set("taxamount", redIncludeTaxAmount);
        redConfirmBillItem.set("unitprice", redPrice);
        redConfirmBillItem.set("num", redNum);
        // The tax-inclusive unit price is price × (1 + rate) at 8 places, e.g. 10 at rate 0.13
        // gives 11.30000000. It is left unset when the price or quantity is zero.
        if (!MathUtils.isZero(redNum) && !MathUtils.isZero(redPrice)) {
            BigDecimal taxUnitPrice = redPrice.multiply(BigDecimal.ONE.add(new BigDecimal(redConfirmBillItem.getString("taxrate")))).setScale(8, BigDecimal.ROUND_HALF_UP);
            redConfirmBillItem.set("taxunitprice", taxUnitPrice);
        }
    }

    /**
     * Stamps the header of a newly built bill. It sets a fresh orderno; source "4", which
     * doPartRed's reuse path accepts; the seller name and tax number from the blue invoice; the
     * org in all three org fields; and the original invoice code and number from the request.
     * invoicetype is set only for the two all-electronic LQ codes; other codes keep whatever the
     * bean mapping put there.
     */
    private void buildRedConfirmMain(String systemCode, AllEQuickRedRequestDTO quickRequest, SaleInfo saleInfo, DynamicObject redConfirm, DynamicObject org, DynamicObject blueInvoiceDO) {
        //构建红字确认单主表
        redConfirm.set("orderno", UUID.randomUUID());
        redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        redConfirm.set("systemsource", systemCode);
        redConfirm.set("source", "4");
        redConfirm.set("returnstatus", "2");
        redConfirm.set("enteridentity", "0");
        redConfirm.set("applicant", "2");
        if (StringUtils.isNotBlank(quickRequest.getRemark())) {
            redConfirm.set("remark", quickRequest.getRemark());
        }
        redConfirm.set("salername", blueInvoiceDO.getString("salername"));
        redConfirm.set("salertaxno", blueInvoiceDO.getString("salertaxno"));
        // Both contact fields are written when either one is present, so the missing one is
        // written as whatever the request holds.
        if (StringUtils.isNotBlank(quickRequest.getBuyerRecipientPhone()) || StringUtils.isNotBlank(quickRequest.getBuyerRecipientMail())) {
            redConfirm.set("buyerphone", quickRequest.getBuyerRecipientPhone());
            redConfirm.set("buyeremail", quickRequest.getBuyerRecipientMail());
        }
        redConfirm.set("enable", "1");
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "4"));
        redConfirm.set("creator", RequestContext.get().getUserId());
        redConfirm.set("org", org);
        redConfirm.set("useorg", org);
        redConfirm.set("createorg", org);
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("originalinvoicecode", quickRequest.getInvoiceCode());
        redConfirm.set("originalinvoiceno", quickRequest.getInvoiceNo());
        redConfirm.set("invoiceno", "");
        redConfirm.set("hsbz", "0");
        redConfirm.set("issuestatus", "2");
        redConfirm.set("uploadstatus", "0");
        redConfirm.set("redreason", quickRequest.getRedReason());
        if (StringUtils.equals(quickRequest.getInvoiceType(), InvoiceType.ALL_E_SPECIAL.getLqptCode())) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        } else if (StringUtils.equals(quickRequest.getInvoiceType(), InvoiceType.ALL_E_NORMAL.getLqptCode())) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        }
        // specialtype comes from the blue invoice, while originalspecialtype is the request's
        // type, with "00" used when it is empty.
        String specialType = StringUtils.isEmpty(quickRequest.getSpecialType()) ? "00" : quickRequest.getSpecialType();
        redConfirm.set("specialtype", blueInvoiceDO.getString("specialtype"));
        log.info("buildRedConfirmMain, quickRequest-specialType:{}, lqCode:{}", quickRequest.getSpecialType(), InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(quickRequest.getSpecialType()));
        redConfirm.set("originalspecialtype", StringUtils.isEmpty(specialType) ? "00" : specialType);
        // doPartRed fills this from the blue invoice's issuetime string, so that string has to
        // follow the yyyy-MM-dd HH:mm:ss pattern or the request fails here.
        if (StringUtils.isEmpty(quickRequest.getOriginalIssueTime())) {
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("原蓝票开票日期不能为空", "PartRedService_2", "imc-sim-webapi", new Object[0]));
        }
        try {
            Date originalIssueTime = DateUtils.stringToDate(quickRequest.getOriginalIssueTime(), "yyyy-MM-dd HH:mm:ss");
            redConfirm.set("originalissuetime", originalIssueTime);
        } catch (Exception e) {
            log.error("数电部分红冲，时间格式转换异常", e);
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("原蓝票开票日期的时间格式必须为“YYYY-MM-DD HH:MM:SS”", "PartRedService_3", "imc-sim-webapi", new Object[0]));
        }
        // Every case, including default, sets the same interface code, so any special type ends
        // with ALLE_INVOICE_RED.
        switch (specialType) {
            case "06":
            case "03":
            case "05":
            default:
                redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
        }
    }

    /**
     * Saves the bill through the save operation; a failed save raises MsgException carrying the
     * operation's errors. When the account is not logged in, the saved bill is the end result.
     * Otherwise the bill is submitted and matching data is written back, and a non-null submit
     * result is returned as is. Only a confirm status of NO_CONFIRM or ALL_CONFIRM leads on to
     * creating the red invoice; any other status becomes a failure result from ApiRedService.
     */
    private ApiResult commitRedConfirmAndIssueInvoice(AllEQuickRedRequestDTO quickRequest, DynamicObject redConfirm, boolean isLogin, String systemCode) {
        //部分-创建红字确认单
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);
        if (!operationResult.isSuccess()) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
        }
        // The success message says the tax bureau account is not logged in and that the bill was
        // saved with entry status "not entered"; nothing is submitted.
        if (!isLogin) {
            return ResponseVo.success(ResManager.loadKDString("电子税局账号“未登录”，已保存录入状态为“未录入”的“红字确认单”。",
                    "AllEQuickRedInvoiceServiceImpl_20", "imc-sim-webapi", new Object[0]), "");
        }

        // Submission is skipped only for a bill whose uploadstatus is "1" and whose confirm status
        // is outside the valid set.
        if (!"1".equals(redConfirm.getString("uploadstatus")) || RedConfirmStatusEnum.validConfirmStatus.contains(redConfirm.getString("confirmstatus"))) {
            try {
                //提交税局，有返回结果时直接返回
                ApiResult result = RedConfirmBillHelper.submit(redConfirm);
                // 写回匹配账务库
                MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
                matchHelper.writebackMatchBillAndSetBillComprehensive(Collections.singletonList(redConfirm));
                if (result != null) {
                    log.info("部分红冲，删除红字确认单：" + redConfirm.getPkValue());
                    return result;
                }
            } catch (MsgException e) {
                log.info("部分红冲，删除红字确认单：" + redConfirm.getPkValue());
                throw e;
            }
        }

        // Read after submission, so it reflects whatever status the bill object holds at that
        // point.
        String confirmStatus = redConfirm.getString("confirmstatus");
        if (!(RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(confirmStatus) || RedConfirmStatusEnum.ALL_CONFIRM.getBillCode().equals(confirmStatus))) {
            return ApiRedService.createReturnFail(redConfirm);
        }
        log.info("生成红字确认单，并且税局返回无需确认：{}", redConfirm.getString("number"));
        // The waiting invoice is built from the bill, filled from the request and saved, and only
        // then sent to the issuing queue.
        DynamicObject redDynamicObject = RedConfirmBillHelper.createWaitInvoice(redConfirm);
        warpRedInvoiceByRedConfirm(systemCode, redConfirm, quickRequest, redDynamicObject);
        ImcSaveServiceHelper.save(redDynamicObject);
        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});
        return ResponseVo.success(ResManager.loadKDString("提交红冲成功", "PartRedService_4", "imc-sim-webapi", new Object[0]));
    }

    /**
     * Fills the waiting red invoice: the remark when given, the serial number as billno, and the
     * address and bank text from the bill. Contact data is trimmed to empty when either value is
     * given, buyer property defaults to "0", and buyertype, datahash and systemsource are fixed.
     * The seller tax number must belong to an enterprise base record with issue permission and
     * must pass the login check; otherwise MsgException is raised before the invoice is saved.
     */
    public void warpRedInvoiceByRedConfirm(String systemCode, DynamicObject redConfirm, AllEQuickRedRequestDTO allEQuickRedRequestDTO, DynamicObject redDynamicObject) {
        if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getRemark())) {
            redDynamicObject.set("remark", allEQuickRedRequestDTO.getRemark());
        }
        redDynamicObject.set("billno", allEQuickRedRequestDTO.getSerialNo());
        redDynamicObject.set("saleraddr", redConfirm.getString("saleraddr"));
        redDynamicObject.set("salerbank", redConfirm.getString("salerbank"));
        redDynamicObject.set("buyeraddr", redConfirm.getString("buyeraddr"));
        redDynamicObject.set("buyerbank", redConfirm.getString("buyerbank"));
        if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getBuyerRecipientMail()) || org.apache.commons.lang3.StringUtils.isNotBlank(allEQuickRedRequestDTO.getBuyerRecipientPhone())) {
            redDynamicObject.set("buyerphone", org.apache.commons.lang3.StringUtils.trimToEmpty(allEQuickRedRequestDTO.getBuyerRecipientPhone()));
            redDynamicObject.set("buyeremail", org.apache.commons.lang3.StringUtils.trimToEmpty(allEQuickRedRequestDTO.getBuyerRecipientMail()));
        }
        String sellerTaxNo = allEQuickRedRequestDTO.getSellerTaxpayerId();

        //只有存在bdm基础信息的企业才能开票
        DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", sellerTaxNo).toArray());
        boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
        if (!isExist) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), sellerTaxNo));
        }
        ApiResult result = ApiAllEHelper.alleLoginCheck(sellerTaxNo, allEQuickRedRequestDTO.getAccount());
        if (result != null) {
            throw new MsgException(result.getErrorCode(), result.getMessage());
        }
        if (StringUtils.isEmpty(allEQuickRedRequestDTO.getBuyerProperty())) {
            redDynamicObject.set("buyerproperty", "0");
        } else {
            redDynamicObject.set("buyerproperty", allEQuickRedRequestDTO.getBuyerProperty());
        }
        redDynamicObject.set("redreason", allEQuickRedRequestDTO.getRedReason());
        redDynamicObject.set("buyertype", "3");
        redDynamicObject.set("datahash", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
        redDynamicObject.set("systemsource", systemCode);
    }

    public void mergeRedItem(DynamicObjectCollection redConfirmBillItems) {
        boolean hasRepeatItem = false;
        HashMap<String, DynamicObject> mergeHashMap = new HashMap<>();
        for (int i = 0; i < redConfirmBillItems.size(); i++) {
            DynamicObject redConfirmBillItem = redConfirmBillItems.get(i);
            redConfirmBillItem.set("seq", i + 1);
            String blueItemId = redConfirmBillItem.get("originalinvoiceitemid") + "";
            if (mergeHashMap.containsKey(blueItemId)) {
                DynamicObject mapRedItem = mergeHashMap.get(blueItemId);
                mapRedItem.set("amount", mapRedItem.getBigDecimal("amount").add(redConfirmBillItem.getBigDecimal("amount")));
                mapRedItem.set("tax", mapRedItem.getBigDecimal("tax").add(redConfirmBillItem.getBigDecimal("tax")));
                mapRedItem.set("taxamount", mapRedItem.getBigDecimal("taxamount").add(redConfirmBillItem.getBigDecimal("taxamount")));
                mapRedItem.set("num", mapRedItem.getBigDecimal("num").add(redConfirmBillItem.getBigDecimal("num")));
                hasRepeatItem = true;
            } else {
                mergeHashMap.put(blueItemId, redConfirmBillItem);
            }
        }
        // The collection is rebuilt only when something merged. It is rebuilt from HashMap values,
        // so line order then follows map iteration rather than request order, and seq is
        // renumbered.
        if (hasRepeatItem) {
            redConfirmBillItems.clear();
            for (Map.Entry<String, DynamicObject> entry : mergeHashMap.entrySet()) {
                redConfirmBillItems.add(entry.getValue());
            }
            for (int i = 0; i < redConfirmBillItems.size(); i++) {
                redConfirmBillItems.get(i).set("seq", i + 1);
            }
        }
    }
}
