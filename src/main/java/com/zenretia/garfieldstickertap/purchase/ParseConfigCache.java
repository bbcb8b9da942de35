/*
 * Caches the backend config and the results of the Pack and DownloadPackAndroid queries behind one
 * process-wide instance reached through getInstance. The config is kept both in the static config
 * field and as JSON in a file on external storage, so it survives restarts. getConfig reads the
 * file first, refreshes from the server when the cached copy is missing or over four hours old,
 * and writes the refreshed copy back. Packs and downloads are held only in memory and are fetched
 * again once older than two minutes.
 */
package com.zenretia.garfieldstickertap.purchase;

import android.os.Environment;
import android.util.Log;

import com.zenretia.garfieldstickertap.model.ParseConfigFile;
import com.google.gson.Gson;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.List;

public class ParseConfigCache {

    /**
     * One fixed file on external storage, shared by every read and write of the cached config.
     */
    private final static String configFilePath =  Environment.getExternalStorageDirectory() +  "/GFConfig.cfg";

    /**
     * Set at construction rather than at the first fetch; while the lists are null the first query
     * runs anyway, so these start values matter only after a fetch.
     */
    private long packsFetchedAt = Calendar.getInstance().getTimeInMillis();
    private long downloadsFetchedAt = Calendar.getInstance().getTimeInMillis();
    private List<ParseObject> packs;
    private List<ParseObject> downloads;

    private static ParseConfigCache instance;
    /**
     * Static, so the loaded config is shared process-wide; getConfig and getCachedConfig both fill
     * it.
     */
    private static ParseConfigFile config;

    private ParseConfigCache(){

    }

    /**
     * Creates the instance on first call and, at that point, an empty config file if none exists,
     * so readFile normally finds a file. A failed create is only printed.
     */
    public static ParseConfigCache getInstance(){

        if (instance == null) {
            instance = new ParseConfigCache();

            File file = new File(configFilePath);

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the file's whole content with text. Failures are logged and swallowed, so the
     * in-memory config can be newer than the file.
     */
    private void writeFile(String text){
        try {
            FileOutputStream fOut = new FileOutputStream(configFilePath);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);

            // Write the string to the file
            osw.write(text);

            /* ensure that everything is
             * really written out and close */
            osw.close();

        } catch (IOException e) {
            Log.e("Exception", "File write failed");
            e.printStackTrace();
        }
    }

    /**
     * Returns the file's lines, each ending in a newline, or an empty string when the file is
     * missing, empty or unreadable. Gson yields null for empty input, and callers treat that null
     * as no cache.
     */
    private String readFile(){
        File file = new File(configFilePath);

        //Read text from file
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File read failed");
            e.printStackTrace();
        }

        return text.toString();
    }

    /**
     * Returns the cached or fetched config, or null when a ParseException or IOException escapes.
     */
    public ParseConfig getConfig() {

        try {
            Gson gson = new Gson();

            //first try reading from cached config
            ParseConfigFile cachedConfig = gson.fromJson(readFile(), ParseConfigFile.class);
            // A cached copy with a non-positive lastUpdate is ignored, leaving any config already
            // held in memory in place.
            if (cachedConfig != null && cachedConfig.getLastUpdate() > 0){
                config = cachedConfig;
            }


            //check for updating conditions
            if (config == null || ((Calendar.getInstance().getTimeInMillis() - config.getLastUpdate()) > 4 * 60 * 60 * 1000 )){

                // Reached when there is no config or it is over 4 * 60 * 60 * 1000 = 14,400,000 ms
                // (four hours) old; ParseConfig.get() blocks on the network.
                ParseConfig pConfig = ParseConfig.get();
                long lastUpdate = Calendar.getInstance().getTimeInMillis();

                // A fetched config counts as usable only if it has a packsOrder list. Only then is
                // it stamped with the time the fetch returned, held in memory and written to the
                // file. Otherwise an older config already held is kept and returned, even though
                // it is past four hours.
                List<String> packsOrder = pConfig != null ? pConfig.getList("packsOrder") : null;
                if (packsOrder != null){
                    config = new ParseConfigFile(pConfig, lastUpdate);

                    File file = new File(configFilePath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    String jsonString = gson.toJson(config);
                    writeFile(jsonString);
                } else if (config == null) {
                    // Nothing cached to fall back on: the fetched config is used as it is, uncached.
                    return pConfig;
                }
            }

            return config.getConfig();

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the in-memory config, loading it from the file only when none is held. Unlike
     * getConfig it never goes to the network, and it may return null.
     */
    public ParseConfigFile getCachedConfig() {

        if (config == null){
            Gson gson = new Gson();
            ParseConfigFile cachedConfig = gson.fromJson(readFile(), ParseConfigFile.class);
            if (cachedConfig != null && cachedConfig.getLastUpdate() > 0){
                config = cachedConfig;
            }
        }

        return config;
    }

    /**
     * Returns the in-memory Pack list, querying again for up to 1000 rows when none is held or the
     * last query is over 120,000 ms (two minutes) old. The stamp is set before the query, so if
     * the query throws, the old list stays and the next attempt waits two minutes, unless the list
     * is still null. Results are also pinned to the local datastore in the background.
     */
    public List<ParseObject> getPacks() throws ParseException {
        if (packs == null || ((Calendar.getInstance().getTimeInMillis() - packsFetchedAt) > 120000)) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Pack");
            query.setLimit(1000);
            packsFetchedAt = Calendar.getInstance().getTimeInMillis();
            packs = query.find();

            ParseObject.pinAllInBackground(packs);
        }
        return packs;
    }

    /**
     * Same two-minute policy for DownloadPackAndroid rows, without pinning.
     */
    public List<ParseObject> getDownloads() throws ParseException {
        if (downloads == null || ((Calendar.getInstance().getTimeInMillis() - downloadsFetchedAt) > 120000)){
            ParseQuery<ParseObject> dquery = ParseQuery.getQuery("DownloadPackAndroid");
            dquery.setLimit(1000);
            downloadsFetchedAt = Calendar.getInstance().getTimeInMillis();
            downloads = dquery.find();
        }
        return downloads;
    }
}
