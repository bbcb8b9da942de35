/*
 * Holds the pack catalogue and download records loaded from the backend, looks packs up by their
 * Google product id, and turns a verified purchase into an unpacked image pack on the device.
 * loadPacks fills packs and downloads and reports to the LoadCallback, and loadOwnedPacks fills
 * ownedPacks. Lookups such as findPack, getDownload, fetchPack and isUpdateAvailable find entries
 * only after those loads have succeeded. verifyReceipt and verifyPurchase both call the
 * VerifyReceipt cloud function and unzip the returned file: the first works asynchronously through
 * a DoneCallback, the second blocks on the calling thread. A successful unzip records the matching
 * download object through ParseCache, and later update checks compare against that record.
 */
package com.zenretia.garfieldstickertap.purchase;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zenretia.garfieldstickertap.core.billing.Purchase;
import com.zenretia.garfieldstickertap.data.remote.callback.DoneCallback;
import com.zenretia.garfieldstickertap.data.prefs.ParseCache;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.error.LoadError;
import com.zenretia.garfieldstickertap.loadtasks.BasicBundleTask;
import com.zenretia.garfieldstickertap.loadtasks.SortedBundleTask;
import com.zenretia.garfieldstickertap.model.ParseBundle;
import com.zenretia.garfieldstickertap.util.Logs;
import com.zenretia.garfieldstickertap.util.PackUtils;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {

    /**
     * Catalogue packs, appended to on every successful loadPacks and never cleared, so a second
     * load holds duplicates and findPack returns the first match.
     */
    private final List<ParseObject> packs = new ArrayList<>();
    private final List<ParseObject> ownedPacks = new ArrayList<>();
    /**
     * Download records, matched to packs by the same productIDGoogle key; they carry the
     * downloadPack file and the lastUpdateDate that fetchPack and isUpdateAvailable read.
     */
    private final List<ParseObject> downloads = new ArrayList<>();
    private final Context context;
    /**
     * May be null; loadPacks checks it before reporting.
     */
    private final LoadCallback listener;

    public interface LoadCallback {
        void onLoaded(List<ParseObject> packsList, ParseException e);
    }

    public PackRepository(Context context, LoadCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Fetches the file's bytes in the background, then unzips them under the pack's groupingID and
     * objectId. Only a successful unzip saves the download record as purchased. The callback gets
     * onComplete with the unzip result either way, or onError when the fetch itself failed, so
     * exactly one callback method runs per call.
     */
    private void downloadPack(ParseFile mGroupingObject, final ParseObject pack, @NonNull final DoneCallback callback) {
        mGroupingObject.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, ParseException e) {

                if (e == null) {

                    ImagePackManager imagePackManager = new ImagePackManager(context);
                    boolean success = imagePackManager.unzipPack(bytes, pack.getString("groupingID"), pack.getObjectId());

                    if (success) {
                        ParseCache.savePurchasedItem(context, getDownload(pack.getString("productIDGoogle")));
                    }

                    callback.onComplete(success);

                } else
                    callback.onError(e);
            }
        });
    }

    /**
     * Sends a fire-and-forget notice to the UpdateLimitedTime cloud function with this pack's
     * product id and the store set to Google.
     */
    private void sendLimitedTimeUpdate(ParseObject pack) {

        Map<String, String> params = new HashMap<>();
        params.put("productID", pack.getString("productIDGoogle"));
        params.put("store", "Google");

        // Invoke a cloud function to update limited time pack; the result is ignored
        ParseCloud.callFunctionInBackground("UpdateLimitedTime", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
            }
        });
    }

    public ParseObject findPack(String productId) {
        return findPackIn(getPacks(), productId);
    }

    /**
     * Linear search that returns the first entry whose productIDGoogle equals productId, or null
     * when none matches. Entries with an empty or missing id are skipped, so a null or empty
     * productId never matches.
     */
    public ParseObject findPackIn(List<ParseObject> packs, String productId) {
        for (ParseObject p : packs){
            String productIDGoogle = p.getString("productIDGoogle");
            if (!TextUtils.isEmpty(productIDGoogle) && productIDGoogle.equals(productId))
                return p;
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so callers see later loads appended to it.
     */
    public List<ParseObject> getPacks() {
        return packs;
    }

    /**
     * Asynchronous counterpart of verifyPurchase. A null purchase sends only the productID, which
     * is the path used for free packs. For limited-time packs the UpdateLimitedTime call goes out
     * first, and nothing waits for it. A result map without downloadPack is reported as an error
     * with no code, so the callback never sees success without a file.
     */
    public void verifyReceipt(final Purchase purchase, final ParseObject pack, @NonNull final DoneCallback callback) {

        Map<String, String> params = new HashMap<>();
        params.put("productID", pack.getString("productIDGoogle"));

        if (purchase != null){
            params.put("data", purchase.getData());
            params.put("signature", purchase.getSignature());
        }

        if (PackUtils.isLimitedTime(pack)){
            sendLimitedTimeUpdate(pack);
        }

        // Invoke a cloud function to verify the receipt and get the pack file
        ParseCloud.callFunctionInBackground("VerifyReceipt", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                Map statusMap = (Map) result;
                if (e == null) {

                    ParseFile object = (ParseFile) statusMap.get("downloadPack");
                    if (object != null) {
                        downloadPack(object, pack, callback);

                    }
                    else callback.onError(new ParseException(null));

                } else {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Downloads a pack again from its stored download record without a receipt check; it is used
     * for restores and updates. productID must match a loaded download record.
     */
    public void fetchPack(final String productID, final DoneCallback callback) {

        ParseObject p = getDownload(productID);
        ParseFile object = p.getParseFile("downloadPack");
        if (object != null){
            downloadPack(object, findPack(productID), callback);

        }
        else callback.onError(new ParseException(null));
    }

    /**
     * Returns true as soon as any catalogue pack has an update, and false when the catalogue is
     * empty.
     */
    public boolean hasUpdates(Context context){
        if (packs.isEmpty()) return false;

        for (ParseObject pack : packs){
            if (isUpdateAvailable(context, pack)) return true;
        }
        return false;
    }

    /**
     * A pack has an update only if a positive purchase time is cached for its product id and its
     * download record's lastUpdateDate is strictly later than that time. For example, a purchase
     * time of 1,000 ms and a lastUpdateDate of 2,000 ms gives true, while equal times or a missing
     * lastUpdateDate give false.
     */
    public boolean isUpdateAvailable(Context context, ParseObject pack){

        if (pack == null){
            Logs.logSilently(PackRepository.class, "null");
            return false;
        }

        String productID = pack.getString("productIDGoogle");
        long purchaseTimeMillis = ParseCache.getPurchaseTime(context, productID);
        if (purchaseTimeMillis <= 0){
            return false;
        }

        ParseObject download = getDownload(productID);
        Date lastUpdateDate = download.getDate("lastUpdateDate");
        Date date = new Date(purchaseTimeMillis);
        Logs.logSilently(PackRepository.class, "date=" + date);
        Logs.logSilently(PackRepository.class, "date=" + lastUpdateDate);

        return lastUpdateDate != null && lastUpdateDate.after(date);
    }

    public boolean isPurchased(Context context, ParseObject pack) {
        return ParseCache.isPurchased(context, pack.getString("productIDGoogle"));
    }

    /**
     * Blocking version of verifyReceipt plus download, so it must run off the main thread: it
     * calls the cloud function and fetches the file synchronously. It returns false for a product
     * not in the catalogue and true only when the unzip succeeded. Parse failures reach the caller
     * as exceptions.
     */
    public boolean verifyPurchase(Purchase purchase) throws Exception {

        ParseObject pack = findPack(purchase.getProductId());
        if (pack == null) return false;

        Map<String, String> params = new HashMap<>();
        params.put("productID", pack.getString("productIDGoogle"));

        if (purchase != null){
            params.put("data", purchase.getData());
            params.put("signature", purchase.getSignature());
        }

        Map statusMap = (Map) ParseCloud.callFunction("VerifyReceipt", params);

        ParseFile file = (ParseFile) statusMap.get("downloadPack");
        byte[] data = file.getData();

        ImagePackManager imagePackManager = new ImagePackManager(context);
        boolean success = imagePackManager.unzipPack(data, pack.getString("groupingID"), pack.getObjectId());

        if (success){
            ParseCache.savePurchasedItem(context,getDownload(purchase.getProductId()));
        }

        return success;
    }

    public ParseObject getDownload(String productID){
        return findPackIn(downloads, productID);
    }

    public List<ParseObject> getOwnedPacks() {
        return ownedPacks;
    }

    /**
     * Loads the sorted catalogue and the download records in the background. On failure the
     * listener gets a null list and a ParseException with code 0. On success both lists are
     * extended first, and the listener then gets only the newly loaded packs.
     */
    public void loadPacks() {
        SortedBundleTask packSortedBundleTask = new SortedBundleTask(new TaskCallback<ParseBundle>() {
            @Override
            public void onError(LoadError error) {
                if (listener != null){
                    listener.onLoaded(null, new ParseException(0,""));
                }
            }

            @Override
            public void onSuccess(@NonNull ParseBundle bundle) {
                packs.addAll(bundle.getPacksList());
                downloads.addAll(bundle.getDownloadsList());
                if (listener != null){
                    listener.onLoaded(bundle.getPacksList(),null);
                }
            }
        });
        packSortedBundleTask.execute();
    }

    /**
     * Fills ownedPacks in the background. Failures are only logged and no callback runs, so
     * callers cannot tell when or whether the list has been filled.
     */
    public void loadOwnedPacks() {
        BasicBundleTask packBundleTask = new BasicBundleTask(new TaskCallback<ParseBundle>() {
            @Override
            public void onError(LoadError error) {
                Logs.logError(PackRepository.class , "error: " + error.getMessage());
            }

            @Override
            public void onSuccess(@NonNull ParseBundle bundle) {
                ownedPacks.addAll(bundle.getPacksList());
            }
        });
        packBundleTask.execute();
    }
}
