/*
 * Declares Realm accessor pairs for the two string fields address and name.
 */
package io.realm;

public interface BluetoothsRealmProxyInterface {
    public String realmGet$address();
    public void realmSet$address(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
}
