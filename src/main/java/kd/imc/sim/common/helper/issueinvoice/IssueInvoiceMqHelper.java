/*
 * Prepares a batch of invoices for issuing and sends all their ids to the queue in one message.
 * Fields are set in memory first, then the batch is saved, and only after that is the message
 * published.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 待开发票提交开票队列：发票置为开票中（没有订单号的补上订单号）并保存，再把发票 id 发到开票队列，
 * 由开票队列的消费者逐张开具。
 */
public class IssueInvoiceMqHelper {

    private static final Log LOG = LogFactory.getLog(IssueInvoiceMqHelper.class);

    /** 开票队列 */
    public static final String REGION = "imc";

    public static final String QUEUE = "kd.imc.sim.issue_invoice";

    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        // Null or empty input saves and publishes nothing.
        if (invoices == null || invoices.length == 0) {
            return;
        }
        List<Object> ids = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            if (StringUtils.isBlank(invoice.getString("orderno"))) {
                // An existing order number is kept; only blank ones get a fresh UUID.
                invoice.set("orderno", UUID.next());
            }
            invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
        }
        ImcSaveServiceHelper.save(invoices);
        // Ids are read after the save, so the message carries the primary keys of the saved
        // records.
        for (DynamicObject invoice : invoices) {
            ids.add(invoice.getPkValue());
        }
        JSONObject message = new JSONObject();
        // The entity name is taken from the first invoice, so all invoices in one call must share
        // the same entity type.
        message.put("entity", invoices[0].getDataEntityType().getName());
        message.put("ids", ids);
        LOG.info("submit invoices to issue queue: " + ids);
        // Publishing comes after the save, so the published ids refer to records already stored
        // with the submitted status.
        MqPublishUtils.publish(REGION, QUEUE, message.toJSONString());
    }
}
