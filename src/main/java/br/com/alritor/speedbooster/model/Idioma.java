package br.com.alritor.speedbooster.model;

import br.com.alritor.speedbooster.dialog.ListaGenericaDialog;

import java.util.Locale;

/**
 * A language the user can pick, identified by its code ("pt", "en", "es").
 */
public class Idioma implements ListaGenericaDialog.IListaGenericaItem {

    private String id;

    public Idioma(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The language's name in that language itself: "pt" shows "português".
     */
    @Override
    public String getItem() {
        Locale locale = new Locale(id);
        return locale.getDisplayLanguage(locale);
    }
}
