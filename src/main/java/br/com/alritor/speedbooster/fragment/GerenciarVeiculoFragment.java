/*
 * Lists the user's stored vehicles with an empty-state placeholder, merges in guest vehicles from
 * the server, and downloads brands and then models before opening vehicle registration. When the
 * view is created, the list is filled from local data at once, then refilled after the guest sync
 * answers. The register button starts a chain: obterMarcas shows a progress dialog and, in its
 * last callback, calls obterModelos, whose last callback dismisses that dialog and opens the
 * registration screen. The progresso field is the state these two methods share.
 */
package br.com.alritor.speedbooster.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.adapter.VeiculoAdapter;
import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.interfaces.IFragmentListener;
import br.com.alritor.speedbooster.model.ConvidadoMockWeb;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.model.VeiculoWeb;
import br.com.alritor.speedbooster.repository.MarcaRepository;
import br.com.alritor.speedbooster.repository.ModeloRepository;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.repository.VeiculoRepository;
import br.com.alritor.speedbooster.service.ConviteService;
import br.com.alritor.speedbooster.service.MarcaService;
import br.com.alritor.speedbooster.service.ModeloService;
import br.com.alritor.speedbooster.util.Util;

import com.annimon.stream.Stream;

import java.util.List;

public class GerenciarVeiculoFragment extends BaseFragment {

    private static final short CADASTRAR_VEICULO = 10;
    private VeiculoAdapter adapter;
    private RecyclerView lvVeiculos;
    private LinearLayout llEmpty;
    /**
     * Created in obterMarcas and dismissed only in the last callback of obterModelos, so it stays
     * on screen across both downloads.
     */
    private ProgressDialog progresso;

    public static GerenciarVeiculoFragment newInstance(){ return new GerenciarVeiculoFragment();}

    @Override
    protected void onClickComponent(View v) {
        int viewId = v.getId();
        if(viewId == R.id.btn_cadastrar){
            obterMarcas();
        }
    }

    private void iniciarComponentes(View view) {
        lvVeiculos = (RecyclerView) view.findViewById(R.id.lv_veiculos);
        lvVeiculos.setHasFixedSize(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        lvVeiculos.setLayoutManager(layoutManager);

        DividerItemDecoration divider = new DividerItemDecoration(lvVeiculos.getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vertical_divider));
        lvVeiculos.addItemDecoration(divider);

        llEmpty = (LinearLayout) view.findViewById(R.id.empty);
        Button btnCadastrar = (Button) view.findViewById(R.id.btn_cadastrar);
        btnCadastrar.setOnClickListener(this);
    }

    private void popularAdapter() {
        List<Veiculo> veiculos = VeiculoRepository.obterVeiculos();
        // Tapping a vehicle opens its edit screen by id; the host activity must implement
        // IFragmentListener or the cast fails.
        adapter = new VeiculoAdapter(veiculos, (veiculo) -> {
            EditarVeiculoFragment editar = EditarVeiculoFragment.newInstance(veiculo.getId());
            ((IFragmentListener)getActivity()).abrirFragmentPilha(editar);
        });
        // A new adapter is built on every call, so each refill reflects the repository's current
        // contents.
        lvVeiculos.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Both views are reset to the list state first, so a later call with vehicles undoes an
        // earlier empty state.
        llEmpty.setVisibility(View.GONE);
        lvVeiculos.setVisibility(View.VISIBLE);

        // Null and zero-size results are treated alike and show the placeholder instead of the
        // list.
        if(veiculos == null || veiculos.size() == 0){
            llEmpty.setVisibility(View.VISIBLE);
            lvVeiculos.setVisibility(View.GONE);
        }
    }

    private void sincronizarVeiculos() {
        Usuario usuario = UsuarioRepository.obterUsuario();
        ConviteService.obterVeiculos(
                usuario.getCodapp(),
                sucesso -> {
                    // Stored guest vehicles are cleared before saving, so the server's list
                    // replaces them rather than piling duplicates on each sync.
                    VeiculoRepository.removerConvidado();
                    for(ConvidadoMockWeb mock: sucesso){
                        // Each entry becomes a local vehicle marked as a guest, carrying the
                        // owning user's name and codapp for display.
                        Veiculo veiculo = VeiculoWeb.converter(mock.realmGet$veiculo());
                        veiculo.setConvidado(true);
                        veiculo.setUsuarioHelper(mock.realmGet$usuario().getNome());
                        veiculo.setUsuarioIdHelper(mock.realmGet$usuario().getCodapp());
                        VeiculoRepository.salvarConvidado(veiculo);
                    }
                    popularAdapter();
                },
                erro -> {
                    // On an error response the stored guest vehicles are cleared and none are
                    // added, so the list is refilled without them.
                    VeiculoRepository.removerConvidado();
                    popularAdapter();
                },
                falha -> {
                    // falha de rede ignorada: mantém os veículos locais
                },
                () -> {

                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refills on any result, whatever the request or result code.
        popularAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gerenciar_veiculo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iniciarComponentes(view);
        // Local data is shown right away; sincronizarVeiculos refills the list again once the
        // server answers.
        popularAdapter();
        sincronizarVeiculos();
    }

    private void obterMarcas(){
        progresso = new ProgressDialog(getContext());
        progresso.setTitle(getString(R.string.manager_vehicle_progress_title));
        progresso.setMessage(getString(R.string.manager_vehicle_progress_message));
        progresso.show();
        MarcaService.obterMarca(
                (marcas) -> {
                    // Collects the received brand ids into an array for the repository, e.g.
                    // brands with ids 3 and 7 give {3, 7}.
                    Integer[] ids = Stream.of(marcas).map(marca -> marca.getId()).toList().toArray(new Integer[0]);
                    MarcaRepository.removerTodasMarcas(ids);
                    MarcaRepository.salvar(marcas);
                },
                (erro) -> {
                    // The server's error message is shown in a dialog titled for brands.
                    AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.manager_vehicle_dialog_brand_title), erro.realmGet$mensagem());
                    alertaDialog.show(getFragmentManager(), null);
                },
                (falha) -> {
                    Util.mostrarToast(getContext(), getString(R.string.all_internet_error));
                },
                () -> {
                    // Models are requested only from this last callback, so the two downloads run
                    // one after the other.
                    obterModelos();
                }
        );
    }

    /**
     * Depends on obterMarcas having created progresso first, since its last callback dismisses
     * that dialog.
     */
    final void obterModelos(){

        ModeloService.obterModelo(
                (modelos) -> {
                    // Same id collection as for brands, passed to the model repository before the
                    // models are saved.
                    Integer[] ids = Stream.of(modelos).map(modelo -> modelo.getId()).toList().toArray(new Integer[0]);
                    ModeloRepository.removerTodosModelos(ids);
                    ModeloRepository.salvar(modelos);
                },
                (erro) -> {
                  AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.manager_vehicle_dialog_model_title), erro.realmGet$mensagem());
                  alertaDialog.show(getFragmentManager(), null);
                },
                (falha) -> {
                    Util.mostrarToast(getContext(), getString(R.string.all_internet_error));
                },
                () -> {
                  // The dialog is closed before the registration screen is pushed onto the host's
                  // fragment stack.
                  progresso.dismiss();
                  abrirCadastroVeiculo();
                });
    }

    private void abrirCadastroVeiculo() {
        ((IFragmentListener)getActivity()).abrirFragmentPilha(CadastrarVeiculoFragment.newInstance());
    }

}
