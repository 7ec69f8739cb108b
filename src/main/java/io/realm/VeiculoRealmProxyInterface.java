/*
 * Declares Realm accessor pairs for a vehicle record keyed by a String id, with links to a Modelo
 * and a Usuario, six other strings and four booleans.
 */
package io.realm;

import br.com.alritor.speedbooster.model.Modelo;
import br.com.alritor.speedbooster.model.Usuario;

public interface VeiculoRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public Modelo realmGet$modelo();
    public void realmSet$modelo(Modelo value);
    /**
     * ano and combustivel are also declared on ModeloRealmProxyInterface, so a Veiculo can hold
     * its own values apart from those of its linked Modelo.
     */
    public String realmGet$ano();
    public void realmSet$ano(String value);
    public String realmGet$combustivel();
    public void realmSet$combustivel(String value);
    public String realmGet$speedbooster();
    public void realmSet$speedbooster(String value);
    /**
     * The strings usuarioIdHelper and usuarioHelper are declared separately from this Usuario
     * link, and nothing in the interface keeps them consistent with it.
     */
    public Usuario realmGet$usuario();
    public void realmSet$usuario(Usuario value);
    public boolean realmGet$atual();
    public void realmSet$atual(boolean value);
    public boolean realmGet$offline();
    public void realmSet$offline(boolean value);
    public boolean realmGet$convidado();
    public void realmSet$convidado(boolean value);
    public boolean realmGet$removido();
    public void realmSet$removido(boolean value);
    public String realmGet$bluetoothMac();
    public void realmSet$bluetoothMac(String value);
    public String realmGet$usuarioIdHelper();
    public void realmSet$usuarioIdHelper(String value);
    public String realmGet$usuarioHelper();
    public void realmSet$usuarioHelper(String value);
}
