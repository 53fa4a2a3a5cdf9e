/*
 * Handles messages from the issuing queue. The message text is parsed as JSON with an entity name
 * and an id array, and each id is loaded as that entity and passed to
 * IssueInvoiceServiceImpl.issueInvoice. Ids that no longer load are logged and skipped. A
 * RuntimeException from one invoice is logged and does not stop the rest. The message is
 * acknowledged once, after the loop, whatever the single invoices' outcomes were.
 */
package kd.imc.sim.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.mq.consumer.service.IssueInvoiceServiceImpl;

/**
 * 开票队列的消费者：消息为 {"entity": 发票实体, "ids": [发票 id]}，逐张开具
 */
public class IssueInvoiceConsumer implements MessageConsumer {

    private static final Log LOG = LogFactory.getLog(IssueInvoiceConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        JSONObject json = JSON.parseObject(String.valueOf(message));
        String entity = json.getString("entity");
        for (Object id : json.getJSONArray("ids")) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(id, entity);
            if (invoice == null) {
                LOG.info("issue queue: invoice " + id + " no longer exists");
                continue;
            }
            try {
                IssueInvoiceServiceImpl.issueInvoice(invoice);
            } catch (RuntimeException e) {
                LOG.error("issue queue: invoice " + id + " failed", e);
            }
        }
        acker.ack(messageId);
    }
}
