/*
 * Asks the user to confirm a blocking action: "sim" calls the caller's IBloquearDialogListener and
 * then closes, while cancel and the close text just close. Title and message are kept in the
 * fragment arguments, but the listener and fragment are held only in fields set by newInstance.
 * onViewCreated therefore closes at once when the listener is missing instead of showing buttons
 * that could not report back.
 */
package br.com.alritor.speedbooster.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;

public class BloqueioDialog extends BaseDialog {

    private static final String TITULO = "titulo";
    private static final String MENSAGEM = "mensagem";

    private IBloquearDialogListener listener;
    private Fragment fragment;

    /**
     * Only this factory sets the listener; a dialog created any other way closes as soon as its
     * view is created.
     */
    public static BloqueioDialog newInstance(String titulo, String msg, Fragment fragment, IBloquearDialogListener listener) {

        BloqueioDialog frag = new BloqueioDialog();
        frag.setFragment(fragment);
        frag.setListener(listener);

        Bundle bundle = new Bundle();
        bundle.putString(TITULO, titulo);
        bundle.putString(MENSAGEM, msg);
        frag.setArguments(bundle);

        return frag;
    }

    private void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    private void setListener(IBloquearDialogListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Window window = getDialog().getWindow();
        if (window != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }


        return inflater.inflate(R.layout.fragment_dialog_bloqueio, container, false);
    }

    @Override
    public void onItemClick(View view) {

        int item = view.getId();
        if (item == R.id.btn_sim) {
            // The listener runs before the dismissal, so it still sees the dialog attached.
            listener.onPositiveClose();
            fecharDialog();
        }

        if (item == R.id.btn_cancelar) {
            fecharDialog();
        }

        if (item == R.id.tv_fechar_fragment) {
            fecharDialog();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebuilt by the system (rotation, process restart) the listener is not kept: closes.
        if (listener == null) {
            fecharDialog();
            return;
        }
        iniciarComponentes(view);
    }

    private void iniciarComponentes(View view) {

        Button btnSim = view.findViewById(R.id.btn_sim);
        btnSim.setOnClickListener(this);

        Button btnCancelar = view.findViewById(R.id.btn_cancelar);
        btnCancelar.setOnClickListener(this);

        TextView btnFechar = view.findViewById(R.id.tv_fechar_fragment);
        btnFechar.setOnClickListener(this);

        // The arguments are read without a null check, which relies on newInstance having set
        // them.
        Bundle bundle = getArguments();

        TextView tvTitulo = view.findViewById(R.id.tv_titulo);
        tvTitulo.setText(bundle.getString(TITULO));

        TextView tvMensagem = view.findViewById(R.id.tv_mensagem);
        tvMensagem.setText(bundle.getString(MENSAGEM));

    }

    public interface IBloquearDialogListener {
        void onPositiveClose();
    }

}
