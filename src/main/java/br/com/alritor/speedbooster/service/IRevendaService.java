/*
 * Retrofit declaration that fetches the Revenda list from the revenda endpoint, with no
 * parameters.
 */
package br.com.alritor.speedbooster.service;

import br.com.alritor.speedbooster.model.Revenda;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface IRevendaService {
    @GET("revenda")
    Call<List<Revenda>> getRevendas();
}
