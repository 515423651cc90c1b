/*
 * Turns packets from the connected device into Handler messages. When the connection opens,
 * Connected attaches a packet listener. For each packet with ID 0x26, the listener decodes heart
 * rate, instantaneous speed and battery charge with one reused HRSpeedDistPacketInfo. It then
 * sends three messages, each carrying its value as a string in its own Bundle.
 */
package com.alvedor.rufus.biosensor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

public class ZephyrConnectionListener extends ConnectListenerImpl {
	
	 private Handler mHandler;     
	 private HRSpeedDistPacketInfo mHeartRateSpeedDistPacket = new HRSpeedDistPacketInfo();
	 /**
	  * Message ID of the heart rate, speed and distance packet; the other three constants are the
	  * Message.what codes the Handler receives, 0x100 to 0x102.
	  */
	 private final static int HR_SPD_DIST_PACKET = 0x26;
	 private final static int HEART_RATE = 0x100;
	 private final static int INSTANT_SPEED = 0x101;	 
	 private final static int BATTERY_INFO = 0x102;
	 private final static String TAG = "ZephyrConnectionListener";
	 
	 /**
	  * Every decoded value is sent to this handler, so they are consumed on its thread.
	  */
	 public ZephyrConnectionListener(Handler handler) {
		   super(handler, null);
		   mHandler = handler;
	 }
	 
	 public void Connected(ConnectedEvent<BTClient> eventArgs) {
		   Log.i(TAG, String.format("Connected to HxM %s.", eventArgs.
				    getSource().getDevice().getName())
	 	   );
	 
		   //Use this object to enable or disable the different Packet types
		   ZephyrProtocol protocol = new ZephyrProtocol(eventArgs.getSource().getComms());
		   protocol.addZephyrPacketEventListener(new ZephyrPacketListener() {
			   public void ReceivedPacket(ZephyrPacketEvent eventArgs) {		
				    ZephyrPacketArgs msg = eventArgs.getPacket();
						    
				    msg.getCRCStatus();
				    msg.getNumRvcdBytes();			    
				    // Packets with any other ID are ignored.
				    if (HR_SPD_DIST_PACKET == msg.getMsgID()){
					     byte [] dataArray = msg.getBytes();
					     int heartRate = mHeartRateSpeedDistPacket.GetHeartRate( dataArray);					     
					     Bundle bundle = new Bundle();
					     // Values travel as strings, so the receiver has to parse them: a heart
					     // rate of 72 arrives as "72" under the key HeartRate with what 0x100.
					     bundle.putString("HeartRate", String.valueOf(heartRate));
					     Message message = mHandler.obtainMessage(HEART_RATE);
					     message.setData(bundle);
					     // sendMessage queues the message for the Handler's thread instead of
					     // handling it here.
					     mHandler.sendMessage(message);
					     
					     double instantSpeed = mHeartRateSpeedDistPacket.GetInstantSpeed(dataArray);		    
					     message = mHandler.obtainMessage(INSTANT_SPEED);
					     // Each message gets its own bundle, which the receiver may read while the
					     // next one is filled.
					     bundle = new Bundle();
					     bundle.putString("InstantSpeed", String.valueOf(instantSpeed));
					     message.setData(bundle);
					     mHandler.sendMessage(message);
					     
					     // The order is fixed, heart rate then speed then battery, all decoded
					     // from the same packet bytes.
					     int batteryInfo = mHeartRateSpeedDistPacket.GetBatteryChargeInd(dataArray);
					     message = mHandler.obtainMessage(BATTERY_INFO);
					     bundle = new Bundle();
					     bundle.putString("BatteryInfo", String.valueOf(batteryInfo));
					     message.setData(bundle);
					     mHandler.sendMessage(message);
				    }
		   }
		  });
	}
}
