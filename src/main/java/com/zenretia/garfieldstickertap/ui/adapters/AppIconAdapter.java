/*
 * Shows, as clickable icons in a RecyclerView, the apps that can receive a shared image. The
 * target list is queried once in the constructor, so an app installed later appears only in a new
 * adapter. Binding gives each icon the app's picture, its label as content description and its
 * package name as tag. One listener serves every row and learns which app was tapped from the
 * clicked view's tag.
 */
package com.zenretia.garfieldstickertap.ui.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.util.ShareTargets;

import java.util.List;

/**
 * Icons of the apps that take a shared image. Each icon is tagged with its app's package name and
 * clicks go to the given listener.
 */
public class AppIconAdapter extends RecyclerView.Adapter<AppIconAdapter.IconHolder> {

    private final PackageManager packageManager;
    private final List<ResolveInfo> targets;
    private final View.OnClickListener clickListener;

    public AppIconAdapter(Context context, View.OnClickListener clickListener) {
        this.packageManager = context.getPackageManager();
        // Fixed for this adapter's life; getItemCount and binding both read this same list.
        this.targets = ShareTargets.queryShareTargets(context);
        this.clickListener = clickListener;
    }

    @Override
    public IconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_icon, parent, false);
        return new IconHolder(view);
    }

    @Override
    public void onBindViewHolder(IconHolder holder, int position) {
        ResolveInfo target = targets.get(position);
        holder.iconView.setImageDrawable(target.loadIcon(packageManager));
        holder.iconView.setContentDescription(target.loadLabel(packageManager));
        // The tag is the only per-row data the shared listener receives, and it is a String
        // package name.
        holder.iconView.setTag(target.activityInfo.packageName);
        // Set on every bind because a recycled holder may be reused at any position.
        holder.iconView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return targets.size();
    }

    static class IconHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;

        IconHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.app_icon_image_view);
        }
    }
}
