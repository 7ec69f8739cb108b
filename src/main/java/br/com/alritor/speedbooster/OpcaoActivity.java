/*
 * Login screen that also leads to registration and password recovery. setup wires the fields and
 * buttons and starts BaixarDadosService, and clicks reach onItemClick, which dispatches by view
 * id. A login runs as a chain of callbacks: LoginService.logar, saving the user,
 * Sincronizar.sincronizar, Sincronizar.obterConvidados, and only then is PrincipalActivity opened.
 * The progress dialog stays up across the whole chain, and each exit path dismisses it.
 */
package br.com.alritor.speedbooster;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.alritor.speedbooster.components.TextInputValidateEditText;
import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.dialog.RecuperarSenhaDialog;
import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.LoginService;
import br.com.alritor.speedbooster.service.Sincronizar;
import br.com.alritor.speedbooster.util.Util;

/**
 * Options screen: log in, register or recover the password.
 */
public class OpcaoActivity extends BaseActivity {

    private TextInputValidateEditText etEmail;
    private TextInputValidateEditText etSenha;
    private ProgressDialog progressDialog;

    @Override
    protected void setup() {
        etEmail = (TextInputValidateEditText) findViewById(R.id.et_email);
        etSenha = (TextInputValidateEditText) findViewById(R.id.et_senha);
        Button btnEntrar = (Button) findViewById(R.id.btn_entrar);
        Button btnCadastrar = (Button) findViewById(R.id.btn_cadastrar);
        TextView tvEsqueciSenha = (TextView) findViewById(R.id.tv_esqueci_senha);

        // The e-mail must be non-empty and well formed; the password only needs to be non-empty.
        etEmail.validateNullOrEmpty();
        etEmail.validateEmail();
        etSenha.validateNullOrEmpty();

        // This activity listens to all three views, so their clicks reach onItemClick.
        btnEntrar.setOnClickListener(this);
        btnCadastrar.setOnClickListener(this);
        tvEsqueciSenha.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.all_progress_title));
        progressDialog.setMessage(getString(R.string.opcao_progress_message));
        // Because it cannot be cancelled, the user cannot leave the dialog while the login chain
        // is still running.
        progressDialog.setCancelable(false);

        // Brands and models are stored before a login or a registration needs them.
        startService(new Intent(this, BaixarDadosService.class));
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_opcao;
    }

    @Override
    public boolean isDefaultDisplayHome() {
        return false;
    }

    @Override
    protected void onItemClick(View view) {
        // Any id not listed here falls through with no effect.
        switch (view.getId()) {
            case R.id.btn_entrar:
                entrarClick();
                break;
            case R.id.btn_cadastrar:
                startActivity(new Intent(this, CadastrarActivity.class));
                break;
            case R.id.tv_esqueci_senha:
                RecuperarSenhaDialog.newInstance().show(getSupportFragmentManager(), null);
                break;
        }
    }

    private void entrarClick() {
        // && short-circuits: with an invalid e-mail, etSenha.isValid is not called and nothing is
        // sent.
        if (etEmail.isValid() && etSenha.isValid()) {
            progressDialog.show();

            Usuario usuario = new Usuario();
            usuario.setEmail(etEmail.getText().toString());
            usuario.setSenha(etSenha.getText().toString());

            LoginService.logar(usuario,
                    (Usuario usuarioSalvo) -> {
                        // The user the server returned is stored locally before syncing, and its
                        // codapp keys both sync calls.
                        UsuarioRepository.salvar(usuarioSalvo);
                        String codapp = usuarioSalvo.getCodapp();
                        // obterConvidados starts only from sincronizar's completion callback, so
                        // the two run one after the other.
                        Sincronizar.sincronizar(codapp, () ->
                                Sincronizar.obterConvidados(codapp, () -> {
                                    // The dialog is dismissed only after both sync steps have
                                    // finished.
                                    progressDialog.dismiss();
                                    startActivity(new Intent(this, PrincipalActivity.class));
                                }));
                    },
                    (Mensagem avisoErro) -> {
                        // A refusal from the server shows the server's own message text in a
                        // dialog.
                        progressDialog.dismiss();
                        AlertaDialog.newInstance(getString(R.string.opcao_titulo_login), avisoErro.getMensagem())
                                .show(getSupportFragmentManager(), null);
                    },
                    (Throwable falha) -> {
                        // A request failure gets a generic connection-error toast instead of a
                        // dialog.
                        progressDialog.dismiss();
                        Util.mostrarToast(this, getString(R.string.all_internet_error));
                    },
                    null);
        }
    }
}
