/*
 * Drives a Bluetooth module from a driving screen. It picks which of several status panels to
 * show, lets the user choose a stage with five icons and a lock, and edits five per-stage
 * sensitivity values on seek bars. Setup binds the views, draws the default stage marker, loads
 * the vehicles and then picks a Bluetooth path, which may end in a connection attempt that cycles
 * through paired devices. Once the service reports a connection, a chain of queries runs in a
 * fixed order: vehicle code, app code, current stage, then the Original, Sport, Sport Plus, Race
 * and parking sensitivities. Each reply reaches OwnHandler tagged with the request id passed to
 * write, and the parser that owns that id either accepts it and sends the next query, or asks
 * again and counts a retry; too many retries restart the connection. The panels, attempt count,
 * device index, current vehicle and user are fields shared by all these steps.
 */
package br.com.alritor.speedbooster.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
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
import br.com.alritor.speedbooster.bluetooth.BluetoothService;
import br.com.alritor.speedbooster.bluetooth.Constants;
import br.com.alritor.speedbooster.bluetooth.Estagio;
import br.com.alritor.speedbooster.bluetooth.ModuloSpeedBooster;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Listens to the sensitivity seek bars and receives the vehicle picked in the list dialog; clicks
 * on its views arrive through onClickComponent.
 */
public class Direcao2Fragment extends BaseFragment implements
        DiscreteSeekBar.OnProgressChangeListener, ListaGenericaDialog.IListaGenericaItemSelecionado {

    /**
     * Request ids handed to BluetoothService.write; the reply comes back with the same id in arg2,
     * and OwnHandler uses it to pick the parser. The eight values are distinct, and none equals -1
     * or 500, the ids used for stage, lock and sensitivity writes.
     */
    private final static int PERGUNTA_VEICULO = 9998;
    private final static int PERGUNTA_ESTAGIO = 9999;
    private final static int PERGUNTA_USUARIO = 9997;
    private final static int PERGUNTA_SENSIBILIDADE_ORIGINAL = 9996;
    private final static int PERGUNTA_SENSIBILIDADE_SPORT = 9995;
    private final static int PERGUNTA_SENSIBILIDADE_SPORT_PLUS = 9994;
    private final static int PERGUNTA_SENSIBILIDADE_RACE = 9993;
    private final static int PERGUNTA_SENSIBILIDADE_MANOBRISTA = 9992;
    /**
     * Request code for the system Bluetooth settings screen. onActivityResult acts only on
     * BluetoothService.ENABLE_BLUETOOTH, so a result for this code triggers nothing.
     */
    private final static int BLUETOOTH_SETTINGS = 998;

    /**
     * Created with the fragment and passed to every BluetoothService built here, so connection
     * states and replies arrive on it.
     */
    private final OwnHandler hand = new OwnHandler(this);
    private BluetoothService bluetoothService;
    /**
     * Paired device chosen by conectarBluetooth; it is kept between attempts.
     */
    private BluetoothDevice device;

    private Button btnBottomSheet;

    /**
     * True while the bottom sheet is collapsed. The sheet button flips it, and the delayed
     * name-hiding task reads it to see whether the sheet is still open.
     */
    private boolean click = true;
    private LinearLayout llBottomSheet;

    private View viewSensibilidade;
    private ViewStub stubSensibilidade;
    private Context context;
    private TextView tvOriginal;
    private TextView tvOriginalValor;
    private TextView tvSport;
    private TextView tvSportSeekValor;
    private TextView tvRace;
    private TextView tvRaceSeekValor;
    private TextView tvSportPlus;
    private TextView tvSportPlusSeekValor;
    private TextView tvManobrista;
    private TextView tvManobristaValor;

    //Imagens
    private ImageView ivMarcador;
    private ImageView ivOriginal;
    private ImageView ivSport;
    private ImageView ivSportPlus;
    private ImageView ivRace;
    private ImageView ivManobrista;
    private ImageView ivCadeado;

    /**
     * Vehicle whose code the module must report. It is null until iniciarVeiculo finds a current
     * one, and mesmoVeiculo and mesmoUsuario dereference it.
     */
    private Veiculo veiculoAtual;
    private Usuario usuario;
    private LinearLayout llProibido;
    private ScrollView svPermitido;
    private View vEsquerda;
    private View vDireita;

    //EstagioSeekBar
    private DiscreteSeekBar seekOriginal;
    private DiscreteSeekBar seekSportPlus;
    private DiscreteSeekBar seekSport;
    private DiscreteSeekBar seekRace;
    private DiscreteSeekBar seekManobrista;
    private TextView tvTrocarCarro;
    private LinearLayout llCadeado;
    private LinearLayout llBluetooth;
    private LinearLayout llNaoPareado;
    private LinearLayout llSemCarro;
    private LinearLayout llBluetoothConectando;
    private LinearLayout llBluetoothDesconectando;
    private TextView tvCarroNome;
    private TextView tvTentativas;

    /**
     * Connection attempts since the last connect or unknown state. conectarBluetooth uses it to
     * move through the devices and to raise the fault alert.
     */
    private int tentativasConexao = 0;
    /**
     * Position in the "-AND" paired list to try next. It advances on repeated attempts and on a
     * vehicle or user code mismatch, and wraps to 0 once it passes the end.
     */
    private int indiceBluetooth = 0;
    /**
     * Consecutive bad-prefix replies, one counter per query step. Each step's manipularContador
     * method zeroes its counter on a good reply and restarts the connection when the counter
     * passes its limit.
     */
    private int contadorEstagio = 0;
    private int contadorVeiculo = 0;
    private int contadorUsuario = 0;
    private int contadorOriginal = 0;
    private int contadorSport = 0;
    private int contadorSportPlus = 0;
    private int contadorRace = 0;
    private int contadorManobrista = 0;
    /**
     * Created in iniciarTransicaoImagensMarcador. trocarMarcador posts runnable on it, so that
     * setup must run before the first marker change.
     */
    private Handler handler;
    private Runnable runnable;

    /**
     * Marker image the next transition fades to. trocarMarcador sets it, and the runnable reads it
     * when it runs, not when it is posted.
     */
    private Drawable drawable;
    private TransitionDrawable transitionDrawable;
    /**
     * Built by carregarVeiculos. Its size decides whether the vehicle switch is shown and is
     * checked on every bottom sheet toggle, so it must be non-null before the sheet button is
     * used.
     */
    private List<ListaGenericaDialog.IListaGenericaItem> listaVeiculos;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment Direcao2Fragment.
     */
    public static Direcao2Fragment newInstance() {
        return new Direcao2Fragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an accepted enable-Bluetooth request restarts the flow; a refusal leaves the
        // current panel.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == BluetoothService.ENABLE_BLUETOOTH){
            if(resultCode == Activity.RESULT_OK){
                iniciarBluetooth();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Built before any view exists. iniciarBluetooth rebuilds it only if it is null.
        bluetoothService = new BluetoothService(getActivity(), this, hand);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_direcao, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // iniciarComponentes must come first: it creates the marker handler that trocarMarcador in
        // iniciarDirecao posts to, and it binds the labels and panels used later.
        iniciarComponentes(view);
        iniciarDirecao();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter shows the inactive panel, but iniciarBluetooth below still runs, and
        // each of its branches replaces the panel with its own.
        if(bluetoothAdapter == null){
            mostrarTelaBluetoothInativo();
        }

        //Iniciar básico
        carregarVeiculos();
        iniciarVeiculo();
        iniciarBluetooth();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(bluetoothService != null){
            // Pairs with onPause. Resuming registers the receiver again, but this method does not
            // reconnect.
            bluetoothService.registerBroadcast();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(bluetoothService != null){
            // Leaving the screen unregisters the receiver and also stops the connection, so any
            // query chain in progress ends with it.
            bluetoothService.unregisterBroadcast();
            bluetoothService.stop();
        }

    }

    private void iniciarComponentes(View view) {
        //Bottom Sheet
        context = getContext();

        tvTrocarCarro = view.findViewById(R.id.tv_trocar_veiculo);
        tvCarroNome = view.findViewById(R.id.tv_nome_veiculo);

        llBottomSheet = view.findViewById(R.id.ll_bottom_sheet);
        btnBottomSheet = view.findViewById(R.id.btn_bottom_sheet);

        btnBottomSheet.setOnClickListener(v -> {
            // The expanded height is the screen height less 10 dp, and the collapsed height is 70
            // dp; both go to the expand and collapse animations.
            int alturaView = (int) (getResources().getDisplayMetrics().heightPixels - Util.convertDpToPixel(10, context));

            if (click) {
                // rotation() targets absolute angles, so the arrow turns to 180 on opening and to
                // 360 on closing, and the next opening turns it back to 180.
                btnBottomSheet.animate().rotation(180).setDuration(500).start();
                click = false;

                Util.expandViewAnimation(llBottomSheet, alturaView, (int) Util.convertDpToPixel(70, context));
                // carregarViewSensibilidade has already inflated the stub during setup, so this
                // branch runs only if viewSensibilidade is still null. A ViewStub can be inflated
                // only once, which is why the null check guards it.
                if (viewSensibilidade == null) {
                    viewSensibilidade = stubSensibilidade.inflate();
                    inserirEventoSeekBar();
                }
                // With more than one vehicle, the vehicle switch is disabled and the name hidden
                // 900 ms after expanding, unless the sheet was collapsed by then. Collapsing
                // restores both.
                if (listaVeiculos.size() > 1) {
                    new Handler().postDelayed(() -> {
                        if (!click) {
                            tvTrocarCarro.setOnClickListener(null);
                            tvCarroNome.setVisibility(View.INVISIBLE);
                        }
                    }, 900);
                }
                // The Sport Plus icon ignores taps while the sheet is open; collapsing the sheet
                // registers its listener again.
                ivSportPlus.setOnClickListener(null);
            } else {
                btnBottomSheet.animate().rotation(360).setDuration(500).start();
                click = true;
                Util.collapseViewAnimation(llBottomSheet, alturaView, (int) Util.convertDpToPixel(70, context));
                // Undoes the delayed hiding done on expand. With one vehicle or none, these views
                // stay hidden by ocultarBotaoVeiculo.
                if (listaVeiculos.size() > 1) {
                    tvTrocarCarro.setOnClickListener(this);
                    tvCarroNome.setVisibility(View.VISIBLE);
                }
                ivSportPlus.setOnClickListener(this);
            }

        });
        //Icones
        ivMarcador = view.findViewById(R.id.iv_marcador);
        ivOriginal = view.findViewById(R.id.iv_original);
        ivSport = view.findViewById(R.id.iv_sport);
        ivSportPlus = view.findViewById(R.id.iv_sport_plus);
        ivRace = view.findViewById(R.id.iv_race);
        ivManobrista = view.findViewById(R.id.iv_manobrista);
        ivCadeado = view.findViewById(R.id.iv_cadeado);

        vDireita = view.findViewById(R.id.v_direita);
        vEsquerda = view.findViewById(R.id.v_esquerda);

        //Telas Bluetooth
        llProibido = view.findViewById(R.id.ll_proibido);
        llBluetooth = view.findViewById(R.id.ll_bluetooth);
        llNaoPareado = view.findViewById(R.id.ll_nao_pareado);
        llBluetoothConectando = view.findViewById(R.id.ll_bluetooth_conectando);
        llBluetoothDesconectando = view.findViewById(R.id.ll_bluetooth_desconectado);

        llCadeado = view.findViewById(R.id.ll_cadeado);
        svPermitido = view.findViewById(R.id.sv_permitido);


        stubSensibilidade = view.findViewById(R.id.stub_sensibilidade_conteudo);

        llSemCarro = view.findViewById(R.id.ll_sem_veiculo);
        tvTentativas = view.findViewById(R.id.tv_tentativas);
        Button btnAtivarBluetooth = view.findViewById(R.id.btn_ativar_bluetooth);
        Button btnParear = view.findViewById(R.id.btn_parear);
        ImageView ivBluetoothConectando = view.findViewById(R.id.iv_bluetooth_conectando);
        Button btnConectarBluetooth = view.findViewById(R.id.btn_conectar_bluetooth);

        Button btnGerirVeiculo = view.findViewById(R.id.btn_gerir_veiculos);

        //Listener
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
        btnGerirVeiculo.setOnClickListener(this);

        //Ocultas
        llBottomSheet.setVisibility(View.GONE);

        //Animação
        Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
        ivBluetoothConectando.startAnimation(pulse);

        // Inflates the sensitivity stub now, so the selected-stage labels and the seek bars exist
        // before any reply or tap can reach them.
        carregarViewSensibilidade();

        //Iniciar TransicaoImagens
        iniciarTransicaoImagensMarcador();

        // Read once per view; mesmoUsuario compares replies against this user's app code.
        usuario = UsuarioRepository.obterUsuario();
    }

    private void iniciarDirecao() {
        // Shows the Original marker at -120 degrees and its active icon without sending anything;
        // a stage reported by the module later replaces it.
        trocarMarcador(ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_original), -120);
        trocar(ivOriginal, ContextCompat.getDrawable(getContext(), R.drawable.ic_original_ativado));
    }

    private void carregarVeiculos() {
        // A null or empty result from the repository leaves an empty list.
        listaVeiculos = new ArrayList<>();
        List<Veiculo> temp = VeiculoRepository.obterVeiculos();
        if (temp != null && temp.size() > 0) {
            listaVeiculos.addAll(temp);
        }
        ocultarBotaoVeiculo();
    }

    public void iniciarVeiculo() {
        veiculoAtual = VeiculoRepository.obterVeiculoAtual();
        if (veiculoAtual != null) {
            // The host activity must implement IFragmentListener, or the cast fails. If no vehicle
            // is current, the name and the menu are left as they were.
            tvCarroNome.setText(veiculoAtual.getItem());
            ((IFragmentListener) getActivity()).atualizarMenu(veiculoAtual);
        }
    }

    private void inserirEventoSeekBar() {
        // Each seek bar is paired with the label that mirrors its value, and all five report to
        // this fragment.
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

    private void carregarViewSensibilidade() {
        // Only this path binds the five selected-stage labels that selecionarSensibilidade shows
        // and hides.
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

    private void iniciarTransicaoImagensMarcador() {
        handler = new Handler();
        // Builds a two-layer crossfade over 200 ms, from the image shown now to the drawable
        // field, or to the Original marker while that field is still null. Layer 0 is whatever the
        // view holds, so it may itself be the previous TransitionDrawable.
        runnable = () -> {
            Drawable[] layer = {
                    ivMarcador.getDrawable(),
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_original)};
            if (drawable != null) {
                layer[0] = ivMarcador.getDrawable();
                layer[1] = drawable;
            }

            if (transitionDrawable != null) {
                transitionDrawable.resetTransition();
            }

            transitionDrawable = new TransitionDrawable(layer);
            ivMarcador.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(200);
        };
    }

    private void trocarMarcador(Drawable drawable, int angulo) {
        this.drawable = drawable;

        // The turn takes 300 ms and the image swap is posted at 301 ms, so the new marker fades in
        // after the turn ends. Rapid taps queue several swaps, and each one uses the latest
        // drawable. The angles used are Original -120, Sport -55, Sport Plus 0, Race 55 and
        // parking 120.
        ivMarcador.animate().rotation(angulo).setDuration(300).start();
        handler.postDelayed(runnable, 301);

    }

    private void trocar(ImageView image, Drawable drawable) {
        // All five stage icons go back to their inactive images first, so only the chosen one
        // shows an active image; the lock icon is not touched.
        ivOriginal.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_original));
        ivSport.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sport));
        ivSportPlus.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sport_plus));
        ivRace.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_race));
        ivManobrista.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_manobrista));

        // A zero-length animation sets alpha to 0.3 at once, then alpha rises back to 1 over 500
        // ms.
        image.animate().alpha(0.3f).setDuration(0).start();
        image.setImageDrawable(drawable);
        image.animate().alpha(1).setDuration(500).start();

    }

    private void ocultarBotaoVeiculo() {
        // This method only hides the views; it never shows them again for two or more vehicles.
        if (listaVeiculos.size() < 2) {
            tvTrocarCarro.setVisibility(View.GONE);
            tvCarroNome.setVisibility(View.GONE);
        }
    }

    private void iniciarBluetooth() {
        if(bluetoothService == null){
            bluetoothService = new BluetoothService(getActivity(),this, hand);
        }

        // The checks run in this order: no current vehicle; Bluetooth enabled with a paired "-AND"
        // device, which connects; enabled without such a device; disabled. Each branch ends by
        // showing one panel.
        if(veiculoAtual == null){
            mostrarTelaSemVeiculo();
        }else if(bluetoothService.isEnabled()){
            if(bluetoothService.hasDevicesPaired("-AND")){
                conectarBluetooth();
            }else{
                mostrarTelaNaoPareado();
            }
        }else{
            mostrarTelaBluetoothInativo();
        }
    }

    private void mostrarTelaSemVeiculo() {
        reiniciarLayout();
        llSemCarro.setVisibility(View.VISIBLE);
    }

    private void mostrarTelaBluetoothInativo() {
        reiniciarLayout();
        llBluetooth.setVisibility(View.VISIBLE);
    }

    private void mostrarTelaNaoPareado() {
        reiniciarLayout();
        llNaoPareado.setVisibility(View.VISIBLE);
    }

    /**
     * The attempt count goes up before the connecting screen is drawn, so the screen shows the
     * current attempt (1 on the first). From the third attempt, the device index advances. An
     * index past the end of the "-AND" list (also after a mismatch advanced it) wraps to 0. From
     * the fourth, a fault alert also appears on every attempt. With a single paired device, the
     * index always wraps back to 0.
     */
    private void conectarBluetooth() {
        // Stops any earlier link before a new attempt. The attempt is counted before the panel
        // shows it.
        pararBluetooth();
        atualizarContadorConexao(false);
        mostrarTelaBluetoothConectando();

        if(tentativasConexao > 2){
            indiceBluetooth++;
        }

        // Example with two paired devices: attempts 1 and 2 use index 0, attempt 3 moves it to 1,
        // and attempt 4 moves it to 2, which is past the end and wraps to 0.
        if(bluetoothService.getPairedDevices("-AND").size()<=indiceBluetooth){
            indiceBluetooth = 0;
        }

        if (tentativasConexao > 3) {
            AlertaDialog.newInstance(getString(R.string.app_name), getString(R.string.msg_speedbooster_defeito)).show(getFragmentManager(), null);
        }

        // Walks the list to the entry at indiceBluetooth. With an empty list nothing is picked,
        // and device keeps its earlier value.
        int contador = 0;
        for (BluetoothDevice dev: bluetoothService.getPairedDevices("-AND")) {
            if(indiceBluetooth == contador){
                device = dev;
                break;
            }
            contador++;
        }

        if(device != null){
            bluetoothService.conectar(device);
        }
    }

    private void reiniciarLayout() {
        // Hides all nine panels. Each mostrarTela method calls this first and then shows its own,
        // so panels never stack.
        svPermitido.setVisibility(View.GONE);
        llCadeado.setVisibility(View.GONE);
        llBluetooth.setVisibility(View.GONE);
        llNaoPareado.setVisibility(View.GONE);
        llBluetoothConectando.setVisibility(View.GONE);
        llBluetoothDesconectando.setVisibility(View.GONE);
        llProibido.setVisibility(View.GONE);
        llBottomSheet.setVisibility(View.GONE);
        llSemCarro.setVisibility(View.GONE);
    }

    private void atualizarContadorConexao(boolean reiniciar) {
        // Increments before checking the flag, so passing true always leaves the count at 0.
        tentativasConexao++;
        if (reiniciar) {
            tentativasConexao = 0;
        }
    }

    private void mostrarTelaBluetoothConectando() {
        // The text uses the count already updated by conectarBluetooth, so the first attempt reads
        // 1.
        tvTentativas.setText(getString(R.string.msg_tentativa_conexao, "" + tentativasConexao));
        reiniciarLayout();
        llBluetoothConectando.setVisibility(View.VISIBLE);

    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        // Only mirrors the slider position into its label; nothing is sent while dragging.
        int id = seekBar.getId();
        switch (id) {
            case R.id.seek_original: {
                tvOriginalValor.setText(String.valueOf(seekBar.getProgress()));
                break;
            }
            case R.id.seek_sport: {
                tvSportSeekValor.setText(String.valueOf(seekBar.getProgress()));
                break;
            }
            case R.id.seek_sport_plus: {
                tvSportPlusSeekValor.setText(String.valueOf(seekBar.getProgress()));

                break;
            }
            case R.id.seek_race: {
                tvRaceSeekValor.setText(String.valueOf(seekBar.getProgress()));

                break;
            }
            case R.id.seek_parking: {
                tvManobristaValor.setText(String.valueOf(seekBar.getProgress()));
                break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        // Sends the new value once the finger lifts, converted by the stage's Sensibilidade class,
        // so each drag produces one command.
        int id = seekBar.getId();
        switch (id) {
            case R.id.seek_original: {
                mudarSensibilidade(SensibilidadeOriginal.paraBluetooth(seekBar.getProgress()));
                break;
            }
            case R.id.seek_sport: {
                mudarSensibilidade(SensibilidadeSport.paraBluetooth(seekBar.getProgress()));
                break;
            }
            case R.id.seek_sport_plus: {
                mudarSensibilidade(SensibilidadeSportPlus.paraBluetooth(seekBar.getProgress()));
                break;
            }
            case R.id.seek_race: {
                mudarSensibilidade(SensibilidadeRace.paraBluetooth(seekBar.getProgress()));

                break;
            }
            case R.id.seek_parking: {
                mudarSensibilidade(SensibilidadeParking.paraBluetooth(seekBar.getProgress()));
                break;
            }
        }
    }

    private void mudarSensibilidade(String mensagem) {
        // Written with id -1, so any reply goes to carregarEstagioMembrana and not to a query
        // step.
        executar2Comando(mensagem.getBytes(), -1);
    }

    private void executarComando(byte[] bytes) {
        if(bluetoothService != null){
            bluetoothService.write(bytes);
        }
    }

    @Override
    protected void onClickComponent(View view) {
        // Each if is independent and compares the id of the clicked view, so one click matches at
        // most one branch.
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
            // The enable result comes back through onActivityResult.
            bluetoothService.askForEnabled();
        }

        if (item == R.id.btn_parear) {
            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            // Nothing in onActivityResult reacts to this request code; the connect button calls
            // iniciarBluetooth.
            startActivityForResult(intentOpenBluetoothSettings, BLUETOOTH_SETTINGS);
        }

        if (item == R.id.btn_conectar_bluetooth) {
            iniciarBluetooth();
        }

        if (item == R.id.tv_trocar_veiculo) {
            // The chosen vehicle comes back through onItemSelecionado, because this fragment is
            // passed as the callback.
            ListaGenericaDialog dialog = ListaGenericaDialog.newInstance(
                    getString(R.string.driving_dialog_vehicle_title),
                    listaVeiculos,
                    this,
                    tvCarroNome);
            dialog.show(getFragmentManager(), null);
        }

        if (item == R.id.btn_gerir_veiculos) {
            ((IFragmentListener) getActivity()).abrirFragment(GerenciarVeiculoFragment.newInstance());
            ((IFragmentListener) getActivity()).atualizarBarra(4);
        }
    }

    private void trocarMarcadorParaParking(boolean enviarComando) {
        // Icon taps pass true, which sends the stage to the module. false is used when showing a
        // stage the module reported, so nothing is sent back.
        trocarMarcador(ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_manobrista), 120);
        trocar(ivManobrista, ContextCompat.getDrawable(getContext(), R.drawable.ic_manobrista_ativado));

        if (enviarComando) {
            trocarEstagio(Estagio.PARKING, tvManobrista);
        }
    }

    private void trocarMarcadorParaRace(boolean enviarComando) {
        trocarMarcador(ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_race), 55);
        trocar(ivRace, ContextCompat.getDrawable(getContext(), R.drawable.ic_race_ativado));

        if (enviarComando) {
            trocarEstagio(Estagio.RACE, tvRace);
        }
    }

    private void trocarMarcadorParaSportPlus(boolean enviarComando) {
        trocarMarcador(ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_sport_plus), 0);
        trocar(ivSportPlus, ContextCompat.getDrawable(getContext(), R.drawable.ic_sport_plus_ativado));

        if (enviarComando) {
            trocarEstagio(Estagio.SPORT_PLUS, tvSportPlus);
        }
    }

    private void trocarMarcadorParaSport(boolean enviarComando) {
        trocarMarcador(ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_sport), -55);
        trocar(ivSport, ContextCompat.getDrawable(getContext(), R.drawable.ic_sport_ativado));

        if (enviarComando) {
            trocarEstagio(Estagio.SPORT, tvSport);
        }
    }

    private void trocarMarcadorParaOriginal(boolean enviarComando) {
        trocarMarcador(ContextCompat.getDrawable(getContext(), R.drawable.ic_marcador_original), -120);
        trocar(ivOriginal, ContextCompat.getDrawable(getContext(), R.drawable.ic_original_ativado));

        if (enviarComando) {
            trocarEstagio(Estagio.ORIGINAL, tvOriginal);
        }
    }

    private void mostrarTelaPrincipal() {
        // The main view holds the stage controls, the lock and the sensitivity sheet; it is shown
        // on connect and after unlocking.
        reiniciarLayout();
        svPermitido.setVisibility(View.VISIBLE);
        llCadeado.setVisibility(View.VISIBLE);
        mostrarSensibilidade();
    }

    private void mostrarSensibilidade() {
        llBottomSheet.setVisibility(View.VISIBLE);
    }

    private void mostrarTelaBluetoothDesconectado() {
        reiniciarLayout();
        llBluetoothDesconectando.setVisibility(View.VISIBLE);
    }

    private void mostrarTelaTrancado() {
        // The lock stays visible beside the blocked panel, so it can still be tapped to unlock.
        reiniciarLayout();
        llProibido.setVisibility(View.VISIBLE);
        llCadeado.setVisibility(View.VISIBLE);
    }

    private void executarQuandoConectado() {
        // Runs off the main thread. It waits 100 ms after connecting and then asks for the vehicle
        // code, which starts the query chain. An interrupt skips the query.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(100);
                    executarComando(ModuloSpeedBooster.QUAL_CODIGO_VEICULO.getBytes(), PERGUNTA_VEICULO);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Writes once with the given id so the reply can be routed; it does nothing when there is no
     * service.
     */
    private void executarComando(byte[] bytes, int id) {
        if(bluetoothService != null){
            bluetoothService.write(bytes, id);
        }
    }

    private void executar2Comando(byte[] bytes, int id){
        if(bluetoothService != null){
            // Sends the same bytes twice with the same id.
            bluetoothService.write(bytes, id);
            bluetoothService.write(bytes, id);
        }
    }


    /**
     * Step one of the chain. A reply not starting with "t" (case-insensitive) is asked again and
     * counted. A "t" reply that lacks the current vehicle's SpeedBooster code shows an error,
     * stops the link and moves to the next paired device; nothing further is asked. Otherwise the
     * user query is posted 60 ms later and the reply counts as handled. veiculoAtual must be
     * non-null here.
     */
    private boolean mesmoVeiculo(String texto, int id) {
        boolean tratado = false;
        if (id == PERGUNTA_VEICULO) {
            if (!texto.toLowerCase().startsWith("t")) {
                perguntarVeiculo();
                manipularContadorVeiculo(false);
            } else {

                if (!texto.contains(veiculoAtual.getSpeedBooster())) {
                    mostrarOpcoes(veiculoAtual.getSpeedBooster());

                    pararBluetooth();
                    indiceBluetooth++;

                } else {

                    // The 60 ms delay is used only in this step; the user step sends the stage
                    // query at once.
                    new Handler().postDelayed(this::perguntarUsuario, 60);
                    manipularContadorVeiculo(true);


                    tratado = true;
                }
            }
        }

        return tratado;
    }

    private void perguntarVeiculo() {
        executarComando(ModuloSpeedBooster.QUAL_CODIGO_VEICULO.getBytes(), PERGUNTA_VEICULO);
    }

    private void manipularContadorVeiculo(boolean reiniciar) {
        // Example: the first four bad replies take the count to 1, 2, 3 and 4. The fifth, with the
        // count at 4, zeroes it and restarts the connection, which counts one more connection
        // attempt.
        if (reiniciar) {
            contadorVeiculo = 0;
        } else {
            if (contadorVeiculo > 3) {
                contadorVeiculo = 0;
                pararBluetooth();
                iniciarBluetooth();
            } else {
                contadorVeiculo++;
            }
        }
    }


    private void mostrarOpcoes(String codigoVeiculo) {
        // The alert shows the code the current vehicle expects.
        AlertaDialog dialog = AlertaDialog.newInstance(getString(R.string.driving_title), getString(R.string.register_vehicle_dialog_error_code, codigoVeiculo));
        dialog.show(getFragmentManager(), null);
    }

    private void mostrarOpcoesUsuario(String codigo) {
        AlertaDialog dialog = AlertaDialog.newInstance(getString(R.string.driving_title), getString(R.string.driving_dialog_vehicle_error_user_message, codigo));
        dialog.show(getFragmentManager(), null);
    }

    private void pararBluetooth() {
        // Stops the link but keeps the service object, so iniciarBluetooth can reuse it.
        if(bluetoothService != null){
            bluetoothService.stop();
        }
    }

    final void perguntarUsuario() {
        // Package-private and final; mesmoVeiculo schedules it by method reference.
        executarComando(ModuloSpeedBooster.QUAL_CODIGO_APP.getBytes(), PERGUNTA_USUARIO);
    }

    private void manipularContadorEstagio(boolean reiniciar) {
        if (reiniciar) {
            contadorEstagio = 0;
        } else {
            // Uses >= 3: three bad replies take the count to 3, and the fourth restarts, one
            // sooner than in the vehicle step.
            if (contadorEstagio >= 3) {
                contadorEstagio = 0;
                pararBluetooth();
                iniciarBluetooth();
            } else {
                contadorEstagio++;
            }
        }
    }

    private boolean mesmoUsuario(String texto, int id) {
        boolean tratado = false;
        if (id == PERGUNTA_USUARIO) {
            if (!texto.toLowerCase().startsWith("c")) {
                perguntarUsuario();
                manipularContadorUsuario(false);
            } else {
                String tempConvite;

                // A null helper id is replaced by a fixed placeholder string, because
                // String.contains(null) would throw.
                if (veiculoAtual.getUsuarioIdHelper() == null) {
                    tempConvite = "-1-1-1-1";
                } else {
                    tempConvite = veiculoAtual.getUsuarioIdHelper();
                }

                // The reply is accepted when it holds either this user's app code or the vehicle's
                // helper id. Otherwise the user's code is shown in an alert, the link stops and
                // the device index advances.
                if (!texto.contains(usuario.getCodapp()) && !texto.contains(tempConvite)) {
                    mostrarOpcoesUsuario(usuario.getCodapp());
                    pararBluetooth();
                    indiceBluetooth++;
                } else {
                    perguntarEstagio();
                    manipularContadorUsuario(true);
                    tratado = true;
                }
            }
        }
        return tratado;
    }

    private void manipularContadorUsuario(boolean reiniciar) {
        if (reiniciar) {
            contadorUsuario = 0;
        } else {
            if (contadorUsuario >= 3) {
                contadorUsuario = 0;
                pararBluetooth();
                iniciarBluetooth();
            } else {
                contadorUsuario++;
            }
        }
    }

    private void perguntarEstagio() {
        // Asks for the current stage; carregarEstagio parses the reply.
        executarComando(Estagio.ATUAL.getEstagio().getBytes(), PERGUNTA_ESTAGIO);
    }

    private boolean carregarSensibilidadeOriginal(String texto, int id) {
        boolean tratado = false;
        if (id == PERGUNTA_SENSIBILIDADE_ORIGINAL) {
            // Accepted prefixes along the sensitivity chain are o, b, m, i and p, for Original,
            // Sport, Sport Plus, Race and parking.
            if (!texto.toLowerCase().startsWith("o")) {
                perguntarSensibilidadeOriginal();
                manipularContadorOriginal(false);
            } else {
                manipularContadorOriginal(true);
                // Sets the Original slider from the reply, then sends the Sport query straight
                // away.
                seekOriginal.setProgress(SensibilidadeOriginal.converter(texto));
                perguntarSensibilidadeSport();
                tratado = true;
            }
        }
        return tratado;
    }

    private void perguntarSensibilidadeOriginal() {
        executarComando(SensibilidadeOriginal.QUAL.getBytes(), PERGUNTA_SENSIBILIDADE_ORIGINAL);
    }

    private void manipularContadorOriginal(boolean reiniciar) {
        if (reiniciar) {
            contadorOriginal = 0;
        } else {
            // Limit > 3, as in the vehicle step: the fifth consecutive bad reply restarts the
            // connection.
            if (contadorOriginal > 3) {
                contadorOriginal = 0;
                pararBluetooth();
                iniciarBluetooth();
            } else {
                contadorOriginal++;
            }
        }
    }

    private void perguntarSensibilidadeSport() {
        executarComando(SensibilidadeSport.QUAL.getBytes(), PERGUNTA_SENSIBILIDADE_SPORT);
    }

    private boolean carregarSensibilidadeSport(String texto, int id) {
        boolean tratado = false;
        if (id == PERGUNTA_SENSIBILIDADE_SPORT) {
            if (!texto.toLowerCase().startsWith("b")) {
                perguntarSensibilidadeSport();
                manipularContadorSport(false);
            } else {
                //Pergunta SportPlus aqui
                manipularContadorSport(true);
                seekSport.setProgress(SensibilidadeSport.converter(texto));
                perguntarSensibilidadeSportPlus();
                tratado = true;
            }
        }
        return tratado;
    }

    private void manipularContadorSport(boolean reiniciar) {
        if (reiniciar) {
            contadorSport = 0;
        } else {
            // Same limit and restart as the Original step.
            if (contadorSport > 3) {
                contadorSport = 0;
                pararBluetooth();
                iniciarBluetooth();
            } else {
                contadorSport++;
            }
        }
    }

    private void perguntarSensibilidadeSportPlus() {
        executarComando(SensibilidadeSportPlus.QUAL.getBytes(), PERGUNTA_SENSIBILIDADE_SPORT_PLUS);
    }

    private boolean carregarSensibilidadeSportPlus(String texto, int id) {
        boolean tratado = false;
        if (id == PERGUNTA_SENSIBILIDADE_SPORT_PLUS) {
            if (!texto.toLowerCase().startsWith("m")) {
                perguntarSensibilidadeSportPlus();
                manipularContadorSportPlus(false);
            } else {
                //Pergunta Race Aqui
                manipularContadorSportPlus(true);
                seekSportPlus.setProgress(SensibilidadeSportPlus.converter(texto));
                perguntarSensibilidadeRace();
                tratado = true;
            }
        }
        return tratado;
    }

    private void manipularContadorSportPlus(boolean reiniciar) {
        if (reiniciar) {
            contadorSportPlus = 0;
        } else {
            // Same limit and restart as the Original step.
            if (contadorSportPlus > 3) {
                contadorSportPlus = 0;
                pararBluetooth();
                iniciarBluetooth();
            } else {
                contadorSportPlus++;
            }
        }
    }

    private void perguntarSensibilidadeRace() {
        executarComando(SensibilidadeRace.QUAL.getBytes(), PERGUNTA_SENSIBILIDADE_RACE);
    }

    private boolean carregarSensibilidadeRace(String texto, int id) {
        boolean tratado = false;
        if (id == PERGUNTA_SENSIBILIDADE_RACE) {
            if (!texto.toLowerCase().startsWith("i")) {
                perguntarSensibilidadeRace();
                manipularContadorRace(false);
            } else {
                //Pergunta Manobrista aqui.
                manipularContadorRace(true);
                seekRace.setProgress(SensibilidadeRace.converter(texto));
                perguntarSensibilidadeManobrista();
                tratado = true;
            }
        }
        return tratado;
    }

    private void manipularContadorRace(boolean reiniciar) {
        if (reiniciar) {
            contadorRace = 0;
        } else {
            // Same limit and restart as the Original step.
            if (contadorRace > 3) {
                contadorRace = 0;
                pararBluetooth();
                iniciarBluetooth();
            } else {
                contadorRace++;
            }
        }
    }

    private void perguntarSensibilidadeManobrista() {
        executarComando(SensibilidadeParking.QUAL.getBytes(), PERGUNTA_SENSIBILIDADE_MANOBRISTA);
    }

    private boolean carregarSensibilidadeManobrista(String texto, int id) {
        boolean tratado = false;
        if (id == PERGUNTA_SENSIBILIDADE_MANOBRISTA) {
            if (!texto.toLowerCase().startsWith("p")) {
                perguntarSensibilidadeManobrista();
                manipularContadorManobrista(false);
            } else {
                // Last step of the chain: an accepted reply sets the parking slider and sends no
                // further query.
                manipularContadorManobrista(true);
                seekManobrista.setProgress(SensibilidadeParking.converter(texto));
                tratado = true;
            }
        }
        return tratado;
    }

    private void manipularContadorManobrista(boolean reiniciar) {
        if (reiniciar) {
            contadorManobrista = 0;
        } else {
            // Limit > 2: the fourth bad reply restarts, as in the stage and user steps.
            if (contadorManobrista > 2) {
                contadorManobrista = 0;
                pararBluetooth();
                iniciarBluetooth();
            } else {
                contadorManobrista++;
            }
        }
    }

    private boolean carregarEstagio(String texto, int id) {
        boolean tratado = false;
        if (id == PERGUNTA_ESTAGIO) {
            // An "s" reply is accepted even when it holds none of s0 to s5, and the Original
            // sensitivity query follows in every accepted case.
            if (!texto.toLowerCase().startsWith("s")) {
                perguntarEstagio();
                manipularContadorEstagio(false);
            } else {

                // Each code is tested on its own with contains, so a reply holding several would
                // apply them in this order, and the last label selected stays visible.
                if (texto.contains("s0")) {
                    trocarMarcadorParaOriginal(false);
                    selecionarSensibilidade(tvOriginal);

                }
                if (texto.contains("s1")) {
                    trocarMarcadorParaSport(false);
                    selecionarSensibilidade(tvSport);
                }
                if (texto.contains("s2")) {
                    trocarMarcadorParaSportPlus(false);
                    selecionarSensibilidade(tvSportPlus);
                }
                if (texto.contains("s3")) {
                    trocarMarcadorParaRace(false);
                    selecionarSensibilidade(tvRace);
                }
                if (texto.contains("s4")) {
                    trocarMarcadorParaParking(false);
                    selecionarSensibilidade(tvManobrista);
                }
                // s5 shows the locked state: locked icon, red side bars, blocked panel and no
                // label selected.
                if (texto.contains("s5")) {
                    ivCadeado.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_cadeado_trancado));
                    vDireita.setBackground(ContextCompat.getDrawable(getContext(), R.color.vermelho));
                    vEsquerda.setBackground(ContextCompat.getDrawable(getContext(), R.color.vermelho));
                    mostrarTelaTrancado();
                    selecionarSensibilidade(null);
                }

                perguntarSensibilidadeOriginal();
                manipularContadorEstagio(true);
                tratado = true;
            }
        }
        return tratado;
    }

    private boolean carregarEstagioMembrana(String texto, int id) {
        boolean tratado = false;
        // Handles replies to writes tagged -1, which carry sensitivity and lock commands, with the
        // same stage parsing as carregarEstagio. It sends no follow-up query, and it neither asks
        // again nor counts when the prefix is not "s".
        if (id == -1) {
            if (texto.toLowerCase().startsWith("s")) {

                if (texto.contains("s0")) {
                    trocarMarcadorParaOriginal(false);
                    selecionarSensibilidade(tvOriginal);

                }
                if (texto.contains("s1")) {
                    trocarMarcadorParaSport(false);
                    selecionarSensibilidade(tvSport);
                }
                if (texto.contains("s2")) {
                    trocarMarcadorParaSportPlus(false);
                    selecionarSensibilidade(tvSportPlus);
                }
                if (texto.contains("s3")) {
                    trocarMarcadorParaRace(false);
                    selecionarSensibilidade(tvRace);
                }
                if (texto.contains("s4")) {
                    trocarMarcadorParaParking(false);
                    selecionarSensibilidade(tvManobrista);
                }
                if (texto.contains("s5")) {
                    ivCadeado.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_cadeado_trancado));
                    vDireita.setBackground(ContextCompat.getDrawable(getContext(), R.color.vermelho));
                    vEsquerda.setBackground(ContextCompat.getDrawable(getContext(), R.color.vermelho));
                    mostrarTelaTrancado();
                    selecionarSensibilidade(null);
                }

                tratado = true;
            }
        }
        return tratado;
    }


    private void selecionarSensibilidade(TextView tvSelecionado) {
        // Passing null hides all five labels, which the locked state uses.
        tvOriginal.setVisibility(View.GONE);
        tvSport.setVisibility(View.GONE);
        tvSportPlus.setVisibility(View.GONE);
        tvRace.setVisibility(View.GONE);
        tvManobrista.setVisibility(View.GONE);

        if (tvSelecionado != null) {
            tvSelecionado.setVisibility(View.VISIBLE);
        }
    }

    private void trocarEstagio(Estagio estagio, TextView textView) {
        // Id 500 matches none of the parsers in OwnHandler, so replies to stage writes are
        // ignored.
        executar2Comando(estagio.getEstagio().getBytes(), 500);
        selecionarSensibilidade(textView);

    }

    private void destrancar() {
        // A drawable without a constant state makes this a no-op. Otherwise the current lock image
        // is compared by constant state with a freshly loaded open-lock image: a match means
        // unlocked, so the dialog offers locking, and any other image offers unlocking.
        if (ivCadeado.getDrawable().getConstantState() != null) {
            if (ivCadeado.getDrawable().getConstantState().equals(ContextCompat.getDrawable(getContext(), R.drawable.ic_cadeado_aberto).getConstantState())) {
                BloqueioDialog bloqueioDialog = BloqueioDialog.newInstance(getString(R.string.app_name), getString(R.string.driving_dialog_block_message), this,
                        () -> {
                            ivCadeado.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_cadeado_trancado));
                            vDireita.setBackground(ContextCompat.getDrawable(getContext(), R.color.vermelho));
                            vEsquerda.setBackground(ContextCompat.getDrawable(getContext(), R.color.vermelho));
                            mostrarTelaTrancado();
                            // The lock command goes out with id -1, like the sensitivity writes.
                            executar2Comando(Estagio.LOCK.getEstagio().getBytes(), -1);
                        });
                bloqueioDialog.show(getFragmentManager(), null);
            } else {
                BloqueioDialog bloqueioDialog = BloqueioDialog.newInstance(getString(R.string.app_name), getString(R.string.driving_dialog_unblock_message), this,
                        () -> {
                            ivCadeado.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_cadeado_aberto));
                            vDireita.setBackground(ContextCompat.getDrawable(getContext(), R.color.cinzaClaro));
                            vEsquerda.setBackground(ContextCompat.getDrawable(getContext(), R.color.cinzaClaro));
                            mostrarTelaPrincipal();
                            // Unlocking sends the Original stage through trocarEstagio and moves
                            // the marker and label to it.
                            trocarMarcadorParaOriginal(true);

                        });
                bloqueioDialog.show(getFragmentManager(), null);
            }
        }
    }

    @Override
    public void onItemSelecionado(Object item) {
        // Items of other types are ignored. The link stops first, then the new vehicle is marked
        // current, saved and shown with its name and menu; iniciarBluetooth is not called here.
        if (item instanceof Veiculo) {
            pararBluetooth();
            veiculoAtual = (Veiculo) item;
            veiculoAtual.setAtual(true);
            VeiculoRepository.salvar(veiculoAtual);
            iniciarVeiculo();
        }
    }

    /**
     * This handler is static and holds the fragment through a WeakReference, so queued messages do
     * not keep the fragment alive. With MESSAGE_STATE_CHANGE, arg1 carries the connection state.
     * With MESSAGE_READ, obj holds the received bytes, arg1 their length and arg2 the request id
     * given to write.
     */
    public static class OwnHandler extends Handler {

        /**
         * Weak reference to the owning fragment.
         */
        WeakReference<Direcao2Fragment> fragment;

        OwnHandler(Direcao2Fragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Direcao2Fragment inner = fragment.get();

            if (msg != null) {
                switch (msg.what) {
                    case Constants.MESSAGE_STATE_CHANGE:
                        switch (msg.arg1) {
                            case BluetoothService.DESLIGADO:
                                inner.mostrarTelaBluetoothInativo();
                                break;
                            case BluetoothService.CONECTANDO:
                                inner.mostrarTelaBluetoothConectando();
                                break;
                            // Connected: shows the main screen, starts the query chain and resets
                            // the attempt count.
                            case BluetoothService.CONECTADO:
                                inner.mostrarTelaPrincipal();
                                inner.executarQuandoConectado();
                                inner.atualizarContadorConexao(true);
                                break;
                            case BluetoothService.DESCONECTADO:
                                inner.mostrarTelaBluetoothDesconectado();
                                break;
                            // FALHA shows the disconnected screen and counts one more connection
                            // attempt. DESLIGADO and DESCONECTADO only change the screen.
                            case BluetoothService.FALHA:
                                inner.mostrarTelaBluetoothDesconectado();
                                inner.atualizarContadorConexao(false);
                                break;
                            default:
                                inner.mostrarTelaBluetoothInativo();
                                inner.atualizarContadorConexao(true);
                                // Any other state value shows the inactive panel and zeroes the
                                // attempt count.
                                break;
                        }
                        break;
                    case Constants.MESSAGE_READ:
                        byte[] readBuf = (byte[]) msg.obj;
                        // Decodes the first arg1 bytes with the platform default charset.
                        String newString = new String(readBuf, 0, msg.arg1);
                        // Strips the ASCII control characters 0x00 to 0x1F, such as carriage
                        // return and line feed, so they do not affect the prefix and contains
                        // checks.
                        newString = newString.replaceAll("[\\x00-\\x1F]", "");

                        //Compara se é o mesmo Veículo -> Solicita Usuario / Estagio

                        boolean flag = inner.mesmoVeiculo(newString, msg.arg2);
                        if (!flag) {
                            flag = inner.mesmoUsuario(newString, msg.arg2);
                            if (!flag) {
                                flag = inner.carregarEstagio(newString, msg.arg2);
                                if (!flag){
                                    flag = inner.carregarSensibilidadeOriginal(newString, msg.arg2);
                                    if (!flag) {
                                        flag = inner.carregarSensibilidadeSport(newString, msg.arg2);
                                        if (!flag) {
                                            flag = inner.carregarSensibilidadeSportPlus(newString, msg.arg2);
                                            if (!flag) {
                                                flag = inner.carregarSensibilidadeRace(newString, msg.arg2);
                                                if (!flag) {
                                                    flag = inner.carregarSensibilidadeManobrista(newString, msg.arg2);
                                                    if (!flag){
                                                        inner.carregarEstagioMembrana(newString, msg.arg2);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
    }
}
