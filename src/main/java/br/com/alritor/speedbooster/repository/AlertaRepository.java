/*
 * Persists and reads Alerta records in the default Realm, opening an instance per call and closing
 * it before returning. salvar upserts a list in one transaction, appending a localized pairing
 * message to every alert that is not a panel alert; obterAlertas returns detached copies of all
 * stored alerts.
 */
package br.com.alritor.speedbooster.repository;

import android.content.Context;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.model.Alerta;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class AlertaRepository {

    public static void salvar(List<Alerta> alerta, Context context) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realmScope -> {
            for(Alerta al : alerta) {
                if(al != null) {
                    // Changes the caller's object in place, so saving the same non-panel alert
                    // again appends the message a second time.
                    if(!al.isPainel())
                        al.setMensagem(al.getMensagem() + mensagem(context));
                    realmScope.copyToRealmOrUpdate(al);
                }
            }
        });
        realm.close();
    }

    private static String mensagem(Context context) {
        return " " +context.getString(R.string.all_message_to_pair);
    }

    public static List<Alerta> obterAlertas() {
        List<Alerta> alertas = null;
        Realm realm = Realm.getDefaultInstance();
        final RealmResults<Alerta> temp = realm.where(Alerta.class).findAll();
        if (temp != null)
            alertas = realm.copyFromRealm(temp);
        realm.close();
        return alertas;
    }

}
