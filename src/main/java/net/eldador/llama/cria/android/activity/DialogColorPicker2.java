/*
 * Shows a colour dialog built in code: a preview strip, three 0 to 255 sliders for red, green and
 * blue, and an OK button. Every slider move rebuilds the colour from all three bars and repaints
 * the preview. Only OK reports the colour to the listener, so closing the dialog any other way
 * reports nothing.
 */
package net.eldador.llama.cria.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks an opaque colour with one slider each for red, green and blue, starting at the given
 * colour; OK hands the colour to the listener.
 */
public class DialogColorPicker2 extends Dialog implements SeekBar.OnSeekBarChangeListener {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener listener;
	private int color;
	private View preview;
	/**
	 * Indexed red, green, blue, the order onProgressChanged reads them in.
	 */
	private final SeekBar[] bars = new SeekBar[3];

	public DialogColorPicker2(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		// Alpha is forced to full, so 0x00336699 starts as 0xFF336699.
		this.color = initialColor | 0xFF000000;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pick a Color");
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		preview = new View(getContext());
		preview.setBackgroundColor(color);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
		int[] values = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < bars.length; i++) {
			bars[i] = new SeekBar(getContext());
			bars[i].setMax(255);
			bars[i].setProgress(values[i]);
			// The listener is attached after setProgress, since a callback during setup would read
			// bars not yet created.
			bars[i].setOnSeekBarChangeListener(this);
			layout.addView(bars[i]);
		}
		Button ok = new Button(getContext());
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.colorChanged(color);
				dismiss();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Color.rgb gives an opaque colour, so the full alpha set in the constructor is kept.
		color = Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
		preview.setBackgroundColor(color);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
