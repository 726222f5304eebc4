// Stand-in for the tax base module's declaration message sender: one message per declaration on queue "declare".
package kd.taxc.bdtaxr.common.mq;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class DeclareMQSender {

    public static final String QUEUE = "declare";

    public static void sendMQ(DynamicObject declare, String data, String type, String event, String entityName) {
        DeclareMQMessage message = new DeclareMQMessage();
        message.setSbbid(String.valueOf(declare.getPkValue()));
        message.setType(type);
        message.setEvent(event);
        message.setEntityName(entityName);
        message.setData(data);
        if (declare.getDataEntityType().getProperties().containsKey("org")) {
            DynamicObject org = declare.getDynamicObject("org");
            message.setOrgId(org == null ? null : String.valueOf(org.getPkValue()));
        }
        MQDelivery.publish(QUEUE, JSON.toJSONString(message));
    }
}
