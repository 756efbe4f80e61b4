/*
 * Keeps the list of bound cameras, one BindItem per mac, in memory and mirrors it as a JSON array
 * string under the key "bindlist" in a private SharedPreferences file. initPreference builds the
 * shared instance, which loads any saved data; get returns that instance, or null before
 * initPreference has run. Every add, addCar and remove call changes the list and then rewrites the
 * whole stored array through saveDataList. Lookups scan the list in order and use the first entry
 * whose mac equals the argument.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPCamBindPreference {

    private static GPCamBindPreference sPreference;
    private SharedPreferences preferences;

    /**
     * Keeps insertion order. The add methods avoid duplicate macs by updating an existing entry
     * instead of adding a second one.
     */
    List<BindItem> mlist = new ArrayList<BindItem>();

    public GPCamBindPreference(Context context) {
        preferences = context.getSharedPreferences("gpcambindlist_spf", Context.MODE_PRIVATE);

        loadDataList();
    }

    public static GPCamBindPreference get() {
        return sPreference;
    }

    public static void initPreference(Context context) {
        sPreference = new GPCamBindPreference(context);
    }

    /**
     * Writes every item as one JSON array, with the fields in a fixed order. editor.clear first
     * removes any other keys in this file, and commit writes synchronously. If building the JSON
     * throws, an empty string is stored instead.
     */
    public void saveDataList() {
        SharedPreferences.Editor editor = preferences.edit();
        String jstr = "";
        try {
            JSONArray jarry = new JSONArray();
            for (int i = 0; i < this.mlist.size(); i++) {
                BindItem item = this.mlist.get(i);

                JSONObject json = new JSONObject();
                json.put("mac", item.mac);
                json.put("name", item.name);
                json.put("features", item.features);
                json.put("carmark", item.carmark);
                json.put("phone", item.phone);

                jarry.put(json);
            }
            jstr = jarry.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.clear();
        editor.putString("bindlist", jstr);
        editor.commit();
    }

    public void loadDataList() {
        // When nothing has been stored yet, the list is left as it is.
        String jstr = preferences.getString("bindlist", null);
        if (jstr == null)
            return;

        this.mlist.clear();

        // A parse failure stops the loop: entries read before the bad one stay in the list and
        // later ones are dropped. getString throws when a key is missing.
        try {
            JSONArray jarry = new JSONArray(jstr);
            for (int i = 0; i < jarry.length(); i++) {
                JSONObject json = jarry.getJSONObject(i);

                BindItem item = new BindItem();
                item.mac = json.getString("mac");
                item.name = json.getString("name");
                item.features = json.getString("features");
                item.carmark = json.getString("carmark");
                item.phone = json.getString("phone");

                this.mlist.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds an entry with all other fields empty only when the mac is new. An existing entry is
     * left untouched, but the list is saved either way.
     */
    public void add(String mac) {
        // find if exist
        boolean find = false;
        Iterator<BindItem> iter = this.mlist.iterator();
        while (iter.hasNext()) {
            BindItem item = iter.next();
            if (item.mac.equals(mac)) {
                find = true;
                break;
            }
        }

        if (find == false) {
            BindItem item = new BindItem();
            item.mac = mac;
            item.name = "";
            item.features = "";
            item.carmark = "";
            item.phone = "";
            mlist.add(item);
        }
        saveDataList();
    }

    /**
     * Updates only the name of an existing entry, or creates a new one with empty features,
     * carmark and phone.
     */
    public void add(String mac, String name) {
        // find if exist
        boolean find = false;
        Iterator<BindItem> iterator = this.mlist.iterator();
        while (iterator.hasNext()) {
            BindItem item = iterator.next();
            if (item.mac.equals(mac)) {
                item.name = name;
                find = true;
                break;
            }
        }

        if (find == false) {
            BindItem item = new BindItem();
            item.mac = mac;
            item.name = name;
            item.features = "";
            item.carmark = "";
            item.phone = "";
            mlist.add(item);
        }

        saveDataList();
    }

    /**
     * Works like the two-argument add, but also sets features on both the existing and the new
     * path.
     */
    public void add(String mac, String name, String features) {
        // find if exist
        boolean find = false;
        Iterator<BindItem> iterator = this.mlist.iterator();
        while (iterator.hasNext()) {
            BindItem item = iterator.next();
            if (item.mac.equals(mac)) {
                item.name = name;
                item.features = features;
                find = true;
                break;
            }
        }

        if (find == false) {
            BindItem item = new BindItem();
            item.mac = mac;
            item.name = name;
            item.features = features;
            item.carmark = "";
            item.phone = "";
            mlist.add(item);
        }

        saveDataList();
    }

    /**
     * Stores the carmark and phone for a mac and keeps its name and features; the bind screen
     * calls this once the bind reply confirms success.
     */
    public void addCar(String mac, String carmark, String phone) {
        // find if exist
        boolean find = false;
        Iterator<BindItem> iterator = this.mlist.iterator();
        while (iterator.hasNext()) {
            BindItem item = iterator.next();
            if (item.mac.equals(mac)) {
                item.carmark = carmark;
                item.phone = phone;
                find = true;
                break;
            }
        }

        if (find == false) {
            BindItem item = new BindItem();
            item.mac = mac;
            item.name = "";
            item.features = "";
            item.carmark = carmark;
            item.phone = phone;
            mlist.add(item);
        }

        saveDataList();
    }

    /**
     * Removes only the first matching entry. Breaking right after remove stops the for-each
     * iterator from going on over a changed list, which would throw
     * ConcurrentModificationException. The list is saved even when nothing matched.
     */
    public void remove(String mac) {
        for (BindItem item : mlist) {
            if (item.mac.equals(mac)) {
                this.mlist.remove(item);
                break;
            }
        }
        saveDataList();
    }

    public int count() {
        return this.mlist.size();
    }

    public boolean exist(String mac) {
        boolean find = false;
        for (BindItem item : mlist) {
            if (item.mac.equals(mac)) {
                find = true;
                break;
            }
        }

        return find;
    }

    public String getName(String mac) {
        String name = "";
        for (BindItem item : mlist) {
            if (item.mac.equals(mac)) {
                name = item.name;
                break;
            }
        }
        return name;
    }

    /**
     * Returns a new list, so callers can reorder or change it without touching mlist, though the
     * BindItem objects are shared.
     */
    public List<BindItem> getList() {
        return new ArrayList<>(mlist);
    }

    /**
     * Picks a display label in this order: features, then name, then carmark, then mac. For an
     * entry with empty features and name "Cam", the result is "Cam". An unknown mac returns the
     * mac itself.
     */
    public String getFeatures(String mac) {
        String features = mac;

        for (BindItem item : mlist) {
            if (item.mac.equals(mac)) {
                if (!TextUtils.isEmpty(item.features)) {
                    features = item.features;
                } else if (!TextUtils.isEmpty(item.name)) {
                    features = item.name;
                } else if (!TextUtils.isEmpty(item.carmark)) {
                    features = item.carmark;
                } else {
                    features = item.mac;
                }
                break;
            }
        }
        return features;
    }

    /**
     * Returns "" for an unknown mac, and the stored carmark unchanged for a known one.
     */
    public String getCarMark(String mac) {
        String carmark = "";
        for (BindItem item : mlist) {
            if (item.mac.equals(mac)) {
                carmark = item.carmark;
                break;
            }
        }
        return carmark;
    }

    public String getPhone(String mac) {
        String phone = "";
        for (BindItem item : mlist) {
            if (item.mac.equals(mac)) {
                phone = item.phone;
                break;
            }
        }
        return phone;
    }
}
