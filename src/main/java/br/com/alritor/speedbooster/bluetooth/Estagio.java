/*
 * Each stage holds its command text, returned by getEstagio; ATUAL's text has "?" in place of the
 * digit.
 */
package br.com.alritor.speedbooster.bluetooth;

public enum Estagio {

    ORIGINAL("s0;\r\n"),
    SPORT("s1;\r\n"),
    SPORT_PLUS("s2;\r\n"),
    RACE("s3;\r\n"),
    PARKING("s4;\r\n"),
    LOCK("s5;\r\n"),
    ATUAL("s?;\r\n");

    private String valor;

    Estagio(String valor) {
        this.valor = valor;
    }

    public String getEstagio() {
        return valor;
    }
}
