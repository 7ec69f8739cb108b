/*
 * Retrofit declaration for the alerts endpoint: a GET whose last path segment is the user value,
 * returning a list of Alerta.
 */
package br.com.alritor.speedbooster.service;

import br.com.alritor.speedbooster.model.Alerta;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface IAlertarService {

    @GET("notificacao/{usuario}")
    Call<List<Alerta>> obterNotificacoes(@Path("usuario") String usuario);
}
