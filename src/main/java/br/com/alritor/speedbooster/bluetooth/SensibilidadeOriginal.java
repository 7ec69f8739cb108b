/*
 * Fixes the shared Sensibilidade conversion to "O" for positive and "o" for negative values:
 * paraBluetooth(3) gives "O3;\r\n", converter("o3;\r\n") gives -3. QUAL holds the query text.
 */
package br.com.alritor.speedbooster.bluetooth;

public class SensibilidadeOriginal {

    /**
     * Category: Sensibilidade - Original
     */
    public static final String P = "O";
    public static final String N = "o";
    public static final String QUAL = "o?;\r\n";


    /*
        SENSIBILIDADE ORIGINAL
     */
    public static int converter(String resposta) {
        return Sensibilidade.converter(resposta, N);
    }

    public static String paraBluetooth(int valor) {
        return Sensibilidade.paraBluetooth(valor, N, P);
    }
}
