// Stand-in for the tax base module's tax refund message sender: the refund account rows as JSON on queue "taxrefund".
package kd.taxc.bdtaxr.common.mq.taxrefund;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.mq.MQDelivery;

public class TaxRefundMQSender {

    public static final String QUEUE = "taxrefund";

    public static void sendMQ(List<DynamicObject> accounts, String type, String event) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject account : accounts) {
            ids.add(account.getPkValue());
        }
        Map<String, Object> message = new HashMap<>();
        message.put("type", type);
        message.put("event", event);
        message.put("ids", ids);
        MQDelivery.publish(QUEUE, JSON.toJSONString(message));
    }
}
