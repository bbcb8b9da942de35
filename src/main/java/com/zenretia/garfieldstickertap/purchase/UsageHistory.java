/*
 * Keeps per-image usage counts in a private SharedPreferences file, one JSON string per image
 * keyed by its path, holding the path, a timestamp and a use count. recordUse reads an entry,
 * increments its count and writes it back. getSortedKeys parses every stored value and orders the
 * paths by UsageEntry's comparison, most used first.
 */
package com.zenretia.garfieldstickertap.purchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageHistory {

    private SharedPreferences prefs;
    /**
     * One Editor, created in the constructor, is shared by every write, and apply is called after
     * each change.
     */
    private SharedPreferences.Editor editor;

    public UsageHistory(Context c) {
        prefs = c.getSharedPreferences("com.zenretia.garfieldstickertap.history",
                Context.MODE_PRIVATE);
        editor = prefs.edit();

    }

    /**
     * The TreeMap compares keys by looking up their entries in the original map, so the result
     * iterates paths in usage order; that map must hold every key being inserted.
     */
    private Map sortByUsage(final Map map) {
        Map sortedMap = new TreeMap(new ValueComparator(map));
        sortedMap.putAll(map);
        return sortedMap;
    }

    public List<String> getSortedKeys() {
        Map<String, ?> values = prefs.getAll();

        Map<String, UsageEntry> prefsMap = new TreeMap<>();
        for (Object entryValue : values.values()) {
            try {
                // Every stored value is cast to String and parsed as JSON; values that fail to
                // parse are printed and left out of the result.
                UsageEntry entry = new UsageEntry(new JSONObject((String) entryValue));
                prefsMap.put(entry.getImagePath(), entry);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        Map sortedMap = sortByUsage(prefsMap);
        return new ArrayList<>(sortedMap.keySet());
    }

    public void remove(String toUnload) {
        if (!TextUtils.isEmpty(toUnload)) {
            editor.remove(toUnload);
            editor.apply();
        }
    }

    public boolean contains(String fileName) {
        return prefs.contains(fileName);
    }

    /**
     * A missing or unparseable entry is replaced by a new one whose count starts at 0, so the
     * first use stores timesUsed 1.
     */
    public void recordUse(String usedImage) {
        UsageEntry historyEntry = null;
        if (prefs.contains(usedImage)) {
            String jsonEntry = prefs.getString(usedImage, null);
            try {
                JSONObject jsonObject = new JSONObject(jsonEntry);
                historyEntry = new UsageEntry(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (historyEntry == null) {
            historyEntry = new UsageEntry(usedImage);
        }
        historyEntry.incrementUsage();
        try {
            editor.putString(usedImage, historyEntry.toJson());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class UsageEntry implements Comparable {
        private String imagePath;
        private Date lastUsed;
        private int timesUsed;

        /**
         * lastUsed is only set here. Loading from JSON restores it and incrementUsage leaves it
         * unchanged, so it holds the time the entry was created.
         */
        public UsageEntry(String imagePath) {
            this.imagePath = imagePath;
            lastUsed = new Date();
            timesUsed = 0;
        }

        public UsageEntry(JSONObject jsonObject) throws JSONException {
            imagePath = jsonObject.getString("imagePath");
            lastUsed = new Date(jsonObject.getLong("lastUsed"));
            timesUsed = jsonObject.getInt("timesUsed");
        }

        /**
         * Orders higher counts first and, on equal counts, the later lastUsed first. It never
         * returns 0, so TreeMap keeps entries that compare alike as separate keys. Example: counts
         * 3 and 2 give -1, placing the first entry before. Counts 2 and 2 with times 1000 and 2000
         * give 1, placing the newer entry first.
         */
        public int compareUsage(UsageEntry anotherEntry) {
            int result = -1;
            if (timesUsed <= anotherEntry.timesUsed) {
                if (anotherEntry.timesUsed > timesUsed) {
                    result = 1;
                } else if (lastUsed.getTime() < anotherEntry.lastUsed.getTime()) {
                    result = 1;
                }
            } //else result = -1

            return result;
        }

        /**
         * Writes the time as epoch milliseconds, the form the JSONObject constructor reads back
         * with getLong.
         */
        public String toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imagePath", imagePath);
            jsonObject.put("lastUsed", lastUsed.getTime());
            jsonObject.put("timesUsed", timesUsed);

            return jsonObject.toString();
        }

        public void incrementUsage() {
            timesUsed++;
        }

        public String getImagePath() {
            return imagePath;
        }

        @Override
        public int compareTo(Object another) {
            return compareUsage((UsageEntry) another);
        }
    }

    private class ValueComparator implements Comparator {

        Map map;

        public ValueComparator(Map map) {
            this.map = map;
        }

        @Override
        public int compare(Object keyA, Object keyB) {
            Comparable valueA = (Comparable) map.get(keyA);
            Comparable valueB = (Comparable) map.get(keyB);
            System.out.println(valueA + " - " + valueB);
            return valueA.compareTo(valueB);
        }

    }
}
