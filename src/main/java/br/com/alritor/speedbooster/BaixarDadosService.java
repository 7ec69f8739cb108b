/*
 * Background service that, on each start, fetches brands and models through MarcaService and
 * ModeloService, then removes and saves them through the repositories. Each start adds two to a
 * counter of running requests. The last callback of each request calls concluir, which stops the
 * service once the counter reaches zero.
 */
package br.com.alritor.speedbooster;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import br.com.alritor.speedbooster.model.Marca;
import br.com.alritor.speedbooster.model.Modelo;
import br.com.alritor.speedbooster.repository.MarcaRepository;
import br.com.alritor.speedbooster.repository.ModeloRepository;
import br.com.alritor.speedbooster.service.MarcaService;
import br.com.alritor.speedbooster.service.ModeloService;

import com.annimon.stream.Stream;

public class BaixarDadosService extends Service {

    // Requests still running; the service stops itself once none is left.
    private int pendentes;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both requests are counted before either starts, so the first to finish leaves 1, not 0.
        // A second start while one request is still running gives 1 + 2 = 3, so the service stops
        // only after all of them finish.
        pendentes += 2;
        obterMarcas();
        obterModelos();

        return super.onStartCommand(intent, flags, startId);
    }

    private void obterMarcas(){

        MarcaService.obterMarca(
                lista -> {

                    //Remover marcas antigas
                    Integer idMarcas[] = Stream.of(lista).map(Marca::getId).toList().toArray(new Integer[0]);
                    MarcaRepository.removerTodasMarcas(idMarcas);

                    //Salvar as novas marcas
                    MarcaRepository.salvar(lista);


                },
                erro -> {


                },
                falha -> {


                },
                () -> concluir());
    }

    private void obterModelos(){

        ModeloService.obterModelo(
                lista -> {

                    //Remover modelos antigos
                    Integer idModelos[] = Stream.of(lista).map(Modelo::getId).toList().toArray(new Integer[0]);
                    ModeloRepository.removerTodosModelos(idModelos);

                    //Salvar os novos modelos
                    ModeloRepository.salvar(lista);


                },
                erro -> {


                },
                falha -> {


                },
                () -> concluir());
    }

    private void concluir() {
        // Decrements before comparing: for example, 2 becomes 1 and the service keeps running,
        // then 1 becomes 0 and it stops.
        if (--pendentes == 0) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
