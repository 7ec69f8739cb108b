/*
 * Collects an email address and invites it to share a vehicle whose id arrives in the fragment
 * arguments. onViewCreated turns on the required and email checks of the
 * TextInputValidateEditText. The invite button runs convidar, which validates, builds a
 * ConvidadoWeb from the email, the stored user's codapp and the vehicle id, and sends it through
 * ConviteService while a non-cancellable progress dialog is shown. On success the returned guest
 * is saved locally through ConvidadoRepository, the optional OnOpcaoAlertaSucesso is told, and the
 * dialog closes. On an error or a network failure a toast is shown and the dialog stays open so
 * the address can be fixed. The progress dialog is dismissed in the finally callback in every
 * case.
 */
package br.com.alritor.speedbooster.dialog;

import android.app.ProgressDialog;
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
import br.com.alritor.speedbooster.components.TextInputValidateEditText;
import br.com.alritor.speedbooster.interfaces.OnOpcaoAlertaSucesso;
import br.com.alritor.speedbooster.model.Convidado;
import br.com.alritor.speedbooster.model.ConvidadoMockWeb;
import br.com.alritor.speedbooster.model.ConvidadoWeb;
import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.VeiculoWeb;
import br.com.alritor.speedbooster.repository.ConvidadoRepository;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.ConviteService;
import br.com.alritor.speedbooster.service.WebServiceInterface;
import br.com.alritor.speedbooster.util.Util;

public class ConvidarDialog extends BaseDialog {

    private static final String VEICULO = "veiculo";
    private TextInputValidateEditText etEmail;
    private OnOpcaoAlertaSucesso onSucesso;

    /**
     * The vehicle id goes into the arguments, but the success listener is only a field, so a
     * dialog rebuilt by the system has none; onSucesso is null-checked for that reason.
     */
    public static ConvidarDialog newInstance(String veiculoId, OnOpcaoAlertaSucesso onSucesso) {

        ConvidarDialog frag = new ConvidarDialog();

        Bundle bundle = new Bundle();
        bundle.putString(VEICULO, veiculoId);

        frag.setArguments(bundle);
        frag.setListener(onSucesso);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Window window = getDialog().getWindow();
        if (window != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return inflater.inflate(R.layout.fragment_dialog_convidar, container, false);
    }

    @Override
    public void onItemClick(View view) {

        int item = view.getId();

        if (item == R.id.btn_convidar) {
            convidar();
        }

        if (item == R.id.tv_fechar_fragment) {
            fecharDialog();
        }

        if (item == R.id.btn_cancelar) {
            fecharDialog();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iniciarComponentes(view);
    }

    private void iniciarComponentes(View view) {

        Button btnConvidar = view.findViewById(R.id.btn_convidar);
        Button btnCancelar = view.findViewById(R.id.btn_cancelar);

        TextView btnFechar = view.findViewById(R.id.tv_fechar_fragment);

        etEmail = view.findViewById(R.id.et_email);

        // Both checks are needed for isValid to reject empty and malformed addresses; without
        // these calls formValido always passes.
        etEmail.validateNullOrEmpty();
        etEmail.validateEmail();

        btnConvidar.setOnClickListener(this);
        btnFechar.setOnClickListener(this);
        btnCancelar.setOnClickListener(this);
    }

    private void convidar() {
        boolean isValido = formValido();

        if (isValido) {
            // The stored user supplies the inviter's codapp sent with the request.
            Usuario usuario = UsuarioRepository.obterUsuario();
            ConvidadoWeb convidado = new ConvidadoWeb();
            convidado.realmSet$emailConvidado(etEmail.getText().toString());
            convidado.realmSet$usuario(usuario.getCodapp());
            convidado.realmSet$veiculo(getArguments().getString(VEICULO));

            final ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.invite_progress_message));
            // Not cancellable, so the user cannot dismiss it and fire a second invite while the
            // request is pending; onFinally is the only place that closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();

            ConviteService.convidar(convidado, new WebServiceInterface.OnSuccess() {
                        @Override
                        public void onSuccess(Object data) {

                            // The success payload is cast to ConvidadoMockWeb, so the service must
                            // deliver that type to this callback.
                            ConvidadoMockWeb response = (ConvidadoMockWeb) data;

                            Convidado convidado = new Convidado();

                            // The local record takes a new id from the repository rather than from
                            // the server response.
                            convidado.setId(ConvidadoRepository.novoId());
                            // The server's vehicle is converted to the local model before saving.
                            convidado.setVeiculo(VeiculoWeb.converter(response.realmGet$veiculo()));
                            convidado.setConvidado(response.realmGet$usuarioConvidado());

                            ConvidadoRepository.salvar(convidado);

                            if (onSucesso != null) {
                                onSucesso.onSucesso();
                            }

                            // Closes only after the record is saved and the listener has run, so
                            // the caller can refresh with the new guest already stored.
                            fecharDialog();
                        }
                    }
                    , new WebServiceInterface.OnError() {
                        @Override
                        public void onError(Object data) {
                            // The error payload is expected to be a Mensagem, whose text is shown
                            // to the user as it stands.
                            Mensagem mensagem = (Mensagem) data;
                            Util.mostrarToast(getContext(), mensagem.realmGet$mensagem());
                        }
                    }
                    , new WebServiceInterface.OnFailure() {
                        @Override
                        public void onFailure(Object data) {
                            // A failure carries no usable message, so a fixed network-failure text
                            // is shown instead.
                            Util.mostrarToast(getContext(), getString(R.string.msg_falha_internet));
                        }
                    }
                    , new WebServiceInterface.OnFinally() {
                        @Override
                        public void onFinally() {
                            // Runs after success, error or failure alike, so the spinner never
                            // outlives the request.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    });


        }
    }

    private void setListener(OnOpcaoAlertaSucesso onSucesso) {
        this.onSucesso = onSucesso;
    }

    private boolean formValido() {
        // Only the email field decides validity; running isValid also sets the error message shown
        // on the layout.
        return etEmail.isValid();
    }
}
