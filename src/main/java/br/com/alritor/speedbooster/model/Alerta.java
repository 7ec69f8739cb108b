/*
 * Alert record stored in Realm and keyed by id, carrying a title, a message, a date, the painel
 * flag and the setaCima toggle. Only titulo, mensagem, painel, data and setaCima have plain
 * accessors. id is written only through its realmSet$ accessor.
 */
package br.com.alritor.speedbooster.model;

import io.realm.AlertaRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Alerta extends RealmObject implements AlertaRealmProxyInterface {

    /**
     * As the primary key, id must be unique among stored alerts.
     */
    @PrimaryKey
    private long id;
    private String titulo;
    private String mensagem;
    private boolean painel;
    /**
     * Display state kept beside the data, changed only by flipping it in setSetaCima.
     */
    private boolean setaCima;
    private Date data;

    public String getTitulo() {
        return titulo;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public boolean isPainel() {
        return painel;
    }

    public Date getData() {
        return data;
    }

    /**
     * Flips the arrow state: each tap on the alert opens or closes its message.
     */
    public void setSetaCima() {
        // Takes no argument: each call negates the flag, so two calls leave it as it was (false,
        // true, false).
        this.setaCima = !setaCima;
    }

    public boolean getSetaCima() {
        return setaCima;
    }

    //region Realm

    @Override
    public long realmGet$id() {
        return id;
    }

    /**
     * The realmGet$/realmSet$ pairs below implement Realm's proxy interface by reading and writing
     * the plain fields directly.
     */
    @Override
    public void realmSet$id(long value) {
        this.id = value;
    }

    @Override
    public String realmGet$titulo() {
        return titulo;
    }

    @Override
    public void realmSet$titulo(String value) {
        this.titulo = value;
    }

    @Override
    public String realmGet$mensagem() {
        return mensagem;
    }

    @Override
    public void realmSet$mensagem(String value) {
        this.mensagem = value;
    }

    @Override
    public boolean realmGet$painel() {
        return painel;
    }

    @Override
    public void realmSet$painel(boolean value) {
        this.painel = value;
    }

    @Override
    public boolean realmGet$setaCima() {
        return setaCima;
    }

    @Override
    public void realmSet$setaCima(boolean value) {
        this.setaCima = value;
    }

    @Override
    public Date realmGet$data() {
        return data;
    }

    @Override
    public void realmSet$data(Date value) {
        this.data = value;
    }

    //endregion
}
