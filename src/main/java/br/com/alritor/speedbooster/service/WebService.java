package br.com.alritor.speedbooster.service;

import android.os.Handler;
import android.os.Looper;

import br.com.alritor.speedbooster.model.Mensagem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services. The server address is read on every create, so a change to the
 * property applies to the next request.
 */
public class WebService {

    /**
     * Java system property that overrides the server address.
     */
    public static final String PROPRIEDADE_URL = "speedbooster.url";

    public static final String URL_PADRAO = "http://app.example/api/";

    private static final String FORMATO_DATA = "yyyy-MM-dd'T'HH:mm:ss";

    private static final Gson gson = new GsonBuilder()
            .setDateFormat(FORMATO_DATA)
            .create();

    public static <T> T create(Class<T> servico) {
        // Callbacks run on the main thread, as Retrofit does on a device.
        Handler handler = new Handler(Looper.getMainLooper());
        Executor executorPrincipal = handler::post;

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(obterUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(executorPrincipal)
                .build();

        return retrofit.create(servico);
    }

    private static String obterUrl() {
        String url = System.getProperty(PROPRIEDADE_URL, URL_PADRAO);
        // Retrofit only resolves relative paths against a base ending in a slash.
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * Reads the error body as a Mensagem. When the body is missing or is not a Mensagem, the
     * Mensagem carries the HTTP code and status line instead.
     */
    public static Mensagem converterResponse(Response<?> response) {
        Mensagem mensagem = null;

        ResponseBody corpo = response.errorBody();
        if (corpo != null) {
            try {
                mensagem = gson.fromJson(corpo.string(), Mensagem.class);
            } catch (IOException | JsonParseException e) {
                mensagem = null;
            }
        }

        if (mensagem == null || mensagem.realmGet$mensagem() == null) {
            mensagem = new Mensagem();
            mensagem.realmSet$code(response.code());
            mensagem.realmSet$status(response.message());
            mensagem.realmSet$mensagem(response.code() + " " + response.message());
        }

        return mensagem;
    }
}
