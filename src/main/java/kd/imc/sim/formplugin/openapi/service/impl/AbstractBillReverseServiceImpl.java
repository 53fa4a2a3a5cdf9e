/*
 * Validates a source invoice before an open API request creates a reverse or reissue bill, and
 * builds bill relation records for subclasses. The check loads the invoice from sim_vatinvoice by
 * code and number, then applies shared rules and then rules for the chosen mode. It looks up the
 * invoice's source bills through sim_bill_inv_relation and makes sure a caller-supplied bill
 * number is not already used in sim_original_bill. It returns the invoice together with its
 * distinct source bill IDs. Every failed rule throws MsgException with a localized message, so the
 * checks stop at the first failure.
 */
package kd.imc.sim.formplugin.openapi.service.impl;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.vo.BillReIssueCreateRequestItemVo;
import kd.imc.sim.common.vo.BillReverseCreateRequestItemVo;
import kd.imc.sim.common.vo.BillReverseCreateRequestVo;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.ReverseBillRelationDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractBillReverseServiceImpl implements OpenApiService {

    /**
     * 重开时查询的发票字段
     */
    private static final String REISSUE_SELECT_PARAM = String.join(",", "buyertype", "invoicetype", "invoicecode", "invoiceno", "invoicestatus", "occupystatus", "iselepaper");

    /**
     * 创建单据时校验发票，并返回发票及其来源单据ID
     * @param  reverseVo   请求入参VO
     * @param  isReverse   true-逆向，false-重开
     */
    protected Pair<DynamicObject, Object[]> checkInvoiceNoExsit(BillReverseCreateRequestVo reverseVo, boolean isReverse) {
        // Only used to fill the bill kind into error messages, so both modes share the same
        // message keys.
        String billDescription = isReverse? ResManager.loadKDString("逆向", "AbstractBillReverseServiceImpl_0", "imc-sim-webapi")
                : ResManager.loadKDString("重开", "AbstractBillReverseServiceImpl_1", "imc-sim-webapi");

        // Only blank-in-both is rejected; one of code or number is enough to build the lookup
        // filter.
        if (StringUtils.isBlank(reverseVo.getInvoiceCode()) && StringUtils.isBlank(reverseVo.getInvoiceNo())) {
            throw new MsgException(ResManager.loadKDString("“发票代码”、“发票号码”不能同时为空。", "AbstractBillReverseServiceImpl_2", "imc-sim-webapi"));
        }
        // Reverse loads every property of sim_vatinvoice, but reissue loads only the seven fields
        // in REISSUE_SELECT_PARAM, so for reissue the returned invoice carries only those fields.
        String selectParams = isReverse ? PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true): REISSUE_SELECT_PARAM;
        QFilter[] qFilterByCodeAndNo = InvoiceQFilterUtil.getInvoiceByCodeAndNo(reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo()).toArray();
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", selectParams, qFilterByCodeAndNo);
        if (invoice == null) {
            throw new MsgException(String.format(ResManager.loadKDString("发票代码“%1$s”,发票号码“%2$s”不存在。", "AbstractBillReverseServiceImpl_3", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo()));
        }
        // A buyertype other than "4" and a missing relation row below both fail with the same
        // AbstractBillReverseServiceImpl_4 message.
        if (!"4".equals(invoice.getString("buyertype"))) {
            throw new MsgException(String.format(ResManager.loadKDString("发票代码“%1$s”,发票号码“%2$s”不是开票申请单下推，不能创建%3$s单据", "AbstractBillReverseServiceImpl_4", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo(), billDescription));
        }
        if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            throw new MsgException(String.format(ResManager.loadKDString("发票号码“%1$s”为“数电票”，暂不支持数电票创建%2$s单据", "AbstractBillReverseServiceImpl_5", "imc-sim-webapi"), reverseVo.getInvoiceNo(), billDescription));
        }
        // Relation rows link this invoice (tbillid = invoice primary key) to its source bills in
        // sbillid; the rows are kept for the return value.
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid", new QFilter("tbillid", "=", invoice.getPkValue()).toArray());
        if (billRelations.length == 0) {
            throw new MsgException(String.format(ResManager.loadKDString("发票代码“%1$s”,发票号码“%2$s”不是开票申请单下推，不能创建%3$s单据", "AbstractBillReverseServiceImpl_4", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo(), billDescription));
        }
        // 数电纸票不允许创建单据
        if (AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"))) {
            throw new MsgException(String.format(ResManager.loadKDString("发票号码“%1$s”为“数电纸票”，暂不支持创建%2$s单据。", "AbstractBillReverseServiceImpl_6",
                    "imc-sim-webapi"), reverseVo.getInvoiceNo(), billDescription));
        }
        // Stays empty when the request has no reverse or reissue item VO, or that item has no bill
        // number, and then the duplicate check below is skipped.
        String billNo = "";
        String invoiceStatus = invoice.getString("invoicestatus");
        if (isReverse) {
            // Reverse-only rules reject an occupystatus of "1" and invoice statuses "3" and "6",
            // each with its own message.
            if ("1".equals(invoice.getString("occupystatus"))) {
                throw new MsgException(String.format(ResManager.loadKDString("发票代码“%1$s”,发票号码“%2$s”存在对应的“逆向单据”。", "AbstractBillReverseServiceImpl_7", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo()));
            }
            if ("3".equals(invoiceStatus)) {
                throw new MsgException(String.format(ResManager.loadKDString("发票代码“%1$s”,发票号码“%2$s”已红冲，不能创建“逆向单据”。", "AbstractBillReverseServiceImpl_8", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo()));
            }
            if ("6".equals(invoiceStatus)) {
                throw new MsgException(String.format(ResManager.loadKDString("发票代码“%1$s”,发票号码“%2$s”已作废，不能创建“逆向单据”。", "AbstractBillReverseServiceImpl_9", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo()));
            }
            BillReverseCreateRequestItemVo reverseBill = reverseVo.getReverseBill();
            if (null != reverseBill) {
                billNo = reverseBill.getReverseBillNo();
            }
        } else {
            // Reissue is refused while InvoiceStatus counts the status as normal, including partly
            // red; the message asks for a voided or red-reversed invoice.
            if (InvoiceStatus.isNormalInvIncludePartRed(invoiceStatus)) {
                throw new MsgException(String.format(ResManager.loadKDString("发票代码“%1$s”，发票号码“%2$s”状态不是“作废”或“红冲”，不能创建“重开单据”。", "AbstractBillReverseServiceImpl_10", "imc-sim-webapi"), reverseVo.getInvoiceCode(), reverseVo.getInvoiceNo()));
            }
            BillReIssueCreateRequestItemVo reIssueBill = reverseVo.getReIssueBill();
            if (null != reIssueBill) {
                billNo = reIssueBill.getReIssueBillNo();
            }
        }
        if (StringUtils.isNotBlank(billNo)) {
            // Bill numbers must be unique in sim_original_bill, so a number that is already used
            // is refused before any bill is created.
            if (QueryServiceHelper.exists("sim_original_bill", new QFilter("billno", "=", billNo).toArray())) {
                throw new MsgException(String.format(ResManager.loadKDString("单据编号“%s”已存在，请重新输入。", "AbstractBillReverseServiceImpl_11", "imc-sim-webapi"), billNo));
            }
        }
        // Duplicates are removed, for example relation rows with sbillid 10, 10, 12 give [10, 12],
        // boxed Longs in an Object[].
        return Pair.of(invoice,Arrays.stream(billRelations).map(billRelation -> billRelation.getLong("sbillid")).distinct().toArray());
    }

    /**
     * Fills a new, unsaved sim_bill_relation object from the DTO's bean properties; saving it is
     * left to the caller.
     */
    protected DynamicObject createBillRelation(ReverseBillRelationDTO billRelationDTO){
        DynamicObject billRelation = BusinessDataServiceHelper.newDynamicObject("sim_bill_relation");
        DynamicObjectUtil.bean2DynamicObject(billRelationDTO, billRelation);
        return billRelation;
    }
}
