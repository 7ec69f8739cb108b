package io.realm;

import java.util.Collections;

/**
 * Stand-in for Realm's RealmObject: the base of the models. It keeps no state of its own (the
 * Realm stand-in knows which objects it stores), so Gson sees only the model's fields.
 */
public abstract class RealmObject {

    /**
     * Deletes this stored object; links to it from other objects become null.
     */
    public final void deleteFromRealm() {
        Realm.exigirTransacao();
        if (!Realm.gerenciado(this))
            throw new IllegalStateException("Só um objeto guardado no Realm pode ser apagado dele.");
        Realm.apagar(Collections.singletonList(this));
    }
}
