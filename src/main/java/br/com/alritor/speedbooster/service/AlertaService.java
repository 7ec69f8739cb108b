/*
 * Fetches a user's alerts asynchronously and routes the outcome to caller-supplied callbacks.
 * Retrofit's enqueue delivers either onResponse or onFailure. A non-2xx response is turned into a
 * Mensagem by WebService.converterResponse and passed to erro, a 2xx response hands its body to
 * sucesso, and a transport failure goes to falha. The optional finaly callback runs last on every
 * path whenever it is not null.
 */
package br.com.alritor.speedbooster.service;

import android.support.annotation.NonNull;

import br.com.alritor.speedbooster.model.Alerta;
import br.com.alritor.speedbooster.model.Mensagem;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlertaService {

    public static void obterNotificacoes(String usuario, @NonNull WebServiceInterface.OnSuccess<List<Alerta>> sucesso, @NonNull WebServiceInterface.OnError<Mensagem> erro, @NonNull WebServiceInterface.OnFailure<Throwable> falha, WebServiceInterface.OnFinally finaly) {
        IAlertarService service = WebService.create(IAlertarService.class);

        Call<List<Alerta>> call = service.obterNotificacoes(usuario);
        call.enqueue(new Callback<List<Alerta>>() {
            @Override
            public void onResponse(Call<List<Alerta>> call, Response<List<Alerta>> response) {
                // Exactly one of the two status branches runs, because both test the same
                // isSuccessful result.
                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }
                if (response.isSuccessful()) {
                    // The body is passed on as is, so a success response with no content reaches
                    // sucesso as null.
                    List<Alerta> retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }
            }

            @Override
            public void onFailure(Call<List<Alerta>> call, Throwable t) {
                falha.onFailure(t);
                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });
    }
}
