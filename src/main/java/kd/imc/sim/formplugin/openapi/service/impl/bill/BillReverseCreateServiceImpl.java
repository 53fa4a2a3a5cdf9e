/*
 * Handles an open-API request to create a reverse bill against an existing invoice. Type "B"
 * produces a bill_red bill and type "C" produces a bill_invalid bill. processer parses the JSON
 * payload and checks the type. It then resolves the invoice and its linked base bill ids through
 * the inherited checkInvoiceNoExsit, and checkCreateReverseBill validates and normalizes the
 * request item. The reverse bill is built from a base bill and overlaid with the caller's fields.
 * It is saved in one transaction together with the invoice's occupy update and the base-to-reverse
 * relation rows. checkCreateReverseBill must run before the overlay, because it guarantees
 * getReverseBill() is non-null.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.vo.BillReverseCreateRequestItemVo;
import kd.imc.sim.common.vo.BillReverseCreateRequestVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.ReverseBillRelationDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper.WorkbenchReverseHelper;
import kd.imc.sim.formplugin.openapi.service.impl.AbstractBillReverseServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 创建红字、作废单据逻辑
 */
public class BillReverseCreateServiceImpl extends AbstractBillReverseServiceImpl {
    /**
     * Logger used only for the incoming-request trace.
     */
    private static final Log log = LogFactory.getLog(BillReverseCreateServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // getData() holds the raw JSON body; fastjson binds its keys onto
        // BillReverseCreateRequestVo by property name.
        BillReverseCreateRequestVo reverseBillRequest = JSONObject.parseObject(requestVo.getData(), BillReverseCreateRequestVo.class);
        if (log.isInfoEnabled()) {
            // The guard keeps the format string from being built when info logging is off.
            log.info(String.format("业务系统[%s]创建逆向单据传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }
        // 1.校验页面参数
        if (!"B".equals(reverseBillRequest.getType()) && !"C".equals(reverseBillRequest.getType())) {
            // Any other type, null included, stops here before anything is loaded or written.
            throw new MsgException(ResManager.loadKDString("逆向单类型不正确。", "BillReverseCreateServiceImpl_0", "imc-sim-webapi"));
        }
        // 2.校验报错发票是否存在，是否允许开具逆向单
        Pair<DynamicObject, Object[]> invoiceRelationPair = checkInvoiceNoExsit(reverseBillRequest, true);
        // The key is the invoice being reversed; the value holds the ids of the linked
        // sim_original_bill records, used both to load the template bill and to write one relation
        // per id.
        DynamicObject invoice = invoiceRelationPair.getKey();
        Object[] billIds = invoiceRelationPair.getValue();

        // 3.校验逆向单据的字段
        checkCreateReverseBill(reverseBillRequest, invoice);
        // 4.构造逆向单据并保存单据
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
        // Only bills[0] serves as the template, so when several base bills are linked the others
        // contribute only relation rows; "B" selects bill_red and otherwise, since only "C"
        // reaches here, bill_invalid.
        DynamicObject reverseBill = WorkbenchReverseHelper.createReverseBill(bills[0], invoice, "B".equals(reverseBillRequest.getType()) ? "bill_red" : "bill_invalid");
        // 每个字段都是均不主动赋值,若传入值可覆盖
        WorkbenchReverseHelper.overrideJson2Dynamic(JSONObject.parseObject(JSONObject.toJSONString(reverseBillRequest.getReverseBill())), reverseBill, false);
        // A blank caller bill number keeps whatever billno the helper assigned.
        if (StringUtils.isNotBlank(reverseBillRequest.getReverseBill().getReverseBillNo())) {
            reverseBill.set("billno", reverseBillRequest.getReverseBill().getReverseBillNo());
        }
        // Set after the overlay, so caller input cannot change billsource.
        reverseBill.set("billsource", "2");

        // 保存单据
        try (TXHandle tx = TX.required()) {
            try {
                // Runs the platform "save" operation, so the entity's save validations and plugins
                // apply rather than a raw write.
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_original_bill", new DynamicObject[]{reverseBill}, null);
                if (!operationResult.isSuccess()) {
                    // A failed save returns the operation's error messages, and the invoice and
                    // relations are left untouched.
                    return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(), OperationConstant.getErrorMsg(operationResult));
                }
                // 5.原发票占用状态及其信息保存
                setInvoiceOccupy(reverseBillRequest.getType(), invoice);
                // 6.基础单据和逆向单据的关系保存
                saveBillRelation(reverseBill, billIds);
                // The success payload carries only billNo, which is the caller's reverseBillNo
                // when one was given.
                JSONObject json = new JSONObject();
                json.put("billNo", reverseBill.getString("billno"));
                return ResponseVo.success(json.toJSONString());
            } catch (Exception e) {
                // An exception from the occupy or relation step marks the whole transaction for
                // rollback, so the saved reverse bill is undone as well.
                tx.markRollback();
                return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(), "");
            }
        }
    }

    /**
     * 校验逆向单据的字段。
     */
    private void checkCreateReverseBill(BillReverseCreateRequestVo reverseBillRequest, DynamicObject invoice) {
        // "C" takes the cancel branch and returns early; "B" falls through to the red-reason,
        // applicant and info-code rules.
        boolean isCancel = "C".equals(reverseBillRequest.getType());
        String invoiceType = invoice.getString("invoicetype");
        //如果是空，需要new一个空的，因为保存时会用到，这之后就不用再判断了。
        BillReverseCreateRequestItemVo reverseBill = reverseBillRequest.getReverseBill();
        if (reverseBill == null) {
            reverseBill = new BillReverseCreateRequestItemVo();
            reverseBillRequest.setReverseBill(reverseBill);
        }
        //处理作废单据相关信息
        if (isCancel) {
            //目前先处理作废只能纸质
            if (!InvoiceUtils.isPaperInvoice(invoiceType)) {
                //发票代码“%1$s” 发票号码“%2$s”为“%3$s”，不能创建作废单据。
                throw new MsgException(String.format(ResManager.loadKDString("发票代码“%1$s”,发票号码“%2$s”为“%3$s”，不能创建作废单据。",
                        "BillReverseCreateServiceImpl_10",
                        "imc-sim-webapi"),
                        invoice.getString("invoicecode"), invoice.getString("invoiceno"), InvoiceType.getDescription(invoiceType)));
            }
            // Cancel bills are allowed only for paper invoices, and they blank the red-only fields
            // so the later overlay cannot carry caller-supplied red data.
            reverseBill.setRedReason("");
            reverseBill.setApplicant("");
            reverseBill.setInfoCode("");
            return;
        }
        // Red bills blank the cancel reason for the same reason.
        reverseBill.setAbolishReason("");

        // 如果是空，则默认为退货
        if (InvoiceUtils.isNormalInvoice(invoiceType)) {
            // Normal invoices need no applicant or info code, and only a blank red reason gets the
            // sales-return default; invoice types that are neither normal nor special pass with no
            // further check.
            if (StringUtils.isBlank(reverseBill.getRedReason())) {
                reverseBill.setRedReason(
                        RedReasonEnum.SALES_RETURN.getTypeCode());
            }
        } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            //发票代码“%1$s”,发票号码“%2$s”申请方不能为空。
            if (StringUtils.isBlank(reverseBill.getApplicant())) {
                // Special invoices require both an applicant and an info code, and each failure
                // names the invoice code and number.
                throw new MsgException(String.format(ResManager.loadKDString("发票代码“%1$s”,发票号码“%2$s”申请方不能为空。",
                        "BillReverseCreateServiceImpl_11",
                        "imc-sim-webapi"),
                        invoice.getString("invoicecode"), invoice.getString("invoiceno")));
            }
            //发票代码“%1$s”,发票号码“%2$s”信息表编号不能为空。
            if (StringUtils.isBlank(reverseBill.getInfoCode())) {
                throw new MsgException(String.format(ResManager.loadKDString("发票代码“%1$s”,发票号码“%2$s”信息表编号不能为空。",
                        "BillReverseCreateServiceImpl_12",
                        "imc-sim-webapi"),
                        invoice.getString("invoicecode"), invoice.getString("invoiceno")));
            }
            // The info code is looked up within the invoice's org, so the same code registered
            // under another org is reported as missing.
            QFilter qFilter = new QFilter("infocode", "=", reverseBill.getInfoCode())
                    .and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")));
            // Only status is loaded, because the checks below read nothing else.
            DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", String.join(",", "status"), qFilter.toArray());
            //验证信息表是否存在
            if (redInfo == null) {
                throw new MsgException(String.format(ResManager.loadKDString("“信息表编号”%s不存在。", "BillReverseCreateServiceImpl_7",
                        "imc-sim-webapi"),
                        reverseBill.getInfoCode()));
            }
            //是否在已开票状态
            if ("4".equals(redInfo.getString("status"))) {
                // Status "4" is rejected with the already-invoiced message; it is tested before
                // the "3" check so it gets its own message.
                throw new KDBizException(String.format(ResManager.loadKDString("信息表编号“%s”已开票，不能重复开票。",
                        "BillReverseCreateServiceImpl_8",
                        "imc-sim-webapi"),
                        reverseBill.getInfoCode()));
            }
            //是否在审核成功状态
            if (!"3".equals(redInfo.getString("status"))) {
                // Any status other than "3" is rejected, so only info records in status 3 let a
                // special invoice be reversed.
                throw new KDBizException(String.format(ResManager.loadKDString("信息表编号“%s”审核失败，不能进行红冲。",
                        "BillReverseCreateServiceImpl_9",
                        "imc-sim-webapi"),
                        reverseBill.getInfoCode()));
            }
        }
    }

    /**
     * 作废/开具红字发票后，对原发票做相关字段更改
     */
    private void setInvoiceOccupy(String type, DynamicObject invoice) {
        // Both types set occupystatus to "1" and pass the invoice to WideInvoiceSevice to sync its
        // occupy status.
        invoice.set("occupystatus", "1");
        WideInvoiceSevice.dealOneWideInvoiceOccupyStatus(invoice);

        //红冲时，需要把明细的可红冲数和可红冲税额置为0
        if ("B".equals(type)) {
            // Only a red reversal zeroes each line's remaining red amount and tax; a cancel keeps
            // them.
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            for (DynamicObject item : items) {
                item.set("itemremainredamount", BigDecimal.ZERO);
                item.set("itemremainredtax", BigDecimal.ZERO);
            }
        }

        // Persists the in-memory changes inside the caller's transaction, so they roll back
        // together with the reverse bill.
        ImcSaveServiceHelper.save(invoice);
    }

    /**
     * 逆向单据和基础单据之间的关系的保存。
     */
    private void saveBillRelation(DynamicObject reverseBill, Object[] billIds) {
        // The reverse bill's org is stamped on every relation row.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(reverseBill.get("orgid"));
        List<DynamicObject> billRelationList = new ArrayList<>(billIds.length);
        for (Object billId : billIds) {
            // Builds one relation per base bill id, linking it to the reverse bill's key with a
            // fixed "0" value; it relies on the save having assigned the key and on both ids being
            // Long.
            ReverseBillRelationDTO billRelationDTO = new ReverseBillRelationDTO((Long) billId, (Long) reverseBill.getPkValue(), orgId, "0");
            billRelationList.add(createBillRelation(billRelationDTO));
        }
        // All relation rows are written in a single save call.
        ImcSaveServiceHelper.save(billRelationList);
    }
}
