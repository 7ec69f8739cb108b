/*
 * Robolectric tests of where SplashActivity sends the user in four cases: no saved user, a login
 * the server accepts, one it refuses, and no reachable server. guardarUsuario saves a user
 * locally, first registering it through UsuarioService when asked. abrir starts the splash and
 * waits for the activity it launches next.
 */
package br.com.alritor.speedbooster;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import br.com.alritor.speedbooster.model.Marca;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.repository.MarcaRepository;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.UsuarioService;
import br.com.alritor.speedbooster.service.WebService;

import java.time.Duration;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    private SplashActivity splash;

    /**
     * The one-element array lets the polling lambda hand back the intent it found. If esperarAte
     * gives up before the splash starts anything, the assertion fails.
     */
    private String abrir() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] proxima = {null};
        assertTrue(Ambiente.esperarAte(() -> (proxima[0] = shadowOf(splash).getNextStartedActivity()) != null));
        return proxima[0].getComponent().getClassName();
    }

    /**
     * With noServidor true, the user is registered through UsuarioService and the test waits for
     * the last callback before saving. With false, the user exists only locally, which the
     * splash's login either refuses or cannot check.
     */
    private Usuario guardarUsuario(boolean noServidor) {
        Usuario usuario = new Usuario();
        usuario.setEmail("ana@exemplo.com.br");
        usuario.setSenha("segredo1");
        usuario.setCodapp("ANA001");
        boolean[] fim = {false};
        if (noServidor) {
            UsuarioService.cadastrar(usuario, u -> {}, e -> {}, f -> {}, () -> fim[0] = true);
            assertTrue(Ambiente.esperarAte(() -> fim[0]));
        }
        UsuarioRepository.salvar(usuario);
        return usuario;
    }

    // Shows the manifest's version, waits 1 s, then opens the options screen.
    @Test
    public void semUsuarioMostraVersaoEAbreOpcaoDepoisDeUmSegundo() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Versão 1.0", ((TextView) splash.findViewById(R.id.text_splash_versao)).getText().toString());
        // Idling 900 ms, checking, then idling 100 ms more shows the next screen opens at 1 s and
        // not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(OpcaoActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginAceitoAbrePrincipal() {
        guardarUsuario(true);
        assertEquals(PrincipalActivity.class.getName(), abrir());
    }

    // A refused login wipes every local object and sends the user back to log in.
    @Test
    public void loginRecusadoApagaTudoEAbreOpcao() {
        guardarUsuario(false);
        Marca marca = new Marca();
        // An unrelated Marca is saved so the test can show the refused login clears other stores
        // too, not just the user.
        marca.realmSet$id(1);
        MarcaRepository.salvar(Collections.singletonList(marca));

        assertEquals(OpcaoActivity.class.getName(), abrir());
        assertEquals(splash.getString(R.string.splash_toast_error_password), ShadowToast.getTextOfLatestToast());
        assertNull(UsuarioRepository.obterUsuario());
        assertTrue(MarcaRepository.obterMarcas().isEmpty());
    }

    @Test
    public void semConexaoAbrePrincipalComOUsuarioGuardado() {
        guardarUsuario(false);
        // Points WebService at port 1 of the local host so the login request cannot reach the
        // server. The saved user must then survive.
        System.setProperty(WebService.PROPRIEDADE_URL, "http://127.0.0.1:1/api/");
        assertEquals(PrincipalActivity.class.getName(), abrir());
        assertNotNull(UsuarioRepository.obterUsuario());
    }
}
