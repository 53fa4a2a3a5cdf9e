// Stand-in for the host's queue publisher (kd.bos.mq.MessagePublisher): publish hands the message to
// the queue's configured consumer at once (see MQFactory).
package kd.bos.mq;

import java.util.UUID;

public class MessagePublisher implements AutoCloseable {

    private final String region;

    private final String queue;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        String messageId = UUID.randomUUID().toString();
        MQFactory.consumerOf(region, queue).onMessage(message, messageId, false, new MessageAcker() {
            @Override
            public void ack(String id) {
            }
        });
    }

    @Override
    public void close() {
    }
}
