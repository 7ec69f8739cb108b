/*
 * Registers a new user from a form, then refreshes the locally stored brand and model lists before
 * opening vehicle registration. setup wires the four fields with empty-field checks and the
 * register button. A click goes through onItemClick to cadastrarClick, which checks the passwords,
 * fills the shared Usuario and calls UsuarioService.cadastrar. On success the user is saved and
 * obterMarcas runs; its finally step calls obterModelos, whose finally step opens
 * CadastrarVeiculoActivity, so that screen opens even when either download fails. On an
 * IOException the user is stored as offline and the vehicle screen opens directly, skipping both
 * downloads.
 */
package br.com.alritor.speedbooster;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import br.com.alritor.speedbooster.components.TextInputValidateEditText;
import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.dialog.ListaGenericaDialog;
import br.com.alritor.speedbooster.model.Idioma;
import br.com.alritor.speedbooster.model.Marca;
import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Modelo;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.repository.MarcaRepository;
import br.com.alritor.speedbooster.repository.ModeloRepository;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.MarcaService;
import br.com.alritor.speedbooster.service.ModeloService;
import br.com.alritor.speedbooster.service.UsuarioService;
import br.com.alritor.speedbooster.service.WebServiceInterface;
import br.com.alritor.speedbooster.util.Util;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Implements the ListaGenericaDialog callback so a list dialog can hand back the chosen language
 * through onItemSelecionado.
 */
public class CadastrarActivity extends BaseActivity implements ListaGenericaDialog.IListaGenericaItemSelecionado {

    private RelativeLayout container;
    private TextInputValidateEditText etEmail;
    private TextInputValidateEditText etSenha;
    private TextInputValidateEditText etConfirmarSenha;
    private TextInputValidateEditText etNome;
    /**
     * Covers only the registration request; it is created once in setup and dismissed in that
     * request's OnFinally.
     */
    private ProgressDialog progressDialog;
    /**
     * Covers the brand and model downloads; obterMarcas builds a new one on each run and
     * obterModelos dismisses it, so the two calls must stay chained in that order.
     */
    private ProgressDialog progresso;
    /**
     * One instance for the activity's lifetime, reused across attempts, so any field not set again
     * on a later attempt keeps its earlier value.
     */
    private Usuario usuario;

    @Override
    protected void setup() {
        container = (RelativeLayout) findViewById(R.id.container);
        etEmail = (TextInputValidateEditText) findViewById(R.id.et_email);
        etSenha = (TextInputValidateEditText) findViewById(R.id.et_senha);
        etConfirmarSenha = (TextInputValidateEditText) findViewById(R.id.et_confirmar_senha);
        etNome = (TextInputValidateEditText) findViewById(R.id.et_nome);
        Button btnCadastrar = (Button) findViewById(R.id.btn_cadastrar);

        // Each field rejects null or empty text, and isValid in cadastrarClick reads that result.
        etNome.validateNullOrEmpty();
        etEmail.validateNullOrEmpty();
        etSenha.validateNullOrEmpty();
        etConfirmarSenha.validateNullOrEmpty();

        // The activity itself is the listener; clicks reach onItemClick, which dispatches by view
        // id.
        btnCadastrar.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.register_progress_title));
        progressDialog.setMessage(getString(R.string.register_progress_message_register));
        // Not cancelable, so the user cannot leave the dialog while the request runs; only the
        // OnFinally callback closes it.
        progressDialog.setCancelable(false);

        usuario = new Usuario();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_cadastrar;
    }

    @Override
    protected void onItemClick(View view) {
        int item = view.getId();
        switch (item) {
            case R.id.btn_cadastrar:
                cadastrarClick();
                break;
        }
    }

    private void cadastrarClick() {
        // If any field fails validation this method does nothing further and shows no message of
        // its own.
        if (etNome.isValid() && etEmail.isValid() && etSenha.isValid() && etConfirmarSenha.isValid()) {
            // Equality is checked before length, so "abc12" typed twice passes here but fails the
            // next check (5 < 6); "abcdef" typed twice reaches the request.
            if (!etSenha.getText().toString().equals(etConfirmarSenha.getText().toString())) {
                Snackbar.make(container, getString(R.string.msg_senha_diferente), Snackbar.LENGTH_SHORT).show();
            } else if (etSenha.getText().toString().length() < 6) {
                Snackbar.make(container, getString(R.string.msg_senha_curta), Snackbar.LENGTH_SHORT).show();
            } else {
                progressDialog.show();

                usuario.setEmail(etEmail.getText().toString());
                usuario.setSenha(etSenha.getText().toString());
                // A fresh code is generated on every attempt, including retries after a failure.
                usuario.setCodapp(Util.gerarCodigo());
                // Cleared on every attempt, so a later success does not store the user offline.
                usuario.setOffline(false);
                usuario.setNome(etNome.getText().toString());
                usuario.setPush("31980afdsjk");
                // Overwrites any language chosen earlier through onItemSelecionado with the device
                // language.
                usuario.setIdioma(Locale.getDefault().getLanguage());

                UsuarioService.cadastrar(usuario,
                        new WebServiceInterface.OnSuccess() {
                            @Override
                            public void onSuccess(Object resposta) {
                                // The user is persisted only after the server accepts the
                                // registration; the brand download starts only after that.
                                UsuarioRepository.salvar(usuario);
                                obterMarcas();
                            }
                        },
                        new WebServiceInterface.OnError() {
                            @Override
                            public void onError(Object erro) {
                                // The error object is read as a Mensagem, and its text is shown in
                                // a dialog while the user stays on the form.
                                AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.all_title_register),
                                        ((Mensagem) erro).realmGet$mensagem());
                                alertaDialog.show(getSupportFragmentManager(), null);
                            }
                        },
                        new WebServiceInterface.OnFailure() {
                            @Override
                            public void onFailure(Object falha) {
                                // Without a connection the user is kept locally as offline and the flow goes on
                                if (falha instanceof IOException) {
                                    Util.mostrarToast(CadastrarActivity.this,
                                            getString(R.string.all_internet_error));
                                    // The next attempt clears this flag again.
                                    usuario.setOffline(true);
                                    UsuarioRepository.salvar(usuario);
                                    abrirCadastroVeiculo();
                                } else {
                                    // For failures other than IOException the user is not saved
                                    // and no other screen opens.
                                    Util.mostrarToast(CadastrarActivity.this,
                                            getString(R.string.register_register_error));
                                }
                            }
                        },
                        new WebServiceInterface.OnFinally() {
                            @Override
                            public void onFinally() {
                                progressDialog.dismiss();
                            }
                        });
            }
        }
    }

    private void obterMarcas() {
        // Replaces the field with a new dialog, which obterModelos later closes.
        this.progresso = new ProgressDialog(this);
        progresso.setTitle(getString(R.string.all_progress_title));
        progresso.setMessage(getString(R.string.register_progress_message));
        progresso.show();

        MarcaService.obterMarca(new WebServiceInterface.OnSuccess() {
                    @Override
                    public void onSuccess(Object resposta) {
                        // Collects the ids of the received brands into an Integer array, the form
                        // the removal call takes.
                        List<Marca> response = (List<Marca>) resposta;
                        Integer[] marcas = Stream.of(response).map(new Function<Marca, Integer>() {
                            @Override
                            public Integer apply(Marca marca) {
                                return marca.getId();
                            }
                        }).toList().toArray(new Integer[0]);

                        // The ids are passed to the repository before the fetched list itself is
                        // saved.
                        MarcaRepository.removerTodasMarcas(marcas);
                        MarcaRepository.salvar(response);
                    }
                },
                new WebServiceInterface.OnError() {
                    @Override
                    public void onError(Object erro) {
                        // Shows the server's message under the brand title; the chain still goes
                        // on through OnFinally.
                        AlertaDialog alertaDialog = AlertaDialog.newInstance(
                                getString(R.string.register_dialog_title_brand),
                                ((Mensagem) erro).realmGet$mensagem());
                        alertaDialog.show(getSupportFragmentManager(), null);
                    }
                },
                new WebServiceInterface.OnFailure() {
                    @Override
                    public void onFailure(Object falha) {
                        Util.mostrarToast(getApplicationContext(),
                                getString(R.string.all_internet_error));
                    }
                },
                new WebServiceInterface.OnFinally() {
                    @Override
                    public void onFinally() {
                        // Calling obterModelos from the finally step means models are requested
                        // whether the brand call succeeded, returned an error or failed.
                        obterModelos();
                    }
                });
    }

    /**
     * Runs only as the continuation of obterMarcas and depends on progresso having been created
     * there.
     */
    final void obterModelos() {
        ModeloService.obterModelo(new WebServiceInterface.OnSuccess() {
                    @Override
                    public void onSuccess(Object resposta) {
                        // Same pattern as the brands: the ids of the received models are collected
                        // first and then handed to the removal call.
                        List<Modelo> response = (List<Modelo>) resposta;
                        Integer[] modelos = Stream.of(response).map(new Function<Modelo, Integer>() {
                            @Override
                            public Integer apply(Modelo modelo) {
                                return modelo.getId();
                            }
                        }).toList().toArray(new Integer[0]);

                        ModeloRepository.removerTodosModelos(modelos);
                        ModeloRepository.salvar(response);
                    }
                },
                new WebServiceInterface.OnError() {
                    @Override
                    public void onError(Object erro) {
                        // Shows the server's message under the model title.
                        AlertaDialog alertaDialog = AlertaDialog.newInstance(
                                getString(R.string.register_dialog_title_model),
                                ((Mensagem) erro).realmGet$mensagem());
                        alertaDialog.show(getSupportFragmentManager(), null);
                    }
                },
                new WebServiceInterface.OnFailure() {
                    @Override
                    public void onFailure(Object falha) {
                        Util.mostrarToast(getApplicationContext(),
                                getString(R.string.all_internet_error));
                    }
                },
                new WebServiceInterface.OnFinally() {
                    @Override
                    public void onFinally() {
                        // Closes the dialog opened in obterMarcas and then opens the vehicle
                        // screen, whatever the outcome of the model request.
                        progresso.dismiss();
                        abrirCadastroVeiculo();
                    }
                });
    }

    private void abrirCadastroVeiculo() {
        // The register screen is not finished here, so it stays below the vehicle screen in the
        // back stack.
        Intent intent = new Intent(this, CadastrarVeiculoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemSelecionado(Object item) {
        // Casts the selection to Idioma and stores its id, but the next register click replaces it
        // with the device language.
        usuario.setIdioma(((Idioma) item).getId());
    }

}
