/*
 * Shows a calculator keypad dialog: its keys append digits and operators to an editable screen,
 * the inner ExpressionEvaluator turns that text into a number, and the save button hands the
 * result to a CalculatorBox. newInstance puts the initial value and a force flag in the arguments,
 * but keeps the callback and context in plain fields, so both are null after the system recreates
 * the fragment. onCreateDialog inflates the layout and binds every key to this fragment's onClick
 * and onLongClick. The screen field is only set during that binding, so no handler can run before
 * it. Evaluation goes from infix text to a postfix string, then through a BigDecimal stack, to a
 * result string.
 */
package com.beldetec.money.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

public class CalculatorDialog extends BaseDialogFragment implements View.OnClickListener, View.OnLongClickListener {

    // Lower value binds tighter
    private static final ArrayMap<String, Integer> operatorPriority;

    static {
        // Only these four keys count as binary operators. toPostfix and evaluate both test tokens
        // against this map, so a new operator needs an entry here and a case in evaluate.
        operatorPriority = new ArrayMap<>();
        operatorPriority.put("*", 1);
        operatorPriority.put("/", 1);
        operatorPriority.put("+", 2);
        operatorPriority.put("-", 2);
    }

    /**
     * Receives the result on save. It is held outside the arguments, so after recreation it is
     * null and saving does nothing.
     */
    private CalculatorBox calculatorBox;
    /**
     * Used only for haptic feedback. When it is null or not a MainActivity, the instanceof test
     * fails and feedback is skipped.
     */
    private Context context;
    private EditText screen;
    protected View rootView;

    /**
     * "IV" holds the text to preload and to restore from the title icon. "FC", together with the
     * "I22" preference, decides whether that text is preloaded.
     */
    public static CalculatorDialog newInstance(
        final CalculatorBox callback, final String initialValue, final Context context, boolean force) {
        CalculatorDialog f = new CalculatorDialog();
        Bundle args = new Bundle();
        args.putString("IV", initialValue);
        args.putBoolean("FC", force);
        f.setArguments(args);
        f.calculatorBox = callback;
        f.context = context;
        return f;
    }

    private void bindView(LayoutInflater inflater, View view) {
        this.rootView = view;
        bindButtons();
    }

    private void giveHapticFeedback(View view) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).hapticFeedback(view);
        }
    }

    /**
     * Returns the evaluated screen text, an empty string for blank input, or the literal "FATAL
     * ERROR" for any failure, such as division by zero, a malformed number or unbalanced brackets.
     * Callers write this string back unchanged. For example "2+3*4" becomes postfix "2 3 4 * +",
     * then 3*4 is 12 and 2+12 gives "14".
     */
    private String calculateScreen() {
        try {
            if (screen.getText().toString().trim().length() > 0) {
                return new ExpressionEvaluator().evaluate(screen.getText().toString());
            } else {
                return "";
            }
        } catch (IllegalArgumentException e) {
            return "FATAL ERROR";
        } catch (Exception e) {
            return "FATAL ERROR";
        }
    }

    private void bindButtons() {
        String initialValue = getArguments().getString("IV");

        Button one = (Button) rootView.findViewById(R.id.one);
        Button two = (Button) rootView.findViewById(R.id.two);
        Button three = (Button) rootView.findViewById(R.id.three);
        Button four = (Button) rootView.findViewById(R.id.four);
        Button five = (Button) rootView.findViewById(R.id.five);
        Button six = (Button) rootView.findViewById(R.id.six);
        Button seven = (Button) rootView.findViewById(R.id.seven);
        Button eight = (Button) rootView.findViewById(R.id.eight);
        Button nine = (Button) rootView.findViewById(R.id.nine);
        Button zero = (Button) rootView.findViewById(R.id.zero);
        Button dZero = (Button) rootView.findViewById(R.id.dzero);
        Button plus = (Button) rootView.findViewById(R.id.plus);
        Button minus = (Button) rootView.findViewById(R.id.minus);
        Button div = (Button) rootView.findViewById(R.id.div);
        Button mul = (Button) rootView.findViewById(R.id.mul);
        Button point = (Button) rootView.findViewById(R.id.point);
        Button equal = (Button) rootView.findViewById(R.id.equal);
        Button clean = (Button) rootView.findViewById(R.id.clean);
        Button paste = (Button) rootView.findViewById(R.id.paste);

        screen = (EditText) rootView.findViewById(R.id.calc_screen);
        // Preloads only non-blank text, and only when the "I22" preference is on (default true) or
        // "FC" is false. The caret is then placed after the text.
        if (initialValue != null
                && !"".equals(initialValue.trim())
                && (BaseActivity.getDefaultPrefs().getBoolean("I22", true) || !getArguments().getBoolean("FC", true))) {
            screen.setText(initialValue);
            screen.setSelection(initialValue.length());
        }

        one.setOnClickListener(this);
        two.setOnClickListener(this);
        three.setOnClickListener(this);
        four.setOnClickListener(this);
        five.setOnClickListener(this);
        six.setOnClickListener(this);
        seven.setOnClickListener(this);
        eight.setOnClickListener(this);
        nine.setOnClickListener(this);
        zero.setOnClickListener(this);
        dZero.setOnClickListener(this);
        plus.setOnClickListener(this);
        minus.setOnClickListener(this);
        div.setOnClickListener(this);
        mul.setOnClickListener(this);
        equal.setOnClickListener(this);
        point.setOnClickListener(this);
        clean.setOnClickListener(this);
        paste.setOnClickListener(this);
        // Long presses are wired only on the clear key and the screen. Every other key reacts to
        // taps alone.
        clean.setOnLongClickListener(this);
        screen.setOnLongClickListener(this);
    }

    protected View createTitleView(final String title) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout titleView = (LinearLayout) inflater.inflate(R.layout.dialog_calculator_title, null);
        ((TextView) titleView.findViewById(R.id.item_text)).setText(title);

        ImageView pickUpButton = ((ImageView) titleView.findViewById(R.id.pick_up));
        pickUpButton.setVisibility(View.VISIBLE);
        // The title icon replaces whatever is on the screen with the original "IV" text, even when
        // that text was not preloaded.
        pickUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giveHapticFeedback(v);
                screen.setText(getArguments().getString("IV"));
            }
        });

        return titleView;
    }

    public AppCompatDialog buildDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The calculator layout must be inflated and bound before the builder runs, because
        // setView takes rootView and the title icon's listener writes to screen.
        bindView(inflater, inflater.inflate(R.layout.dialog_calculator, null));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(createTitleView(getString(R.string.calculator))).setView(rootView).setNegativeButton(
                        getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface finalDialog, int which) {
                                giveHapticFeedback(((AlertDialog) finalDialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                                finalDialog.dismiss();
                            }
                        }).setPositiveButton(getString(R.string.save_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Saving is skipped when there is no activity or it is finishing; the cast
                        // assumes the host is a MainActivity. The AlertDialog's own button
                        // handling closes the dialog after this listener either way.
                        if (getActivity() != null && !((MainActivity) getActivity()).isFinishingOrDestroyed()) {
                            if (calculatorBox != null) {
                                giveHapticFeedback(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                                // The callback gets the evaluated text, which can be "" or "FATAL
                                // ERROR" rather than a number.
                                calculatorBox.setValue(calculateScreen());
                            }
                        }
                    }
                }).create();

        setupDialog(dialog);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        giveHapticFeedback(view);

        // Only keys that add text set append. Clear and equals leave it empty, so the append step
        // below does nothing for them.
        String append = "";
        switch (view.getId()) {
            case R.id.clean:
                // A tap removes only the last character. A long press on the same key empties the
                // screen.
                String text = screen.getText().toString();
                if (text.length() > 0) {
                    screen.setText(text.subSequence(0, text.length() - 1));
                }
                break;
            case R.id.nine:
                append = "9";
                break;
            case R.id.eight:
                append = "8";
                break;
            case R.id.seven:
                append = "7";
                break;
            case R.id.six:
                append = "6";
                break;
            case R.id.five:
                append = "5";
                break;
            case R.id.four:
                append = "4";
                break;
            case R.id.three:
                append = "3";
                break;
            case R.id.two:
                append = "2";
                break;
            case R.id.one:
                append = "1";
                break;
            case R.id.zero:
                append = "0";
                break;
            case R.id.dzero:
                append = "00";
                break;
            case R.id.plus:
                append = "+";
                break;
            case R.id.minus:
                append = "-";
                break;
            case R.id.div:
                append = "/";
                break;
            case R.id.mul:
                append = "*";
                break;
            case R.id.point:
                append = ".";
                break;
            case R.id.equal:
                // The screen is replaced by its own result. Division keeps five decimal places, so
                // "10/4" becomes "2.50000", and a later key appends after that text.
                screen.setText(calculateScreen());
                break;
            case R.id.paste:
                // Clipboard text is appended as it is, with no check that it is numeric. Anything
                // unparsable shows up later as "FATAL ERROR", and a null or empty clipboard
                // appends nothing.
                append = AppUtils.getClipboardText(getActivity());
                break;
        }

        if (append != null && !"".equals(append)) {
            screen.setText(screen.getText() + append);
        }
        // Runs after every key, including clear and equals, so the caret always sits after the
        // last character.
        if (screen.length() > 0) {
            screen.setSelection(screen.length());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.clean:
                // Returning true consumes the long press, so the tap action of removing one
                // character does not also run.
                screen.setText("");
                return true;
            // Copies the screen text and posts a notice, then returns false so the EditText's own
            // long-press handling still runs.
            case R.id.calc_screen:
                String text = screen.getText().toString();
                AppUtils.copyToClipboard(getActivity(), text);
                ((MainActivity) getActivity()).addNotification(text + " " + getString(R.string.copied_to_clipboard));
                return false;
        }
        return false;
    }

    /**
     * Two stages: shunting-yard into postfix, then a BigDecimal stack machine. Handles + - * / and
     * brackets. Unary handling is the zero-left-operand rule in evaluate, plus a minus right after
     * another operator or "(" being read as the sign of the following operand.
     */
    public class ExpressionEvaluator {
        // A minus at index that follows an operator or "(" is the sign of the next operand.
        private boolean isUnaryMinus(final String text, final int index) {
            // For "2*-3" at index 2 the previous char is '*', so this is true and toPostfix
            // searches for "-" from index 3, leaving "-3" as one operand. At index 0 it is false,
            // and a leading minus is handled by evaluate's zero rule.
            return index > 0 && text.startsWith("-", index) && text.charAt(index - 1) != ')';
        }
        // Converts an infix expression into space-separated postfix notation
        public String toPostfix(final String infix) {
            // Null or empty input throws IllegalStateException. calculateScreen never sends blank
            // text because it checks the trimmed length first.
            if (infix == null || infix.length() == 0) {
                throw new IllegalStateException("Expression isn't specified.");
            }
            final List<String> postfix = new ArrayList<>();
            final Stack<String> stack = new Stack<>();
            // Spaces are removed so that each operand is exactly the substring between two
            // symbols.
            final String trimmedInfix = infix.replace(" ", "");
            ArraySet<String> allOperators = new ArraySet<>(operatorPriority.keySet());
            allOperators.add("(");
            allOperators.add(")");

            int fromIndex = 0;
            // Each pass finds the nearest operator or bracket from fromIndex, emits the text
            // before it as an operand, then handles the symbol with the stack. The loop ends when
            // no symbol remains.
            for (boolean moreOperators = true; moreOperators; ) {
                int minIndex = trimmedInfix.length();
                String currentOperation = "";

                // The symbol with the smallest index wins. Every symbol is one character, so two
                // symbols can never share an index.
                for (String s : allOperators) {
                    int index = trimmedInfix.indexOf(s,
                            "-".equals(s) && isUnaryMinus(trimmedInfix, fromIndex) ? fromIndex + 1 : fromIndex);
                    if (index >= 0 && index < minIndex) {
                        minIndex = index;
                        currentOperation = s;
                    }
                }

                if (minIndex == trimmedInfix.length()) {
                    moreOperators = false;
                } else {
                    // Adjacent symbols such as ")*" or "*(" have nothing between them, so no empty
                    // operand is emitted.
                    if (fromIndex != minIndex) {
                        postfix.add(trimmedInfix.substring(fromIndex, minIndex));
                    }

                    switch (currentOperation) {
                        case "(":
                            stack.push(currentOperation);
                            break;
                        case ")":
                            // A closing bracket moves operators to the output until the matching
                            // "(" is on top, then discards that bracket. Reaching the bottom of
                            // the stack without one throws.
                            while (!stack.peek().equals("(")) {
                                postfix.add(stack.pop());
                                if (stack.empty()) {
                                    throw new IllegalArgumentException("Unmatched brackets");
                                }
                            }
                            stack.pop();
                            break;
                        default:
                            // An operator first pops every stacked operator that binds at least as
                            // tightly, stopping at "(". This makes equal ranks evaluate left to
                            // right: "8-3-2" becomes "8 3 - 2 -", which gives 3.
                            while (!stack.empty() && !stack.peek().equals("(")) {
                                if (operatorPriority.get(currentOperation) >= operatorPriority.get(stack.peek())) {
                                    postfix.add(stack.pop());
                                } else {
                                    break;
                                }
                            }
                            stack.push(currentOperation);
                    }
                    // Skips past the symbol, so the characters up to the next symbol form the next
                    // operand.
                    fromIndex = minIndex + currentOperation.length();
                }
            }

            // Text after the last symbol is the final operand, as in the "3" of "2+3".
            if (fromIndex != trimmedInfix.length()) {
                postfix.add(trimmedInfix.substring(fromIndex));
            }

            while (!stack.empty()) {
                postfix.add(stack.pop());
            }

            // Joins the tokens with single spaces, which is the format evaluate's tokenizer splits
            // on.
            StringBuilder result = new StringBuilder();
            if (!postfix.isEmpty()) {
                result.append(postfix.remove(0));
            }
            while (!postfix.isEmpty()) {
                result.append(" ");
                result.append(postfix.remove(0));
            }
            return result.toString();
        }

        public String evaluate(final String infix) {
            final String calculateString = toPostfix(infix);

            StringTokenizer stringTokenizer = new StringTokenizer(calculateString, " ");
            Stack<BigDecimal> stack = new Stack<>();
            String element;
            BigDecimal a;
            BigDecimal b;
            BigDecimal result;
            while (stringTokenizer.hasMoreTokens()) {
                element = stringTokenizer.nextToken();
                if (operatorPriority.keySet().contains(element)) {
                    // The right operand is popped first, because postfix pushes the left operand
                    // before the right.
                    b = stack.pop();
                    // A missing left operand counts as zero, e.g. a leading minus
                    a = stack.empty() ? BigDecimal.ZERO : stack.pop();
                    result = null;
                    switch (element) {
                        case "+":
                            result = a.add(b);
                            break;
                        case "-":
                            result = a.subtract(b);
                            break;
                        case "*":
                            result = a.multiply(b);
                            break;
                        case "/":
                            // Any zero divisor, such as 0.00, is refused, because compareTo
                            // ignores scale. Otherwise the quotient is rounded half-up to five
                            // decimals, so 2/3 gives 0.66667.
                            if (BigDecimal.ZERO.compareTo(b) == 0) {
                                throw new IllegalArgumentException("Zero Division");
                            }
                            result = a.divide(b, 5, RoundingMode.HALF_UP);
                            break;
                    }
                    stack.push(result);

                } else {
                    // Every non-operator token is parsed as a BigDecimal. A signed operand like
                    // "-3" reads directly, while a leftover bracket or other text throws
                    // NumberFormatException.
                    stack.push(new BigDecimal(element));
                }
            }

            // A well-formed expression leaves exactly one value. "(2)(3)" becomes postfix "2 3"
            // with no operator, leaves two values, and is rejected.
            if (stack.size() == 1) {
                return stack.pop().toString();
            } else {
                throw new IllegalArgumentException("Expression syntax error.");
            }
        }
    }
}
