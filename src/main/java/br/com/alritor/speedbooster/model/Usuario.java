/*
 * User record stored in Realm and exchanged with the server. Its primary key is the String codapp,
 * so at most one stored user has a given code. Login builds one with only email and senha.
 * setSenhaAnterior puts the current password in antigo, beside the new one in senha. senha and
 * token have no plain getter, and token is set only through realmSet$token.
 */
package br.com.alritor.speedbooster.model;

import io.realm.RealmObject;
import io.realm.UsuarioRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

public class Usuario extends RealmObject implements UsuarioRealmProxyInterface {

    private String nome;
    private String email;
    /**
     * setSenha writes this field, but the only reader is realmGet$senha.
     */
    private String senha;
    /**
     * The field name differs from its setter, setSenhaAnterior; the Realm accessors keep the field
     * name.
     */
    private String antigo;
    /**
     * android and offline are plain flags; android has no accessor outside the Realm pair.
     */
    private boolean android;
    private boolean notificar;
    // No id field: the code made at registration identifies the user, here as on the server.
    @PrimaryKey
    private String codapp;
    private String push;
    /**
     * Has no plain accessor: token changes only through realmSet$token.
     */
    private String token;
    /**
     * Stored as given; the class does not check the value.
     */
    private String idioma;
    private boolean offline;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    /**
     * The current password, which the server checks before taking the new one in senha.
     */
    public void setSenhaAnterior(String senhaAnterior) {
        this.antigo = senhaAnterior;
    }

    public boolean isNotificar() {
        return notificar;
    }

    /**
     * A plain boolean that is false until set.
     */
    public void setNotificar(boolean notificar) {
        this.notificar = notificar;
    }

    public String getCodapp() {
        return codapp;
    }

    /**
     * Realm refuses to change the primary key of a managed object, so this setter only works on a
     * user not yet stored.
     */
    public void setCodapp(String codapp) {
        this.codapp = codapp;
    }

    public void setPush(String push) {
        this.push = push;
    }

    public void setIdioma(String idioma) {
        this.idioma = idioma;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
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
    public String realmGet$antigo() {
        return antigo;
    }

    @Override
    public void realmSet$antigo(String value) {
        this.antigo = value;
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
    public boolean realmGet$notificar() {
        return notificar;
    }

    @Override
    public void realmSet$notificar(boolean value) {
        this.notificar = value;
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

    @Override
    public String realmGet$token() {
        return token;
    }

    @Override
    public void realmSet$token(String value) {
        this.token = value;
    }

    @Override
    public String realmGet$idioma() {
        return idioma;
    }

    @Override
    public void realmSet$idioma(String value) {
        this.idioma = value;
    }

    @Override
    public boolean realmGet$offline() {
        return offline;
    }

    @Override
    public void realmSet$offline(boolean value) {
        this.offline = value;
    }

    //endregion
}
