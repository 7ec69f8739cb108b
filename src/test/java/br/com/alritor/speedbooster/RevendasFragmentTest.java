/*
 * Exercises the reseller map screen, opened from tab 1 of PrincipalActivity. It covers the
 * markers, the reseller dialog and its route intent, the toasts that stand for web service errors,
 * and the nearby switch with its location permission and GPS checks. @Before stores a user and
 * turns the GPS provider on. abrirRevendas builds a resumed activity, switches tab and waits for
 * the map, filling the fields that the other helpers read. Permission answers are delivered
 * through the activity shadow's pending result. Error cases send the WebService.PROPRIEDADE_URL
 * system property either to a local HttpServer or to a port where nothing accepts.
 */
package br.com.alritor.speedbooster;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import br.com.alritor.speedbooster.dialog.LocalizacaoDialog;
import br.com.alritor.speedbooster.dialog.MarkerRevendaDialog;
import br.com.alritor.speedbooster.fragment.RevendasFragment;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.WebService;
import br.com.alritor.speedbooster.util.Util;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RevendasFragmentTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    /**
     * All four are reassigned by each abrirRevendas call, so a test that reopens the screen then
     * works on the newest activity and map.
     */
    private ActivityController<PrincipalActivity> controle;
    private PrincipalActivity activity;
    private RevendasFragment revendas;
    private GoogleMap mapa;
    /**
     * The shadow of this system service controls provider state and the last known location.
     */
    private LocationManager localizacao;

    @Before
    public void guardarUsuario() {
        Usuario usuario = new Usuario();
        usuario.setCodapp(Util.gerarCodigo());
        UsuarioRepository.salvar(usuario);
        localizacao = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is on by default; semGpsPedeParaAtivarALocalizacao switches it off before opening
        // the screen.
        shadowOf(localizacao).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void abrirRevendas() {
        // The controller is kept so that a test can recreate the activity later.
        activity = (controle = Robolectric.buildActivity(PrincipalActivity.class).setup()).get();
        ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).getViewAtPosition(1).performClick();
        assertTrue(Ambiente.esperarAte(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.frame_container) instanceof RevendasFragment));
        revendas = (RevendasFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Cleared so the wait below cannot pass on a map left over from an earlier call.
        mapa = null;
        ((SupportMapFragment) revendas.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa = m);
        assertTrue(Ambiente.esperarAte(() -> mapa != null));
    }

    /**
     * Marker views are read as the children of the first child of the map fragment's root view;
     * the tests count and click them there.
     */
    private ViewGroup marcadores() {
        return (ViewGroup) ((ViewGroup) revendas.getChildFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(0);
    }

    /**
     * Returns the last fragment of the given class in the activity's manager, since reduce keeps
     * the later element, or null when there is none. Tests use it to wait for a dialog to appear
     * or to go away.
     */
    private <T extends Fragment> T dialogo(Class<T> classe) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(classe::isInstance)
                .map(classe::cast).reduce((a, b) -> b).orElse(null);
    }

    /**
     * Pops the next activity the shadow recorded as started for a result, which is taken to be the
     * permission request. It then delivers RESULT_OK with ACCESS_FINE_LOCATION and the given grant
     * result, as the system permission screen would. Each call consumes one pending request.
     */
    private void responderPermissao(int resultado) {
        ShadowActivity.IntentForResult pedido = shadowOf(activity).getNextStartedActivityForResult();
        Intent resposta = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{resultado});
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, resposta);
    }

    private String camera() {
        CameraPosition camera = mapa.getCameraPosition();
        // Uses Java's double-to-string conversion, so whole numbers keep ".0"; for example
        // latitude -14, longitude -51 and zoom 4 give "-14.0,-51.0,4.0".
        return camera.target.latitude + "," + camera.target.longitude + "," + camera.zoom;
    }

    @Test
    public void marcadoresEDialogoDaRevenda() {
        abrirRevendas();
        // The initial load draws six markers and leaves the camera at this starting position and
        // zoom.
        assertTrue(Ambiente.esperarAte(() -> marcadores().getChildCount() == 6));
        assertEquals("-14.0,-51.0,4.0", camera());

        marcadores().getChildAt(0).performClick();
        assertTrue(Ambiente.esperarAte(() -> dialogo(MarkerRevendaDialog.class) != null));
        View dialogo = dialogo(MarkerRevendaDialog.class).getView();
        assertEquals("Auto Performance Paulista", ((TextView) dialogo.findViewById(R.id.tv_titulo)).getText().toString());
        assertEquals("Av. Paulista, 1578 - Bela Vista, São Paulo - SP", ((TextView) dialogo.findViewById(R.id.tv_endereco)).getText().toString());

        // Nothing installed resolves the navigation intent yet, so the button only shows the error
        // toast.
        dialogo.findViewById(R.id.btn_gerar_rota).performClick();
        assertEquals(activity.getString(R.string.marker_toast_error_google), ShadowToast.getTextOfLatestToast());

        // Registers an activity that accepts VIEW with the DEFAULT category and the
        // google.navigation scheme, so the same button click now starts an activity.
        ComponentName mapas = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("google.navigation");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mapas);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mapas, filtro);
        dialogo.findViewById(R.id.btn_gerar_rota).performClick();
        Intent rota = shadowOf(activity).getNextStartedActivity();
        // The reseller's coordinates follow "q=", and the intent is pinned to the maps package.
        assertEquals("google.navigation:q=-23.561414,-46.655881", rota.getDataString());
        assertEquals("com.google.android.apps.maps", rota.getPackage());

        dialogo.findViewById(R.id.btn_cancelar).performClick();
        assertTrue(Ambiente.esperarAte(() -> dialogo(MarkerRevendaDialog.class) == null));
    }

    // Rebuilt by a rotation, the reseller dialog closes instead of failing on the marker it lost.
    @Test
    public void dialogoDaRevendaFechaAoRecriarATela() {
        abrirRevendas();
        assertTrue(Ambiente.esperarAte(() -> marcadores().getChildCount() == 6));
        marcadores().getChildAt(0).performClick();
        assertTrue(Ambiente.esperarAte(() -> dialogo(MarkerRevendaDialog.class) != null));
        // The activity is reassigned so that dialogo() searches the rebuilt activity's fragment
        // manager.
        activity = controle.recreate().get();
        assertTrue(Ambiente.esperarAte(() -> dialogo(MarkerRevendaDialog.class) == null));
    }

    @Test
    public void errosDoServidorViramAvisos() throws Exception {
        // The status code and body sit in a mutable array that the handler reads on every request,
        // so the test can change the next reply without restarting the server.
        String[] resposta = {"500", "{\"code\":500,\"mensagem\":\"Revendas indisponíveis.\"}"};
        // Port 0 lets the system choose a free port, which is read back from getAddress().
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/api/", troca -> {
            byte[] corpo = resposta[1].getBytes(StandardCharsets.UTF_8);
            // Sends the body length as a fixed content length, then writes the bytes and closes
            // the exchange.
            troca.sendResponseHeaders(Integer.parseInt(resposta[0]), corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        // The base URL ends in /api/ to match the context path registered above.
        System.setProperty(WebService.PROPRIEDADE_URL, "http://127.0.0.1:" + servidor.getAddress().getPort() + "/api/");
        abrirRevendas();
        // For a 500 reply, the mensagem field of the JSON body becomes the toast text.
        assertTrue(Ambiente.esperarAte(() -> "Revendas indisponíveis.".equals(ShadowToast.getTextOfLatestToast())));

        // A 200 reply with an empty JSON object produces the generic try-later toast instead of
        // any server text.
        resposta[0] = "200";
        resposta[1] = "{}";
        abrirRevendas();
        String tenteMaisTarde = activity.getString(R.string.resale_toast_try_later);
        assertTrue(Ambiente.esperarAte(() -> tenteMaisTarde.equals(ShadowToast.getTextOfLatestToast())));
        servidor.stop(0);

        // The socket is closed when the try ends, so the port it reserved has no listener and the
        // request fails with the no-internet toast.
        try (ServerSocket porta = new ServerSocket(0)) {
            System.setProperty(WebService.PROPRIEDADE_URL, "http://127.0.0.1:" + porta.getLocalPort() + "/api/");
        }
        abrirRevendas();
        String semInternet = activity.getString(R.string.all_internet_error);
        assertTrue(Ambiente.esperarAte(() -> semInternet.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void semGpsPedeParaAtivarALocalizacao() {
        shadowOf(localizacao).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        abrirRevendas();
        CompoundButton chave = revendas.getView().findViewById(R.id.sw_mostrar_proximo);
        // With GPS off, the switch stays unchecked and the location dialog opens instead.
        chave.performClick();
        assertFalse(chave.isChecked());
        assertTrue(Ambiente.esperarAte(() -> dialogo(LocalizacaoDialog.class) != null));

        dialogo(LocalizacaoDialog.class).getView().findViewById(R.id.btn_ativar_localizacao).performClick();
        // The dialog's button opens the system location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void mostrarProximoComPermissaoEPosicao() {
        abrirRevendas();
        CompoundButton chave = revendas.getView().findViewById(R.id.sw_mostrar_proximo);
        TextView mensagem = revendas.getView().findViewById(R.id.tv_mostrar_proximo);
        // Answers the permission request the screen made as it opened; with a denial, my-location
        // stays off and a switch click leaves the switch unchecked.
        responderPermissao(PackageManager.PERMISSION_DENIED);
        assertFalse(mapa.isMyLocationEnabled());
        chave.performClick();
        assertFalse(chave.isChecked());
        // The permission is granted on the shadow application as well as answered, so later
        // permission checks also pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        responderPermissao(PackageManager.PERMISSION_GRANTED);
        assertTrue(mapa.isMyLocationEnabled());

        // With the permission but no known position, the switch stays off, a toast says a position
        // is being obtained, and the label keeps the all-resellers text.
        chave.performClick();
        assertFalse(chave.isChecked());
        assertEquals(activity.getString(R.string.msg_tentando_obter_posicao), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.tv_mostrar_proximo_mensagem_todas), mensagem.getText().toString());

        Location posicao = new Location(LocationManager.GPS_PROVIDER);
        posicao.setLatitude(-23.55);
        posicao.setLongitude(-46.63);
        shadowOf(localizacao).setLastKnownLocation(LocationManager.GPS_PROVIDER, posicao);
        chave.performClick();
        assertTrue(chave.isChecked());
        // With a last known GPS position, the camera centres on it at zoom 14 and the label
        // switches to the nearby text.
        assertEquals("-23.55,-46.63,14.0", camera());
        assertEquals(activity.getString(R.string.tv_mostrar_proximo_mensagem), mensagem.getText().toString());

        chave.performClick();
        // Turning the switch off puts the camera back at the starting position and restores the
        // all-resellers text.
        assertEquals("-14.0,-51.0,4.0", camera());
        assertEquals(activity.getString(R.string.tv_mostrar_proximo_mensagem_todas), mensagem.getText().toString());
    }

    // The request fails after the user went to another tab: nothing is shown, nothing breaks.
    @Test
    public void falhaDepoisDeSairDaTela() throws Exception {
        // While this socket is open it listens but never accepts, so the request opened by the
        // screen is left waiting; closing it at the end of the try ends that connection after the
        // fragment has already left the container.
        try (ServerSocket porta = new ServerSocket(0)) {
            System.setProperty(WebService.PROPRIEDADE_URL, "http://127.0.0.1:" + porta.getLocalPort() + "/api/");
            abrirRevendas();
            ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).getViewAtPosition(3).performClick();
            assertTrue(Ambiente.esperarAte(() -> !revendas.isAdded()));
        }
        // Polls for about 1.5 seconds only to give the failure callback time to run; the condition
        // is just a deadline, so the result is ignored. The test passes if nothing throws and the
        // fragment stays detached.
        long fim = System.currentTimeMillis() + 1500;
        Ambiente.esperarAte(() -> System.currentTimeMillis() > fim);
        assertFalse(revendas.isAdded());
    }
}
