/*
 * Runs a paged batch query of fully-electronic invoices for an open API request. processer parses
 * and checks the request JSON with checkQueryVo, maps the seller tax number to organization ids
 * with getOrgIdsByTaxNo, and lets checkQuryInvoice add the optional date, number and status
 * conditions and clamp paging. It then adds the invoice-type condition and loads one page of
 * sim_vatinvoice records. Each record is converted through AllEApiHelper, and the list is turned
 * into a JSON array whose elements simpleSpecialFiled adjusts before it is returned as success.
 * checkQuryInvoice changes both the filter and the query object, so it must run before the load
 * reads page number and size.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.openapi.helper.AllEApiHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.vo.openapi.InvoiceQueryVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class AllEInvoiceBatchQueryServiceImpl implements OpenApiService {

    @Override
    public ApiResult processer(RequestVo requestVo) {

        // Declared outside the try so the serialization after it can read the list; the try either
        // returns early or fills the list completely.
        List<AllEInvoiceRequestDTO> allEInvoiceVOS = new ArrayList<>();
        AllEApiHelper allEApiHelper = new AllEApiHelper();
        try {
            // 查询参数校验
            InvoiceQueryVo queryVo = checkQueryVo(requestVo.getData());
            // An empty array means no enterprise has this number or none of them is bound to an
            // organization; a tax number without issuing permission throws MsgException instead,
            // which the catch below turns into a failure result.
            Object[] orgIds = this.getOrgIdsByTaxNo(queryVo.getSellerTaxpayerId());
            if(orgIds.length == 0){
                return ResponseVo.fail("9999",
                        ResManager.loadKDString("税号不存在对应组织信息。", "AllEInvoiceBatchQueryServiceImpl_0", "imc-sim-webapi"));
            }
            QFilter filter = new QFilter("orgid","in",  orgIds);
            // "6" is passed as the status value that checkQuryInvoice treats specially. A non-null
            // result is a date-format failure and is returned as is; the filter may already hold
            // some of the conditions by then.
            ApiResult apiResult = this.checkQuryInvoice(queryVo,filter,"6");
            if (apiResult != null) {
                return apiResult;
            }
            // The type is checked only after the optional conditions, so any value other than "01"
            // or "02", null included, fails here only if every date has parsed.
            if ("01".equals(queryVo.getInvoiceType())) {
                filter.and("invoicetype", "=", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            } else if ("02".equals(queryVo.getInvoiceType())) {
                filter.and("invoicetype", "=", InvoiceType.ALL_E_NORMAL.getTypeCode());
            } else {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getCode(),ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getMsg());
            }
            // All entity properties are selected, no ordering is given, and pageNo − 1 is passed
            // as the page argument, so pageNo 1 with pageSize 300 asks for the first page of 300
            // rows.
            DynamicObject[] invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true)
                    , filter.toArray(), null,
                    queryVo.getPageNo() - 1, queryVo.getPageSize());
            // An empty page is a failure rather than an empty success, so a page number past the
            // last result also gets this message.
            if (invoiceList == null || invoiceList.length == 0) {
                return ResponseVo.fail("9999",
                        ResManager.loadKDString("查询发票结果为空。", "AllEInvoiceBatchQueryServiceImpl_1", "imc-sim-webapi"));
            }

            // 全电转普通格式
            for (DynamicObject dynamic: invoiceList) {
                AllEInvoiceRequestDTO allEInvoiceVO = allEApiHelper.transferAllEInvoiceVO(dynamic);
                allEInvoiceVOS.add(allEInvoiceVO);
            }
        } catch (MsgException e) {
            // Any MsgException raised in the try, from checkQueryVo or getOrgIdsByTaxNo for
            // example, keeps its own code and message; other exceptions are not caught here.
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }
        // Serializing and parsing back gives mutable JSONObject elements, which simpleSpecialFiled
        // edits in place before the array is written out again.
        String jsonStr = JSON.toJSONString(allEInvoiceVOS);
        JSONArray jsonArray = JSONObject.parseArray(jsonStr);
        for (Object o : jsonArray) {
            JSONObject oneInvoice = (JSONObject) o;
            allEApiHelper.simpleSpecialFiled(oneInvoice);
        }

        return ResponseVo.success(jsonArray.toJSONString());
    }


    /**
     * Adds each non-empty optional condition to the caller's filter with AND. It returns a failure
     * result at the first date that fails to parse, and null once every condition is added and the
     * paging values are clamped.
     */
    public ApiResult checkQuryInvoice(InvoiceQueryVo queryVo,  QFilter filter ,String cancellation) {
        // 条件处理
        // 开票日期-起
        if (StringUtils.isNotEmpty(queryVo.getInvoiceDateS())) {
            try {
                filter.and("issuetime", ">=", DateUtils.stringToDate(queryVo.getInvoiceDateS(), "yyyy-MM-dd"));
            } catch (RuntimeException e) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
                        ResManager.loadKDString("“开票日期起”格式不正确(yyyy-MM-dd)。", "AllEInvoiceBatchQueryServiceImpl_2", "imc-sim-webapi"));
            }
        }
        // 开票日期-止
        if (StringUtils.isNotEmpty(queryVo.getInvoiceDateE())) {
            try {
                Date dateEnd = DateUtils.stringToDate(queryVo.getInvoiceDateE(), "yyyy-MM-dd");
                // The end date has no time part, so the bound is "before the start of the next
                // day"; for an end day D, an invoice issued at 23:59 on D is still included.
                filter.and("issuetime", "<", DateUtils.addDay(dateEnd, 1));
            } catch (RuntimeException e) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
                        ResManager.loadKDString("“开票日期止”格式不正确(yyyy-MM-dd)。", "AllEInvoiceBatchQueryServiceImpl_3", "imc-sim-webapi"));
            }
        }
        // 创建日期-起
        if (StringUtils.isNotEmpty(queryVo.getCreateDateS())) {
            try {
                // Creation dates carry a full timestamp, so both ends are inclusive and no day is
                // added.
                filter.and("createtime", ">=", DateUtils.stringToDate(queryVo.getCreateDateS(), "yyyy-MM-dd HH:mm:ss"));
            } catch (RuntimeException e) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
                        ResManager.loadKDString("“创建日期起”格式不正确(yyyy-MM-dd HH:mm:ss)。", "AllEInvoiceBatchQueryServiceImpl_4", "imc-sim-webapi"));
            }
        }
        //创建日期-止
        if (StringUtils.isNotEmpty(queryVo.getCreateDateE())) {
            try {
                filter.and("createtime", "<=", DateUtils.stringToDate(queryVo.getCreateDateE(), "yyyy-MM-dd HH:mm:ss"));
            } catch (RuntimeException e) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
                        ResManager.loadKDString("“创建日期止”格式不正确(yyyy-MM-dd HH:mm:ss)。", "AllEInvoiceBatchQueryServiceImpl_5", "imc-sim-webapi"));
            }
        }
        //流水号
        if (StringUtils.isNotEmpty(queryVo.getSerialNo())) {
            filter.and("billno", "=", queryVo.getSerialNo());
        }
        //发票代码
        if (StringUtils.isNotEmpty(queryVo.getInvoiceCode())) {
            filter.and("invoicecode", "=", queryVo.getInvoiceCode());
        }
        //发票号码-起
        if (StringUtils.isNotEmpty(queryVo.getInvoiceNumberS())) {
            // The invoice number range is inclusive at both ends, and either end may be given
            // alone.
            filter.and("invoiceno", ">=", queryVo.getInvoiceNumberS());
        }
        //发票号码-止
        if (StringUtils.isNotEmpty(queryVo.getInvoiceNumberE())) {
            filter.and("invoiceno", "<=", queryVo.getInvoiceNumberE());
        }
        //发票状态
        if (StringUtils.isNotEmpty(queryVo.getInvoiceStatus())) {
            // When the status list contains the cancellation value, that status gets its own
            // sub-filter, so the cancel-date range limits only cancelled invoices and not the
            // other requested statuses.
            QFilter qFilter = null;
            if (queryVo.getInvoiceStatus().contains(cancellation)) {
                qFilter = new QFilter("invoicestatus", "=", cancellation);
                if (StringUtils.isNotEmpty(queryVo.getCancelDateS())) {
                    try {
                        qFilter.and("invaliddate", ">=", DateUtils.stringToDate(queryVo.getCancelDateS(), "yyyy-MM-dd HH:mm:ss"));
                    } catch (RuntimeException e) {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
                                ResManager.loadKDString("“作废日期起”格式不正确(yyyy-MM-dd HH:mm:ss)。", "AllEInvoiceBatchQueryServiceImpl_6", "imc-sim-webapi"));
                    }
                }
                if (StringUtils.isNotEmpty(queryVo.getCancelDateE())) {
                    try {
                        qFilter.and("invaliddate", "<=", DateUtils.stringToDate(queryVo.getCancelDateE(), "yyyy-MM-dd HH:mm:ss"));
                    } catch (RuntimeException e) {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
                                ResManager.loadKDString("“作废日期止”格式不正确(yyyy-MM-dd HH:mm:ss)。", "AllEInvoiceBatchQueryServiceImpl_7", "imc-sim-webapi"));
                    }
                }
            }
            if (qFilter != null) {
                // The list is copied into an ArrayList because Arrays.asList cannot shrink. For
                // "2,6" with cancellation "6", the result is (invoicestatus = "6" and the
                // cancel-date range) OR invoicestatus in ["2"].
                List<String> status = new ArrayList<>(Arrays.asList(queryVo.getInvoiceStatus().split(",")));
                status.remove(cancellation);
                qFilter.or("invoicestatus", "in", status);
                filter.and(qFilter);
            } else {
                filter.and("invoicestatus", "in", queryVo.getInvoiceStatus().split(","));
            }
        }
        // 分页大小处理
        if (queryVo.getPageNo() < 1) {
            queryVo.setPageNo(1);
        }
        if (queryVo.getPageSize() < 1 || queryVo.getPageSize() > 300) {
            queryVo.setPageSize(300);
        }
        return null;
    }


    /**
     * Parses the request JSON and fails with MsgException on malformed input, on a null result, on
     * a blank seller tax number, or when only one end of a date pair is given.
     */
    public InvoiceQueryVo checkQueryVo(String data) {
        InvoiceQueryVo queryVo;
        try {
            queryVo = JSON.parseObject(data, InvoiceQueryVo.class);
        } catch (Exception e) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("传入发票查询业务数据不合法。", "AllEInvoiceBatchQueryServiceImpl_8", "imc-sim-webapi"));
        }
        if (null == queryVo) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("传入发票查询业务数据为空。", "AllEInvoiceBatchQueryServiceImpl_9", "imc-sim-webapi"));
        }
        if (StringUtils.isBlank(queryVo.getSellerTaxpayerId())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_NO_TAXPAYERID.getCode(),
                    ResManager.loadKDString("“纳税人识别号”不能为空。", "AllEInvoiceBatchQueryServiceImpl_10", "imc-sim-webapi"));
        }
        // Both ends of the invoice date pair must be given or both left out; giving only one end
        // is rejected.
        if ((StringUtils.isBlank(queryVo.getInvoiceDateS()) && StringUtils.isNotBlank(queryVo.getInvoiceDateE())
                || (StringUtils.isNotBlank(queryVo.getInvoiceDateS()) && StringUtils.isBlank(queryVo.getInvoiceDateE())))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
                    ResManager.loadKDString("开票日期起止不能只填写一个。", "AllEInvoiceBatchQueryServiceImpl_11", "imc-sim-webapi"));
        }
        if ((StringUtils.isBlank(queryVo.getCreateDateS()) && StringUtils.isNotBlank(queryVo.getCreateDateE())
                || (StringUtils.isNotBlank(queryVo.getCreateDateS()) && StringUtils.isBlank(queryVo.getCreateDateE())))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
                    ResManager.loadKDString("创建日期起止不能只填写一个。", "AllEInvoiceBatchQueryServiceImpl_12", "imc-sim-webapi"));
        }
        return queryVo;
    }

    /**
     * Every enterprise whose number equals the tax number must pass the issuing-permission check,
     * or the whole call throws. The primary keys of organizations whose epinfo points at any of
     * those enterprises are returned, and the array is empty if either lookup finds nothing.
     */
    public Object[] getOrgIdsByTaxNo(String taxNo) {
        DynamicObject[] objects = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo",
                "",
                new QFilter[]{new QFilter("number", "=", taxNo)});
        if(objects.length == 0){
            return new Object[]{};
        }
        for(DynamicObject dynamicObject:objects){
            boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(dynamicObject);
            if(!isExist){
                throw new MsgException("9999", String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), taxNo));
            }
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org",
                "",
                new QFilter[]{new QFilter("epinfo", "in", Arrays.stream(objects).map(DataEntityBase::getPkValue).toArray())});
        if(orgs.length == 0){
            return new Object[]{};
        }
        return Arrays.stream(orgs).map(DataEntityBase::getPkValue).toArray();
    }

}
