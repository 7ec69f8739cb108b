/*
 * Wraps the invitation endpoints of IConviteService in four asynchronous calls that share one
 * callback shape. Each call builds the service with WebService.create and enqueues the request. A
 * 2xx body goes to sucesso, an error status becomes a Mensagem through
 * WebService.converterResponse and goes to erro, and a transport failure goes to falha. The
 * optional finaly runs afterwards on every path. convidar, remover and buscarConvites also print
 * the failure's stack trace, while obterVeiculos does not.
 */
package br.com.alritor.speedbooster.service;

import android.support.annotation.NonNull;

import br.com.alritor.speedbooster.model.ConvidadoMockWeb;
import br.com.alritor.speedbooster.model.ConvidadoWeb;
import br.com.alritor.speedbooster.model.Mensagem;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConviteService {

    /**
     * Posts the invitee data, and the ConvidadoMockWeb record in the reply goes to sucesso.
     */
    public static void convidar(ConvidadoWeb convidadoWeb, @NonNull WebServiceInterface.OnSuccess<ConvidadoMockWeb> sucesso, @NonNull WebServiceInterface.OnError<Mensagem> erro, @NonNull WebServiceInterface.OnFailure<Throwable> falha, WebServiceInterface.OnFinally finaly) {
        IConviteService service = WebService.create(IConviteService.class);

        Call<ConvidadoMockWeb> call = service.convidar(convidadoWeb);
        call.enqueue(new Callback<ConvidadoMockWeb>() {
            @Override
            public void onResponse(Call<ConvidadoMockWeb> call, Response<ConvidadoMockWeb> response) {
                // This check and the next are complementary, so only one of erro or sucesso is
                // ever called for a response.
                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }
                if (response.isSuccessful()) {
                    ConvidadoMockWeb retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                // finaly is called only after sucesso or erro has returned, so code in it sees
                // their effects.
                if (finaly != null) {
                    finaly.onFinally();
                }
            }

            @Override
            public void onFailure(Call<ConvidadoMockWeb> call, Throwable t) {
                // The stack trace is printed before falha is called, so the error reaches the log
                // whatever the callback does with it.
                t.printStackTrace();
                falha.onFailure(t);
                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });
    }

    /**
     * Sends a DELETE with the invitee in the request body. A 2xx Mensagem reply goes to sucesso,
     * while an error status is still converted separately through converterResponse.
     */
    public static void remover(ConvidadoWeb convidado, @NonNull WebServiceInterface.OnSuccess<Mensagem> sucesso, @NonNull WebServiceInterface.OnError<Mensagem> erro, @NonNull WebServiceInterface.OnFailure<Throwable> falha, WebServiceInterface.OnFinally finaly) {
        IConviteService service = WebService.create(IConviteService.class);

        Call<Mensagem> call = service.remover(convidado);
        call.enqueue(new Callback<Mensagem>() {
            @Override
            public void onResponse(Call<Mensagem> call, Response<Mensagem> response) {
                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }
                if (response.isSuccessful()) {
                    Mensagem retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }
            }

            @Override
            public void onFailure(Call<Mensagem> call, Throwable t) {
                t.printStackTrace();
                falha.onFailure(t);
                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });
    }

    /**
     * Lists the invites of the given user through the interface method obterConvites, which uses
     * the convite/{usuario} path.
     */
    public static void buscarConvites(String usuario, @NonNull WebServiceInterface.OnSuccess<List<ConvidadoMockWeb>> sucesso, @NonNull WebServiceInterface.OnError<Mensagem> erro, @NonNull WebServiceInterface.OnFailure<Throwable> falha, WebServiceInterface.OnFinally finaly) {
        IConviteService service = WebService.create(IConviteService.class);

        Call<List<ConvidadoMockWeb>> call = service.obterConvites(usuario);
        call.enqueue(new Callback<List<ConvidadoMockWeb>>() {
            @Override
            public void onResponse(Call<List<ConvidadoMockWeb>> call, Response<List<ConvidadoMockWeb>> response) {
                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }
                if (response.isSuccessful()) {
                    List<ConvidadoMockWeb> retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }
            }

            @Override
            public void onFailure(Call<List<ConvidadoMockWeb>> call, Throwable t) {
                t.printStackTrace();
                falha.onFailure(t);
                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });
    }

    /**
     * Fetches the vehicles tied to the user's invites from convite/veiculos/{usuario}, typed as a
     * ConvidadoMockWeb list like the invite list. Unlike the other three methods, its failure path
     * does not print the stack trace.
     */
    public static void obterVeiculos(String usuario, @NonNull WebServiceInterface.OnSuccess<List<ConvidadoMockWeb>> sucesso, @NonNull WebServiceInterface.OnError<Mensagem> erro, @NonNull WebServiceInterface.OnFailure<Throwable> falha, WebServiceInterface.OnFinally finaly) {
        IConviteService service = WebService.create(IConviteService.class);

        Call<List<ConvidadoMockWeb>> call = service.obterVeiculos(usuario);
        call.enqueue(new Callback<List<ConvidadoMockWeb>>() {
            @Override
            public void onResponse(Call<List<ConvidadoMockWeb>> call, Response<List<ConvidadoMockWeb>> response) {
                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }
                if (response.isSuccessful()) {
                    List<ConvidadoMockWeb> retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }
            }

            @Override
            public void onFailure(Call<List<ConvidadoMockWeb>> call, Throwable t) {
                falha.onFailure(t);
                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });
    }
}
