/*
 * Shows a text editing dialog that is prefilled from the bound service and hands the edited text
 * back to the activity that started it. onCreate only wires the buttons and window flags. The text
 * field is filled later, in onBind, once the base class has connected to the service. Save returns
 * the text under RESULT with RESULT_OK, and Cancel just finishes.
 */
package net.eldador.llama.cria.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import net.eldador.llama.cria.android.R;

public class DialogEditText
    extends CriaActivityBase
{
    /** Result extra key. */
    public final static String RESULT = "TEXT";
    /** Save button. */
    private Button btnSave;
    /** Cancel button. */
    private Button btnCancel;
    /** Text to edit. */
    private EditText txtEdit;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_edittext);
        // Sets up the buttons.
        this.btnSave = (Button) this.findViewById(R.id.btnSave);
        this.btnSave.setEnabled(true);
        this.btnSave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                returnText();
            }
        });
        this.btnCancel = (Button) this.findViewById(R.id.btnCancel);
        this.btnCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                cancelDialog();
            }
        });
        // Sets the flags.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    /** {@inheritDoc}<br/>
     * Fills in the text to edit. */
    @Override
    protected final void onBind()
    {
        this.txtEdit = (EditText) this.findViewById(R.id.txtEdit);
        // onBind is reached from onServiceConnected, so serviceCria is set by now; reading
        // tmpEditText in onCreate would hit a null service.
        this.txtEdit.setText(serviceCria.tmpEditText);
        this.txtEdit.requestFocus();
    }

    private void returnText()
    {
        // This is our intent to hold data.
        Intent resultIntent = new Intent(this, DialogJoinChannel.class);
        // The caller reads this extra in onActivityResult under the RESULT key.
        resultIntent.putExtra(DialogEditText.RESULT, this.txtEdit.getText().toString());
        // Sets the activity result.
        this.setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void cancelDialog()
    {
        // No result is set here, so the caller receives RESULT_CANCELED with no data.
        finish();
    }

}
