/*
 * Shows a confirmation prompt whose title, message and optional button labels travel in the
 * arguments bundle, while the success and cancel callbacks live only in fields. The three
 * factories differ in what they fill: the first sets title, message and success callback, the
 * second adds an ok label, and the third adds a cancel label and cancel callback. The ok button
 * runs onSucesso, the cancel button runs onCancelado when set, and the close text runs neither,
 * each then closing. show is overridden to add the dialog only when not already added and to drop
 * an IllegalStateException from the commit.
 */
package br.com.alritor.speedbooster.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.interfaces.OnOpcaoAlertaCancelado;
import br.com.alritor.speedbooster.interfaces.OnOpcaoAlertaSucesso;

public class OpcoesAlertaDialog extends BaseDialog {

	private OnOpcaoAlertaSucesso onSucesso;
	private OnOpcaoAlertaCancelado onCancelado;
	private Button btnOk;
	private Button btnCancelar;
	private static final String TITULO = "titulo";
	private static final String MENSAGEM = "mensagem";
	private static final String BTN_SUCESSO = "btnSucesso";
	private static final String BTN_CANCELADO = "btnCancelar";
	
	/**
	 * No button labels are stored, so the layout's default texts remain. onCancelado stays null,
	 * so cancel only closes.
	 */
	public static OpcoesAlertaDialog newInstance(String titulo, String mensagem, OnOpcaoAlertaSucesso listener) {
		OpcoesAlertaDialog frag = new OpcoesAlertaDialog();
		frag.setListener(listener);

		Bundle bundle = new Bundle();
		bundle.putString(TITULO, titulo);
		bundle.putString(MENSAGEM, mensagem);
		
		frag.setArguments(bundle);

		return frag;
	}

	private void setListener(OnOpcaoAlertaSucesso listener) {
		this.onSucesso = listener;	
	}
	
	/**
	 * Only the ok label is overridden. The cancel button keeps its default text and has no
	 * callback.
	 */
	public static OpcoesAlertaDialog newInstance(String titulo, String mensagem, String btnSucesso, OnOpcaoAlertaSucesso listener) {
		OpcoesAlertaDialog frag = new OpcoesAlertaDialog();
		frag.setListener(listener);

		Bundle bundle = new Bundle();
		bundle.putString(TITULO, titulo);
		bundle.putString(MENSAGEM, mensagem);
		bundle.putString(BTN_SUCESSO, btnSucesso);
		
		frag.setArguments(bundle);

		return frag;
	}
	
	/**
	 * This is the only factory that sets a cancel callback and a cancel label.
	 */
	public static OpcoesAlertaDialog newInstance(String titulo, String mensagem, 
			String btnSucesso, String btnCancelar, @NonNull OnOpcaoAlertaSucesso onSucesso, @NonNull OnOpcaoAlertaCancelado onCancelado) {
		
		OpcoesAlertaDialog frag = new OpcoesAlertaDialog();
		
		frag.setListener(onSucesso, onCancelado);

		Bundle bundle = new Bundle();
		bundle.putString(TITULO, titulo);
		bundle.putString(MENSAGEM, mensagem);
		bundle.putString(BTN_SUCESSO, btnSucesso);
		bundle.putString(BTN_CANCELADO, btnCancelar);
		
		frag.setArguments(bundle);

		return frag;
	}
	
	private void setListener(OnOpcaoAlertaSucesso onSucesso, OnOpcaoAlertaCancelado onCancelado) {
		this.onSucesso = onSucesso;	
		this.onCancelado = onCancelado;	
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Window window = getDialog().getWindow();
		if (window != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
		}

		View view = inflater.inflate(R.layout.fragment_dialog_opcoes_alerta,
				container, false);

		return view;
	}

	@Override
	public void onItemClick(View view) {

		int item = view.getId();
		
		// The callback runs before the dialog closes, so it still executes while the dialog is
		// attached.
		if(item == R.id.btn_ok){
			
			if(onSucesso!=null) {
				onSucesso.onSucesso();
			}
			
			fecharDialog();
		}
		
		// The close text dismisses without calling either callback.
		if(item == R.id.tv_fechar_fragment){
			fecharDialog();
		}
		
		if(item == R.id.btn_cancelar){
			if(onCancelado!=null) {
				onCancelado.onCancelado();
			}
			
			fecharDialog();
		}
		
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Rebuilt by the system (rotation, process restart) the callbacks are not kept: closes,
		// rather than answering the buttons with nothing.
		if (savedInstanceState != null) {
			fecharDialog();
			return;
		}
		iniciarComponentes(view);

	}

	private void iniciarComponentes(View view) {
		btnOk = (Button) view.findViewById(R.id.btn_ok);
		btnCancelar = (Button) view.findViewById(R.id.btn_cancelar);
		
		TextView btnFechar = (TextView) view.findViewById(R.id.tv_fechar_fragment);
		
		TextView tvTitulo = (TextView) view.findViewById(R.id.tv_titulo);
		TextView tvMensagem = (TextView) view.findViewById(R.id.tv_mensagem);
		
		// The dialog itself is the listener for ok, cancel and close.
		btnOk.setOnClickListener(this);
		btnFechar.setOnClickListener(this);
		btnCancelar.setOnClickListener(this);
		
		Bundle bundle = getArguments();
		
		if(bundle!=null){
			tvTitulo.setText(bundle.getString(TITULO));
			tvMensagem.setText(bundle.getString(MENSAGEM));	
		}
		
		// This has to run after btnOk and btnCancelar are assigned above, because it writes their
		// texts.
		aplicarMensagens();
	}
	
	private void aplicarMensagens(){
		Bundle bundle = getArguments();
		
		if(bundle!=null){		
			String sucesso = bundle.getString(BTN_SUCESSO);
			String cancelado = bundle.getString(BTN_CANCELADO);
			
			// TextUtils.isEmpty is true for both null and "". A key absent from the bundle, as
			// with the first factory, or an empty label keeps the layout's text. For example,
			// newInstance(t, m, "Sim", l) renames only ok to "Sim".
			if(!TextUtils.isEmpty(sucesso)){
				btnOk.setText(sucesso);
			}
			
			if(!TextUtils.isEmpty(cancelado)){
				btnCancelar.setText(cancelado);
			}
		}
	}
	
	@Override
	public void show(final FragmentManager manager, final String tag) {
		try {
			// The isAdded check keeps a second show on the same instance from adding it twice.
			if (!isAdded()) {
				final FragmentTransaction ft = manager.beginTransaction();
				ft.add(this, tag);
				// commit throws IllegalStateException after the manager has saved its state. The
				// catch drops it, so in that case the dialog is simply not shown.
				ft.commit();
			}
		} catch (final IllegalStateException e) {
		}
	}
	
}
