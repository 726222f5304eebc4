// Stand-in for the platform's message acknowledger: a consumer acks or discards each message it gets.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
