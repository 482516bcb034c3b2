/*
 * A consumer thread takes TopicMessages from a shared queue and routes each one by its first
 * payload byte: 0x01 goes to ReplyWarehouse.dispatch, and 0x1b goes to
 * QuoteWarehouse.dispatchMessage together with its topic. Producers add to the queue and then call
 * wakeUp. The thread holds the queue's monitor except while it waits. Any exception for a message
 * is logged and broadcast as MsgSolaceError, and then the loop continues.
 */
package com.velrilio.solacelib;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import timber.log.Timber;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageWaiter extends Thread {
	/**
	 * 主機發來的每一筆訊息將儲存於此
	 * */
	private final ConcurrentLinkedQueue<TopicMessage> messageQueue;
	
	private Context context=null;
	private String filterText="mqttTester";
	
	public MessageWaiter( Context context, ConcurrentLinkedQueue<TopicMessage> msgQueue) {
		this.messageQueue = msgQueue;
		this.context=context;
	}

	/**
	 * Call this after adding to the queue. It blocks until run is waiting, because run holds the
	 * same monitor at all other times.
	 */
	void wakeUp() {
		synchronized (messageQueue) {
			messageQueue.notify();
		}
	}

	/**
	 * Messages whose second byte is 0x07 and whose string form equals this text are dropped.
	 */
	public void setFilterText(String sText) {
		this.filterText=sText;
	}
	
	@Override
	public void run() {
		TopicMessage tm;
		synchronized (messageQueue) {
			for (;;) {
				//檢查是否有訊息，沒有訊息就把自己 wait 
				try {
					while (messageQueue.isEmpty()) {
						messageQueue.wait();
					}

					// 在訊息中取出第一筆
					tm = messageQueue.poll();
					//依第一個位元組分派: 0x01 回報, 0x1b 報價
					
					byte[] oContent=tm.getMessage().getPayload();
					switch (oContent[0])
					{
						case 0x1: 											
						  // With second byte 0x07 the message is first compared with filterText. A
						  // one-byte payload throws here and lands in the catch below.
						  if(oContent[1]==0x07)
						  {
							  //檢查是否mqttTester
							  if(!tm.getMessage().toString().equals(filterText))
							  {							  
								  ReplyWarehouse.getInstance(context).dispatch(tm.getMessage());
							  }	
							 
						  }
						  else
						  {					 
							  ReplyWarehouse.getInstance(context).dispatch(tm.getMessage());
						  }
						  break;
						case 0x1b:
							if(oContent[1]==0x07)
							  {
								//檢查是否mqttTester
								if(!tm.getMessage().toString().equals(filterText))
								{							  
									  QuoteWarehouse.getInstance(context).dispatchMessage(tm.getMessage(),tm.getTopic());
								}	
								 
							  }
							  else
							  {					 
								  QuoteWarehouse.getInstance(context).dispatchMessage(tm.getMessage(),tm.getTopic());
							  }					  
							break;						
						default:
							break;
					}
				
				} catch (Exception e) {
					// The loop never exits: even an InterruptedException is only reported, and the
					// thread goes back to waiting.
					Timber.tag("solace").d("message error:%s",e.getMessage());					
					e.printStackTrace();
					Intent xmitBroadcast = new Intent("MsgSolaceError");									
					xmitBroadcast.putExtra("TAG", "message_waiter.run");
					xmitBroadcast.putExtra("ErrorMsg", "message Exception:"+e.getMessage());	
					if(context!=null) LocalBroadcastManager.getInstance(context).sendBroadcast(xmitBroadcast);
				}
			}
		}
	}
}
