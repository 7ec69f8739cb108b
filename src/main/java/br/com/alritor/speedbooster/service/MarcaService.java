/*
 * Fetches the list of Marca entries from the server with no parameters and passes the outcome to
 * the caller's callbacks. Because the call is enqueued, obterMarca returns before any callback
 * runs. A 2xx status passes the decoded list to sucesso. Any other status goes to erro as a
 * Mensagem built by WebService.converterResponse. A failed exchange goes to falha, and the
 * optional finaly runs last in every case.
 */
package br.com.alritor.speedbooster.service;

import android.support.annotation.NonNull;

import br.com.alritor.speedbooster.model.Marca;
import br.com.alritor.speedbooster.model.Mensagem;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarcaService {

    public static void obterMarca(@NonNull final WebServiceInterface.OnSuccess<List<Marca>> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IMarcaService service = WebService.create(IMarcaService.class);
        Call<List<Marca>> call = service.obterMarcas();
        call.enqueue(new Callback<List<Marca>>() {
            @Override
            public void onResponse(Call<List<Marca>> call, Response<List<Marca>> response) {

                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                // The list given to sucesso may be null when a 2xx response carries no body.
                if (response.isSuccessful()){
                    final List<Marca> retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<List<Marca>> call, Throwable t) {

                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

}
