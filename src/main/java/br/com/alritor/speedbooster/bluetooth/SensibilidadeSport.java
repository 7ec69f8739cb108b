/*
 * Fixes the shared Sensibilidade conversion to "B" for positive and "b" for negative values:
 * paraBluetooth(3) gives "B3;\r\n", converter("b3;\r\n") gives -3. QUAL holds the query text.
 */
package br.com.alritor.speedbooster.bluetooth;

public class SensibilidadeSport {

    /**
     * Category: Sensibilidade - SPORT
     */
    public static final String P = "B";
    public static final String N = "b";
    public static final String QUAL = "b?;\r\n";


    /*
        SENSIBILIDADE SPORT
     */
    public static int converter(String resposta) {
        return Sensibilidade.converter(resposta, N);
    }

    public static String paraBluetooth(int valor) {
        return Sensibilidade.paraBluetooth(valor, N, P);
    }
}
