/*
 * Robolectric tests of the vehicle list, which shows the user's own locally stored vehicles
 * together with vehicles that other users share through the server. They also hold the static
 * helpers veiculo, convidar and linha, which EditarVeiculoFragmentTest uses. In preparar, joao
 * registers a model-13 vehicle only on the server and invites maria, so every test has one shared
 * vehicle. Each helper waits for the service's final callback before returning, so later steps see
 * the server state it created.
 */
package br.com.alritor.speedbooster;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import br.com.alritor.speedbooster.fragment.EditarVeiculoFragment;
import br.com.alritor.speedbooster.fragment.GerenciarVeiculoFragment;
import br.com.alritor.speedbooster.model.ConvidadoWeb;
import br.com.alritor.speedbooster.model.Modelo;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.model.VeiculoWeb;
import br.com.alritor.speedbooster.repository.ModeloRepository;
import br.com.alritor.speedbooster.repository.VeiculoRepository;
import br.com.alritor.speedbooster.service.ConviteService;
import br.com.alritor.speedbooster.service.VeiculoService;
import br.com.alritor.speedbooster.service.WebService;
import br.com.alritor.speedbooster.util.Util;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.prepararUsuario;
import static br.com.alritor.speedbooster.CadastrarVeiculoActivityTest.semServidor;
import static br.com.alritor.speedbooster.CadastrarVeiculoFragmentTest.abrirVeiculos;
import static br.com.alritor.speedbooster.CadastrarVeiculoFragmentTest.atual;
import static br.com.alritor.speedbooster.CadastrarVeiculoFragmentTest.veiculos;
import static br.com.alritor.speedbooster.CadastrarVeiculoFragmentTest.vista;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GerenciarVeiculoFragmentTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    private Usuario maria, joao;

    /**
     * Builds a vehicle from the stored model, with a fresh id, the model's speedBooster and year
     * "2019", registers it on the server and, when guardar is true, also saves it locally. With
     * guardar false the vehicle exists only on the server, as another user's vehicle does.
     */
    static Veiculo veiculo(Usuario dono, int modeloId, boolean guardar) {
        Modelo modelo = ModeloRepository.obterModelo(modeloId);
        Veiculo veiculo = new Veiculo();
        veiculo.setId(Util.gerarCodigo());
        veiculo.setModelo(modelo);
        veiculo.setSpeedBooster(modelo.getSpeedbooster());
        veiculo.setAno("2019");
        veiculo.setUsuario(dono);
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] fim = {false};
        // Only the last callback is used, so a refused or failed registration does not stop the
        // helper; it still waits for the end.
        VeiculoService.cadastrar(Collections.singletonList(VeiculoWeb.parse(veiculo)), r -> { }, e -> { }, f -> { }, () -> fim[0] = true);
        assertTrue(Ambiente.esperarAte(() -> fim[0]));
        if (guardar) {
            VeiculoRepository.salvar(veiculo);
        }
        return veiculo;
    }

    /**
     * Sends an invitation from the owner, by codapp, for the vehicle id to the guest's e-mail, and
     * blocks until the request has ended.
     */
    static void convidar(Usuario dono, Veiculo veiculo, Usuario convidado) {
        ConvidadoWeb convite = new ConvidadoWeb();
        convite.realmSet$usuario(dono.getCodapp());
        convite.realmSet$veiculo(veiculo.getId());
        convite.realmSet$emailConvidado(convidado.getEmail());
        boolean[] fim = {false};
        ConviteService.convidar(convite, r -> { }, e -> { }, f -> { }, () -> fim[0] = true);
        assertTrue(Ambiente.esperarAte(() -> fim[0]));
    }

    /**
     * Text of tv_veiculo in the i-th laid-out row; callers wait for the row count first.
     */
    static String linha(RecyclerView lista, int i) {
        return ((TextView) lista.getChildAt(i).findViewById(R.id.tv_veiculo)).getText().toString();
    }

    @Before
    public void preparar() {
        maria = prepararUsuario("maria@exemplo.com.br", true, true);
        joao = prepararUsuario("joao@exemplo.com.br", false, false);
        // joao's vehicle is not saved locally, so maria can only see it through the server.
        convidar(joao, veiculo(joao, 13, false), maria);
    }

    /**
     * Own vehicles are listed first, then shared ones: Polo (maria's, model 2) is row 0 and Civic
     * (joao's) is row 1. A shared vehicle opens with ll_editar_veiculo hidden and the owner's name
     * in tv_escolha_marca.
     */
    @Test
    public void listaProprioECompartilhadoEAbreEdicao() {
        veiculo(maria, 2, true);
        PrincipalActivity principal = abrirVeiculos();
        RecyclerView lista = (RecyclerView) vista(principal, R.id.lv_veiculos);
        assertTrue(Ambiente.esperarAte(() -> lista.getChildCount() == 2));
        assertEquals("Polo 1.0 TSI - Volkswagen - 2019", linha(lista, 0));
        assertEquals("Civic 2.0 EXL - Honda - 2019", linha(lista, 1));

        lista.getChildAt(1).performClick();
        assertTrue(Ambiente.esperarAte(() -> atual(principal) instanceof EditarVeiculoFragment));
        assertEquals(View.GONE, vista(principal, R.id.ll_editar_veiculo).getVisibility());
        assertEquals(joao.getNome(), ((TextView) vista(principal, R.id.tv_escolha_marca)).getText().toString());
        principal.onBackPressed();
        assertTrue(Ambiente.esperarAte(() -> atual(principal) instanceof GerenciarVeiculoFragment));
    }

    /**
     * Covers four states: no server (empty view), server back (shared row, empty hidden), server
     * gone again (the list already shown is kept), and the server answering with an error (empty
     * view again).
     */
    @Test
    public void compartilhadosComErroOuSemConexao() throws IOException {
        // Saved so that it can be restored before the first reload.
        String url = System.getProperty(WebService.PROPRIEDADE_URL);
        semServidor();
        PrincipalActivity principal = abrirVeiculos();
        assertEquals(View.VISIBLE, vista(principal, R.id.empty).getVisibility());

        System.setProperty(WebService.PROPRIEDADE_URL, url);
        veiculos(principal);
        assertTrue(Ambiente.esperarAte(() -> vista(principal, R.id.empty).getVisibility() == View.GONE));

        // After this reload fails, the empty view must stay hidden.
        semServidor();
        veiculos(principal);
        // The check waits until a direct obterVeiculos call for maria has ended.
        boolean[] fim = {false};
        ConviteService.obterVeiculos(maria.getCodapp(), r -> { }, e -> { }, f -> { }, () -> fim[0] = true);
        assertTrue(Ambiente.esperarAte(() -> fim[0]));
        assertEquals(View.GONE, vista(principal, R.id.empty).getVisibility());

        // A server that refuses with "Erro."; it is stopped at the end with no delay.
        HttpServer recusando = CadastrarVeiculoActivityTest.servidorRecusando("Erro.");
        veiculos(principal);
        assertTrue(Ambiente.esperarAte(() -> vista(principal, R.id.empty).getVisibility() == View.VISIBLE));
        recusando.stop(0);
    }
}
