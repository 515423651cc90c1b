/*
 * Base class for the bound biosensor services. Clients bind, receive a BioSensorBinder and
 * register IBioSensorListener callbacks through it. Subclasses implement connect and isConnected
 * and push readings through the protected send methods. Heart-rate and battery values go both to
 * the Rufus handle from RufusRegistry and to every registered listener, while RSSI goes to the
 * listeners only.
 */
package com.alvedor.rufus.biosensor;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.alvedor.rufus.api.RufusRegistry;

import java.util.ArrayList;

public abstract class BioSensorService extends Service {
		
	public enum ConnectionType{
		ANT,
		BT_SMART,
		BLUETOOTH
	}
	private static final String TAG = BioSensorService.class.getSimpleName();
    private final IBinder mBinder = new BioSensorBinder();
     
    public interface IBioSensorListener {
        public void onBioSensorRSSIData(int RSSI);
    	public void onBioSensorHeartRateData(int heartRate);
        public void onBioSensorBatteryData(int batteryLevel);
    }
    protected abstract boolean isConnected();
    protected abstract void connect();
    
    
    /**
     * Plain ArrayList shared by the binder methods and the send loops; registration rejects
     * duplicates, so each listener is called once per value.
     */
    private ArrayList<IBioSensorListener> mRegisteredListeners = new ArrayList<IBioSensorListener>();
    
    public class BioSensorBinder extends Binder {
    
	    public void registerBioSensorListener(IBioSensorListener pListener){
	    	if(!mRegisteredListeners.contains(pListener))
	    		mRegisteredListeners.add(pListener);
	    	else Log.w(TAG, "registerListener() warning: Listener already registered");
	    }
    
	    public void unregisterBioSensorListener(IBioSensorListener pListener){
	    	if(mRegisteredListeners.contains(pListener))
	    		mRegisteredListeners.remove(pListener);
	    	else Log.w(TAG, "unregisterListener() warning: Listener not registered");
	    }

	    /**
	     * Both binder methods delegate to the subclass's implementation.
	     */
	    public boolean isConnected(){
	    	return BioSensorService.this.isConnected();
	    }
	    public void connect(){
	    	BioSensorService.this.connect();
	    }
	}
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {  	
    	Log.w(TAG, "onDestroy()");
        super.onDestroy();
    }
 
    
    @Override
    public IBinder onBind(Intent pIntent){
        return mBinder;
    }
    
    /**
     * Requires the registry context to be an Activity, since the cast fails otherwise.
     */
    protected void setProgressVisible(boolean visible){
    	((Activity)RufusRegistry.getContext()).setProgressBarIndeterminateVisibility(visible);
    }
    
    protected void sendBioSensorRSSIData(int RSSI) {
    	for (IBioSensorListener rl: mRegisteredListeners){
    		rl.onBioSensorRSSIData(RSSI);
    	}
    }
    
    protected void sendBioSensorHeartRateData(int hr) {
    	 // Heart rate is passed as the first argument with -1.0F as the second; the battery call
    	 // swaps these positions.
    	 RufusRegistry.getInstance().getRufusHandle().sendRufusBiosensorData(hr, -1.0F);
        for (IBioSensorListener rl: mRegisteredListeners){
             rl.onBioSensorHeartRateData(hr);
        }
    }

    protected void sendBioSensorBatteryData(int percentage) {
		RufusRegistry.getInstance().getRufusHandle().sendRufusBiosensorData(-1.0F, percentage);
        for (IBioSensorListener rl: mRegisteredListeners){
             rl.onBioSensorBatteryData(percentage);
        }
    }
    
}
