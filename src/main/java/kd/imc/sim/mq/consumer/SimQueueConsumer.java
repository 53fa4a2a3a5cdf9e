/*
 * Handles messages from the order queue, whose text is a JSON array of order numbers. For each
 * number, the sim_vatinvoice rows with that order number and the submit issue status are loaded
 * and issued one at a time through IssueInvoiceServiceImpl.issueInvoice; a RuntimeException is
 * logged per invoice. Only submit-status rows are selected, so invoices an earlier run already
 * moved to underway, ok, failed or timeout are not picked up again.
 */
package kd.imc.sim.mq.consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.sim.mq.consumer.service.IssueInvoiceServiceImpl;

/**
 * 订单队列（imc.sim.sim_queue）的消费者：消息为订单号列表，开具其中已提交（待开具）的发票
 */
public class SimQueueConsumer implements MessageConsumer {

    private static final Log LOG = LogFactory.getLog(SimQueueConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        for (String orderNo : JSON.parseArray(String.valueOf(message), String.class)) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "",
                    new QFilter("orderno", "=", orderNo).and("issuestatus", "=", IssueStatusEnum.submit.getCode()).toArray());
            for (DynamicObject invoice : invoices) {
                try {
                    IssueInvoiceServiceImpl.issueInvoice(invoice);
                } catch (RuntimeException e) {
                    LOG.error("sim queue: order " + orderNo + " failed", e);
                }
            }
        }
        acker.ack(messageId);
    }
}
