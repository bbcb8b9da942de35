/*
 * Stores a size coefficient per sticker, grouped by group id, in a JSON file in the app's private
 * files directory. Each lookup or change reads the whole file again through Gson into a
 * StickerMap, and each change writes the whole map back. The file is the only lasting state; the
 * stickers field holds the map only during a setCoefficient call. A sticker is found within its
 * group by a case-insensitive name match, and a missing file, an empty file or an unknown sticker
 * yields coefficient 0.
 */
package com.zenretia.garfieldstickertap.purchase;

import android.content.Context;

import com.zenretia.garfieldstickertap.model.StickerMap;
import com.zenretia.garfieldstickertap.model.StickerWithSize;
import com.zenretia.garfieldstickertap.util.Logs;
import com.zenretia.garfieldstickertap.util.StreamUtils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StickerStore {

    private final Gson gson = new Gson();
    private final String fileName = "garfieldstickertap_stickers.json";
    private Context context;
    /**
     * Working copy that setCoefficient fills from the file; addSticker needs it non-null.
     */
    private HashMap<String, List<StickerWithSize>> stickers;


    public StickerStore(Context context){
        this.context = context;
    }

    /**
     * Returns the stored map, or null when the file is missing, empty or unreadable;
     * setCoefficient treats null as starting from an empty map.
     */
    private HashMap<String, List<StickerWithSize>> readStickers(){
        FileInputStream fis = null;
        try {
            File file = new File (context.getFilesDir(), fileName);

            if (!file.exists()) {
                return null;
            }

            fis = new FileInputStream (file);

            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;

            // Lines are joined without separators, which does not change the parsed JSON.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();
            StickerMap storedMap = new Gson().fromJson(jsonString, StickerMap.class);
            // An empty file, left by a write that failed after creating it, holds no stickers.
            return storedMap != null ? storedMap.getStickers() : null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(fis);
        }
        return null;
    }

    /**
     * Replaces the whole file with jsonString in the platform default charset; any failure is only
     * printed.
     */
    private void writeStickers(String jsonString){

        FileOutputStream fos = null;
        try {
            File file = new File (context.getFilesDir(), fileName);

            if (!file.exists()) {
                file.createNewFile();
            }

            fos = new FileOutputStream(file);
            fos.write(jsonString.getBytes ());
            fos.close();

        } catch (Exception e) {
            e.printStackTrace ();
        } finally {
            StreamUtils.closeQuietly(fos);
        }
    }

    /**
     * Puts a new one-element list under the group, replacing any list already stored there, then
     * writes the whole map.
     */
    private void addSticker(String sticker, StickerWithSize value){
        List<StickerWithSize> list = new ArrayList<>();
        list.add(value);
        stickers.put(sticker, list);

        StickerMap map = new StickerMap(stickers);
        String jsonString = gson.toJson(map);
        Logs.logSilently(StickerStore.class, jsonString);
        writeStickers(jsonString);
    }

    /**
     * Reads the file afresh on each call and returns the coefficient of the first case-insensitive
     * name match in the group. It returns 0 when the file, the group or the sticker is missing, or
     * when reading fails.
     */
    public float getCoefficient(String groupId, String sticker){

        FileInputStream fis = null;
        try {

            File file = new File (context.getFilesDir(), fileName);

            if (!file.exists()) return 0f;

            fis = new FileInputStream (file);

            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            String jsonString = sb.toString();
            StickerMap storedMap = new Gson().fromJson(jsonString, StickerMap.class);
            // An empty file holds no sizes.
            if (storedMap == null) return 0f;
            HashMap<String, List<StickerWithSize>> returnedMap = storedMap.getStickers();

            if (returnedMap.containsKey(groupId)) {
                for (StickerWithSize stickerWithSize : returnedMap.get(groupId)) {
                    if (stickerWithSize.getStickerName().equalsIgnoreCase(sticker))
                        return stickerWithSize.getCoefficient();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(fis);
        }

        return 0f;
    }

    /**
     * Read-modify-write of the whole file. With no stored map it starts a new one holding just
     * this sticker. For a known group it updates the first case-insensitive name match in place or
     * appends a new entry. For a new group it adds a one-entry list.
     */
    public void setCoefficient(String groupId, String sticker, float value){

        stickers = readStickers();
        boolean updated = false;

        StickerWithSize stickerWithSize = new StickerWithSize(sticker, value);

        if (stickers == null){
            stickers = new HashMap<>();
            addSticker(groupId, stickerWithSize);
            return;
        }

        if (stickers.containsKey(groupId)) {

            List<StickerWithSize> list = stickers.get(groupId);
            for (StickerWithSize s : list) {
                if (s.getStickerName().equalsIgnoreCase(sticker)) {
                    s.setCoefficient(value);
                    updated = true;
                    break;
                }
            }

            String jsonString;

            StickerMap map = new StickerMap(stickers);

            if (updated){
                jsonString = gson.toJson(map);
                writeStickers(jsonString);
            }
            else {
                list.add(stickerWithSize);
                stickers.put(groupId, list);
                jsonString = gson.toJson(map);
            }

            writeStickers(jsonString);
        } else {
            addSticker(groupId, stickerWithSize);
        }
    }
}
