/*
 * Drives PrincipalActivity under Robolectric and checks several behaviours: the navigation header,
 * the bottom tabs, the side drawer, logout, and the upload of records flagged offline. Each test
 * first puts a user in the local repository, because the activity works from the stored user. Most
 * tests also register that user on the server through registrarEGuardar. Asynchronous results are
 * awaited by polling with Ambiente.esperarAte, which reports whether its condition came true.
 * Callbacks write into one-element arrays because a lambda can only capture effectively final
 * locals. noServidor reads back what the server holds for the user.
 */
package br.com.alritor.speedbooster;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import br.com.alritor.speedbooster.fragment.AlertasFragment;
import br.com.alritor.speedbooster.fragment.ConfiguracaoFragment;
import br.com.alritor.speedbooster.fragment.Direcao2Fragment;
import br.com.alritor.speedbooster.fragment.GerenciarVeiculoFragment;
import br.com.alritor.speedbooster.fragment.RevendasFragment;
import br.com.alritor.speedbooster.model.Marca;
import br.com.alritor.speedbooster.model.Modelo;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.model.VeiculoWeb;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.repository.VeiculoRepository;
import br.com.alritor.speedbooster.service.LoginService;
import br.com.alritor.speedbooster.service.UsuarioService;
import br.com.alritor.speedbooster.service.VeiculoService;
import br.com.alritor.speedbooster.util.Util;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrincipalActivityTest {

    /**
     * The rule is applied around every test method; the static helpers on Ambiente are used
     * throughout for waiting.
     */
    @Rule
    public Ambiente ambiente = new Ambiente();

    private final Usuario usuario = new Usuario();

    @Before
    public void criarUsuario() {
        usuario.setNome("Maria Souza");
        usuario.setEmail("maria@exemplo.com.br");
        usuario.setSenha("segredo1");
        // The generated codapp is the key later used to ask the server for this user's vehicles in
        // sincronizaOfflines.
        usuario.setCodapp(Util.gerarCodigo());
    }

    /**
     * Registers remotely first and saves locally only after the success callback has run. The
     * error and failure lambdas do nothing and the finally callback is null, so a rejected
     * registration shows up only as the wait expiring and assertTrue failing.
     */
    private void registrarEGuardar() {
        boolean[] feito = {false};
        UsuarioService.cadastrar(usuario, r -> feito[0] = true, e -> {}, f -> {}, null);
        assertTrue(Ambiente.esperarAte(() -> feito[0]));
        UsuarioRepository.salvar(usuario);
    }

    /**
     * Logs in with the stored credentials and returns the server's copy of the user. Every call is
     * a new request, so a poll that calls it twice queries the server twice.
     */
    private Usuario noServidor() {
        Usuario[] salvo = {null};
        LoginService.logar(usuario, r -> salvo[0] = r, e -> {}, f -> {}, null);
        assertTrue(Ambiente.esperarAte(() -> salvo[0] != null));
        return salvo[0];
    }

    /**
     * setup() runs create, start, resume and visible, so the returned activity is already on
     * screen.
     */
    private PrincipalActivity iniciar() {
        return Robolectric.buildActivity(PrincipalActivity.class).setup().get();
    }

    /**
     * Returns null when no fragment has been added to the container yet.
     */
    private static Fragment mostrado(PrincipalActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void cabecalhoTokenEIdioma() {
        registrarEGuardar();
        Marca marca = new Marca();
        marca.realmSet$nome("Volkswagen");
        Modelo modelo = new Modelo();
        modelo.realmSet$nome("Gol 1.6 MSI");
        modelo.realmSet$marcas(marca);
        Veiculo veiculo = new Veiculo();
        veiculo.setId("V1");
        veiculo.setModelo(modelo);
        veiculo.setAno("2017");
        veiculo.setAtual(true);
        VeiculoRepository.salvar(veiculo);

        // Only create() runs here, so the header is checked before start and resume. At that point
        // the name and email are filled in, but the vehicle line still reads the no-vehicle
        // message even though a current vehicle is stored.
        ActivityController<PrincipalActivity> controle = Robolectric.buildActivity(PrincipalActivity.class).create();
        View cabecalho = ((NavigationView) controle.get().findViewById(R.id.nav_view)).getHeaderView(0);
        TextView tvVeiculo = cabecalho.findViewById(R.id.tv_veiculo);
        assertEquals(controle.get().getString(R.string.msg_sem_veiculo), tvVeiculo.getText().toString());
        assertEquals("Maria Souza", ((TextView) cabecalho.findViewById(R.id.tv_usuario)).getText());
        assertEquals("maria@exemplo.com.br", ((TextView) cabecalho.findViewById(R.id.tv_email)).getText());
        controle.start().resume().visible();
        // After resume the vehicle line becomes the brand name, model name and year joined by " |
        // ", taken from the vehicle saved with setAtual(true).
        assertTrue(Ambiente.esperarAte(() -> tvVeiculo.getText().toString().equals("Volkswagen | Gol 1.6 MSI | 2017")));

        String token = FirebaseInstanceId.getInstance().getToken();
        String idioma = Locale.getDefault().getLanguage();
        // The local user is checked without waiting, so the token and language must already be
        // stored once the activity has resumed; the server copy below is polled instead.
        assertEquals(token, UsuarioRepository.obterUsuario().realmGet$push());
        assertEquals(idioma, UsuarioRepository.obterUsuario().realmGet$idioma());
        assertTrue(Ambiente.esperarAte(() -> token.equals(noServidor().realmGet$push()) && idioma.equals(noServidor().realmGet$idioma())));
    }

    @Test
    public void abasEGaveta() {
        registrarEGuardar();
        PrincipalActivity activity = iniciar();
        AHBottomNavigation barra = activity.findViewById(R.id.bottom_navigation);
        DrawerLayout gaveta = activity.findViewById(R.id.drawer_layout);
        assertTrue(mostrado(activity) instanceof Direcao2Fragment);

        Class<?>[] esperados = {RevendasFragment.class, AlertasFragment.class, ConfiguracaoFragment.class, Direcao2Fragment.class};
        for (int i = 0; i < 4; i++) {
            // Clicks positions 1, 2, 3 and then 0, because i = 3 gives (3 + 1) % 4 = 0.
            // esperados[i] is the fragment for that position, so the last pass returns to
            // Direcao2Fragment.
            int aba = (i + 1) % 4;
            barra.getViewAtPosition(aba).performClick();
            Ambiente.esperarAte(() -> true);
            assertTrue(esperados[i].isInstance(mostrado(activity)));
            assertEquals(aba, barra.getCurrentItem());
        }

        // Position 4 shows no screen; it opens the drawer on the END side. computeScroll is called
        // on each poll so the drawer's slide advances while waiting.
        barra.getViewAtPosition(4).performClick();
        assertTrue(Ambiente.esperarAte(() -> {
            gaveta.computeScroll();
            return gaveta.isDrawerOpen(GravityCompat.END);
        }));
        // Opening the drawer moves the selection back to position 0, and the displayed fragment
        // stays Direcao2Fragment.
        assertTrue(Ambiente.esperarAte(() -> barra.getCurrentItem() == 0));
        assertTrue(mostrado(activity) instanceof Direcao2Fragment);

        // The first back press only closes the open drawer and the activity keeps running; the
        // second back press finishes it.
        activity.onBackPressed();
        assertTrue(Ambiente.esperarAte(() -> {
            gaveta.computeScroll();
            return !gaveta.isDrawerOpen(GravityCompat.END);
        }));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Opened with extras but no alert flag, nothing is shown until a tab opens its screen.
    @Test
    public void abaSemTelaInicial() {
        // The user is saved only locally. The intent carries the MyFirebaseMsgService extra set to
        // false, and under those conditions the container stays empty until a tab is clicked.
        UsuarioRepository.salvar(usuario);
        PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class,
                new Intent().putExtra("MyFirebaseMsgService", false)).setup().get();
        assertNull(mostrado(activity));
        ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).getViewAtPosition(1).performClick();
        assertTrue(Ambiente.esperarAte(() -> mostrado(activity) instanceof RevendasFragment));
    }

    @Test
    public void gavetaVeiculoESair() {
        registrarEGuardar();
        PrincipalActivity activity = iniciar();
        AHBottomNavigation barra = activity.findViewById(R.id.bottom_navigation);
        NavigationView menu = activity.findViewById(R.id.nav_view);

        // The drawer's vehicle item shows GerenciarVeiculoFragment and selects bottom position 4.
        menu.getMenu().performIdentifierAction(R.id.nav_veiculo, 0);
        assertTrue(Ambiente.esperarAte(() -> mostrado(activity) instanceof GerenciarVeiculoFragment && barra.getCurrentItem() == 4));

        // Logging out deletes the local user, starts OpcaoActivity and finishes this activity, all
        // before the call returns, since none of these checks waits.
        menu.getMenu().performIdentifierAction(R.id.nav_sair, 0);
        assertNull(UsuarioRepository.obterUsuario());
        assertEquals(OpcaoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sincronizaOfflines() {
        // The user exists only locally and is flagged offline, so starting the activity must
        // register it remotely and clear the flag. The later noServidor call depends on that
        // registration.
        usuario.setOffline(true);
        UsuarioRepository.salvar(usuario);
        Veiculo removido = new Veiculo();
        removido.setId("V2");
        removido.setUsuario(usuario);
        boolean[] feito = {false};
        VeiculoService.cadastrar(Collections.singletonList(VeiculoWeb.parse(removido)), r -> feito[0] = true, e -> {}, f -> {}, null);
        assertTrue(Ambiente.esperarAte(() -> feito[0]));
        // V2 now exists on the server and is handed to removerEmFalha locally. The list read at
        // the end must not contain it, so the activity's start is expected to have removed it
        // remotely.
        VeiculoRepository.removerEmFalha(removido);

        iniciar();
        assertTrue(Ambiente.esperarAte(() -> !UsuarioRepository.obterUsuario().realmGet$offline()
                && VeiculoRepository.obterVeiculo("V2") == null));
        // The returned user is discarded; the call only proves the server accepts this user's
        // login.
        noServidor();

        Veiculo novo = new Veiculo();
        novo.setId("V1");
        novo.setUsuario(UsuarioRepository.obterUsuario());
        novo.setOffline(true);
        // A second vehicle flagged offline; the next start must upload it, after which
        // veiculoOffline returns null.
        VeiculoRepository.salvar(novo);
        iniciar();
        assertTrue(Ambiente.esperarAte(() -> VeiculoRepository.veiculoOffline() == null));
        // A raw generic array used as a one-slot holder for the callback result.
        List<VeiculoWeb>[] lista = new List[]{null};
        VeiculoService.obterVeiculoPorUsuario(usuario.getCodapp(), r -> lista[0] = r, e -> {}, f -> {}, null);
        assertTrue(Ambiente.esperarAte(() -> lista[0] != null));
        // Exactly one remote vehicle: V1 was uploaded and V2 is gone.
        assertEquals(1, lista[0].size());
        assertEquals("V1", lista[0].get(0).realmGet$id());
    }
}
