/*
 * Clears local app data by deleting every row of twelve model classes in one transaction on the
 * default Realm. Marca and Modelo are not in the list, so stored brands and models survive the
 * wipe.
 */
package br.com.alritor.speedbooster.repository;

import br.com.alritor.speedbooster.model.Alerta;
import br.com.alritor.speedbooster.model.Bluetooths;
import br.com.alritor.speedbooster.model.Convidado;
import br.com.alritor.speedbooster.model.ConvidadoMockWeb;
import br.com.alritor.speedbooster.model.ConvidadoWeb;
import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Revenda;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.model.UsuarioConvidado;
import br.com.alritor.speedbooster.model.Veiculo;
import br.com.alritor.speedbooster.model.VeiculoAutorizado;
import br.com.alritor.speedbooster.model.VeiculoWeb;

import io.realm.Realm;

public class SistemaRepository {

    public static void limparSistema() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(
                realmScope -> {
                    // All deletions share one transaction, so a failure partway through commits
                    // none of them.
                    realmScope.delete(Alerta.class);
                    realmScope.delete(Bluetooths.class);
                    realmScope.delete(Convidado.class);
                    realmScope.delete(ConvidadoMockWeb.class);
                    realmScope.delete(ConvidadoWeb.class);
                    realmScope.delete(Mensagem.class);
                    realmScope.delete(Revenda.class);
                    realmScope.delete(Usuario.class);
                    realmScope.delete(UsuarioConvidado.class);
                    realmScope.delete(Veiculo.class);
                    realmScope.delete(VeiculoAutorizado.class);
                    realmScope.delete(VeiculoWeb.class);
                });
        realm.close();
    }
}
