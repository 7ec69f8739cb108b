/*
 * A password-recovery dialog: the user types an email that must be non-empty and well formed, and
 * the recover button sends it through UsuarioService.recuperarSenha behind a progress dialog.
 * Cancel and the close text both only close the dialog. onCreateView inflates the layout and
 * onViewCreated then wires the three views and the email field, so etEmail and progress are set
 * before any click can reach recuperar.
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
import br.com.alritor.speedbooster.service.UsuarioService;
import br.com.alritor.speedbooster.util.Util;

import java.io.IOException;

public class RecuperarSenhaDialog extends BaseDialog {

  private TextInputValidateEditText etEmail;
  private ProgressDialog progress;

  public RecuperarSenhaDialog() {
  }

  public static RecuperarSenhaDialog newInstance() {
    return new RecuperarSenhaDialog();
  }


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The title feature is requested before the layout is inflated because Android only accepts
    // window features before content is added; the transparent background lets the layout's own
    // shape show.
    Window window = getDialog().getWindow();
    if(window != null) {
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    return inflater.inflate(R.layout.fragment_dialog_recuperar_senha, container, false);
  }

  @Override
  public void onItemClick(View view) {
    int item = view.getId();
    if(item == R.id.btn_cancelar) {
     fecharDialog();
    }

    if(item == R.id.tv_fechar_fragment) {
      fecharDialog();
    }


    if(item == R.id.btn_recuperar) {
     recuperar();
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    iniciarComponentes(view);
  }

  private void iniciarComponentes(View view) {
    Button btnRecuperar = view.findViewById(R.id.btn_recuperar);
    btnRecuperar.setOnClickListener(this);

    Button btnCancelar = view.findViewById(R.id.btn_cancelar);
    btnCancelar.setOnClickListener(this);

    TextView btnFechar = view.findViewById(R.id.tv_fechar_fragment);
    btnFechar.setOnClickListener(this);

    etEmail = view.findViewById(R.id.et_email);
    etEmail.validateNullOrEmpty();
    etEmail.validateEmail();

    progress = new ProgressDialog(getContext());
    progress.setMessage(getString(R.string.recovery_password_progress_message));
    // Not cancelable, so back presses cannot hide it while the request runs; only the last
    // callback passed to recuperarSenha dismisses it.
    progress.setCancelable(false);
  }

  /**
   * Nothing happens while the email is invalid. Otherwise a reply whose message goes to the first
   * callback closes the dialog, while one going to the second only shows it and leaves the dialog
   * open for another try. An IOException is reported as a connection problem, any other failure as
   * a generic error, and the final callback hides the progress.
   */
  private void recuperar() {
    boolean formularioValido = validarFormulario();
    if(formularioValido) {
      progress.show();
      UsuarioService.recuperarSenha(etEmail.getText().toString(),
          (mensagem) -> {
            Util.mostrarToast(getContext(), mensagem.realmGet$mensagem());
            fecharDialog();
          },
          (mensagem) -> {
            Util.mostrarToast(getContext(), mensagem.realmGet$mensagem());
          },
          (falha) -> {
            if(falha instanceof IOException) {
              Util.mostrarToast(getContext(), getString(R.string.msg_falha_internet));
            } else {
              Util.mostrarToast(getContext(), getString(R.string.recovery_password_error));
            }
          },
          () -> progress.dismiss());
    }
  }

  private boolean validarFormulario() {
    return etEmail.isValid();
  }
}
