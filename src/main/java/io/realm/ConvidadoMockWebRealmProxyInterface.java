/*
 * Declares Realm accessor pairs for a record that holds a long id and two strings, plus links to
 * three other model objects: VeiculoWeb, Usuario and UsuarioConvidado.
 */
package io.realm;

import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.UsuarioConvidado;
import br.com.alritor.speedbooster.model.VeiculoWeb;

public interface ConvidadoMockWebRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$nome();
    public void realmSet$nome(String value);
    /**
     * convidado is a String here, unlike the boolean field of the same name in
     * VeiculoRealmProxyInterface.
     */
    public String realmGet$convidado();
    public void realmSet$convidado(String value);
    public VeiculoWeb realmGet$veiculo();
    public void realmSet$veiculo(VeiculoWeb value);
    public Usuario realmGet$usuario();
    public void realmSet$usuario(Usuario value);
    public UsuarioConvidado realmGet$usuarioConvidado();
    public void realmSet$usuarioConvidado(UsuarioConvidado value);
}
