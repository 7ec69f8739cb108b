package br.com.alritor.speedbooster.dialog;

import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;

/**
 * Base of the app's dialogs: clicks on the views given this listener go to onItemClick.
 */
public abstract class BaseDialog extends AppCompatDialogFragment implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        onItemClick(view);
    }

    public abstract void onItemClick(View view);

    /**
     * Allows state loss, since it also runs from server callbacks that may arrive after the host
     * saved its state.
     */
    protected void fecharDialog() {
        dismissAllowingStateLoss();
    }
}
