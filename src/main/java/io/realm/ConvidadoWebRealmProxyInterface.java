/*
 * Declares Realm accessor pairs for a long id and six string fields.
 */
package io.realm;

public interface ConvidadoWebRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$nome();
    public void realmSet$nome(String value);
    /**
     * veiculo, usuarioConvidado and usuario are plain Strings here, while
     * ConvidadoMockWebRealmProxyInterface types the same names as linked model objects.
     */
    public String realmGet$veiculo();
    public void realmSet$veiculo(String value);
    public String realmGet$convidado();
    public void realmSet$convidado(String value);
    public String realmGet$usuarioConvidado();
    public void realmSet$usuarioConvidado(String value);
    public String realmGet$usuario();
    public void realmSet$usuario(String value);
    public String realmGet$emailConvidado();
    public void realmSet$emailConvidado(String value);
}
