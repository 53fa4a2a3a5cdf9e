/*
 * Answers an open-API query for red confirmation bills. processer parses the JSON request,
 * validates it and fills paging defaults, resolves the seller organisation, then branches on
 * whether the seller's tax number uses the lqpt channel. On the other channel it picks or checks
 * an operator account and logs in; downloadRedConfirmBill then fetches either one bill by
 * government uuid or a page of bills, followed by each bill's detail. On the lqpt channel
 * downloadRedConfirmByLq does the same through RedConfirmBillHelper, and the call is stretched to
 * a minimum duration. Both paths save the fetched bills locally and map them to response objects
 * with formatResultArray.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.result.redconfirm.AllEleRedConfirmItemQueryResponseVo;
import kd.imc.sim.common.result.redconfirm.AllEleRedConfirmQueryResponseVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmQueryRequestDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Holds no instance state; all request data moves between the private methods in the request DTO
 * and the SaleInfo built from it.
 */
public class RedConfirmBillQueryServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(RedConfirmBillQueryServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]查询红字确认单传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }
        try {
            //初始化
            RedConfirmQueryRequestDTO requestDTO = JSONObject.parseObject(requestVo.getData(), RedConfirmQueryRequestDTO.class);
            // Must run before getSaleInfo and the download methods: it rejects bad input with
            // MsgException and sets the page and pageSize defaults that formatDownloadParam later
            // copies.
            checkAndInitQueryParam(requestDTO);
            SaleInfo saleInfo = getSaleInfo(requestDTO);
            // 调用下载红字信息表方法并返回
            if (!EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo())) {
                //非lqpt渠道
                if (StringUtils.isNotEmpty(requestDTO.getRedInfoBillNo())) {//传了红字确认单号
                    // Fills the government uuid and seller tax number from the matching local
                    // bill, when one has a uuid. A filled uuid makes downloadRedConfirmBill skip
                    // the list query and go straight to the detail call.
                    setGovUuid(saleInfo.getOrgId(), requestDTO);
                }
                //查询下载操作员
                String account = requestDTO.getAccount();
                String taxNo = saleInfo.getSaleTaxNo();
                if (StringUtils.isNotBlank(account)) {
                    //指定操作员时详细校验
                    String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                    if (StringUtils.isNotBlank(msg)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                    }
                } else {
                    //未指定操作人时获取一个
                    account = AllEleAuthHelper.getEleAccount(taxNo, true);
                }
                // Written back so that the login check and the later remote calls use the same
                // operator, whether it was given or picked.
                requestDTO.setAccount(account);
                //登录
                ApiResult result = ApiAllEHelper.alleLoginCheck(saleInfo.getSaleTaxNo(), requestDTO.getAccount());
                // A null result means the login check passed. A non-null result is rethrown as
                // MsgException, so the catch block below builds the fail response from its code
                // and message.
                if (result != null) {
                    throw new MsgException(result.getErrorCode(), result.getMessage());
                }

                return ResponseVo.success(SerializationUtils.toJsonString(this.downloadRedConfirmBill(requestDTO, saleInfo)));
            } else {
                //lqpt渠道，单个时红字确认单编号都在redInfoBillNo
                requestDTO.setRedConfirmBillNo(requestDTO.getRedInfoBillNo());

                //控制次数
                long queryTimes =  BigDecimalUtil.transDecimal(ImcConfigUtil.getValue("sim_lqpt_redfirm",
                        "query_times")).longValue();
                //每个请求的最大毫秒数
                long  maxTime = 0l;
                // Throttle for the lqpt channel: query_times is the number of calls allowed per
                // minute, so each call must take at least 60000 / query_times ms. For example, 6
                // gives 10000 ms; a call that returned in 3000 ms then sleeps 7000 ms. A value of
                // 0 or less leaves maxTime at 0, so no call waits.
                if(queryTimes>0){
                    maxTime = 60*1000/queryTimes;
                }
                // Timing starts just before the download, so only the remote calls and the local
                // save count toward the minimum duration.
                long statrt = System.currentTimeMillis();
                // The response is built before any wait, so an exception from the download leaves
                // without sleeping.
                ApiResult result = ResponseVo.success(SerializationUtils.toJsonString(this.downloadRedConfirmByLq(requestDTO, saleInfo)));
               long costTime = System.currentTimeMillis()-statrt;
               // The 10 ms slack skips tiny waits. With maxTime 10000, a call of 9995 ms does not
               // sleep (9995 is not below 9990), and a call of 9000 ms sleeps 1000 ms. With
               // maxTime 0 the bound is -10, which no elapsed time is below.
               if(costTime<maxTime-10){
                   //时间小于要求的间隔  需要等待
                   log.info("红字确认单查询等待{}",maxTime-costTime);
                   try {
                       Thread.sleep(maxTime-costTime);
                   } catch (Exception e) {
                   }
               }
                return result;
            }
        } catch (MsgException e) {
            log.error("红字确认单查询接口返回参数为：", e);
            // An empty error code falls back to the generic ERROR code, and an empty message falls
            // back to the localized default text.
            return ResponseVo.fail(StringUtils.isEmpty(e.getErrorCode()) ? ApiErrCodeEnum.ERROR.getCode() : e.getErrorCode(),
                    StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("查询红字确认单出错。", "RedConfirmBillQueryServiceImpl_0", "imc-sim-webapi") : e.getMessage());
        }
    }

    /**
     * Loads the bill matched by bill number and organisation with all of its properties. The
     * request is changed only when that bill has a non-blank govuuid; otherwise it is left as is,
     * and the paged list query runs later.
     */
    private void setGovUuid(Long orgPk, RedConfirmQueryRequestDTO param) {
        QFilter filter = RedConfirmHelper.getFilter(param.getRedInfoBillNo(),orgPk);
        DynamicObject recConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", false), filter.toArray());
        if (null != recConfirm && StringUtils.isNotBlank(recConfirm.getString("govuuid"))) {
            param.setGovRedConfirmBillUuid(recConfirm.getString("govuuid"));
            param.setSellerTaxpayerId(recConfirm.getString("salertaxno"));
        }
    }
    /**
     * Reads only the govuuid and salertaxno columns and leaves the request unchanged, unlike
     * setGovUuid. The returned row supplies both values for the detail request.
     */
    private DynamicObject queryGovUuuid(Long orgPk, RedConfirmQueryRequestDTO param) {
        if (StringUtils.isNotBlank(param.getRedInfoBillNo())) {
            QFilter filter = RedConfirmHelper.getFilter(param.getRedInfoBillNo(),orgPk);
            DynamicObject recConfirm = QueryServiceHelper.queryOne("sim_red_confirm_bill", "govuuid,salertaxno", filter.toArray());
            return recConfirm != null && StringUtils.isNotBlank(recConfirm.getString("govuuid")) ? recConfirm : null;
        }
        return null;
    }
    /**
     * Builds the download request that RedConfirmBillHelper.download uses when saving. Properties
     * with matching names are copied first, then org id, paging and the bill number are set
     * explicitly; the bill number has a different name on each side. A reflection failure during
     * the copy becomes a MsgException with the ERROR code.
     */
    private AllEleRedConfirmDownLoadRequestDTO formatDownloadParam(RedConfirmQueryRequestDTO requestDTO, SaleInfo saleInfo) {
        try {
            AllEleRedConfirmDownLoadRequestDTO param = new AllEleRedConfirmDownLoadRequestDTO();
            // Commons BeanUtils takes the destination first and the source second.
            BeanUtils.copyProperties(param, requestDTO);
            param.setOrgId(saleInfo.getOrgId());
            param.setPage(requestDTO.getPage());
            param.setPageSize(requestDTO.getPageSize());
            //单个请求时赋值红字确认单编号
            param.setRedConfirmBillNo(requestDTO.getRedInfoBillNo());
            return param;
        } catch (Exception e) {
            log.error("赋值异常(formatDownloadParam)：", e);
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("格式化参数异常。", "RedConfirmBillQueryServiceImpl_2", "imc-sim-webapi"));
        }

    }

    /**
     * Queries the lqpt channel. One known bill with a government uuid gives a single detail call;
     * otherwise a list query runs, followed by one detail call per listed bill. Fetched bills are
     * saved locally before the JSON result is returned.
     */
    private JSONObject downloadRedConfirmByLq(RedConfirmQueryRequestDTO requestDTO, SaleInfo saleInfo) {
        //转换参数和校验
        AllEleRedConfirmDownLoadRequestDTO downLoadRequestDTO = formatDownloadParam(requestDTO, saleInfo);
        // Set before any save so the stored records carry the seller tax number.
        downLoadRequestDTO.setSalerTaxNo(saleInfo.getSaleTaxNo());
        // Returns null when no bill number was given, when the number matches no local bill, and
        // when that bill has no government uuid yet. Each way the code falls through to the paged
        // list query below.
        DynamicObject redConfirm = queryGovUuuid(saleInfo.getOrgId(), requestDTO);
        JSONObject resultJson = new JSONObject();
        if (redConfirm != null) {
            // 能查到数据
            RedConfirmDetailRequest lqDetailRequest = new RedConfirmDetailRequest();
            // The seller tax number and uuid come from the stored bill, and the caller's own tax
            // number is sent alongside them.
            lqDetailRequest.setXsfnsrsbh(redConfirm.getString("salertaxno"));
            lqDetailRequest.setUuid(redConfirm.getString("govuuid"));
            lqDetailRequest.setHzqrdbh(requestDTO.getRedInfoBillNo());
            lqDetailRequest.setNsrsbh(saleInfo.getSaleTaxNo());
            RedConfirmDetailResponse detailResponse = RedConfirmBillHelper.queryRedConfirmDetailByLq(lqDetailRequest);
            if (detailResponse != null) {
                // The single-bill result reports fixed paging values as strings, whatever page
                // size was requested. The list path below puts in the values returned by the
                // remote response instead.
                resultJson.put("totalElement", "1");
                resultJson.put("pageNo", "1");
                resultJson.put("pageSize", "10");
                //转换参数重新赋值
                List<AllEleRedConfirmDownLoadResponseDTO> list = new ArrayList<>(1);
                list.add(RedConfirmBillHelper.parseDownloadResponse(detailResponse));
                resultJson.put("dataList", formatResultArray(list));
                // The save runs after dataList has been built, so the response content does not
                // depend on the save.
                new RedConfirmBillHelper().download(downLoadRequestDTO, list);//保存数据
                return resultJson;
            } else {
                //没查到数据
                resultJson.put("totalElement", "0");
                resultJson.put("pageNo", "1");
                resultJson.put("pageSize", "10");
                resultJson.put("dataList", Collections.EMPTY_LIST);
                return resultJson;
            }
        }
        //lqpt查询红字确认单列表
        RedConfirmDownloadHeadRequest lqRequest = RedConfirmBillHelper.formatLqRequest(requestDTO, saleInfo);
        RedConfirmDownloadHeadResponse lqResponse = RedConfirmBillHelper.queryRedConfirmListByLq(lqRequest);
        List<RedConfirmDownloadHeadItem> lqList = lqResponse.getList();
        // The total and paging come straight from the remote list response, even when the page
        // itself is empty.
        resultJson.put("totalElement", lqResponse.getTotal()); // 总数量
        resultJson.put("pageNo", lqResponse.getPageNumber());
        resultJson.put("pageSize", lqResponse.getPageSize());
        if (lqList != null && !lqList.isEmpty()) {
            List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>(lqList.size());
            //赋值全电红字确认单
            for (RedConfirmDownloadHeadItem lqObj : lqList) {
                RedConfirmDetailRequest lqDetailRequest = new RedConfirmDetailRequest();
                lqDetailRequest.setXsfnsrsbh(lqObj.getXsfnsrsbh());
                lqDetailRequest.setUuid(lqObj.getUuid());
                lqDetailRequest.setHzqrdbh(lqObj.getHzfpxxqrdbh());
                lqDetailRequest.setNsrsbh(saleInfo.getSaleTaxNo());
                RedConfirmDetailResponse detailResponse = RedConfirmBillHelper.queryRedConfirmDetailByLq(lqDetailRequest);
                //转换并赋值
                responseLists.add(RedConfirmBillHelper.parseDownloadResponse(detailResponse));
            }
            // 下载到本地
            if (!CollectionUtils.isEmpty(responseLists)) {
                new RedConfirmBillHelper().download(downLoadRequestDTO, responseLists);
            }
            resultJson.put("dataList", formatResultArray(responseLists));
            return resultJson;
        }
        // An empty page still returns the total and paging fields set above.
        resultJson.put("dataList", Collections.emptyList());

        return resultJson;
    }

    /**
     * Queries the non-lqpt channel. A known government uuid skips the list query; otherwise one
     * page is requested with the caller's filters. Either way, each entry is then fetched in full
     * by a detail call, and the successful ones are saved and returned.
     */
    private JSONObject downloadRedConfirmBill(RedConfirmQueryRequestDTO requestDTO, SaleInfo saleInfo) {
        //返回参数
        JSONObject resultJson = new JSONObject();
        //转换参数和校验
        AllEleRedConfirmDownLoadRequestDTO downLoadRequestDTO = formatDownloadParam(requestDTO, saleInfo);
        List<AllEleRedConfirmDownLoadResponseDTO> responseList = null;
        // 已有税局uuid时直接查询明细
        if (StringUtils.isNotEmpty(requestDTO.getGovRedConfirmBillUuid())) {
            // The count is the integer 1 here, whereas the lqpt single-bill path puts the string
            // "1".
            resultJson.put("totalElement", 1);
            resultJson.put("pageNo", requestDTO.getPage());
            resultJson.put("pageSize", requestDTO.getPageSize());
            responseList = new ArrayList<>(1);
            // This placeholder carries only the uuid and seller tax number the detail call needs;
            // the detail response replaces it in the output.
            AllEleRedConfirmDownLoadResponseDTO responseEntity = new AllEleRedConfirmDownLoadResponseDTO();
            responseEntity.setGovRedConfirmBillUuid(requestDTO.getGovRedConfirmBillUuid());
            responseEntity.setSalerTaxNo(requestDTO.getSellerTaxpayerId());
            responseList.add(responseEntity);
        } else {
            //调用获取税局数据的方法
            downLoadRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
            AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response = AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(), downLoadRequestDTO, AllEleRedConfirmDownLoadResponseDTO.class);
            // A failed list call stops the query, and the remote description is included in the
            // error message.
            if (!response.getSuccess()) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("税局下载发票失败：%s", "RedConfirmBillQueryServiceImpl_3", "imc-sim-webapi"), response.getDescription()));
            }
            //赋值
            resultJson.put("totalElement", response.getTotalElement());
            resultJson.put("pageNo", response.getPageNo());
            resultJson.put("pageSize", response.getPageSize());
            responseList = response.getData();

            // A null data list returns early with an empty list. An empty but non-null list
            // continues, yields an empty dataList and saves nothing.
            if (responseList == null) {
                resultJson.put("dataList", Collections.EMPTY_LIST);
                return resultJson;
            }
        }
        //设置返回信息，可以查到数据（有数据。无数据）
        List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>(responseList.size());

        //赋值全电红字确认单
        AllEleRedConfirmItemDownLoadRequestDTO itemRequest = new AllEleRedConfirmItemDownLoadRequestDTO();
        itemRequest.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
        for (int i = 0; i < responseList.size(); i++) {
            itemRequest.setGovRedConfirmBillUuid(responseList.get(i).getGovRedConfirmBillUuid());
            itemRequest.setSalerTaxNo(responseList.get(i).getSalerTaxNo());
            AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> detail = AllEleServiceHelper.doPost(saleInfo.getSaleTaxNo(), itemRequest, AllEleRedConfirmDownLoadResponseDTO.class);
            AllEleRedConfirmDownLoadResponseDTO data = detail.getData();
            // Failed detail calls are dropped, so dataList can hold fewer bills than the list page
            // or totalElement reports.
            if (detail.getSuccess()) {
                responseLists.add(data);
            }
        }
        // 下载到本地
        if (!CollectionUtils.isEmpty(responseLists)) {
            // The seller tax number is set here, just before the save, because this path does not
            // set it earlier.
            downLoadRequestDTO.setSalerTaxNo(saleInfo.getSaleTaxNo());
            new RedConfirmBillHelper().download(downLoadRequestDTO, responseLists);
        }
        resultJson.put("dataList", formatResultArray(responseLists));
        return resultJson;
    }


    /**
     * 转换为对外返回的对象
     */
    private List<AllEleRedConfirmQueryResponseVo> formatResultArray(List<AllEleRedConfirmDownLoadResponseDTO> responseLists) {
        List<AllEleRedConfirmQueryResponseVo> resultList = new ArrayList<>(responseLists.size());
        responseLists.forEach(dataObj -> {
            AllEleRedConfirmQueryResponseVo resultObj = new AllEleRedConfirmQueryResponseVo();
            resultObj.setGovRedConfirmBillUuid(dataObj.getGovRedConfirmBillUuid());
            resultObj.setRedConfirmBillStatus(dataObj.getRedConfirmBillStatus());
            resultObj.setRedInfoBillNo(dataObj.getRedConfirmBillNo());
            resultObj.setRedConfirmEnterDate(dataObj.getRedConfirmEnterDate());
            resultObj.setRedReason(dataObj.getRedReason());

            resultObj.setBuyerName(dataObj.getBuyerName());
            resultObj.setBuyerTaxpayerId(dataObj.getBuyerTaxNo());
            resultObj.setSellerName(dataObj.getSalerName());
            resultObj.setSellerTaxpayerId(dataObj.getSalerTaxNo());
            resultObj.setInvoiceNo(dataObj.getRedInvoiceNo());

            // The red invoice number fills both invoiceNo and invoiceNum.
            resultObj.setInvoiceNum(dataObj.getRedInvoiceNo());
            resultObj.setTotalAmount(dataObj.getRedInvoiceAmount());
            resultObj.setTotalTaxAmount(dataObj.getRedTaxAmount());
            resultObj.setInvoiceDate(dataObj.getRedInvoiceDate());

            resultObj.setOriginalInvoiceType(dataObj.getBlueInvoiceType());
            resultObj.setOriginalInvoiceCode(dataObj.getBlueInvoiceCode());
            resultObj.setOriginalInvoiceNumber(dataObj.getBlueInvoiceNo());
            resultObj.setEnterIdentity(dataObj.getEnterIdentity());

            resultObj.setOriginalInvoiceAmount(dataObj.getBlueInvoiceAmount());
            resultObj.setOriginalTotalTaxAmount(dataObj.getBlueTaxAmount());
            resultObj.setOriginalIssueTime(dataObj.getBlueInvoiceDate());
            resultObj.setConfirmDate(dataObj.getConfirmDate());
            // Sized from the items list; each item is mapped field by field, for example goodsCode
            // to revenueCode and num to quantity.
            List<AllEleRedConfirmItemQueryResponseVo> resultDetailList = new ArrayList<>(dataObj.getItems().size());
            dataObj.getItems().forEach(dataItemObj -> {
                AllEleRedConfirmItemQueryResponseVo resultDetailObj = new AllEleRedConfirmItemQueryResponseVo();
                resultDetailObj.setBlueInvoiceItemIndex(dataItemObj.getBlueInvoiceItemIndex());
                resultDetailObj.setIndex(dataItemObj.getIndex());
                resultDetailObj.setRevenueCode(dataItemObj.getGoodsCode());
                resultDetailObj.setGoodsName(dataItemObj.getGoodsName());
                resultDetailObj.setSpecification(dataItemObj.getSpecModel());
                resultDetailObj.setQuantity(dataItemObj.getNum());
                resultDetailObj.setPrice(dataItemObj.getUnitPrice());
                resultDetailObj.setUnits(dataItemObj.getUnit());
                resultDetailObj.setAmount(dataItemObj.getDetailAmount());
                resultDetailObj.setTaxAmount(dataItemObj.getTaxAmount());
                resultDetailObj.setTaxRate(dataItemObj.getTaxRate());
                resultDetailList.add(resultDetailObj);
            });
            resultObj.setInvoiceDetail(resultDetailList);
            resultList.add(resultObj);
        });
        return resultList;
    }

    /**
     * 验证并初始化查询参数
     */
    private void checkAndInitQueryParam(RedConfirmQueryRequestDTO requestDTO) {
        if (requestDTO == null) {
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("查询请求参数不能为空。", "RedConfirmBillQueryServiceImpl_4", "imc-sim-webapi"));
        }
        if (StringUtils.isEmpty(requestDTO.getRedInfoBillNo())) {
            if (StringUtils.isEmpty(requestDTO.getIdentity())) {
                throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("购销身份参数应传输。", "RedConfirmBillQueryServiceImpl_5", "imc-sim-webapi"));
            } else if (!StringUtils.equals(requestDTO.getIdentity(), "0") && !StringUtils.equals(requestDTO.getIdentity(), "1")) {
                throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("购销身份枚举值错误，请检查数据", "RedConfirmBillQueryServiceImpl_6", "imc-sim-webapi"));
            } else if (StringUtils.isEmpty(requestDTO.getStartDate()) || StringUtils.isEmpty(requestDTO.getEndDate())) {
                throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("“开始时间”、“结束时间”不能为空，请检查数据。", "RedConfirmBillQueryServiceImpl_7", "imc-sim-webapi"));
            } else if (requestDTO.getPageSize() > 50) {
                throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("“分页”最大为50，请检查数据。", "RedConfirmBillQueryServiceImpl_9", "imc-sim-webapi"));
            }
            // A value of 0 is treated as not supplied.
            if (requestDTO.getPage() == 0) {
                requestDTO.setPage(1);
            }
            if (requestDTO.getPageSize() == 0) {
                requestDTO.setPageSize(50);
            }
        } else {
            if (requestDTO.getPage() == 0) {
                requestDTO.setPage(1);
            }
            if (requestDTO.getPageSize() == 0) {
                requestDTO.setPageSize(5);
            }
        }
    }

    /**
     * 获取销售方信息
     */
    private SaleInfo getSaleInfo(RedConfirmQueryRequestDTO requestDTO) {
        DynamicObject orgDynamicObject;
        if (StringUtils.isNotBlank(requestDTO.getOrgCode())) {
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(requestDTO.getOrgCode());
        } else {
            if (StringUtils.isEmpty(requestDTO.getTaxpayerId())) {
                throw new MsgException(ApiErrCodeEnum.NON_SELLER_INFO.getCode(), ResManager.loadKDString("企业税号为空，请检查数据", "RedConfirmBillQueryServiceImpl_10", "imc-sim-webapi"));
            }
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(requestDTO.getTaxpayerId());
        }
        return TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
    }
}
