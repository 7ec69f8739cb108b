/*
 * Sends vehicle requests to the server and passes each outcome to the caller's callbacks. The
 * requests cover registering a list, removing one or many, updating one and fetching lists. Every
 * method gets an IVeiculoService from WebService.create, enqueues a single call and returns before
 * any response. A 2xx status hands the decoded body to sucesso. Any other status is turned into a
 * Mensagem by WebService.converterResponse for erro. A failed exchange goes to falha, and finaly,
 * when not null, runs after whichever of these fires. The removal calls report success as a
 * Mensagem. Registration and the fetches return a list of VeiculoWeb, and atualizar returns a
 * single one.
 */
package br.com.alritor.speedbooster.service;

import android.support.annotation.NonNull;

import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.VeiculoWeb;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VeiculoService {

    /**
     * Sends the whole list in one cadastrar call. On a 2xx status, sucesso gets the list the
     * server returns, which may be null if the body is empty.
     */
    public static void cadastrar(List<VeiculoWeb> veiculo, @NonNull final WebServiceInterface.OnSuccess<List<VeiculoWeb>> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IVeiculoService service = WebService.create(IVeiculoService.class);
        Call<List<VeiculoWeb>> call = service.cadastrar(veiculo);
        call.enqueue(new Callback<List<VeiculoWeb>>() {
            @Override
            public void onResponse(Call<List<VeiculoWeb>> call, Response<List<VeiculoWeb>> response) {

                // The two isSuccessful tests split every response into exactly one of erro or
                // sucesso.
                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                if (response.isSuccessful()) {
                    final List<VeiculoWeb> retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                // If erro or sucesso throws, finaly is skipped for this response.
                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<List<VeiculoWeb>> call, Throwable t) {

                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

    /**
     * Removes a single VeiculoWeb. A 2xx body is a Mensagem, the same type erro receives, so only
     * the callback that fires tells success from a server error.
     */
    public static void remover(VeiculoWeb veiculo, @NonNull final WebServiceInterface.OnSuccess<Mensagem> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IVeiculoService service = WebService.create(IVeiculoService.class);
        Call<Mensagem> call = service.remover(veiculo);
        call.enqueue(new Callback<Mensagem>() {
            @Override
            public void onResponse(Call<Mensagem> call, Response<Mensagem> response) {

                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                if (response.isSuccessful()) {
                    final Mensagem retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<Mensagem> call, Throwable t) {

                // A transport or decoding failure comes here instead of onResponse, and falha gets
                // the Throwable unchanged.
                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

    /**
     * Sends a list to the removerLista call in a single request. As with remover, success comes
     * back as a Mensagem and not as the removed items.
     */
    public static void removerLista(List<VeiculoWeb> veiculo, @NonNull final WebServiceInterface.OnSuccess<Mensagem> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IVeiculoService service = WebService.create(IVeiculoService.class);
        Call<Mensagem> call = service.removerLista(veiculo);
        call.enqueue(new Callback<Mensagem>() {
            @Override
            public void onResponse(Call<Mensagem> call, Response<Mensagem> response) {

                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                // Only a 2xx status reaches this branch, and the Mensagem passed on may be null
                // with an empty body.
                if (response.isSuccessful()) {
                    final Mensagem retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<Mensagem> call, Throwable t) {

                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

    /**
     * Sends one VeiculoWeb to the atualizar call. On a 2xx status, sucesso receives the VeiculoWeb
     * decoded from the response.
     */
    public static void atualizar(VeiculoWeb veiculo, @NonNull final WebServiceInterface.OnSuccess<VeiculoWeb> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IVeiculoService service = WebService.create(IVeiculoService.class);
        Call<VeiculoWeb> call = service.atualizar(veiculo);
        call.enqueue(new Callback<VeiculoWeb>() {
            @Override
            public void onResponse(Call<VeiculoWeb> call, Response<VeiculoWeb> response) {

                // For a non-2xx status, the error details come from WebService.converterResponse,
                // and no VeiculoWeb is delivered.
                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                if (response.isSuccessful()) {
                    final VeiculoWeb retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<VeiculoWeb> call, Throwable t) {

                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

    /**
     * Asks the server for the vehicles tied to the given usuario, which goes into the request as
     * is. An unknown usuario may come back as an empty or null list, or as erro, depending on the
     * server.
     */
    public static void obterVeiculoPorUsuario(String usuario, @NonNull final WebServiceInterface.OnSuccess<List<VeiculoWeb>> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        // The usuario argument is passed unchanged to obterVeiculosPorUsuario.
        IVeiculoService service = WebService.create(IVeiculoService.class);
        Call<List<VeiculoWeb>> call = service.obterVeiculosPorUsuario(usuario);
        call.enqueue(new Callback<List<VeiculoWeb>>() {
            @Override
            public void onResponse(Call<List<VeiculoWeb>> call, Response<List<VeiculoWeb>> response) {

                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                if (response.isSuccessful()) {
                    final List<VeiculoWeb> retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    // finaly is the only callback checked for null before it is called.
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<List<VeiculoWeb>> call, Throwable t) {

                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

    /**
     * Fetches vehicles through the no-argument obterVeiculos call of IVeiculoService. From that
     * point on, the flow matches the other fetches.
     */
    public static void obterVeiculos(String usuario, @NonNull final WebServiceInterface.OnSuccess<List<VeiculoWeb>> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IVeiculoService service = WebService.create(IVeiculoService.class);
        Call<List<VeiculoWeb>> call = service.obterVeiculos();
        call.enqueue(new Callback<List<VeiculoWeb>>() {
            @Override
            public void onResponse(Call<List<VeiculoWeb>> call, Response<List<VeiculoWeb>> response) {

                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                // sucesso gets the decoded list only on a 2xx status. The list may be null if the
                // response has no body.
                if (response.isSuccessful()) {
                    final List<VeiculoWeb> retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<List<VeiculoWeb>> call, Throwable t) {

                // Neither erro nor sucesso runs on this path, so falha and finaly are the only
                // callbacks reached.
                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

}
