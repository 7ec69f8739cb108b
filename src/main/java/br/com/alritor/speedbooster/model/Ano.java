package br.com.alritor.speedbooster.model;

import br.com.alritor.speedbooster.dialog.ListaGenericaDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A vehicle year as offered in the year pick list.
 */
public class Ano implements ListaGenericaDialog.IListaGenericaItem {

    private static final int PRIMEIRO_ANO = 1980;

    private String ano;

    public Ano(String ano) {
        this.ano = ano;
    }

    @Override
    public String getItem() {
        return ano;
    }

    /**
     * From next year's model down to PRIMEIRO_ANO, newest first: in 2024 the list runs 2025,
     * 2024, ..., 1980.
     */
    public static List<Ano> obterAnos() {
        List<Ano> anos = new ArrayList<>();
        int ultimoAno = Calendar.getInstance().get(Calendar.YEAR) + 1;
        for (int ano = ultimoAno; ano >= PRIMEIRO_ANO; ano--) {
            anos.add(new Ano(String.valueOf(ano)));
        }
        return anos;
    }
}
