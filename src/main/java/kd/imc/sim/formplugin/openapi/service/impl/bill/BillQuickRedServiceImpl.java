/*
 * Handles an open-API request that red-flushes the eligible invoices issued for one business bill
 * number. The request JSON is parsed, the bill's invoices are loaded, and each invoice passes
 * through a chain of checks in which the first failure returns an error code and ends the whole
 * request. Invoices that pass go to putRedInvoiceData, which shares two accumulators with the
 * loop: the list of red drafts to create and the set of organisation ids seen. After the loop the
 * drafts are saved inside a transaction, and only then are they pushed to the message queue.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.vo.BillQuickRedVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.openapi.helper.BillHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据快速红冲
 */
public class BillQuickRedServiceImpl implements OpenApiService {
    private static final Log LOG = LogFactory.getLog(BillQuickRedServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        BillQuickRedVo billQuickRedVo;
        try {
            // Malformed JSON is caught here and answered with the generic error code instead of
            // propagating.
            billQuickRedVo = JSON.parseObject(requestVo.getData(), BillQuickRedVo.class);
        } catch (Exception e) {
            LOG.error("传入参数不合法", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入业务数据不合法", "BillQuickRedServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // A missing bill number is rejected before any lookup, since the invoice query is keyed on
        // it.
        if (StringUtils.isEmpty(billQuickRedVo.getBillNo())) {
            return ResponseVo.fail("100301", ResManager.loadKDString("单据编号不能为空", "BillQuickRedServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        List<DynamicObject> invObjList;
        try {
            //查询单据编号对应的发票列表
            invObjList = BillHelper.getInvoiceListByBillNo(billQuickRedVo.getBillNo(), billQuickRedVo.getOrgCode());
        } catch (MsgException msgException) {
            // A MsgException from the lookup surfaces as code 100401 carrying the helper's own
            // message.
            return ResponseVo.fail("100401", msgException.getErrorMsg());
        }
        // redList collects the red drafts to save, and hashSet collects the org ids of processed
        // invoices, so the multi-organisation check below runs only after every invoice has been
        // seen.
        List<DynamicObject> redList = new ArrayList<>();
        HashSet<Long> hashSet = new HashSet<>();

        // Validation is all-or-nothing: any failing invoice returns at once, so nothing is saved
        // or queued when a single invoice of the bill is ineligible.
        for (DynamicObject invoiceDynamicObject : invObjList) {
            // 快速红冲只支持“税控普通发票”
            String invoiceType = invoiceDynamicObject.getString("invoicetype");
            if (InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceUtils.isAllEInvoice(invoiceType)) {
                return ResponseVo.fail("100401", ResManager.loadKDString("单据“快速红冲”只支持“税控普通发票”。", "BillQuickRedServiceImpl_2", "imc-sim-webapi", new Object[0]));
            }

            // 快速红冲暂不支持数电纸票
            if (AllEleAuthHelper.isElePaper(invoiceDynamicObject.getString("iselepaper"))) {
                return ResponseVo.fail("100406", ResManager.loadKDString("暂不支持快速红冲数电纸票。", "BillQuickRedServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }

            if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceDynamicObject.getString("invoicetype"))) {
                return ResponseVo.fail("100401", ResManager.loadKDString("快速红冲专用发票，需要指定“原蓝票代码号码”并填写“红字信息表编号”，请使用“发票快速红冲接口”。", "BillQuickRedServiceImpl_4", "imc-sim-webapi", new Object[0]));
            }

            // 若销方税号不匹配，将报错终止任务。
            if (!StringUtils.isBlank(billQuickRedVo.getSellerTaxpayerId()) && !invoiceDynamicObject.getString("salertaxno").equals(billQuickRedVo.getSellerTaxpayerId())) {
                return ResponseVo.fail("100402", ResManager.loadKDString("销方税号和单据下的发票税号不一致", "BillQuickRedServiceImpl_5", "imc-sim-webapi", new Object[0]));
            }

            // 判断当前发票类型，如果是红发票，直接报错
            if (IssueType.RED_INVOICE.getTypeCode().equals(invoiceDynamicObject.getString("issuetype"))) {
                return ResponseVo.fail("100404", String.format(ResManager.loadKDString("单据编号“%s”对应的发票是“红票”，不能进行“红冲”。", "BillQuickRedServiceImpl_6", "imc-sim-webapi", new Object[0]), billQuickRedVo.getBillNo()));
            }

            // The jqbh and the seller tax number are passed together to the device check, and a
            // disabled device blocks red-flushing for the whole bill.
            String jqbh = invoiceDynamicObject.getString("jqbh");
            String sellerTaxNo = invoiceDynamicObject.getString("salertaxno");
            if (EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
                return ResponseVo.fail("100405", String.format(ResManager.loadKDString("单据编号“%s”对应的发票所关联的“发票设备”已经禁用，不能进行红冲。", "BillQuickRedServiceImpl_7", "imc-sim-webapi", new Object[0]), billQuickRedVo.getBillNo()));
            }

            // 正常蓝票处理
            putRedInvoiceData(billQuickRedVo, redList, hashSet, invoiceDynamicObject);
        }
        // 有多个组织的发票则需要传orgCode了
        if (hashSet.size() > 1 && StringUtils.isBlank(billQuickRedVo.getOrgCode())) {
            return ResponseVo.fail("100402", String.format(ResManager.loadKDString("单据编号%s存在不同组织，需要传入orgCode", "BillQuickRedServiceImpl_8", "imc-sim-webapi", new Object[0]),
                    billQuickRedVo.getBillNo()));
        }
        // The list can be empty even when invoices exist, because putRedInvoiceData skips invoices
        // whose status fails its checks and invoices that already have a pending red invoice.
        if (redList.isEmpty()) {
            return ResponseVo.fail("100303", String.format(ResManager.loadKDString("单据编号“%s”无可红冲的发票。", "BillQuickRedServiceImpl_9", "imc-sim-webapi", new Object[0]), billQuickRedVo.getBillNo()));
        }
        // The save runs in a required transaction; on failure the transaction is marked for
        // rollback and the exception message is returned, so no queue submission happens.
        try(TXHandle txHandle = TX.required()) {
            try {
                ImcSaveServiceHelper.save(redList);
            } catch (Exception e) {
                txHandle.markRollback();
                LOG.error("单据快速红冲 保存待开异常", e);
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
            }
        }
        // Queue submission runs after the transaction block has closed, so if it fails the saved
        // red drafts stay in place while the caller still receives an error.
        try {
            LOG.info("单据快速红冲，waitInvoiceList " + redList.size());
            IssueInvoiceMqHelper.submitInvoice2MQ(redList.toArray(new DynamicObject[]{}));
        } catch (Exception e) {
            LOG.error("单据快速红冲，推入mq异常", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
        return ResponseVo.success(ResManager.loadKDString("单据批量红冲提交成功。", "BillQuickRedServiceImpl_10", "imc-sim-webapi", new Object[0]));
    }

    /**
     * Converts one blue invoice into a submitted red draft and appends it to redList when the
     * invoice is eligible, and records the invoice's org id in hashSet.
     */
    private void putRedInvoiceData(BillQuickRedVo billQuickRedVo, List<DynamicObject> redList, HashSet<Long> hashSet, DynamicObject invoiceDynamicObject) {
        // 判断蓝票是否正常发票
        if (InvoiceStatus.isNormalInvIncludePartRed(invoiceDynamicObject.getString("invoicestatus"))
                && StringUtils.isEmpty(invoiceDynamicObject.getString("originalinvoicecode"))
                && IssueStatusEnum.ok.getCode().equals(invoiceDynamicObject.getString("invoicestatus"))) {
            DynamicObject redDynamicObject = RedInvoiceUtil.blueInvoiceConvertToRed(invoiceDynamicObject);

            // 判断是否已存在红冲关联的待开具红票，存在则无需重复创建
            if (!IssueStatusEnum.none.getCode().equals(redDynamicObject.getString("issuestatus"))) {
                // This early return also skips recording the org id, so an invoice that already
                // has a pending red invoice does not count toward the multi-organisation check.
                return;
            }

            // 获取红冲原因编码，包含即可传过来的数据，不包含则直接默认2
            if (!StringUtils.isEmpty(billQuickRedVo.getRedReason()) && RedReasonEnum.getAllTypeCode().contains(billQuickRedVo.getRedReason())) {
                redDynamicObject.set("redreason", billQuickRedVo.getRedReason());
            } else {
                redDynamicObject.set("redreason", "2");
            }
            if (!StringUtils.isBlank(billQuickRedVo.getDrawer())) {
                redDynamicObject.set("drawer", billQuickRedVo.getDrawer());
            }
            // The draft is saved with the submit status, replacing the none status it was checked
            // against above.
            redDynamicObject.set("issuestatus", IssueStatusEnum.submit.getCode());

            redList.add(redDynamicObject);
        }
        // Reached for ineligible invoices too, so their organisation still counts when deciding
        // whether orgCode is required.
        hashSet.add(DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("orgid")));
    }

}
