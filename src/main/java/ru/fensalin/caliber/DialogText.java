package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Dialog with one text field. OK closes it only when the validator accepts the text. Both
 * setOnValidate and setOnResult must be called before OK is tapped, because the click handler uses
 * both without a null check.
 */
public class DialogText extends DialogFragment {
	private OnDialogResult mDialogResult;
	private OnValidate validator;
	
	static DialogText newInstance(String title, String value, int callbackID) {
		DialogText f = new DialogText();

        // Supply title, value and callback ID as arguments.
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Value", value);
        args.putInt("Callback", callbackID);
        f.setArguments(args);

        return f;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    // Pass null as the parent view because its going in the dialog layout
	    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_text, null);
	    
	    final EditText editText = (EditText) view.findViewById(R.id.dialog_text_edittext);
	    
	    Bundle args = getArguments();
	    prepareField(editText);
	    editText.setText(args.getString("Value"));
	    // Puts the cursor after the prefilled text so the user can keep typing or erase it.
	    editText.setSelection(editText.getText().length());
	    // Set the layout for the dialog
	    builder.setView(view)
	    	   .setTitle(args.getString("Title"))
	    	   // Add action buttons
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Disabled by design: click handler is overridden in onStart
		           }
		       })
		       .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               DialogText.this.getDialog().cancel();
		           }
		       });
	    final AlertDialog d = builder.create();
	    // Opens the soft keyboard together with the dialog, since the text field is the only
	    // input.
	    d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    return d;
	}

	@Override
	public void onStart() {
		super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point

		final AlertDialog d = (AlertDialog) getDialog();
		if(d != null) {
			Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
			final EditText editText = (EditText) d.findViewById(R.id.dialog_text_edittext);
			// AlertDialog dismisses itself after any button click. Replacing the OK listener here
			// keeps the dialog open when validation fails. This only works after super.onStart()
			// has created the buttons.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OnValidate.ValidationResult validationResult = validator.validate(editText.getText().toString());
					if(validationResult.isValid()) {
						Bundle args = getArguments();
						// Result code 0 marks a text result; DialogInteger keeps its own under
						// "Type". The callback ID from the arguments tells the receiver which value
						// was edited.
						mDialogResult.finish(args.getInt("Type", OnDialogResult.TYPE_TEXT),
								result(editText.getText().toString()), args.getInt("Callback"));
						d.dismiss();
					} else {
						 // Rejected input leaves the dialog open and shows the validator's
						 // message.
						 Toast t = Toast.makeText(getActivity(), "Ошибка: " + validationResult.getMessage(), Toast.LENGTH_SHORT);
						 t.setGravity(Gravity.CENTER, 0, 0);
						 t.show();
					}
				}
			});
		}
	}
	
	/** Sets up the text field before the value is put in; plain text needs nothing. */
	protected void prepareField(EditText editText) {
	}

	/** The accepted text as it is handed on. */
	protected Object result(String text) {
		return text;
	}

	public void setOnResult(OnDialogResult onDialogResult) {
		mDialogResult = onDialogResult;
	}
	
	public void setOnValidate(OnValidate validator) {
		this.validator = validator;
	}
}
