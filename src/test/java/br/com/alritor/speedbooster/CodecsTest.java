/*
 * Checks the fixed text commands exchanged with the module: the per-stage sensitivity letters, the
 * code queries and write, the reset command and the stage selection strings, each ending in
 * ";\r\n".
 */
package br.com.alritor.speedbooster;

import br.com.alritor.speedbooster.bluetooth.Estagio;
import br.com.alritor.speedbooster.bluetooth.ModuloSpeedBooster;
import br.com.alritor.speedbooster.bluetooth.SensibilidadeOriginal;
import br.com.alritor.speedbooster.bluetooth.SensibilidadeParking;
import br.com.alritor.speedbooster.bluetooth.SensibilidadeRace;
import br.com.alritor.speedbooster.bluetooth.SensibilidadeSport;
import br.com.alritor.speedbooster.bluetooth.SensibilidadeSportPlus;

import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CodecsTest {

    // Each stage's letters: positive upper-case, negative lower-case, zero lower-case + "p"; no digits 0.
    @Test
    public void sensibilidadeDeCadaEstagio() {
        verificar("o", SensibilidadeOriginal.QUAL, SensibilidadeOriginal::paraBluetooth, SensibilidadeOriginal::converter);
        verificar("b", SensibilidadeSport.QUAL, SensibilidadeSport::paraBluetooth, SensibilidadeSport::converter);
        verificar("m", SensibilidadeSportPlus.QUAL, SensibilidadeSportPlus::paraBluetooth, SensibilidadeSportPlus::converter);
        verificar("i", SensibilidadeRace.QUAL, SensibilidadeRace::paraBluetooth, SensibilidadeRace::converter);
        verificar("p", SensibilidadeParking.QUAL, SensibilidadeParking::paraBluetooth, SensibilidadeParking::converter);
        // A reply with nothing after the letter reads as 0.
        assertEquals(0, SensibilidadeSport.converter("b;\r\n"));
    }

    /**
     * Takes one stage's letter with its query constant and codec pair. With "b", writing 3 gives
     * "B3;\r\n" and -3 gives "b3;\r\n", and the converter maps those back to 3 and -3 whether or
     * not the "\r\n" is present.
     */
    private void verificar(String letra, String qual, IntFunction<String> paraBluetooth, ToIntFunction<String> converter) {
        String maiuscula = letra.toUpperCase();
        assertEquals(letra + "?;\r\n", qual);
        assertEquals(maiuscula + "3;\r\n", paraBluetooth.apply(3));
        assertEquals(letra + "3;\r\n", paraBluetooth.apply(-3));
        assertEquals(letra + "p;\r\n", paraBluetooth.apply(0));
        assertEquals(3, converter.applyAsInt(maiuscula + "3;"));
        assertEquals(-3, converter.applyAsInt(letra + "3;\r\n"));
        assertEquals(0, converter.applyAsInt(letra + "p;"));
    }

    @Test
    public void codigoEEstagios() {
        // The app code is written as "c" followed by the code itself.
        assertEquals("cK3ZQ8A;\r\n", ModuloSpeedBooster.gravarCodigo("K3ZQ8A"));
        assertEquals("c?;\r\n", ModuloSpeedBooster.QUAL_CODIGO_APP);
        assertEquals("t?;\r\n", ModuloSpeedBooster.QUAL_CODIGO_VEICULO);
        assertEquals("r!;\r\n", ModuloSpeedBooster.RESETAR_PLACA);
        // Stages map to "s0" through "s5" in this order, with ATUAL as the "s?" query.
        String[] comandos = {"s0;\r\n", "s1;\r\n", "s2;\r\n", "s3;\r\n", "s4;\r\n", "s5;\r\n", "s?;\r\n"};
        Estagio[] estagios = {Estagio.ORIGINAL, Estagio.SPORT, Estagio.SPORT_PLUS, Estagio.RACE, Estagio.PARKING, Estagio.LOCK, Estagio.ATUAL};
        for (int i = 0; i < estagios.length; i++) {
            assertEquals(comandos[i], estagios[i].getEstagio());
        }
    }
}
