/*
 * Runs the account requests for a Usuario: sign-up, password recovery, a general update and
 * separate updates for language, push and notification data. Every method gets an IUsuarioService
 * from WebService.create, enqueues one call and returns before the server answers. A 2xx status
 * sends the decoded body to sucesso. Any other status is converted by WebService.converterResponse
 * into a Mensagem for erro. A failed exchange goes to falha, and finaly, if not null, runs last.
 * Only recuperarSenha sends a String and gets a Mensagem back; the rest send and receive a
 * Usuario.
 */
package br.com.alritor.speedbooster.service;

import android.support.annotation.NonNull;

import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Usuario;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UsuarioService {

    /**
     * Sends usuario to the cadastrar call. On success, the Usuario returned by the server, which
     * may be null with an empty 2xx body, goes to sucesso.
     */
    public static void cadastrar(Usuario usuario, @NonNull final WebServiceInterface.OnSuccess<Usuario> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IUsuarioService service = WebService.create(IUsuarioService.class);
        Call<Usuario> call = service.cadastrar(usuario);
        call.enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {

                // Exactly one of erro or sucesso runs per response, because this test and the next
                // are opposites.
                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                if (response.isSuccessful()) {
                    final Usuario retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                // finaly runs after erro or sucesso, but only if neither of them throws.
                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable t) {

                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

    /**
     * Sends the usuario string to the recuperar call. Here both sucesso and erro receive a
     * Mensagem, so the caller can tell success from a server error only by which callback fires.
     */
    public static void recuperarSenha(String usuario, @NonNull final WebServiceInterface.OnSuccess<Mensagem> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IUsuarioService service = WebService.create(IUsuarioService.class);
        Call<Mensagem> call = service.recuperar(usuario);
        call.enqueue(new Callback<Mensagem>() {
            @Override
            public void onResponse(Call<Mensagem> call, Response<Mensagem> response) {

                // For a non-2xx status, the Mensagem comes from WebService.converterResponse and
                // not from the typed body.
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

                // Reached when the exchange fails without a usable response. falha gets the
                // Throwable, and sucesso and erro are skipped.
                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

    /**
     * Sends usuario to the atualizar call and passes the server's Usuario to sucesso on a 2xx
     * status.
     */
    public static void atualizar(Usuario usuario, @NonNull final WebServiceInterface.OnSuccess<Usuario> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IUsuarioService service = WebService.create(IUsuarioService.class);
        Call<Usuario> call = service.atualizar(usuario);
        call.enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {

                // A non-2xx status never reaches sucesso, so the caller must not expect an updated
                // Usuario after erro.
                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                if (response.isSuccessful()) {
                    final Usuario retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable t) {

                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

    /**
     * Same flow as atualizar, only through the atualizarIdioma call. A change to the response
     * handling here has to be repeated in each sibling method to keep their behaviour matched.
     */
    public static void atualizarIdioma(Usuario usuario, @NonNull final WebServiceInterface.OnSuccess<Usuario> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IUsuarioService service = WebService.create(IUsuarioService.class);
        Call<Usuario> call = service.atualizarIdioma(usuario);
        call.enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {

                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                if (response.isSuccessful()) {
                    final Usuario retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                // finaly is optional, and it is reached on both the erro and the sucesso branch.
                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable t) {

                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

    /**
     * Same flow as atualizar, but the request goes through the atualizarPush call of
     * IUsuarioService.
     */
    public static void atualizarPush(Usuario usuario, @NonNull final WebServiceInterface.OnSuccess<Usuario> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IUsuarioService service = WebService.create(IUsuarioService.class);
        Call<Usuario> call = service.atualizarPush(usuario);
        call.enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {

                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                if (response.isSuccessful()) {
                    final Usuario retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable t) {

                // A network or decoding problem lands here, and falha is the only outcome callback
                // that runs before finaly.
                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

    /**
     * Same flow as atualizar, but through the atualizarNotificacao call. The Usuario returned on a
     * 2xx status goes to sucesso.
     */
    public static void atualizarNotificacao(Usuario usuario, @NonNull final WebServiceInterface.OnSuccess<Usuario> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        IUsuarioService service = WebService.create(IUsuarioService.class);
        Call<Usuario> call = service.atualizarNotificacao(usuario);
        call.enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {

                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                if (response.isSuccessful()) {
                    final Usuario retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                // Runs last after erro or sucesso, so callers can use finaly for cleanup that must
                // follow either outcome.
                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable t) {

                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

}
