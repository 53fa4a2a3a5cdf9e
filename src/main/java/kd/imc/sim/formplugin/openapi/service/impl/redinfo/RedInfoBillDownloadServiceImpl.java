/*
 * Handles an open-API request to download red info bills and returns the result as a ResponseVo.
 * The JSON payload is parsed into a RedInfoBillDownloadVo and checked field by field: taxpayer
 * ids, device, invoice type, download scope and date range. The first bad field ends the request
 * with a failure result. A valid request is checked against the stored device, turned into a
 * RedInfoDownloadRequestDTO and passed to RedInfoHelper.downloadRedInfo with the current org id.
 * The returned bills are converted to entity objects and saved, then mapped by transferRedInfoBill
 * into the response, which is serialized to JSON as the success payload.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redinfo;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.dto.redinfo.RedInfoDownloadRequestDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.redinfo.Resp93007;
import kd.imc.sim.common.model.redinfo.Resp93007Fyxm;
import kd.imc.sim.common.model.redinfo.Resp93007Hzxxb;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.vo.openapi.RedInfoBillDownloadVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseRedInfoBillDownloadVo;
import kd.imc.sim.common.vo.openapi.ResponseRedInfoBillVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance state; all request data lives in locals of processer, and only the static
 * logger is shared.
 */
public class RedInfoBillDownloadServiceImpl implements OpenApiService {

    private static final Log LOG = LogFactory.getLog(RedInfoBillDownloadServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        RedInfoBillDownloadVo downloadVo;
        try {
            // A malformed payload throws from fastjson and is reported as invalid business data;
            // the exception is logged, not rethrown.
            downloadVo = JSON.parseObject(requestVo.getData(), RedInfoBillDownloadVo.class);
        } catch (Exception e) {
            LOG.error("传入参数不合法", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入红字信息表下载业务数据不合法", "RedInfoBillDownloadServiceImpl_0", "imc-sim-webapi"));
        }
        // parseObject can also return null, for example when the data string is empty, so the same
        // invalid-data failure is returned here.
        if (null == downloadVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入红字信息表下载业务数据不合法", "RedInfoBillDownloadServiceImpl_0", "imc-sim-webapi"));
        }
        //申请方纳税人识别号
        if (StringUtils.isEmpty(downloadVo.getApplyTaxpayerId()) || !RegexUtil.isNsrsbh(downloadVo.getApplyTaxpayerId())) {
            // The apply taxpayer id is mandatory and must pass RegexUtil.isNsrsbh; an empty value
            // and a badly formed one share this error code.
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERR_TAXPAYERID.getCode(), String.format(ResManager.loadKDString("申请方纳税人识别号[%s]传入不合法", "RedInfoBillDownloadServiceImpl_1", "imc-sim-webapi"), downloadVo.getApplyTaxpayerId()));
        }
        //设备编号
        if (StringUtils.isEmpty(downloadVo.getDeviceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_NO_DEVICE.getCode(), ResManager.loadKDString("“设备编号”不能为空。", "RedInfoBillDownloadServiceImpl_2", "imc-sim-webapi"));
        }else if (EquipmentHelper.isDisableJQBH(downloadVo.getApplyTaxpayerId(),downloadVo.getDeviceNo())) {
            // This branch runs only once the device number is known to be non-empty, since it
            // follows the emptiness test.
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_NO_DEVICE.getCode(), String.format(ResManager.loadKDString("设备编号“%s”已禁用。", "RedInfoBillDownloadServiceImpl_3", "imc-sim-webapi"), downloadVo.getDeviceNo()));
        }
        //发票种类
        if (StringUtils.isEmpty(downloadVo.getInvoiceType())) {
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_NO_INVOICETYPE.getCode(), ResManager.loadKDString("“发票种类”不能为空。", "RedInfoBillDownloadServiceImpl_4", "imc-sim-webapi"));
        } else if (!downloadVo.getInvoiceType().equals(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode()) && !downloadVo.getInvoiceType().equals(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode())) {
            // Only the electronic and paper special invoice type codes are accepted; any other
            // code is rejected, and the message lists both accepted codes.
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_NO_SUPPORT_INVOICETYPE.getCode(), String.format(ResManager.loadKDString("不支持的发票种类“%1$s”,只支持纸质专票“%2$s”,电子专票“%3$s”。", "RedInfoBillDownloadServiceImpl_5", "imc-sim-webapi"), downloadVo.getInvoiceType(), InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode()));
        }
        //购买方纳税人识别号
        if (StringUtils.isNotEmpty(downloadVo.getBuyerTaxpayerId()) && !RegexUtil.isNsrsbh(downloadVo.getBuyerTaxpayerId())) {
            // The buyer id is optional and is validated only when non-empty.
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERR_TAXPAYERID.getCode(), String.format(ResManager.loadKDString("购买方纳税人识别号[%s]传入不合法", "RedInfoBillDownloadServiceImpl_6", "imc-sim-webapi"), downloadVo.getBuyerTaxpayerId()));
        }
        //销售方纳税人识别号
        if (StringUtils.isNotEmpty(downloadVo.getSellerTaxpayerId()) && !RegexUtil.isNsrsbh(downloadVo.getSellerTaxpayerId())) {
            // The seller id follows the same rule as the buyer id: it is optional and checked only
            // when present.
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERR_TAXPAYERID.getCode(), String.format(ResManager.loadKDString("销售方纳税人识别号[%s]传入不合法", "RedInfoBillDownloadServiceImpl_7", "imc-sim-webapi"), downloadVo.getSellerTaxpayerId()));
        }
        //下载范围
        if (0 != downloadVo.getDownloadScope() && 1 != downloadVo.getDownloadScope() && 2 != downloadVo.getDownloadScope()) {
            // An out-of-range scope is not an error: any value other than 0, 1 or 2, say 5, is
            // replaced by 0 before it is sent on.
            downloadVo.setDownloadScope(0);
        }
        Date applyDateS = null;
        Date applyDateE = null;
        if (StringUtils.isNotEmpty(downloadVo.getApplyDateS())) {
            try {
                // A new SimpleDateFormat is created per parse because the class is not
                // thread-safe; parsing is lenient by default, so the input is checked for shape
                // rather than strict calendar validity. The parsed Date is used only for the
                // ordering check, and the raw string is what goes into the request.
                applyDateS = new SimpleDateFormat("yyyy-MM-dd").parse(downloadVo.getApplyDateS());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("“申请日期”格式不正确(yyyy-MM-dd)。", "RedInfoBillDownloadServiceImpl_8", "imc-sim-webapi"));
            }
        }
        if (StringUtils.isNotEmpty(downloadVo.getApplyDateE())) {
            try {
                // The end date follows the same rules and error message as the start date.
                applyDateE = new SimpleDateFormat("yyyy-MM-dd").parse(downloadVo.getApplyDateE());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("“申请日期”格式不正确(yyyy-MM-dd)。", "RedInfoBillDownloadServiceImpl_8", "imc-sim-webapi"));
            }
        }
        // 开始时间在结束时间后
        if (null != applyDateS && null != applyDateE && applyDateS.after(applyDateE)) {
            // The check runs only when both dates were supplied, and after is strict, so equal
            // start and end dates pass.
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("“申请起始日期”应不晚于“终止日期”。", "RedInfoBillDownloadServiceImpl_9", "imc-sim-webapi"));
        }
        //查询纳税人信息和设备信息
        DynamicObject device = DeviceUtil.getDeviceByTaxpayerIdAndDeviceNo(downloadVo.getApplyTaxpayerId(), downloadVo.getDeviceNo());
        // The device must exist for the apply taxpayer id; its record serves only as an existence
        // check here.
        if (null == device) {
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERR_TAXPAYERID.getCode(), String.format(ResManager.loadKDString("纳税人“%1$s”设备“%2$s”不存在。", "RedInfoBillDownloadServiceImpl_10", "imc-sim-webapi"), downloadVo.getApplyTaxpayerId(), downloadVo.getDeviceNo()));
        }
        try {
            // The device number fills both kjf_jh and kjf_sbbh, the apply taxpayer id fills
            // kjf_nsrsbh and the seller id fills xhf_nsrsbh; the dates are passed as the caller's original strings.
            RedInfoDownloadRequestDTO request = new RedInfoDownloadRequestDTO();
            request.setKjf_jh(downloadVo.getDeviceNo());
            request.setKjf_nsrsbh(downloadVo.getApplyTaxpayerId());
            request.setKjf_sbbh(downloadVo.getDeviceNo());
            request.setQstkrq(downloadVo.getApplyDateS());
            request.setJstkrq(downloadVo.getApplyDateE());
            request.setXhf_nsrsbh(downloadVo.getSellerTaxpayerId());
            request.setGhf_nsrsbh(downloadVo.getBuyerTaxpayerId());
            request.setXxbbh(downloadVo.getRedInfoBillNo());
            // The scope is sent as text, so a normalized 0 becomes "0".
            request.setXzfw(String.valueOf(downloadVo.getDownloadScope()));
            request.setYqzt("N");
            request.setFpzl(downloadVo.getInvoiceType());
            if (LOG.isInfoEnabled()) {
                // The guard avoids serializing the request to JSON when info logging is off.
                LOG.info(String.format("下载红字信息表传入参数%s", JSON.toJSONString(request)));
            }
            //调用下载接口，获取红字信息表数据
            Resp93007 resp93007 = RedInfoHelper.downloadRedInfo(request, RequestContext.get().getOrgId());
            //保存下载到的红字信息表数据
            List<Pair<String, List<DynamicObject>>> pairList = RedInfoHelper.convertResp93007ToDynamicObject(resp93007.getHzxxb(), RequestContext.get().getOrgId(), downloadVo.getDeviceNo());
            // Each pair's left tag picks the save path: "save" runs the platform save operation on
            // sim_red_info, and any other tag goes through ImcSaveServiceHelper.save. Pairs are
            // saved in list order before the response is built, so a failing save skips the
            // response and lands in the catch blocks.
            for (Pair<String, List<DynamicObject>> pair : pairList) {
                if ("save".equals(pair.getLeft())) {
                    OperationServiceHelper.executeOperate("save", "sim_red_info", pair.getRight().toArray(new DynamicObject[0]), OperateOption.create());
                } else {
                    ImcSaveServiceHelper.save(pair.getRight());
                }
            }
            // The response is built from the same hzxxb list that was saved; totals come from
            // getZjls, separately from how many bills were mapped.
            ResponseRedInfoBillDownloadVo downloadRedInfoBills = transferRedInfoBill(resp93007.getHzxxb());
            downloadRedInfoBills.setTotals(resp93007.getZjls());
            return ResponseVo.success(JSON.toJSONString(downloadRedInfoBills));
        } catch (KDException e) {
            // A KDException with text returns that text to the caller; one with an empty message
            // falls through to the generic timeout failure below.
            String msg = e.getMessage();
            if (!StringUtils.isEmpty(msg)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), msg);
            }
        } catch (Exception e) {
            // Any other exception is logged and also ends in the generic timeout failure.
            LOG.error("下载红字信息表失败", e);
        }
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("下载红字信息表超时，请稍后重试。", "RedInfoBillDownloadServiceImpl_11", "imc-sim-webapi"));
    }


    /**
     * 转化为红字信息表下载响应对象
     */
    private ResponseRedInfoBillDownloadVo transferRedInfoBill(List<Resp93007Hzxxb> xxbs) {
        // Null or empty input yields a response whose redInfoBills is null rather than an empty
        // list.
        ResponseRedInfoBillDownloadVo downloadRedInfoBills = new ResponseRedInfoBillDownloadVo();
        if (null == xxbs || xxbs.isEmpty()) {
            downloadRedInfoBills.setRedInfoBills(null);
        } else {
            List<ResponseRedInfoBillVo> redInfoBills = new ArrayList<>(xxbs.size());
            for (Resp93007Hzxxb xxb : xxbs) {
                // The fixed 0 and "" arguments are constants rather than bill values; the apply
                // date and the multi-rate flag are set after construction.
                ResponseRedInfoBillVo redInfoBill = new ResponseRedInfoBillVo(xxb.getSqdh(), xxb.getXxbbh(), xxb.getXxbzt(), xxb.getZtms(), xxb.getFpdm(), xxb.getFphm(), 0, "", xxb.getXfmc(), xxb.getXfsh(), xxb.getGfmc(), xxb.getGfsh(), xxb.getInvoicetype(), xxb.getHjje(), xxb.getHjse(), xxb.getZhsj(), 0);
                if (null != xxb.getDate()) {
                    // The apply date is formatted back to yyyy-MM-dd only when the bill carries a
                    // date; otherwise it keeps whatever the constructor left.
                    redInfoBill.setApplyDate(new SimpleDateFormat("yyyy-MM-dd").format(xxb.getDate()));
                }
                if (null != xxb.getFyxm() && !xxb.getFyxm().isEmpty()) {
                    List<InvoiceDetailVo> redInfoBillDetails = new ArrayList<>(xxb.getFyxm().size());
                    // preTaxRate holds the first non-empty rate seen, and any later detail with a
                    // different rate marks the bill as multi-rate. With rates 0.13, 0.13 and 0.06,
                    // the flag becomes 1 at the third detail and stays 1.
                    String preTaxRate = "";
                    for (Resp93007Fyxm xm : xxb.getFyxm()) {
                        // Quantity and unit price are converted to text with String.valueOf before
                        // being passed to the detail.
                        InvoiceDetailVo detailVo = new InvoiceDetailVo(xm.getSpmc(), xm.getGgxh(), xm.getDw(), String.valueOf(xm.getSpsl()), String.valueOf(xm.getSpdj()), xm.getJe(), xm.getSl(), xm.getSe(), xm.getSpbm(), 0, xm.getZzstsgl(), xm.getLslbs());
                        // 优惠政策标识转换为整数
                        if (StringUtils.isNotEmpty(xm.getYhzcbs())) {
                            try {
                                // An unparsable yhzcbs is logged and skipped, so the detail is
                                // still added, just without a privilege flag from this step.
                                detailVo.setPrivilegeFlag(Integer.parseInt(xm.getYhzcbs()));
                            } catch (Exception e) {
                                LOG.error("红字信息表下载异常：" + e.getMessage());
                            }
                        }
                        if (StringUtils.isEmpty(preTaxRate)) {
                            preTaxRate = xm.getSl();
                        } else if (!preTaxRate.equals(xm.getSl())) {
                            redInfoBill.setMultiTaxRateFlag(1);
                        }
                        redInfoBillDetails.add(detailVo);
                    }
                    // Bills with no fyxm entries get no detail list set at all.
                    redInfoBill.setRedInfoBillDetail(redInfoBillDetails);
                }
                redInfoBills.add(redInfoBill);
            }
            downloadRedInfoBills.setRedInfoBills(redInfoBills);
        }
        return downloadRedInfoBills;
    }
}
