/*
 * Runs a screen that talks over Bluetooth to a paired device and lets the user pick one of five
 * driving stages on a rotating dial, tune each stage's sensitivity on sliders in a bottom sheet,
 * and lock or unlock the device. onViewCreated wires the views, sets the dial to Original, builds
 * the Bluetooth helper and loads the vehicles. It then picks a device, either by name ("-AND") or
 * by the address stored on the current vehicle, and opens a BluetoothConnection. When that
 * connection succeeds, the fragment checks the vehicle and user codes, reads back the last stage
 * and sensitivities, and switches panels through the mostrarTela methods. Stage changes go out
 * through connection.write and come back as write callbacks or as byte messages on the hand
 * handler; both move the dial without sending a command again.
 */
package br.com.alritor.speedbooster.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.bluetooth.Bluetooth;
import br.com.alritor.speedbooster.bluetooth.BluetoothConnection;
import br.com.alritor.speedbooster.bluetooth.BluetoothConnectionException;
import br.com.alritor.speedbooster.bluetooth.Estagio;
import br.com.alritor.speedbooster.bluetooth.SensibilidadeOriginal;
import br.com.alritor.speedbooster.bluetooth.SensibilidadeParking;
import br.com.alritor.speedbooster.bluetooth.SensibilidadeRace;
import br.com.alritor.speedbooster.bluetooth.SensibilidadeSport;
import br.com.alritor.speedbooster.bluetooth.SensibilidadeSportPlus;
import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.dialog.BloqueioDialog;
import br.com.alritor.speedbooster.dialog.ListaGenericaDialog;
import br.com.alritor.speedbooster.interfaces.IFragmentListener;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.repository.VeiculoRepository;
import br.com.alritor.speedbooster.util.Util;

import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Acts as its own listener for slider changes and for the vehicle picker dialog, so
 * onProgressChanged, onStopTrackingTouch and onItemSelecionado are where those widgets call in.
 */
public class DirecaoFragment extends BaseFragment implements DiscreteSeekBar.OnProgressChangeListener, ListaGenericaDialog.IListaGenericaItemSelecionado {

    /**
     * Request code used when opening the system Bluetooth settings screen from the pair button.
     */
    private static final int BLUETOOTH_SETTINGS = 998;
    private Button btnBottomSheet;
    private LinearLayout llBottomSheet, llBluetooth, llNaoPareado, llCadeado, llProibido, llBluetoothConectando, llBluetoothDesconectando;
    private ImageView ivMarcador, ivOriginal, ivSport, ivSportPlus,
            ivRace, ivManobrista, ivCadeado, ivBluetoothConectando;
    private DiscreteSeekBar seekOriginal, seekSport, seekSportPlus,
            seekRace, seekManobrista;
    private TextView tvOriginal, tvSport, tvSportPlus,
            tvRace, tvManobrista, tvOriginalValor, tvSportSeekValor,
            tvSportPlusSeekValor, tvRaceSeekValor, tvManobristaValor, tvTrocarCarro, tvCarroNome, tvTentativas;
    private Context context;
    private Bluetooth bluetooth;
    private View vDireita, vEsquerda, viewSensibilidade;
    private BluetoothConnection connection;
    private BluetoothDevice device;
    private ScrollView svPermitido;
    /**
     * True while the bottom sheet is closed; the toggle button flips it on each press, and the
     * delayed hide reads it to know whether the sheet is still open.
     */
    private boolean click = true;
    /**
     * handler and runnable run the marker cross-fade; they are created in
     * iniciarTransicaoImagensMarcador, which must run before any trocarMarcador call posts to
     * them.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Marker image the next cross-fade should end on, set by trocarMarcador just before the fade
     * is posted.
     */
    private Drawable drawable;
    /**
     * Last fade built, kept so its transition can be reset before a new one replaces it.
     */
    private TransitionDrawable transitionDrawable;
    private Veiculo veiculoAtual;
    /**
     * Vehicles offered in the picker; its size decides whether the switch-vehicle controls are
     * shown, which needs two or more.
     */
    private List<ListaGenericaDialog.IListaGenericaItem> listaVeiculos;
    private ViewStub stubSensibilidade;
    /**
     * Receives what the BluetoothConnection reads (it is passed in conectarBluetooth) and updates
     * the dial and the highlighted stage label with enviarComando false, so a stage the device
     * reports does not trigger a second command.
     */
    private final Handler hand = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                // msg.obj must be a byte array; any other payload fails this cast.
                byte[] readBuf = (byte[]) msg.obj;
                // Decodes the bytes with the platform default charset.
                String newString = new String(readBuf);
                newString = newString.replaceAll("", "");
                if (newString.contains("")) {
                    trocarMarcadorParaOriginal(false);
                    selecionarSensibilidade(tvOriginal);
                }
                if (newString.contains("")) {
                    trocarMarcadorParaSport(false);
                    selecionarSensibilidade(tvSport);
                }
                if (newString.contains("")) {
                    trocarMarcadorParaSportPlus(false);
                    selecionarSensibilidade(tvSportPlus);
                }
                if (newString.contains("")) {
                    trocarMarcadorParaRace(false);
                    selecionarSensibilidade(tvRace);
                }
                if (newString.contains("")) {
                    trocarMarcadorParaParking(false);
                    selecionarSensibilidade(tvManobrista);
                }
                // Logs every decoded message under the TESTE tag, whether or not any branch
                // matched.
                Log.e("TESTE", "" + newString);
            }
        }
    };

    /**
     * Attempts since the last successful connection; conectarBluetooth increments it and the
     * success callback resets it to zero.
     */
    private int tentativasConexao = 0;
    /**
     * Set by iniciarVeiculo when a current vehicle exists and by the vehicle code check in
     * verificarPermissaoBluetooth; it gates the user code check and the saving of the device
     * address.
     */
    private boolean prosseguir = false;
    /**
     * Position in the paired-device set to try next; failed code checks and repeated connection
     * failures advance it, and verificarDispositivosPareados wraps it back to zero once it reaches
     * the set size.
     */
    private int indiceBluetooth = 0;

    public static DirecaoFragment newInstance() {
        return new DirecaoFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the enable-Bluetooth request is handled, and only if Bluetooth actually came on; if
        // the user declines, the current panel stays as it is.
        if (requestCode == Bluetooth.ENABLE_BLUETOOTH && bluetooth.isEnabled()) {
            verificarDispositivosPareados();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_direcao, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: iniciarComponentes creates the marker handler and inflates the stage
        // labels that iniciarDirecao and later callbacks use, and the Bluetooth helper must exist
        // before the vehicle and pairing checks below call it.
        iniciarComponentes(view);
        iniciarDirecao();
        iniciarMetodoBluetooth();
        // A phone with no Bluetooth adapter gets the inactive panel at once.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            mostrarTelaBluetoothInativo();
        }
        carregarVeiculos();
        iniciarVeiculo();
        verificarBluetooth();
        // Ends by picking a paired device and starting the first connection attempt.
        verificarDispositivosPareados();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Broadcast receivers are registered only while the fragment is resumed; onPause
        // unregisters them and cancels any open connection, and onResume does not reconnect by
        // itself.
        if (bluetooth != null) {
            bluetooth.registerBroadcast();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bluetooth != null) {
            bluetooth.unregisterBroadcast();
        }
        if (connection != null) {
            connection.cancel();
        }
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        // Only updates the value label next to the moved slider; nothing is sent to the device
        // until the touch ends.
        int id = seekBar.getId();
        switch (id) {
            case R.id.seek_original:
                tvOriginalValor.setText(String.valueOf(seekBar.getProgress()));
                break;
            case R.id.seek_sport:
                tvSportSeekValor.setText(String.valueOf(seekBar.getProgress()));
                break;
            case R.id.seek_sport_plus:
                tvSportPlusSeekValor.setText(String.valueOf(seekBar.getProgress()));
                break;
            case R.id.seek_race:
                tvRaceSeekValor.setText(String.valueOf(seekBar.getProgress()));
                break;
            case R.id.seek_parking:
                tvManobristaValor.setText(String.valueOf(seekBar.getProgress()));
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        // Sends the new sensitivity once per drag, when the finger lifts; each stage's class turns
        // the slider position into the command text.
        int id = seekBar.getId();
        switch (id) {
            case R.id.seek_original:
                mudarSensibilidade(SensibilidadeOriginal.paraBluetooth(seekBar.getProgress()));
                break;
            case R.id.seek_sport:
                mudarSensibilidade(SensibilidadeSport.paraBluetooth(seekBar.getProgress()));
                break;
            case R.id.seek_sport_plus:
                mudarSensibilidade(SensibilidadeSportPlus.paraBluetooth(seekBar.getProgress()));
                break;
            case R.id.seek_race:
                mudarSensibilidade(SensibilidadeRace.paraBluetooth(seekBar.getProgress()));
                break;
            case R.id.seek_parking:
                mudarSensibilidade(SensibilidadeParking.paraBluetooth(seekBar.getProgress()));
                break;
        }
    }

    /**
     * Write failures are only printed; the slider keeps the new value even if the device never got
     * it.
     */
    private void mudarSensibilidade(String mensagem) {
        try {
            connection.write(mensagem);
        } catch (BluetoothConnectionException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClickComponent(View view) {
        // Each id matches at most one of these independent checks; the stage icon taps pass true
        // so the stage is also sent to the device.
        int item = view.getId();
        if (item == R.id.iv_original) {
            trocarMarcadorParaOriginal(true);
        }

        if (item == R.id.iv_sport) {
            trocarMarcadorParaSport(true);
        }

        if (item == R.id.iv_sport_plus) {
            trocarMarcadorParaSportPlus(true);
        }
        if (item == R.id.iv_race) {
            trocarMarcadorParaRace(true);
        }

        if (item == R.id.iv_manobrista) {
            trocarMarcadorParaParking(true);
        }

        if (item == R.id.iv_cadeado) {
            destrancar();
        }

        if (item == R.id.btn_ativar_bluetooth) {
            bluetooth.askForEnabled();
        }

        if (item == R.id.btn_parear) {
            // Opens the system Bluetooth settings so the user can pair the device.
            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivityForResult(intentOpenBluetoothSettings, BLUETOOTH_SETTINGS);
        }
        if (item == R.id.btn_conectar_bluetooth) {
            // Manual retry: runs the same device choice and connection attempt as at start-up.
            verificarDispositivosPareados();
        }

        if (item == R.id.tv_trocar_veiculo) {
            // The dialog reports the chosen vehicle back through onItemSelecionado, because this
            // fragment is passed as the listener.
            ListaGenericaDialog dialog = ListaGenericaDialog.newInstance("Selecione um veículo", listaVeiculos, this, tvCarroNome);
            dialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Each trocarMarcadorPara method turns the dial to its stage angle (Original -120, Sport -55,
     * Sport Plus 0, Race 55, Parking 120 degrees) and highlights that stage's icon. Only when
     * enviarComando is true does it also write the stage and highlight its label; stages reported
     * by the device pass false, so nothing is echoed back.
     */
    private void trocarMarcadorParaParking(boolean enviarComando) {
        trocarMarcador(ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_manobrista), 120);
        trocar(ivManobrista, ContextCompat.getDrawable(getContext(), R.drawable.ic_manobrista_ativado));
        if (enviarComando)
            trocarEstagio(Estagio.PARKING, tvManobrista);
    }

    private void trocarMarcadorParaRace(boolean enviarComando) {
        trocarMarcador(ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_race), 55);
        trocar(ivRace, ContextCompat.getDrawable(getContext(), R.drawable.ic_race_ativado));
        if (enviarComando)
            trocarEstagio(Estagio.RACE, tvRace);
    }

    private void trocarMarcadorParaSportPlus(boolean enviarComando) {
        trocarMarcador(ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_sport_plus), 0);
        trocar(ivSportPlus, ContextCompat.getDrawable(getContext(), R.drawable.ic_sport_plus_ativado));
        if (enviarComando)
            trocarEstagio(Estagio.SPORT_PLUS, tvSportPlus);
    }

    private void trocarMarcadorParaSport(boolean enviarComando) {
        trocarMarcador(ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_sport), -55);
        trocar(ivSport, ContextCompat.getDrawable(getContext(), R.drawable.ic_sport_ativado));
        if (enviarComando)
            trocarEstagio(Estagio.SPORT, tvSport);
    }

    /**
     * Also used by unlock with true, which sends the Original stage to the device.
     */
    private void trocarMarcadorParaOriginal(boolean enviarComando) {
        trocarMarcador(ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_original), -120);
        trocar(ivOriginal, ContextCompat.getDrawable(getContext(), R.drawable.ic_original_ativado));
        if (enviarComando)
            trocarEstagio(Estagio.ORIGINAL, tvOriginal);
    }

    private void iniciarComponentes(View view) {
        // Cached for the dp conversions inside the bottom sheet listener.
        context = getContext();
        tvTrocarCarro = view.findViewById(R.id.tv_trocar_veiculo);
        tvCarroNome = view.findViewById(R.id.tv_nome_veiculo);
        llBottomSheet = view.findViewById(R.id.ll_bottom_sheet);
        btnBottomSheet = view.findViewById(R.id.btn_bottom_sheet);
        // Toggles the sensitivity sheet: click true means it is closed, so the first press opens
        // it and the next one closes it.
        btnBottomSheet.setOnClickListener(v -> {
            float dp = 70;
            float bottom = 10;
            // Target height is the screen height less 10 dp, converted to pixels through Util; 70
            // dp is the other size passed to both the expand and collapse animations.
            int alturaView = (int) (getResources().getDisplayMetrics().heightPixels - Util.convertDpToPixel(bottom, context));
            if (click) {
                // Turning to 180 and then to 360 flips the arrow and flips it back; 360 looks the
                // same as the start.
                btnBottomSheet.animate().rotation(180).setDuration(500).start();
                click = false;
                Util.expandViewAnimation(llBottomSheet, alturaView, (int) Util.convertDpToPixel(dp, context));
                // The stub is normally already inflated by carregarViewSensibilidade; a ViewStub
                // can be inflated only once, so this runs only if that did not happen.
                if (viewSensibilidade == null) {
                    viewSensibilidade = stubSensibilidade.inflate();
                    inserirEventoSeekBar();
                }
                // With two or more vehicles, the switch control is hidden while the sheet is open,
                // after a 900 ms delay that lets the open animation play.
                if (listaVeiculos.size() > 1) {
                    // Oculta a troca de veículo depois que o painel termina de abrir
                    new Handler().postDelayed(() -> {
                        // Nada a ocultar se o painel já foi fechado nesse meio tempo
                        if (!click) {
                            tvTrocarCarro.setOnClickListener(null);
                            tvCarroNome.setVisibility(View.INVISIBLE);
                        }
                    }, 900);
                }

                // The Sport Plus icon ignores taps while the sheet is open and gets this fragment
                // back as its listener when the sheet closes.
                ivSportPlus.setOnClickListener(null);
            } else {
                btnBottomSheet.animate().rotation(360).setDuration(500).start();
                click = true;
                Util.collapseViewAnimation(llBottomSheet, alturaView, (int) Util.convertDpToPixel(dp, context));
                // Restores the vehicle switch hidden on open, again only when there is more than
                // one vehicle.
                if (listaVeiculos.size() > 1) {
                    tvTrocarCarro.setOnClickListener(this);
                    tvCarroNome.setVisibility(View.VISIBLE);
                }
                ivSportPlus.setOnClickListener(this);
            }
        });
        ivMarcador = view.findViewById(R.id.iv_marcador);
        ivOriginal = view.findViewById(R.id.iv_original);
        ivSport = view.findViewById(R.id.iv_sport);
        ivSportPlus = view.findViewById(R.id.iv_sport_plus);
        ivRace = view.findViewById(R.id.iv_race);
        ivManobrista = view.findViewById(R.id.iv_manobrista);
        ivCadeado = view.findViewById(R.id.iv_cadeado);
        vDireita = view.findViewById(R.id.v_direita);

        vEsquerda = view.findViewById(R.id.v_esquerda);
        llProibido = view.findViewById(R.id.ll_proibido);
        llBluetooth = view.findViewById(R.id.ll_bluetooth);
        llNaoPareado = view.findViewById(R.id.ll_nao_pareado);
        llBluetoothConectando = view.findViewById(R.id.ll_bluetooth_conectando);
        llBluetoothDesconectando = view.findViewById(R.id.ll_bluetooth_desconectado);
        llCadeado = view.findViewById(R.id.ll_cadeado);
        svPermitido = view.findViewById(R.id.sv_permitido);
        stubSensibilidade = view.findViewById(R.id.stub_sensibilidade_conteudo);

        Button btnAtivarBluetooth = view.findViewById(R.id.btn_ativar_bluetooth);
        Button btnParear = view.findViewById(R.id.btn_parear);
        ivBluetoothConectando = view.findViewById(R.id.iv_bluetooth_conectando);
        tvTentativas = view.findViewById(R.id.tv_tentativas);
        Button btnConectarBluetooth = view.findViewById(R.id.btn_conectar_bluetooth);

        ivOriginal.setOnClickListener(this);
        ivSport.setOnClickListener(this);
        ivSportPlus.setOnClickListener(this);
        ivRace.setOnClickListener(this);
        ivManobrista.setOnClickListener(this);
        ivCadeado.setOnClickListener(this);
        btnAtivarBluetooth.setOnClickListener(this);
        btnParear.setOnClickListener(this);
        btnConectarBluetooth.setOnClickListener(this);
        tvTrocarCarro.setOnClickListener(this);
        // The sheet starts hidden; mostrarSensibilidade shows it once a connection is made or the
        // device is unlocked.
        llBottomSheet.setVisibility(View.GONE);
        Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
        // The pulse starts here on the connecting icon, so it is already animating whenever the
        // connecting panel is shown.
        ivBluetoothConectando.startAnimation(pulse);
        // Inflates the sensitivity content now so the stage labels exist before
        // selecionarSensibilidade is ever called.
        carregarViewSensibilidade();
        iniciarTransicaoImagensMarcador();

    }

    private void iniciarTransicaoImagensMarcador() {
        handler = new Handler();
        // Cross-fades the dial image from what it shows now to the drawable chosen by the last
        // trocarMarcador; if no drawable is stored, it fades to the Original marker.
        runnable = () -> {
            Drawable[] layer = {ivMarcador.getDrawable(), ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_original)};
            if (drawable != null) {
                layer[0] = ivMarcador.getDrawable();
                layer[1] = drawable;
            }
            if (transitionDrawable != null) {
                // Resets the previous fade before building the next one; the new fade's first
                // layer is whatever the ImageView holds now, which may be that previous
                // TransitionDrawable.
                transitionDrawable.resetTransition();
            }
            transitionDrawable = new TransitionDrawable(layer);
            ivMarcador.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(200);
        };
    }

    private void carregarViewSensibilidade() {
        // Guarded because a ViewStub can be inflated only once; the five labels found here are the
        // per-stage selected markers that selecionarSensibilidade toggles.
        if (viewSensibilidade == null) {
            viewSensibilidade = stubSensibilidade.inflate();
            tvOriginal = viewSensibilidade.findViewById(R.id.tv_original_selecionado);
            tvSport = viewSensibilidade.findViewById(R.id.tv_sport_selecionado);
            tvSportPlus = viewSensibilidade.findViewById(R.id.tv_sport_plus_selecionado);
            tvRace = viewSensibilidade.findViewById(R.id.tv_race_selecionado);
            tvManobrista = viewSensibilidade.findViewById(R.id.tv_parking_selecionado);
            inserirEventoSeekBar();
        }

    }

    private void iniciarMetodoBluetooth() {
        // In the order passed, the callbacks: show the main panel and the sheet after logging
        // Connected; show the disconnected panel after logging Disconnected; only log for
        // disconnecting and for discovery finished; show the inactive panel; and finally show the
        // disconnected or not-paired panel and retry the device choice.
        bluetooth = new Bluetooth(getActivity(), this,
                () -> {
                    Log.e("Bluetooth", "Connected");
                    mostrarTelaPrincipal();
                    mostrarSensibilidade();
                },
                () -> {
                    Log.e("Bluetooth", "Disconnected");
                    mostrarTelaBluetoothDesconectado();
                },
                () -> Log.e("Bluetooth", "Disconnecting"),
                () -> Log.e("Bluetooth", "Discovery finished"),
                this::mostrarTelaBluetoothInativo,
                () -> {
                    mostrarTelaBluetoothDesconectado();
                    // With nothing paired, the not-paired panel replaces the disconnected one; the
                    // retry below still runs and only connects if a device was chosen earlier.
                    if (!bluetooth.hasDevicesPaireds()) {
                        mostrarTelaNaoPareado();
                    }

                    verificarDispositivosPareados();

                });
    }

    private void verificarBluetooth() {
        // Sets panels directly without reiniciarLayout; the two checks are exclusive, and with
        // Bluetooth on and devices paired neither one changes anything here.
        if (!bluetooth.isEnabled()) {
            svPermitido.setVisibility(View.GONE);
            llCadeado.setVisibility(View.GONE);
            llBluetooth.setVisibility(View.VISIBLE);
        }

        if (bluetooth.isEnabled() && !bluetooth.hasDevicesPaireds()) {
            svPermitido.setVisibility(View.GONE);
            llCadeado.setVisibility(View.GONE);
            llBluetooth.setVisibility(View.GONE);
            llNaoPareado.setVisibility(View.VISIBLE);
        }
    }

    private void verificarDispositivosPareados() {
        // With nothing paired, device keeps whatever it held before, so an earlier choice is
        // reconnected.
        if (bluetooth.hasDevicesPaireds()) {
            Set<BluetoothDevice> devices = bluetooth.getPairedDevices();
            // Wraps the index: with three paired devices, an index of 3 goes back to 0.
            if (indiceBluetooth >= devices.size()) {
                indiceBluetooth = 0;
            }
            // Escolhe o dispositivo "-AND" na posição indiceBluetooth, ou o último encontrado
            int i = 0;
            // i counts every paired device, not only the "-AND" ones. Example with [A-AND, B,
            // C-AND]: index 0 stops at A; index 1 falls on B, which does not match, so the loop
            // ends holding C; index 2 stops at C.
            for (BluetoothDevice dev : devices) {
                if (dev.getName() != null && dev.getName().contains("-AND")) {
                    device = dev;
                }
                if (dev.getName() != null && dev.getName().contains("-AND") && i == indiceBluetooth) {
                    device = dev;
                    break;
                }
                i++;
            }
        }
        // Runs after the name scan so that, when the current vehicle's stored MAC matches a paired
        // device, conectarVeiculos overrides the name-based choice.
        iniciarVeiculo();
        if (device != null) {
            conectarBluetooth(device);
        }
    }

    private void reiniciarLayout() {
        // Hides all eight panels; every mostrarTela method calls this first, so only the panels it
        // then shows stay visible.
        svPermitido.setVisibility(View.GONE);
        llCadeado.setVisibility(View.GONE);
        llBluetooth.setVisibility(View.GONE);
        llNaoPareado.setVisibility(View.GONE);
        llBluetoothConectando.setVisibility(View.GONE);
        llBluetoothDesconectando.setVisibility(View.GONE);
        llProibido.setVisibility(View.GONE);
        llBottomSheet.setVisibility(View.GONE);
    }

    /**
     * Main panel: the dial plus the lock button.
     */
    private void mostrarTelaPrincipal() {
        reiniciarLayout();
        svPermitido.setVisibility(View.VISIBLE);
        llCadeado.setVisibility(View.VISIBLE);
    }

    final void mostrarTelaBluetoothInativo() {
        reiniciarLayout();
        llBluetooth.setVisibility(View.VISIBLE);
    }

    private void mostrarTelaBluetoothConectando() {
        reiniciarLayout();
        llBluetoothConectando.setVisibility(View.VISIBLE);
    }

    final void mostrarTelaBluetoothDesconectado() {
        reiniciarLayout();
        llBluetoothDesconectando.setVisibility(View.VISIBLE);
    }

    private void mostrarTelaNaoPareado() {
        reiniciarLayout();
        llNaoPareado.setVisibility(View.VISIBLE);
    }

    /**
     * The locked panel keeps the lock button visible so the user can unlock.
     */
    private void mostrarTelaTrancado() {
        reiniciarLayout();
        llProibido.setVisibility(View.VISIBLE);
        llCadeado.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the bottom sheet on top of the current panel without hiding anything else.
     */
    private void mostrarSensibilidade() {
        llBottomSheet.setVisibility(View.VISIBLE);
    }

    private void atualizarContadorConexao(boolean reiniciar) {
        // Increment, then an optional reset: reiniciar true always leaves zero, false adds one.
        tentativasConexao++;
        if (reiniciar) {
            tentativasConexao = 0;
        }
    }

    private void conectarBluetooth(BluetoothDevice device) {
        // A retry replaces the old connection object; the old one is cancelled and interrupted
        // first.
        if (connection != null) {
            connection.cancel();
            connection.interrupt();
        }
        atualizarContadorConexao(false);
        // Shows the attempt number; for example, the third try reads "3ª tentativa.".
        tvTentativas.setText(tentativasConexao + "ª tentativa.");
        mostrarTelaBluetoothConectando();
        Log.e("Device Try", device.getAddress());
        connection = new BluetoothConnection(device.getAddress(),
                () -> getActivity().runOnUiThread(() -> {
                    verificarPermissaoBluetooth();
                    carregarUltimoEstagio();
                    carregarUltimaSensibilidade();
                    atualizarContadorConexao(true);
                    connection.iniciar();
                }),
                () -> {
                    // The activity may be gone if the fragment was detached, in which case the
                    // panel change is skipped.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(this::mostrarTelaBluetoothDesconectado);
                    // After a third failed attempt, the next scan tries another paired device;
                    // from the fourth failure on, an error dialog is also shown. For example,
                    // counter 3 only advances the index, while counter 4 does both.
                    if (tentativasConexao > 2) {
                        indiceBluetooth++;
                    }
                    if (tentativasConexao > 3) {
                        AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.app_name), getString(R.string.msg_speedbooster_defeito));
                        alertaDialog.show(getFragmentManager(), null);
                    }
                }, hand);
        connection.start();
    }

    private void carregarUltimaSensibilidade() {
        try {
            // Each query's reply is converted by its stage class into a slider position, so the
            // sheet shows the values the device holds.
            connection.write("", texto -> seekOriginal.setProgress(SensibilidadeOriginal.converter(texto)));
            connection.write("", texto -> seekSport.setProgress(SensibilidadeSport.converter(texto)));
            connection.write("", texto -> seekSportPlus.setProgress(SensibilidadeSportPlus.converter(texto)));
            connection.write("", texto -> seekRace.setProgress(SensibilidadeRace.converter(texto)));
            connection.write("", texto -> seekManobrista.setProgress(SensibilidadeParking.converter(texto)));
        } catch (BluetoothConnectionException e) {
            e.printStackTrace();
        }

    }

    private void carregarUltimoEstagio() {
        try {
            // Asks for the current stage; the reply moves the dial without sending (false). In the
            // lock branch it paints the side bars red, shows the locked panel and clears every
            // stage label.
            connection.write(Estagio.ATUAL.getEstagio(), texto -> {
                if (texto.contains("")) {
                    trocarMarcadorParaOriginal(false);
                    selecionarSensibilidade(tvOriginal);
                }
                if (texto.contains("")) {
                    trocarMarcadorParaSport(false);
                    selecionarSensibilidade(tvSport);
                }
                if (texto.contains("")) {
                    trocarMarcadorParaSportPlus(false);
                    selecionarSensibilidade(tvSportPlus);
                }
                if (texto.contains("")) {
                    trocarMarcadorParaRace(false);
                    selecionarSensibilidade(tvRace);
                }
                if (texto.contains("")) {
                    trocarMarcadorParaParking(false);
                    selecionarSensibilidade(tvManobrista);
                }
                if (texto.contains("")) {
                    ivCadeado.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_cadeado_trancado));
                    vDireita.setBackground(ContextCompat.getDrawable(getContext(), R.color.vermelho));
                    vEsquerda.setBackground(ContextCompat.getDrawable(getContext(), R.color.vermelho));
                    mostrarTelaTrancado();
                    selecionarSensibilidade(null);
                }
            });
        } catch (BluetoothConnectionException e) {
            e.printStackTrace();
        }
    }

    private void selecionarSensibilidade(TextView tvSelecionado) {
        // Hides all five labels, then shows the chosen one; null leaves them all hidden, as the
        // locked state uses.
        tvOriginal.setVisibility(View.GONE);
        tvSport.setVisibility(View.GONE);
        tvSportPlus.setVisibility(View.GONE);
        tvRace.setVisibility(View.GONE);
        tvManobrista.setVisibility(View.GONE);
        if (tvSelecionado != null) {
            tvSelecionado.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label is highlighted only after the write returns; on failure the dial has already moved
     * but the label stays as before.
     */
    private void trocarEstagio(Estagio estagio, TextView textView) {
        try {
            connection.write(estagio.getEstagio());
            selecionarSensibilidade(textView);
        } catch (BluetoothConnectionException e) {
            e.printStackTrace();
        }
    }

    private void inserirEventoSeekBar() {
        // Binds each slider to its value label and to this fragment; onProgressChanged and
        // onStopTrackingTouch tell the sliders apart by view id.
        seekOriginal = viewSensibilidade.findViewById(R.id.seek_original);
        tvOriginalValor = viewSensibilidade.findViewById(R.id.tv_original_valor);
        seekOriginal.setOnProgressChangeListener(this);
        seekSport = viewSensibilidade.findViewById(R.id.seek_sport);
        tvSportSeekValor = viewSensibilidade.findViewById(R.id.tv_sport_seek_valor);
        seekSport.setOnProgressChangeListener(this);
        seekSportPlus = viewSensibilidade.findViewById(R.id.seek_sport_plus);
        tvSportPlusSeekValor = viewSensibilidade.findViewById(R.id.tv_sport_plus_seek_valor);
        seekSportPlus.setOnProgressChangeListener(this);
        seekRace = viewSensibilidade.findViewById(R.id.seek_race);
        tvRaceSeekValor = viewSensibilidade.findViewById(R.id.tv_race_seek_valor);
        seekRace.setOnProgressChangeListener(this);
        seekManobrista = viewSensibilidade.findViewById(R.id.seek_parking);
        tvManobristaValor = viewSensibilidade.findViewById(R.id.tv_parking_seek_valor);
        seekManobrista.setOnProgressChangeListener(this);

    }

    /**
     * The dial starts at Original, -120 degrees, and nothing is sent to the device.
     */
    private void iniciarDirecao() {
        trocarMarcador(ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_original), -120);
        trocar(ivOriginal, ContextCompat.getDrawable(getContext(), R.drawable.ic_original_ativado));
    }

    private void destrancar() {
        // The lock state is read from the icon, where the open padlock means unlocked; it is
        // compared by constant state because each getDrawable call returns a new Drawable object.
        if (ivCadeado.getDrawable().getConstantState().equals(ContextCompat.getDrawable(getContext(), R.drawable.ic_cadeado_aberto).getConstantState())) {
            BloqueioDialog bloqueioDialog = BloqueioDialog.newInstance("SpeedBooster", "Deseja bloquear o SpeedBooster?", this, () -> {
                try {
                    // Só mostra trancado depois que o comando saiu
                    connection.write(Estagio.LOCK.getEstagio());
                    ivCadeado.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_cadeado_trancado));
                    vDireita.setBackground(ContextCompat.getDrawable(getContext(), R.color.vermelho));
                    vEsquerda.setBackground(ContextCompat.getDrawable(getContext(), R.color.vermelho));
                    mostrarTelaTrancado();
                } catch (BluetoothConnectionException e) {
                    e.printStackTrace();
                }
            });
            bloqueioDialog.show(getFragmentManager(), null);
        } else {
            // Unlocking writes no dedicated command here; it restores the grey bars and the main
            // panel, then sends the Original stage through trocarMarcadorParaOriginal(true).
            BloqueioDialog bloqueioDialog = BloqueioDialog.newInstance("SpeedBooster", "Deseja desbloquear o SpeedBooster?", this, () -> {
                ivCadeado.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_cadeado_aberto));
                vDireita.setBackground(ContextCompat.getDrawable(getContext(), R.color.cinzaClaro));
                vEsquerda.setBackground(ContextCompat.getDrawable(getContext(), R.color.cinzaClaro));
                mostrarTelaPrincipal();
                mostrarSensibilidade();
                trocarMarcadorParaOriginal(true);
            });
            bloqueioDialog.show(getFragmentManager(), null);
        }
    }

    private void trocarMarcador(Drawable drawable, int angulo) {
        // Stores the target image, turns the dial over 300 ms, then posts the fade 301 ms later so
        // it begins after the turn ends.
        this.drawable = drawable;
        ivMarcador.animate().rotation(angulo)
                .setDuration(300).start();
        handler.postDelayed(runnable, 301);
    }

    private void trocar(ImageView image, Drawable drawable) {
        // Resets all five icons to their inactive images, then fades the chosen one in from 30% to
        // full opacity over 500 ms.
        ivOriginal.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_original));
        ivSport.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sport));
        ivSportPlus.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sport_plus));
        ivRace.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_race));
        ivManobrista.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_manobrista));
        image.animate().alpha(0.3f).setDuration(0).start();
        image.setImageDrawable(drawable);
        image.animate().alpha(1).setDuration(500).start();
    }

    private void carregarVeiculos() {
        // A null or empty repository result leaves an empty list.
        listaVeiculos = new ArrayList<>();
        List<Veiculo> temp = VeiculoRepository.obterVeiculos();
        if (temp != null && temp.size() > 0) {
            listaVeiculos.addAll(temp);
        }
        ocultarBotaoVeiculo();
    }

    private void ocultarBotaoVeiculo() {
        // With fewer than two vehicles there is nothing to switch to, so both the switch link and
        // the vehicle name are hidden.
        if (listaVeiculos.size() < 2) {
            tvTrocarCarro.setVisibility(View.GONE);
            tvCarroNome.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemSelecionado(Object item) {
        // Other item types are ignored.
        if (item instanceof Veiculo) {
            if (connection != null) {
                // The open connection is cancelled, and iniciarVeiculo only updates device; a new
                // connection starts on the next verificarDispositivosPareados call.
                connection.cancel();
            }
            veiculoAtual = (Veiculo) item;
            // Marked current and saved so that iniciarVeiculo reads it back from the repository.
            veiculoAtual.setAtual(true);
            VeiculoRepository.salvar(veiculoAtual);
            iniciarVeiculo();
        }
    }

    public void iniciarVeiculo() {
        // Reads the current vehicle, shows its name and has the host activity refresh its menu;
        // the host must implement IFragmentListener or the cast fails.
        veiculoAtual = VeiculoRepository.obterVeiculoAtual();
        if (veiculoAtual != null) {
            tvCarroNome.setText(veiculoAtual.getItem());
            ((IFragmentListener) getActivity()).atualizarMenu(veiculoAtual);
            prosseguir = true;
        }
        conectarVeiculos();
    }

    public void conectarVeiculos() {
        // Replaces device only when a paired device's address equals the vehicle's stored MAC;
        // otherwise the earlier choice stands.
        if (bluetooth.isEnabled() && bluetooth.hasDevicesPaireds() && veiculoAtual != null && !TextUtils.isEmpty(veiculoAtual.getBluetoothMac())) {
            BluetoothDevice dispositivo = Stream.of(bluetooth.getPairedDevices())
                    .filter(blue -> blue.getAddress().equals(veiculoAtual.getBluetoothMac()))
                    .findFirst()
                    .orElse(null);
            if (dispositivo != null) {
                device = dispositivo;
            }
        }

    }

    private void verificarPermissaoBluetooth() {
        Usuario usuario = UsuarioRepository.obterUsuario();
        // Cleared first so that a failed or pending vehicle code check blocks both the user check
        // and the saving of the MAC.
        prosseguir = false;
        // Without a current vehicle there is nothing to compare, so the connection is dropped.
        if (veiculoAtual == null) {
            connection.cancel();
        } else {
            try {
                connection.write("", texto -> {
                    // If the reply differs from the code stored on the vehicle, the mismatch
                    // dialog is shown and the connection dropped; a match sets prosseguir.
                    String codigoVeiculo = texto.replaceAll("", "");
                    if (!codigoVeiculo.equals(veiculoAtual.getSpeedBooster())) {
                        mostrarOpcoes(codigoVeiculo);
                        connection.cancel();
                    } else {
                        prosseguir = true;
                    }
                });

                // The user check runs only if prosseguir is already true at this point, which
                // requires the first reply's callback to have run.
                if (prosseguir) {
                    connection.write("", retorno -> {
                        retorno = retorno.replaceAll("", "");
                        // Passes when the reply contains the user's codapp, or the vehicle's
                        // helper user id when it has one. Otherwise an alert is shown, the
                        // connection is dropped and indiceBluetooth advances so the next scan
                        // tries another device.
                        if (!retorno.contains(usuario.getCodapp()) &&
                                (veiculoAtual.getUsuarioIdHelper() == null || !retorno.contains(veiculoAtual.getUsuarioIdHelper()))) {
                            AlertaDialog alertaDialog = AlertaDialog.newInstance("", "O veículo selecionado não confere com o Speed Booster instalado, Selecione outro modelo de veículo ou contate seu fornecedor.");
                            alertaDialog.show(getFragmentManager(), null);
                            prosseguir = false;
                            connection.cancel();
                            indiceBluetooth++;
                        }
                    });
                }
            } catch (BluetoothConnectionException e) {
                e.printStackTrace();
            }

            // Stores the address of the device just used so that conectarVeiculos can pick it by
            // MAC next time.
            if (prosseguir) {
                veiculoAtual.setBluetoothMac(device.getAddress());
                VeiculoRepository.salvar(veiculoAtual);
            }
        }
    }

    private void mostrarOpcoes(String codigoVeiculo) {
        // Puts the code the device returned into the mismatch message.
        AlertaDialog alertaDialog = AlertaDialog.newInstance("", "O código do veículo " + codigoVeiculo + " selecionado não confere com o Speed Booster instalado. Selecione outro modelo de veículo ou contate seu fornecedor");
        alertaDialog.show(getFragmentManager(), null);
    }
}
