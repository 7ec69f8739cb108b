/*
 * Robolectric tests of the alerts screen reached from a push notification. Each test turns a
 * received message into a notification, builds PrincipalActivity from its saved intent, then uses
 * Ambiente.esperarAte so the server reply can arrive. It then checks the list, the empty view, the
 * stored alerts and row expansion. Tests that point WebService.PROPRIEDADE_URL at a closed port or
 * at an empty-reply server do so before opening the screen, because WebService reads the address
 * on every create.
 */
package br.com.alritor.speedbooster;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import br.com.alritor.speedbooster.fragment.AlertasFragment;
import br.com.alritor.speedbooster.model.Alerta;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.repository.AlertaRepository;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.UsuarioService;
import br.com.alritor.speedbooster.service.WebService;
import br.com.alritor.speedbooster.util.Util;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertasFragmentTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    /**
     * A new instance for each test, since JUnit creates the test object per test method.
     */
    private final Usuario usuario = new Usuario();

    /**
     * The Ambiente rule wraps this method, so its setup, including the server address, is already
     * in place when the user is saved.
     */
    @Before
    public void guardarUsuario() {
        usuario.setNome("Maria Souza");
        usuario.setEmail("maria@exemplo.com.br");
        usuario.setSenha("segredo1");
        // A fresh 6-character code for each test.
        usuario.setCodapp(Util.gerarCodigo());
        // Stored only locally; only the first test also registers this user with the server.
        UsuarioRepository.salvar(usuario);
    }

    // The push service hands a message to the app's receiver; tapping its notification opens the alerts.
    private PrincipalActivity abrirPelaNotificacao() {
        MyFirebaseMsgService servico = Robolectric.setupService(MyFirebaseMsgService.class);
        servico.onMessageReceived(new RemoteMessage("Nova versão", "Veja o que mudou no módulo."));
        NotificationManager gerente = (NotificationManager) servico.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) assumes this message posted the first and only notification of the test.
        Notification notificacao = shadowOf(gerente).getAllNotifications().get(0);
        assertEquals("Nova versão", shadowOf(notificacao).getContentTitle().toString());
        assertEquals("Veja o que mudou no módulo.", shadowOf(notificacao).getContentText().toString());
        assertTrue((notificacao.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Building the activity from the PendingIntent's saved intent reproduces tapping the
        // notification.
        Intent intent = shadowOf(notificacao.contentIntent).getSavedIntent();
        PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof AlertasFragment);
        return activity;
    }

    /**
     * Text of the TextView with that id inside a list row.
     */
    private static String texto(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void listaGuardaEExpandeOsAlertasDoServidor() {
        // A one-element array, so the success callback can set it from inside the lambda.
        boolean[] feito = {false};
        // Registers the user with the server; only the success callback flags completion, and the
        // others do nothing.
        UsuarioService.cadastrar(usuario, r -> feito[0] = true, e -> {}, f -> {}, null);
        assertTrue(Ambiente.esperarAte(() -> feito[0]));

        PrincipalActivity activity = abrirPelaNotificacao();
        RecyclerView lista = activity.findViewById(R.id.lv_alerta);
        AHBottomNavigation barra = activity.findViewById(R.id.bottom_navigation);
        // Waits until more than one row is laid out, the adapter holds the 4 served alerts and the
        // bottom bar is on its third tab (index 2).
        assertTrue(Ambiente.esperarAte(() -> lista.getChildCount() > 1 && lista.getAdapter().getItemCount() == 4
                && barra.getCurrentItem() == 2));

        // The second row, which is the second alert.
        View item = lista.getChildAt(1);
        assertEquals("Atualização do aplicativo", texto(item, R.id.tv_titulo));
        assertEquals("20/05/2024", texto(item, R.id.tv_data));
        assertTrue(texto(item, R.id.tv_mensagem).startsWith("A nova versão traz ajustes"));

        // The space-prefixed pairing text that the stored message is checked against.
        String parear = " " + activity.getString(R.string.all_message_to_pair);
        List<Alerta> guardados = AlertaRepository.obterAlertas();
        assertEquals(4, guardados.size());
        // The first stored alert does not end with the pairing text, while the second has it
        // appended, so the text is added to some alerts only.
        assertFalse(guardados.get(0).getMensagem().endsWith(parear));
        assertEquals("A nova versão traz ajustes de sensibilidade para todos os modos." + parear, guardados.get(1).getMensagem());

        TextView mensagem = item.findViewById(R.id.tv_mensagem);
        // Each click toggles the message between 10 lines and 1.
        item.performClick();
        assertEquals(10, mensagem.getMaxLines());
        item.performClick();
        assertEquals(1, mensagem.getMaxLines());

        // The row opened for one alert, reused for a closed one, shows that one closed.
        item.performClick();
        // After the third click, alert 1 is open in this row. Binding position 0 into the same
        // holder shows 1 line, and binding position 1 again shows 10, so the open state follows
        // the alert, not the view.
        RecyclerView.ViewHolder linha = lista.getChildViewHolder(item);
        lista.getAdapter().bindViewHolder(linha, 0);
        assertEquals(1, mensagem.getMaxLines());
        lista.getAdapter().bindViewHolder(linha, 1);
        assertEquals(10, mensagem.getMaxLines());
    }

    @Test
    public void erroMostraGuardadosOuVazioEFalhaMostraGuardados() throws Exception {
        // This user was never registered with the server, and nothing is stored yet, so the empty
        // view is expected.
        PrincipalActivity activity = abrirPelaNotificacao();
        View vazio = activity.findViewById(R.id.empty);
        assertTrue(Ambiente.esperarAte(() -> vazio.getVisibility() == View.VISIBLE));

        Alerta alerta = new Alerta();
        // An alert with id 7 and painel set, saved through the repository before the screen
        // reopens.
        alerta.realmSet$id(7);
        alerta.realmSet$titulo("Guardado");
        alerta.realmSet$mensagem("Alerta salvo antes.");
        alerta.realmSet$painel(true);
        alerta.realmSet$data(new Date());
        AlertaRepository.salvar(Collections.singletonList(alerta), activity);
        // Reopened with the same server and user, the screen now lists the stored alert instead of
        // the empty view.
        activity = abrirPelaNotificacao();
        RecyclerView lista = activity.findViewById(R.id.lv_alerta);
        assertTrue(Ambiente.esperarAte(() -> lista.getChildCount() == 1));
        assertEquals("Guardado", texto(lista.getChildAt(0), R.id.tv_titulo));

        // Port 0 gets a free port. Once the try closes the socket, nothing listens there, so the
        // next request cannot connect.
        try (ServerSocket porta = new ServerSocket(0)) {
            System.setProperty(WebService.PROPRIEDADE_URL, "http://127.0.0.1:" + porta.getLocalPort() + "/api/");
        }
        // The connection failure shows the stored alert as well.
        activity = abrirPelaNotificacao();
        RecyclerView semConexao = activity.findViewById(R.id.lv_alerta);
        assertTrue(Ambiente.esperarAte(() -> semConexao.getChildCount() == 1));
        assertEquals("Guardado", texto(semConexao.getChildAt(0), R.id.tv_titulo));
    }

    @Test
    public void respostaSemCorpoMostraAListaVazia() throws Exception {
        HttpServer vazio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        vazio.createContext("/", troca -> {
            // A 204 status with length -1 sends no body at all.
            troca.sendResponseHeaders(204, -1);
            troca.close();
        });
        vazio.start();
        System.setProperty(WebService.PROPRIEDADE_URL, "http://127.0.0.1:" + vazio.getAddress().getPort() + "/api/");
        RecyclerView lista = abrirPelaNotificacao().findViewById(R.id.lv_alerta);
        // An empty reply leaves the adapter set but hides the list.
        assertTrue(Ambiente.esperarAte(() -> lista.getAdapter() != null && lista.getVisibility() == View.GONE));
        vazio.stop(0);
    }

    // The request fails after the user went to another tab: nothing breaks.
    @Test
    public void falhaDepoisDeSairDaTela() throws Exception {
        // The socket listens but never answers while the screen opens and the user leaves. The
        // request can only fail once the socket closes at the end of the try, after the alerts
        // fragment is gone.
        try (ServerSocket porta = new ServerSocket(0)) {
            System.setProperty(WebService.PROPRIEDADE_URL, "http://127.0.0.1:" + porta.getLocalPort() + "/api/");
            PrincipalActivity activity = abrirPelaNotificacao();
            ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).getViewAtPosition(3).performClick();
            assertTrue(Ambiente.esperarAte(() -> activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof AlertasFragment)));
        }
        // Runs the looper for 1.5 s so the late failure callback is delivered. The test passes if
        // nothing throws meanwhile, and the result of esperarAte is not checked.
        long fim = System.currentTimeMillis() + 1500;
        Ambiente.esperarAte(() -> System.currentTimeMillis() > fim);
    }
}
