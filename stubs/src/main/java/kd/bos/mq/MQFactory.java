// Stand-in for the host's message-queue factory (kd.bos.mq.MQFactory). The host wires each queue to
// its consumer class by configuration; here that configuration is the CONSUMERS map below (one line
// per queue). A published message is delivered at once, in the publishing thread, to a new instance
// of the queue's consumer, as the host's dispatcher would deliver it.
package kd.bos.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    /** region/queue -> consumer class (the host's MQ configuration) */
    private static final Map<String, String> CONSUMERS = new ConcurrentHashMap<>();

    static {
        CONSUMERS.put("imc/kd.imc.sim.issue_invoice", "kd.imc.sim.mq.consumer.IssueInvoiceConsumer");
        CONSUMERS.put("imc/imc.sim.sim_queue", "kd.imc.sim.mq.consumer.SimQueueConsumer");
    }

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }

    static MessageConsumer consumerOf(String region, String queue) {
        String className = CONSUMERS.get(region + "/" + queue);
        if (className == null) {
            throw new IllegalStateException("no consumer configured for queue " + region + "/" + queue);
        }
        try {
            return (MessageConsumer) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create consumer " + className, e);
        }
    }
}
