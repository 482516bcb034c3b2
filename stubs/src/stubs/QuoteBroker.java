package stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.SslContextBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;

/**
 * Stand-in for the Solace quote feed: an embedded Moquette broker on MQTT over TLS (port 1884)
 * with only the behaviour the app waits for. After a client subscribes to $SYS/client/client-name
 * it publishes the client's name there (SolaceClient's handshake); after every other subscription
 * it publishes the done frame 1b 07 <topic> 01 on that topic; on a product's S_35 / S_36 topic it
 * then publishes an S_35 / S_36 frame built from the stub's price, and a new S_36 whenever the price
 * moves, led by a new S_35 when the move makes a new high or low (QuoteStub builds the frames).
 */
final class QuoteBroker {
    static final String CLIENT_NAME_TOPIC = "$SYS/client/client-name";

    private final Server server = new Server();
    private final QuoteStub quotes;
    private final ScheduledExecutorService timer;

    QuoteBroker(QuoteStub quotes, ScheduledExecutorService timer) {
        this.quotes = quotes;
        this.timer = timer;
    }

    void start(String bindAddress, int port, KeyManagerFactory keys) throws Exception {
        Properties p = new Properties();
        p.setProperty("host", bindAddress);
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("ssl_port", String.valueOf(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.epoll", "false");
        server.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "stubs";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                String topic = msg.getTopicFilter();
                String client = msg.getClientID();
                // the subscription is stored right after this notice: publish a moment later
                timer.schedule(() -> afterSubscribe(topic, client), 100, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }
        }), () -> {
            try {
                return SslContextBuilder.forServer(keys).build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, null, null);
    }

    private void afterSubscribe(String topic, String client) {
        if (topic.equals(CLIENT_NAME_TOPIC)) {
            publish(topic, client.getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] name = topic.getBytes(StandardCharsets.US_ASCII);
        byte[] done = new byte[name.length + 3];
        done[0] = 0x1b;
        done[1] = 0x07;
        System.arraycopy(name, 0, done, 2, name.length);
        done[done.length - 1] = 0x01;
        publish(topic, done);
        QuoteStub.Product p = quotes.byTopic(topic);
        if (p == null) return;
        if (topic.endsWith("/S_35")) publish(topic, quotes.s35(p));
        else if (topic.endsWith("/S_36")) publish(topic, quotes.s36(p));
    }

    /** Pushes the current S_36 of every product, and S_35 of those at a new high or low (called after the prices move). */
    void pushQuotes() {
        for (java.util.List<QuoteStub.Product> list : quotes.products.values())
            for (QuoteStub.Product p : list) {
                if (p.newHighLow) publish(p.topic() + "/S_35", quotes.s35(p));
                publish(p.topic() + "/S_36", quotes.s36(p));
            }
    }

    private void publish(String topic, byte[] payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.wrappedBuffer(payload)).build(), "stub-server");
    }
}
