// Stand-in for the platform's message queue factory: a publish hands the message at once to the consumers registered for the queue ("mq.<queue>" in the app registry) and records whether each acked or discarded it.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.host.AppRegistry;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();
    private static final List<String> DELIVERIES = Collections.synchronizedList(new ArrayList<>());

    public static MQFactory get() {
        return INSTANCE;
    }

    /** Delivers one message to each consumer of the queue; returns the outcomes ("<queue>/<consumer>: ack|discard|none"). */
    public static List<String> deliver(String queue, Object message) {
        List<String> outcomes = new ArrayList<>();
        for (String className : AppRegistry.list("mq." + queue)) {
            String messageId = UUID.randomUUID().toString();
            String[] outcome = {"none"};
            MessageAcker acker = new MessageAcker() {
                @Override
                public void ack(String id) {
                    outcome[0] = "ack";
                }

                @Override
                public void discard(String id) {
                    outcome[0] = "discard";
                }
            };
            ((MessageConsumer) AppRegistry.newInstance(className)).onMessage(message, messageId, false, acker);
            outcomes.add(queue + "/" + className + ": " + outcome[0]);
        }
        DELIVERIES.addAll(outcomes);
        return outcomes;
    }
}
