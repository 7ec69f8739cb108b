/*
 * Flat, string-keyed form of an invite, built from a Convidado by parse. parse copies the id and
 * nome, then replaces the linked Veiculo with its id and the linked UsuarioConvidado with its
 * codapp and email. Everything else is plain Realm accessors, through which callers fill in what
 * parse leaves unset.
 */
package br.com.alritor.speedbooster.model;

import io.realm.ConvidadoWebRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The invite as the app sends it: veiculo is the vehicle's id, usuario the owner's codapp.
 */
public class ConvidadoWeb extends RealmObject implements ConvidadoWebRealmProxyInterface {

    /**
     * Holds the same value as the source Convidado's id.
     */
    @PrimaryKey
    private long id;
    private String nome;
    private String veiculo;
    private String convidado;
    private String usuarioConvidado;
    private String usuario;
    /**
     * parse fills this from the guest's email, next to the guest's codapp.
     */
    private String emailConvidado;

    /**
     * What the server needs to find the invite: its id, the vehicle's id and the guest (codapp and
     * e-mail).
     */
    public static ConvidadoWeb parse(Convidado convidado) {
        // A new unmanaged object; parse neither stores it nor changes the source.
        ConvidadoWeb web = new ConvidadoWeb();
        web.id = convidado.realmGet$id();
        web.nome = convidado.realmGet$nome();

        Veiculo veiculo = convidado.realmGet$veiculo();
        // Without a vehicle, veiculo stays null: a Convidado with id 5 and no Veiculo yields id 5
        // and veiculo null.
        if (veiculo != null) {
            web.veiculo = veiculo.realmGet$id();
        }

        UsuarioConvidado usuarioConvidado = convidado.realmGet$usuarioConvidado();
        // Without a guest, both usuarioConvidado and emailConvidado stay null.
        if (usuarioConvidado != null) {
            web.usuarioConvidado = usuarioConvidado.realmGet$codapp();
            web.emailConvidado = usuarioConvidado.realmGet$email();
        }

        // convidado and usuario are not set here and are null on return.
        return web;
    }

    //region Realm

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(long value) {
        this.id = value;
    }

    @Override
    public String realmGet$nome() {
        return nome;
    }

    @Override
    public void realmSet$nome(String value) {
        this.nome = value;
    }

    @Override
    public String realmGet$veiculo() {
        return veiculo;
    }

    @Override
    public void realmSet$veiculo(String value) {
        this.veiculo = value;
    }

    @Override
    public String realmGet$convidado() {
        return convidado;
    }

    @Override
    public void realmSet$convidado(String value) {
        this.convidado = value;
    }

    @Override
    public String realmGet$usuarioConvidado() {
        return usuarioConvidado;
    }

    @Override
    public void realmSet$usuarioConvidado(String value) {
        this.usuarioConvidado = value;
    }

    @Override
    public String realmGet$usuario() {
        return usuario;
    }

    @Override
    public void realmSet$usuario(String value) {
        this.usuario = value;
    }

    @Override
    public String realmGet$emailConvidado() {
        return emailConvidado;
    }

    @Override
    public void realmSet$emailConvidado(String value) {
        this.emailConvidado = value;
    }

    //endregion
}
