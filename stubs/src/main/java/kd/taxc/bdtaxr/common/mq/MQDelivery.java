// Stand-in for the message queue hand-off of the tax base module: a message is delivered at once to the consumers the
// app registry names under mq.<queue>.
package kd.taxc.bdtaxr.common.mq;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.host.AppRegistry;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class MQDelivery {

    private static final List<String> SENT = new ArrayList<>();

    public static synchronized void publish(String queue, String message) {
        SENT.add(queue + ":" + message);
        String messageId = UUID.randomUUID().toString();
        MessageAcker acker = (MessageAcker) Proxy.newProxyInstance(MessageAcker.class.getClassLoader(),
                new Class<?>[]{MessageAcker.class}, (proxy, method, args) -> null);
        for (String consumerClass : AppRegistry.list("mq." + queue)) {
            ((MessageConsumer) AppRegistry.newInstance(consumerClass)).onMessage(message, messageId, false, acker);
        }
    }

    public static synchronized List<String> sent() {
        return new ArrayList<>(SENT);
    }
}
