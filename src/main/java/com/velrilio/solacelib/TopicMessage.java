/*
 * Pairs an MQTT message with the topic it arrived on, so MessageWaiter can pass both to
 * QuoteWarehouse.
 */
package com.velrilio.solacelib;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class TopicMessage {		
	private MqttMessage message=null;
	private String topic="";	
	public TopicMessage(String sTopic,MqttMessage oMessage) {
		this.topic=sTopic;
		this.message=oMessage;
	}
	public MqttMessage getMessage() {
		return message;
	}
	public String getTopic() {
		return topic;
	}
	
}
