/*
 * An abstract RelativeLayout that inflates a subclass's layout into itself and then calls the
 * subclass's init. It serves as the delegate for background HTTP tasks. It shows or hides an
 * optional loading view, starts tasks, shows the no-connection message, shows dialogs for parse
 * errors and posts work to the UI thread. Its text helpers fill TextViews by id and show the
 * no_data string when a value is missing, empty or zero.
 */
package by.eltafen.android.vkinlens.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.eltafen.android.vkinlens.XActivity;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.common.ui.MessageBuilder;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vkinlens.R;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public abstract class DelegateContainer extends RelativeLayout implements ICommonTaskDelegate {

    /**
     * Log lines are tagged with XActivity's simple name.
     */
    private static final String TAG = XActivity.class.getSimpleName();

    public static final String STRING_KEY_NO_DATA = "no_data";

    public static final int DIALOG_LOADING = 0;

    /**
     * Every constructor inflates before calling init, so init can find the inflated child views.
     */
    public DelegateContainer(Context context) {
        super(context);
        create(context);
        init();
    }

    public DelegateContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
        init();
    }

    public DelegateContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);
        create(context);
        init();
    }

    /**
     * The layout is inflated with this view as the parent, so its children are added directly to
     * this container.
     */
    private void create(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(getLayout(), this);
    }

    /**
     * Called from the superclass constructor before subclass fields are initialised, so it must
     * not depend on instance fields.
     */
    public abstract int getLayout();

    /**
     * Also runs during construction, right after inflation.
     */
    public abstract void init();

    /**
     * Show loading view
     */
    @Override
    public void showLoadingDialog() {
        // Layouts without an R.id.loading view simply show no progress.
        View view = findViewById(R.id.loading);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide loading view
     */
    @Override
    public void dismissLoadingDialog() {
        View view = findViewById(R.id.loading);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Set text to text view
     */
    public void setText(int id, String text) {
        // The id must name a TextView in this layout, or the call throws. Null or empty text shows
        // no_data; other text is trimmed.
        TextView textView = (TextView)findViewById(id);
        if (StringUtil.isEmpty(text)) {
            textView.setText(StringUtil.getStringResource(STRING_KEY_NO_DATA, getContext()));
        } else {
            textView.setText(text.trim());
        }
    }

    /**
     * Returns null when no view has this id.
     */
    public String getEditText(int id) {
        EditText etView = (EditText)findViewById(id);
        return etView == null ? null : etView.getText().toString();
    }

    /**
     * Set text to text view
     */
    public void setText(int id, String text, TextView.BufferType bufferType) {
        // A non-null buffer type makes the text be parsed as HTML; a null one sets it as raw text,
        // without trimming.
        TextView textView = (TextView)findViewById(id);
        if (StringUtil.isEmpty(text)) {
            textView.setText(StringUtil.getStringResource(STRING_KEY_NO_DATA, getContext()));
        } else {
            if (bufferType != null) {
                textView.setText(Html.fromHtml(text), bufferType);
            } else {
                textView.setText(text);
            }
        }
    }

    public void setText(int id, Double text) {
        TextView textView = (TextView)findViewById(id);
        // Null is shown as zero, so the view reads "0.0".
        if (text == null) {
            text = 0d;
        }
        textView.setText(text.toString());
    }

    public void setText(int id, Integer text) {
        TextView textView = (TextView)findViewById(id);
        // Null is shown as "0".
        if (text == null) {
            text = 0;
        }
        textView.setText(text.toString());
    }

    public void setMinutsText(int id, Integer text) {
        TextView textView = (TextView)findViewById(id);
        // Null and zero both show no_data; for example, 15 shows "15 mins".
        if (text == null || text.equals(0)) {
            textView.setText(StringUtil.getStringResource(STRING_KEY_NO_DATA, getContext()));
        } else {
            textView.setText(text + " mins");
        }
    }

    public void setCostText(int id, Long text) {
        TextView textView = (TextView)findViewById(id);
        // Null or zero shows no_data; otherwise the amount is formatted as US dollars, with the
        // layout of the default locale's currency format, for example $1,500.00 for 1500 in a US
        // locale.
        if (text == null || text.equals(0L)) {
            textView.setText(StringUtil.getStringResource(STRING_KEY_NO_DATA, getContext()));
        } else {
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            nf.setCurrency(Currency.getInstance(Locale.US));
            textView.setText(nf.format(text));
        }
    }

    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {
        MessageBuilder.buildNoConnection(getContext(), taskCreator);
    }

    @Override
    public void executeTask(AbstractTaskCreator taskCreator) {
        // Tasks start at once, with no queueing.
        taskCreator.start();
    }

    /**
     * Other errors are only logged; the user sees nothing.
     */
    @Override
    public void onOtherError(AbstractTaskCreator taskCreator, Throwable mOtherError) {
        Log.e(TAG, "onOtherError", mOtherError);
    }

    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException parseContentException) {
        // An InvalidStatusException cause shows a service-unavailable dialog; any other cause, or
        // none, shows a parse-error dialog. Each dialog's button only closes it, and the exception
        // is always logged.
        if (parseContentException != null && parseContentException.getCause() != null) {
            Throwable cause = parseContentException.getCause();
            if (cause instanceof InvalidStatusException) {
                DialogBuilder.simple(getContext(), StringUtil.getStringResource("error_service_unavailable", getContext()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else {
                DialogBuilder.simple(getContext(), StringUtil.getStringResource("error_request_parse", getContext()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        } else {
            DialogBuilder.simple(getContext(), StringUtil.getStringResource("error_request_parse", getContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        Log.e(TAG, "onParseContentException", parseContentException);
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // Queues the runnable through this view's post, even when already on the UI thread, so it
        // never runs at once.
        post(runnable);
    }

    public boolean isLarge() {
        // Boolean.valueOf is true only for the text "true", ignoring case; any other resource
        // value means not large.
        return Boolean.valueOf(getContext().getString(R.string.is_large));
    }

}
