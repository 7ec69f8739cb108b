/*
 * Holds fixed command texts and builds a code command: gravarCodigo("42") returns "c42;\r\n",
 * framed like the constants.
 */
package br.com.alritor.speedbooster.bluetooth;

public class ModuloSpeedBooster {

    /**
     * Category: Códigos
     */
    public static final String QUAL_CODIGO_APP = "c?;\r\n";
    public static final String QUAL_CODIGO_VEICULO = "t?;\r\n";
    public static final String RESETAR_PLACA = "r!;\r\n";

    public static String gravarCodigo(String codigo) {
        return "c" + codigo + ";\r\n";
    }
}
