/*
 * Fixes the shared Sensibilidade conversion to "P" for positive and "p" for negative values:
 * paraBluetooth(3) gives "P3;\r\n", converter("p3;\r\n") gives -3. QUAL holds the query text.
 */
package br.com.alritor.speedbooster.bluetooth;

public class SensibilidadeParking {

    /**
     * Category: Sensibilidade - Parking
     */
    public static final String P = "P";
    public static final String N = "p";
    public static final String QUAL = "p?;\r\n";


    /*
        SENSIBILIDADE PARKING
     */
    public static int converter(String resposta) {
        return Sensibilidade.converter(resposta, N);
    }

    public static String paraBluetooth(int valor) {
        return Sensibilidade.paraBluetooth(valor, N, P);
    }
}
