/*
 * Wraps two private SharedPreferences files. Every write uses apply, so it returns at once and
 * reaches disk asynchronously. Attribute setters store text through setCustomAttribute, except
 * income and name, which write the file directly.
 */
package c1x.lib.adhive.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the first-launch flag and, in a file of their own, the publisher's attributes of the user.
 */
public final class PreferencesUtil {

    private final SharedPreferences settings;
    private final SharedPreferences attributes;

    public PreferencesUtil(Context context) {
        settings = context.getSharedPreferences("c1x_adhive", Context.MODE_PRIVATE);
        attributes = context.getSharedPreferences("c1x_adhive_attributes", Context.MODE_PRIVATE);
    }

    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh install reads as a first launch until
        // setFirstLaunchComplete is called.
        return settings.getBoolean("firstLaunch", true);
    }

    public void setFirstLaunchComplete() {
        settings.edit().putBoolean("firstLaunch", false).apply();
    }

    public void setCustomAttribute(String key, Object value) {
        // Stores any value as its String.valueOf text, so 42 becomes "42" and null becomes "null".
        // An existing key is overwritten.
        attributes.edit().putString(key, String.valueOf(value)).apply();
    }

    public void setAge(Date date) {
        // Stores the date itself as year-month-day text under "age"; no age in years is computed.
        setCustomAttribute("age", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
    }

    public void setGender(boolean isMale) {
        setCustomAttribute("gender", isMale ? "male" : "female");
    }

    public void setIncome(int income) {
        // Income is the only attribute stored as an int, so getAllAttributes returns it as an
        // Integer beside String values.
        attributes.edit().putInt("income", income).apply();
    }

    public void setPhoneNumber(String phoneNumber) {
        setCustomAttribute("phoneNumber", phoneNumber);
    }

    public void setEmail(String email) {
        setCustomAttribute("email", email);
    }

    public void setName(String firstName, String lastName) {
        // Both names go in one edit, so they are applied together.
        attributes.edit().putString("firstName", firstName).putString("lastName", lastName).apply();
    }

    public Map<String, ?> getAllAttributes() {
        return attributes.getAll();
    }
}
