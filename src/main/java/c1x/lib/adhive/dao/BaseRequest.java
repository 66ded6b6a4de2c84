/*
 * Gathers device and app facts from an Android Context for subclasses that build request payloads.
 * The methods are independent and read the Context afresh on each call, so nothing is cached and
 * the results follow the current display, locale and installed packages. The device id is
 * delegated to AdHiveReceiver, so both request kinds report the same id.
 */
package c1x.lib.adhive.dao;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import c1x.lib.adhive.AdHiveReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Device and app facts shared by the ad and tracker requests.
 */
public abstract class BaseRequest {

    /**
     * Width and height are raw pixels from the current display metrics, so they swap when the
     * device rotates. They go in as boxed Integers beside the String build fields.
     */
    protected Map<String, Object> getDeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("deviceMake", Build.MANUFACTURER);
        deviceInfo.put("deviceModel", Build.MODEL);
        deviceInfo.put("osVersion", Build.VERSION.RELEASE);
        deviceInfo.put("screenWidth", metrics.widthPixels);
        deviceInfo.put("screenHeight", metrics.heightPixels);
        deviceInfo.put("language", Locale.getDefault().getLanguage());
        return deviceInfo;
    }

    /**
     * Any orientation other than landscape, including undefined or square, reports "portrait".
     */
    protected String getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }

    protected String getDeviceId(Context context) {
        return AdHiveReceiver.getDeviceId(context);
    }

    /**
     * The label comes from the manifest, so it is the localised app name rather than the package
     * name.
     */
    protected String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Flag 0 asks for every installed application the PackageManager lets this app see. Only the
     * package names are kept, in the order returned.
     */
    protected List<String> getAppsList(Context context) {
        List<String> apps = new ArrayList<>();
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            apps.add(app.packageName);
        }
        return apps;
    }
}
