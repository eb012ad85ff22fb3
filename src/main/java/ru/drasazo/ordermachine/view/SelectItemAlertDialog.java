/*
 * Builds and shows a dialog with one radio button per string, plus a message field that appears
 * only while the last option is chosen. Submit with nothing chosen shows a toast. Otherwise it
 * passes the option's text and the message to the callback without dismissing; the callback gets
 * the dialog to do that. Cancel only dismisses.
 */
package ru.drasazo.ordermachine.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import ru.drasazo.ordermachine.R;

public class SelectItemAlertDialog {
	public interface OnDialogResult {
		public void onSubmit(AlertDialog dialog, String element, String message);
	}

	public static void createDialog(Context context, List<String> strings, OnDialogResult callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.view_select_item_dialog, null, false);

		RadioGroup radioGroup = rootView.findViewById(R.id.radio_group);
		for (int i = 0; i < strings.size(); i++) {
			RadioButton radioButton = new RadioButton(context);
			radioButton.setText(strings.get(i));
			// Ids equal list indices. The submit handler's getChildAt(id) returns the right button
			// only while the group's children are exactly these buttons.
			radioButton.setId(i);
			// This padding is in raw pixels, not dp.
			radioButton.setPadding(15, 15, 15, 15);
			radioGroup.addView(radioButton);
		}

		TextInputLayout tilMessage =  rootView.findViewById(R.id.input_layout);
		EditText etMessage = rootView.findViewById(R.id.edit_text);

		radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
			// The last string is the option that opens the message field. For example, with three
			// strings, checking id 2 shows it.
			if (checkedId == strings.size() - 1) {
				tilMessage.setVisibility(View.VISIBLE);
			} else {
				tilMessage.setVisibility(View.GONE);
			}
		});

		builder.setView(rootView);
		AlertDialog dialog = builder.create();

		rootView.findViewById(R.id.button_submit).setOnClickListener(view -> {
			int radioButtonID = radioGroup.getCheckedRadioButtonId();
			if (radioButtonID == -1) {
				Toast.makeText(context, R.string.error_no_reason_selected, Toast.LENGTH_SHORT).show();
				return;
			}

			RadioButton radioButton = (RadioButton) radioGroup.getChildAt(radioButtonID);
			String element = radioButton.getText().toString();
			// The message is read even when its field is hidden, so it carries whatever was typed
			// before the user switched options.
			String message = etMessage.getText().toString();

			callback.onSubmit(dialog, element, message);
		});

		rootView.findViewById(R.id.button_cancel).setOnClickListener(view -> dialog.dismiss());
		dialog.show();
	}

}
