/*
 * Manages sticker image packs stored under the app's private files directory in
 * Images/imagePacks/<groupingID>/<subdir>. The bundled FreeImages assets are copied into the
 * "embedded" pack, either synchronously through init or on a background task through loadPacks.
 * Both check AppPrefs.isAssetsCopied before copying and call markAssetsCopied afterwards.
 * Downloaded packs arrive as zip bytes in unzipPack, which replaces the pack's version directory.
 * reload scans the directories into the packs map, building each ImagePack from its image files,
 * keyboard icons and sticker metadata; the metadata is also mirrored into ParseCache. Callers then
 * read packs through getPack or getPacksInOrder.
 */
package com.zenretia.garfieldstickertap.purchase;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zenretia.garfieldstickertap.data.prefs.FreeImageCache;
import com.zenretia.garfieldstickertap.data.prefs.ParseCache;
import com.zenretia.garfieldstickertap.model.FreeImage;
import com.zenretia.garfieldstickertap.model.ImagePack;
import com.zenretia.garfieldstickertap.model.StickerMetaInfo;
import com.zenretia.garfieldstickertap.util.AppPrefs;
import com.zenretia.garfieldstickertap.util.FileUtils;
import com.zenretia.garfieldstickertap.util.Logs;
import com.zenretia.garfieldstickertap.util.StreamUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImagePackManager {

    /**
     * Relative path appended to imageRoot; the embedded pack is the pack directory named
     * "embedded", which getPacksInOrder places first.
     */
    public static final String EMBEDDED_DIR = File.separator + "imagePacks" + File.separator + "embedded";
    /**
     * Location of the free images once copied, matching the asset folder layout that copyAssetDir
     * reproduces under EMBEDDED_DIR.
     */
    public static final String FREE_IMAGES_DIR = EMBEDDED_DIR + File.separator + "FreeImages"
            + File.separator + "images";
    /**
     * Internal files directory plus "Images"; every pack lives under its imagePacks subdirectory.
     */
    private final String imageRoot;
    /**
     * Lower-case suffixes tested with endsWith against the lower-cased file name, so "A.PNG" is
     * accepted.
     */
    private final String[] imageExtensions = new String[]{"jpg", "png", "gif", "jpeg"};
    private PacksReadyListener listener;
    /**
     * Keyed by groupingID; the TreeMap keeps packs in alphabetical ID order, which getPacksInOrder
     * uses for every pack after the embedded one.
     */
    private Map<String, ImagePack> packs = new TreeMap<>();
    private Context context;

    public ImagePackManager(Context context) {
        this.context = context;
        this.imageRoot = getImagesDir(context);
    }

    public static String getImagesDir(Context context) {
        return context.getFilesDir() + File.separator + "Images";
    }

    /**
     * Looks in the first entry of the pack directory for the 3x keyboard icon, taking the selected
     * variant when asked. Returns null when the pack directory is missing or empty, or the icon
     * file is absent. listFiles order is not defined, so with several subdirectories the one
     * checked is not fixed.
     */
    private String findPreviewPath(String groupingID, boolean selected) {
        File imagePacksDir = new File(imageRoot, "imagePacks");
        File imagePackDir = new File(imagePacksDir, groupingID);
        String result = null;
        File[] files = imagePackDir.listFiles();
        if (files != null && files.length > 0) {
            File f = files[0];
            File keyboardIcon = new File(f, selected ? "kb_icon_selected@3x.png" : "kb_icon@3x.png");
            if (keyboardIcon.exists()) {
                result = keyboardIcon.getAbsolutePath();
            }
        }

        return result;
    }

    /**
     * Children are deleted before their parent because File.delete only removes an empty
     * directory.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Loads the FreeImages.json asset as a list of FreeImage and stores each in FreeImageCache
     * keyed by file name. A read failure is printed, and the cache keeps whatever was stored
     * before it.
     */
    private void importFreeImages(String[] list) {
        InputStream freeImages = null;
        try {
            freeImages = context.getAssets().open("FreeImages.json");
            java.lang.reflect.Type type = new TypeToken<List<FreeImage>>() {
            }.getType();
            List<FreeImage> imgs = new Gson().fromJson(StreamUtils.readText(freeImages), type);
            for (FreeImage fi : imgs) {
                FreeImageCache.putImage(context, fi);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(freeImages);
        }

        List<FreeImage> freeImageList = new ArrayList<>();
        for (String filePath : list) {
            FreeImage freeImage = new FreeImage(filePath, "", new Date());
            freeImageList.add(freeImage);
        }

        Gson gson = new Gson();
        String json = gson.toJson(freeImageList);

        Logs.logSilently(getClass(), "Complete!");
    }

    /**
     * Reads the file as text with its lines joined without newline characters, which is enough for
     * the JSON metadata read by loadMetaInfo; returns null on any read error.
     */
    private String readFile(File file) {
        StringBuilder contents = new StringBuilder();
        FileInputStream inputStream = null;
        try {
            //use buffering, reading one line at a time
            inputStream = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            BufferedReader input = new BufferedReader(streamReader);
            String line = null; //not declared within while loop
            /*
            * readLine is a bit quirky :
            * it returns the content of a line MINUS the newline.
            * it returns null only for the END of the stream.
            * it returns an empty String if two newlines appear in a row.
            */
            while ((line = input.readLine()) != null) {
                contents.append(line);
            }
            return contents.toString();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }

        return null;
    }

    /**
     * Records the pack's version in AppPrefs under its grouping ID.
     */
    private void markCopied(String groupingID, String version) {
        AppPrefs.putPackId(context, groupingID, version);
    }

    /**
     * Collects image files from the images folder of every subdirectory of the pack, for example
     * imagePacks/embedded/FreeImages/images/a.png. Returns their absolute paths sorted, so image
     * order is stable across reloads.
     */
    private List<String> listImagePaths(String groupingID) {
        List<String> imagePaths = new ArrayList<>();
        File imagePacksDir = new File(imageRoot, "imagePacks");
        File keyboardPackDir = new File(imagePacksDir, groupingID);
        File[] files = keyboardPackDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    File images = new File(file, "images");
                    File[] imageFiles = images.listFiles();
                    if (imageFiles != null) {
                        for (File imageFile : imageFiles) {
                            boolean imageFormatIsOK = false;
                            for (String ext : imageExtensions) {
                                if (imageFile.getName().toLowerCase().endsWith(ext)) {
                                    imageFormatIsOK = true;
                                    break;
                                }
                            }
                            if (imageFile.isFile() && imageFormatIsOK) {
                                imagePaths.add(imageFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }

        }
        String msg = "Loaded " + imagePaths.size() + " images for group " + groupingID;
        Log.d("tag", msg);
        Collections.sort(imagePaths);
        return imagePaths;
    }

    /**
     * Streams one asset to destinationDirPath plus fileName. fileName keeps its asset-relative
     * path, so its parent dir must already exist; for example, FreeImages/images/a.jpg is written
     * as .../FreeImages/images/a.jpg. Errors are only logged.
     */
    private void copyAsset(String destinationDirPath, String fileName) {
        AssetManager assetManager = this.context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            Log.i("tag", "copyFile() " + fileName);
            in = assetManager.open(fileName);
            // The copy keeps the asset's name, extension included, so listImagePaths finds it.
            newFileName = destinationDirPath + "/" + fileName;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Streams are closed and set to null on success, so the closeQuietly calls in finally
            // only act after a failure.
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            // Any exception is only logged; the caller carries on with the next asset and is not
            // told.
            Log.e("tag", "Exception in copyFile() of " + newFileName);
            Log.e("tag", "Exception in copyFile() " + e.toString());
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }
    }

    /**
     * Each directory directly under imagePacks is a pack whose name is its grouping ID; plain
     * files there are ignored.
     */
    private List<String> listPackNames() {
        List<String> groupIDs = new ArrayList<>();
        File imagePacksDir = new File(imageRoot, "imagePacks");
        File[] packDirs = imagePacksDir.listFiles();
        if (packDirs != null) {
            for (File groupDir : packDirs) {
                if (groupDir.isDirectory()) {
                    String groupingID = groupDir.getName();
                    groupIDs.add(groupingID);
                }
            }
        }
        return groupIDs;
    }

    /**
     * Merges the stickers_metadata.json maps of every pack subdirectory into one map keyed by file
     * name; when two subdirectories name the same file, the one listed later wins. Unusable files,
     * empty text and empty maps add nothing.
     */
    private Map<String, StickerMetaInfo> loadMetaInfo(String groupingID) {
        Map<String, StickerMetaInfo> metaInfoMap = new HashMap<>();
        File imagePacksDir = new File(imageRoot, "imagePacks");
        File keyboardPackDir = new File(imagePacksDir, groupingID);
        File[] dirs = keyboardPackDir.listFiles();
        if (dirs != null) {
            for (File f : dirs) {
                if (f.isDirectory()) {
                    File metaInfoFile = new File(f, "stickers_metadata.json");
                    if (FileUtils.isUsableFile(metaInfoFile)) {
                        Gson gson = new Gson();
                        String json = readFile(metaInfoFile);
                        if (!TextUtils.isEmpty(json)) {
                            java.lang.reflect.Type metaInfoMapType = new TypeToken<Map<String, StickerMetaInfo>>() {
                            }.getType();
                            Map<String, StickerMetaInfo> freshMetaInfoMap = gson.fromJson(json, metaInfoMapType);
                            if (freshMetaInfoMap != null && freshMetaInfoMap.size() != 0) {
                                metaInfoMap.putAll(freshMetaInfoMap);
                            }
                        }
                    }


                }
            }
            // Every merged entry is also written to ParseCache, one full rewrite of its stored map
            // per entry, so ParseCache.getMetaInfo returns it afterwards.
            for (String fileName : metaInfoMap.keySet()) {
                ParseCache.saveMetaInfo(context, fileName, metaInfoMap.get(fileName));
            }
        }
        return metaInfoMap;
    }

    /**
     * Rebuilds the packs map from disk; clearing first drops packs whose directories no longer
     * exist. Each pack is built the same way as in loadPack.
     */
    private void reload() {
        packs.clear();
        List<String> groupingIDs = listPackNames();
        for (String groupID : groupingIDs) {
            ImagePack pack = new ImagePack();
            pack.setGroupingID(groupID);
            pack.setImageFilePaths(listImagePaths(groupID));
            pack.setPreviewImagePath(findPreviewPath(groupID, false));
            pack.setSelectedPreviewImagePath(findPreviewPath(groupID, true));
            pack.setStickerMetaInfoMap(loadMetaInfo(groupID));
            packs.put(pack.getGroupingID(), pack);
        }
    }

    public ImagePack getPack(String groupingID) {
        return packs.get(groupingID);
    }

    /**
     * Synchronous setup: copies the bundled FreeImages assets on the calling thread if AppPrefs
     * has not recorded a copy, then loads all packs. Unlike loadPacks, it does not notify the
     * listener.
     */
    public void init() {
        File file = new File(imageRoot, "imagePacks");
        Logs.logError(getClass(), file.getAbsolutePath());
        if (!AppPrefs.isAssetsCopied(context)) {
            Log.d("tag", "free image packs need to be copied to internal storage....");
            copyAssetDir(imageRoot + EMBEDDED_DIR, "FreeImages");
            // Copy errors are logged rather than thrown, so the flag is set even after a partial
            // copy and the copy is not repeated.
            AppPrefs.markAssetsCopied(context);
        }
        Log.d("tag", "image packs found...app is ready to start using images");
        reload();
    }

    public void setListener(PacksReadyListener listener) {
        this.listener = listener;
    }

    /**
     * Recursively mirrors an asset path under destinationDirPath, keeping its relative path.
     * Example: "FreeImages" lists "images", so dest/FreeImages is created. Next
     * "FreeImages/images" is imported into FreeImageCache and created. Then each
     * "FreeImages/images/a.png" lists nothing and is copied as a file.
     */
    public void copyAssetDir(String destinationDirPath, String assetsFolderPath) {
        AssetManager assetManager = this.context.getAssets();
        try {
            Log.i("tag", "copyFileOrDir() " + assetsFolderPath);
            String assets[] = assetManager.list(assetsFolderPath);
            // AssetManager.list returns no children for a file, so that case is copied as a file.
            // An empty asset folder also lands here; its open then fails in copyAsset, which only
            // logs.
            if (assets.length == 0) {
                copyAsset(destinationDirPath, assetsFolderPath);
            } else {
                // Only the free images folder is imported, with its child names, before its files
                // are copied.
                if (assetsFolderPath.equals("FreeImages" + File.separator + "images")) {
                    importFreeImages(assets);
                }

                String fullPath = destinationDirPath + "/" + assetsFolderPath;
                Log.i("tag", "path=" + fullPath);
                File dir = new File(fullPath);
                // The directory is created before the loop below recurses, because copyAsset needs
                // the parent of each file to exist. Paths beginning with images, sounds or webkit
                // get no directory here.
                if (!dir.exists() && !assetsFolderPath.startsWith("images") && !assetsFolderPath.startsWith("sounds") && !assetsFolderPath.startsWith("webkit"))
                    if (!dir.mkdirs())
                        Log.i("tag", "could not create dir " + fullPath);
                for (int i = 0; i < assets.length; ++i) {
                    String p;
                    // An empty folder path means the asset root, whose children take no "/"
                    // prefix.
                    if (assetsFolderPath.equals(""))
                        p = "";
                    else
                        p = assetsFolderPath + "/";
                    copyAssetDir(destinationDirPath, p + assets[i]);
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
    }

    /**
     * Extracts a downloaded zip held in memory into imagePacks/groupingID/keyboardPackVersion.
     * Returns true only if every entry was read without an IOException. Example: groupingID "cats"
     * with version "2" extracts to Images/imagePacks/cats/2.
     */
    public boolean unzipPack(byte[] responseBody, String groupingID, String keyboardPackVersion) {
        boolean success = false;
        File imagePacksDir = new File(imageRoot + File.separator + "imagePacks");
        // this is where we want to place unpacked files
        File keyboardPackDir = new File(imagePacksDir, groupingID + File.separator + keyboardPackVersion);
        // An existing version directory is wiped and recreated, so files from an earlier
        // extraction of the same version do not survive.
        if (!keyboardPackDir.exists())
            keyboardPackDir.mkdirs();
        else {
            deleteRecursive(keyboardPackDir);
            keyboardPackDir.mkdirs();
        }
        FileOutputStream fout = null;
        try {
            InputStream inputStream = new ByteArrayInputStream(responseBody);
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            while ((ze = zipInputStream.getNextEntry()) != null) {
                String name = ze.getName();
                if (ze.isDirectory()) {
                    File dir = resolveEntry(keyboardPackDir, name);
                    dir.mkdirs();
                    continue;
                }

                // Each file entry path goes through resolveEntry. An entry that resolves outside
                // the pack directory throws, ends extraction and makes the method return false,
                // leaving any files already written in place.
                fout = new FileOutputStream(resolveEntry(keyboardPackDir, name));
                // The version is recorded in AppPrefs as soon as a file entry is opened for
                // writing.
                markCopied(groupingID, keyboardPackVersion);

                int count;
                while ((count = zipInputStream.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                // Closing per entry means fout in finally only holds an open stream when an error
                // interrupted a write.
                fout.close();
                zipInputStream.closeEntry();
            }

            zipInputStream.close();
            success = true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(fout);
        }
        return success;
    }

    /**
     * Builds the entry's target under baseDir and compares canonical paths, so ".." segments and
     * symlinks are resolved first. Example: base /f/Images/imagePacks/cats/2 with name
     * "../../x.png" resolves to /f/Images/imagePacks/x.png. That does not start with the base plus
     * separator, so an IOException is thrown.
     */
    private File resolveEntry(File baseDir, String name) throws IOException {
        File target = new File(baseDir.getAbsolutePath() + File.separator + name);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator keeps a sibling such as .../cats/20 from passing as inside
        // .../cats/2.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside of pack directory: " + name);
        }
        return target;
    }

    /**
     * Builds a pack the same way reload does but does not add it to packs, so getPack will not
     * return it.
     */
    public ImagePack loadPack(String groupingID) {
        ImagePack pack = new ImagePack();
        pack.setGroupingID(groupingID);
        pack.setImageFilePaths(listImagePaths(groupingID));
        pack.setPreviewImagePath(findPreviewPath(groupingID, false));
        pack.setSelectedPreviewImagePath(findPreviewPath(groupingID, true));
        pack.setStickerMetaInfoMap(loadMetaInfo(groupingID));
        return pack;
    }

    /**
     * Asynchronous counterpart of init. When assets are not yet copied, CopyTask copies them off
     * the main thread and reloads afterwards; otherwise packs are reloaded at once. The listener
     * must be set beforehand to be notified.
     */
    public void loadPacks() {
        File file = new File(imageRoot, "imagePacks");
        Logs.logError(getClass(), file.getAbsolutePath());
        if (!AppPrefs.isAssetsCopied(context)) {
            Log.d("tag", "free image packs need to be copied to internal storage....");
            new CopyTask().execute();
        } else {
            Log.d("tag", "image packs found...app is ready to start using images");
            reload();
            if (listener != null)
                listener.onPacksReady();
        }
    }

    /**
     * Returns the embedded pack first, then the other packs in grouping ID order, skipping null
     * packs and ones without an ID.
     */
    public List<ImagePack> getPacksInOrder() {
        List<ImagePack> packsInOrder = new ArrayList<>();
        // The embedded pack is taken out of the map during the loop so it is not listed twice,
        // then put back under the same key.
        ImagePack freePack = packs.remove("embedded");
        for (ImagePack pack : packs.values()) {
            if (pack != null && !TextUtils.isEmpty(pack.getGroupingID()))
                packsInOrder.add(pack);
        }
        packsInOrder.add(0, freePack);
        packs.put("embedded", freePack);
        return packsInOrder;
    }

    public interface PacksReadyListener {
        void onPacksReady();
    }

    /**
     * Runs the first-run asset copy on a background thread; onPostExecute then runs on the main
     * thread.
     */
    private class CopyTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            copyAssetDir(imageRoot + EMBEDDED_DIR, "FreeImages");
            AppPrefs.markAssetsCopied(context);

            return null;
        }

        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d("", "Finished copying files");
            // Reloading happens only when a listener is set; without one, the packs map stays as
            // it was until the next reload.
            if (listener != null) {
                reload();
                listener.onPacksReady();
            }
        }
    }

}
