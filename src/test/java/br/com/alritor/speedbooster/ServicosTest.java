/*
 * Calls the static service methods directly and checks their callback contract. The four callbacks
 * append their route name to ordem and keep the last value received. esperar waits for "fim",
 * asserts the exact two-step sequence, clears the record and returns the value cast to the
 * caller's type. Tests cover Facebook signup, vehicle update and listing, invites, and failure
 * when the server cannot be reached.
 */
package br.com.alritor.speedbooster;

import br.com.alritor.speedbooster.model.ConvidadoMockWeb;
import br.com.alritor.speedbooster.model.ConvidadoWeb;
import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.VeiculoWeb;
import br.com.alritor.speedbooster.service.ConviteService;
import br.com.alritor.speedbooster.service.LoginService;
import br.com.alritor.speedbooster.service.UsuarioService;
import br.com.alritor.speedbooster.service.VeiculoService;
import br.com.alritor.speedbooster.service.WebService;
import br.com.alritor.speedbooster.service.WebServiceInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ServicosTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    /**
     * Shared by all four callbacks and cleared only in esperar, so every service call must be
     * followed by an esperar before the next call.
     */
    private final List<String> ordem = new ArrayList<>();
    private Object valor;

    /**
     * A raw type so the same callback can receive a user, a vehicle or a list; the class-level
     * unchecked suppression covers the casts this needs.
     */
    @SuppressWarnings("rawtypes")
    private final WebServiceInterface.OnSuccess sucesso = v -> registrar("sucesso", v);
    private final WebServiceInterface.OnError<Mensagem> erro = v -> registrar("erro", v);
    private final WebServiceInterface.OnFailure<Throwable> falha = v -> registrar("falha", v);
    private final WebServiceInterface.OnFinally fim = () -> ordem.add("fim");

    private void registrar(String via, Object v) {
        ordem.add(via);
        valor = v;
    }

    /**
     * After a successful call ordem must equal ["sucesso", "fim"]. Two result callbacks, none, or
     * fim arriving first all fail the equality. The unchecked cast means a wrong type surfaces as
     * a ClassCastException at the caller's assignment.
     */
    private <T> T esperar(String via) {
        assertTrue(Ambiente.esperarAte(() -> ordem.contains("fim")));
        assertEquals(Arrays.asList(via, "fim"), ordem);
        ordem.clear();
        return (T) valor;
    }

    /**
     * Registers the user on the server and returns the user delivered to the success callback, not
     * the local object.
     */
    private Usuario usuario(String codapp, String email) {
        Usuario usuario = new Usuario();
        usuario.setCodapp(codapp);
        usuario.setEmail(email);
        usuario.setSenha("segredo1");
        usuario.setNome("Nome " + codapp);
        UsuarioService.cadastrar(usuario, sucesso, erro, falha, fim);
        return esperar("sucesso");
    }

    /**
     * Only builds the object; nothing is sent until a service call is made with it.
     */
    private VeiculoWeb veiculo(String id, Usuario dono, String ano) {
        VeiculoWeb veiculo = new VeiculoWeb();
        veiculo.realmSet$id(id);
        veiculo.realmSet$usuario(dono);
        veiculo.realmSet$ano(ano);
        return veiculo;
    }

    // Each call ends in exactly one of sucesso/erro/falha, then finaly.
    @Test
    public void contratoSucessoErroESemServidor() {
        Usuario novo = new Usuario();
        novo.setEmail("bia@exemplo.com.br");
        LoginService.cadastrarFacebook(novo, sucesso, erro, falha, fim);
        assertEquals("bia@exemplo.com.br", this.<Usuario>esperar("sucesso").getEmail());

        LoginService.cadastrarFacebook(new Usuario(), sucesso, erro, falha, fim);
        assertEquals("Informe o e-mail.", this.<Mensagem>esperar("erro").getMensagem());

        // A loopback address on port 1; from here on, each of the four different services ends in
        // falha with an IOException.
        System.setProperty(WebService.PROPRIEDADE_URL, "http://127.0.0.1:1/api/");
        LoginService.cadastrarFacebook(novo, sucesso, erro, falha, fim);
        assertTrue(esperar("falha") instanceof IOException);
        VeiculoService.atualizar(veiculo("V1", novo, "2019"), sucesso, erro, falha, fim);
        assertTrue(esperar("falha") instanceof IOException);
        VeiculoService.obterVeiculos(null, sucesso, erro, falha, fim);
        assertTrue(esperar("falha") instanceof IOException);
        ConviteService.buscarConvites("ANA001", sucesso, erro, falha, fim);
        assertTrue(esperar("falha") instanceof IOException);
    }

    @Test
    public void facebookDevolveOUsuarioJaCadastradoComOEmail() {
        usuario("ANA001", "ana@exemplo.com.br");
        Usuario pedido = new Usuario();
        pedido.setEmail("ana@exemplo.com.br");
        pedido.setCodapp("OUTRO1");
        // The email already belongs to ANA001, so the reply is that stored user, with its codapp
        // and name, instead of the requested codapp OUTRO1.
        LoginService.cadastrarFacebook(pedido, sucesso, erro, falha, fim);
        Usuario resposta = esperar("sucesso");
        assertEquals("ANA001", resposta.getCodapp());
        assertEquals("Nome ANA001", resposta.getNome());
    }

    // The update keeps the owner; the full list shows it; an unknown vehicle is an error.
    @Test
    public void atualizarEObterVeiculos() {
        Usuario ana = usuario("ANA001", "ana@exemplo.com.br");
        Usuario bia = usuario("BIA001", "bia@exemplo.com.br");
        VeiculoService.cadastrar(Arrays.asList(veiculo("V1", ana, "2018"), veiculo("V2", bia, "2019")),
                sucesso, erro, falha, fim);
        esperar("sucesso");

        // Sends a different owner with the new year; the reply takes the year but keeps ANA001 as
        // owner.
        VeiculoService.atualizar(veiculo("V1", bia, "2020"), sucesso, erro, falha, fim);
        VeiculoWeb atualizado = esperar("sucesso");
        assertEquals("2020", atualizado.realmGet$ano());
        assertEquals("ANA001", atualizado.realmGet$usuario().getCodapp());

        // Both V1 and V2 come back although V2 belongs to another user, and V1 is first with its
        // updated year.
        VeiculoService.obterVeiculos("ANA001", sucesso, erro, falha, fim);
        List<VeiculoWeb> veiculos = esperar("sucesso");
        assertEquals(2, veiculos.size());
        assertEquals("2020", veiculos.get(0).realmGet$ano());

        VeiculoService.atualizar(veiculo("V9", ana, "2020"), sucesso, erro, falha, fim);
        assertEquals("Veículo não encontrado.", this.<Mensagem>esperar("erro").getMensagem());
    }

    // buscarConvites lists the invites the owner made, not those the user received.
    @Test
    public void buscarConvitesDoDono() {
        Usuario ana = usuario("ANA001", "ana@exemplo.com.br");
        usuario("BIA001", "bia@exemplo.com.br");
        VeiculoService.cadastrar(Collections.singletonList(veiculo("V1", ana, "2018")), sucesso, erro, falha, fim);
        esperar("sucesso");
        ConvidadoWeb convite = new ConvidadoWeb();
        convite.realmSet$usuario("ANA001");
        convite.realmSet$veiculo("V1");
        // The invite names the guest by email only; the search result resolves that email to the
        // guest's codapp.
        convite.realmSet$emailConvidado("bia@exemplo.com.br");
        ConviteService.convidar(convite, sucesso, erro, falha, fim);
        esperar("sucesso");

        ConviteService.buscarConvites("ANA001", sucesso, erro, falha, fim);
        List<ConvidadoMockWeb> convites = esperar("sucesso");
        assertEquals(1, convites.size());
        assertEquals("BIA001", convites.get(0).realmGet$usuarioConvidado().realmGet$codapp());
        assertEquals("V1", convites.get(0).realmGet$veiculo().realmGet$id());

        // The invited user has made no invites, so the list is empty.
        ConviteService.buscarConvites("BIA001", sucesso, erro, falha, fim);
        assertTrue(this.<List<ConvidadoMockWeb>>esperar("sucesso").isEmpty());
    }
}
