/*
 * Local invite record in Realm, keyed by id, that links a Veiculo and a UsuarioConvidado as whole
 * objects. ConvidadoWeb.parse flattens it into ids and codes. nome has only Realm accessors.
 */
package br.com.alritor.speedbooster.model;

import io.realm.ConvidadoRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Convidado extends RealmObject implements ConvidadoRealmProxyInterface {

    /**
     * As the primary key, id cannot be shared by two stored invites.
     */
    @PrimaryKey
    private long id;
    private String nome;
    /**
     * A link to the stored Veiculo, not a copy of its id; parse reads that id from here.
     */
    private Veiculo veiculo;
    private UsuarioConvidado usuarioConvidado;

    public long getId() {
        return id;
    }

    /**
     * Takes the local id from ConvidadoRepository.novoId() as well as the server's.
     */
    public void setId(long id) {
        this.id = id;
    }

    public Veiculo getVeiculo() {
        return veiculo;
    }

    public void setVeiculo(Veiculo veiculo) {
        this.veiculo = veiculo;
    }

    /**
     * Returns the usuarioConvidado field; these plain accessors drop the "usuario" prefix that the
     * Realm ones keep.
     */
    public UsuarioConvidado getConvidado() {
        return usuarioConvidado;
    }

    public void setConvidado(UsuarioConvidado convidado) {
        this.usuarioConvidado = convidado;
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
    public Veiculo realmGet$veiculo() {
        return veiculo;
    }

    @Override
    public void realmSet$veiculo(Veiculo value) {
        this.veiculo = value;
    }

    @Override
    public UsuarioConvidado realmGet$usuarioConvidado() {
        return usuarioConvidado;
    }

    @Override
    public void realmSet$usuarioConvidado(UsuarioConvidado value) {
        this.usuarioConvidado = value;
    }

    //endregion
}
