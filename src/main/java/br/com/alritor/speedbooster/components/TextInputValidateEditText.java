/*
 * Turns a TextInputEditText into a self-validating field that writes its errors onto the
 * surrounding TextInputLayout, and can reformat typed text as a currency amount or a '#' pattern.
 * Each constructor registers the view as its own focus listener and adds one TextWatcher:
 * onTextChanged applies the active formatting, afterTextChanged re-runs the required check, and
 * losing focus runs it too. Callers switch checks on after construction with validateNullOrEmpty,
 * validateEmail and enableMoney, then call isValid before submitting. The fields current, old and
 * isUpdating remember the last formatted state so the watcher can tell its own setText calls from
 * user edits.
 */
package br.com.alritor.speedbooster.components;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.util.Util;

import java.text.NumberFormat;

public class TextInputValidateEditText extends TextInputEditText implements View.OnFocusChangeListener {

    private boolean isValidateNullOrEmpty = false;
    private boolean isMask;
    private String maskInput;
    private boolean isUpdating;
    private String old = "";
    private String current = "";

    /*
    Validar Email
     */
    private boolean isValidateEmail;
    private boolean isMoney;


    public TextInputValidateEditText(Context context) {
        super(context);
        setOnFocusChangeListener(this);
        addTextWatch();
    }

    public TextInputValidateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnFocusChangeListener(this);
        addTextWatch();
    }

    public TextInputValidateEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnFocusChangeListener(this);
        addTextWatch();
    }

    /**
     * Strips every non-digit, so "R$ 1,23" becomes "123", which lets both formatters rebuild from
     * digits alone.
     */
    private static String unmask(String s) {
        return s.replaceAll("[^0-9]*", "");
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        /*Apenas valida o componente quando ele perde o foco*/
        if (!hasFocus) {
            // Only the required check runs on blur; the email check runs only through isValid.
            isNullOrEmpty();
        }
    }

    public void validateNullOrEmpty() {
        isValidateNullOrEmpty = true;
    }

    public void validateEmail() {
        isValidateEmail = true;
    }

    public boolean isValid() {
        // Short-circuits: when the field is empty the email check is skipped, so the "required"
        // message is not overwritten by the email one.
        return !isNullOrEmpty() && !isEmailInvalid();
    }

    public void enableMoney() {
        this.isMoney = true;
    }

    private void addTextWatch() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (isMask) {
                    setMaskInput(s.toString(), maskInput);
                }

                if (isMoney) {
                    setMaskMoney(s.toString(), this);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the required error appears as soon as the text is
                // cleared and disappears once a character is typed.
                TextInputValidateEditText.this.isNullOrEmpty();
            }
        });
    }


    private void setMaskMoney(String s, TextWatcher textWatcher) {
        // Text left with no digits (all of it deleted) has no amount to format and stays as it is.
        if (!s.equals(current) && !unmask(s).isEmpty()) {
            // The watcher is detached while setText runs so the change does not re-enter this
            // method; it is reattached at the end, and current guards the same loop as well.
            removeTextChangedListener(textWatcher);

            String cleanString = unmask(s);

            // Only the digits are kept, whatever symbols and spaces the currency uses. For
            // example, typing 1, 2, 3 gives "123", then 123 / 100 = 1.23, formatted in the
            // default locale's currency.
            double parsed = Double.parseDouble(cleanString);
            String formatted = NumberFormat.getCurrencyInstance().format((parsed / 100));

            current = formatted;
            setText(formatted);
            // Moves the cursor to the end so the next digit is appended after the reformatted
            // text.
            setSelection(formatted.length());
            addTextChangedListener(textWatcher);
        }
    }


    /**
     * @return true caso o edittext seja null or empty
     */
    private boolean isNullOrEmpty() {
        boolean isError;

        // Requires the field's grandparent to be a TextInputLayout; any other layout makes this
        // cast throw.
        final TextInputLayout parent = (TextInputLayout) getParent().getParent();

        // Clears any earlier error first, so a field that now passes shows no message.
        parent.setErrorEnabled(false);

        isError = isValidateNullOrEmpty && TextUtils.isEmpty(getText().toString());
        if (isError) {
            parent.setError(getContext().getString(R.string.component_required_field));
        }
        return isError;
    }

    private boolean isEmailInvalid() {

        boolean isError;

        final TextInputLayout parent = (TextInputLayout) getParent().getParent();
        parent.setErrorEnabled(false);

        // An empty text also counts as an invalid email here.
        isError = isValidateEmail && !Util.isEmailValid(getText().toString());
        if (isError) {
            parent.setError(getContext().getString(R.string.component_invalid_email));
        }

        return isError;
    }


    /**
     * Literal pattern characters are copied, and each '#' takes the next digit; the loop ends when
     * the digits run out. With pattern "##/##" and typed digits "123" (longer than old), the
     * result is "12/3". When deleting down to "12", the '/' is reached with i == 2 == length, so
     * it is not copied, charAt(2) throws and the result is "12", without a dangling separator.
     */
    private void setMaskInput(String str, String pattern) {
        String formatado = "";
        str = unmask(str);

        if (!isUpdating) {
            int i = 0;
            for (char m : pattern.toCharArray()) {
                if (m != '#' && str.length() > old.length() || m != '#' && str.length() < old.length() && str.length() != i) {
                    formatado += m;
                    continue;
                }

                try {
                    formatado += str.charAt(i);
                } catch (Exception e) {
                    break;
                }
                ++i;
            }

            // The setText below fires onTextChanged again, and that call lands in the else branch
            // instead of reformatting.
            isUpdating = true;
            setText(formatado);
            setSelection(formatado.length());
        } else {
            // Records the digits of the text just set so the next edit can be compared by length
            // to decide between typing and deleting.
            old = str;
            isUpdating = false;
        }
    }
}
