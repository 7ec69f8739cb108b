/*
 * Stand-in for the app's REST backend, which can't be had here: a small working server on
 * 127.0.0.1 (the JDK's HttpServer and Gson) answering every route of the service/I*Service
 * interfaces. Users, vehicles and invites are kept in memory; brands, models, resellers and alerts
 * come from the *.json files beside this class. Errors answer 4xx with a Mensagem body.
 */
package br.com.alritor.speedbooster.simulador;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ServidorSimulado {

    private static final String CONTEXTO = "/api/";
    private static final String CARACTERES = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final HttpServer servidor;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    // Users by codapp, vehicles by id, invites by id ({id, usuario, veiculo, convidado}: the
    // owner's codapp, the vehicle id and the guest's codapp).
    private final Map<String, JsonObject> usuarios = new LinkedHashMap<>();
    private final Map<String, JsonObject> veiculos = new LinkedHashMap<>();
    private final Map<Long, JsonObject> convites = new LinkedHashMap<>();
    private long proximoConvite = 1;

    private final JsonArray marcas = carregar("marcas.json");
    private final JsonArray modelos = carregar("modelos.json");
    private final JsonArray revendas = carregar("revendas.json");
    private final JsonArray alertas = carregar("alertas.json");

    private ServidorSimulado(int porta) throws IOException {
        // Each model carries its brand twice: the name in marca and the whole brand in marcas.
        for (JsonElement elemento : modelos) {
            JsonObject modelo = elemento.getAsJsonObject();
            for (JsonElement marca : marcas) {
                if (texto(marca.getAsJsonObject(), "id").equals(texto(modelo, "marcaId"))) {
                    modelo.addProperty("marca", texto(marca.getAsJsonObject(), "nome"));
                    modelo.add("marcas", marca.deepCopy());
                }
            }
        }

        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext(CONTEXTO, this::atender);
    }

    /**
     * Starts a server on 127.0.0.1; porta 0 takes a free port.
     */
    public static ServidorSimulado iniciar(int porta) throws IOException {
        ServidorSimulado simulado = new ServidorSimulado(porta);
        simulado.servidor.start();
        return simulado;
    }

    public int getPorta() {
        return servidor.getAddress().getPort();
    }

    /**
     * Base URL for Retrofit, ending in '/'.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPorta() + CONTEXTO;
    }

    public void parar() {
        servidor.stop(0);
    }

    //region HTTP

    private static class ErroHttp extends RuntimeException {
        final int codigo;

        ErroHttp(int codigo, String mensagem) {
            super(mensagem);
            this.codigo = codigo;
        }
    }

    private synchronized void atender(HttpExchange troca) throws IOException {
        int codigo = 200;
        JsonElement resposta;
        try {
            List<String> partes = partes(troca.getRequestURI().getRawPath());
            resposta = rotear(troca.getRequestMethod(), partes, lerCorpo(troca));
        } catch (ErroHttp e) {
            codigo = e.codigo;
            resposta = mensagem(e.codigo, "erro", e.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            codigo = 400;
            resposta = mensagem(400, "erro", "Requisição inválida.");
        } catch (RuntimeException e) {
            e.printStackTrace();
            codigo = 500;
            resposta = mensagem(500, "erro", "Erro interno do servidor.");
        }

        byte[] bytes = gson.toJson(resposta).getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }

    /**
     * The path after /api/, one decoded segment each (an e-mail may hold an encoded '/').
     */
    private static List<String> partes(String caminho) throws UnsupportedEncodingException {
        List<String> partes = new ArrayList<>();
        for (String parte : caminho.substring(CONTEXTO.length()).split("/")) {
            if (!parte.isEmpty()) {
                partes.add(URLDecoder.decode(parte.replace("+", "%2B"), "UTF-8"));
            }
        }
        return partes;
    }

    private static JsonElement lerCorpo(HttpExchange troca) throws IOException {
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        try (InputStream entrada = troca.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int lidos;
            while ((lidos = entrada.read(buffer)) != -1) {
                corpo.write(buffer, 0, lidos);
            }
        }
        String texto = new String(corpo.toByteArray(), StandardCharsets.UTF_8);
        return texto.trim().isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(texto);
    }

    private JsonElement rotear(String metodo, List<String> p, JsonElement corpo) {
        int n = p.size();
        String rota = n == 0 ? "" : p.get(0);
        String sub = n > 1 ? p.get(1) : "";

        switch (rota) {
            case "usuario":
                if (n == 1 && metodo.equals("POST")) return cadastrarUsuario(corpo.getAsJsonObject());
                if (n == 1 && metodo.equals("PUT")) return atualizarUsuario(corpo.getAsJsonObject());
                if (n == 2 && metodo.equals("POST") && sub.equals("logar")) return logar(corpo.getAsJsonObject());
                if (n == 2 && metodo.equals("POST") && sub.equals("facebook")) return cadastrarFacebook(corpo.getAsJsonObject());
                if (n == 3 && metodo.equals("GET") && sub.equals("recuperar")) return recuperar(p.get(2));
                if (n == 2 && metodo.equals("PUT") && (sub.equals("push") || sub.equals("idioma") || sub.equals("notificar")))
                    return atualizarCampo(sub, corpo.getAsJsonObject());
                break;
            case "marca":
                if (n == 1 && metodo.equals("GET")) return marcas.deepCopy();
                break;
            case "veiculo_autorizados":
                if (n == 1 && metodo.equals("GET")) return modelos.deepCopy();
                break;
            case "revenda":
                if (n == 1 && metodo.equals("GET")) return revendas.deepCopy();
                break;
            case "notificacao":
                if (n == 2 && metodo.equals("GET")) return obterNotificacoes(sub);
                break;
            case "convite":
                if (n == 1 && metodo.equals("POST")) return convidar(corpo.getAsJsonObject());
                if (n == 1 && metodo.equals("DELETE")) return removerConvite(corpo.getAsJsonObject());
                if (n == 2 && metodo.equals("GET")) return obterConvites("usuario", sub);
                if (n == 3 && metodo.equals("GET") && sub.equals("veiculos")) return obterConvites("convidado", p.get(2));
                break;
            case "veiculo":
                if (n == 1 && metodo.equals("GET")) return obterVeiculos(null);
                if (n == 1 && metodo.equals("POST")) return cadastrarVeiculos(corpo.getAsJsonArray());
                if (n == 1 && metodo.equals("PUT")) return atualizarVeiculo(corpo.getAsJsonObject());
                if (n == 1 && metodo.equals("DELETE")) return removerVeiculo(corpo.getAsJsonObject());
                if (n == 2 && metodo.equals("DELETE") && sub.equals("lista")) return removerVeiculos(corpo.getAsJsonArray());
                if (n == 2 && metodo.equals("GET")) return obterVeiculos(sub);
                break;
        }
        throw new ErroHttp(404, "Serviço não encontrado.");
    }

    //endregion

    //region Usuário

    private JsonElement cadastrarUsuario(JsonObject usuario) {
        String email = exigir(usuario, "email", "Informe o e-mail.");
        exigir(usuario, "senha", "Informe a senha.");
        String codapp = exigir(usuario, "codapp", "Código do usuário não informado.");

        if (usuarioPorEmail(email) != null)
            throw new ErroHttp(409, "Já existe um usuário cadastrado com este e-mail.");
        if (usuarios.containsKey(codapp))
            throw new ErroHttp(409, "Código de usuário já utilizado.");

        return salvarUsuario(usuario);
    }

    private JsonElement logar(JsonObject usuario) {
        JsonObject salvo = usuarioPorEmail(texto(usuario, "email"));
        // A user made through facebook has no password and can't log in with one.
        if (salvo == null || texto(salvo, "senha") == null || !texto(salvo, "senha").equals(texto(usuario, "senha")))
            throw new ErroHttp(401, "E-mail ou senha inválidos.");

        return salvo.deepCopy();
    }

    private JsonElement cadastrarFacebook(JsonObject usuario) {
        String email = exigir(usuario, "email", "Informe o e-mail.");

        JsonObject salvo = usuarioPorEmail(email);
        if (salvo != null)
            return salvo.deepCopy();

        JsonObject novo = usuario.deepCopy();
        String codapp = texto(novo, "codapp");
        if (codapp == null || codapp.isEmpty() || usuarios.containsKey(codapp))
            novo.addProperty("codapp", novoCodapp());

        return salvarUsuario(novo);
    }

    /**
     * senha is taken only when antigo matches the stored password; nome and email always.
     */
    private JsonElement atualizarUsuario(JsonObject usuario) {
        JsonObject salvo = usuarioPorCodapp(usuario);

        String email = texto(usuario, "email");
        if (email != null && !email.isEmpty()) {
            JsonObject dono = usuarioPorEmail(email);
            if (dono != null && dono != salvo)
                throw new ErroHttp(409, "Já existe um usuário cadastrado com este e-mail.");
            salvo.addProperty("email", email);
        }

        String senha = texto(usuario, "senha");
        String antigo = texto(usuario, "antigo");
        boolean trocaSenha = senha != null && !senha.isEmpty() && !senha.equals(texto(salvo, "senha"));
        if ((trocaSenha || (antigo != null && !antigo.isEmpty())) && !Objects.equals(texto(salvo, "senha"), antigo))
            throw new ErroHttp(401, "A senha atual não confere.");
        if (trocaSenha)
            salvo.addProperty("senha", senha);

        String nome = texto(usuario, "nome");
        if (nome != null && !nome.isEmpty())
            salvo.addProperty("nome", nome);

        return salvo.deepCopy();
    }

    private JsonElement atualizarCampo(String campo, JsonObject usuario) {
        JsonObject salvo = usuarioPorCodapp(usuario);
        JsonElement valor = usuario.get(campo);
        if (valor == null || valor.isJsonNull())
            salvo.remove(campo);
        else
            salvo.add(campo, valor.deepCopy());

        return salvo.deepCopy();
    }

    private JsonElement recuperar(String email) {
        if (usuarioPorEmail(email) == null)
            throw new ErroHttp(404, "Nenhum usuário cadastrado com este e-mail.");

        return mensagem(200, "sucesso", "Enviamos as instruções para criar uma nova senha para " + email + ".");
    }

    private JsonElement obterNotificacoes(String codapp) {
        if (!usuarios.containsKey(codapp))
            throw new ErroHttp(404, "Usuário não encontrado.");

        return alertas.deepCopy();
    }

    private JsonElement salvarUsuario(JsonObject usuario) {
        JsonObject novo = usuario.deepCopy();
        // antigo and offline are the app's own bookkeeping, not kept here.
        novo.remove("antigo");
        novo.remove("offline");
        usuarios.put(texto(novo, "codapp"), novo);
        return novo.deepCopy();
    }

    private JsonObject usuarioPorCodapp(JsonObject usuario) {
        JsonObject salvo = usuarios.get(exigir(usuario, "codapp", "Código do usuário não informado."));
        if (salvo == null)
            throw new ErroHttp(404, "Usuário não encontrado.");
        return salvo;
    }

    private JsonObject usuarioPorEmail(String email) {
        if (email == null)
            return null;
        for (JsonObject usuario : usuarios.values()) {
            if (email.trim().equalsIgnoreCase(texto(usuario, "email")))
                return usuario;
        }
        return null;
    }

    private String novoCodapp() {
        String codapp;
        do {
            StringBuilder codigo = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                codigo.append(CARACTERES.charAt(random.nextInt(CARACTERES.length())));
            }
            codapp = codigo.toString();
        } while (usuarios.containsKey(codapp));
        return codapp;
    }

    //endregion

    //region Veículo

    /**
     * The whole list is checked before any vehicle is stored.
     */
    private JsonElement cadastrarVeiculos(JsonArray lista) {
        for (JsonElement elemento : lista) {
            JsonObject veiculo = elemento.getAsJsonObject();
            String id = exigir(veiculo, "id", "Veículo sem identificação.");
            String dono = donoDe(veiculo);
            if (dono == null)
                throw new ErroHttp(400, "Veículo sem usuário.");
            JsonObject salvo = veiculos.get(id);
            if (salvo != null && !dono.equals(donoDe(salvo)))
                throw new ErroHttp(409, "Veículo já cadastrado por outro usuário.");
        }

        JsonArray resposta = new JsonArray();
        for (JsonElement elemento : lista) {
            JsonObject veiculo = elemento.getAsJsonObject().deepCopy();
            veiculos.put(texto(veiculo, "id"), veiculo);
            resposta.add(veiculoResposta(veiculo));
        }
        return resposta;
    }

    private JsonElement atualizarVeiculo(JsonObject veiculo) {
        JsonObject salvo = veiculoPorId(veiculo);

        JsonObject novo = veiculo.deepCopy();
        // The owner stays the same: a vehicle changes hands only by removal and a new register.
        novo.add("usuario", salvo.get("usuario").deepCopy());
        veiculos.put(texto(novo, "id"), novo);

        return veiculoResposta(novo);
    }

    private JsonElement removerVeiculo(JsonObject veiculo) {
        veiculoPorId(veiculo);
        removerVeiculoId(texto(veiculo, "id"));

        return mensagem(200, "sucesso", "Veículo removido com sucesso.");
    }

    /**
     * Ids not stored are passed over (vehicles removed before they ever reached the server).
     */
    private JsonElement removerVeiculos(JsonArray lista) {
        int removidos = 0;
        for (JsonElement elemento : lista) {
            String id = texto(elemento.getAsJsonObject(), "id");
            if (id != null && veiculos.containsKey(id)) {
                removerVeiculoId(id);
                removidos++;
            }
        }

        return mensagem(200, "sucesso", removidos + " veículo(s) removido(s).");
    }

    private JsonElement obterVeiculos(String codapp) {
        JsonArray resposta = new JsonArray();
        for (JsonObject veiculo : veiculos.values()) {
            if (codapp == null || codapp.equals(donoDe(veiculo)))
                resposta.add(veiculoResposta(veiculo));
        }
        return resposta;
    }

    private void removerVeiculoId(String id) {
        veiculos.remove(id);
        // Invites to a removed vehicle go with it.
        convites.values().removeIf(convite -> id.equals(texto(convite, "veiculo")));
    }

    private JsonObject veiculoPorId(JsonObject veiculo) {
        JsonObject salvo = veiculos.get(exigir(veiculo, "id", "Veículo sem identificação."));
        if (salvo == null)
            throw new ErroHttp(404, "Veículo não encontrado.");
        return salvo;
    }

    /**
     * The vehicle with its owner as stored now (the copy sent with it may be older).
     */
    private JsonObject veiculoResposta(JsonObject veiculo) {
        JsonObject resposta = veiculo.deepCopy();
        JsonObject dono = usuarios.get(donoDe(veiculo));
        if (dono != null)
            resposta.add("usuario", dono.deepCopy());
        return resposta;
    }

    private static String donoDe(JsonObject veiculo) {
        JsonElement usuario = veiculo.get("usuario");
        if (usuario == null || !usuario.isJsonObject())
            return null;
        String codapp = texto(usuario.getAsJsonObject(), "codapp");
        return codapp == null || codapp.isEmpty() ? null : codapp;
    }

    //endregion

    //region Convite

    /**
     * Body: usuario = the owner's codapp, veiculo = the vehicle id, emailConvidado (or convidado)
     * = the guest's e-mail.
     */
    private JsonElement convidar(JsonObject pedido) {
        String codapp = exigir(pedido, "usuario", "Usuário não informado.");
        if (!usuarios.containsKey(codapp))
            throw new ErroHttp(404, "Usuário não encontrado.");

        String idVeiculo = exigir(pedido, "veiculo", "Veículo não informado.");
        JsonObject veiculo = veiculos.get(idVeiculo);
        if (veiculo == null)
            throw new ErroHttp(404, "Veículo não encontrado.");
        if (!codapp.equals(donoDe(veiculo)))
            throw new ErroHttp(403, "Este veículo não pertence ao usuário.");

        String email = texto(pedido, "emailConvidado");
        if (email == null || email.isEmpty())
            email = exigir(pedido, "convidado", "Informe o e-mail do convidado.");
        JsonObject convidado = usuarioPorEmail(email);
        if (convidado == null)
            throw new ErroHttp(404, "Nenhum usuário cadastrado com o e-mail " + email + ".");

        String codappConvidado = texto(convidado, "codapp");
        if (codappConvidado.equals(codapp))
            throw new ErroHttp(400, "Você não pode convidar a si mesmo.");
        for (JsonObject convite : convites.values()) {
            if (idVeiculo.equals(texto(convite, "veiculo")) && codappConvidado.equals(texto(convite, "convidado")))
                throw new ErroHttp(409, "Este usuário já foi convidado para este veículo.");
        }

        JsonObject convite = new JsonObject();
        convite.addProperty("id", proximoConvite++);
        convite.addProperty("usuario", codapp);
        convite.addProperty("veiculo", idVeiculo);
        convite.addProperty("convidado", codappConvidado);
        convites.put(convite.get("id").getAsLong(), convite);

        return convidadoMock(convite);
    }

    /**
     * campo "usuario": the invites an owner made; "convidado": those the user received.
     */
    private JsonElement obterConvites(String campo, String codapp) {
        JsonArray resposta = new JsonArray();
        for (JsonObject convite : convites.values()) {
            if (codapp.equals(texto(convite, campo)))
                resposta.add(convidadoMock(convite));
        }
        return resposta;
    }

    /**
     * The invite is found by vehicle and guest (usuarioConvidado, emailConvidado or convidado:
     * codapp or e-mail) when the body names them, by id otherwise. A usuario, when sent, must be
     * the owner or the guest.
     */
    private JsonElement removerConvite(JsonObject pedido) {
        String veiculo = texto(pedido, "veiculo");
        List<String> convidado = new ArrayList<>();
        for (String campo : new String[]{"usuarioConvidado", "emailConvidado", "convidado"}) {
            String valor = texto(pedido, campo);
            if (valor != null && !valor.isEmpty())
                convidado.add(valor);
        }
        boolean porId = (veiculo == null || veiculo.isEmpty()) && convidado.isEmpty();
        long id = pedido.has("id") && !pedido.get("id").isJsonNull() ? pedido.get("id").getAsLong() : 0;

        Iterator<JsonObject> iterator = convites.values().iterator();
        while (iterator.hasNext()) {
            JsonObject convite = iterator.next();
            boolean mesmo = porId
                    ? id == convite.get("id").getAsLong()
                    : (veiculo == null || veiculo.isEmpty() || veiculo.equals(texto(convite, "veiculo")))
                        && (convidado.isEmpty() || ehConvidado(convite, convidado));
            if (!mesmo)
                continue;

            String usuario = texto(pedido, "usuario");
            if (usuario != null && !usuario.isEmpty()
                    && !usuario.equals(texto(convite, "usuario")) && !usuario.equals(texto(convite, "convidado")))
                throw new ErroHttp(403, "Este convite não pertence ao usuário.");

            iterator.remove();
            return mensagem(200, "sucesso", "Convite removido com sucesso.");
        }
        throw new ErroHttp(404, "Convite não encontrado.");
    }

    private boolean ehConvidado(JsonObject convite, List<String> valores) {
        JsonObject convidado = usuarios.get(texto(convite, "convidado"));
        for (String valor : valores) {
            if (valor.equals(texto(convite, "convidado")) || (convidado != null && valor.trim().equalsIgnoreCase(texto(convidado, "email"))))
                return true;
        }
        return false;
    }

    /**
     * A ConvidadoMockWeb: the vehicle (VeiculoWeb), its owner (Usuario) and the guest
     * (UsuarioConvidado), with the guest's name and e-mail in nome and convidado.
     */
    private JsonObject convidadoMock(JsonObject convite) {
        JsonObject convidado = usuarios.get(texto(convite, "convidado"));
        JsonObject usuarioConvidado = new JsonObject();
        for (String campo : new String[]{"nome", "email", "senha", "android", "codapp", "push"}) {
            if (convidado.has(campo))
                usuarioConvidado.add(campo, convidado.get(campo).deepCopy());
        }

        JsonObject mock = new JsonObject();
        mock.add("id", convite.get("id"));
        mock.add("nome", usuarioConvidado.get("nome"));
        mock.add("convidado", usuarioConvidado.get("email"));
        mock.add("veiculo", veiculoResposta(veiculos.get(texto(convite, "veiculo"))));
        mock.add("usuario", usuarios.get(texto(convite, "usuario")).deepCopy());
        mock.add("usuarioConvidado", usuarioConvidado);
        return mock;
    }

    //endregion

    //region Apoio

    private static JsonObject mensagem(int code, String status, String mensagem) {
        JsonObject resposta = new JsonObject();
        resposta.addProperty("code", code);
        resposta.addProperty("status", status);
        resposta.addProperty("mensagem", mensagem);
        return resposta;
    }

    private static String texto(JsonObject objeto, String campo) {
        JsonElement valor = objeto.get(campo);
        return valor == null || valor.isJsonNull() ? null : valor.getAsString();
    }

    private static String exigir(JsonObject objeto, String campo, String mensagem) {
        String valor = texto(objeto, campo);
        if (valor == null || valor.trim().isEmpty())
            throw new ErroHttp(400, mensagem);
        return valor;
    }

    private static JsonArray carregar(String arquivo) {
        InputStream entrada = ServidorSimulado.class.getResourceAsStream(arquivo);
        if (entrada == null)
            throw new IllegalStateException("Arquivo de dados não encontrado: " + arquivo);
        try (Reader leitor = new InputStreamReader(entrada, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(leitor).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException("Arquivo de dados ilegível: " + arquivo, e);
        }
    }

    //endregion
}
