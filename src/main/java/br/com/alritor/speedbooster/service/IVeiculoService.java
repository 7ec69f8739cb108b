/*
 * Retrofit declarations for the vehicle endpoints. They list all vehicles or those of one user,
 * register vehicles, update one, and delete either a single vehicle or a batch. Each endpoint
 * exchanges VeiculoWeb objects.
 */
package br.com.alritor.speedbooster.service;

import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.VeiculoWeb;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface IVeiculoService {

    @GET("veiculo")
    Call<List<VeiculoWeb>> obterVeiculos();

    /**
     * Registration sends a list and receives a list, so several vehicles can be created in one
     * request.
     */
    @POST("veiculo")
    Call<List<VeiculoWeb>> cadastrar(@Body List<VeiculoWeb> veiculo);

    @GET("veiculo/{usuario}")
    Call<List<VeiculoWeb>> obterVeiculosPorUsuario(@Path("usuario") String usuario);

    @PUT("veiculo")
    Call<VeiculoWeb> atualizar(@Body VeiculoWeb veiculo);

    @HTTP(method = "DELETE", path = "veiculo", hasBody = true)
    Call<Mensagem> remover(@Body VeiculoWeb veiculo);

    /**
     * Uses the same DELETE-with-body form as remover, but for a batch. Its List<VeiculoWeb> body
     * has the same type that veiculosRemovidosOffline returns in the repository.
     */
    @HTTP(method = "DELETE", path = "veiculo/lista", hasBody = true)
    Call<Mensagem> removerLista(@Body List<VeiculoWeb> veiculo);
}
