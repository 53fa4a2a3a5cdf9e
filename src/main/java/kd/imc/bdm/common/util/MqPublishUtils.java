/*
 * Publishes one message per call, opening a publisher and closing it again each time.
 */
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 消息队列发布
 */
public class MqPublishUtils {

    /**
     * 把消息（转为 JSON 文本）发布到区域 region 的队列 queue
     */
    public static void publish(String region, String queue, Object message) {
        try (MessagePublisher publisher = MQFactory.get().createSimplePublisher(region, queue)) {
            // A String is sent unchanged; any other object is serialized with fastjson.
            // try-with-resources closes the publisher even if publish throws.
            publisher.publish(message instanceof String ? message : JSON.toJSONString(message));
        }
    }
}
