/*
 * Shows a map marker's title and snippet (its address) and offers a route to its position. The
 * marker and fragment are kept only in fields. The fragment supplies the Context for the package
 * manager lookup and the toast. gerarRota builds a navigation URI from the marker's coordinates
 * and opens it in the maps app when something can handle it, or shows an error toast otherwise.
 */
package br.com.alritor.speedbooster.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import br.com.alritor.speedbooster.util.Util;

import com.google.android.gms.maps.model.Marker;

public class MarkerRevendaDialog extends BaseDialog {

	private Marker marker;
	private Fragment fragment;
	
	/**
	 * The fragment must be non-null, because gerarRota calls fragment.getContext() on both
	 * branches.
	 */
	public static MarkerRevendaDialog newInstance(Marker marker, Fragment fragment) {
		
		MarkerRevendaDialog frag = new MarkerRevendaDialog();

		frag.setMarker(marker);
		frag.setFragment(fragment);
		
		return frag;
	}

	private void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	private void setMarker(Marker marker) {
		this.marker = marker;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Window window = getDialog().getWindow();
		if(window != null){
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));	
		}
		
		View view = inflater.inflate(R.layout.fragment_dialog_marker,
				container, false);
		
		return view;
	}
	
	@Override
	public void onItemClick(View view) {

		int item = view.getId();
		
		// Generating a route does not close the dialog. Only cancel does.
		if(item == R.id.btn_gerar_rota){
			gerarRota();
		}
		
		if(item == R.id.btn_cancelar){
			fecharDialog();
		}
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Rebuilt by the system (rotation, process restart) the marker is not kept: closes.
		if (marker == null) {
			fecharDialog();
			return;
		}
		iniciarComponentes(view);
		
	}

	private void iniciarComponentes(View view){
		
		Button btnGerarRota = (Button) view.findViewById(R.id.btn_gerar_rota);
		btnGerarRota.setOnClickListener(this);
		
		Button btnCancelar = (Button) view.findViewById(R.id.btn_cancelar);
		btnCancelar.setOnClickListener(this);
		
		TextView tvTitulo = (TextView) view.findViewById(R.id.tv_titulo);
		// The marker's title fills the heading, and its snippet fills the address line.
		tvTitulo.setText(marker.getTitle());
		
		TextView tvEndereco = (TextView) view.findViewById(R.id.tv_endereco);
		tvEndereco.setText(marker.getSnippet());

		
	}
	
	private void gerarRota(){
		
		// The coordinates are concatenated as doubles. For example, latitude -23.5 and longitude
		// -46.6 give "google.navigation:q=-23.5,-46.6".
		Uri gmmIntentUri = Uri.parse("google.navigation:q="+marker.getPosition().latitude+","+marker.getPosition().longitude);
		
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

		// If any installed activity resolves the intent, it is restricted to the maps package and
		// started. Otherwise a toast reports the error.
		if (mapIntent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
			
			mapIntent.setPackage("com.google.android.apps.maps");
		    
		    startActivity(mapIntent);
		    
		} else {
			Util.mostrarToast(fragment.getContext(), getString(R.string.marker_toast_error_google));
		}
		
	}

}
