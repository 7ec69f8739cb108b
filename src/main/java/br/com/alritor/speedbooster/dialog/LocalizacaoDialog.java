/*
 * Prompts the user to turn on location. The cancel button and the close text just dismiss the
 * dialog, while the activate button opens the system location source settings screen and then
 * dismisses. The dialog holds no state, so the factory takes no arguments.
 */
package br.com.alritor.speedbooster.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;

public class LocalizacaoDialog extends BaseDialog {
	
	public static LocalizacaoDialog newInstance() {
		return new LocalizacaoDialog();
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// If there is no window, the title removal and transparent background are skipped.
		Window window = getDialog().getWindow();
		if(window != null){
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));	
		}
		
		View view = inflater.inflate(R.layout.fragment_dialog_localizacao,
				container, false);
		
		return view;
	}
	
	@Override
	public void onItemClick(View view) {
		
		int item = view.getId();
		
		// Each id is checked independently. Every handled click ends in fecharDialog.
		if(item == R.id.btn_cancelar){
			fecharDialog();
		}
		
		if(item == R.id.tv_fechar_fragment){
			fecharDialog();
		}
		
		if(item == R.id.btn_ativar_localizacao) {
			// The settings screen is started before the dialog closes, so the user returns to the
			// screen beneath rather than to this prompt.
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			fecharDialog();
		}

	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		iniciarComponentes(view);
	}
	
	private void iniciarComponentes(View view){
		Button btnAtivarLocalizacao = (Button) view.findViewById(R.id.btn_ativar_localizacao);
		// The dialog itself is registered as the click listener for all three views.
		btnAtivarLocalizacao.setOnClickListener(this);
		
		Button btnCancelar = (Button) view.findViewById(R.id.btn_cancelar);
		btnCancelar.setOnClickListener(this);
		
		TextView btnFechar = (TextView) view.findViewById(R.id.tv_fechar_fragment);
		btnFechar.setOnClickListener(this);
	}
	
}
