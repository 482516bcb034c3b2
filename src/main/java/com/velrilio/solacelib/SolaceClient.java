/*
 * Wraps a Paho MqttAndroidClient and reports outcomes as LocalBroadcastManager intents such as
 * MsgSolaceConnect, MsgSolaceError and MsgSolaceDisconnect. connectWith must run first: it builds
 * the client, installs the callbacks and starts the two workers, and connect then opens the
 * session. After the connection opens, the broker's reply on the client-name topic triggers the
 * subscription to the configured path. Subscribe and unsubscribe requests are queued for
 * SubscriptionWaiter, and arriving messages are queued for MessageWaiter, so neither callers nor
 * network callbacks do that work themselves. connectState is shared between disconnect and the
 * callbacks to tell a requested disconnect from a lost connection.
 */
package com.velrilio.solacelib;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import timber.log.Timber;

public class SolaceClient {

    private Context context;
    private LocalBroadcastManager notifier;

    private MqttAndroidClient mqttClient;
    private HashMap<String, String> parameters;
    /**
     * Shared with subscribeWorker: subscribe adds here and wakes it, so the worker handles the
     * request instead of the caller.
     */
    private ConcurrentLinkedQueue<Subscription> subscribeQueue;
    /**
     * Filled by messageArrived for every topic except clientNameTopic, and drained by
     * messageWorker, which holds this same queue.
     */
    private ConcurrentLinkedQueue<TopicMessage> messageQueue;
    /**
     * Topics passed to unsubscribe; also shared with subscribeWorker, which is woken after each
     * add.
     */
    private ConcurrentLinkedQueue<String> pendingTopics;
    private SubscriptionWaiter subscribeWorker;
    private MessageWaiter messageWorker;
    /**
     * connectWith replaces serverHost, solName, password and userName, so these initial values
     * only apply if it has not yet run.
     */
    private String serverHost = "tcp://mqtt-dev.example";
    private String solName = "mqttTester";
    private String password = "password";
    private String userName = "mqtt_user";
    /**
     * connect subscribes to this topic, and messageArrived treats its messages as the name
     * assignment rather than as data.
     */
    private String clientNameTopic = "$SYS/client/client-name";
    private boolean reconnecting;
    /**
     * Written by disconnect before the client closes and read by connectionLost to decide whether
     * the drop was requested.
     */
    private ConnectionState connectState = ConnectionState.scsNone;


    /**
     * Gives both workers the same queue instances this class fills. The workers are started only
     * in connectWith, and mqttClient stays null until then.
     */
    public SolaceClient(Context context){
        this.context = context;
        notifier = LocalBroadcastManager.getInstance(this.context);
        subscribeQueue = new ConcurrentLinkedQueue<>();
        messageQueue = new ConcurrentLinkedQueue<>();
        pendingTopics= new ConcurrentLinkedQueue<>();
        subscribeWorker = new SubscriptionWaiter(this.context,subscribeQueue,pendingTopics);
        messageWorker = new MessageWaiter(this.context,messageQueue);
        parameters = new HashMap<>();
        connectState = ConnectionState.scsNone;
    }
    /**
     * Opens the session asynchronously: the call returns once the request is made, and success or
     * failure arrives later through the listener. It needs connectWith first, because mqttClient
     * is used as it is.
     */
    public void connect() throws  Exception{

        MqttConnectOptions options = new MqttConnectOptions();
        // A persistent session plus automatic reconnect lets Paho restore the link by itself, and
        // connectComplete then sees reconnect as true. The keep-alive interval is 30 seconds.
        options.setCleanSession(false);
        options.setAutomaticReconnect(true);
        options.setKeepAliveInterval(30);
        options.setPassword(this.password.toCharArray());
        options.setUserName(userName);

        try{

            mqttClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Intent intent = new Intent("MsgSolaceMessage");
                    intent.putExtra("TAG","solace_dao.connect");
                    intent.putExtra("Msg","mqtt 連線成功");
                    notifier.sendBroadcast(intent);
                    try {
                        // While offline, publishes are buffered in memory only, not persisted, and
                        // the oldest are kept rather than dropped when the buffer is full.
                        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                        disconnectedBufferOptions.setBufferEnabled(true);
                        disconnectedBufferOptions.setDeleteOldestMessages(false);
                        disconnectedBufferOptions.setPersistBuffer(false);
                        mqttClient.setBufferOpts(disconnectedBufferOptions);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    try{
                        // QoS 0 subscription whose reply drives the next step in messageArrived:
                        // adopting the name and subscribing to the path.
                        mqttClient.subscribe(clientNameTopic,0);
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {

                    throwable.printStackTrace();
                    Timber.d("connect Failure:%s",throwable.getMessage());
                    // Two broadcasts: one carries the error text, and a bare
                    // MsgSolaceConnectFailed follows it.
                    Intent intent = new Intent("MsgSolaceError");
                    intent.putExtra("TAG","solace_dao.connect");
                    intent.putExtra("ErrorMsg","mqtt 連線失敗:" + throwable.getMessage());
                    notifier.sendBroadcast(intent);
                    Intent intent2 = new Intent("MsgSolaceConnectFailed");
                    notifier.sendBroadcast(intent2);
                }
            });

        }
        catch (Exception ex){
            // Failures thrown synchronously by connect get the same two broadcasts and are then
            // rethrown wrapped, so the caller also sees them.
            Timber.d("connect Failure:%s",ex.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG","solace_dao.connect");
            intent.putExtra("ErrorMsg","連線錯誤，Exception:" + ex.getMessage());
            notifier.sendBroadcast(intent);
            Intent intent2 = new Intent("MsgSolaceConnectFailed");
            notifier.sendBroadcast(intent2);
            throw new Exception("連線錯誤:" + ex.getMessage());
        }
    }
    /**
     * Queues the subscription for subscribeWorker instead of calling the broker. It requires a
     * live connection; without one it sends MsgSolaceConnectFailed and throws.
     */
    public void subscribe(Subscription subscription) throws Exception {
        if (mqttClient==null||!mqttClient.isConnected()){
            Intent intent = new Intent("MsgSolaceConnectFailed");
            notifier.sendBroadcast(intent);
            throw  new Exception("訂閱失敗:solace斷線");
        }
        try{
            subscribeQueue.add(subscription);
            subscribeWorker.wakeUp();
            Timber.d("訂閱Topic:" + subscription.getTopic() +" 總共:"+pendingTopics.size()+"待訂閱");

        }
        catch (Exception e){
            throw new Exception("訂閱失敗:"+e.getMessage());
        }

    }
    /**
     * Stores the caller's reason in connectState before disconnecting so connectionLost can read
     * it. Passing scsUserDisconnect makes connectionLost reset to scsNone without sending
     * MsgSolaceDisconnect.
     */
    public void disconnect(final ConnectionState connectionstate) throws Exception {

        Timber.d("斷線");
        // A null client means connectWith never ran; this is reported through an error broadcast
        // and an exception.
        if (mqttClient==null){
            Timber.d("斷線失敗:mqtt is null");
            Intent intent2 = new Intent("MsgSolaceError");
            intent2.putExtra("TAG","solace_dao.connect");
            intent2.putExtra("ErrorMsg","斷線失敗，m_mqttClient is null");
            notifier.sendBroadcast(intent2);
            throw  new Exception("斷線失敗");
        }

        try{
            connectState = connectionstate;
            mqttClient.disconnect();

        }
        catch (MqttException ex){
            Timber.d("斷線失敗:%s",ex.getMessage());
            Intent intent = new Intent("MsgSolaceError");
            intent.putExtra("TAG","solace_dao.Disconnect");
            intent.putExtra("ErrorMsg","斷線錯誤，Exception:" + ex.getMessage());
            notifier.sendBroadcast(intent);
            throw new Exception("斷線錯誤:"+ex.getMessage());
        }
    }
    /**
     * Package-private; queues the topic in pendingTopics for subscribeWorker. Unlike subscribe, a
     * missing connection here only throws and sends no broadcast.
     */
    void unsubscribe(String topic) throws  Exception{
        if (mqttClient==null||!mqttClient.isConnected()){
            throw  new Exception("解訂閱失敗:solace斷線");
        }
        try{
            pendingTopics.add(topic);
            subscribeWorker.wakeUp();
        }
        catch (Exception e){
            throw new Exception("解訂閱失敗:"+e.getMessage());
        }
    }

    /**
     * Rebuilds the client for a new host and new credentials. The client id starts as mqttTester
     * plus the third '/' segment of path. For example, "/a/b/c" splits into "", "a", "b", "c",
     * which gives "mqttTesterb"; a path with fewer than three segments leaves plain "mqttTester".
     * The url always uses ssl on port 1884.
     */
    public  void connectWith(String host,final String path,String password,String userName){
        solName = "mqttTester";
        serverHost = host;
        String url = "ssl://"+host+":1884";
        final String[] segments = path.split("/");
        if (segments.length>2) solName += segments[2];
        this.password = password;
        this.userName = userName;
        // Worker configuration; messageArrived refills this same map object later, once the broker
        // assigns a name.
        parameters.clear();
        parameters.put("Func","3");
        parameters.put("SolName",solName);
        parameters.put("SolHost",serverHost);
        parameters.put("Sub","A");

        subscribeWorker.onConfigChanged(parameters);
        messageWorker.setFilterText(solName);
        // The isAlive checks keep a repeated connectWith from starting the workers a second time.
        if (!subscribeWorker.isAlive()) subscribeWorker.start();
        if (!messageWorker.isAlive()) messageWorker.start();
        // The old client is disconnected if it is connected and then dropped; a failed disconnect
        // is only printed.
        if (mqttClient!=null){
            if (mqttClient.isConnected()){
                try{
                    mqttClient.disconnect();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            mqttClient = null;
        }
        mqttClient = new MqttAndroidClient(this.context,url,solName);
        // Hands the new client to subscribeWorker so that it no longer holds the replaced one.
        subscribeWorker.setClient(mqttClient);
        Timber.d("重新取得id:"+ mqttClient.getClientId());
        // The callbacks must be in place before connect runs, because connectComplete and the
        // client-name message arrive through them.
        mqttClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectionLost(Throwable throwable) {
                Intent intent = new Intent("MsgSolaceMessage");
                intent.putExtra("TAG","solace_dao.MqttCallbackExtended");
                if (throwable!=null) intent.putExtra("Msg","mqtt 斷線:" + throwable.getMessage());
                notifier.sendBroadcast(intent);

                // A drop after disconnect(scsUserDisconnect) only clears the state. Any other drop
                // sets scsAbnormal and is broadcast, with that state as SelfDisconnect.
                reconnecting = false;
                if (connectState == ConnectionState.scsUserDisconnect){
                    Timber.d("solace 使用者斷線成功");
                    connectState = ConnectionState.scsNone;
                }
                else{
                    connectState = ConnectionState.scsAbnormal;
                    Intent intent2 = new Intent("MsgSolaceDisconnect");
                    intent2.putExtra("SelfDisconnect",connectState);
                    notifier.sendBroadcast(intent2);
                    if (throwable!=null) Timber.d("solace報價斷線！！ connect Lost:%s",throwable.getMessage());
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) {
                try{
                    // The client-name topic carries the name assigned to this client; adopt it and subscribe to the path
                    if (topic.equals(clientNameTopic)){

                        // The payload becomes solName, while mqttClient keeps the client id it was
                        // built with.
                        String text = mqttMessage.toString();
                        solName = text;
                        // path is the value captured from connectWith.
                        Subscription subscription = new Subscription(path,"A");
                        // Refilled with the new name; this is the same map that was given earlier
                        // to subscribeWorker.onConfigChanged.
                        parameters.clear();
                        parameters.put("Func","3");
                        parameters.put("SolName",solName);
                        parameters.put("SolHost",serverHost);
                        parameters.put("Sub","A");
                        // If subscribe throws here, for example because the client is
                        // disconnected, the catch below only prints it, and MsgSolaceConnect is
                        // not sent.
                        subscribe(subscription);
                        Intent intent2 = new Intent("MsgSolaceConnect");
                        notifier.sendBroadcast(intent2);
                    }
                    else{
                        // Every other topic is queued and handled on the message worker, which
                        // keeps this callback short.
                        TopicMessage topicMessage = new TopicMessage(topic,mqttMessage);
                        messageQueue.add(topicMessage);
                        messageWorker.wakeUp();

                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                Timber.d("delivery complete");
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                reconnecting = false;
                // Runs on the first connect and on each automatic reconnect; both cases set
                // scsNormal.
                connectState = ConnectionState.scsNormal;
                Timber.d("connect Complete:"+ reconnect+" url:" + serverURI);
                Intent intent = new Intent("MsgSolaceMessage");
                intent.putExtra("TAG","solace_dao.MqttCallbackExtended");
                intent.putExtra("Msg","mqtt 連線完成:"+reconnect);
                notifier.sendBroadcast(intent);

                // reconnect is true for an automatic reconnect. A first connect sends
                // MsgSolaceConnect after the client-name handshake instead.
                if (reconnect){
                    Intent intent2 = new Intent("MsgSolaceConnect");
                    notifier.sendBroadcast(intent2);
                }
            }
        });


    }
    public String getHost(){
        return serverHost;
    }
    /**
     * Nothing is published to the broker here; the string is only passed to
     * subscribeWorker.onTopicUnsubscribed when a worker exists.
     */
    public void publishMessage(String message){
        if (subscribeWorker!=null) subscribeWorker.onTopicUnsubscribed(message);
    }

    /**
     * Returns false if the client was never built or if isConnected throws; the exception is
     * swallowed.
     */
    public boolean isConnected(){
        boolean result = false;
        try{
            result = mqttClient!=null && mqttClient.isConnected();
        }
        catch (Exception e){

        }
        return result;
    }
}
