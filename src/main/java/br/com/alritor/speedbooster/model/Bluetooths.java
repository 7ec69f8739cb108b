/*
 * Realm record pairing a Bluetooth device's address with its name, read and written only through
 * the realmGet$/realmSet$ accessors. It has no primary key, so nothing here stops two records from
 * sharing one address.
 */
package br.com.alritor.speedbooster.model;

import io.realm.BluetoothsRealmProxyInterface;
import io.realm.RealmObject;

public class Bluetooths extends RealmObject implements BluetoothsRealmProxyInterface {

    private String address;
    private String name;

    //region Realm

    @Override
    public String realmGet$address() {
        return address;
    }

    @Override
    public void realmSet$address(String value) {
        this.address = value;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String value) {
        this.name = value;
    }

    //endregion
}
