/*
 * Retrofit declarations for login: both POST a Usuario and read a Usuario back, one for credential
 * login and one for Facebook registration.
 */
package br.com.alritor.speedbooster.service;

import br.com.alritor.speedbooster.model.Usuario;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ILoginService {

    @POST("usuario/logar")
    Call<Usuario> logar(@Body Usuario usuario);

    @POST("usuario/facebook")
    Call<Usuario> cadastrarFacebook(@Body Usuario usuario);

}
