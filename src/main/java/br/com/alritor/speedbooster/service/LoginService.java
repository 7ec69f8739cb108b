/*
 * Sends login and Facebook sign-up requests for a Usuario to the server, and reports the outcome
 * through callbacks supplied by the caller. Each method gets an ILoginService from
 * WebService.create, enqueues the call and returns at once, so results arrive only through the
 * callbacks. A 2xx status sends the decoded body to sucesso. Any other status becomes a Mensagem
 * through WebService.converterResponse and goes to erro. A failed exchange goes to falha, and
 * finaly, when not null, runs last on every path.
 */
package br.com.alritor.speedbooster.service;

import android.support.annotation.NonNull;

import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Usuario;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginService {

    /**
     * Posts usuario to the login call. The Usuario given to sucesso may be null if the server
     * answers 2xx with no body.
     */
    public static void logar(Usuario usuario, @NonNull final WebServiceInterface.OnSuccess<Usuario> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        ILoginService service = WebService.create(ILoginService.class);
        Call<Usuario> call = service.logar(usuario);
        call.enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {

                // This check and the isSuccessful check below are exclusive, so each response
                // reaches exactly one of erro or sucesso.
                if (!response.isSuccessful()) {
                    Mensagem mensagem = WebService.converterResponse(response);
                    erro.onError(mensagem);
                }

                if (response.isSuccessful()) {
                    final Usuario retorno = response.body();
                    sucesso.onSuccess(retorno);
                }

                // finaly is the only callback allowed to be null. If erro or sucesso throws, this
                // step is not reached.
                if (finaly != null) {
                    finaly.onFinally();
                }

            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable t) {

                // This runs instead of onResponse when no usable response exists, so neither erro
                // nor sucesso is called here.
                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

    /**
     * Same flow as logar, except that usuario goes to the cadastrarFacebook call.
     */
    public static void cadastrarFacebook(Usuario usuario, @NonNull final WebServiceInterface.OnSuccess<Usuario> sucesso, @NonNull final WebServiceInterface.OnError<Mensagem> erro, @NonNull final WebServiceInterface.OnFailure<Throwable> falha, final WebServiceInterface.OnFinally finaly) {

        ILoginService service = WebService.create(ILoginService.class);
        Call<Usuario> call = service.cadastrarFacebook(usuario);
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

                falha.onFailure(t);

                if (finaly != null) {
                    finaly.onFinally();
                }
            }
        });

    }

}
