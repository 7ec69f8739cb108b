/*
 * Robolectric tests of TextInputValidateEditText placed in a TextInputLayout. They cover the
 * required and email checks, whose messages are read from the layout, and the money mask that
 * turns typed digits into a currency amount in the default locale.
 */
package br.com.alritor.speedbooster;

import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;

import br.com.alritor.speedbooster.components.TextInputValidateEditText;

import java.text.NumberFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TextInputValidateEditTextTest {

    private AppCompatActivity activity;
    private TextInputLayout layout;
    private TextInputValidateEditText campo;

    /**
     * The field is wrapped in a TextInputLayout before the content is set, because erro reads the
     * message from that layout.
     */
    @Before
    public void criar() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        layout = new TextInputLayout(activity);
        campo = new TextInputValidateEditText(activity);
        layout.addView(campo);
        activity.setContentView(layout);
    }

    private String erro() {
        return layout.getError() == null ? null : layout.getError().toString();
    }

    // Checks are off until enabled; their message shows on the layout and clears as text is typed.
    @Test
    public void obrigatorioEEmailMostradosNoLayoutELimposAoDigitar() {
        assertTrue(campo.isValid());
        campo.validateNullOrEmpty();
        campo.validateEmail();

        assertFalse(campo.isValid());
        assertEquals(activity.getString(R.string.component_required_field), erro());
        // Typing clears the shown error at once, but isValid checks again and sets the new
        // message. "ana@" now fails the email check instead of the required one.
        campo.setText("ana@");
        assertNull(erro());
        assertFalse(campo.isValid());
        assertEquals(activity.getString(R.string.component_invalid_email), erro());
        campo.append("exemplo.com.br");
        assertNull(erro());
        assertTrue(campo.isValid());
        // Clearing the field brings back the required message right away, without a call to
        // isValid.
        campo.setText("");
        assertEquals(activity.getString(R.string.component_required_field), erro());
    }

    @Test
    public void mascaraMonetariaFormataOsCentavos() {
        // Digits are taken as cents: 1, 2 and 3 give 1.23. The expected text comes from the
        // default locale's currency formatter, so the test fits whatever locale the host has.
        campo.enableMoney();
        campo.append("1");
        campo.append("2");
        campo.append("3");
        assertEquals(NumberFormat.getCurrencyInstance().format(1.23), campo.getText().toString());
        campo.setText("");
        assertEquals("", campo.getText().toString());

        // In pt-BR the currency has a space after "R$".
        Locale padrao = Locale.getDefault();
        // The locale is switched after enableMoney, so getting the pt-BR form of 0.45 shows the
        // mask uses the default locale current when each digit is typed. finally restores the
        // locale for later tests.
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            campo.append("4");
            campo.append("5");
            assertEquals(NumberFormat.getCurrencyInstance().format(0.45), campo.getText().toString());
        } finally {
            Locale.setDefault(padrao);
        }
    }
}
