/*
 * Declares Realm accessor pairs for a long id, a nome string and links to a Veiculo and a
 * UsuarioConvidado object.
 */
package io.realm;

import br.com.alritor.speedbooster.model.UsuarioConvidado;
import br.com.alritor.speedbooster.model.Veiculo;

public interface ConvidadoRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$nome();
    public void realmSet$nome(String value);
    /**
     * Unlike ConvidadoMockWebRealmProxyInterface, this vehicle link is typed Veiculo, not
     * VeiculoWeb.
     */
    public Veiculo realmGet$veiculo();
    public void realmSet$veiculo(Veiculo value);
    public UsuarioConvidado realmGet$usuarioConvidado();
    public void realmSet$usuarioConvidado(UsuarioConvidado value);
}
