/*
 * Fetches the list of Modelo entries with no parameters and reports the outcome through the
 * callbacks it is given. obterModelo only enqueues the call and returns. A 2xx status hands the
 * decoded list to sucesso. A non-2xx status is converted to a Mensagem by
 * WebService.converterResponse and goes to erro. A transport or decoding failure goes to falha.
 * finaly runs after whichever of these fires, when it is not null.
 */
package br.com.alritor.speedbooster.service;

import android.support.annotation.NonNull;

import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Modelo;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ModeloService {

    public static void obterModelo(@NonNull final WebServiceInterface.OnSuccess<List<Modelo>> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IModeloService service = WebService.create(IModeloService.class);
        Call<List<Modelo>> call = service.obterModelos();
        call.enqueue(new Callback<List<Modelo>>() {
            @Override
            public void onResponse(Call<List<Modelo>> call, Response<List<Modelo>> response) {

                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                if (response.isSuccessful()){
                    final List<Modelo> retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<List<Modelo>> call, Throwable t) {

                // falha receives the Throwable unchanged, and neither erro nor sucesso runs on
                // this path.
                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

}
