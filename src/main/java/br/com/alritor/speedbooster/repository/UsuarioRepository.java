/*
 * Saves, reads and removes the Usuario record in the default Realm. salvar, obterUsuario and
 * removerUsuario open and close their own instance, with obterUsuario returning a detached copy.
 * usuarioOffline instead returns a live object from an instance it leaves open.
 */
package br.com.alritor.speedbooster.repository;

import br.com.alritor.speedbooster.model.Usuario;

import io.realm.Realm;
import io.realm.RealmResults;

public class UsuarioRepository {

    public static void salvar(Usuario usuario) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realmScope -> {
            realmScope.copyToRealmOrUpdate(usuario);
        });
        realm.close();
    }

    public static Usuario obterUsuario() {
        Usuario usuario = null;
        Realm realm = Realm.getDefaultInstance();
        // Takes the first stored user with no ordering applied; null is returned when there is
        // none.
        final Usuario temp = realm.where(Usuario.class).findFirst();
        if (temp != null)
            usuario = realm.copyFromRealm(temp);
        realm.close();
        return usuario;
    }

    public static void removerUsuario() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realmScope -> {
            // Deletes every stored user, not just one.
            RealmResults<Usuario> temp = realmScope.where(Usuario.class).findAll();
            temp.deleteAllFromRealm();
        });
        realm.close();
    }

    public static Usuario usuarioOffline() {
        Realm realm = Realm.getDefaultInstance();
        // The instance is not closed here and the result is a managed object, not a copy. It is
        // valid only on this thread while that Realm stays open.
        return realm.where(Usuario.class).equalTo("offline", true).findFirst();
    }
}
