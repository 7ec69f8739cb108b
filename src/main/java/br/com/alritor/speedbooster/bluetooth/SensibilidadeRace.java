/*
 * Fixes the shared Sensibilidade conversion to "I" for positive and "i" for negative values:
 * paraBluetooth(3) gives "I3;\r\n", converter("i3;\r\n") gives -3. QUAL holds the query text.
 */
package br.com.alritor.speedbooster.bluetooth;

public class SensibilidadeRace {

    /**
     * Category: Sensibilidade - Race
     */
    public static final String P = "I";
    public static final String N = "i";
    public static final String QUAL = "i?;\r\n";


    /*
        SENSIBILIDADE RACE
     */
    public static int converter(String resposta) {
        return Sensibilidade.converter(resposta, N);
    }

    public static String paraBluetooth(int valor) {
        return Sensibilidade.paraBluetooth(valor, N, P);
    }
}
