/*
 * Converts sensitivity settings between ints and command text, with the caller supplying the sign
 * letters. paraBluetooth(-5, "b", "B") gives "b5;\r\n", and converter reads that back as -5.
 */
package br.com.alritor.speedbooster.bluetooth;

public class Sensibilidade {

    /**
     * Category: Sensibilidades
     */

    public static int converter(String resposta, String sensibilidadeNegativa) {
        int valor = 0;

        // resposta needs at least two characters, or charAt throws.
        String primeiroCaractere = String.valueOf(resposta.charAt(0));
        String segundoCaractere = String.valueOf(resposta.charAt(1));

        // A "p" or "P" second character stands for zero: "bp;\r\n" returns 0.
        if (!"p".equalsIgnoreCase(segundoCaractere)) {
            try {
                // All non-digits are stripped, so a reply with no digits, or with too many for an
                // int, falls to the catch and gives 0.
                valor = Integer.parseInt(resposta.replaceAll("\\D", ""));

                if (sensibilidadeNegativa.equals(primeiroCaractere)) {
                    valor *= -1;
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
                valor = 0;
            }
        }

        return valor;
    }

    public static String paraBluetooth(int valor, String sensibilidadeNegativa, String sensibilidadePositiva) {
        String mensagem = sensibilidadePositiva + Math.abs(valor) + ";\r\n";

        if (valor < 0) {
            mensagem = sensibilidadeNegativa + Math.abs(valor) + ";\r\n";
        }

        // Zero uses the negative letter plus "p", the form converter maps back to 0.
        if (valor == 0) {
            mensagem = sensibilidadeNegativa + "p;\r\n";
        }

        return mensagem;
    }
}
