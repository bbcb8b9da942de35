/*
 * Shared activity base: creates a loading dialog in onCreate and offers fragment add and replace
 * helpers over the support fragment manager, a send-image dialog, toasts, and update prompts
 * driven by a remote Parse config. The fragment helpers tag fragments, and name back-stack
 * entries, by the fragment's simple class name, so two fragments of one class share a tag. Each
 * restart runs checkForUpdates, which loads a ParseConfig through LoadTask and shows the update
 * dialog when UpdateChecker agrees. onResume sets and onPause clears the application's enabled
 * flag. Subclasses can use loadingDialog only after super.onCreate has run.
 */
package com.zenretia.garfieldstickertap.ui.activities.abs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.data.task.LoadTask;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.error.LoadError;
import com.zenretia.garfieldstickertap.util.AppPrefs;
import com.zenretia.garfieldstickertap.util.DialogUtils;
import com.zenretia.garfieldstickertap.util.Navigator;
import com.zenretia.garfieldstickertap.util.UpdateChecker;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.ui.fragments.BaseFragment;
import com.zenretia.garfieldstickertap.ui.fragments.dialogs.SendImageDialogFragment;
import com.zenretia.garfieldstickertap.ui.widgets.dialogs.LoadingDialog;
import com.parse.ParseConfig;

public class BaseActivity extends AppCompatActivity {
    /**
     * Null until onCreate; subclasses show it and clear it with hideDialog.
     */
    protected Dialog loadingDialog;

    /**
     * Dismisses the given dialog; callers use it to hide a dialog or clear an earlier one.
     */
    protected void hideDialog(Dialog dialog) {
        DialogUtils.dismissDialog(dialog);
    }

    public void replaceFragmentWithBackStack(BaseFragment fragment,
                                             int containerId) {

        // The four animations are enter, exit, pop-enter and pop-exit; plain commit throws
        // IllegalStateException if called after the activity state is saved.
        beginFragmentTransaction()
                .setCustomAnimations(R.anim.slide_right_to_left_in,
                        R.anim.slide_right_to_left_out, R.anim.stay,
                        R.anim.slide_left_to_right_out)
                .replace(containerId, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    protected void showUpdateDialog(ParseConfig config) {
        DialogUtils.showConfirmDialog(this,
                config.getString("androidUpdateMessage"),
                R.string.button_later, R.string.button_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the negative-button result opens the store listing; which label
                        // sits on that button is decided inside DialogUtils.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            Navigator.openPlayStoreListing(BaseActivity.this);
                        }

                        // Runs for any button, so the need-update flag is set whether or not the
                        // store was opened.
                        AppPrefs.setNeedUpdate(getApplicationContext(), true);
                    }
                });
    }

    /**
     * Same prompt, but the caller's listener handles the clicks, so this path does not set the
     * need-update flag.
     */
    protected void showUpdateDialogWithListener(ParseConfig config, DialogInterface.OnClickListener listener) {
        DialogUtils.showConfirmDialog(this,
                config.getString("androidUpdateMessage"),
                R.string.button_later, R.string.button_download, listener);
    }

    public void replaceFragmentAllowingStateLoss(BaseFragment fragment,
                                                 int containerId) {
        // No back-stack entry is added, and commitAllowingStateLoss avoids the exception after
        // state is saved at the cost of the change possibly being lost on restore.
        beginFragmentTransaction()
                .setCustomAnimations(R.anim.slide_right_to_left_in,
                        R.anim.slide_right_to_left_out, R.anim.stay,
                        R.anim.slide_left_to_right_out)
                .replace(containerId, fragment, fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }

    protected void showSendImageDialog(String imagePath, boolean showFavIcon) {
        DialogFragment dialog = new SendImageDialogFragment();
        Bundle args = new Bundle();
        args.putString("imagePath", imagePath);
        args.putBoolean("save_to_favs", showFavIcon);
        dialog.setArguments(args);

        // The tag lets the fragment manager find this dialog by name later.
        dialog.show(getSupportFragmentManager(), "SendImageDialogFragment");
    }

    public void replaceFragment(BaseFragment fragment, int containerId) {
        // Replaces with no animation and no back-stack entry, so back will not return to the
        // previous fragment.
        beginFragmentTransaction()
                .replace(containerId, fragment, fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }

    protected void showMessage(String message) {
        DialogUtils.showToast(this, message);
    }

    public void addFragment(BaseFragment fragment, int containerId) {
        // Unlike replace, add leaves existing fragments in the container; this uses plain commit
        // and no back stack.
        beginFragmentTransaction()
                .add(containerId, fragment, fragment.getClass().getSimpleName()).commit();
    }

    public FragmentTransaction beginFragmentTransaction() {
        // Each call starts a fresh transaction that the caller must commit.
        return getSupportFragmentManager().beginTransaction();
    }

    protected void checkForUpdates() {
        // Load errors are ignored, so a failed config load shows no prompt.
        new LoadTask(new TaskCallback<ParseConfig>() {
            @Override
            public void onSuccess(@NonNull ParseConfig result) {
                if (UpdateChecker.shouldShowUpdate(getApplicationContext(), result)) {
                    showUpdateDialog(result);
                }
            }

            @Override
            public void onError(LoadError error) {
            }
        }).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, so a subclass must call super.onCreate before touching
        // loadingDialog, as VideoAdsActivity does.
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void onPause() {
        GarfielStickerTapApplication.getInstance().enabled = false;
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onRestart runs when returning from the stopped state, not on first creation, so the
        // first launch does not check here.
        checkForUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();

        GarfielStickerTapApplication.getInstance().enabled = true;
    }
}
