/*
 * Shows a stored vehicle read-only, with its brand carousel, model and year fields locked, and
 * lists the guest drivers invited to it. The owner can invite or remove guests, and can reset the
 * vehicle's module over Bluetooth, which also deletes the vehicle on the server and locally. When
 * the view is created, a Bluetooth helper is built and a connection is opened to a paired module
 * whose name contains "-AND". The helper and the connection share indiceBluetooth, which picks the
 * next module to try after a failure or disconnection. The reset asks the module for its codes and
 * sets the shared prosseguir flag before sending any destructive command.
 */
package br.com.alritor.speedbooster.fragment;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.adapter.ConvidadoAdapter;
import br.com.alritor.speedbooster.adapter.ItemSliderAdapter;
import br.com.alritor.speedbooster.bluetooth.Bluetooth;
import br.com.alritor.speedbooster.bluetooth.BluetoothCallback;
import br.com.alritor.speedbooster.bluetooth.BluetoothConnection;
import br.com.alritor.speedbooster.bluetooth.BluetoothConnectionException;
import br.com.alritor.speedbooster.bluetooth.Estagio;
import br.com.alritor.speedbooster.bluetooth.IBluetooth;
import br.com.alritor.speedbooster.bluetooth.ModuloSpeedBooster;
import br.com.alritor.speedbooster.components.TextInputValidateEditText;
import br.com.alritor.speedbooster.dialog.AlertaDialog;
import br.com.alritor.speedbooster.dialog.ConvidarDialog;
import br.com.alritor.speedbooster.dialog.ListaGenericaDialog;
import br.com.alritor.speedbooster.dialog.OpcoesAlertaDialog;
import br.com.alritor.speedbooster.interfaces.IFragmentListener;
import br.com.alritor.speedbooster.interfaces.OnOpcaoAlertaCancelado;
import br.com.alritor.speedbooster.interfaces.OnOpcaoAlertaSucesso;
import br.com.alritor.speedbooster.model.Ano;
import br.com.alritor.speedbooster.model.Convidado;
import br.com.alritor.speedbooster.model.ConvidadoWeb;
import br.com.alritor.speedbooster.model.Marca;
import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Modelo;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.model.VeiculoWeb;
import br.com.alritor.speedbooster.repository.ConvidadoRepository;
import br.com.alritor.speedbooster.repository.MarcaRepository;
import br.com.alritor.speedbooster.repository.ModeloRepository;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.repository.VeiculoRepository;
import br.com.alritor.speedbooster.service.ConviteService;
import br.com.alritor.speedbooster.service.VeiculoService;
import br.com.alritor.speedbooster.service.WebServiceInterface;
import br.com.alritor.speedbooster.util.Util;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.OptionalInt;
import com.annimon.stream.Stream;
import com.annimon.stream.function.IntPredicate;
import com.annimon.stream.function.Predicate;
import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Also receives items picked in a ListaGenericaDialog, which onItemSelecionado copies into the
 * loaded veiculo.
 */
public class EditarVeiculoFragment extends BaseFragment implements ListaGenericaDialog.IListaGenericaItemSelecionado {
    private RecyclerView recyclerView;
    private OpcoesAlertaDialog opcoesAlertaDialog;
    private ProgressDialog progressDialog;
    private TextInputValidateEditText etModelo, etAno;
    private RecyclerView rvConvidados;
    private Bluetooth bluetooth;
    private BluetoothConnection bluetoothConnection;
    private BluetoothDevice bluetoothDevice;
    /**
     * Position, within the filtered list of paired "-AND" devices, of the module conectar tries
     * next. It advances after a disconnection, a failed code check or a write error, and conectar
     * wraps it back to 0.
     */
    private int indiceBluetooth = 0;
    private TextView tvCancelar, tvEscolhaMarca;
    private List<Marca> listaMarcas;
    private LinearLayout llEditar;
    /**
     * Set true by either code-query callback during a reset. It is cleared on each press of the
     * reset button so that an earlier match is not reused.
     */
    private boolean prosseguir;
    /**
     * Argument key under which newInstance stores the vehicle id that recuperarVeiculo reads back.
     */
    private static final String VEICULO = "veiculo";
    /**
     * Request code for the system Bluetooth settings screen, so onActivityResult can tell that
     * return apart from the enable request.
     */
    private static final int BLUETOOTH_SETTINGS = 998;
    private Toolbar toolbar;

    private Veiculo veiculo;

    public EditarVeiculoFragment() {
    }

    /**
     * Only the id string is kept in the arguments. The vehicle itself is loaded from
     * VeiculoRepository in onViewCreated, so a recreated fragment reloads the stored copy.
     */
    public static EditarVeiculoFragment newInstance(String veiculo) {
        Bundle bundle = new Bundle();
        bundle.putString(VEICULO, veiculo);

        EditarVeiculoFragment editar = new EditarVeiculoFragment();
        editar.setArguments(bundle);
        return editar;
    }

    @Override
    protected void onClickComponent(View view) {
        // The arrows and the model and year fields only show an alert saying the vehicle can't be
        // edited. The carousel also ignores touches, so nothing on this screen changes the
        // vehicle's data.
        switch (view.getId()) {
            case R.id.iv_avancar:
                alertarEdicao();
                break;

            case R.id.iv_voltar:
                alertarEdicao();
                break;

            case R.id.et_modelo:
                alertarEdicao();
                break;

            case R.id.et_ano:
                alertarEdicao();
                break;

            case R.id.btn_resetar:
                prosseguir = false;
                resetar();
                break;

            case R.id.btn_cadastrar:
                // A guest vehicle just returns to the management screen. For the owner, atualizar
                // opens that same screen and saves nothing.
                if (veiculo.isConvidado()) {
                    ((IFragmentListener) getActivity()).abrirFragment(GerenciarVeiculoFragment.newInstance());
                } else {
                    atualizar();
                }

                break;

            case R.id.btn_novo_condutor:
                convidar();
                break;
        }
    }

    /**
     * Shown by each locked control, and each call creates a new dialog.
     */
    private void alertarEdicao() {
        AlertaDialog alerta = AlertaDialog.newInstance(getString(R.string.edit_vehicle_title),
                getString(R.string.edit_vehicle_dialog_edit_error));
        alerta.show(getFragmentManager(), null);
    }

    /**
     * With no connection yet, a press only starts connecting, and the user must press again to
     * reach the reset. With a connection, the reset runs only after the user confirms it in a
     * dialog.
     */
    private void resetar() {

        if (bluetoothConnection == null) {
            conectar();
        } else {
            OpcoesAlertaDialog opcoes = OpcoesAlertaDialog.newInstance(getString(R.string.edit_vehicle_dialog_reset_title),
                    getString(R.string.edit_vehicle_dialog_reset_message),
                    getString(R.string.edit_vehicle_dialog_reset_option_positive),
                    getString(R.string.edit_vehicle_dialog_reset_option_negative),
                    new OnOpcaoAlertaSucesso() {
                        @Override
                        public void onSucesso() {

                            try {
                                // The reset only proceeds if the module answers with this vehicle's or this user's code
                                bluetoothConnection.write(ModuloSpeedBooster.QUAL_CODIGO_VEICULO, new BluetoothCallback() {
                                    @Override
                                    public void output(String texto) {
                                        // A substring match: any response that contains the
                                        // vehicle's stored code counts, whatever else it holds.
                                        if (texto.contains(veiculo.getSpeedBooster())) {
                                            prosseguir = true;
                                        }
                                    }
                                });

                                bluetoothConnection.write(ModuloSpeedBooster.QUAL_CODIGO_APP, new BluetoothCallback() {
                                    @Override
                                    public void output(String texto) {
                                        // The second chance to pass: the module answers with the
                                        // app code stored on the signed-in user.
                                        Usuario usuario = UsuarioRepository.obterUsuario();
                                        if (texto.contains(usuario.getCodapp())) {
                                            prosseguir = true;
                                        }
                                    }
                                });

                                if (!prosseguir) {
                                    AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.edit_vehicle_title),
                                            getString(R.string.edit_vehicle_dialog_reset_error_message));
                                    alertaDialog.show(getFragmentManager(), null);

                                    // The index moves on first, so the reconnect tries the next
                                    // paired module. Returning here skips the advance after the
                                    // try block.
                                    indiceBluetooth++;
                                    conectar();

                                    return;
                                }

                                // The reset command goes out only once a code has matched. The
                                // stage query that follows has a callback, and that callback
                                // starts the server removal.
                                bluetoothConnection.write(ModuloSpeedBooster.RESETAR_PLACA);

                                bluetoothConnection.write(Estagio.ATUAL.getEstagio(), new BluetoothCallback() {
                                    @Override
                                    public void output(String texto) {
                                        // This local dialog hides the progressDialog field, so the
                                        // dialog used for guest removal is not touched by this
                                        // flow.
                                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                                        progressDialog.setTitle(getString(R.string.edit_vehicle_progress_remove_title));
                                        progressDialog.setMessage(getString(R.string.edit_vehicle_progress_remove_message));
                                        progressDialog.show();

                                        // The server removal starts only after the module answers
                                        // the stage query. The local copy is removed on success
                                        // and marked through removerEmFalha on failure. An error
                                        // response leaves the local data as it is and shows the
                                        // server's message.
                                        VeiculoService.remover(VeiculoWeb.parse(veiculo), new WebServiceInterface.OnSuccess() {
                                            @Override
                                            public void onSuccess(Object response) {
                                                VeiculoRepository.remover(veiculo);
                                            }
                                        }, new WebServiceInterface.OnError() {
                                            @Override
                                            public void onError(Object error) {
                                                Mensagem erro = (Mensagem) error;
                                                Util.mostrarToast(getContext(), erro.realmGet$mensagem());
                                            }
                                        }, new WebServiceInterface.OnFailure() {
                                            @Override
                                            public void onFailure(Object th) {
                                                VeiculoRepository.removerEmFalha(veiculo);
                                            }
                                        }, new WebServiceInterface.OnFinally() {
                                            @Override
                                            public void onFinally() {
                                                ((IFragmentListener) getActivity()).atualizarMenu(VeiculoRepository.atualizarVeiculoPadrao());
                                                progressDialog.dismiss();
                                                ((IFragmentListener) getActivity()).abrirFragment(GerenciarVeiculoFragment.newInstance());
                                            }
                                        });
                                    }
                                });
                            } catch (BluetoothConnectionException e) {
                                // A write error is only printed. The check below still runs and
                                // decides whether to drop the connection.
                                e.printStackTrace();
                            }

                            // Since the early return inside the try block already handles a failed
                            // check, this is reached with the flag false only when a write threw
                            // before that check. The index then moves to the next module and the
                            // connection is cancelled.
                            if (!prosseguir) {
                                indiceBluetooth++;
                                bluetoothConnection.cancel();
                            }
                        }
                    },
                    new OnOpcaoAlertaCancelado() {
                        @Override
                        public void onCancelado() {

                        }
                    });
            opcoes.show(getFragmentManager(), null);
        }
    }

    private void atualizar() {
        ((IFragmentListener) getActivity()).abrirFragment(GerenciarVeiculoFragment.newInstance());
    }

    /**
     * The invite dialog gets the vehicle id. On success the guest list is rebuilt from the
     * repository, so a new guest shows up without reopening the screen.
     */
    private void convidar() {
        ConvidarDialog convidarDialog = ConvidarDialog.newInstance(veiculo.getId(), new OnOpcaoAlertaSucesso() {
            @Override
            public void onSucesso() {
                carregarConvidados();
            }
        });

        convidarDialog.show(getFragmentManager(), null);
    }

    @Override
    public void onItemSelecionado(Object item) {
        // The full model is looked up again by id to copy its speedbooster code and fuel into the
        // vehicle, while the picked item itself is stored as the model.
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
        // Reconnects for ENABLE_BLUETOOTH if Bluetooth is on by the time the result arrives, and
        // after the Bluetooth settings if a module is now paired.
        if (requestCode == Bluetooth.ENABLE_BLUETOOTH) {
            if (bluetooth.isEnabled()) {
                conectar();
            }
        }
        // After returning from the Bluetooth settings, the code reconnects only if Bluetooth is on
        // and at least one device is paired. Otherwise nothing happens until another trigger calls
        // conectar.
        if (requestCode == BLUETOOTH_SETTINGS && bluetooth.isEnabled() && bluetooth.hasDevicesPaireds()) {
            conectar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cadastrar_editar_veiculo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters. Views and listaMarcas must exist before preencherCampos fills them,
        // and veiculo must be loaded before preencherCampos, carregarConvidados and ocultarEdicao
        // read it. iniciarComponentes also creates the reconnect dialog that conectar and onPause
        // use.
        iniciarComponentes(view);
        recuperarVeiculo();
        preencherCampos();
        conectarBluetooth();
        carregarConvidados();
        ocultarEdicao();
        configurarToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the helper's receiver only runs while
        // the fragment is resumed.
        if (bluetooth != null) bluetooth.registerBroadcast();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (bluetooth != null) bluetooth.unregisterBroadcast();
        // Pausing drops the module connection. onResume does not reconnect, so a new connection
        // comes from the reconnect dialog, a Bluetooth callback or the reset button.
        if (bluetoothConnection != null) bluetoothConnection.cancel();
        // Closes a reconnect prompt that is still showing, so it is not left over the next screen.
        if (opcoesAlertaDialog.isVisible() && opcoesAlertaDialog.isAdded())
            opcoesAlertaDialog.dismiss();
    }

    private void iniciarComponentes(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        TextView tvTitulo = (TextView) view.findViewById(R.id.tv_titulo);
        tvTitulo.setText(getString(R.string.tv_titulo_veiculo_visualizar));

        // Kept in a field because preencherCampos searches it for the position of the vehicle's
        // brand.
        listaMarcas = MarcaRepository.obterMarcas();
        ItemSliderAdapter itemSliderAdapter = new ItemSliderAdapter(listaMarcas, getContext());

        ImageView ivVoltar = (ImageView) view.findViewById(R.id.iv_voltar);
        ImageView ivAvancar = (ImageView) view.findViewById(R.id.iv_avancar);

        etModelo = (TextInputValidateEditText) view.findViewById(R.id.et_modelo);
        etAno = (TextInputValidateEditText) view.findViewById(R.id.et_ano);

        Button btnCadastrar = (Button) view.findViewById(R.id.btn_cadastrar);
        tvCancelar = (TextView) view.findViewById(R.id.tv_cancelar);
        tvCancelar.setText(getString(R.string.tv_voltar_cadastro));

        Button btnResetar = (Button) view.findViewById(R.id.btn_resetar);
        Button btnNovoCondutor = (Button) view.findViewById(R.id.btn_novo_condutor);

        llEditar = (LinearLayout) view.findViewById(R.id.ll_editar_veiculo);

        tvEscolhaMarca = (TextView) view.findViewById(R.id.tv_escolha_marca);

        etModelo.validateNullOrEmpty();
        etAno.validateNullOrEmpty();

        ivVoltar.setOnClickListener(this);
        ivAvancar.setOnClickListener(this);
        etModelo.setOnClickListener(this);
        etAno.setOnClickListener(this);
        btnCadastrar.setOnClickListener(this);
        tvCancelar.setOnClickListener(this);
        btnResetar.setOnClickListener(this);
        btnNovoCondutor.setOnClickListener(this);

        carregarAnos();

        // A horizontal carousel whose second argument makes the layout circular. The zoom listener
        // scales items by their distance from the center.
        final CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true);
        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_slider);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(itemSliderAdapter);
        // Snaps the nearest brand to the center when a scroll ends.
        recyclerView.addOnScrollListener(new CenterScrollListener());

        llEditar.setVisibility(View.VISIBLE);

        rvConvidados = (RecyclerView) view.findViewById(R.id.lv_convidados);
        rvConvidados.setHasFixedSize(false);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(getContext());
        rvConvidados.setLayoutManager(lm);

        // The shared progress dialog, used only while a guest is being removed.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.edit_vehicle_progress_remove_invited_message));

        // The brand carousel is read-only on this screen
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the only way the carousel moves is the
                // programmatic scroll in preencherCampos.
                return true;
            }
        });

        // Created once and reused. onDisconnected shows it, and its positive option runs conectar
        // again against the device that indiceBluetooth now points to.
        opcoesAlertaDialog = OpcoesAlertaDialog.newInstance(getString(R.string.edit_vehicle_title),
                getString(R.string.texto_sem_comunicacao_speedbooster_instalado),
                getString(R.string.all_try_reconnect),
                new OnOpcaoAlertaSucesso() {
                    @Override
                    public void onSucesso() {
                        conectar();
                    }
                });
    }

    private void recuperarVeiculo() {
        // getArguments must hold VEICULO, which newInstance guarantees.
        String id = getArguments().getString(VEICULO);
        veiculo = VeiculoRepository.obterVeiculo(id);
    }

    private void preencherCampos() {
        if (veiculo != null) {
            etModelo.setText(veiculo.getModelo().getNome());
            etAno.setText(veiculo.getAno());

            // Finds the carousel position of the vehicle's brand by comparing ids. For example, if
            // that brand is the third entry of listaMarcas, indice holds 2 and the carousel
            // scrolls to it.
            final OptionalInt indice = IntStream.range(0, listaMarcas.size())
                    .filter(new IntPredicate() {
                        @Override
                        public boolean test(int i) {
                            return veiculo.getModelo().getMarcas().getId() == listaMarcas.get(i).getId();
                        }
                    })
                    .findFirst();

            // The scroll is posted 30 ms later instead of running inline, so it happens after this
            // method and the rest of onViewCreated have returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(indice.getAsInt());
                }
            }, 30);
        }
    }

    /**
     * Builds the Bluetooth helper with its state callbacks and then tries to connect at once.
     * Turning Bluetooth off shows an alert and asks again to enable it, and turning it on runs
     * conectar.
     */
    private void conectarBluetooth() {
        bluetooth = new Bluetooth(getActivity(), this,
                new IBluetooth.OnConnected() {
                    @Override
                    public void onConnected() {

                    }
                },
                new IBluetooth.OnDisconnected() {
                    @Override
                    public void onDisconnected() {

                    }
                },
                new IBluetooth.OnDisabled() {
                    @Override
                    public void onDisabled() {
                        AlertaDialog alertaDialog = AlertaDialog.newInstance(
                                getString(R.string.edit_vehicle_title),
                                getString(R.string.edit_vehicle_dialog_bluetooth_error));
                        // The fragment manager is null when the fragment is detached. The alert is
                        // then skipped, but the enable request is still made.
                        if (getFragmentManager() != null) {
                            alertaDialog.show(getFragmentManager(), null);
                        }
                        bluetooth.askForEnabled();
                    }
                },
                new IBluetooth.OnEnabled() {
                    @Override
                    public void onEnabled() {
                        conectar();
                    }
                });

        conectar();
    }

    /**
     * Rebuilds the guest list with a new adapter on each call: at start, after an invite and after
     * a removal. The list is empty when the repository returns null or nothing, or when no vehicle
     * is loaded. A tap on a guest opens the removal confirmation.
     */
    final void carregarConvidados() {
        List<Convidado> convidados, convidadoFiltrado = new ArrayList<>();
        convidados = ConvidadoRepository.obterConvidados();
        if (convidados != null && convidados.size() > 0 && veiculo != null) {
            convidadoFiltrado = Stream.of(convidados).filter(new Predicate<Convidado>() {
                @Override
                public boolean test(Convidado value) {
                    // A guest of a deleted vehicle keeps a null link and belongs to none.
                    return value.getVeiculo() != null && value.getVeiculo().getId().equals(veiculo.getId());
                }
            }).collect(Collectors.toList());
        }

        ConvidadoAdapter adapter = new ConvidadoAdapter(convidadoFiltrado, new ConvidadoAdapter.OnItemClickListener() {
            @Override
            public void onClick(Convidado convidado) {
                removerConvidado(convidado);
            }
        });

        rvConvidados.setAdapter(adapter);
    }

    /**
     * A guest vehicle loses the edit block and the back text, and the brand heading shows the
     * value from getUsuarioHelper instead.
     */
    private void ocultarEdicao() {
        if (veiculo.isConvidado()) {
            llEditar.setVisibility(View.GONE);
            tvCancelar.setVisibility(View.GONE);
            tvEscolhaMarca.setText(veiculo.getUsuarioHelper());
        }
    }

    /**
     * The fragment's toolbar becomes the activity's action bar with an up arrow and no title, and
     * the arrow acts like the back button.
     */
    private void configurarToolbar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    private void carregarAnos() {
        List<ListaGenericaDialog.IListaGenericaItem> anos = new ArrayList<>();
        anos.addAll(Ano.obterAnos());
    }

    /**
     * Three outcomes. Bluetooth off asks the user to enable it. No paired devices opens the system
     * settings, and returning from there reconnects through onActivityResult. Otherwise a
     * connection thread is started to the device at indiceBluetooth.
     */
    final void conectar() {
        if (!bluetooth.isEnabled()) {
            AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.edit_vehicle_title),
                    getString(R.string.edit_vehicle_dialog_bluetooth_enable));
            alertaDialog.show(getFragmentManager(), null);
            bluetooth.askForEnabled();
        } else if (!bluetooth.hasDevicesPaireds()) {
            Util.mostrarToast(getContext(), getString(R.string.texto_pareamento_necessario_edicao_veiculo));

            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivityForResult(intentOpenBluetoothSettings, BLUETOOTH_SETTINGS);
        } else {
            if (bluetooth.hasDevicesPaireds()) {
                // Any previous connection is cancelled and its thread interrupted before a new one
                // is made, so only one connection stays in bluetoothConnection.
                if (bluetoothConnection != null) {
                    bluetoothConnection.cancel();
                    bluetoothConnection.interrupt();
                }

                // Only paired devices whose name contains "-AND" are tried
                List<BluetoothDevice> devices = Stream.of(bluetooth.getPairedDevices()).filter(new Predicate<BluetoothDevice>() {
                    @Override
                    public boolean test(BluetoothDevice value) {
                        return value.getName() != null && value.getName().contains("-AND");
                    }
                }).toList();

                // Picks the device at indiceBluetooth, which advances after each failed connection
                int i = 0;
                // The index goes back to 0 once it reaches the list size, so it always names one
                // of the devices.
                if (indiceBluetooth >= devices.size()) indiceBluetooth = 0;
                // Walks the list up to indiceBluetooth. With devices [A, B, C] and an index of 1,
                // A is set, then B is set and the loop breaks, so B is used. bluetoothDevice is
                // not cleared before the loop, so an empty list leaves the device from an earlier
                // call in place.
                for (BluetoothDevice dev : devices) {
                    bluetoothDevice = dev;
                    if (i == indiceBluetooth) {
                        bluetoothDevice = dev;
                        break;
                    }
                    i++;
                }

                // Only a field still null from the start reaches this branch, which sends the user
                // to pair a module.
                if (bluetoothDevice == null) {
                    Util.mostrarToast(getContext(), getString(R.string.texto_pareamento_necessario_edicao_veiculo));

                    Intent intentOpenBluetoothSettings = new Intent();
                    intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivityForResult(intentOpenBluetoothSettings, BLUETOOTH_SETTINGS);

                    return;
                }

                // Connects by the device's hardware address. Only disconnection has a handler, and
                // it moves to the main thread so that it can show a dialog.
                bluetoothConnection = new BluetoothConnection(bluetoothDevice.getAddress(), new IBluetooth.OnConnected() {
                    @Override
                    public void onConnected() {
                    }
                }, new IBluetooth.OnDisconnected() {
                    @Override
                    public void onDisconnected() {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                // The prompt is shown only while the fragment has a manager, the
                                // dialog is not already added, and the fragment is not being
                                // removed. The index moves to the next module whenever the first
                                // condition holds, even if show throws.
                                if (getFragmentManager() != null && !opcoesAlertaDialog.isAdded()) {
                                    if (!opcoesAlertaDialog.isVisible() && !opcoesAlertaDialog.isAdded() && !isRemoving()) {
                                        try {
                                            opcoesAlertaDialog.show(getFragmentManager(), null);
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    indiceBluetooth++;
                                }
                            }
                        }, 400);
                    }
                });
                // Starts the connection. The next conectar call or onPause ends it through cancel.
                bluetoothConnection.start();
            } else {
                AlertaDialog alertaDialog = AlertaDialog.newInstance(getString(R.string.edit_vehicle_title),
                        getString(R.string.edit_vehicle_dialog_bluetooth_not_paired));
                alertaDialog.show(getFragmentManager(), null);
            }
        }
    }

    /**
     * Asks for confirmation, then removes the guest on the server while the shared progress dialog
     * shows. Success shows the server's message, drops the guest from the repository and reloads
     * the list. An error shows the server's message, a failure shows the no-connection text, and
     * the dialog always closes.
     */
    final void removerConvidado(final Convidado convidado) {
        OpcoesAlertaDialog opcoes = OpcoesAlertaDialog.newInstance(getString(R.string.edit_vehicle_dialog_remove_invited_title),
                getString(R.string.edit_vehicle_dialog_remove_invited_message),
                getString(R.string.edit_vehicle_dialog_remove_invited_option_positive),
                getString(R.string.edit_vehicle_dialog_remove_invited_option_negative),
                new OnOpcaoAlertaSucesso() {
                    @Override
                    public void onSucesso() {
                        progressDialog.show();
                        ConviteService.remover(ConvidadoWeb.parse(convidado), new WebServiceInterface.OnSuccess() {
                            @Override
                            public void onSuccess(Object response) {
                                // A successful response carries a Mensagem, whose text is shown
                                // before the local copy is removed.
                                Mensagem sucesso = (Mensagem) response;
                                Util.mostrarToast(getContext(), sucesso.realmGet$mensagem());
                                ConvidadoRepository.remover(convidado);
                                carregarConvidados();
                            }
                        }, new WebServiceInterface.OnError() {
                            @Override
                            public void onError(Object error) {
                                Mensagem erro = (Mensagem) error;
                                Util.mostrarToast(getContext(), erro.realmGet$mensagem());
                            }
                        }, new WebServiceInterface.OnFailure() {
                            @Override
                            public void onFailure(Object th) {
                                Util.mostrarToast(getContext(), getString(R.string.msg_falha_internet));

                            }
                        }, new WebServiceInterface.OnFinally() {
                            @Override
                            public void onFinally() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                },
                new OnOpcaoAlertaCancelado() {
                    @Override
                    public void onCancelado() {

                    }
                });
        opcoes.show(getFragmentManager(), null);
    }
}
