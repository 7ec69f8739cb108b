/*
 * Invite record in the shape of the server's reply, where the vehicle, the owner and the guest are
 * nested objects rather than codes. It has no plain getters or setters, so every field goes
 * through its realmGet$/realmSet$ accessor.
 */
package br.com.alritor.speedbooster.model;

import io.realm.ConvidadoMockWebRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The invite as the server answers it, with the vehicle, the owner and the guest whole.
 */
public class ConvidadoMockWeb extends RealmObject implements ConvidadoMockWebRealmProxyInterface {

    @PrimaryKey
    private long id;
    private String nome;
    /**
     * A string kept next to the usuarioConvidado object below; the class itself never relates the
     * two.
     */
    private String convidado;
    /**
     * A VeiculoWeb here, where Convidado links a Veiculo.
     */
    private VeiculoWeb veiculo;
    /**
     * The owner as a whole Usuario, where ConvidadoWeb holds only a string in usuario.
     */
    private Usuario usuario;
    private UsuarioConvidado usuarioConvidado;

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
    public String realmGet$convidado() {
        return convidado;
    }

    @Override
    public void realmSet$convidado(String value) {
        this.convidado = value;
    }

    @Override
    public VeiculoWeb realmGet$veiculo() {
        return veiculo;
    }

    @Override
    public void realmSet$veiculo(VeiculoWeb value) {
        this.veiculo = value;
    }

    @Override
    public Usuario realmGet$usuario() {
        return usuario;
    }

    @Override
    public void realmSet$usuario(Usuario value) {
        this.usuario = value;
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
