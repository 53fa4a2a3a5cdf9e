// Stand-in for the host's message acknowledgement (kd.bos.mq.MessageAcker).
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
