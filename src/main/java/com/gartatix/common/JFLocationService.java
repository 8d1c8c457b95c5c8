/*
 * Keeps one process-wide location helper that picks a coarse, low-power provider when it is
 * created and reads that provider's last known fix. Callers create it with start or getInstance
 * before calling getLastLocation or startListening, and getLastLocation throws ClassNotInitialized
 * if neither has run. Listening registers a listener whose callbacks do nothing, so it only keeps
 * the provider producing fixes; reads always go through getLastKnownLocation.
 */
package com.gartatix.common;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFLocationService {
	final  static Logger logger = LoggerFactory.getLogger(JFLocationService.class);
	private static JFLocationService instance;
	private LocationManager locationManager;
	private LocalLocationListener locationListener;
	private String provider;
	
private class LocalLocationListener implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}

	private JFLocationService(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		locationListener = new LocalLocationListener();

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		// With enabledOnly false, getBestProvider may pick a provider that is currently disabled.
		// If no provider matches, provider stays null, and later reads return null and listening
		// does nothing.
		provider = locationManager.getBestProvider(criteria, false);
	}
	
	private void stopListen(){
    	logger.info("JFLocationService: stopListen");
    	locationManager.removeUpdates(locationListener);
	}
	
    private void startListen(){
    	logger.info("JFLocationService: startListen");
    	if(provider != null){
    		try{
    		// Requests updates at most once an hour (60*60*1000 ms) and only after at least 50,000
    		// m (50*1000) of movement. Any failure is logged instead of thrown.
    		locationManager.requestLocationUpdates(provider, 60 * 60 * 1000, 50 * 1000, locationListener);
    		} catch(Exception e) {
    			logger.warn("Error requesting location updates", e);
    		}
    	}
    }
	
	public Location getLocation() {
        if(provider != null){
         return locationManager.getLastKnownLocation(provider);
        }
        return null;
	}
	
	public static void start(Context context){
		if( instance == null){
			instance = new JFLocationService(context);
		}
	}
	
	public static Location getLastLocation() throws ClassNotInitialized{
		
		if(instance == null){
			throw new ClassNotInitialized("Singleton Instance is null in getLastLocation()");
		}
		return instance.getLocation();
	}
	
	/**
	 * Like start, it builds the instance only once, so the services from the first context passed
	 * in are kept. Unlike start, it is synchronized and returns the instance.
	 */
	public static synchronized JFLocationService getInstance(Context context){
		if(instance == null){
			instance = new JFLocationService(context);
		}
		return instance;
	}
	
	public static void startListening(){
		instance.startListen(); 
	}
	
	public static void stopListening(){
		if(instance != null){
		instance.stopListen();
		}
	}

	public static class ClassNotInitialized extends Exception{
		public ClassNotInitialized(String msg){
			super(msg);
		}
	}
}
