// Stand-in for the host's queue consumer interface (kd.bos.mq.MessageConsumer).
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
