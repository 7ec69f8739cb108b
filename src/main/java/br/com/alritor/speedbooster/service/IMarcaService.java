/*
 * Retrofit declaration that fetches the Marca list from the marca endpoint, with no parameters.
 */
package br.com.alritor.speedbooster.service;

import br.com.alritor.speedbooster.model.Marca;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface IMarcaService {

    @GET("marca")
    Call<List<Marca>> obterMarcas();
}
