/*
 * Fixes the shared Sensibilidade conversion to "M" for positive and "m" for negative values:
 * paraBluetooth(3) gives "M3;\r\n", converter("m3;\r\n") gives -3. QUAL holds the query text.
 */
package br.com.alritor.speedbooster.bluetooth;

public class SensibilidadeSportPlus {

    /**
     * Category: Sensibilidade - SPORT PLUS
     */
    public static final String P = "M";
    public static final String N = "m";
    public static final String QUAL = "m?;\r\n";


    /*
        SENSIBILIDADE SPORT PLUS
     */
    public static int converter(String resposta) {
        return Sensibilidade.converter(resposta, N);
    }

    public static String paraBluetooth(int valor) {
        return Sensibilidade.paraBluetooth(valor, N, P);
    }
}
