/*
 * Fetches the list of Revenda entries from the server and routes the outcome to the caller's
 * callbacks. getRevendas enqueues the call and returns immediately. A 2xx response passes its
 * decoded list to sucesso. Any other status is turned into a Mensagem by
 * WebService.converterResponse and passed to erro. A failed exchange passes its Throwable to
 * falha. The optional finaly runs after each of these.
 */
package br.com.alritor.speedbooster.service;

import android.support.annotation.NonNull;

import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Revenda;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RevendaService {

    public static void getRevendas(@NonNull final WebServiceInterface.OnSuccess<List<Revenda>> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IRevendaService service = WebService.create(IRevendaService.class);
        Call<List<Revenda>> call = service.getRevendas();
        call.enqueue(new Callback<List<Revenda>>() {
            @Override
            public void onResponse(Call<List<Revenda>> call, Response<List<Revenda>> response) {

                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                // Only a 2xx status reaches this branch, and the body passed on may be null if the
                // response had no content.
                if (response.isSuccessful()) {
                    final List<Revenda> retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<List<Revenda>> call, Throwable t) {

                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

}
