/*
 * Validates a batch of negative-invoice match requests received through the open API, enriches
 * each one, stores it as a pending row and starts a background job. processer parses the JSON
 * array and handles each entry in turn. For each entry it checks required fields, reconciles buyer
 * data with an optional blue invoice, resolves the selling organization, loads the negative match
 * configuration, normalizes every detail line's goods data (by direct lookup or through
 * billMatchGoodsMapping) and builds a MinusBillDTO. Nothing is saved until every entry passes, so
 * the first failing entry aborts the whole batch with an error response. The saved rows share one
 * batch number, which is returned to the caller.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.serviceImpl.JobDispatcherImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillMatch.BillMatchResultResponseVo;
import kd.imc.bdm.common.dto.BillMatch.BillMatchVo;
import kd.imc.bdm.common.dto.BillMatch.MatchBillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.NumberGenerateUtil;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.task.MatchBillAsyncTask;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 负开匹配接口实现类
 */
public class BillMatchServiceImpl implements OpenApiService {

    @Override
    public ApiResult processer(RequestVo requestVo) {
        String data = requestVo.getData();
        // 数据不为空
        List<BillMatchVo> billMatchVos = JSON.parseArray(data, BillMatchVo.class);
        // The request body is a JSON array of BillMatchVo; a missing or empty array is rejected
        // before any lookup runs.
        if (CollectionUtils.isEmpty(billMatchVos)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_EMPTY.getCode(), ApiErrCodeEnum.BILL_MATCH_EMPTY.getMsg());
        }
        // 是否必填校验
        List<MinusBillDTO> minusBillDTOs = Lists.newArrayListWithCapacity(0);
        // Each entry is validated and enriched in place. Results accumulate in minusBillDTOs and
        // are only persisted after this loop ends, so a later failing entry also discards the
        // earlier valid ones.
        for (BillMatchVo billMatchVo : billMatchVos) {
            if (StringUtils.isEmpty(billMatchVo.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                    ResManager.loadKDString("单据编号不能为空", "BillMatchServiceImpl_19", "imc-sim-webapi"));
            }
            // 红冲原因不能为空
            if (StringUtils.isEmpty(billMatchVo.getRedReason())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                    ResManager.loadKDString("红冲原因不能为空", "BillMatchServiceImpl_20", "imc-sim-webapi"));
            }
            // 组织编号和销方名称、销方税号 不能同时为空
            boolean isOrgEmpty = StringUtils.isBlank(billMatchVo.getOrgCode());
            boolean isSallerTaxEmpty = StringUtils.isBlank(billMatchVo.getSalerTaxNo());
            boolean isSallerNameEmpty = StringUtils.isBlank(billMatchVo.getSellerName());
            // The buyer flags are not final: they are cleared below when the blue invoice supplies
            // the missing value.
            boolean isBuyerTaxEmpty = StringUtils.isBlank(billMatchVo.getBuyerTaxNo());
            boolean isBuyerNameEmpty = StringUtils.isBlank(billMatchVo.getBuyerName());
            // At least one seller identifier is needed because the organization is resolved from
            // them further down, in the order org code, seller tax number, seller name.
            if (isOrgEmpty && isSallerTaxEmpty && isSallerNameEmpty) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("“组织编号”、“销方名称”、“销方税号”不能同时为空。", "BillMatchServiceImpl_1", "imc-sim-webapi"));
            }
            // 蓝票发票号码查询
            DynamicObject blueInvoice = null;
            // When a blue invoice number is supplied, it must identify an existing sim_vatinvoice,
            // and an invoice code, if given, narrows the match. The loaded invoice later limits
            // the negative match to that one invoice.
            if (StringUtils.isNotEmpty(billMatchVo.getBlueInvoiceNo())) {
                QFilter numberFilter = new QFilter("invoiceno", "=", billMatchVo.getBlueInvoiceNo());
                if (StringUtils.isNotEmpty(billMatchVo.getBlueInvoiceCode())) {
                    numberFilter.and("invoicecode", "=", billMatchVo.getBlueInvoiceCode());
                }
                blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "id", "invoicetype",
                    "buyertaxno", "buyername"), numberFilter.toArray());
                // A code and number pair with no invoice fails here, so the code below can read
                // blueInvoice without a null check.
                if (blueInvoice == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("输入的发票代码“%1$s”,号码“%2$s”,未查询到发票。",
                            "BillMatchServiceImpl_22", "imc-sim-webapi"),
                            billMatchVo.getBlueInvoiceCode(), billMatchVo.getBlueInvoiceNo()));
                }
                // 当购方税号、发票种类或购方名称传值时按传值校验
                String buyerTaxNo = blueInvoice.getString("buyertaxno");
                String invoiceType = blueInvoice.getString("invoicetype");
                String buyerName = blueInvoice.getString("buyername");
                // For buyer tax number, invoice type and buyer name, a value stored on the blue
                // invoice either fills a blank request field or must equal the request value
                // exactly; a blank value on the invoice skips the check. Example: the request
                // leaves the buyer tax number blank and the invoice holds one, so the request
                // takes it and the flag turns false.
                if (StringUtils.isNotBlank(buyerTaxNo)) {
                    // 购方税号为空时获取蓝票中的购方税号
                    if (isBuyerTaxEmpty) {
                        billMatchVo.setBuyerTaxNo(buyerTaxNo);
                        // Clearing the flag lets the later "buyer name or tax number" check and
                        // the special-invoice check count the filled value.
                        isBuyerTaxEmpty = false;
                    } else {
                        if (!billMatchVo.getBuyerTaxNo().equals(buyerTaxNo)) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("购方税号不一致。蓝票号码%1$s的“购方税号”与传输不一致，购方税号为[%2$s]，请核实后重新推送。",
                                    "BillMatchServiceImpl_26", "imc-sim-webapi"), billMatchVo.getBlueInvoiceNo(), buyerTaxNo));
                        }
                    }
                }
                // Invoice type has no flag of its own, so the blank test reads the request field
                // directly.
                if (StringUtils.isNotBlank(invoiceType)) {
                    // 发票种类为空时获取蓝票中的发票种类
                    if (StringUtils.isBlank(billMatchVo.getInvoiceType())) {
                        billMatchVo.setInvoiceType(invoiceType);
                    } else {
                        if (!billMatchVo.getInvoiceType().equals(invoiceType)) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("发票种类不一致。蓝票号码%1$s的“发票种类”与传输不一致，蓝票种类为%2$s，请核实后重新推送。",
                                        "BillMatchServiceImpl_27", "imc-sim-webapi"),
                                    billMatchVo.getBlueInvoiceNo(), invoiceType));
                        }
                    }
                }
                if (StringUtils.isNotBlank(buyerName)) {
                    // 购方名称为空时获取蓝票中的购方名称
                    if (isBuyerNameEmpty) {
                        billMatchVo.setBuyerName(buyerName);
                        isBuyerNameEmpty = false;
                    } else {
                        if (!billMatchVo.getBuyerName().equals(buyerName)) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("购方名称不一致。蓝票号码%1$s的“购方名称”与传输不一致，购方名称为%2$s，请核实后重新推送。",
                                    "BillMatchServiceImpl_28", "imc-sim-webapi"), billMatchVo.getBlueInvoiceNo(), buyerName));
                        }
                    }
                }
            }
            // 购方名称和购方税号不能同时为空
            if (isBuyerNameEmpty && isBuyerTaxEmpty) {
                // This runs after the blue-invoice fill, so a request that omits both buyer fields
                // still passes when the blue invoice supplies either one.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("“购方名称”、“购方税号”请至少填写一项。", "BillMatchServiceImpl_6", "imc-sim-webapi"));
            }
            // 确定组织: 优先组织编号, 其次销方税号, 最后销方名称
            List<MatchBillDetailVo> items;
            // The filter starts on the org code and is replaced in the other branches, so it only
            // matters when an org code was sent.
            QFilter filter = new QFilter("number", "=", billMatchVo.getOrgCode());
            long orgId = 0;
            // Org code path: the organization must exist, and a supplied seller tax number must
            // equal the tax number of the organization's enterprise info. The request's seller tax
            // number is then overwritten with that value.
            if (!isOrgEmpty) {
                // 通过组织编号获取组织
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_org", String.join(",", "epinfo"), filter.toArray());
                if (dynamicObject == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        ResManager.loadKDString("“组织编号”填写不正确或未录入。", "BillMatchServiceImpl_2", "imc-sim-webapi"));
                }
                // 如果销方税号不为空, 则销方税号需要与组织找到的企业信息税号一致
                if (!isSallerTaxEmpty && !billMatchVo.getSalerTaxNo().equals(dynamicObject.getDynamicObject("epinfo").getString("number"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        ResManager.loadKDString("“组织编号”与“销方税号”不匹配。", "BillMatchServiceImpl_3", "imc-sim-webapi"));
                }
                // 通过组织编码找到组织后, 直接拿到组织的税号
                billMatchVo.setSalerTaxNo(dynamicObject.getDynamicObject("epinfo").getString("number"));
                // The primary key is cast straight to Long. orgId feeds the config lookup, the
                // goods mapping and the DTO.
                orgId = (Long) dynamicObject.getPkValue();
            } else {
                // 如果销方税号不为空
                if (!isSallerTaxEmpty) {
                    // 通过销方税号 找税号基础信息
                    filter = new QFilter("number", "=", billMatchVo.getSalerTaxNo());
                    // Tax number path: the enterprise record must exist, and exactly one
                    // organization may reference it. Zero organizations and several organizations
                    // are both rejected; the latter message asks for an org code instead.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", String.join(",", "org", "name"),
                        filter.toArray());
                    if (dynamicObject == null) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                            ResManager.loadKDString("“销方税号”填写不正确。", "BillMatchServiceImpl_4", "imc-sim-webapi"));
                    }
                    // 通过企业信息查找组织, 一个税号不能对应多个组织
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bdm_org",
                        String.join(",", "epinfo"), new QFilter("epinfo", "=", dynamicObject.getLong("id")).toArray());
                    if (dynamicObjects.length > 1) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                            ResManager.loadKDString("此税号分配给多个组织使用，“组织编码”不能为空。", "BillMatchServiceImpl_9", "imc-sim-webapi"));
                    }
                    if (dynamicObjects.length == 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                            ResManager.loadKDString("“销方税号”填写不正确。", "BillMatchServiceImpl_4", "imc-sim-webapi"));
                    }
                    // The id of that single organization becomes orgId.
                    orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObjects[0]);
                } else {
                    // 销方税号为空 则用销方名称找 税号基础信息
                    filter = new QFilter("name", "=", billMatchVo.getSellerName());
                    // Name path: the enterprise record found by exact name supplies both the
                    // seller tax number, written back to the request, and the organization id,
                    // read from its org field.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", String.join(",", "org", "number"),
                        filter.toArray());
                    if (dynamicObject == null) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                            ResManager.loadKDString("“销方名称”填写不正确。", "BillMatchServiceImpl_5", "imc-sim-webapi"));
                    }
                    billMatchVo.setSalerTaxNo(dynamicObject.getString("number"));
                    orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
                }
            }
            // 购方税号为空 通过购方名称, 获取购方税号(发票抬头策略中 取税号)
            if (isBuyerTaxEmpty) {
                // A missing buyer tax number is looked up by buyer name in the invoice title
                // strategy. If nothing is found, the field simply stays blank.
                QFilter buyerFilter = new QFilter("name", "=", billMatchVo.getBuyerName());
                DynamicObject buyerObject = BusinessDataServiceHelper
                    .loadSingle("bdm_invice_title_strate", "taxno", buyerFilter.toArray());
                if (buyerObject != null) {
                    billMatchVo.setBuyerTaxNo(buyerObject.getString("taxno"));
                }
            }
            // Both InvoiceUtils special-type checks require a buyer tax number here, judged by the
            // flag computed from the request and the blue invoice.
            if ((InvoiceUtils.isSpecialInvoice(billMatchVo.getInvoiceType()) || InvoiceUtils.isAllESpecialInvoice(billMatchVo.getInvoiceType()))
                    && isBuyerTaxEmpty) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                    ResManager.loadKDString("发票种类为专票时，“购方税号”不能为空。", "BillMatchServiceImpl_8", "imc-sim-webapi"));
            }
            // 获取负数匹配原蓝票配置
            DynamicObject matchObject = getMatchConfig(billMatchVo, orgId);
            if (matchObject == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                    ResManager.loadKDString("请先创建或完善“负数匹配原蓝票配置”。", "BillMatchServiceImpl_7", "imc-sim-webapi"));
            }
            String matchStandard = matchObject.getString("matchstandard");
            if (StringUtils.isEmpty(matchStandard)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                    ResManager.loadKDString("匹配基准为空，请先完善“负数匹配原蓝票配置”。", "BillMatchServiceImpl_15", "imc-sim-webapi"));
            }
            // The converted config later supplies the extension field lists and travels on the
            // DTO.
            MinusBillMatchConfig minusBillMatchConfig = NegativeBillMatchTask.buildMatchConfigByDynamicObject(matchObject);
            // 明细校验
            Set<String> detailId = Sets.newHashSetWithExpectedSize(0);
            items = billMatchVo.getItems();
            // A null item list fails here. An empty list passes both this check and the duplicate
            // check, since 0 equals 0.
            if (items == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("“明细ID”不能为空且唯一。", "BillMatchServiceImpl_17", "imc-sim-webapi"));
            }
            for (MatchBillDetailVo item : items) {
                if (StringUtils.isEmpty(item.getDetailId())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        ResManager.loadKDString("“明细ID”不能为空。", "BillMatchServiceImpl_16", "imc-sim-webapi"));
                }
                detailId.add(item.getDetailId());
                // 商品名称与商品编码至少填写一项
                if (StringUtils.isEmpty(item.getGoodsCode()) && StringUtils.isEmpty(item.getGoodsName())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        ResManager.loadKDString("明细“商品名称”与“商品编码”不能同时为空。", "BillMatchServiceImpl_10", "imc-sim-webapi"));
                }
                // 按数量匹配时 数量不能为空
                if (StringUtils.equals("2", matchStandard) && StringUtils.isEmpty(item.getNum())) {
                    // Match standard "2" requires a quantity and "1" requires an amount on every
                    // line; any other value requires neither here.
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        ResManager.loadKDString("按数量匹配时，明细数量不能为空。", "BillMatchServiceImpl_11", "imc-sim-webapi"));
                }
                if (StringUtils.equals("1", matchStandard) && StringUtils.isEmpty(item.getAmount())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        ResManager.loadKDString("按金额匹配时，明细金额不能为空。", "BillMatchServiceImpl_12", "imc-sim-webapi"));
                }
                // 关闭映射
                if ("1".equals(ImcConfigUtil.getValue(CacheKeyEnum.BILL_MATCH_GOODS_MAPPING_CLOSE.getConfigType(),
                    CacheKeyEnum.BILL_MATCH_GOODS_MAPPING_CLOSE.getConfigKey()))) {
                    // A lookup by name must hit exactly one goods record. Zero or several matches
                    // are rejected, and the latter message asks for a goods code.
                    if (StringUtils.isEmpty(item.getGoodsCode())) {
                        // 只有商品名称没有商品编码
                        DynamicObject[] goodsInfos = BusinessDataServiceHelper.load("bdm_goods_info",
                            String.join(",", "number", "name", "taxcode"), new QFilter("name", "=", item.getGoodsName()).toArray());
                        if (goodsInfos.length == 0) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                                ResManager.loadKDString("明细“商品名称”与“商品编码”未在系统中配置，请补充完整。",
                                    "BillMatchServiceImpl_13", "imc-sim-webapi"));
                        }
                        if (goodsInfos.length > 1) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                                ResManager.loadKDString("明细中“商品名称”对应多个“商品”，请填写“商品编码”。",
                                    "BillMatchServiceImpl_14", "imc-sim-webapi"));
                        }
                        // After normalization, goodsCode holds the tax classification merge code,
                        // spbm holds the goods number, and the name becomes "*simple name*goods
                        // name" via formatGoodsName.
                        item.setGoodsCode(goodsInfos[0].getDynamicObject("taxcode").getString("mergecode"));
                        item.setSpbm(goodsInfos[0].getString("number"));
                        item.setGoodsName(formatGoodsName(goodsInfos[0].getString("name"),
                            goodsInfos[0].getDynamicObject("taxcode").getString("simplename")));
                    } else {
                        // A lookup by code uses the first record found for that goods number and
                        // rewrites the same three fields as the name branch.
                        DynamicObject[] goodsInfos = BusinessDataServiceHelper.load("bdm_goods_info",
                            String.join(",", "number", "name", "taxcode"), new QFilter("number", "=", item.getGoodsCode()).toArray());
                        if (goodsInfos.length == 0) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                                ResManager.loadKDString("明细“商品名称”与“商品编码”未在系统中配置，请补充完整。",
                                    "BillMatchServiceImpl_13", "imc-sim-webapi"));
                        }
                        item.setGoodsName(formatGoodsName(goodsInfos[0].getString("name"),
                            goodsInfos[0].getDynamicObject("taxcode").getString("simplename")));
                        item.setSpbm(goodsInfos[0].getString("number"));
                        item.setGoodsCode(goodsInfos[0].getDynamicObject("taxcode").getString("mergecode"));
                    }
                } else {
                    // 开启映射
                    billMatchGoodsMapping(item, orgId, billMatchVo.getFillValueRule(), billMatchVo.getPushMatchRules());
                }
                // Both paths can leave goodsCode empty, for example when the tax classification
                // has no merge code or the mapping returned no revenue code. Such a line is
                // rejected with its detail ID.
                if (StringUtils.isEmpty(item.getGoodsCode())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("明细ID“%s”，未匹配到“税收分类编码”，请填写。",
                            "BillMatchServiceImpl_21", "imc-sim-webapi"), item.getDetailId()));
                }
                // 自定义字段
                JSONObject itemExtJson = new JSONObject();
                // Item extension JSON is built in order: fixed extra fields, then the config's
                // item fields, and finally the caller's own extJson, whose keys overwrite any
                // earlier entry with the same name.
                setItemExtJsonByConfig(minusBillMatchConfig, item, itemExtJson);
                if(item.getExtJson() != null){
                    itemExtJson.putAll(item.getExtJson());
                }
                item.setItemExtJson(itemExtJson);
                // For amount matching, tax is derived as amount × tax rate, rounded to two places
                // half-up. Example: amount 33.33 at rate 0.13 gives 4.3329, stored as "4.33";
                // amount 100 at rate 0.13 gives "13.00".
                if (StringUtils.equals("1", matchStandard)) {
                    // 按金额匹配时 税率不能为空
                    if (StringUtils.isNotBlank(item.getAmount()) && StringUtils.isNotBlank(item.getTaxRate())) {
                        BigDecimal amount = BigDecimal.ZERO;
                        BigDecimal taxRate = BigDecimal.ZERO;
                        try {
                            amount = new BigDecimal(item.getAmount());
                            taxRate = new BigDecimal(item.getTaxRate());
                        } catch (Exception e) {
                            // Any exception from the BigDecimal constructors, such as a
                            // NumberFormatException for non-numeric text, becomes a format error
                            // for that line.
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("明细ID“%s”金额或税率格式有误。",
                                    "BillMatchServiceImpl_24", "imc-sim-webapi"), item.getDetailId()));
                        }
                        item.setTax(amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP).toPlainString());
                    } else {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("明细ID“%s”，“税率”不能为空。",
                                "BillMatchServiceImpl_23", "imc-sim-webapi"), item.getDetailId()));
                    }
                }
            }
            // 自定义字段
            JSONObject headExtJson = new JSONObject();
            // Header extension JSON follows the same order as the lines: fixed text fields, then
            // configured head fields, then the caller's extJson overriding both.
            setHeadExtJsonByConfig(minusBillMatchConfig, billMatchVo, headExtJson);
            if(billMatchVo.getExtJson() != null){
                headExtJson.putAll(billMatchVo.getExtJson());
            }
            billMatchVo.setHeadExtJson(headExtJson);
            // 明细ID不能重复
            if (detailId.size() != billMatchVo.getItems().size()) {
                // Duplicate detail IDs collapse in the set: IDs a, a and b give a set size of 2
                // against 3 lines and fail. This check runs only after every line has been
                // normalized.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("“明细ID”不能为空且唯一。", "BillMatchServiceImpl_17", "imc-sim-webapi"));
            }
            // 转换为负数匹配数据
            MinusBillDTO minusBillDTO = JSON.parseObject(SerializationUtils.toJsonString(billMatchVo), MinusBillDTO.class);
            minusBillDTO.setOrgId(orgId);
            minusBillDTO.setConfig(minusBillMatchConfig);
            minusBillDTO.setCallbackUrl(billMatchVo.getCallbackUrl());
            // With a blue invoice, the DTO carries that invoice's id as the only invoice allowed
            // for matching.
            if (blueInvoice != null) {
                Set<Long> invoiceIdSet = Sets.newHashSet();
                invoiceIdSet.add(DynamicObjectUtil.getDynamicObjectLongValue(blueInvoice.getPkValue()));
                minusBillDTO.setLimitInvoiceIds(invoiceIdSet);
            }
            minusBillDTOs.add(minusBillDTO);
        }
        // 插入数据
        String batchNo = NumberGenerateUtil.generateByPrefixWithRandom("BM", "_", 4);
        // Each DTO becomes one sim_billmatch_data row. The row holds the full DTO as request JSON,
        // an initial response JSON with the same status "0", a callback retry count of zero and
        // the callback URL. Each row is saved separately.
        for (MinusBillDTO minusBillDTO : minusBillDTOs) {
            DynamicObject billMatch = BusinessDataServiceHelper.newDynamicObject("sim_billmatch_data");
            billMatch.set("batchno", batchNo);
            billMatch.set("billno", minusBillDTO.getBillNo());
            billMatch.set("matchstatus", "0");
            billMatch.set("requestdata_tag", SerializationUtils.toJsonString(minusBillDTO));
            BillMatchResultResponseVo responseVo = new BillMatchResultResponseVo();
            responseVo.setBillNo(minusBillDTO.getBillNo());
            responseVo.setMatchStatus("0");
            billMatch.set("responsedata_tag", SerializationUtils.toJsonString(responseVo));
            billMatch.set("callbackretry", 0);
            billMatch.set("callbackurl", minusBillDTO.getCallbackUrl());
            ImcSaveServiceHelper.save(billMatch);
        }
        // A single realtime job running MatchBillAsyncTask is dispatched after all rows are saved;
        // no batch number or row ids are set on the job here. The current user id must parse as a
        // long, or Long.parseLong throws.
        JobInfo job = new JobInfo();
        job.setAppId("sim");
        job.setJobType(JobType.REALTIME);
        job.setName("BillMatchServiceImpl");
        job.setId(UUID.randomUUID().toString());
        job.setTaskClassname(MatchBillAsyncTask.class.getName());
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        JobDispatcherImpl dispatcher = new JobDispatcherImpl();
        dispatcher.dispatch(job);
        return ResponseVo.success(batchNo);
    }

    /**
     * Fills a line's extension JSON with every fixed MatchBillDetailVo.EXTRAFIELD entry, then each
     * non-empty name from the config's comma-separated item field list. Each value is read from
     * that property of the line. Blank names, such as the middle one in "a,,b", are skipped.
     */
    private void setItemExtJsonByConfig(MinusBillMatchConfig matchConfig, MatchBillDetailVo item, JSONObject itemExtJson) {
        //固定的扩展字段
        for (String extraField : MatchBillDetailVo.EXTRAFIELD) {
            itemExtJson.put(extraField, MatchBillDetailVo.getPropertyValue(item, extraField));
        }
        //配置中的明细字段
        String[] itemFields = matchConfig.getItemField().split(",");
        for (String itemFiled : itemFields) {
            if (StringUtils.isNotEmpty(itemFiled)) {
                itemExtJson.put(itemFiled, MatchBillDetailVo.getPropertyValue(item, itemFiled));
            }
        }
    }

    /**
     * Mirrors the line version for the header: fixed TEXTFIELD entries, then the non-empty
     * configured head fields. Values are read with the same MatchBillDetailVo.getPropertyValue
     * reader used for lines.
     */
    private void setHeadExtJsonByConfig(MinusBillMatchConfig matchConfig, BillMatchVo billMatchVo, JSONObject headExtJson) {
        for (String textField : BillMatchVo.TEXTFIELD) {
            headExtJson.put(textField, MatchBillDetailVo.getPropertyValue(billMatchVo, textField));
        }
        //配置中的表头字段
        String[] itemFields = matchConfig.getHeadField().split(",");
        for (String itemFiled : itemFields) {
            if (StringUtils.isNotEmpty(itemFiled)) {
                headExtJson.put(itemFiled, MatchBillDetailVo.getPropertyValue(billMatchVo, itemFiled));
            }
        }
    }

    /**
     * 开票商品映射
     */
    private void billMatchGoodsMapping(MatchBillDetailVo item, long orgId, String fillValueRule, String pushMatchRules){
        //商品映射
        Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(orgId);
        List<BillVo> bills = Lists.newArrayListWithCapacity(1);
        Map<String, DynamicObject> pushGoodsInfoData = Maps.newHashMapWithExpectedSize(1);
        Set<String> billNos = new HashSet<>(1);
        //数据转换
        dataSwitch(bills, item, fillValueRule, pushMatchRules);
        billNos.add("BillMatch");
        //商品映射
        BillPushServiceImpl.goodsMapping(bills, billNos, pushGoodsInfoData, false, orgId, invItemConfig);

        //回填映射结果
        BillDetailVo billDetailVo = bills.get(0).getBillDetail().get(0);
        // The result is read from the first detail of the first bill, which is the single detail
        // built by dataSwitch.
        String revenueCode = billDetailVo.getRevenueCode();
        String goodsName = billDetailVo.getGoodsName();
        // The name is reformatted as "*simple name*name" only when both a revenue code and a goods
        // name came back and the tax classification code exists; otherwise the line keeps its
        // incoming name.
        if(StringUtils.isNotEmpty(revenueCode) && StringUtils.isNotEmpty(goodsName)){
            DynamicObject object = BusinessDataServiceHelper.loadSingle("er_taxclasscode", "simplename",
                    new QFilter("mergecode", "=", revenueCode).toArray());
            if (object !=  null){
                item.setGoodsName(formatGoodsName(goodsName, object.getString("simplename")));
            }
        }
        // The revenue code becomes goodsCode (possibly empty, which processer then rejects) and
        // the mapped goods code becomes spbm. Units and specification are overwritten with
        // whatever the mapping returned.
        item.setGoodsCode(billDetailVo.getRevenueCode());
        item.setSpbm(billDetailVo.getGoodsCode());
        item.setUnit(billDetailVo.getUnits());
        item.setSpecification(billDetailVo.getSpecification());
    }

    private void dataSwitch(List<BillVo> bills, MatchBillDetailVo item, String fillValueRule, String pushMatchRules){
        // Builds the mapping input. The line is copied into a BillDetailVo by a JSON round trip,
        // then its revenue code and unit are set explicitly, the unit going into units. The line
        // property is fixed at 2, and the bill carries the entry's fill and push match rules.
        BillVo billVo = new BillVo();
        BillDetailVo billDetailVo = JSON.parseObject(SerializationUtils.toJsonString(item), BillDetailVo.class);
        billDetailVo.setRevenueCode(item.getRevenueCode());
        billDetailVo.setUnits(item.getUnit());
        billDetailVo.setLineProperty(2);
        billVo.setFillValueRule(fillValueRule);
        billVo.setPushMatchRules(pushMatchRules);
        List<BillDetailVo> billDetails = Lists.newArrayListWithCapacity(1);
        billDetails.add(billDetailVo);
        billVo.setBillDetail(billDetails);
        bills.add(billVo);
    }

    /**
     * 商品名称格式化为 *简称*名称
     */
    private String formatGoodsName(String name,String simpleName) {
        // Example: name "Y" with simple name "X" gives "*X*Y".
        return "*" + simpleName + "*" + name;
    }

    /**
     * 获取负数匹配原蓝票配置
     *
     * @param billMatchVo billMatchVo
     * @param orgId       orgId
     */
    private DynamicObject getMatchConfig(BillMatchVo billMatchVo, long orgId) {
        // Builds a sim_original_bill object from the request, then sets orgid and the extension
        // fields. It asks BillMatchHelper for the configs of a one-element list and looks up the
        // entry's bill number in the result. A missing key yields null, which processer reports as
        // a missing config.
        DynamicObject matchBill = DynamicObjectUtil.bean2DynamicObject(billMatchVo, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
        matchBill.set("orgid", orgId);
        setExtJsonData(billMatchVo.getExtJson(),matchBill);
        List<DynamicObject> wood = new ArrayList<>(1);
        wood.add(matchBill);
        Map<Object, DynamicObject> matchMap = BillMatchHelper.getMatchOriInvSettingConfig(wood, true);
        return matchMap.get(billMatchVo.getBillNo());
    }

    private void setExtJsonData(JSONObject extJson, DynamicObject matchBill) {
        // Copies only extension keys that are fields of the object, converting by property type:
        // decimals via getBigDecimal, date-times via getTimestamp, and anything else as the raw
        // JSON value. A null or empty extJson leaves the object unchanged.
        DataEntityPropertyCollection properties = matchBill.getDataEntityType().getProperties();
        if(extJson != null && !extJson.isEmpty()){
            for(String key : extJson.keySet()){
                if(DynamicObjectUtil.checkDynamicObjectHasField(matchBill,key)){
                    IDataEntityProperty property = properties.get(key);
                    if(property instanceof DecimalProp){
                        matchBill.set(key,extJson.getBigDecimal(key));
                    }else if(property instanceof DateTimeProp){
                        matchBill.set(key,extJson.getTimestamp(key));
                    }else {
                        matchBill.set(key,extJson.get(key));
                    }
                }
            }

        }
    }

}
