/*
 * Small predicates and a comparator over Parse pack records and purchase inventory; each flag is
 * read as a boolean from a named ParseObject field.
 */
package com.zenretia.garfieldstickertap.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zenretia.garfieldstickertap.core.billing.Inventory;
import com.parse.ParseObject;

import java.util.Comparator;

public class PackUtils {

    public static Comparator<ParseObject> nameComparator() {
        return new Comparator<ParseObject>() {
            @Override
            public int compare(@NonNull ParseObject pack1, @NonNull ParseObject pack2) {
                // Orders packs by their packName field, ignoring case, so "apple" sorts before
                // "Banana".
                return getPackName(pack1).compareToIgnoreCase(getPackName(pack2));
            }
        };
    }

    public static boolean isFeatured(ParseObject pack) {
        return pack.getBoolean("featured");
    }

    public static boolean isFreePack(String groupId) {
        // Null or empty ids are never free; otherwise "free." may appear anywhere, so
        // "x.free.cats" counts as free.
        return !TextUtils.isEmpty(groupId) && groupId.contains("free.");
    }

    public static boolean containsPack(String ownedGroupId, Inventory inventory) {
        // Linear scan with exact, case-sensitive matching against each owned SKU.
        for (String skuGroupId : inventory.getOwnedSkus()) {
            if (skuGroupId.equals(ownedGroupId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLimitedTime(ParseObject pack) {
        return pack.getBoolean("limitedTime");
    }

    public static boolean isNew(ParseObject pack) {
        return pack.getBoolean("new");
    }

    private static String getPackName(ParseObject pack) {
        return pack.getString("packName");
    }

}
