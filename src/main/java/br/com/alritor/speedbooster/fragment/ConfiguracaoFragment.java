/*
 * Runs the settings screen, where the user changes their password, turns alerts on or off, and
 * opens the reset dialog. onViewCreated calls iniciarComponentes, which binds the views, loads the
 * stored Usuario and builds the progress dialog; both request flows depend on those fields. The
 * password flow validates the form, copies the typed passwords onto usuario and sends it through
 * UsuarioService.atualizar. The switch flow changes usuario's alert flag first and sends it, then
 * puts the flag back if the call fails. On success, each flow saves the user the server returns
 * through UsuarioRepository.
 */
package br.com.alritor.speedbooster.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.components.TextInputValidateEditText;
import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.dialog.ResetarSpeedDialog;
import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.UsuarioService;

import com.facebook.AccessToken;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * Because it passes itself to setOnClickListener, the class must be a View.OnClickListener through
 * BaseFragment; the button clicks then reach onClickComponent.
 */
public class ConfiguracaoFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    private TextInputValidateEditText etSenhaAtual;
    private TextInputLayout tilSenhaAtual;
    private TextInputValidateEditText etSenhaNova;
    private TextInputLayout tilSenhaNova;
    private TextInputValidateEditText etSenhaNovamente;
    private TextInputLayout tilSenhaNovamente;
    private SwitchButton swAlerta;
    private TextView tvMensagemAlerta;
    /**
     * Loaded once per view and changed in place by both flows, so it keeps any passwords typed in
     * the last attempt, whatever that attempt's result.
     */
    private Usuario usuario;
    /**
     * One dialog per view, shared by the password and alert requests and dismissed by their final
     * callbacks.
     */
    private ProgressDialog progress;

    public static ConfiguracaoFragment newInstance() {
        return new ConfiguracaoFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_configuracao, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every field is bound here, so clicks and switch changes can only use them after this
        // call.
        iniciarComponentes(view);
    }

    @Override
    protected void onClickComponent(View view) {
        // Each button has its own id, so at most one of these branches runs per click.
        if (view.getId() == R.id.btn_alterar_senha) {
            atualizarSenha();
        }
        if (view.getId() == R.id.btn_resetar) {
            apagarDados();
        }
    }

    private void iniciarComponentes(View view) {
        etSenhaAtual = view.findViewById(R.id.et_senha_atual);
        tilSenhaAtual = view.findViewById(R.id.til_senha_atual);
        etSenhaNova = view.findViewById(R.id.et_senha_nova);
        tilSenhaNova = view.findViewById(R.id.til_senha_nova);
        etSenhaNovamente = view.findViewById(R.id.et_senha_novamente);
        tilSenhaNovamente = view.findViewById(R.id.til_senha_novamente);
        swAlerta = view.findViewById(R.id.sw_alerta);
        tvMensagemAlerta = view.findViewById(R.id.tv_mensagem_alerta);
        Button btnAlterarSenha = view.findViewById(R.id.btn_alterar_senha);
        Button btnResetar = view.findViewById(R.id.btn_resetar);

        // The switch is set from the stored value before its listener is attached below, so this
        // setChecked does not send a notification request.
        usuario = UsuarioRepository.obterUsuario();
        swAlerta.setChecked(usuario.isNotificar());

        btnAlterarSenha.setOnClickListener(this);
        btnResetar.setOnClickListener(this);

        // Marks each password field as required before validarForm calls isValid on it.
        etSenhaAtual.validateNullOrEmpty();
        etSenhaNova.validateNullOrEmpty();
        etSenhaNovamente.validateNullOrEmpty();

        swAlerta.setOnCheckedChangeListener(this);
        progress = new ProgressDialog(getContext());
        progress.setTitle(getString(R.string.settings_progress_title));
        progress.setMessage(getString(R.string.settings_progress_message));

        // While a Facebook access token exists, the password form is hidden, so only the alert
        // switch and the reset button stay in use.
        if (AccessToken.getCurrentAccessToken() != null) {
            TextView tvSenha = view.findViewById(R.id.tv_alterar_senha);
            tvSenha.setVisibility(View.GONE);
            etSenhaAtual.setVisibility(View.GONE);
            etSenhaNova.setVisibility(View.GONE);
            etSenhaNovamente.setVisibility(View.GONE);
            btnAlterarSenha.setVisibility(View.GONE);
        }
    }

    private void atualizarSenha() {
        final boolean formValido = validarForm();

        if (formValido) {
            // The new password goes in as senha and the typed current one as senhaAnterior, and
            // both are set before the request is sent.
            usuario.setSenha(etSenhaNova.getText().toString());
            usuario.setSenhaAnterior(etSenhaAtual.getText().toString());

            progress.show();
            // The progress dialog shown above is dismissed by the last callback.
            UsuarioService.atualizar(usuario, sucesso -> {
                AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.settings_dialog_title), getString(R.string.settings_dialog_change_password_message));
                alertaDialog.show(getFragmentManager(), null);
                // The user object from the server is saved to the repository, but the usuario
                // field keeps pointing at the local object.
                UsuarioRepository.salvar(sucesso);

                // Clearing the text and the errors leaves the form empty for another change.
                etSenhaAtual.setText("");
                tilSenhaAtual.setErrorEnabled(false);
                etSenhaNova.setText("");
                tilSenhaNova.setErrorEnabled(false);
                etSenhaNovamente.setText("");
                tilSenhaNovamente.setErrorEnabled(false);

                }, erro -> {
                    // The error callback shows the server's own message, while the failure
                    // callback below shows the fixed connection message.
                    AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.settings_dialog_title), erro.realmGet$mensagem());
                    alertaDialog.show(getFragmentManager(), null);
                }, falha -> {
                    AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.settings_dialog_title), getString(R.string.msg_falha_internet));
                    alertaDialog.show(getFragmentManager(), null);
                }, () -> progress.dismiss());
        }
    }

    private void apagarDados() {
        ResetarSpeedDialog alerta = ResetarSpeedDialog.newInstance();
        alerta.show(getFragmentManager(), null);
    }

    /**
     * Returns true only when the current and new passwords pass their own validation and the
     * confirmation equals the new one exactly; on mismatch both fields show the error.
     */
    private boolean validarForm() {
        // Old errors are cleared first, so a mismatch message from an earlier try does not stay
        // after a valid one.
        tilSenhaAtual.setErrorEnabled(false);
        tilSenhaNovamente.setErrorEnabled(false);
        tilSenhaNova.setErrorEnabled(false);

        if (etSenhaAtual.isValid() && etSenhaNova.isValid()) {
            // For example, a new password of "abc1" with a confirmation of "abc2" puts
            // msg_senha_diferente on both layouts and returns false, so no request is sent.
            if (!etSenhaNovamente.getText().toString().equals(etSenhaNova.getText().toString())) {
                tilSenhaNovamente.setError(getString(R.string.msg_senha_diferente));
                tilSenhaNova.setError(getString(R.string.msg_senha_diferente));
                return false;
            }else {
                return true;
            }
        }
        // Reached when either base field fails isValid, in which case the confirmation is never
        // compared.
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag changes before the reply arrives, and the error and failure callbacks undo it.
        usuario.setNotificar(isChecked);
        progress.show();

        UsuarioService.atualizarNotificacao(usuario, sucesso -> {
            // The label offers the opposite action, so turning alerts on shows the text for
            // turning them off, and the other way round.
            if(isChecked) {
                tvMensagemAlerta.setText(getString(R.string.sw_alertas_desativar));
                AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.settings_dialog_title), getString(R.string.settings_dialog_notification_enabled));
                alertaDialog.show(getFragmentManager(), null);
            } else {
                tvMensagemAlerta.setText(getString(R.string.sw_alertas_ativar));
                AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.settings_dialog_title), getString(R.string.settings_dialog_notification_disabled));
                alertaDialog.show(getFragmentManager(), null);
            }
            UsuarioRepository.salvar(sucesso);
        }, erro -> {
            // The server kept the old value, so the user and the switch take it back.
            usuario.setNotificar(!isChecked);
            // setCheckedNoEvent puts the switch back without calling onCheckedChanged again, which
            // would otherwise send a second request.
            swAlerta.setCheckedNoEvent(!isChecked);
            AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.settings_dialog_title), erro.realmGet$mensagem());
            alertaDialog.show(getFragmentManager(), null);
        }, falha -> {
            // Rolls back the same way as the error callback, but shows the connection message.
            usuario.setNotificar(!isChecked);
            swAlerta.setCheckedNoEvent(!isChecked);
            AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.settings_dialog_title), getString(R.string.msg_falha_internet));
            alertaDialog.show(getFragmentManager(), null);
        }, () -> progress.dismiss());
    }
}
