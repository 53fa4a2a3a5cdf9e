/*
 * Builds a shareable invoice preview link from one or more invoicing request bills sent through
 * the open API. processer parses the request and validates it with checkBillPreview. It then loads
 * each bill within the given organization, rejects any that are missing, confirmed or used up, and
 * passes the rest to billPreviewDataHandle. That method runs each bill through merge and split to
 * get invoice objects and converts them into formatted BillPreviewData. It groups them by
 * batchbelong and saves one sim_invoice_preview_data record per group, all sharing the first
 * record's id as the link key and an optional random password.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillPreviewVo;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.ConvertUpMoneyUtils;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.file.fpy.model.pdf.fedi.FullDigitalEInvoice;
import kd.imc.sim.common.billpreview.BillPreviewData;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;

public class BillPreviewServiceImpl implements OpenApiService {


    @Override
    public ApiResult processer(RequestVo requestVo) {
        BillPreviewVo billPreviewVo = JSON.parseObject(requestVo.getData(), BillPreviewVo.class);

        // 基本校验
        ApiResult apiResult = checkBillPreview(billPreviewVo);
        // checkBillPreview returns null only when every rule passes; any other value is already a
        // failure response and is returned unchanged.
        if (apiResult != null) {
            return apiResult;
        }

        // 获取组织id
        Long orgId = OrgHelper.getOrgIdByOrgCode(billPreviewVo.getOrgCode());
        // An unknown organization code stops the request before any bill is read; the resolved id
        // then scopes every bill lookup below.
        if (orgId == null) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                    ResManager.loadKDString("“组织编码”填写不正确。", "BillPreviewServiceImpl_0", "imc-sim-webapi"));
        }
        QFilter qFilter = new QFilter("orgid", "=", orgId);

        // 获取开票申请单
        List<DynamicObject> bills = Lists.newArrayListWithCapacity(0);
        // Bills are checked one at a time and the first bad number ends the whole request, so a
        // preview is never built from only some of the requested bills.
        for (String billNo : billPreviewVo.getBillNo()) {
            QFilter filter = new QFilter("billno", "=", billNo);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), filter.and(qFilter).toArray());

            if (dynamicObject == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                        String.format(ResManager.loadKDString("单据编号:[%s]填写有误", "BillPreviewServiceImpl_1", "imc-sim-webapi"), billNo));

            }
            // 校验确认状态、有效状态及剩余金额
            if ("2".equals(dynamicObject.getString("confirmstate"))
                    || !"0".equals(dynamicObject.getString("validstate"))
                    || dynamicObject.getBigDecimal("surplusamount").compareTo(BigDecimal.ZERO) == 0) {
                // A bill is refused when confirmstate is "2", when validstate is anything but "0",
                // or when surplusamount is exactly zero.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), String.format(ResManager.loadKDString("单据编号“%s”已申请或已开票。", "BillPreviewServiceImpl_2", "imc-sim-webapi"), billNo));
            }
            // 组织基础资料转换为id
            dynamicObject.set("orgid", dynamicObject.getDynamicObject("orgid").getLong("id"));

            // orgid was overwritten just above with the long id of its referenced organization, so
            // the merge and split steps receive a plain id instead of the base-data object.
            bills.add(dynamicObject);
        }
        // 后续处理
        return billPreviewDataHandle(bills, billPreviewVo);


    }

    /**
     * 后续处理。生成预览链接
     */
    private ApiResult billPreviewDataHandle(List<DynamicObject> bills, BillPreviewVo billPreviewVo) {
        // 多单合成一个链接,首先数据的下载形成标准数据格式
        if (CollectionUtils.isNotEmpty(bills)) {
            //合单
            List<DynamicObject> invoices = Lists.newArrayList();
            // Each bill is merged on its own, as a one-element array with mergeBill false, so
            // invoices from different bills are never combined with each other.
            for (DynamicObject bill : bills) {
                //合并规则
                DynamicObject mergeRule = bill.getDynamicObject("mergerule");
                //拆分规则
                String splitRule = bill.getString("splitrule");

                // mergeRuleDynamic stays null when the bill has no merge rule, and that null is
                // written back into mergerule; otherwise the reference is replaced by the fully
                // loaded strategy.
                DynamicObject mergeRuleDynamic = null;
                if (mergeRule != null) {
                    mergeRuleDynamic = BusinessDataServiceHelper.loadSingle("bdm_merge_rule_strategy", PropertieUtil.getAllPropertiesSplitByComma("bdm_merge_rule_strategy", true),
                            new QFilter("id", "=", mergeRule.getPkValue()).toArray());

                }
                // The split strategy is looked up by the number stored in splitrule, whereas the
                // merge strategy is looked up by primary key.
                DynamicObject splitRuleDynamic = BusinessDataServiceHelper.loadSingle("bdm_inv_split_rule_strate", PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_split_rule_strate", true),
                        new QFilter("number", "=", splitRule).toArray());

                bill.set("mergerule", mergeRuleDynamic);
                // Detail lines are merged only when isAutoMergeDetail is Y in either case; blank
                // or any other value leaves details unmerged.
                MergeRequestDTO request = new MergeRequestDTO.Builder()
                        .bills(new DynamicObject[]{bill})
                        .mergeBill(false)
                        .mergeBillDetail(StringUtils.isNotEmpty(billPreviewVo.getIsAutoMergeDetail())
                                && billPreviewVo.getIsAutoMergeDetail().equalsIgnoreCase("Y"))
                        .setJqbh(bill.getString("jqbh"))
                        .build();
                // Any exception from merging or splitting aborts the request with its message;
                // because nothing is saved until every bill has been processed, a failure leaves
                // no preview records behind.
                try {
                    // 合并
                    MergeResponseDTO mergeResponseDTO = new BillMergeHelper().mergeBill(request);
                    // 拆分
                    SplitRequestDTO splitRequest = new SplitRequestDTO();
                    // One split request object is reused for every merged bill; each pass
                    // overwrites its bill, rule and billNoMap before splitting, and every
                    // resulting invoice is appended to the shared invoices list.
                    for (DynamicObject mergeBill : mergeResponseDTO.getBills()) {

                        splitRequest.setBill(mergeBill);
                        splitRequest.setRuleObj(splitRuleDynamic);
                        splitRequest.setBillNoMap(mergeResponseDTO.getBillNoMap());
                        SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequest, mergeBill.getString("jqbh"));
                        invoices.addAll(splitResponseDTO.getInvoices());
                    }
                } catch (Exception e) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_CREATEURL_FAIL.getCode(), e.getMessage());
                }

            }

            // 全电发票备注取自版式文件
            for (DynamicObject invoice : invoices) {
                // For all-electronic invoice types the remark is replaced by the one produced when
                // building the layout file model, so the preview shows that model's remark.
                if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                    FullDigitalEInvoice eInvoice = AllEleInvoiceFileHelper.createFullDigitalEInvoice(invoice);
                    invoice.set("remark", eInvoice.getRemark());
                }
            }

            // 将所有的发票进行JSON序列化，组装成List<BillPreviewData>
            List<BillPreviewData> datas = JSON.parseArray(SerializationUtils.toJsonString(invoices), BillPreviewData.class);

            // datas is parsed from the serialized invoices list in the same order, so index i
            // refers to the same invoice in both lists; the inner loop also relies on each
            // estatesales row lining up by position with the invoice's estatesales collection.
            for (int i = 0; i < datas.size(); i++) {

                //处理销售单位、销售资产识别号
                if ("E05".equalsIgnoreCase(invoices.get(i).getString("specialtype")) || "E06".equalsIgnoreCase(invoices.get(i).getString("specialtype"))) {
                    // For specialtype E05 or E06, saleunit and saleestateid are copied from the
                    // source rows into areaunit and estateId of the matching preview rows, one row
                    // at a time.
                    for (int j = 0; j < datas.get(i).getEstatesales().size(); j++) {
                        datas.get(i).getEstatesales().get(j).setAreaunit(invoices.get(i).getDynamicObjectCollection("estatesales").get(j).getString("saleunit"));
                        datas.get(i).getEstatesales().get(j).setEstateId(invoices.get(i).getDynamicObjectCollection("estatesales").get(j).getString("saleestateid"));
                    }
                }
            }
            // A TreeSet both drops duplicate batch numbers and sorts them, which fixes the save
            // order below and so decides whose id becomes the link key.
            Set<String> billNos = new TreeSet<>();

            // 格式化预览数据并收集申请编号
            for (BillPreviewData data : datas) {
                data.setCrosscitysign(BillPreviewData.crossCityFormat(data.getCrosscitysign()));
                // The total is rendered as uppercase Chinese money text from its string form;
                // billproperties is -1 for a negative total and 1 otherwise, so a zero total
                // counts as 1.
                data.setTotalamountbig(ConvertUpMoneyUtils.toChinese(String.valueOf(data.getTotalamount())));
                data.setBillproperties(data.getTotalamount().compareTo(BigDecimal.ZERO) < 0 ? -1 : 1);

                //处理地址格式：
                if ("E03".equalsIgnoreCase(data.getSpecialtype())) {
                    // For specialtype E03, simpleaddress holds a JSON object whose id names an
                    // administrative division. It is replaced by that division's name when found,
                    // otherwise left as the raw JSON, and is then joined with detailaddress into
                    // address.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_admindivision", "name",
                            new QFilter("id", "=", JSON.parseObject(data.getSimpleaddress()).getLong("id")).toArray());
                    if (dynamicObject != null) {
                        data.setSimpleaddress(dynamicObject.getString("name"));
                    }
                    data.setAddress(BillPreviewData.addressFormat(data.getSimpleaddress(), data.getDetailaddress()));
                }

                //税率格式化
                for (BillPreviewData.items item : data.getItems()) {
                    item.setTaxrate(BillPreviewData.taxRateFormat(item.getTaxrate()));
                }
                // batchbelong is the grouping key used when preview records are saved below.
                billNos.add(data.getBatchbelong());
            }
            // A password is required unless needPassword is N or n; null or blank keeps the
            // default, and checkBillPreview has already rejected any other value.
            boolean needPassword = true;
            if (billPreviewVo.getNeedPassword() != null && "N".equalsIgnoreCase(billPreviewVo.getNeedPassword())) {
                needPassword = false;
            }

            String url = RequestContext.getOrCreate().getClientFullContextPath() + "?formId=sim_invoicing_preview&userId=Guest&key=";
            String originBillSeq = "";
            String urlCode = "";
            if (needPassword) {
                // The password is six random letters and digits drawn with SecureRandom, and the
                // same value is stored on every record of this request; without a password it
                // stays an empty string.
                urlCode = RandomStringUtils.random(6, 0, 0, true, true, null, new SecureRandom());
            }
            //归并同编号
            for (String billNo : billNos) {
                // Within each batch, billSeq numbers the invoices from 0 in the order they appear
                // in datas; for example, three invoices in batch B1 get 0, 1 and 2.
                int InvoiceIndex = 0;
                List<BillPreviewData> list = new ArrayList<>();
                for (BillPreviewData billPreviewData : datas) {
                    if (!billNo.equals(billPreviewData.getBatchbelong())) {
                        continue;
                    }
                    //发票序号
                    billPreviewData.setBillSeq(InvoiceIndex);
                    list.add(billPreviewData);
                    InvoiceIndex++;
                }
                // The batch's invoiceamount, totaltax and totalamount are each summed into the
                // record; for example, totals of 100.00 and -20.00 give 80.00.
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal totalTax = BigDecimal.ZERO;
                BigDecimal totalAmount = BigDecimal.ZERO;
                for (BillPreviewData billPreviewData : list) {
                    amount = amount.add(billPreviewData.getInvoiceamount());
                    totalTax = totalTax.add(billPreviewData.getTotaltax());
                    totalAmount = totalAmount.add(billPreviewData.getTotalamount());
                }

                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_invoice_preview_data");
                dynamicObject.set("createtime", new Date());
                // Expiry is one day from now when saveDate is blank, otherwise saveDate days from
                // now, which checkBillPreview has limited to 1 through 90.
                if (StringUtils.isBlank(billPreviewVo.getSaveDate())) {
                    dynamicObject.set("expiretime", DateUtils.addDay(new Date(), 1));
                } else {
                    dynamicObject.set("expiretime", DateUtils.addDay(new Date(), Integer.parseInt(billPreviewVo.getSaveDate())));
                }
                dynamicObject.set("jsonstring_tag", SerializationUtils.toJsonString(list));
                dynamicObject.set("amount", amount);
                dynamicObject.set("totalamount", totalAmount);
                dynamicObject.set("totaltax", totalTax);
                //申请编号
                dynamicObject.set("billno", billNo);
                // 查询密码
                dynamicObject.set("password", urlCode);
                // 首次保存获取ID
                ImcSaveServiceHelper.save(dynamicObject);

                // A record has no id until its first save. The first batch in sorted order
                // supplies originBillSeq, and every record, the first included, is saved again
                // carrying it. For example, batches A1 and A2 saved as ids 501 and 502 both get
                // originbillseq 501, and the link ends with key=501.
                if (originBillSeq.isEmpty()) {
                    originBillSeq = dynamicObject.getString("id");
                }
                dynamicObject.set("originbillseq", originBillSeq);
                ImcSaveServiceHelper.save(dynamicObject);
            }

            // originBillSeq is still empty only when no batch was saved, which happens when merge
            // and split produced no invoices at all.
            if (originBillSeq.isEmpty()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_CREATEURL_FAIL.getCode(), ApiErrCodeEnum.BILL_PREVIEW_CREATEURL_FAIL.getMsg());
            }
            url = url + originBillSeq;

            // The success payload is a JSON map holding previewUrl, plus password when one was
            // generated; the message text is the same either way.
            Map<String, String> returnData = Maps.newHashMapWithExpectedSize(0);
            returnData.put("previewUrl", url);
            //返回有密码
            if (needPassword) {
                returnData.put("password", urlCode);
                return ResponseVo.success(ResManager.loadKDString("链接生成成功。", "BillPreviewServiceImpl_5", "imc-sim-webapi"), SerializationUtils.toJsonString(returnData));
            }
            //返回无密码
            return ResponseVo.success(ResManager.loadKDString("链接生成成功。", "BillPreviewServiceImpl_5", "imc-sim-webapi"), SerializationUtils.toJsonString(returnData));
        }
        // Reached only when the bill list handed in is empty.
        return ResponseVo.fail("-10001", "PreviewMap is Empty");
    }


    /**
     * 校验开票预览的数据
     */
    private ApiResult checkBillPreview(BillPreviewVo billPreviewVo) {
        // Checks run in order and the first failure is returned, so an empty bill number list is
        // reported before a missing organization code.
        if (billPreviewVo.getBillNo().size() == 0) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ResManager.loadKDString("“单据号”不能为空。", "BillPreviewServiceImpl_3", "imc-sim-webapi"));
        }
        if (StringUtils.isEmpty(billPreviewVo.getOrgCode())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ResManager.loadKDString("组织编码不能为空", "BillPreviewServiceImpl_4", "imc-sim-webapi"));
        }
        if (StringUtils.isNotBlank(billPreviewVo.getNeedPassword())) {
            // When given, needPassword must be exactly one character among Y, y, N and n; the
            // contains test is exact only because the length is first forced to 1.
            if (billPreviewVo.getNeedPassword().length() != 1 || !"YyNn".contains(billPreviewVo.getNeedPassword())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_NEED_PASSWORD_ENTER_WRONG.getCode(), ApiErrCodeEnum.BILL_PREVIEW_NEED_PASSWORD_ENTER_WRONG.getMsg());
            }
        }
        try {
            if (StringUtils.isNotBlank(billPreviewVo.getSaveDate())) {
                // saveDate must parse as an integer from 1 to 90; non-numeric text throws, is
                // caught and reported with the same range error, so 0, 91 and abc all give that
                // code.
                if (Integer.parseInt(billPreviewVo.getSaveDate()) > 90 || Integer.parseInt(billPreviewVo.getSaveDate()) < 1) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_SAVETIME_LIMIT.getCode(), ApiErrCodeEnum.BILL_PREVIEW_SAVETIME_LIMIT.getMsg());
                }
            }
        } catch (Exception e) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_SAVETIME_LIMIT.getCode(), ApiErrCodeEnum.BILL_PREVIEW_SAVETIME_LIMIT.getMsg());

        }
        // null tells processer that the request passed every check.
        return null;
    }
}
