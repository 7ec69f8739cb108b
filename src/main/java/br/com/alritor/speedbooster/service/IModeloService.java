/*
 * Retrofit declaration that fetches the Modelo list from the veiculo_autorizados endpoint, with no
 * parameters.
 */
package br.com.alritor.speedbooster.service;

import br.com.alritor.speedbooster.model.Modelo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface IModeloService {
    @GET("veiculo_autorizados")
    Call<List<Modelo>> obterModelos();
}
