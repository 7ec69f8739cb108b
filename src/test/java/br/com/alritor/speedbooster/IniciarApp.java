package br.com.alritor.speedbooster;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.UsuarioService;
import br.com.alritor.speedbooster.util.Util;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app as the Android launcher would, with Robolectric as its host (not
 * part of the test run: its name does not end in Test). The backend stand-in runs on 127.0.0.1 and
 * a module stand-in is a bonded "-AND" device (Ambiente); SplashActivity starts from the launcher
 * intent, the main looper runs past the splash delay and the login, and the screen that opens is
 * printed with the texts it shows.
 * <pre>
 * mvn -B -q test -Dtest=IniciarApp -Dsurefire.failIfNoSpecifiedTests=false [-DusuarioSalvo=true]
 * </pre>
 * With usuarioSalvo=true a user is first registered on the backend and stored, as the register
 * screen does, so the start takes the stored-user path (login, then PrincipalActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    /**
     * The module code of a model the backend stand-in serves (modelos.json).
     */
    private static final String CODIGO_VEICULO = "1021";

    /**
     * How long the opened screen runs before it is printed, in milliseconds.
     */
    private static final long TEMPO_TELA = 1500;

    @Rule
    public Ambiente ambiente = new Ambiente();

    @Test
    public void iniciar() throws Exception {
        ambiente.instalarModulo(CODIGO_VEICULO);

        if (Boolean.getBoolean("usuarioSalvo")) {
            guardarUsuario();
        }

        Application aplicacao = RuntimeEnvironment.getApplication();
        Intent lancador = aplicacao.getPackageManager().getLaunchIntentForPackage(aplicacao.getPackageName());
        assertNotNull("Nenhuma activity MAIN/LAUNCHER no manifesto", lancador);

        Activity splash = Robolectric.buildActivity(classeDe(lancador), lancador).setup().get();
        imprimir("Iniciada", splash);

        final Intent[] proxima = {null};
        boolean abriu = Ambiente.esperarAte(() -> (proxima[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertTrue("Nenhuma tela foi aberta depois da splash", abriu);

        Activity tela = Robolectric.buildActivity(classeDe(proxima[0]), proxima[0]).setup().get();
        final long fim = System.currentTimeMillis() + TEMPO_TELA;
        Ambiente.esperarAte(() -> System.currentTimeMillis() > fim);

        imprimir("Aberta", tela);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("Diálogo aberto:");
            imprimirTextos(dialogo.getWindow().getDecorView(), "    ");
        }
    }

    /**
     * Registers a user on the backend and stores it locally, as CadastrarActivity does.
     */
    private void guardarUsuario() {
        Usuario usuario = new Usuario();
        usuario.setNome("Maria Souza");
        usuario.setEmail("maria.souza@exemplo.com.br");
        usuario.setSenha("segredo1");
        usuario.setCodapp(Util.gerarCodigo());
        usuario.setIdioma(Locale.getDefault().getLanguage());

        final boolean[] terminou = {false};
        final boolean[] cadastrado = {false};
        UsuarioService.cadastrar(usuario,
                resposta -> {
                    UsuarioRepository.salvar(usuario);
                    cadastrado[0] = true;
                },
                erro -> System.out.println("Cadastro recusado: " + erro.realmGet$mensagem()),
                falha -> System.out.println("Cadastro falhou: " + falha),
                () -> terminou[0] = true);

        assertTrue("O servidor não respondeu ao cadastro", Ambiente.esperarAte(() -> terminou[0]));
        assertTrue("Usuário não cadastrado", cadastrado[0]);
        System.out.println("Usuário cadastrado e guardado: " + usuario.getEmail());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classeDe(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void imprimir(String rotulo, Activity activity) {
        System.out.println(rotulo + ": " + activity.getClass().getSimpleName());
        imprimirTextos(activity.getWindow().getDecorView(), "    ");
    }

    private static boolean dentroDeTextInputLayout(View view) {
        for (Object pai = view.getParent(); pai instanceof View; pai = ((View) pai).getParent()) {
            if (pai instanceof TextInputLayout) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every visible text of the tree: TextView and Button texts, EditText hints (and what is typed
     * in them), the hints TextInputLayout shows over its field.
     */
    private static void imprimirTextos(View view, String recuo) {
        if (!view.isShown()) {
            return;
        }

        if (view instanceof TextInputLayout) {
            CharSequence dica = ((TextInputLayout) view).getHint();
            if (dica != null && dica.length() > 0) {
                System.out.println(recuo + "[campo] " + dica);
            }
        } else if (view instanceof EditText) {
            EditText campo = (EditText) view;
            // Inside a TextInputLayout the hint is the layout's, already printed.
            if (!dentroDeTextInputLayout(campo) && campo.getHint() != null && campo.getHint().length() > 0) {
                System.out.println(recuo + "[campo] " + campo.getHint());
            }
            if (campo.getText().length() > 0) {
                System.out.println(recuo + "[texto] " + campo.getText());
            }
        } else if (view instanceof TextView) {
            CharSequence texto = ((TextView) view).getText();
            if (texto != null && texto.toString().trim().length() > 0) {
                String tipo = view instanceof android.widget.Button ? "[botão] " : "";
                System.out.println(recuo + tipo + texto.toString().trim());
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                imprimirTextos(grupo.getChildAt(i), recuo);
            }
        }
    }
}
