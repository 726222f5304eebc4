/*
 * Handles queue messages about VAT declaration audit events. It parses the JSON text into a
 * DeclareMQMessage, loads the declaration named by its sbbid, and hands it to
 * TaxRefundStatusHandler for "AUDIT" or "UNAUDIT". Messages that parse to null, or whose handling
 * throws, are discarded. All other messages are acknowledged, including those with a blank id, a
 * missing declaration or an unknown event.
 */
package kd.taxc.tcvat.business.service.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessage;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @description: mq消息消费者
 */
public class TaxRefundAccountConsumer implements MessageConsumer {
    public static final Log logger = LogFactory.getLog(TaxRefundAccountConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        try {
            // A payload that is not a String fails this cast, and the catch block below discards
            // the message.
            String str = (String) message;
            logger.info("TaxRefundAccountConsumer message:" + str);
            DeclareMQMessage declareMQMessage = (DeclareMQMessage) SerializationUtils.fromJsonString(str, DeclareMQMessage.class);
            if (null == declareMQMessage) {
                acker.discard(messageId);
                return;
            }
            String pkValue = declareMQMessage.getSbbid();
            if (StringUtil.isNotBlank(pkValue)) {
                //获取申报主表信息
                DynamicObject declareReport= BusinessDataServiceHelper.loadSingle(pkValue,"tcvat_zzs_declare_list");
                // A declaration id that no longer resolves is acknowledged rather than discarded,
                // because there is nothing left to update.
                if (null == declareReport) {
                    acker.ack(messageId);
                    return;
                }
                String event = declareMQMessage.getEvent();
                TaxRefundStatusHandler taxRefundStatusHandler=new TaxRefundStatusHandler();
                //反审核、审核时处理退税台账和退税状态
                if ("UNAUDIT".equals(event)){
                    taxRefundStatusHandler.unauditHandler(declareReport);
                }
                if ("AUDIT".equals(event)){
                    taxRefundStatusHandler.auditHandler(declareReport);
                }
            }
            acker.ack(messageId);
        } catch (Throwable throwable) {
            logger.error("TaxRefundAccountConsumer execute error", throwable);
            acker.discard(messageId);
        }
    }
}
