/*
 * Retrofit declarations for user account endpoints. Registration uses POST on usuario, and several
 * PUTs on usuario and its push, idioma and notificar sub-paths each send the whole Usuario and
 * read a Usuario back.
 */
package br.com.alritor.speedbooster.service;

import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Usuario;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface IUsuarioService {

    @POST("usuario")
    Call<Usuario> cadastrar(@Body Usuario usuario);

    @PUT("usuario")
    Call<Usuario> atualizar(@Body Usuario usuario);

    /**
     * The email goes into the URL path, which Retrofit URL-encodes, and the reply is a Mensagem
     * rather than a Usuario.
     */
    @GET("usuario/recuperar/{email}")
    Call<Mensagem> recuperar(@Path("email") String email);

    @PUT("usuario/push")
    Call<Usuario> atualizarPush(@Body Usuario usuario);

    @PUT("usuario/idioma")
    Call<Usuario> atualizarIdioma(@Body Usuario usuario);

    @PUT("usuario/notificar")
    Call<Usuario> atualizarNotificacao(@Body Usuario usuario);
}
