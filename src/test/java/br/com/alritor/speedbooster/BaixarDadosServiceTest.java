/*
 * Robolectric tests of BaixarDadosService against the server the Ambiente rule starts. One test
 * shows that the options screen starts the service and that the served 6 brands and 14 models
 * replace what was stored. The other shows that the service stops itself once both replies are in.
 */
package br.com.alritor.speedbooster;

import android.content.Intent;

import br.com.alritor.speedbooster.model.Marca;
import br.com.alritor.speedbooster.model.Modelo;
import br.com.alritor.speedbooster.repository.MarcaRepository;
import br.com.alritor.speedbooster.repository.ModeloRepository;

import com.annimon.stream.Stream;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaixarDadosServiceTest {

    @Rule
    public Ambiente ambiente = new Ambiente();

    // A brand and a model the server no longer serves.
    static void guardarMarcaEModeloAntigos() {
        // Only the ids are set. The exact counts of 6 brands and 14 models checked later prove
        // these id 99 entries were removed, not kept alongside.
        Marca marca = new Marca();
        marca.realmSet$id(99);
        MarcaRepository.salvar(Collections.singletonList(marca));
        Modelo modelo = new Modelo();
        modelo.realmSet$id(99);
        ModeloRepository.salvar(Collections.singletonList(modelo));
    }

    // The options screen starts it; the served brands and models replace the stored ones.
    @Test
    public void opcaoIniciaEOServicoGuardaMarcasEModelosDoServidor() {
        guardarMarcaEModeloAntigos();

        OpcaoActivity opcao = Robolectric.buildActivity(OpcaoActivity.class).setup().get();
        // The intent the options screen passed to startService; the service is then built from
        // that same intent.
        Intent servico = shadowOf(opcao).getNextStartedService();
        assertEquals(BaixarDadosService.class.getName(), servico.getComponent().getClassName());
        // onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(BaixarDadosService.class, servico).create().startCommand(0, 1);

        assertTrue(Ambiente.esperarAte(() -> ModeloRepository.obterModelos().size() == 14
                && MarcaRepository.obterMarcas().size() == 6));
        // Model id 1 also has its brand linked through getMarcas, not only stored as a name.
        Modelo gol = Stream.of(ModeloRepository.obterModelos()).filter(m -> m.getId() == 1).findFirst().get();
        assertEquals("Gol 1.6 MSI", gol.getNome());
        assertEquals("Volkswagen", gol.getMarcas().getNome());
    }

    // Once brands and models are both in, the service stops itself.
    @Test
    public void paraDepoisDasDuasRespostas() {
        // Started without an intent from the options screen.
        BaixarDadosService servico = Robolectric.buildService(BaixarDadosService.class).create().startCommand(0, 1).get();
        assertTrue(Ambiente.esperarAte(() -> shadowOf(servico).isStoppedBySelf()));
        // Counts read after the stop show both lists were saved before the service stopped itself.
        assertEquals(14, ModeloRepository.obterModelos().size());
        assertEquals(6, MarcaRepository.obterMarcas().size());
    }
}
