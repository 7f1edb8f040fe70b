/*
 * A list fragment base that writes text, numbers, minutes and costs into TextViews found in the
 * host activity, showing the string resource looked up under the "no_data" key when a value is
 * missing. It also serves as the delegate for background tasks. It shows and dismisses one
 * non-cancelable progress dialog, starts tasks, logs task errors and posts work to the activity's
 * UI thread. The dialog is built lazily on the first show and reused until onDetach drops it.
 * isShowLoading records whether a show happened, so that dismiss only acts after one.
 */
package by.eltafen.android.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.ListFragment;
import android.widget.TextView;

import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.ui.MessageBuilder;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class XListFragment extends ListFragment implements ICommonTaskDelegate {

    public static final int DIALOG_LOADING = 0;

    private static final String STRING_KEY_LOADING_MESSAGE = "loading";

    private static final String STRING_KEY_NO_DATA = "no_data";

    private static final String TAG = XListFragment.class.getSimpleName();

    private static final String DEFAULT_LOADING_MESSAGE = "Loading...";

    private ProgressDialog dialog;

    private boolean isShowLoading = false;
    
    /**
     * The view is looked up in the activity, not in the fragment's own view, so the fragment must
     * be attached and the id must name a TextView there. Text that StringUtil.isEmpty reports as
     * empty shows the no-data string instead.
     */
    public void setText(int id, String text) {
        TextView textView = (TextView) getActivity().findViewById(id);
        if (StringUtil.isEmpty(text)) {
            textView.setText(StringUtil.getStringResource(STRING_KEY_NO_DATA, getActivity()));
        } else {
            textView.setText(text);
        }
    }
    
    public void setText(int id, Double number) {
        TextView textView = (TextView) getActivity().findViewById(id);
        // Mixing int 0 with a Double promotes both to double, so null shows "0.0" and 2.5 shows
        // "2.5".
        textView.setText((number == null ? 0 : number) + "");
    }
    
    public void setText(int id, Integer number) {
        TextView textView = (TextView) getActivity().findViewById(id);
        // Here 0 and Integer unify to int, so null shows "0".
        textView.setText((number == null ? 0 : number) + "");
    }
    
    public void setMinutsText(int id, Integer text) {
        TextView textView = (TextView) getActivity().findViewById(id);
        // A null value or zero is shown as the no-data string.
        if (text == null || text.equals(0)) {
            textView.setText(StringUtil.getStringResource(STRING_KEY_NO_DATA, getActivity()));
        } else {
            // For example, 45 is shown as "45 mins".
            textView.setText(text + " mins");
        }
    }
    
    public void setCostText(int id, Long number) {
        TextView textView = (TextView) getActivity().findViewById(id);
        if (number == null || number.equals(0L)) {
            textView.setText(StringUtil.getStringResource(STRING_KEY_NO_DATA, getActivity()));
        } else {
            // The format follows the default locale, but the currency is fixed to the US dollar.
            // The number is treated as whole dollars, so 1500 shows as "$1,500.00" under a US
            // default locale.
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            nf.setCurrency(Currency.getInstance(Locale.US));
            textView.setText(nf.format(number));
        }
    }

    @Override
    public void showLoadingDialog() {
        // The same dialog is reused for every show while the fragment stays attached.
        if (dialog == null) {
            dialog = new ProgressDialog(getActivity());
            String loading = StringUtil.getStringResource(STRING_KEY_LOADING_MESSAGE, getActivity());
            // Falls back to the built-in message when no "loading" string resource is found.
            if (loading == null) {
                dialog.setMessage(DEFAULT_LOADING_MESSAGE);
            } else {
                dialog.setMessage(loading);
            }
            dialog.setCancelable(false);
        }
        // An exception from show is swallowed, and the flag is still set, so a later dismiss will
        // try to close the dialog.
        try {
            dialog.show();
        } catch (Exception e) {
        }
        isShowLoading = true;
    }

    @Override
    public void dismissLoadingDialog() {
        // Does nothing unless showLoadingDialog ran since the last dismiss. The flag is cleared
        // even if dismiss throws.
        if (isShowLoading && dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            isShowLoading = false;
        }
    }

    @Override
    public void onDetach() {
        // The dialog belongs to the activity that is going away; the next show builds one for the
        // activity the fragment is attached to then.
        dismissLoadingDialog();
        dialog = null;
        super.onDetach();
    }

    @Override
    public void onNoConnection(
            final AbstractTaskCreator taskCreator) {
        MessageBuilder.buildNoConnection(getActivity(), taskCreator);
    }
    
    @Override
    public void executeTask(AbstractTaskCreator taskCreator) {
        taskCreator.start();
    }

    @Override
    public void onOtherError(final AbstractTaskCreator taskCreator,
            Throwable otherError) {
        Log.e(TAG, "onOtherError", otherError);
    }
    
    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator,
            ParseContentException parseContentException) {
        Log.e(TAG, "onParseContentException", parseContentException);
    }

    @Override
    public Context getContext() {
        // Returns null while the fragment is not attached to an activity.
        return getActivity();
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // After detach there is no activity, and the runnable is dropped without running.
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

}
