/*
 * Shows the app version, waits one second, then chooses the next screen. With no stored user it
 * opens OpcaoActivity; otherwise it calls LoginService.logar and lets its callbacks pick the
 * target. Success and unexpected failure both lead to PrincipalActivity, while a known error shows
 * a toast, wipes the local Realm database and leads to OpcaoActivity.
 */
package br.com.alritor.speedbooster;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Usuario;
import br.com.alritor.speedbooster.repository.UsuarioRepository;
import br.com.alritor.speedbooster.service.LoginService;
import br.com.alritor.speedbooster.util.Util;

import io.realm.Realm;

public class SplashActivity extends AppCompatActivity {

    /**
     * Target screen shared with the login callbacks: each outcome callback sets it, and the
     * callback that runs in every case starts it.
     */
    Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        try {
            // A missing package entry only skips the version label.
            String versao = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            TextView tvVersao = (TextView) findViewById(R.id.text_splash_versao);
            tvVersao.setText(getString(R.string.msg_versao_app, versao));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        new Handler().postDelayed(() -> {
            // OpcaoActivity is the default and is used as is when no user is stored.
            intent = new Intent(this, OpcaoActivity.class);

            Usuario usuario = UsuarioRepository.obterUsuario();
            if(usuario != null){
                LoginService.logar(usuario,
                        (Usuario usuarioSalvo) -> {
                            // executado em caso de sucesso
                            intent = new Intent(this, PrincipalActivity.class);
                        },
                        (Mensagem avisoErro) -> {
                            // executado em caso de um erro conhecido
                            Util.mostrarToast(this, getString(R.string.splash_toast_error_password), Toast.LENGTH_LONG);
                            intent = new Intent(this, OpcaoActivity.class);

                            // Deletes every object in the default Realm inside one transaction,
                            // removing the stored user along with all other local data.
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.deleteAll();
                            realm.commitTransaction();
                            realm.close();
                        },
                        (Throwable falha) -> {
                            // executado em caso de falha
                            intent = new Intent(this, PrincipalActivity.class);
                        },
                        () -> {
                            // executado em qualquer caso
                            abreActivity(intent);
                        });

            } else {
                abreActivity(intent);
            }
        }, 1000);
    }

    /**
     * Starts whichever screen was chosen, from either the no-user path or the login callbacks.
     */
    private void abreActivity(Intent intent){
        startActivity(intent);
    }
}
