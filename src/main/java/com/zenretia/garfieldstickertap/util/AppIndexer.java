package com.zenretia.garfieldstickertap.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.model.CSVIndexRow;
import com.zenretia.garfieldstickertap.model.ImagePack;
import com.zenretia.garfieldstickertap.model.StickerMetaInfo;
import com.zenretia.garfieldstickertap.purchase.ImagePackManager;
import com.zenretia.garfieldstickertap.data.prefs.ParseCache;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseAppIndexingInvalidArgumentException;
import com.google.firebase.appindexing.Indexable;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppIndexer {

    /**
     * Filled on first use by getStickerIndexRows and never reset; a failed read stores an empty
     * list rather than null, so the file is not read again.
     */
    private static List<CSVIndexRow> cachedIndexRows;

    /**
     * All packs go into one list and a single update call; if any builder throws
     * FirebaseAppIndexingInvalidArgumentException the whole batch is abandoned and nothing is
     * pushed. Null packs and packs with an empty grouping ID are skipped.
     */
    public static void indexPacks(final Context context, FirebaseAppIndex appIndex, List<ImagePack> imagePacks) {
        List<Indexable> indexables = new ArrayList<>();
        try {
            for (ImagePack pack : imagePacks) {
                if (pack != null && !TextUtils.isEmpty(pack.getGroupingID())) {
                    // Sized to the number of paths so that slot i holds the sticker built from
                    // path i.
                    Indexable[] stickersList = new Indexable[pack.getImageFilePaths().size()];
                    final List<String> filePaths = pack.getImageFilePaths();
                    for (int i = 0; i < filePaths.size(); i++) {
                        String filePath = filePaths.get(i);
                        final File imageFile = new File(filePath);
                        final String filename = imageFile.getName();
                        // For a path like <imagesDir>/imagePacks/A/B/images/x.png the segments
                        // under the imagePacks root are A, B, images, x.png, so this yields B, and
                        // getImagesDirectory later rebuilds <imagesDir>/imagePacks/A/B/images from
                        // it.
                        final String packFolder = getGroupingIdFromPath(filePath);

                        final Uri stickerUri = buildStickerUri(context, imageFile, packFolder);

                        // The URL is built from the file name alone, so stickers with the same
                        // file name in different packs get the same URL.
                        final String url = String.format("garfieldstickers://sticker/%s", filename);
                        Indexable.Builder builder = buildStickerIndexable(filename, stickerUri, url, pack);

                        final StickerMetaInfo metaInfo = ParseCache.getMetaInfo(context, filename);
                        // Tags are split on "," without trimming, so "cat, happy" yields " happy"
                        // with its leading space; they are added after the grouping ID and the
                        // index.csv tags.
                        if (metaInfo != null && !TextUtils.isEmpty(metaInfo.getTags())) {
                            String tags = metaInfo.getTags();
                            String[] keywords = tags.split(",");
                            builder.put("keywords", combineKeywords(pack, filename, keywords));
                            Logs.logSilently(AppIndexer.class, "keywords: " + Arrays.toString(keywords));
                        }

                        Indexable stickerIndexable = builder.build();
                        indexables.add(stickerIndexable);

                        // This copy for the pack's "hasSticker" list carries only the name, image
                        // and URL, without keywords or partOf.
                        stickersList[i] = new Indexable.Builder("Sticker")
                                .setName(filename)
                                .setImage(stickerUri.toString())
                                .setUrl(url)
                                .build();
                    }
                    // Added after all of its stickers, so the list holds each pack's stickers
                    // followed by the pack itself.
                    indexables.add(buildStickerPackIndexable(pack, stickersList));
                }
            }
            // Called even when every pack was skipped, in which case an empty array is sent.
            pushIndexables(context, appIndex, indexables);
        } catch (FirebaseAppIndexingInvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-pack form of indexPacks; here a null pack or empty grouping ID only logs and pushes
     * nothing, and the update is sent for this pack alone.
     */
    public static void indexPack(final Context context, FirebaseAppIndex appIndex, ImagePack imagePack) {
        List<Indexable> indexables = new ArrayList<>();
        try {
            if (imagePack != null && !TextUtils.isEmpty(imagePack.getGroupingID())) {
                Indexable[] stickersList = new Indexable[imagePack.getImageFilePaths().size()];
                final List<String> filePaths = imagePack.getImageFilePaths();
                for (int i = 0; i < filePaths.size(); i++) {
                    String filePath = filePaths.get(i);
                    final File imageFile = new File(filePath);
                    final String filename = imageFile.getName();
                    final String packFolder = getGroupingIdFromPath(filePath);

                    final Uri stickerUri = buildStickerUri(context, imageFile, packFolder);
                    Logs.logSilently(AppIndexer.class, "Sticker URI: " + stickerUri.toString());
                    final String url = String.format("garfieldstickers://sticker/%s", filename);
                    Indexable.Builder builder = buildStickerIndexable(filename, stickerUri, url, imagePack);

                    final StickerMetaInfo metaInfo = ParseCache.getMetaInfo(context, filename);
                    if (metaInfo != null && !TextUtils.isEmpty(metaInfo.getTags())) {
                        String tags = metaInfo.getTags();
                        String[] keywords = tags.split(",");
                        builder.put("keywords", combineKeywords(imagePack, filename, keywords));
                        Logs.logSilently(AppIndexer.class, "keywords: " + Arrays.toString(keywords));
                    }

                    Indexable stickerIndexable = builder.build();
                    indexables.add(stickerIndexable);

                    stickersList[i] = new Indexable.Builder("Sticker")
                            .setName(filename)
                            .setImage(stickerUri.toString())
                            .setUrl(url)
                            .build();
                }
                Indexable pack = buildStickerPackIndexable(imagePack, stickersList);
                indexables.add(pack);
                pushIndexables(context, appIndex, indexables);
            } else {
                Logs.logSilently(AppIndexer.class, "isEmpty: return");
            }
        } catch (FirebaseAppIndexingInvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    private static Indexable buildStickerPackIndexable(ImagePack imagePack, Indexable[] stickersList) throws FirebaseAppIndexingInvalidArgumentException {
        String previewImageUri = imagePack.getSelectedPreviewImagePath();
        if (imagePack.getGroupingID().equals("embedded")) {
            previewImageUri = imagePack.getImageFilePaths().get(0);
        }
        File previewImageFile = new File(previewImageUri);
        final String previewImageAbsolutePath = previewImageFile.getAbsolutePath();
        Uri previewImageContentUri = Uri.parse("content://com.zenretia.garfieldstickertap.stickerfileprovider" + previewImageAbsolutePath.substring(previewImageAbsolutePath.indexOf("/Images")));
        final String packUrl = String.format("garfieldstickers://sticker/pack/%s", imagePack.getGroupingID());
        return new Indexable.Builder("StickerPack")
                .setName(imagePack.getGroupingID())
                .setImage(previewImageContentUri.toString())
                .setDescription("GarfieldStickerTap Sticker Pack")
                .setUrl(packUrl)
                .put("keywords", new String[]{imagePack.getGroupingID()})
                .put("hasSticker", stickersList)
                .build();
    }

    /**
     * Joins the rebuilt images directory with the file's name rather than reusing the original
     * path, then trims it at "/Images" like the pack preview, so the same "/Images" requirement
     * holds.
     */
    private static Uri buildStickerUri(Context context, File imageFile, String packFolder) {
        final String imagesDirectory = getImagesDirectory(context, imageFile, packFolder);
        final String stickerAbsolutePath = new File(imagesDirectory, imageFile.getName()).getAbsolutePath();
        return Uri.parse("content://com.zenretia.garfieldstickertap.stickerfileprovider" + stickerAbsolutePath.substring(stickerAbsolutePath.indexOf("/Images")));
    }

    /**
     * The "partOf" entry is a stub StickerPack holding only the grouping ID as its name, which
     * ties the sticker to its pack by name.
     */
    private static Indexable.Builder buildStickerIndexable(String stickerName, Uri previewImageUri, String stickerUrl, ImagePack imagePack) throws FirebaseAppIndexingInvalidArgumentException {
        Indexable.Builder builder = new Indexable.Builder("Sticker")
                .setName(stickerName)
                .setDescription("GarfieldStickerTap Sticker")
                .setImage(previewImageUri.toString())
                .setUrl(stickerUrl)
                .put("keywords", combineKeywords(imagePack, stickerName))
                .put("partOf", new Indexable[]{
                        new Indexable.Builder("StickerPack")
                        .setName(imagePack.getGroupingID())
                        .build()
                });
        return builder;
    }

    /**
     * A put replaces the keywords, so each one puts them all: the packName, then the sticker's
     * tags in index.csv, then the given tags.
     */
    private static String[] combineKeywords(ImagePack imagePack, String stickerName, String... tags) {
        // The grouping ID is always the first keyword.
        List<String> keywords = new ArrayList<>();
        keywords.add(imagePack.getGroupingID());
        // find tags by sticker name in index.csv, put these keywords along with packName in sticker indexable
        for (CSVIndexRow indexRow : getStickerIndexRows()) {
            // Only the first row whose sticker name matches ignoring case is used, e.g. "Cat.PNG"
            // matches a row naming "cat.png"; rows with an empty name are passed over.
            if (!TextUtils.isEmpty(indexRow.getStickerName()) && indexRow.getStickerName().equalsIgnoreCase(stickerName)) {
                keywords.addAll(indexRow.getTags());
                break;
            }
        }
        // Called from buildStickerIndexable with no tags, so the list is then just the grouping ID
        // and the index.csv tags; duplicates are kept.
        keywords.addAll(Arrays.asList(tags));
        return keywords.toArray(new String[keywords.size()]);
    }

    /**
     * A non-empty packFolder gives <imagesDir>/imagePacks/<first segment>/<packFolder>/images; an
     * empty or null one falls back to the embedded FreeImages images directory.
     */
    private static String getImagesDirectory(Context context, File imageFile, String packFolder) {
        if (!TextUtils.isEmpty(packFolder)) {
            return ImagePackManager.getImagesDir(context) + File.separator + "imagePacks" + File.separator + getPackFolderFromPath(imageFile.getAbsolutePath()) + File.separator + packFolder + File.separator + "images";
        } else {
            return ImagePackManager.getImagesDir(context) + ImagePackManager.EMBEDDED_DIR + File.separator + "FreeImages" + File.separator + "images";
        }
    }

    /**
     * Loads index.csv on the first call and returns the same list afterwards.
     */
    public static List<CSVIndexRow> getStickerIndexRows() {
        if (cachedIndexRows == null) {
            cachedIndexRows = loadStickerIndexRows();
        }
        return cachedIndexRows;
    }

    /**
     * Each line has its double quotes removed and is split on commas, so commas inside quoted
     * fields also split. StringUtils.split merges adjacent commas, so empty fields vanish. Column
     * 0 is the pack name, column 1 the sticker name and the rest are tags. For example
     * "P","cat.png","happy, smile" gives tags happy and smile. Rows with only two fields are not
     * kept, and every line needs at least two fields or data[1] throws.
     */
    private static List<CSVIndexRow> loadStickerIndexRows() {
        List<CSVIndexRow> indexRows = new ArrayList<>();
        AssetManager assetManager = GarfielStickerTapApplication.getInstance().getAssets();
        InputStream indexCSVFile = null;
        try {
            indexCSVFile = assetManager.open("index.csv");
            BufferedReader reader = new BufferedReader(new InputStreamReader(indexCSVFile, Charset.forName("UTF-8")));
            String line;
            while ((line = reader.readLine()) != null) {
                String stringFixNoQuotes = line.replaceAll("\"", "");
                String[] data = StringUtils.split(stringFixNoQuotes, ",");
                CSVIndexRow row = new CSVIndexRow();
                row.setPackName(data[0]);
                row.setStickerName(data[1]);

                List<String> stickerTags = new ArrayList<>();
                if (data.length > 2) {
                    for (int j=2; j<data.length; j++) {
                        if (!TextUtils.isEmpty(data[j])) {
                            stickerTags.add(data[j].trim());
                        }
                    }
                    row.setTags(stickerTags);

                    indexRows.add(row);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the asset stream even when reading fails partway.
            StreamUtils.closeQuietly(indexCSVFile);
        }
        return indexRows;
    }

    /**
     * Returns at once; the toasts appear when the Task completes, shown on the context captured
     * here.
     */
    private static void pushIndexables(final Context context, FirebaseAppIndex appIndex, List<Indexable> indexables) {
        Task<Void> res = appIndex.update(indexables.toArray(new Indexable[indexables.size()]));
        res.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Toast.makeText(context, "Successfully installed stickers", Toast.LENGTH_SHORT).show();
            }
        });
        res.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Failed to install stickers", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the first segment below the imagePacks root, or null when splitting yields no
     * segments.
     */
    private static String getPackFolderFromPath(String value) {
        final String[] parts = splitPathSegments(value);
        if (parts.length >= 1) {
            return parts[0];
        }
        return null;
    }

    /**
     * Removes the imagePacks root prefix and splits the rest, e.g. "<root>A/B/images/x.png"
     * becomes [A, B, images, x.png]; a path outside the root is split in full.
     */
    private static String[] splitPathSegments(String value) {
        final String imagePacksRoot = ImagePackManager.getImagesDir(GarfielStickerTapApplication.getInstance()) + File.separator + "imagePacks" + File.separator;
        return value.replace(imagePacksRoot, "").split(File.separator);
    }

    /**
     * Returns the second segment, which indexing uses as the pack's grouping folder, or null when
     * there are fewer than two.
     */
    private static String getGroupingIdFromPath(String value) {
        final String[] parts = splitPathSegments(value);
        if (parts.length >= 2) {
            return parts[1];
        }
        return null;
    }
}
