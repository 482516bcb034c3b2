/*
 * Holds a topic to subscribe to. The constructor's queue name argument is not stored.
 */
package com.velrilio.solacelib;

public class Subscription {
	private String topic="";
	
	public Subscription(String sTopic,String sQueueName) {
		this.topic=sTopic;
	}
	public String getTopic() {
		return topic;
	}	
}
