/*
 * Shows a title and message in a title-less dialog with a transparent background, where the OK
 * button and the close text both dismiss it. Title and message travel in the fragment arguments,
 * which newInstance fills and iniciarComponentes reads after the view is created. When the title
 * equals the titulo_conexao string, closing also sends a back press to the host activity, so that
 * alert leaves the current screen as well.
 */
package br.com.alritor.speedbooster.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;

public class AlertaDialog extends BaseDialog {

    private static final String TITULO = "titulo";
    private static final String MENSAGEM = "mensagem";

    /**
     * Build through this factory, since onItemClick reads the title back from the arguments.
     */
    public static AlertaDialog newInstance(String titulo, String msg) {

        AlertaDialog frag = new AlertaDialog();

        Bundle bundle = new Bundle();
        bundle.putString(TITULO, titulo);
        bundle.putString(MENSAGEM, msg);
        frag.setArguments(bundle);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Window window = getDialog().getWindow();
        if (window != null) {
            // The title feature has to be requested here, before the dialog's content is set, or
            // Android rejects it.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return inflater.inflate(R.layout.fragment_dialog_alerta, container, false);
    }

    @Override
    public void onItemClick(View view) {

        int item = view.getId();
        if (item == R.id.btn_ok) {
            fecharDialog();

            // The connection alert is recognised only by comparing the stored title with the
            // resource text, so any caller has to pass exactly that string.
            if (getArguments().getString(TITULO).equals(getString(R.string.titulo_conexao))) {
                getActivity().onBackPressed();
            }

        }

        if (item == R.id.tv_fechar_fragment) {
            fecharDialog();

            if (getArguments().getString(TITULO).equals(getString(R.string.titulo_conexao))) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        iniciarComponentes(view);
    }

    private void iniciarComponentes(View view) {

        Button btnOk = view.findViewById(R.id.btn_ok);
        TextView btnFechar = view.findViewById(R.id.tv_fechar_fragment);
        TextView tvTitulo = view.findViewById(R.id.tv_titulo);
        TextView tvMensagem = view.findViewById(R.id.tv_mensagem);

        btnOk.setOnClickListener(this);
        btnFechar.setOnClickListener(this);

        Bundle bundle = getArguments();
        // Without arguments, the views keep whatever text the layout defines.
        if (bundle != null) {
            tvTitulo.setText(bundle.getString(TITULO));
            tvMensagem.setText(bundle.getString(MENSAGEM));
        }
    }

}
