package br.com.alritor.speedbooster;

import android.app.Application;

import io.realm.Realm;

public class Aplicacao extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Realm must be initialised before any repository calls getDefaultInstance.
        Realm.init(this);
    }
}
