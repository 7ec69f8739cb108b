/*
 * Runs a vehicle registration screen. The user picks a brand on a horizontal carousel and a model
 * and year from list dialogs, and the fragment links the vehicle to a paired Bluetooth module
 * before saving it. setup builds the form, creates a Veiculo with a generated id and the stored
 * user, and calls conectar, which picks one paired device whose name contains "-AND" using the
 * rotating indiceBluetooth. cadastrar then sends the module three writes in turn (vehicle code
 * query, app code query, write of the user's code), and sincronizarVeiculo sends the vehicle to
 * the web service and saves it locally. Scrolling the carousel, or confirming a change, clears the
 * model and year chosen so far.
 */
package br.com.alritor.speedbooster.fragment;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.adapter.ItemSliderAdapter;
import br.com.alritor.speedbooster.bluetooth.Bluetooth;
import br.com.alritor.speedbooster.bluetooth.BluetoothConnection;
import br.com.alritor.speedbooster.bluetooth.BluetoothConnectionException;
import br.com.alritor.speedbooster.bluetooth.ModuloSpeedBooster;
import br.com.alritor.speedbooster.components.TextInputValidateEditText;
import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.dialog.ListaGenericaDialog;
import br.com.alritor.speedbooster.dialog.OpcoesAlertaDialog;
import br.com.alritor.speedbooster.interfaces.IFragmentListener;
import br.com.alritor.speedbooster.model.Ano;
import br.com.alritor.speedbooster.model.Marca;
import br.com.alritor.speedbooster.model.Modelo;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.model.VeiculoWeb;
import br.com.alritor.speedbooster.repository.MarcaRepository;
import br.com.alritor.speedbooster.repository.ModeloRepository;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.repository.VeiculoRepository;
import br.com.alritor.speedbooster.service.VeiculoService;
import br.com.alritor.speedbooster.util.Util;

import com.annimon.stream.Stream;
import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives choices from ListaGenericaDialog through onItemSelecionado. The form's views register
 * this fragment as their click listener, and onClickComponent tells the clicks apart by view id.
 */
public class CadastrarVeiculoFragment extends BaseFragment implements ListaGenericaDialog.IListaGenericaItemSelecionado {


    /**
     * The vehicle being built. setup creates it, onItemSelecionado fills it, and it loses its
     * model and speed booster code whenever the carousel settles or a change is confirmed.
     */
    private Veiculo veiculo;
    /**
     * Retry dialog for a failed connection. Its action cancels the current connection and calls
     * conectar again. setup creates it, and onDestroy uses it without a null check.
     */
    private OpcoesAlertaDialog opcoesAlertaDialog;
    private RecyclerView recyclerView;
    private ItemSliderAdapter itemSliderAdapter;
    private TextInputValidateEditText etModelo, etAno;
    /**
     * modelos holds the models of the brand at the selected carousel position and is replaced on
     * each selection. anos is filled once by carregarAnos.
     */
    private List<ListaGenericaDialog.IListaGenericaItem> modelos, anos;
    /**
     * Adapter index of the centred brand. It is -1 until the carousel reports a selection.
     */
    private int position = -1;
    /**
     * Set true when the carousel stops scrolling or the user confirms a change, so the next arrow
     * press moves without asking. Each arrow move sets it back to false.
     */
    private boolean permiteAlterar = false;

    private Bluetooth bluetooth;
    /**
     * Current connection to the chosen module. conectar cancels and interrupts any earlier one
     * before creating a new one.
     */
    private BluetoothConnection bluetoothConnection;
    /**
     * Device last picked by conectar. sincronizarVeiculo stores its address in the vehicle.
     */
    private BluetoothDevice bluetoothDevice;
    private ProgressDialog progresso;
    private Toolbar toolbar;
    /**
     * Request code for the system Bluetooth settings screen, matched in onActivityResult.
     */
    private static final int BLUETOOTH_SETTINGS = 998;


    /**
     * Position, in the filtered "-AND" device list, of the device to try. It is raised after a
     * failed check in cadastrar or by the delayed failure callback, so the next conectar targets
     * another module.
     */
    private int indiceBluetooth = 0;


    public static CadastrarVeiculoFragment newInstance() {
        return new CadastrarVeiculoFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reconnects for ENABLE_BLUETOOTH if Bluetooth is now on, and after the Bluetooth
        // settings if a module is now paired.
        if (requestCode == Bluetooth.ENABLE_BLUETOOTH && bluetooth.isEnabled()) {
            this.conectar();
        }
        if (requestCode == BLUETOOTH_SETTINGS && bluetooth.isEnabled() && bluetooth.hasDevicesPaireds()) {
            this.conectar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cadastrar_editar_veiculo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setup(view);
        configurarToolbar();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Pairs with the unregistration in onPause. The null check skips registration while no
        // Bluetooth helper exists.
        if (this.bluetooth != null)
            this.bluetooth.registerBroadcast();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen unregisters the receiver and cancels the live connection.
        if (this.bluetooth != null)
            this.bluetooth.unregisterBroadcast();

        if (this.bluetoothConnection != null)
            this.bluetoothConnection.cancel();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only an attached retry dialog is dismissed.
        if (this.opcoesAlertaDialog.isAdded())
            this.opcoesAlertaDialog.dismiss();
    }

    protected void setup(View view) {
        toolbar = view.findViewById(R.id.toolbar);

        // An empty list means no brands are stored. The alert tells the user, the carousel then
        // has no items, and so no model list is ever loaded.
        List<Marca> lista = MarcaRepository.obterMarcas();

        if (lista.size() == 0) {
            AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.titulo_conexao), getString(R.string.msg_conexao_cadastrar_veiculo));
            alertaDialog.show(getFragmentManager(), null);
        }

        itemSliderAdapter = new ItemSliderAdapter(lista, getContext());
        ImageView ivVoltar = view.findViewById(R.id.iv_voltar);
        ImageView ivAvancar = view.findViewById(R.id.iv_avancar);
        etModelo = view.findViewById(R.id.et_modelo);
        etAno = view.findViewById(R.id.et_ano);
        Button btnCadastrar = view.findViewById(R.id.btn_cadastrar);
        TextView tvCancelar = view.findViewById(R.id.tv_cancelar);

        etModelo.validateNullOrEmpty();
        etAno.validateNullOrEmpty();

        // One listener serves all six views. onClickComponent separates them by id.
        ivVoltar.setOnClickListener(this);
        ivAvancar.setOnClickListener(this);
        etModelo.setOnClickListener(this);
        etAno.setOnClickListener(this);
        btnCadastrar.setOnClickListener(this);
        tvCancelar.setOnClickListener(this);

        // New vehicle with a fresh code from Util.gerarCodigo, marked current and not guest, and
        // owned by the stored user.
        veiculo = new Veiculo();
        veiculo.setId(Util.gerarCodigo());
        veiculo.setAtual(true);
        veiculo.setConvidado(false);
        veiculo.setUsuario(UsuarioRepository.obterUsuario());

        this.carregarAnos();

        final CarouselLayoutManager layoutManager
                = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true);
        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        // Each time a brand settles in the centre, its position is stored and its models are
        // loaded for the model dialog. INVALID_POSITION is ignored, which leaves the earlier
        // position and models in place.
        layoutManager.addOnItemSelectionListener(adapterPosition -> {
            if (CarouselLayoutManager.INVALID_POSITION != adapterPosition) {
                position = adapterPosition;
                Marca marca = lista.get(adapterPosition);
                modelos = ModeloRepository.obterModelosPorMarca(marca.getId());
            }
        });

        recyclerView = view.findViewById(R.id.rv_slider);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(itemSliderAdapter);
        recyclerView.addOnScrollListener(new CenterScrollListener());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When scrolling stops, the model, year and the model's speed booster code are
                // cleared, since they belonged to the brand shown before. permiteAlterar is set so
                // the arrows move freely.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    etAno.setText("");
                    etModelo.setText("");
                    veiculo.setModelo(null);
                    veiculo.setSpeedBooster(null);
                    permiteAlterar = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });


        // Built once and reused by every connection failure in conectar. The retry action drops
        // the current connection before reconnecting.
        this.opcoesAlertaDialog = OpcoesAlertaDialog.newInstance(
                getString(R.string.register_vehicle_dialog_register_title),
                getString(R.string.texto_sem_comunicacao_speedbooster_instalado),
                getString(R.string.all_try_reconnect),
                () -> {
                    if (this.bluetoothConnection != null)
                        this.bluetoothConnection.cancel();

                    this.conectar();
                }
        );

        // Creates the Bluetooth helper and makes the first connection attempt. It runs after
        // opcoesAlertaDialog is built, because the failure path of conectar shows that dialog.
        conectarBluetooth();
    }

    private void configurarToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
    }

    private void carregarAnos() {
        anos = new ArrayList<>();
        anos.addAll(Ano.obterAnos());
    }

    //region Bluetooth

    private void conectarBluetooth() {
        // Of the four callbacks after the listener, the first does nothing, the second shows the
        // no-communication alert, the third asks to turn Bluetooth on and the fourth calls
        // conectar again.
        bluetooth = new Bluetooth(getActivity(),
                this,
                () -> {
                },
                () -> {
                    AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.register_vehicle_dialog_register_title), getString(R.string.texto_sem_comunicacao_speedbooster_instalado));
                    alertaDialog.show(getFragmentManager(), null);
                },
                () -> {
                    bluetooth.askForEnabled();
                },
                () -> {
                    this.conectar();
                });

        this.conectar();
    }

    /**
     * Makes sure Bluetooth is on and a device is paired, then opens a connection to one paired
     * module. With Bluetooth off, it alerts and asks to enable it. With nothing paired, it opens
     * the system Bluetooth settings with BLUETOOTH_SETTINGS, and onActivityResult calls back here
     * when the user returns.
     */
    final void conectar() {
        if (!bluetooth.isEnabled()) {
            AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.titulo_alerta_cadastro_veiculo), getString(R.string.register_vehicle_message_enable_bluetooth));
            alertaDialog.show(getFragmentManager(), null);

            bluetooth.askForEnabled();
        } else if (!bluetooth.hasDevicesPaireds()) {
            Util.mostrarToast(getContext(), getString(R.string.texto_pareamento_necessario_cadastro_veiculo));
            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivityForResult(intentOpenBluetoothSettings, BLUETOOTH_SETTINGS);
        } else if (bluetooth.hasDevicesPaireds()) {

            // Any previous connection is cancelled and interrupted before a new one is made.
            if (this.bluetoothConnection != null) {
                this.bluetoothConnection.cancel();
                this.bluetoothConnection.interrupt();
            }

            // Only paired devices with a non-null name containing "-AND" are candidates.
            List<BluetoothDevice> devices = Stream.of(bluetooth.getPairedDevices()).filter(blue -> blue.getName() != null && blue.getName().contains("-AND")).toList();

            // indiceBluetooth only grows on failures and is reset to 0 once it reaches the list
            // size.
            if (indiceBluetooth >= devices.size())
                indiceBluetooth = 0;

            // The loop leaves bluetoothDevice on the device at indiceBluetooth. For example, with
            // three devices and indiceBluetooth 1, it stops on the second. With an empty list,
            // nothing is assigned and bluetoothDevice keeps its previous value, which is null on
            // the first call.
            int i = 0;

            for (BluetoothDevice dev : devices) {
                 bluetoothDevice = dev;
                if (i == indiceBluetooth)
                    break;

                i++;
            }

            // With no device chosen, the user is sent to the Bluetooth settings, as in the
            // no-pairing branch.
            if(bluetoothDevice == null){
                Util.mostrarToast(getContext(), getString(R.string.texto_pareamento_necessario_cadastro_veiculo));
                Intent intentOpenBluetoothSettings = new Intent();
                intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(intentOpenBluetoothSettings, BLUETOOTH_SETTINGS);
            }else{
                // The first callback does nothing. The second posts work to the main thread 300 ms
                // later. That work shows the retry dialog only while the fragment has a fragment
                // manager, is not being removed, and the dialog is not already attached. It then
                // raises indiceBluetooth so that a retry targets the next device.
                bluetoothConnection = new BluetoothConnection(bluetoothDevice.getAddress(),
                        () -> {

                        },
                        () -> {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (getFragmentManager() != null && !this.opcoesAlertaDialog.isAdded()) {

                                    // show can throw IllegalStateException once the activity has
                                    // saved its state. The exception is caught and only logged.
                                    if (!this.opcoesAlertaDialog.isVisible() && !this.opcoesAlertaDialog.isAdded() && !this.isRemoving()) {
                                        try {
                                            this.opcoesAlertaDialog.show(getFragmentManager(), null);
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Raised only when the dialog was not already attached, so
                                    // repeated callbacks while it is showing do not skip several
                                    // devices.
                                    indiceBluetooth++;

                                }
                            }, 300);
                        });

                bluetoothConnection.start();
            }
        } else {
            AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.titulo_alerta_cadastro_veiculo), getString(R.string.register_vehicle_dialog_error_bluetooth_paired));
            alertaDialog.show(getFragmentManager(), null);
        }
    }
    //endregion

    @Override
    public void onItemSelecionado(Object item) {
        // A chosen model is reloaded from the repository by id, so the vehicle gets the stored
        // speed booster code and fuel; the dialog's own item is kept as the model. A chosen year
        // stores the Ano's item value.
        if (item instanceof Modelo) {
            Modelo modelo = ModeloRepository.obterModelo(((Modelo) item).getId());
            veiculo.setSpeedBooster(modelo.getSpeedbooster());
            veiculo.setModelo((Modelo) item);
            veiculo.setCombustivel(modelo.getCombustivel());
        }

        if (item instanceof Ano) {
            veiculo.setAno(((Ano) item).getItem());
        }
    }

    @Override
    protected void onClickComponent(View view) {
        // Each id is checked with its own if. A view has one id, so at most one branch runs per
        // click.
        int item = view.getId();

        if (item == R.id.iv_avancar) {
            this.avancarPosicao();
        }

        if (item == R.id.iv_voltar) {
            this.retrocederPosicao();
        }


        if (item == R.id.et_modelo) {
            // No model list is loaded while no brand was shown (no brands stored).
            if(modelos == null || modelos.size() == 0){
                AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.titulo_modelo_vazio), getString(R.string.mensagem_modelo_vazio));
                alertaDialog.show(getFragmentManager(), null);
            }else{
                // The dialog gets the model list, this fragment as receiver of the choice, and the
                // field it belongs to.
                ListaGenericaDialog listaGenericaDialog = ListaGenericaDialog.newInstance(getString(R.string.register_vehicle_dialog_title_model), modelos, this, etModelo);
                listaGenericaDialog.show(getFragmentManager(), null);
            }

        }

        if (item == R.id.et_ano) {
            // Year dialog over the fixed list loaded once by carregarAnos.
            ListaGenericaDialog listaGenericaDialog = ListaGenericaDialog.newInstance(getString(R.string.register_vehicle_dialog_title_year), anos, this, etAno);
            listaGenericaDialog.show(getFragmentManager(), null);
        }

        if (item == R.id.btn_cadastrar) {
            this.cadastrar();

        }

        if (item == R.id.tv_cancelar) {
            this.perguntarSobreCancelar();
        }
    }

    /**
     * If a model is chosen and a change is not yet allowed, it only asks for confirmation through
     * perguntarAlteracao. Otherwise it scrolls one brand forward and wraps from the last to the
     * first; with 5 brands, position 4 goes to 0.
     */
    private void avancarPosicao() {
        if (!TextUtils.isEmpty(etModelo.getText()) && permiteAlterar == false) {
            this.perguntarAlteracao();
        } else {
            permiteAlterar = false;
            if (position == itemSliderAdapter.getItemCount() - 1) {
                recyclerView.smoothScrollToPosition(0);
            } else {
                recyclerView.smoothScrollToPosition(position + 1);
            }

        }
    }

    /**
     * Mirror of avancarPosicao. From position 0 it wraps to the last brand, at count minus 1.
     */
    private void retrocederPosicao() {
        if (!TextUtils.isEmpty(etModelo.getText()) && permiteAlterar == false) {
            this.perguntarAlteracao();
        } else {
            permiteAlterar = false;
            if (position == 0) {
                recyclerView.smoothScrollToPosition(itemSliderAdapter.getItemCount() - 1);
            } else {
                recyclerView.smoothScrollToPosition(position - 1);
            }
        }
    }

    /**
     * Checks Bluetooth and the form, then talks to the module in order: it asks for the vehicle
     * code, asks for the app code, writes the user's code, and finally syncs the vehicle with the
     * server.
     */
    private void cadastrar() {
        if (!bluetooth.isEnabled()) {
            AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.register_vehicle_dialog_register_title), getString(R.string.register_vehicle_message_enable_bluetooth));
            alertaDialog.show(getFragmentManager(), null);

            bluetooth.askForEnabled();
        } else if (!bluetooth.hasDevicesPaireds()) {
            Util.mostrarToast(getContext(), getString(R.string.texto_pareamento_necessario_cadastro_veiculo));
            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivityForResult(intentOpenBluetoothSettings, BLUETOOTH_SETTINGS);
        } else {

            // With no connection yet, conectar is called first. The writes below then use
            // bluetoothConnection.
            if (bluetoothConnection == null) {
                this.conectar();
            }

            boolean formularioValido = this.validarFormulario();

            if (formularioValido) {
                try {
                    Usuario usuario = UsuarioRepository.obterUsuario();

                    // A one-element array lets the lambdas change the flag. Each later step reads
                    // it once the previous write returns, and goes on only if the callback has set
                    // it to true by then.
                    final boolean[] prosseguir = {false};

                    bluetoothConnection.write(ModuloSpeedBooster.QUAL_CODIGO_VEICULO, (String texto) -> {

                        // Keeps only the digits of the reply; for example, "v1234;" gives "1234".
                        // That value is compared with the chosen model's speed booster code, and a
                        // mismatch shows the options dialog naming the model.
                        String codigoVeiculo = texto.replaceAll("\\D", "");

                        if (!codigoVeiculo.equals(veiculo.getSpeedBooster())) {
                            this.mostrarOpcoes(veiculo.getModelo().getNome());
                        } else {
                            prosseguir[0] = true;
                        }

                    });

                    if (prosseguir[0]) {
                        bluetoothConnection.write(ModuloSpeedBooster.QUAL_CODIGO_APP, (String retorno) -> {
                            // Removes control characters U+0000 to U+001F, including \r and \n,
                            // and the reply's "c" and ";". "c" + a six-character code + ";" + CRLF
                            // then measures 6.
                            String codigoUsuario = retorno.replaceAll("[\0-\u001f]", "").replaceAll("^c|;$", "");

                            // A six-character code that does not contain the user's codapp shows
                            // the user error alert and stops registration. A reply of any other
                            // length lets it continue.
                            if (codigoUsuario.length() == Util.TAMANHO_CODIGO && !codigoUsuario.contains(usuario.getCodapp())) {
                                AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.register_vehicle_dialog_register_title), getString(R.string.register_vehicle_dialog_error_user));
                                alertaDialog.show(getFragmentManager(), null);

                                prosseguir[0] = false;
                            }
                        });
                    }

                    if (prosseguir[0]) {
                        // Writes the user's codapp in the module's command format, then syncs the
                        // vehicle when the module replies.
                        String codigo = ModuloSpeedBooster.gravarCodigo(usuario.getCodapp());
                        bluetoothConnection.write(codigo, (String retorno) -> {
                            this.sincronizarVeiculo();
                        });
                    }

                    // Any failed check moves indiceBluetooth on, so conectar drops the current
                    // connection and connects to the next paired "-AND" device.
                    if (!prosseguir[0]) {
                        indiceBluetooth++;
                        this.conectar();
                    }

                } catch (BluetoothConnectionException e) {
                    // A failed write is logged and conectar runs again. indiceBluetooth is not
                    // raised here, so it targets the same device index.
                    e.printStackTrace();
                    this.conectar();
                }
            }
        }
    }

    final void perguntarSobreCancelar() {
        // Yes goes back through the activity; no does nothing.
        OpcoesAlertaDialog alertaDialog = OpcoesAlertaDialog.newInstance(getString(R.string.register_vehicle_dialog_register_title), getString(R.string.register_vehicle_dialog_cancel_message), getString(R.string.all_yes), getString(R.string.all_no), () -> getActivity().onBackPressed(), () -> {
        });
        alertaDialog.show(getFragmentManager(), null);
    }

    private void perguntarAlteracao() {
        // Confirming clears model, year and code, as the scroll listener does, and sets
        // permiteAlterar so the next arrow press moves. It does not scroll by itself.
        OpcoesAlertaDialog opcoes = OpcoesAlertaDialog.newInstance(getString(R.string.register_vehicle_dialog_change_title),
                getString(R.string.register_vehicle_dialog_change_message),
                () -> {
                    etAno.setText("");
                    etModelo.setText("");
                    veiculo.setModelo(null);
                    veiculo.setSpeedBooster(null);
                    permiteAlterar = true;
                });
        opcoes.show(getFragmentManager(), null);
    }

    private boolean validarFormulario() {

        // Both fields use the non-empty check set up in setup. && stops at the first invalid
        // field, so etAno is not checked when etModelo fails.
        return etModelo.isValid() && etAno.isValid();
    }


    private void mostrarOpcoes(String modeloVeiculo) {
        // The positive option does nothing. The negative option asks whether to cancel the
        // registration.
        OpcoesAlertaDialog alertaDialog = OpcoesAlertaDialog.newInstance(getString(R.string.register_vehicle_dialog_register_title), getString(R.string.register_vehicle_dialog_error_vehicle, modeloVeiculo), getString(R.string.register_vehicle_dialog_error_option_positive), getString(R.string.register_vehicle_dialog_error_option_negative), () -> {

        }, () -> this.perguntarSobreCancelar());
        alertaDialog.show(getFragmentManager(), null);
    }

    private void sincronizarVeiculo() {
        // The progress dialog stays up until the service's last callback dismisses it.
        progresso = new ProgressDialog(getContext());
        progresso.setTitle(getString(R.string.register_vehicle_progress_title));
        progresso.setMessage(getString(R.string.register_vehicle_progress_message));
        progresso.show();

        // bluetoothDevice is the device chosen by the last conectar.
        veiculo.setBluetoothMac(bluetoothDevice.getAddress());

        List<VeiculoWeb> lista = new ArrayList<>();

        // The vehicle is sent as a one-item list of its web form.
        VeiculoWeb web = VeiculoWeb.parse(this.veiculo);
        lista.add(web);

        VeiculoService.cadastrar(lista,
                (resposta) -> {
                    // On success the vehicle is saved locally and the manage-vehicles screen
                    // opens.
                    VeiculoRepository.salvar(veiculo);
                    Util.mostrarToast(getContext(), getString(R.string.register_vehicle_message_registered_successfully));
                    ((IFragmentListener) getActivity()).abrirFragment(GerenciarVeiculoFragment.newInstance());
                },
                (erro) -> {
                    // On an error reply, only the message is shown and the screen stays open.
                    Util.mostrarToast(getContext(), erro.getMensagem());
                },
                (falha) -> {
                    // On a failure the vehicle is still saved, flagged offline, and the flow
                    // continues as on success.
                    veiculo.setOffline(true);
                    VeiculoRepository.salvar(veiculo);
                    Util.mostrarToast(getContext(), getString(R.string.register_vehicle_message_registered_successfully));
                    ((IFragmentListener) getActivity()).abrirFragment(GerenciarVeiculoFragment.newInstance());
                },
                () -> {
                    progresso.dismiss();
                });
    }

}
