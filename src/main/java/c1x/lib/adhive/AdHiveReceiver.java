/*
 * Turns system and in-app broadcasts into conversion-tracking HTTP calls run by EventTrackingTask.
 * On a package add or replace it looks up a cached install-event URL for the installed package and
 * fires it, deleting the cache entry on success. The in-app redirect and install-referrer
 * broadcasts carry a query-style extra that is parsed into a tracking URL and fired. Each branch
 * first checks that the network is available, and a connectivity change passes that check without
 * doing anything; getDeviceId supplies an MD5 hex of ANDROID_ID, appended only to install-referrer
 * URLs.
 */
package c1x.lib.adhive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import c1x.lib.adhive.dao.interfaces.ConversionEventListener;
import c1x.lib.adhive.threads.EventTrackingTask;
import c1x.lib.adhive.util.CacheUtil;
import c1x.lib.adhive.util.NetworkUtil;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdHiveReceiver extends BroadcastReceiver {
	private final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String IN_APP_REDIRECT_BROADCAST="c1x.lib.adhive.appRedirect";
	private final String APP_INSTALL_BROADCAST = "android.intent.action.PACKAGE_ADDED";
	private final String APP_INSTALL_UPDATED = "android.intent.action.PACKAGE_REPLACED";
	private final String APP_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	private static final String TAG = "C1X Mobile ADS";
	
	private NetworkUtil networkUtil;
	private CacheUtil cacheUtil;
	private String[] packagesForUid;
	private Bundle bundle;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Rebuilt on each broadcast from the context that delivered it.
		networkUtil = new NetworkUtil(context);
		String action = intent.getAction();
		if ((action.equals(APP_INSTALL_BROADCAST)) || (action.equals(APP_INSTALL_UPDATED))) {
			if (networkUtil.isNetworkAvailable()) {
				try {
					bundle = intent.getExtras();
					// EXTRA_UID is the uid of the installed package; several packages can share a
					// uid, and only the first name is used as the cache key.
					packagesForUid = context.getPackageManager().getPackagesForUid(
							bundle.getInt(Intent.EXTRA_UID));

					// Get cache utility
					cacheUtil = CacheUtil.getInstance(context);

					// Open cache
					cacheUtil.openCache();

					// Get install callback by the name of the package that has
					// been installed.
					final String eventURL = cacheUtil
							.getInstallEvent(packagesForUid[0]);

					// Check if eventURL is not null
					if (eventURL != null) {
						// The cache stays open until a callback: success logs, deletes the entry
						// so the conversion is not sent again, then closes; failure only closes.
						new EventTrackingTask(context,
								new ConversionEventListener() {
									@Override
									public void registrationSuccess() {
										Log.d(this.getClass().getName(),
												"Conversion tracked " + eventURL);
										cacheUtil.deleteInstallEvent(eventURL);
										cacheUtil.closeCache();
									}

									@Override
									public void registrationFailed() {
										cacheUtil.closeCache();
									}
								}).execute(eventURL);
					}
				} catch (Exception e) {
					// Any failure here, such as missing extras, no packages for the uid or a cache
					// error, is printed and the broadcast is dropped.
					e.printStackTrace();
				}
			}
		}
		else if (action.equals(IN_APP_REDIRECT_BROADCAST)) {
			if (networkUtil.isNetworkAvailable()) {
				Bundle bundle=intent.getExtras();
				String referrerString=null;
				try {
					if(bundle!=null){
						referrerString=bundle.getString("transaction");
						Log.d(TAG, "transaction: "+referrerString);
					}
					if(referrerString!=null)
					{
						// Example: "a=1&b=2" gives two pairs; each appends an event_id, a redirect
						// and a transaction_id holding its URL-decoded value in braces, so "a=1"
						// adds event_id={1} and transaction_id%3D{1}.
						String[] referrers = referrerString.split("&");
						StringBuilder redirectURL=new StringBuilder();
						redirectURL.append("http://tracker.example:8080/health?type=conv&goal_id=71");
						for (String referrerValue : referrers) {
							String[] keyValue = referrerValue.split("=");
							// keyValue[1] throws for a pair with no '=', which the catch below
							// logs, and nothing is sent.
							redirectURL.append("&event_id={"+URLDecoder.decode(keyValue[1],"UTF-8")+"}");
							Log.d(TAG, "key: "+keyValue[0]+" , value: "+keyValue[1]);
							redirectURL.append("&redirect=http%3A%2F%2Faffiliate.example%2Faff_goal%3Fa%3Dlsr%26goal_id%3D71%26");
							redirectURL.append("transaction_id%3D{"+URLDecoder.decode(keyValue[1],"UTF-8")+"}");
						}
						
						Log.d(TAG, "Install Event URL: "+redirectURL.toString());
						new EventTrackingTask(context, new ConversionEventListener() {
							
							@Override
							public void registrationSuccess() {
								Log.d(TAG, "Install event logged.");
							}
							
							@Override
							public void registrationFailed() {
								Log.e(TAG, "Unexpected error caught in INSTALL_REFERRER intent receiver. Install event will not be sent.");
							}
						}).execute(redirectURL.toString());
					}
					
				}
				catch (Exception e) {
					// Reached by malformed pairs or decoding errors; no request is made.
					Log.e(TAG, "Unexpected error caught in INSTALL_REFERRER intent receiver. Install event will not be sent."+e.getMessage());
				}
			}
			else
			{
				Log.e(TAG, "No network for INSTALL_REFERRER intent receiver. Install event will not be sent.");
			}
		}
		else if (action.equals(CONNECTIVITY_CHANGE)) {
			// The network check runs but the branch does nothing.
			if (networkUtil.isNetworkAvailable()) {
				
			}
		}
		else if (action.equals(APP_INSTALL_REFERRER)) {
			if (networkUtil.isNetworkAvailable()) {
				Bundle bundle=intent.getExtras();
				String referrerString=null;
				try {
					if(bundle!=null){
						// The install-referrer broadcast carries its query string in the
						// "referrer" extra.
						referrerString=bundle.getString("referrer");
						Log.d(TAG, "referrer: "+referrerString);
					}
					if(referrerString!=null)
					{
						String[] referrers = referrerString.split("&");
						StringBuilder redirectURL=new StringBuilder();
						redirectURL.append("http://tracker.example:8080/health?type=conv&goal_id=0");
						for (String referrerValue : referrers) {
							String[] keyValue = referrerValue.split("=");
							redirectURL.append("&event_id={"+URLDecoder.decode(keyValue[1],"UTF-8")+"}");
							Log.d(TAG, "key: "+keyValue[0]+" , value: "+keyValue[1]);
							redirectURL.append("&redirect=http%3A%2F%2Faffiliate.example%2Faff_lsr%3Foffer_id%3D439%26");
							redirectURL.append("transaction_id%3D{"+URLDecoder.decode(keyValue[1],"UTF-8")+"}");
						}
						// Added once after the loop, so the hashed device id appears once however
						// many pairs there are.
						redirectURL.append("&android_id="+getDeviceId(context));
						
						Log.d(TAG, "Install Event URL: "+redirectURL.toString());
						new EventTrackingTask(context, new ConversionEventListener() {
							
							@Override
							public void registrationSuccess() {
								Log.d(TAG, "Install event logged.");
							}
							
							@Override
							public void registrationFailed() {
								Log.e(TAG, "Unexpected error caught in INSTALL_REFERRER intent receiver. Install event will not be sent.");
							}
						}).execute(redirectURL.toString());
					}
					
				}
				catch (Exception e) {
					Log.e(TAG, "Unexpected error caught in INSTALL_REFERRER intent receiver. Install event will not be sent."+e.getMessage());
				}
			}
			else
			{
				Log.e(TAG, "No network for INSTALL_REFERRER intent receiver. Install event will not be sent.");
			}
		}
	}
	
	public static String getDeviceId (Context context){
		// md5 yields lowercase hex, uppercased here; if MD5 is unavailable the result is an empty
		// string.
		return md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase();
		
	}
	
	// Method to get MD5 hash value
	private static String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the hash depends on that encoding.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF maps a signed byte to 0..255, so byte -1 becomes "ff" rather
				// than "ffffffff"; the padding turns 0x0a into "0a", giving 32 hex characters for
				// the 16-byte digest.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2) h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when the MD5 algorithm is unavailable.
		return "";
	}
}
