/*
 * Guest user nested in Convidado and ConvidadoMockWeb, holding a subset of Usuario's fields.
 * Unlike Usuario it has no primary key, so several records may share a codapp. Only nome has a
 * plain getter. ConvidadoWeb.parse reads codapp and email through the Realm accessors.
 */
package br.com.alritor.speedbooster.model;

import io.realm.RealmObject;
import io.realm.UsuarioConvidadoRealmProxyInterface;

public class UsuarioConvidado extends RealmObject implements UsuarioConvidadoRealmProxyInterface {

    private String nome;
    private String email;
    private String senha;
    private boolean android;
    /**
     * The guest's code, which ConvidadoWeb.parse copies into its usuarioConvidado field.
     */
    private String codapp;
    private String push;

    public String getNome() {
        return nome;
    }

    //region Realm

    @Override
    public String realmGet$nome() {
        return nome;
    }

    @Override
    public void realmSet$nome(String value) {
        this.nome = value;
    }

    @Override
    public String realmGet$email() {
        return email;
    }

    @Override
    public void realmSet$email(String value) {
        this.email = value;
    }

    @Override
    public String realmGet$senha() {
        return senha;
    }

    @Override
    public void realmSet$senha(String value) {
        this.senha = value;
    }

    @Override
    public boolean realmGet$android() {
        return android;
    }

    @Override
    public void realmSet$android(boolean value) {
        this.android = value;
    }

    @Override
    public String realmGet$codapp() {
        return codapp;
    }

    @Override
    public void realmSet$codapp(String value) {
        this.codapp = value;
    }

    @Override
    public String realmGet$push() {
        return push;
    }

    @Override
    public void realmSet$push(String value) {
        this.push = value;
    }

    //endregion
}
