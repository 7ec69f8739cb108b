/*
 * A confirmation dialog for resetting the speed: the reset button opens an AlertaDialog with the
 * reset title and message and then closes itself, while cancel and the close text only close it.
 * onCreateView inflates the layout with no title bar and a transparent window, and onViewCreated
 * makes this dialog the click listener of all three views.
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

public class ResetarSpeedDialog extends BaseDialog {

  public ResetarSpeedDialog() {
  }

  public static ResetarSpeedDialog newInstance() {
    return new ResetarSpeedDialog();
  }


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Window window = getDialog().getWindow();
    if(window != null) {
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    return inflater.inflate(R.layout.fragment_dialog_resetar_speed, container, false);
  }

  @Override
  public void onItemClick(View view) {
    int item = view.getId();
    if(item == R.id.btn_resetar) {
      AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.reset_speed_dialog_title),
                                                           getString(R.string.reset_speed_dialog_message));
      // The new dialog is shown through this dialog's fragment manager, with no tag, before
      // fecharDialog runs.
      alertaDialog.show(getFragmentManager(), null);
      fecharDialog();
    }

    if(item == R.id.btn_cancelar) {
      fecharDialog();
    }

    if(item == R.id.tv_fechar_fragment) {
      fecharDialog();
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    iniciarComponentes(view);
  }

  /**
   * Each of these ids must exist in fragment_dialog_resetar_speed; findViewById would return null
   * otherwise and the setOnClickListener calls would throw.
   */
  private void iniciarComponentes(View view) {
    Button btnResetar = view.findViewById(R.id.btn_resetar);
    Button btnCancelar = view.findViewById(R.id.btn_cancelar);
    TextView btnFechar = view.findViewById(R.id.tv_fechar_fragment);

    btnResetar.setOnClickListener(this);
    btnCancelar.setOnClickListener(this);
    btnFechar.setOnClickListener(this);
  }
}
