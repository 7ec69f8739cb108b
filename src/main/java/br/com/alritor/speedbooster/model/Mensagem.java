package br.com.alritor.speedbooster.model;

import io.realm.MensagemRealmProxyInterface;
import io.realm.RealmObject;

/**
 * The server's answer to a request: on errors, the HTTP code, its status and the text shown to the
 * user.
 */
public class Mensagem extends RealmObject implements MensagemRealmProxyInterface {

    private int code;
    private String status;
    private String mensagem;

    public String getMensagem() {
        return mensagem;
    }

    //region Realm

    @Override
    public int realmGet$code() {
        return code;
    }

    @Override
    public void realmSet$code(int value) {
        this.code = value;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$status(String value) {
        this.status = value;
    }

    @Override
    public String realmGet$mensagem() {
        return mensagem;
    }

    @Override
    public void realmSet$mensagem(String value) {
        this.mensagem = value;
    }

    //endregion
}
