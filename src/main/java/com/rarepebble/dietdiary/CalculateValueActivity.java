/*
 * Calculator screen that another activity opens for a result, to fill in a numeric field. Key
 * presses are mapped from display glyphs to ASCII and appended through addText, which tidies runs
 * of operators; the text is then shown again with display glyphs. Equals evaluates the text with
 * evaluateExpression, shows the result rounded by formatDecimal, and remembers that text as
 * lastResultText. Done evaluates the current text at full precision and returns it with the
 * caller's field id, which the caller reads back with getFieldId and getReturnedValueString. The
 * current text and last result are written into the launch intent on pause, so onCreate can
 * restore them from it.
 */
package com.rarepebble.dietdiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.regex.Pattern;

public class CalculateValueActivity extends BaseActivity {
    private static final String FIELD_ID_KEY = "fieldId";
    private static final String INITIAL_VALUE_KEY = "initialValue";
    private static final String LAST_RESULT_TEXT_KEY = "lastResult";
    private static final String RESULT_KEY = "result";
    /**
     * Sets both the longest result text that formatDecimal shows and the number of significant
     * digits kept when evaluateTerm divides.
     */
    private static final int MAX_NUM_CHARS = 18;
    /**
     * Display glyphs; the two expression converters map these to and from the ASCII operators used
     * internally.
     */
    public static final char TIMES = '\u00D7';
    public static final char DIVIDE = '\u00F7';
    public static final char EN_DASH = '\u2013';
    private TextView textView;
    private String lastResultText = "";
    private int fieldId;

    /**
     * fieldId is only carried through and echoed in the result intent, so the caller can tell
     * which field the value belongs to.
     */
    public static void startForResult(AppCompatActivity from, int requestCode, int fieldId, String initialValue) {
        Intent intent = new Intent(from, CalculateValueActivity.class)
            .putExtra(FIELD_ID_KEY, fieldId)
            .putExtra(INITIAL_VALUE_KEY, initialValue);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setNestedContentView(R.layout.calculator);

        textView = findViewById(R.id.calculatorValue);
        final Intent intent = getIntent();

        final String initialValueText = intent.getStringExtra(INITIAL_VALUE_KEY);
        textView.setText(initialValueText);
        // Null on first launch, because only onPause writes this extra; then isLastResult is
        // always false.
        lastResultText = intent.getStringExtra(LAST_RESULT_TEXT_KEY);
        this.fieldId = intent.getIntExtra(FIELD_ID_KEY, 0);

        // Default result, so leaving by cancel or back reports RESULT_CANCELED; only returnResult
        // replaces it.
        setResult(RESULT_CANCELED);
        setOnClickHandlers();
    }

    @Override
    protected void onPause() {
        final Intent intent = getIntent();
        // Stores the display and last result under the same keys onCreate reads, so a recreation
        // that gets this intent restores both.
        intent.putExtra(INITIAL_VALUE_KEY, textView.getText().toString());
        intent.putExtra(LAST_RESULT_TEXT_KEY, this.lastResultText);
        super.onPause();
    }

    private void setOnClickHandlers() {
        setupCancelDoneActionBar(new BaseActivity.ActionbarCancelDoneCallback() {
            @Override
            public void onActionbarCancel() {
                finish();
            }

            @Override
            public void onActionbarDone() {
                returnResult();
            }
        });
        setActionBarDoneLabel(R.string.calculator_use_result);

        // Every Button under the button table, including backspace, shares one listener;
        // processClick tells them apart by view id.
        bindButtonsInsideView(findViewById(R.id.buttonTable), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;
                // Button labels use display glyphs, so they are converted to the ASCII operators
                // that addText and the evaluator expect.
                final String buttonText = uiExpressionToInternal(button.getText());
                processClick(v.getId(), buttonText);
            }
        });

        // A long press on backspace clears the whole expression; a short press goes through
        // processClick.
        findViewById(R.id.calculatorBackspace).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                updateUiText("");
                return true;
            }
        });
    }

    private static void bindButtonsInsideView(View view, View.OnClickListener clickListener) {
        // Depth-first walk: containers recurse into their children, Buttons get the listener, and
        // any other view is skipped.
        if(ViewGroup.class.isInstance(view)) {
            ViewGroup vg = (ViewGroup) view;
            for(int i = 0; i < vg.getChildCount(); ++i)
                bindButtonsInsideView(vg.getChildAt(i), clickListener);
        } else if(Button.class.isInstance(view)) {
            view.setOnClickListener(clickListener);
        }
    }

    private void processClick(int buttonId, CharSequence buttonText) {
        final String oldText = uiExpressionToInternal(textView.getText());

        if(buttonId == R.id.calculatorBackspace) {
            // A displayed result is cleared in one press instead of being edited digit by digit.
            if(isLastResult(oldText)) {
                updateUiText("");
            } else {
                updateUiText(removeLastChar(oldText));
            }
        } else if(buttonId == R.id.calculatorEquals) {
            // Equals on an empty display does nothing, so no 0 appears.
            if(oldText.length() > 0) {
                final BigDecimal result = evaluateExpression(oldText);
                final String resultText = formatDecimal(result, MAX_NUM_CHARS);
                // The formatted text is remembered so that the next digit or backspace can tell
                // that a result is showing.
                updateUiText(lastResultText = resultText);
            }
        } else {
            String resultText;
            // After a result, a digit or '.' starts a new expression, while an operator continues
            // from it: result 12 followed by '+' gives 12+.
            if(isLastResult(oldText) && isNumeric(buttonText))
                resultText = addText("", buttonText);
            else
                resultText = addText(oldText, buttonText);
            updateUiText(resultText);
        }
    }

    private void returnResult() {
        final String uiText = uiExpressionToInternal(textView.getText());
        String resultText = "";
        if(uiText.length() > 0) {
            final BigDecimal result = evaluateExpression(uiText);
            // Returns the unrounded value as plain digits, not the display text, so 1/3 returns 18
            // significant digits even though the display shows 16.
            resultText = result.toPlainString();
        }
        setResult(RESULT_OK, new Intent().putExtra(FIELD_ID_KEY, fieldId).putExtra(RESULT_KEY, resultText));
        finish();
    }

    private boolean isLastResult(String uiText) {
        return uiText.equals(lastResultText);
    }

    private void updateUiText(String uiText) {
        textView.setText(internalExpressionToUi(uiText));
    }

    /**
     * True for a digit or '.' label; empty text is excluded because every string contains the
     * empty string.
     */
    private static boolean isNumeric(CharSequence numText) {return !numText.equals("") && "0123456789.".contains(numText); }
    private static String removeLastChar(String calcText) { return calcText.length() > 0 ? calcText.substring(0, calcText.length() - 1) : calcText; }

    /**
     * Rules are tried in order against the end of the expression, and only the first match is
     * applied per keystroke: '-' after '*' or '/' starts a negative factor, a repeated minus
     * collapses, a newly typed +, * or / replaces the operator before it, and a leading +, * or /
     * is dropped.
     */
    private static String[][] substitutions = new String[][]{
        {"([*/]-)-", "$1"}, {"[*/]-([+*/])", "$1"}, {"[-+*/]([+*/])", "$1"},
        {"[-+]-", "-"}, {"^-", "-"}, {"^[+*/]", ""}, {"^-[+*/]", "-"}
    };
    /**
     * Traced: '3*' plus '-' matches no rule and stays '3*-'; '3*-' plus '-' gives '3*-'; '3*-'
     * plus '+' gives '3+'; '3+' plus '*' gives '3*'; '3-' plus '-' gives '3-'; '' plus '*' gives
     * ''.
     */
    public static String addText(String calcText, CharSequence inputText) {
        String newCalcText = calcText + inputText;
        for(String[] sub : substitutions) {
            String exp = sub[0] + "$";
            if (Pattern.compile(exp).matcher(newCalcText).find())
                return newCalcText.replaceAll(exp, sub[1]);
        }
        return newCalcText;
    }

    // The handling of expressions:
    // Internal representation uses ASCII chars and '.' for decimal separator
    // The UI representation converts chars for + - x /, but always uses '.' for decimal separator

    private static String uiExpressionToInternal(CharSequence uiText) {
        return uiText.toString()
            .replace(EN_DASH, '-')
            .replace(TIMES, '*')
            .replace(DIVIDE, '/');
    }

    private static CharSequence internalExpressionToUi(String expressionText) {
        return expressionText.replace('-', EN_DASH)
            .replace('*', TIMES)
            .replace('/', DIVIDE);
    }

    public static BigDecimal evaluateExpression(String exp) {
        // Splits before each + or - at a word boundary not preceded by E: '5-2*3' gives '5' and
        // '-2*3'. A minus after an operator, as in '3*-2', stays in its term, a leading minus
        // stays with the first number, and an exponent such as '1.2E+20' from formatDecimal is not
        // split.
        String[] terms = exp.split("\\b(?<!E)(?=[+-])");
        // Terms hold the * and / parts and are evaluated before they are added, giving normal
        // precedence: 5-2*3 = 5-6 = -1.
        BigDecimal answer = evaluateTerm(terms[0]);
        for(int i = 1; i < terms.length; ++i) {
            try {
                String op = terms[i].substring(0, 1);
                // An operator with nothing after it, as in '3-', leaves an empty term that
                // evaluateTerm turns into 0, so '3-' evaluates to 3.
                BigDecimal nextTerm = evaluateTerm(terms[i].substring(1));
                if(op.equals("+"))
                    answer = answer.add(nextTerm);
                else if(op.equals("-"))
                    answer = answer.subtract(nextTerm);
                else
                    answer = new BigDecimal(0); // Error
            } catch (NumberFormatException e) {
                // ignore error
                break; // Stop processing if incomplete
            }
        }
        return answer;
    }

    public static BigDecimal evaluateTerm(String term) {
        // The lookahead keeps each operator at the front of its factor: '6*-2/4' gives '6', '*-2'
        // and '/4', which evaluate to -3.
        String[] factors = term.split("(?=[*/])");
        BigDecimal answer;
        try {
            answer = new BigDecimal(factors[0]);
        } catch (NumberFormatException e) {
            return new BigDecimal(0); // No first number yet, such as a lone "-" or "."
        }

        for(int i = 1; i < factors.length; ++i) {
            try {
                String op = factors[i].substring(0, 1);
                // A trailing operator with no number, as in '3*', throws here and the loop stops,
                // leaving 3.
                BigDecimal nextFactor = new BigDecimal(factors[i].substring(1));
                // Division is rounded to MAX_NUM_CHARS significant digits because exact BigDecimal
                // division of a non-terminating result such as 1/3 would throw.
                if(op.equals("*"))
                    answer = answer.multiply(nextFactor);
                else if(op.equals("/"))
                    answer = answer.divide(nextFactor, new MathContext(MAX_NUM_CHARS, RoundingMode.HALF_EVEN));
                else
                    answer = answer.multiply(new BigDecimal(0)); // Error
            } catch (NumberFormatException e) {
                // ignore error
                break; // Stop processing if incomplete
            } catch (ArithmeticException e) {
                answer = new BigDecimal(0); // Error: division by zero
            }
        }
        return answer;
    }

    public static String formatDecimal(BigDecimal dec, int maxChars) {
        // Plain text without trailing zeros is used when it fits. Otherwise significant digits are
        // cut one at a time, and toString may switch to E notation: 1/3, which is 20 characters,
        // shrinks to 16 threes (18 characters), and 10^30 becomes '1E+30'.
        String decText = dec.stripTrailingZeros().toPlainString();
        for(int roundedDigits = maxChars;
            decText.length() > maxChars && roundedDigits > 0;
            --roundedDigits) {
            decText = dec.round(new MathContext(roundedDigits, RoundingMode.HALF_EVEN))
                .stripTrailingZeros().toString();
        }
        return decText;
    }

    /**
     * Empty text when the display was empty at Done.
     */
    public static String getReturnedValueString(Intent activityResult) {
        return activityResult.getStringExtra(RESULT_KEY);
    }

    /**
     * Returns 0 when the extra is absent.
     */
    public static int getFieldId(Intent activityResult) {
        return activityResult.getIntExtra(FIELD_ID_KEY, 0);
    }
}
