/*
 * Stand-in for the Bluetooth throttle module fitted in the car: a device, which can't be had here.
 */
package br.com.alritor.speedbooster.simulador;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The module keeps the vehicle code, the user code, the stage and the five sensitivities, and
 * answers each command from that state. Commands and replies end in ";\r\n":
 * <ul>
 * <li>"t?;" → "t&lt;vehicle code&gt;;"</li>
 * <li>"c?;" → "c&lt;user code&gt;;" ("c;" while none is stored); "c&lt;code&gt;;" stores it and answers
 * the same</li>
 * <li>"s?;" → "s&lt;n&gt;;"; "s0;".."s5;" set the stage (s5 = locked) and answer the new one</li>
 * <li>"o?; b?; m?; i?; p?;" → the Original, Sport, Sport Plus, Race and Parking sensitivity: the
 * upper-case letter and the value when positive, the lower-case letter and the value when
 * negative, the lower-case letter and "p" when zero; the same forms set it and answer the new
 * value</li>
 * <li>"r!;" resets the module (no user code, Original stage, every sensitivity zero) and answers
 * "r!;"</li>
 * </ul>
 * A command it does not know gets no reply. Each connection ({@link #conectar()}) is a pair of
 * streams, as an RFCOMM socket gives: the host writes commands to {@link Conexao#getOutputStream()}
 * and reads the replies from {@link Conexao#getInputStream()}.
 */
public class ModuloSimulado {

    public static final int ESTAGIO_ORIGINAL = 0;
    public static final int ESTAGIO_SPORT = 1;
    public static final int ESTAGIO_SPORT_PLUS = 2;
    public static final int ESTAGIO_RACE = 3;
    public static final int ESTAGIO_PARKING = 4;
    public static final int ESTAGIO_TRANCADO = 5;

    /**
     * The sensitivity letters, in stage order: Original, Sport, Sport Plus, Race, Parking.
     */
    private static final String LETRAS = "obmip";

    private final String codigoVeiculo;
    private String codigoUsuario = "";
    private int estagio = ESTAGIO_ORIGINAL;
    private final int[] sensibilidades = new int[LETRAS.length()];

    private boolean ligado = true;
    private final List<Conexao> conexoes = new ArrayList<>();
    private final List<String> comandos = new ArrayList<>();

    public ModuloSimulado(String codigoVeiculo) {
        this.codigoVeiculo = codigoVeiculo;
    }

    /**
     * Opens a new link to the module. Fails while the module is off.
     */
    public synchronized Conexao conectar() throws IOException {
        if (!ligado) {
            throw new IOException("Módulo fora de alcance");
        }
        Conexao conexao = new Conexao();
        conexoes.add(conexao);
        return conexao;
    }

    /**
     * Switches the module off: every open link drops (reads and writes on it fail) and new ones are
     * refused until {@link #ligar()}.
     */
    public void desligar() {
        List<Conexao> abertas;
        synchronized (this) {
            ligado = false;
            abertas = new ArrayList<>(conexoes);
            conexoes.clear();
        }
        for (Conexao conexao : abertas) {
            conexao.fechar();
        }
    }

    public synchronized void ligar() {
        ligado = true;
    }

    public synchronized boolean isLigado() {
        return ligado;
    }

    /**
     * Links open now.
     */
    public synchronized int getConexoesAbertas() {
        return conexoes.size();
    }

    public String getCodigoVeiculo() {
        return codigoVeiculo;
    }

    public synchronized String getCodigoUsuario() {
        return codigoUsuario;
    }

    /**
     * As "c&lt;code&gt;;" does: the module then belongs to that user.
     */
    public synchronized void setCodigoUsuario(String codigoUsuario) {
        this.codigoUsuario = codigoUsuario == null ? "" : codigoUsuario;
    }

    public synchronized int getEstagio() {
        return estagio;
    }

    /**
     * The sensitivity of one stage (ESTAGIO_ORIGINAL..ESTAGIO_PARKING).
     */
    public synchronized int getSensibilidade(int estagio) {
        return sensibilidades[estagio];
    }

    /**
     * Every command received, in order, without its ";\r\n".
     */
    public synchronized List<String> getComandos() {
        return Collections.unmodifiableList(new ArrayList<>(comandos));
    }

    /**
     * Answers one command (without its ';'), changing the state when it sets something. Returns the
     * reply without its ";\r\n", or null when there is none.
     */
    synchronized String responder(String comando) {
        comandos.add(comando);

        if (comando.length() < 2) {
            return null;
        }

        char letra = comando.charAt(0);
        String valor = comando.substring(1);

        switch (letra) {
            case 't':
                return "?".equals(valor) ? "t" + codigoVeiculo : null;
            case 'c':
                if (!"?".equals(valor)) {
                    codigoUsuario = valor;
                }
                return "c" + codigoUsuario;
            case 's':
                if (!"?".equals(valor)) {
                    if (valor.length() != 1 || valor.charAt(0) < '0' || valor.charAt(0) > '5') {
                        return null;
                    }
                    estagio = valor.charAt(0) - '0';
                }
                return "s" + estagio;
            case 'r':
                if (!"!".equals(valor)) {
                    return null;
                }
                resetar();
                return "r!";
            default:
                return responderSensibilidade(letra, valor);
        }
    }

    private String responderSensibilidade(char letra, String valor) {
        int indice = LETRAS.indexOf(Character.toLowerCase(letra));
        if (indice < 0) {
            return null;
        }

        if (!"?".equals(valor)) {
            boolean negativa = Character.isLowerCase(letra);
            int novo;
            if (negativa && "p".equals(valor)) {
                novo = 0;
            } else {
                if (!valor.matches("\\d{1,4}")) {
                    return null;
                }
                novo = Integer.parseInt(valor);
                if (negativa) {
                    novo *= -1;
                }
            }
            sensibilidades[indice] = novo;
        }

        return paraResposta(indice);
    }

    private String paraResposta(int indice) {
        char letra = LETRAS.charAt(indice);
        int valor = sensibilidades[indice];

        if (valor > 0) {
            return Character.toUpperCase(letra) + String.valueOf(valor);
        }
        if (valor < 0) {
            return letra + String.valueOf(-valor);
        }
        return letra + "p";
    }

    private void resetar() {
        codigoUsuario = "";
        estagio = ESTAGIO_ORIGINAL;
        for (int i = 0; i < sensibilidades.length; i++) {
            sensibilidades[i] = 0;
        }
    }

    private synchronized void remover(Conexao conexao) {
        conexoes.remove(conexao);
    }

    /**
     * One link: what the host writes is read by the module a command at a time (up to each ';',
     * control characters dropped); each reply, with its ";\r\n", waits in order for the host to read
     * it. Closing either stream closes the link; once closed, reads and writes fail with an
     * IOException, as a dropped Bluetooth socket does.
     */
    public class Conexao {

        private final ArrayDeque<Byte> respostas = new ArrayDeque<>();
        private final StringBuilder comando = new StringBuilder();
        private boolean aberta = true;

        private final InputStream entrada = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] um = new byte[1];
                int lidos = read(um, 0, 1);
                return lidos < 0 ? -1 : um[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int inicio, int tamanho) throws IOException {
                if (tamanho == 0) {
                    return 0;
                }
                synchronized (Conexao.this) {
                    while (aberta && respostas.isEmpty()) {
                        try {
                            Conexao.this.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException("Leitura interrompida", e);
                        }
                    }
                    if (!aberta) {
                        throw new IOException("Conexão com o módulo encerrada");
                    }
                    int lidos = 0;
                    while (lidos < tamanho && !respostas.isEmpty()) {
                        buffer[inicio + lidos] = respostas.poll();
                        lidos++;
                    }
                    return lidos;
                }
            }

            @Override
            public int available() {
                synchronized (Conexao.this) {
                    return respostas.size();
                }
            }

            @Override
            public void close() {
                fechar();
            }
        };

        private final OutputStream saida = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] dados, int inicio, int tamanho) throws IOException {
                for (int i = inicio; i < inicio + tamanho; i++) {
                    receber((char) (dados[i] & 0xFF));
                }
            }

            @Override
            public void close() {
                fechar();
            }
        };

        public InputStream getInputStream() {
            return entrada;
        }

        public OutputStream getOutputStream() {
            return saida;
        }

        public synchronized boolean isAberta() {
            return aberta;
        }

        public void fechar() {
            synchronized (this) {
                if (!aberta) {
                    return;
                }
                aberta = false;
                respostas.clear();
                notifyAll();
            }
            remover(this);
        }

        private void receber(char caractere) throws IOException {
            String completo = null;
            synchronized (this) {
                if (!aberta) {
                    throw new IOException("Conexão com o módulo encerrada");
                }
                if (caractere == ';') {
                    completo = comando.toString();
                    comando.setLength(0);
                } else if (caractere >= 0x20) {
                    comando.append(caractere);
                }
            }

            if (completo != null) {
                String resposta = responder(completo);
                if (resposta != null) {
                    enviar(resposta + ";\r\n");
                }
            }
        }

        private synchronized void enviar(String resposta) {
            if (!aberta) {
                return;
            }
            for (byte b : resposta.getBytes()) {
                respostas.add(b);
            }
            notifyAll();
        }
    }
}
