/*
 * A background thread applies queued topic changes to an MQTT client. On each pass it first
 * unsubscribes every topic in the unsubscribe queue, then subscribes every queued Subscription at
 * QoS 0, and then waits. Callers add to a queue and call wakeUp, and setClient must have been
 * called first, or the null client throws and is reported. Errors are broadcast as MsgSolaceError
 * and also, except for interruption, as MsgSolaceDisconnect with scsAbnormal. The loop keeps
 * running either way.
 */
package com.velrilio.solacelib;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import timber.log.Timber;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SubscriptionWaiter extends Thread {	
	private MqttAndroidClient client;
	private final ConcurrentLinkedQueue<Subscription> subscriptions;
	private ConcurrentLinkedQueue<String> unsubscribeQueue;
	
	private Context context=null;
	
	public void onTopicUnsubscribed(String sTopic)
	{
		
	}
	
	public SubscriptionWaiter( Context context, ConcurrentLinkedQueue<Subscription> requests ,ConcurrentLinkedQueue<String> topicCache) {			
		
		this.context=context;
		this.subscriptions = requests;
		this.unsubscribeQueue=topicCache;
		
	}

	/**
	 * Blocks until run is waiting, because run holds this monitor while it drains the queues. A
	 * request added before the call is therefore not missed.
	 */
	void wakeUp() {
		synchronized (subscriptions) {
			subscriptions.notify();	
		}		
	}

	@Override
	public void run() {
		Subscription subscription;
		synchronized (subscriptions) {
			for (;;) {
				//檢查是否有 request，沒有 request 就把自己 wait 
				try {
					// Unsubscribes are issued before subscribes in each pass.
					while (!unsubscribeQueue.isEmpty())
					{
						String oTopic=unsubscribeQueue.poll(); 
						client.unsubscribe(oTopic);
						Timber.tag("solace_waiter").d("解訂閱:%s",oTopic);
					}					
					
					while (!subscriptions.isEmpty()) {

						// 在request中取出第一筆
						subscription = subscriptions.poll();	
						Timber.tag("solace_waiter").d("訂閱:%s",subscription.getTopic());
						
						// The subscribe is asynchronous. A failure reported later through
						// onFailure broadcasts MsgSolaceDisconnect, but it does not re-queue the
						// topic.
						client.subscribe(subscription.getTopic(),0,null,new IMqttActionListener(){
								
							@Override
							public void onSuccess(IMqttToken asyncActionToken) {									
								
							}

							@Override
							public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
								Timber.tag("solace").d("訂閱失敗:%s",asyncActionToken.toString());																				
								Intent xmitBroadcast = new Intent("MsgSolaceDisconnect");
								xmitBroadcast.putExtra("SelfDisconnect", ConnectionState.scsAbnormal);
								LocalBroadcastManager.getInstance(context).sendBroadcast(xmitBroadcast);	
								
							}
							
						});
					}
					// Waits only after both queues are drained. Waking re-runs the whole pass,
					// starting with unsubscribes.
					subscriptions.wait();
				} catch (Exception e) {
					Timber.tag("solace").d("request error:%s",e.getMessage());					
					e.printStackTrace();
					Intent xmitBroadcast = new Intent("MsgSolaceError");									
					xmitBroadcast.putExtra("TAG", "request_waiter.run");
					xmitBroadcast.putExtra("ErrorMsg", "request Exception:"+e.getMessage());	
					if(context!=null) LocalBroadcastManager.getInstance(context).sendBroadcast(xmitBroadcast);					
					// An interruption only gets the error broadcast, and in both cases the loop
					// goes back to draining and waiting.
					if(!(e instanceof InterruptedException))
					{
						//-------只有不是強制中斷才通知---	
						Intent xmitBroadcast2 = new Intent("MsgSolaceDisconnect");
						xmitBroadcast2.putExtra("SelfDisconnect", ConnectionState.scsAbnormal);
						LocalBroadcastManager.getInstance(context).sendBroadcast(xmitBroadcast2);						
					}
				}	
			}
		}
	}


	/**
	 * Must be set before the first wakeUp that carries work.
	 */
	public void setClient(MqttAndroidClient client) {
		this.client=client;
		
	}
	
	public void onConfigChanged(HashMap<String,String> config)
	{
	}
}
