package br.com.alritor.speedbooster.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.security.SecureRandom;

public class Util {

    private static final String CARACTERES = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    public static final int TAMANHO_CODIGO = 6;
    private static final int DURACAO_ANIMACAO = 500;

    private static final SecureRandom random = new SecureRandom();

    /**
     * Random code of 6 letters and digits, such as "K3ZQ8A". The module answers the user code
     * with exactly this length.
     */
    public static String gerarCodigo() {
        StringBuilder codigo = new StringBuilder(TAMANHO_CODIGO);
        for (int i = 0; i < TAMANHO_CODIGO; i++) {
            codigo.append(CARACTERES.charAt(random.nextInt(CARACTERES.length())));
        }
        return codigo.toString();
    }

    public static void mostrarToast(Context context, String mensagem) {
        mostrarToast(context, mensagem, Toast.LENGTH_SHORT);
    }

    public static void mostrarToast(Context context, String mensagem, int duracao) {
        Toast.makeText(context, mensagem, duracao).show();
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Converts dp to pixels with the screen density: 10 dp is 30 px on a 480 dpi screen.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Grows the view's height from alturaFechada to alturaAberta.
     */
    public static void expandViewAnimation(View view, int alturaAberta, int alturaFechada) {
        animarAltura(view, alturaFechada, alturaAberta);
    }

    /**
     * Shrinks the view's height from alturaAberta back to alturaFechada.
     */
    public static void collapseViewAnimation(View view, int alturaAberta, int alturaFechada) {
        animarAltura(view, alturaAberta, alturaFechada);
    }

    private static void animarAltura(View view, int alturaInicial, int alturaFinal) {
        ValueAnimator animacao = ValueAnimator.ofInt(alturaInicial, alturaFinal);
        animacao.setDuration(DURACAO_ANIMACAO);
        animacao.addUpdateListener(animator -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = (int) animator.getAnimatedValue();
            view.setLayoutParams(params);
        });
        animacao.start();
    }
}
