/*
 * Builds and fires the intents that move the user between the app's screens and out to other apps.
 * Sharing turns a sticker file into a stream URI: a FileProvider content URI for GIFs and a plain
 * file URI otherwise. It then adds link text from the cached sticker meta info and sets the MIME
 * type from the file extension. Every FileProvider URI uses the one authority constant. Starting
 * an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, and only some of these
 * methods set it.
 */
package com.zenretia.garfieldstickertap.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.zenretia.garfieldstickertap.data.prefs.ParseCache;
import com.zenretia.garfieldstickertap.model.ImageFile;
import com.zenretia.garfieldstickertap.model.StickerMetaInfo;
import com.zenretia.garfieldstickertap.purchase.ImagePackManager;
import com.zenretia.garfieldstickertap.ui.activities.ImageEditActivity;
import com.zenretia.garfieldstickertap.ui.activities.MainActivity;
import com.zenretia.garfieldstickertap.ui.activities.MoreInfoActivity;
import com.zenretia.garfieldstickertap.ui.activities.SettingsActivity;
import com.zenretia.garfieldstickertap.ui.activities.StoreActivity;
import com.zenretia.garfieldstickertap.ui.activities.TakePhotoActivity;
import com.zenretia.garfieldstickertap.ui.fragments.tutorial.TutorialDialog;

import java.io.File;

public class Navigator {

	/** Must match the FileProvider declared for this app in the manifest. */
	private static final String FILE_PROVIDER_AUTHORITY = "com.zenretia.garfieldstickertap.fileprovider";

	/**
	 * Wraps an ACTION_GET_CONTENT request for any image type in a chooser, so the user picks the
	 * source app each time.
	 */
	public static Intent createPickImageIntent() {
		Intent pickIntent = new Intent();
		pickIntent.setType("image/*");
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);
		return Intent.createChooser(pickIntent, "Choose Application");
	}

	/**
	 * The camera app writes the photo to a content URI for the given file, and the write-grant
	 * flag lets it open that URI. The file must lie under a path the provider exposes, or
	 * getUriForFile throws.
	 */
	public static Intent createCameraIntent(Context context, File cameraImageOutputFile) {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, cameraImageOutputFile));
		cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return cameraIntent;
	}

    /**
     * Only GIFs are rewritten: the file is found by name in the pack's image directory and exposed
     * through the FileProvider. Any other extension keeps the URI passed in.
     */
    private static Uri resolveGifUri(Uri uri, String ext, Context context, ImageFile image, String packId) {
        Uri result = uri;
        if (ext.equalsIgnoreCase("gif")) {
            String fileFolder = Navigator.getImageDirectory(context, image, packId);
            result = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(fileFolder, image.getFile().getName()));
        }
        return result;
    }

    /**
     * Request code 103 is what onActivityResult receives with the photo screen's result.
     */
    public static void openTakePhoto(Activity activity) {
		AnalyticsTracker.trackPhotoExtensionOpened(activity);
		activity.startActivityForResult(
				new Intent(activity, TakePhotoActivity.class), 103);
	}

    public static void openStore(Context context) {
		Intent intent = new Intent(context, StoreActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openImageEditor(Context context, Uri imageFileUri) {
        Intent imageEditIntent = new Intent(context, ImageEditActivity.class);
        imageEditIntent.putExtra("extra_image_uri", imageFileUri);
        context.startActivity(imageEditIntent);
    }

	public static void shareImage(Context context, ImageFile image, String packageName) {
		AnalyticsTracker.trackStickerUsageForApp(context, image, packageName);
		Uri uri = Uri.fromFile(image.getFile());
		String ext = FileUtils.getExtension(image.getFile().getName());
        uri = resolveGifUri(uri, ext, context, image, image.getPackId());
        Logs.logSilently(Navigator.class, "uri: " + uri);
        Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// Meta info is looked up by file name, and text is added only when a link URL exists. The
		// text is the URL alone, or the message, a space and the URL; for example, message "Get
		// more" with URL U gives "Get more U".
		StickerMetaInfo metaInfo = ParseCache.getMetaInfo(context, image.getFile().getName());
		if (metaInfo != null && !TextUtils.isEmpty(metaInfo.getLinkUrl())) {
			if (TextUtils.isEmpty(metaInfo.getLinkMessage())) {
				sharingIntent.putExtra(Intent.EXTRA_TEXT, metaInfo.getLinkUrl());
			}
			else {
				sharingIntent.putExtra(Intent.EXTRA_TEXT, metaInfo.getLinkMessage() + " " + metaInfo.getLinkUrl());
			}
		}
		if (ext.equalsIgnoreCase("png"))
            sharingIntent.setType("image/png");
        else if (ext.equalsIgnoreCase("gif"))
            sharingIntent.setType("image/gif");
        else
            sharingIntent.setType("image/*");

		// An empty package name leaves the intent implicit, so the system resolves a receiver or
		// asks the user to pick one.
		if (!TextUtils.isEmpty(packageName)) {
			sharingIntent.setPackage(packageName);
		}
		sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Lets the receiving app read the content URI built for GIFs.
		sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(sharingIntent);
	}

	public static void openMoreInfo(Context context, String url) {
        openMoreInfoWithActionBar(context, url, false);
    }

    /**
     * The receiving screen reads the URL and the action-bar flag from these two extra keys;
     * openMoreInfo passes false.
     */
    public static void openMoreInfoWithActionBar(Context context, String url, boolean withActionBar) {
		Intent intent = new Intent(context, MoreInfoActivity.class);
		intent.putExtra("MORE_INFO_URL_EXTRA", url);
        intent.putExtra("MORE_INFO_ACTIONBAR_EXTRA", withActionBar);
		context.startActivity(intent);
	}

	public static void showTutorial(FragmentActivity fragmentActivity) {
		TutorialDialog tutorialDialog = new TutorialDialog();
		tutorialDialog.show(fragmentActivity.getSupportFragmentManager(), "TUTORIAL_DIALOG_TAG");
	}

	public static void openMain(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP finishes any activities above an existing MainActivity in the task rather than
		// stacking a new screen on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

    /**
     * Builds the same intent as shareImage; only the point at which the target package is set
     * differs, and that does not change the result.
     */
    public static void shareImageToPackage(Context context, ImageFile image, String packageName) {
        AnalyticsTracker.trackStickerUsageForApp(context, image, packageName);
        Uri uri = Uri.fromFile(image.getFile());
        String ext = FileUtils.getExtension(image.getFile().getName());
        uri = resolveGifUri(uri, ext, context, image, image.getPackId());
        Logs.logSilently(Navigator.class, "uri: " + uri);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        StickerMetaInfo metaInfo = ParseCache.getMetaInfo(context, image.getFile().getName());
        if (metaInfo != null && !TextUtils.isEmpty(metaInfo.getLinkUrl())) {
            if (TextUtils.isEmpty(metaInfo.getLinkMessage())) {
                sharingIntent.putExtra(Intent.EXTRA_TEXT, metaInfo.getLinkUrl());
            } else {
                sharingIntent.putExtra(Intent.EXTRA_TEXT, metaInfo.getLinkMessage() + " " + metaInfo.getLinkUrl());
            }
        }
        if (ext.equalsIgnoreCase("png"))
            sharingIntent.setType("image/png");
        else if (ext.equalsIgnoreCase("gif"))
            sharingIntent.setType("image/gif");
        else
            sharingIntent.setType("image/*");

        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (!TextUtils.isEmpty(packageName))
            sharingIntent.setPackage(packageName);
        context.startActivity(sharingIntent);
    }


	/**
	 * With no app able to view the URI, startActivity throws ActivityNotFoundException. The extra
	 * is the browser application-id key, set to this package.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.android.browser.application_id", context.getPackageName());
		context.startActivity(intent);
	}

    /**
     * With a non-empty group id the path is images dir/imagePacks/brand/groupId/images. Otherwise
     * EMBEDDED_DIR is appended to the images dir with no separator added here, followed by
     * FreeImages/images.
     */
    private static String getImageDirectory(Context context, ImageFile image, String groupId) {
        String fileDir;

        if (!TextUtils.isEmpty(groupId)) {
            fileDir =
                    ImagePackManager.getImagesDir(context) + File.separator +
                    "imagePacks" + File.separator +
                    image.getBrand() + File.separator + groupId + File.separator +
                    "images";
        }
        else { // Free images
            fileDir =
                    ImagePackManager.getImagesDir(context) +
                    ImagePackManager.EMBEDDED_DIR + File.separator +
                    "FreeImages" + File.separator + "images";
        }
        return fileDir;
    }

    /**
     * Tries the market: URI first. When no app handles it, ActivityNotFoundException is caught and
     * the same listing opens as a web URL through openUrl.
     */
    public static void openPlayStoreListing(Context context) {
        final String appPackageName = context.getPackageName();
        final Uri marketUri = Uri.parse("market://details?id=" + appPackageName);
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException exc) {
            openUrl(context, "http://play.google.com/store/apps/details?id=" + appPackageName);
        }
    }

    public static void openSettings(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

}
