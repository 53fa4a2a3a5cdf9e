/*
 * Creates a reissue bill for an invoice that already has a reverse bill, in response to an
 * open-API request. The inherited invoice check yields the ids of the source bills.
 * checkCreateReIssueBill follows their relations to the reverse bill for the requested invoice
 * code and number, and that bill is serialised to JSON and turned into a new reissue bill by
 * WorkbenchReverseHelper. Optional request fields then override the generated bill before it is
 * saved. saveBillRelation runs in the same transaction, so a failure there also rolls back the
 * saved bill.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.BillReIssueCreateRequestItemVo;
import kd.imc.sim.common.vo.BillReverseCreateRequestVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.ReverseBillRelationDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper.WorkbenchReverseHelper;
import kd.imc.sim.formplugin.openapi.service.impl.AbstractBillReverseServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 新增重开单据开放API
 */
public class BillReIssueCreateServiceImpl extends AbstractBillReverseServiceImpl {
    private static final Log log = LogFactory.getLog(BillReIssueCreateServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Parse errors are not caught here, and neither are the MsgExceptions thrown by the checks
        // below; they leave processer as exceptions.
        BillReverseCreateRequestVo reIssueBillRequest = JSONObject.parseObject(requestVo.getData(), BillReverseCreateRequestVo.class);
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]创建重开单据传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }
        // Only the pair's value, the matched source bill ids, is used here.
        Pair<DynamicObject, Object[]> invoiceRelationPair = checkInvoiceNoExsit(reIssueBillRequest, false);
        Object[] billIds = invoiceRelationPair.getValue();
        DynamicObject reverseBill = checkCreateReIssueBill(reIssueBillRequest, billIds);
        // The reverse bill is round-tripped through the platform serializer, so the helper
        // receives a JSON view of all its loaded fields.
        JSONObject reverseBillJson = JSONObject.parseObject(SerializationUtils.toJsonString(reverseBill));
        // A billsourcetype of "B" selects the helper's isRedFlush path, matching the blue-invoice
        // comparison used when the reverse bill was found.
        boolean isRedFlush = "B".equals(reverseBillJson.getString("billsourcetype"));
        DynamicObject reIssueBill = WorkbenchReverseHelper.createReIssueBill(reverseBillJson, isRedFlush);
        BillReIssueCreateRequestItemVo reIssueBillRequestItem = reIssueBillRequest.getReIssueBill();
        // When the request carries reIssueBill, its fields are copied onto the generated bill, and
        // a non-blank reIssueBillNo replaces the generated bill number.
        if (reIssueBillRequestItem != null) {
            WorkbenchReverseHelper.overrideJson2Dynamic(JSONObject.parseObject(JSONObject.toJSONString(reIssueBillRequestItem)), reIssueBill, false);
            if (StringUtils.isNotBlank(reIssueBillRequestItem.getReIssueBillNo())) {
                reIssueBill.set("billno", reIssueBillRequestItem.getReIssueBillNo());
            }
        }
        // billsource is set after the override, so no request value can change it.
        reIssueBill.set("billsource", "2");

        try (TXHandle tx = TX.required()) {
            try {
                // 保存单据
                OperationResult operationResult = ImcSaveServiceHelper.saveOperate("sim_original_bill", new DynamicObject[]{reIssueBill}, null);
                // A failed save returns its operation error messages and skips relation saving.
                if (!operationResult.isSuccess()) {// 校验保存是否成功
                    return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(), OperationConstant.getErrorMsg(operationResult));
                }
                // 保存单据关系
                saveBillRelation(reverseBill,reIssueBill);
                JSONObject json = new JSONObject();
                json.put("billNo",reIssueBill.getString("billno"));
                return ResponseVo.success(json.toJSONString());
            } catch (Exception e) {
                tx.markRollback();
                return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(), e.getMessage());
            }
        }
    }

    /**
     * Finds the reverse bill linked from the given source bills (relation type "0", source to
     * target) whose invoice matches the request. Throws when no relation exists, when no reverse
     * bill matches, or when the match already has a reissue bill.
     */
    private DynamicObject checkCreateReIssueBill(BillReverseCreateRequestVo reIssueBillRequest, Object[] billIds) {
        // Relation rows of type "0" that start at these source bills point, through tbillid, at
        // the candidate reverse bills.
        QFilter qFilter = new QFilter("relationtype", "=", "0").and("sbillid", "in", billIds);
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_relation", "tbillid", qFilter.toArray());
        if (billRelations.length == 0) {
            throw new MsgException(ResManager.loadKDString("未找到对应逆向单。", "BillReIssueCreateServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        qFilter = new QFilter("id", "in",
                Arrays.stream(billRelations).map(billRelation -> billRelation.getLong("tbillid")).toArray());
        // Only the fields needed for matching are loaded here; the full bill is read once a match
        // is found.
        DynamicObject[] reverseBills = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",", "invoicecode", "invoiceno", "blueinvoicecode", "blueinvoiceno", "validstate", "billsourcetype"),
                qFilter.toArray());
        DynamicObject reverseBill = null;
        // Example: for a bill with billsourcetype "B", the request's invoice code and number must
        // equal blueinvoicecode and blueinvoiceno; any other type compares invoicecode and
        // invoiceno. The first match ends the loop.
        for (DynamicObject bill : reverseBills) {
            if ("B".equals(bill.getString("billsourcetype"))) {
                if (bill.getString("blueinvoicecode").equals(reIssueBillRequest.getInvoiceCode()) && bill.getString("blueinvoiceno").equals(reIssueBillRequest.getInvoiceNo())) {
                    reverseBill = bill;
                    break;
                }
            } else {
                if (bill.getString("invoicecode").equals(reIssueBillRequest.getInvoiceCode()) && bill.getString("invoiceno").equals(reIssueBillRequest.getInvoiceNo())) {
                    reverseBill = bill;
                    break;
                }
            }
        }
        if (reverseBill == null) {
            throw new MsgException(ResManager.loadKDString("未找到对应逆向单。", "BillReIssueCreateServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // A type "1" relation starting at the reverse bill is how saveBillRelation records a
        // reissue, so its presence means one already exists.
        qFilter = new QFilter("relationtype", "=", "1")
                .and("sbillid", "=", reverseBill.getPkValue());
        if (QueryServiceHelper.exists("sim_bill_relation", qFilter.toArray())) {
            throw new MsgException(ResManager.loadKDString("该发票存在对应重开单。", "BillReIssueCreateServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        // The full object is reloaded because later steps read fields such as orgid and serialise
        // the whole bill.
        reverseBill = BusinessDataServiceHelper.loadSingle(reverseBill.getPkValue(), "sim_original_bill");
        return reverseBill;
    }

    /**
     * 保存单据关系
     */
    private void saveBillRelation(DynamicObject reverseBill, DynamicObject reIssueBill) {
        // Both kinds of relation created below take the reverse bill's org id.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(reverseBill.get("orgid"));

        // Example: if reverse bill R was created from sources S1 and S2, the saved rows are R to N
        // with type "1", plus S1 to N and S2 to N with type "0", where N is the new reissue bill.
        List<DynamicObject> relationList = new ArrayList<>(4);
        //逆向单-重开单
        ReverseBillRelationDTO reverseBillRelationDTO = new ReverseBillRelationDTO(reverseBill.getLong("id"),
                reIssueBill.getLong("id"), orgId, "1");
        relationList.add(createBillRelation(reverseBillRelationDTO));

        // Every relation whose target is the reverse bill is loaded regardless of its type, and
        // each source found is linked to the reissue bill.
        QFilter qFilter = new QFilter("tbillid", "=", reverseBill.getPkValue());
        DynamicObject[] reverseBillRelations = BusinessDataServiceHelper.load("sim_bill_relation", PropertieUtil
                        .getAllPropertiesSplitByComma("sim_bill_relation"), qFilter.toArray());

        for (DynamicObject reverseBillRelation : reverseBillRelations) {
            ReverseBillRelationDTO reIssueBillRelationDTO = new ReverseBillRelationDTO(reverseBillRelation.getLong("sbillid"),
                    reIssueBill.getLong("id"), orgId, "0");
            relationList.add(createBillRelation(reIssueBillRelationDTO));
        }

        // All relations are saved in one call inside the caller's transaction.
        ImcSaveServiceHelper.save(relationList);
    }
}
