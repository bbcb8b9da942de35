/*
 * Builds an AlertDialog around a video player pointed at a clip in the app's raw resources. OK has
 * no handler, so it only dismisses. Every way of closing goes through onDismiss, which stores the
 * viewed flag and then finishes the host when the host is TutorialActivity.
 */
package com.zenretia.garfieldstickertap.ui.fragments.tutorial;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.ui.activities.TutorialActivity;
import com.zenretia.garfieldstickertap.ui.widgets.TextureVideoPlayer;
import com.zenretia.garfieldstickertap.util.AppPrefs;

/**
 * Explains how the stickers are sent, with a looping how-to clip; closing it in any way marks the
 * tutorial as viewed.
 */
public class TutorialDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_tutorial, null);
        TextureVideoPlayer video = (TextureVideoPlayer) view.findViewById(R.id.tutorial_video);
        video.setVideoUri(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.tutorial_clip));
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.tutorial_title)
                .setPositiveButton(R.string.tutorial_button_ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base call comes first so the fragment's own dismiss handling runs before the flag is
        // written.
        super.onDismiss(dialog);
        // The dialog's own context: the fragment may be detached by the time this arrives.
        AppPrefs.setEmojiTutorialViewed(((Dialog) dialog).getContext(), true);
        // TutorialActivity exists only to show this dialog, so it goes with it.
        if (getActivity() instanceof TutorialActivity) {
            getActivity().finish();
        }
    }
}
