/*
 * Reads and writes the app's persistent settings through static helpers that all go through one
 * private SharedPreferences file. Each setter opens an editor and calls apply(), so the change is
 * visible in memory at once and reaches disk asynchronously. Each getter supplies its own default
 * when the key is absent. The pack id map is stored as a single JSON string, so adding one entry
 * rewrites the whole map.
 */
package com.zenretia.garfieldstickertap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.TreeMap;

public class AppPrefs {

	public static void setStickerSize(Context context, int stickerSize) {
		getPrefs(context)
				.edit()
				.putInt("STICKER_SIZE", stickerSize)
				.apply();
	}

    /**
     * The file name is the package name with a fixed suffix appended directly, with no separator
     * between them. Every accessor here goes through this method, so they all share one file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "com.zenretia.lifeisgood.MAIN_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Passing null removes the key; PackListHelper clears the latest purchase this way once it has
     * been announced.
     */
    public static void setLatestBoughtGroupId(Context context, String groupId) {
        getPrefs(context).edit().putString("prefs_latest_bought_group_id", groupId).apply();
    }

	public static String getLatestBoughtGroupId(Context context) {
		return getPrefs(context).getString("prefs_latest_bought_group_id", null);
	}

	/**
	 * Read-modify-write: the stored map is copied into a TreeMap, the entry is added, and the
	 * whole map is serialized back. A short name already present keeps only its newest id. For
	 * example, {a=1} followed by putPackId(b, 2) stores {"a":"1","b":"2"}.
	 */
	public static void putPackId(Context context, String shortName, String id) {
		final SharedPreferences.Editor prefs = getPrefs(context).edit();

		final Map<String, String> shortNameToIdMap = new TreeMap<>(getPackIdMap(context));
		shortNameToIdMap.put(shortName, id);

		prefs.putString("PREFS_PACK_ID_LIST", new Gson().toJson(shortNameToIdMap)).apply();
	}

	public static Map<String, String> getPackIdMap(Context context) {
		final String preferenceValue = getPrefs(context).getString("PREFS_PACK_ID_LIST", null);

		// A missing key or an empty string yields a fresh empty TreeMap, so callers never get
		// null. Otherwise Gson builds the map from the stored JSON.
		if (!TextUtils.isEmpty(preferenceValue)) {
			return new Gson().fromJson(preferenceValue, new TypeToken<Map<String, String>>() {
			}.getType());
		} else {
			return new TreeMap<>();
		}
	}

    public static void setEmojiTutorialViewed(Context context, boolean isEmojiShown) {
        getPrefs(context).edit().putBoolean("EMOJI_TUTORIAL_VIEWED", isEmojiShown).apply();
    }

    public static boolean isEmojiTutorialViewed(Context context) {
        return getPrefs(context).getBoolean("EMOJI_TUTORIAL_VIEWED", false);
    }

    public static void setEmojiTutorialUpdated(Context context, boolean isEmojiShown) {
        getPrefs(context).edit().putBoolean("EMOJI_TUTORIAL_UPDATED", isEmojiShown).apply();
    }

    public static boolean isEmojiTutorialUpdated(Context context) {
        // Unlike the viewed flag, this defaults to true until something stores false.
        return getPrefs(context).getBoolean("EMOJI_TUTORIAL_UPDATED", true);
    }

    public static void setParseInstallation(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("PARSE_INSTALLATION", value).apply();
    }

    public static boolean isParseInstallation(Context context) {
        return getPrefs(context).getBoolean("PARSE_INSTALLATION", false);
    }

    public static void setPushPack(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("prefs_push_pack", value).apply();
    }

    public static boolean isPushPack(Context context) {
        return getPrefs(context).getBoolean("prefs_push_pack", true);
    }

    public static int getStickerSize(Context context) {
		// Defaults to 100 until setStickerSize stores a value.
		return getPrefs(context).getInt("STICKER_SIZE", 100);
	}

    public static void setEmojiSavePhoto(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("EMOJI_SAVE_PHOTO", value).apply();
    }

    public static boolean isEmojiSavePhoto(Context context) {
        return getPrefs(context).getBoolean("EMOJI_SAVE_PHOTO", true);
    }

    public static void setEmojiServiceEnabled(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("EMOJI_SERVICE_ENABLED", value).apply();
    }

    public static boolean isEmojiServiceEnabled(Context context) {
        boolean enabled;
        // A stored value always wins; only the default differs, false when
        // Connectivity.isLollipopOrAbove() is true and true otherwise.
        if (Connectivity.isLollipopOrAbove()) {
            enabled = getPrefs(context).getBoolean("EMOJI_SERVICE_ENABLED", false);
        } else {
            enabled = getPrefs(context).getBoolean("EMOJI_SERVICE_ENABLED", true);
        }
        return enabled;
    }

    public static void setNeedUpdate(Context context, boolean needUpdate) {
        getPrefs(context).edit().putBoolean("prefs_need_update", needUpdate).apply();
    }

    public static boolean isNeedUpdate(Context context) {
        return getPrefs(context).getBoolean("prefs_need_update", false);
    }

	public static void markAssetsCopied(Context context) {
		getPrefs(context).edit()
				.putBoolean("prefs_assets_copied", true)
				.apply();
	}

	public static void setIndexStickers(Context context, boolean indexStickers) {
		getPrefs(context).edit()
				.putBoolean("INDEX_STICKERS", indexStickers)
				.apply();

	}

	public static void setUpdateIndexStickers(Context context, boolean value) {
		getPrefs(context).edit()
				.putBoolean("UPDATE_INDEX_STICKERS", value)
				.apply();

	}

	/**
	 * False until markAssetsCopied runs; nothing in this class sets it back to false.
	 */
	public static boolean isAssetsCopied(Context context) {
		return getPrefs(context).getBoolean("prefs_assets_copied", false);
	}

	public static boolean isIndexStickers(Context context) {
		return getPrefs(context).getBoolean("INDEX_STICKERS", false);
	}

	public static boolean isUpdateIndexStickers(Context context) {
		return getPrefs(context).getBoolean("UPDATE_INDEX_STICKERS", false);
	}

}
