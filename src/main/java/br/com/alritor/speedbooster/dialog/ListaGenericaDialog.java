/*
 * Shows a titled, searchable pick-list and reports the row the user chooses. The factories put the
 * title into the arguments bundle, while the list, the owning fragment and the target text view
 * are held only in fields. When the view is created, iniciarFiltro copies every item into
 * listaFiltrada, which backs the adapter. Typing in the filter field schedules filtrarLista 200 ms
 * later, cancelling any pending run. Tapping a row writes its text into the edit text or text
 * view, notifies the fragment or else the host activity, and closes the dialog.
 */
package br.com.alritor.speedbooster.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;

import java.util.ArrayList;
import java.util.List;

public class ListaGenericaDialog extends BaseDialog {

	private static final String TITULO = "titulo";

	/**
	 * The adapter is built over this exact list object, and filtrarLista refills it in place
	 * before calling notifyDataSetChanged. If it were reassigned after popularLista, the adapter
	 * would keep showing the old list.
	 */
	private List<IListaGenericaItem> listaFiltrada;
	private TextInputEditText editText;
	private TextView textView;
	/**
	 * Each element is cast to IListaGenericaItem when read, so an element of another type throws
	 * ClassCastException in iniciarFiltro or filtrarLista.
	 */
	private List<?> lista;
	private Fragment fragment;
	private TextView tvListaVazia;
	private ListView lvFiltro;
	private ArrayAdapter<IListaGenericaItem> adapter;

	/**
	 * filtrar reads pesquisa when it runs, not when it was posted, so it always filters by the
	 * latest typed text.
	 */
	private Runnable filtrar;
	private Handler handler;
	private String pesquisa;

	/**
	 * Only one of editText and textView is set per instance. The row click prefers editText, so
	 * this overload leaves textView null.
	 */
	public static ListaGenericaDialog newInstance(String titulo,
			List<IListaGenericaItem> lista, Fragment fragment,
			TextInputEditText view) {

		ListaGenericaDialog frag = new ListaGenericaDialog();

		Bundle bundle = new Bundle();
		bundle.putString(TITULO, titulo);

		frag.setLista(lista);
		frag.setArguments(bundle);
		frag.setFragment(fragment);
		frag.setEditText(view);

		return frag;
	}

	public static ListaGenericaDialog newInstance(String titulo,
			List<IListaGenericaItem> lista, Fragment fragment, TextView view) {

		ListaGenericaDialog frag = new ListaGenericaDialog();

		Bundle bundle = new Bundle();
		bundle.putString(TITULO, titulo);

		frag.setLista(lista);
		frag.setArguments(bundle);
		frag.setFragment(fragment);
		frag.setTextView(view);

		return frag;
	}

	private void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	private void setEditText(TextInputEditText view) {
		this.editText = view;
	}
	
	private void setTextView(TextView view) {
		this.textView = view;
	}

	private void setLista(List<?> lista) {
		this.lista = lista;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// If the dialog has no window, the title bar and background settings are skipped and only
		// the layout is inflated.
		Window window = getDialog().getWindow();
		if (window != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
		}

		View view = inflater.inflate(R.layout.fragment_dialog_lista_generica,
				container, false);

		return view;
	}

	@Override
	public void onItemClick(View view) {

		int item = view.getId();

		// The two checks are independent, and both ids lead to the same close.
		if (item == R.id.btn_voltar) {
			fecharDialog();
		}

		if (item == R.id.tv_fechar_fragment) {
			fecharDialog();
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Rebuilt by the system (rotation, process restart) the list is not kept: closes.
		if (lista == null) {
			fecharDialog();
			return;
		}
		iniciarComponentes(view);

		popularLista();
	}

	private void iniciarComponentes(View view) {
		TextInputEditText etFiltro = (TextInputEditText) view
				.findViewById(R.id.et_filtro);
		
		lvFiltro = (ListView) view.findViewById(R.id.lv_filtro);
		// The ListView shows the android.R.id.empty view whenever the adapter holds zero items.
		// The same view is kept in tvListaVazia, so its text can be swapped later.
		lvFiltro.setEmptyView(view.findViewById(android.R.id.empty));
		lvFiltro.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		TextView tvTitulo = (TextView) view.findViewById(R.id.tv_titulo);
		tvTitulo.setText(pegarTituloBundle());
		
		TextView tvFecharFragment = (TextView) view
				.findViewById(R.id.tv_fechar_fragment);
		tvFecharFragment.setOnClickListener(this);

		Button btnVoltar = (Button) view.findViewById(R.id.btn_voltar);
		btnVoltar.setOnClickListener(this);

		tvListaVazia = (TextView) view.findViewById(android.R.id.empty);
		tvListaVazia.setText(getContext().getString(R.string.lv_vazia));

		// This must run before popularLista, because the adapter is constructed over
		// listaFiltrada, which would otherwise still be null.
		iniciarFiltro();
		
		// A no-argument Handler binds to the current thread's Looper, here the UI thread, so
		// filtrar runs where the adapter may be touched.
		handler = new Handler();

        filtrar = new Runnable() {
            @Override
            public void run() { filtrarLista(pesquisa);}};

        etFiltro.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                pesquisa = String.valueOf(charSequence);
                // Debounce: typing "a", "ab" and "abc" less than 200 ms apart cancels the first
                // two runs, and only one filter pass with "abc" happens.
                handler.removeCallbacks(filtrar);
                handler.postDelayed(filtrar, 200);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		
	}
	
	private String pegarTituloBundle(){
		Bundle bundle = getArguments();
		return bundle.getString(TITULO);
	}
	
	private void iniciarFiltro(){
		// Starts with every item in the original order, so the unfiltered list is shown before any
		// typing.
		listaFiltrada = new ArrayList<>();

		int size = lista.size();
		for(int i = 0; i < size; i++){
            IListaGenericaItem item = (IListaGenericaItem) lista.get(i);
			listaFiltrada.add(item);
		}
	}

	private void filtrarLista(String pesquisa){
		// limpa a lista de filtro
		listaFiltrada.clear();

		// Monta a lista filtrada
		int size = lista.size();
		for(int i = 0; i < size; i++){
            IListaGenericaItem item = (IListaGenericaItem) lista.get(i);
			// Case-insensitive substring match: "rua" matches "Rua das Flores". An empty search
			// matches every item, because contains("") is true.
			if(item.getItem().toLowerCase().contains(pesquisa.toLowerCase())) {
				listaFiltrada.add(item);
			}
		}

		// The "no match" text is only set here and is visible only while the list is empty, since
		// the empty view is hidden otherwise.
		if(listaFiltrada.size() == 0){
			tvListaVazia.setText(getContext().getString(R.string.lv_vazia_filtro));
		}

		adapter.notifyDataSetChanged();
	}
	
	private void popularLista() {

		// getView is overridden so each row shows getItem() of the element instead of its
		// toString().
		adapter = new ArrayAdapter<IListaGenericaItem>(getContext(),
				R.layout.item_lista_generica_dialog, android.R.id.text1,
				listaFiltrada) {
			@NonNull
			@Override
			public View getView(int position, @Nullable View convertView,
					@NonNull ViewGroup parent) {

				View view = super.getView(position, convertView, parent);

				TextView texto = (TextView) view
						.findViewById(android.R.id.text1);

                // The adapter field is read from inside its own anonymous class. This works
                // because getView only runs after setAdapter, by which point the field is
                // assigned.
                IListaGenericaItem parametro = adapter.getItem(position);

                if(parametro != null) {
                    texto.setText(parametro.getItem());
                }

				return view;
			}
		};

		lvFiltro.setAdapter(adapter);

		lvFiltro
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int i, long l) {

                        // The position indexes listaFiltrada, the adapter's backing list, so it
                        // matches the filtered row that was tapped, not the original list.
                        IListaGenericaItem parametroLista = listaFiltrada.get(i);

						if(editText != null){
							editText.setText(parametroLista.getItem());
						} else {
							textView.setText(parametroLista.getItem());
						}

						// The text is written first, then the callback fires, and the dialog
						// closes last.
						passarParametro(i);

						fecharDialog();
					}
				});

	}

	private void passarParametro(int position) {

		// A non-null fragment must implement IListaGenericaItemSelecionado, or the cast throws
		// ClassCastException. When it is null, the host activity must implement it instead. The
		// two checks are mutually exclusive.
		if (fragment != null) {
			((IListaGenericaItemSelecionado) fragment)
					.onItemSelecionado(listaFiltrada.get(position));
		}

		if (fragment == null) {
			((IListaGenericaItemSelecionado) getActivity())
					.onItemSelecionado(listaFiltrada.get(position));
		}

	}

	/**
	 * getItem supplies both the row text and the string the filter searches.
	 */
	public interface IListaGenericaItem{
        String getItem();
    }

    public interface IListaGenericaItemSelecionado {
        /**
         * Receives the selected IListaGenericaItem, passed as Object.
         */
        void onItemSelecionado(Object parametro);
    }
}
