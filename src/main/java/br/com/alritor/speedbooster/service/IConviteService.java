/*
 * Retrofit declarations for the invitation endpoints used by ConviteService. They create an invite
 * with POST, list invites or invited vehicles by user with GET, and delete an invite.
 */
package br.com.alritor.speedbooster.service;

import br.com.alritor.speedbooster.model.ConvidadoMockWeb;
import br.com.alritor.speedbooster.model.ConvidadoWeb;
import br.com.alritor.speedbooster.model.Mensagem;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IConviteService {

    @POST("convite")
    Call<ConvidadoMockWeb> convidar(@Body ConvidadoWeb usuario);

    @GET("convite/{usuario}")
    Call<List<ConvidadoMockWeb>> obterConvites(@Path("usuario") String usuario);

    @GET("convite/veiculos/{usuario}")
    Call<List<ConvidadoMockWeb>> obterVeiculos(@Path("usuario") String usuario);

    @HTTP(method = "DELETE", path = "convite", hasBody = true)
    Call<Mensagem> remover(@Body ConvidadoWeb convidado);
}
