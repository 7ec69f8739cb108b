/*
 * Registers a vehicle: the user picks a brand on a carousel, then a model and a year from list
 * dialogs, and the choice is bound to a paired Bluetooth module. setup builds the carousel and
 * creates a Veiculo with a generated id for the stored user. It then opens a connection through
 * conectarBluetooth and conectar. On register, cadastrar uses the open BluetoothConnection to
 * check that the module's vehicle code matches the chosen model and that the module is not tied to
 * another user's code. It then writes the user's code, and sincronizarVeiculo sends the vehicle to
 * VeiculoService and saves it in VeiculoRepository. A failed check advances indiceBluetooth so the
 * next conectar picks another paired device.
 */
package br.com.alritor.speedbooster;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.alritor.speedbooster.adapter.ItemSliderAdapter;
import br.com.alritor.speedbooster.bluetooth.Bluetooth;
import br.com.alritor.speedbooster.bluetooth.BluetoothConnection;
import br.com.alritor.speedbooster.bluetooth.BluetoothConnectionException;
import br.com.alritor.speedbooster.bluetooth.ModuloSpeedBooster;
import br.com.alritor.speedbooster.components.TextInputValidateEditText;
import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.dialog.ListaGenericaDialog;
import br.com.alritor.speedbooster.dialog.OpcoesAlertaDialog;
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

public class CadastrarVeiculoActivity extends BaseActivity implements ListaGenericaDialog.IListaGenericaItemSelecionado {

    private ItemSliderAdapter itemSliderAdapter;
    private RecyclerView recyclerView;
    /**
     * Both fields are made required in setup, and validarFormulario reads their validity before
     * any module write.
     */
    private TextInputValidateEditText etModelo, etAno;
    private Veiculo veiculo;
    /**
     * modelos stays null until the carousel first settles on a brand, so a click on the model
     * field before that shows the empty-model alert. anos is filled once by carregarAnos.
     */
    private List<ListaGenericaDialog.IListaGenericaItem> modelos, anos;
    private Bluetooth bluetooth;
    private BluetoothConnection bluetoothConnection;
    private ProgressDialog progresso;
    /**
     * Adapter index of the centred brand; -1 until the carousel reports a valid selection.
     */
    private int position = -1;
    private static final int BLUETOOTH_SETTINGS = 998;
    /**
     * Set true when the carousel stops scrolling or when the user confirms a change. The arrow
     * handlers reset it to false, so after a model has been chosen, the next arrow press asks for
     * confirmation again.
     */
    private boolean permiteAlterar = false;
    /**
     * Device chosen by conectar; sincronizarVeiculo copies its MAC address into the vehicle.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Position among paired devices whose name contains "-AND". It is incremented when a
     * connection fails or a module check fails, and conectar wraps it back to 0.
     */
    private int indiceBluetooth = 0;
    private OpcoesAlertaDialog opcoesAlertaDialog;


    @Override
    protected int getContentView() {
        return R.layout.activity_cadastrar_veiculo;
    }

    @Override
    protected void setup() {

        // An empty brand list only triggers the connection alert; setup continues, so the carousel
        // is simply empty.
        List<Marca> lista = MarcaRepository.obterMarcas();

        itemSliderAdapter = new ItemSliderAdapter(lista, getApplicationContext());

        if(lista.size() == 0){
            AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.titulo_conexao),
                    getString(R.string.msg_conexao_cadastrar_veiculo));
            alertaDialog.show(getSupportFragmentManager(), null);
        }

        ImageView ivVoltar     = (ImageView) findViewById(R.id.iv_voltar);
        ImageView ivAvancar    = (ImageView) findViewById(R.id.iv_avancar);
        etModelo                = (TextInputValidateEditText) findViewById(R.id.et_modelo);
        etAno                   = (TextInputValidateEditText) findViewById(R.id.et_ano);
        Button btnCadastrar     = (Button) findViewById(R.id.btn_cadastrar);
        TextView tvCancelar     = (TextView) findViewById(R.id.tv_cancelar);

        etModelo.validateNullOrEmpty();
        etAno.validateNullOrEmpty();

        ivVoltar.setOnClickListener(this);
        ivAvancar.setOnClickListener(this);
        etModelo.setOnClickListener(this);
        etAno.setOnClickListener(this);
        btnCadastrar.setOnClickListener(this);
        tvCancelar.setOnClickListener(this);

        veiculo = new Veiculo();
        // Id, current flag, guest flag and owner are fixed here; the model, speed-booster code,
        // fuel and year come later from onItemSelecionado.
        veiculo.setId(Util.gerarCodigo());
        veiculo.setAtual(true);
        veiculo.setConvidado(false);
        veiculo.setUsuario(UsuarioRepository.obterUsuario());

        carregarAnos();

        final CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true);

        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());

        // Ao centralizar uma marca, carrega os modelos dela
        layoutManager.addOnItemSelectionListener(adapterPosition -> {
            if (CarouselLayoutManager.INVALID_POSITION != adapterPosition) {
                position = adapterPosition;
                Marca marca = lista.get(adapterPosition);
                modelos = ModeloRepository.obterModelosPorMarca(marca.getId());

            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.rv_slider);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(itemSliderAdapter);

        recyclerView.addOnScrollListener(new CenterScrollListener());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    // Any finished scroll, including one started by the arrows, clears the model
                    // and year, so a model can never stay paired with a brand it doesn't belong
                    // to.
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

        // Built once and reused by every connection failure. Its action drops the current
        // connection before calling conectar, so only one connection is open at a time.
        opcoesAlertaDialog = OpcoesAlertaDialog.newInstance(getString(R.string.titulo_alerta_cadastro_veiculo),
                getString(R.string.texto_sem_comunicacao_speedbooster_instalado),
                getString(R.string.all_try_reconnect),
                () -> {
                    if(bluetoothConnection != null){
                        bluetoothConnection.cancel();
                    }
                    conectar();
                });

        // Creates the Bluetooth helper first, because conectar and cadastrar call into it.
        conectarBluetooth();
    }

    @Override
    protected void onItemClick(View view) {
        int item = view.getId();
        // Ids are distinct, so at most one branch runs per click.
        if (item == R.id.iv_avancar) avancarPosicao();
        if (item == R.id.iv_voltar) retrocederPosicao();
        if (item == R.id.et_modelo) {

            if(modelos == null || modelos.size() == 0){
                AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.titulo_modelo_vazio),
                        getString(R.string.mensagem_modelo_vazio));
                alertaDialog.show(getSupportFragmentManager(), null);
            } else {
                ListaGenericaDialog listaGenericaDialog = ListaGenericaDialog.newInstance(getString(R.string.register_vehicle_dialog_title_model), modelos, null, etModelo);
                listaGenericaDialog.show(getSupportFragmentManager(), null);
            }

        }
        if (item == R.id.et_ano) {
            ListaGenericaDialog listaGenericaDialog = ListaGenericaDialog.newInstance(getString(R.string.register_vehicle_dialog_title_year), anos, null, etAno);
            listaGenericaDialog.show(getSupportFragmentManager(), null);
        }
        if (item == R.id.btn_cadastrar) cadastrar();
        if (item == R.id.tv_cancelar) perguntarSobreCancelar();
    }

    private void avancarPosicao() {
        // A filled model field with permiteAlterar false means a model was chosen since the last
        // confirmation, so the user is asked before the scroll wipes it.
        if (!TextUtils.isEmpty(etModelo.getText()) && !permiteAlterar) {
            perguntarAlteracao();
        } else {
            permiteAlterar = false;
            // Wraps around: with 5 brands, position 4 scrolls to 0, and any other position scrolls
            // to position + 1.
            if (position == itemSliderAdapter.getItemCount() - 1)
                recyclerView.smoothScrollToPosition(0);
            else recyclerView.smoothScrollToPosition(position + 1);
        }
    }

    private void retrocederPosicao() {
        if (!TextUtils.isEmpty(etModelo.getText()) && !permiteAlterar) {
            perguntarAlteracao();
        } else {
            permiteAlterar = false;
            // Wraps the other way: position 0 scrolls to the last brand, for example 4 when there
            // are 5.
            if (position == 0)
                recyclerView.smoothScrollToPosition(itemSliderAdapter.getItemCount() - 1);
            else recyclerView.smoothScrollToPosition(position - 1);
        }
    }

    private void cadastrar() {

        // The same Bluetooth-off and no-pairing checks as in conectar, so registering can itself
        // prompt the user to fix the Bluetooth state.
        if (!bluetooth.isEnabled()) {
            AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.titulo_alerta_cadastro_veiculo),
                    getString(R.string.register_vehicle_message_enable_bluetooth));
            alertaDialog.show(getSupportFragmentManager(), null);
            bluetooth.askForEnabled();
        } else if (!bluetooth.hasDevicesPaireds()) {
            Util.mostrarToast(CadastrarVeiculoActivity.this, getString(R.string.texto_pareamento_necessario_cadastro_veiculo));
            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivityForResult(intentOpenBluetoothSettings, BLUETOOTH_SETTINGS);
        } else {
            if (bluetoothConnection == null) {
                conectar();
            }
            // Validation comes after the connection attempt, so an invalid form still triggers
            // conectar when no connection exists.
            boolean formularioValido = validarFormulario();
            if (formularioValido) {
                try {
                    Usuario usuario = UsuarioRepository.obterUsuario();
                    // A one-element array lets the lambdas set the flag. It starts false, so any
                    // check whose reply has not set it to true by the time it is tested counts as
                    // failed.
                    boolean[] prosseguir = {false};

                    // Confere se o código gravado no módulo corresponde ao modelo escolhido
                    bluetoothConnection.write(ModuloSpeedBooster.QUAL_CODIGO_VEICULO, (texto) -> {
                        // Keeps only the digits, for example "A12;" becomes "12". The result is
                        // compared with the code copied from the chosen model in
                        // onItemSelecionado.
                        String codigoVeiculo = texto.replaceAll("\\D", "");
                        if (!codigoVeiculo.equals(veiculo.getSpeedBooster())) {
                            mostrarOpcoes(codigoVeiculo);
                        } else prosseguir[0] = true;
                    });

                    // Confere se o módulo já está vinculado a outro usuário
                    if (prosseguir[0]) {
                        bluetoothConnection.write(ModuloSpeedBooster.QUAL_CODIGO_APP, retorno -> {
                            // Removes ASCII control characters 0x00–0x1F and the reply's "c" and
                            // ";", leaving the user code. For example, "cAB12CD;\r\n" becomes
                            // "AB12CD", which has length 6; "c;" (no code stored) becomes "".
                            String codigoUsuario = retorno.replaceAll("[\\x00-\\x1F]", "").replaceAll("^c|;$", "");
                            // Only a 6-character code counts as a module already linked to a
                            // user. Any other length leaves the flag as it was.
                            if (codigoUsuario.length() == Util.TAMANHO_CODIGO){
                                // The user's own code passes; any other 6-character code means the
                                // module belongs to someone else and blocks registration.
                                if(!codigoUsuario.contains(usuario.getCodapp())) {
                                    AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.register_vehicle_dialog_register_title),
                                            getString(R.string.register_vehicle_dialog_register_message));
                                    alertaDialog.show(getSupportFragmentManager(), null);
                                    prosseguir[0] = false;
                                }
                            }
                        });
                    }

                    if(prosseguir[0]){

                        // Runs only after both checks pass. The module's reply to the write
                        // triggers the server sync.
                        String codigo = ModuloSpeedBooster.gravarCodigo(usuario.getCodapp());

                        bluetoothConnection.write(codigo, retorno -> {
                            sincronizarVeiculo();
                        });
                    }

                    // Na próxima conexão tenta o próximo dispositivo pareado
                    if (!prosseguir[0]) {
                        // On any failed check, conectar() drops this connection and connects to
                        // the next matching paired device.
                        indiceBluetooth +=1;
                        conectar();
                    }
                } catch (BluetoothConnectionException e) {
                    // A write failure reconnects without advancing indiceBluetooth, so the same
                    // device is tried again.
                    conectar();
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * "Yes" closes the activity without saving; "No" has an empty action.
     */
    final void perguntarSobreCancelar() {

        OpcoesAlertaDialog alertaDialog = OpcoesAlertaDialog.newInstance(getString(R.string.titulo_alerta_cadastro_veiculo),
                getString(R.string.register_vehicle_dialog_cancel_message),
                getString(R.string.all_yes),
                getString(R.string.all_no),
                () -> finish(),
                () -> {

                });
        alertaDialog.show(getSupportFragmentManager(), null);

    }

    /**
     * Confirming clears the same state as a finished scroll and sets permiteAlterar. The user must
     * then press an arrow again to move the carousel.
     */
    private void perguntarAlteracao() {

        OpcoesAlertaDialog opcoes = OpcoesAlertaDialog.newInstance(getString(R.string.register_vehicle_dialog_change_title),
                getString(R.string.register_vehicle_dialog_change_message),
                () -> {
                    etAno.setText("");
                    etModelo.setText("");
                    veiculo.setModelo(null);
                    veiculo.setSpeedBooster(null);

                    permiteAlterar = true;
                });
        opcoes.show(getSupportFragmentManager(), null);
    }

    private boolean validarFormulario() {
        return etModelo.isValid() && etAno.isValid();
    }

    /**
     * Shows the code the module reported. The positive option has an empty action, and the
     * negative one leads to the cancel question.
     */
    private void mostrarOpcoes(String codigoVeiculo) {

        OpcoesAlertaDialog alertaDialog = OpcoesAlertaDialog.newInstance(getString(R.string.titulo_alerta_cadastro_veiculo),
                getString(R.string.register_vehicle_dialog_error_code, codigoVeiculo),
                getString(R.string.register_vehicle_dialog_error_option_positive),
                getString(R.string.register_vehicle_dialog_error_option_negative),
                () -> {

                },
                () -> perguntarSobreCancelar());
        alertaDialog.show(getSupportFragmentManager(), null);

    }

    private void sincronizarVeiculo() {
        progresso = new ProgressDialog(CadastrarVeiculoActivity.this);
        progresso.setTitle(getString(R.string.register_vehicle_progress_title));
        progresso.setMessage(getString(R.string.register_vehicle_progress_message));
        progresso.show();

        // Uses the device chosen by the last conectar, which is the one that answered the checks
        // in cadastrar.
        veiculo.setBluetoothMac(bluetoothDevice.getAddress());

        List<VeiculoWeb> lista = new ArrayList<>();

        VeiculoWeb web = VeiculoWeb.parse(veiculo);
        lista.add(web);

        // Three outcomes: success saves locally and opens the main screen; a server error only
        // shows its message and saves nothing; a communication failure saves the vehicle marked
        // offline. The last callback closes the progress dialog.
        VeiculoService.cadastrar(lista,
                response -> {
                    VeiculoRepository.salvar(veiculo);
                    Util.mostrarToast(CadastrarVeiculoActivity.this, getString(R.string.register_vehicle_message_registered_successfully));
                    abrirPrincipal();
                }, erro -> {
                    Util.mostrarToast(CadastrarVeiculoActivity.this, erro.realmGet$mensagem());
                }, fail -> {
                    // Sem comunicação com o servidor: salva localmente para sincronizar depois
                    veiculo.setOffline(true);
                    VeiculoRepository.salvar(veiculo);
                    Util.mostrarToast(CadastrarVeiculoActivity.this, getString(R.string.register_vehicle_message_registered_successfully));
                    abrirPrincipal();
                },() ->{
                    progresso.dismiss();
                });
    }

    /**
     * finish() removes this screen from the back stack once the main screen starts.
     */
    private void abrirPrincipal() {
        Intent intent = new Intent(this, PrincipalActivity.class);
        startActivity(intent);
        finish();
    }

    private void carregarAnos() {
        anos = new ArrayList<>();
        // The years are copied into a list of generic dialog items, so the year dialog receives
        // the same list type as the model dialog.
        anos.addAll(Ano.obterAnos());
    }

    final void conectar(){
        if (!bluetooth.isEnabled()) {
            AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.titulo_alerta_cadastro_veiculo),
                    getString(R.string.register_vehicle_message_enable_bluetooth));
            alertaDialog.show(getSupportFragmentManager(), null);
            bluetooth.askForEnabled();
        } else if (!bluetooth.hasDevicesPaireds()) {
            Util.mostrarToast(CadastrarVeiculoActivity.this, getString(R.string.texto_pareamento_necessario_cadastro_veiculo));
            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivityForResult(intentOpenBluetoothSettings, BLUETOOTH_SETTINGS);
        } else {
            if (bluetooth.hasDevicesPaireds()) {

                if (bluetoothConnection != null) {
                    bluetoothConnection.cancel();
                }
                // Only paired devices with a non-null name containing "-AND" are candidates.
                List<BluetoothDevice> devices = Stream.of(bluetooth.getPairedDevices())
                        .filter(blue -> blue.getName() != null && blue.getName().contains("-AND")).toList();

                // Escolhe o dispositivo pareado na posição indiceBluetooth
                int i = 0;
                // Wraps back to the first device once the index reaches the number of matching
                // devices.
                if(indiceBluetooth >= devices.size()) indiceBluetooth = 0;
                // Each pass assigns bluetoothDevice, and the loop stops at the index. If the list
                // is empty, the field keeps whatever it held before.
                for (BluetoothDevice dev: devices) {
                    bluetoothDevice = dev;
                    if (i == indiceBluetooth) {
                        bluetoothDevice = dev;
                        break;
                    }
                    i++;
                }

                if (bluetoothDevice == null) {
                    Util.mostrarToast(CadastrarVeiculoActivity.this, getString(R.string.texto_pareamento_necessario_cadastro_veiculo));
                    Intent intentOpenBluetoothSettings = new Intent();
                    intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivityForResult(intentOpenBluetoothSettings, BLUETOOTH_SETTINGS);
                } else {
                    // The second callback runs on connection failure. After 300 ms on the main
                    // thread, it shows the reconnect dialog unless it is already added, and moves
                    // indiceBluetooth to the next device.
                    bluetoothConnection = new BluetoothConnection(bluetoothDevice.getAddress(),
                            () -> { },
                            () ->
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        if (getFragmentManager() != null && !opcoesAlertaDialog.isAdded()) {
                                            if (!opcoesAlertaDialog.isVisible() && !opcoesAlertaDialog.isAdded()) {
                                                try {
                                                    // show can throw IllegalStateException when the
                                                    // activity's state is already saved; it is caught
                                                    // and logged.
                                                    opcoesAlertaDialog.show(getSupportFragmentManager(), null);
                                                } catch (IllegalStateException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            indiceBluetooth += 1;
                                        }
                                    }, 300));
                    bluetoothConnection.start();
                }
            } else {
                Util.mostrarToast(CadastrarVeiculoActivity.this, getString(R.string.texto_pareamento_necessario_cadastro_veiculo));
                Intent intentOpenBluetoothSettings = new Intent();
                intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(intentOpenBluetoothSettings, BLUETOOTH_SETTINGS);
            }
        }
    }

    private void conectarBluetooth() {
        // Of the callbacks passed, one shows the no-communication alert, one asks to enable
        // Bluetooth, and the last calls conectar again.
        bluetooth = new Bluetooth(this, null,
                () -> {
                },
                () -> {
                    AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.titulo_alerta_cadastro_veiculo),
                            getString(R.string.texto_sem_comunicacao_speedbooster_instalado));
                    alertaDialog.show(getSupportFragmentManager(), null);
                },
                () -> {
                },
                () -> {

                },
                () ->
                        bluetooth.askForEnabled(),
                () ->{
                    conectar();
                });
        conectar();
    }

    @Override
    public void onItemSelecionado(Object item) {

        // The model is reloaded by id to read its speed-booster code and fuel, while the selected
        // item itself is stored as the vehicle's model.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the enable-Bluetooth request reconnects; a result for BLUETOOTH_SETTINGS falls
        // through without calling conectar.
        if (requestCode == Bluetooth.ENABLE_BLUETOOTH && bluetooth.isEnabled())
            conectar();
    }

    @Override
    public void onBackPressed() {
        // The main screen is started before the default back handling closes this one.
        abrirPrincipal();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The connection and receiver are released on pause, and the reconnect dialog is dismissed
        // so it is not left showing without a connection attempt behind it.
        if (bluetooth != null)
            bluetooth.unregisterBroadcast();
        if (bluetoothConnection != null) {
            bluetoothConnection.cancel();
        }
        if (opcoesAlertaDialog.isAdded() && opcoesAlertaDialog.isVisible()) {
            opcoesAlertaDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // bluetooth is null only before conectarBluetooth has run, so the check avoids registering
        // the receiver too early.
        if (bluetooth != null)
            bluetooth.registerBroadcast();
    }
}
